package com.yahoo.sitebuilder;

import java.awt.Component;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree which organizes user objects by their relative paths, creating a folder node for each path segment.
 * Subclasses can override getText, getIcon and getToolTipText to customise how nodes are displayed.
 */
public class RelativePathTree extends JTree {
	/**
	 * Maps each added user object to its node's tree path for getTreePath. Keys are held weakly.
	 */
	private Map<Object, TreePath> treePaths = new WeakHashMap<Object, TreePath>();

	private Object rootNodeObject;

	private boolean foldersOnly;

	/**
	 * Creates a relative path tree with the provided root user object.
	 * 
	 * @param rootNodeObject
	 *            the user object of the root of the relative path tree.
	 */
	public RelativePathTree(Object rootNodeObject) {
		this(rootNodeObject, false);
	}

	/**
	 * Creates a relative path tree with the provided root user object.
	 * 
	 * @param rootNodeObject
	 *            the user object of the root of the relative path tree.
	 * @param foldersOnly
	 *            whether only folder nodes are shown
	 */
	public RelativePathTree(Object rootNodeObject, boolean foldersOnly) {
		super();
		// Both fields must be set before clear(), which passes them to createModel.
		this.rootNodeObject = rootNodeObject;
		this.foldersOnly = foldersOnly;
		clear();
		setCellRenderer(createTreeCellRenderer());
	}

	/**
	 * addNode and removeNode cast the model back to RelativePathTreeModel, so overrides must
	 * return that type.
	 */
	protected RelativePathTreeModel createModel(Object rootNodeObject, boolean foldersOnly) {
		return new RelativePathTreeModel(rootNodeObject, foldersOnly);
	}

	/**
	 * Removes all entries from the tree.
	 */
	public void clear() {
		treePaths.clear();
		setModel(createModel(rootNodeObject, foldersOnly));
	}

	/**
	 * Replaces or adds a node for the given path.
	 * 
	 * @param nodeObject
	 *            the node object corresponding to the path
	 * @param path
	 *            the path of the node being added
	 */
	public void addNode(Object nodeObject, String path) {
		((RelativePathTreeModel) getModel()).addNode(nodeObject, path);
	}

	/**
	 * Removes the node for the given target path.
	 * 
	 * @param path
	 *            the path to remove
	 */
	public void removeNode(String path) {
		((RelativePathTreeModel) getModel()).removeNode(path);
	}

	public String getText(Object nodeObject) {
		return String.valueOf(nodeObject);
	}

	public Icon getIcon(Object nodeObject) {
		// PathToken user objects mark folder nodes.
		if (nodeObject instanceof PathToken) {
			return UIManager.getIcon("Tree.closedIcon");
		} else {
			return UIManager.getIcon("Tree.leafIcon");
		}
	}

	public String getToolTipText(Object nodeObject) {
		return null;
	}

	public TreeCellRenderer createTreeCellRenderer() {
		return new RelativePathTreeCellRenderer();
	}

	/**
	 * Returns the path to the object given.
	 * 
	 * @param userObject
	 *            the user object
	 * @return the tree path
	 */
	public TreePath getTreePath(Object userObject) {
		return treePaths.get(userObject);
	}

	protected class RelativePathTreeCellRenderer extends DefaultTreeCellRenderer {
		private RelativePathTree tree;

		public RelativePathTreeCellRenderer() {
			this(RelativePathTree.this);
		}

		/**
		 * A renderer showing the nodes through the text, icon and tooltip methods of the given
		 * tree.
		 */
		public RelativePathTreeCellRenderer(RelativePathTree tree) {
			this.tree = tree;
		}

		/**
		 * Every tree value must be a PathNode. The label shows getText of its user object, not the
		 * node itself.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			// Extract the user object
			PathNode node = (PathNode) value;
			Object userObject = node.getUserObject();

			// Invoke the superclass method
			JLabel result = (JLabel) super.getTreeCellRendererComponent(tree,
					this.tree.getText(userObject), sel, expanded, leaf, row, hasFocus);

			// Set the tooltip
			result.setToolTipText(this.tree.getToolTipText(userObject));
			
			// Set the icon if one is provided
			Icon icon = this.tree.getIcon(userObject);
			// A null icon keeps the one chosen by DefaultTreeCellRenderer.
			if (icon != null) {
				result.setIcon(icon);
			}

			// Return component
			return result;
		}
	}

	protected class RelativePathTreeModel extends DefaultTreeModel {
		/**
		 * Field initializers run after the super constructor, so getRoot() already returns the
		 * PathNode built below.
		 */
		PathNode root = (PathNode) getRoot();
		boolean foldersOnly;

		RelativePathTreeModel(Object rootNodeObject, boolean foldersOnly) {
			// A String root is wrapped in a PathToken so the root counts as a folder for sorting,
			// icons and filtering.
			super(new PathNode("/", rootNodeObject instanceof String ? new PathToken((String) rootNodeObject) : rootNodeObject));
			this.foldersOnly = foldersOnly;
		}
		
		/**
		 * In foldersOnly mode only PathToken children are visible. getChild and getIndexOfChild
		 * count indexes among those alone.
		 */
		public int getChildCount(Object parent) {
			if (foldersOnly) {
				int count = 0;
				for (int i = super.getChildCount(parent) - 1; i >= 0; --i) {
					if (isPathTokenNode(super.getChild(parent, i))) {
						++count;
					}
				}
				return count;
			} else {
				return super.getChildCount(parent);
			}
		}

		public Object getChild(Object parent, int i) {
			if (foldersOnly) {
				int count = 0;
				int children = super.getChildCount(parent);
				for (int j = 0; j < children; ++j) {
					Object child = super.getChild(parent, j);
					if (isPathTokenNode(child)) {
						if (count == i) {
							return child;
						} else {
							++count;
						}
					}
				}
				return null;
			} else {
				return super.getChild(parent, i);
			}
		}

		public int getIndexOfChild(Object parent, Object child) {
			if (foldersOnly) {
				int count = 0;
				int children = super.getChildCount(parent);
				for (int i = 0; i < children; ++i) {
					Object testChild = super.getChild(parent, i);
					if (child == testChild) {
						return count;
					} else if (isPathTokenNode(testChild)) {
						++count;
					}
				}
				return -1;
			} else {
				return super.getIndexOfChild(parent, child);
			}
		}

		/**
		 * In foldersOnly mode, a folder holding only non-folder children shows as a leaf.
		 */
		public boolean isLeaf(Object node) {
			if (foldersOnly) {
				return getChildCount(node) == 0;
			} else {
				return super.isLeaf(node);
			}
		}
		
		public boolean isPathTokenNode(Object node) {
			return ((DefaultMutableTreeNode) node).getUserObject() instanceof PathToken;
		}

		protected PathNode createNode(String path, Object userObject) {
			return new PathNode(path, userObject);
		}

		/**
		 * Same-class Comparable objects use their own order, and PathToken ignores case. Otherwise
		 * folders come first and the rest sort by String.valueOf.
		 */
		protected Comparator<DefaultMutableTreeNode> getNodeComparator() {
			return new Comparator<DefaultMutableTreeNode>() {
				public int compare(DefaultMutableTreeNode aNode, DefaultMutableTreeNode bNode) {
					Object a = aNode.getUserObject(), b = bNode.getUserObject();
					if (a.getClass() == b.getClass() && a instanceof Comparable) {
						return ((Comparable) a).compareTo(b);
					} else if (a instanceof PathToken) {
						return -1;
					} else if (b instanceof PathToken) {
						return 1;
					} else {
						return String.valueOf(a).compareTo(String.valueOf(b));
					}
				}
			};
		}

		/**
		 * Returns the folder for everything before the last "/", creating missing folders.
		 * Example: "/a/b/c.html" walks to "/a", then "/a/b". The path must contain "/" or
		 * substring throws. Children are matched on their full relative path.
		 */
		protected PathNode findParent(String path) {
			PathNode node = root;
			path = path.substring(0, path.lastIndexOf("/"));
			StringBuffer partialPath = new StringBuffer("/");
			StringTokenizer st = new StringTokenizer(path, "/");
			while (st.hasMoreTokens()) {
				boolean found = false;
				String pathToken = st.nextToken();
				partialPath.append(pathToken);
				for (int i = 0; i < node.getChildCount(); ++i) {
					PathNode child = (PathNode) node.getChildAt(i);
					if (child.getRelativePath().equals(partialPath.toString())) {
						found = true;
						node = child;
						break;
					}
				}
				if (!found) {
					PathNode child = createNode(partialPath.toString(), new PathToken(pathToken));
					found = false;

					// The new folder goes before the first visible child that sorts after it, or
					// at the end.
					int childCount = getChildCount(node);
					for (int i = 0; i < childCount; ++i) {
						PathNode test = (PathNode) getChild(node, i);
						int result = getNodeComparator().compare(child, test);
						if (result < 0) { // negative: child sorts before test
							insertNodeInto(child, node, i);
							found = true;
							break;
						}
					}
					if (!found) {
						insertNodeInto(child, node, childCount);
					}
					node = child;
				}
				partialPath.append("/");
			}
			return node;
		}

		private PathNode getNode(String path) {
			// The dummy last segment makes findParent return the node at path itself, whatever its
			// type. If none exists, a folder node is created there.
			return findParent(path + "/dummy");
		}

		private void addNode(Object targetNodeObject, String path) {
			PathNode parent = findParent(path);
			PathNode child = createNode(path, targetNodeObject);
			assert parent != null : "parent is null";
			assert child != null : "child is null";
			int index;
			int childCount = getChildCount(parent);
			for (index = 0; index < childCount; ++index) {
				PathNode test = (PathNode) getChild(parent, index);
				if (test.getRelativePath().equals(path)) {
					treePaths.remove(test.getUserObject());
					test.setUserObject(targetNodeObject);
					treePaths.put(targetNodeObject, new TreePath(test.getPath()));
					return;
				} else {
					int result = getNodeComparator().compare(child, test);
					if (result < 0) { // negative: child sorts before test
						break;
					}
				}
			}
			assert child != null : "child is null";
			assert parent != null : "parent is null";
			assert index >= 0 && index <= getChildCount(parent) : "index out of bounds";
			// In foldersOnly mode no insertion event is fired, since non-folder nodes are outside
			// that view.
			if (!foldersOnly) {
				insertNodeInto(child, parent, index);
			} else {
				parent.insert(child, index);
			}
			// Recorded after insertion so the stored path includes every ancestor.
			treePaths.put(targetNodeObject, new TreePath(child.getPath()));
		}

		private void removeNode(String path) {
			PathNode node = getNode(path);

			// Remove the map entry as well
			treePaths.remove(node.getUserObject());

			PathNode parent = (PathNode) node.getParent();
			// Non-folder nodes are not part of the foldersOnly view, so they are detached without
			// a model event.
			if (foldersOnly && !isPathTokenNode(node)) {
				parent.remove(node);
			} else {
				removeNodeFromParent(node);
			}
			// Remove parent folders left empty
			while (parent.getChildCount() == 0 && parent != root) {
				PathNode newParent = (PathNode) parent.getParent();
				removeNodeFromParent(parent);
				parent = newParent;
			}
		}
	}

	public static class PathToken implements Comparable {
		private String token;

		public PathToken(String token) {
			this.token = token;
		}

		public int compareTo(Object a) {
			// Ignores case. The argument must be a PathToken or the cast throws.
			return String.CASE_INSENSITIVE_ORDER.compare(token, ((PathToken) a).token);
		}

		public String toString() {
			return token;
		}
	}
	
	protected static class PathNode extends DefaultMutableTreeNode {
    	private String path;
    	
    	public PathNode(String path, Object userObject) {
    		super(userObject);
    		this.path = path;
    	}
    	
    	public String getRelativePath() {
    		return this.path; 
    	}
    	
    	/**
    	 * Without a user object the last path segment is shown, e.g. "/a/b" gives "b".
    	 */
    	public String toString() {
            if (getUserObject() != null) {
                return super.toString();
            } else {
                return this.path.substring(this.path.lastIndexOf("/") + 1);
            }
        }
    }
}
