/*
 * Hosts each Page in its own tab, wrapped in a PageScrollPane, and keeps the tab selection, the
 * activePage property and the tab titles in step. Selecting a tab runs changeListener, which reads
 * the page from the selected PageScrollPane, fires "activePage", shows or hides the accessory and
 * retitles the old and new tabs. The active title is drawn in bold, so activePage must be updated
 * before titles are rebuilt. propertyChangeListener is attached to each page in addPage and
 * detached in removePage. The accessory's buttons move the application to the shared desktop pane.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.PanelUI;

/** Tabbed pane for PageScrollPanes, which are the first child of a tab.
    The first-level children of this class should only be PageScrollPanes.
*/
public class PageTabbedPane extends JTabbedPane implements PageContainer {
    
    /**
     * Set only by changeListener; kept so the listener can compare the old page with the new one
     * before firing "activePage".
     */
    private Page activePage;
    /**
     * Passed with maxPage into every PageScrollPane made by addPage; changing either later does
     * not affect existing tabs.
     */
    private boolean showGlobalEffectsPanel = true;
    private boolean maxPage = false;
    private SiteBuilderWindow window;    
    
    /**
     * Static, so one desktop pane is shared by all instances; the minimize and restore buttons
     * switch the application frame to it.
     */
    static PageDesktopPane pageDesktopPane = new PageDesktopPane();
        
    /** This is a simple panel which looks like a menubar.
	It hosts iconize, restore, and close buttons,
	and their actions are similar to its internal frames'. */
    class InternalFrameButtons extends JPanel {

	/**
	 * Created lazily by the getters because JPanel's constructor calls setUI, which uses these
	 * buttons before the constructor body runs.
	 */
	JButton minimizeButton;
	JButton restoreButton;
	JButton closeButton;
	Box.Filler firstPairGap;

	/** Unfocusable button that is fixed at 16x14 once it has an icon. */
	private class IconButton extends JButton {
	    public IconButton(Icon icon) {
                super(icon);
		setFocusable(false);
            }
	    public void setIcon(Icon icon) {
		super.setIcon(icon);
		if (icon != null) {
		    // The JButton constructor calls setIcon with the null icon, which leaves sizes unset;
		    // the 16x14 size is fixed once setUI supplies a real icon.
		    setMinimumSize(new Dimension(16, 14));
                                setPreferredSize(getMinimumSize());
                                setMaximumSize(getMinimumSize());
                    }
                }
	    public void setUI(ButtonUI ui) {
		super.setUI(ui);
		// A new UI replaces border and margin, so they are reapplied on each look-and-feel change.
		setBorder(UIManager.getBorder("InternalFrameButton.border"));
                setMargin(new Insets(0,0,0,0));
            }
        }

        /** Builds the panel with the minimize, restore and close buttons. */
	public InternalFrameButtons() {
	    super(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
	    // The local activePage comes from the desktop pane, not from this tabbed pane's field.
	    getMinimizeButton().addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			/* switch to the desktop pane and iconify the active page's frame */
			ApplicationFrame.getInstance().
			    setPageContainer(pageDesktopPane);
			Page activePage = pageDesktopPane.getActivePage();
			if (activePage != null) {
			    final JInternalFrame frame = (JInternalFrame)
				SwingUtilities.getAncestorOfClass(
				    JInternalFrame.class, activePage);
			    if (frame != null) {
				// Iconifying runs as a later event, after the container switch in this handler has
				// returned; a veto leaves the frame as it is.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    try {
						frame.setIcon(true);
					    }
					    catch (PropertyVetoException ex) {}
					}
				    });
			    }
			}
		    }
		});
	    add(getMinimizeButton(), c);
	    add(getFirstPairGap(), c);
	    getRestoreButton().addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			/* switch to the desktop pane */
			ApplicationFrame.getInstance().
			    setPageContainer(pageDesktopPane);
		    }
		});
	    add(getRestoreButton(), c);
	    add(Box.createHorizontalStrut(2), c);
	    // Reads the outer window field, so the accessory must be built after window is assigned.
	    getCloseButton().addActionListener(
		Util.getAction(window, "closePage"));
	    add(getCloseButton(), c);
	    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
	    // Sizes are pinned to the minimum so the panel does not stretch in a menu bar layout.
	    setPreferredSize(getMinimumSize());
	    setMaximumSize(getMinimumSize());
	}

	private synchronized JButton getMinimizeButton() {
	    if (minimizeButton == null) {
		minimizeButton = new IconButton(null);
	    }
	    return minimizeButton;
	}

	private synchronized JButton getRestoreButton() {
	    if (restoreButton == null) {
		restoreButton = new IconButton(null);
	    }
	    return restoreButton;
	}

	private synchronized JButton getCloseButton() {
	    if (closeButton == null) {
		closeButton = new IconButton(null);
	    }
	    return closeButton;
	}

	private synchronized Box.Filler getFirstPairGap() {
	    if (firstPairGap == null) {
		// Creates a filler that is invisible.
		Dimension empty = new Dimension(0, 0);
		// Starts at zero size; setUI widens it to the look-and-feel's first-pair gap.
		firstPairGap = new Box.Filler(empty, empty, empty);
	    }
	    return firstPairGap;
	}

        /** Reapplies the look-and-feel gap and icons, then fixes the
         *  preferred and maximum sizes to the new minimum size.  */
	public void setUI(PanelUI ui) {
	    super.setUI(ui);
	    Dimension gap = new Dimension(
					  UIManager.getInt("InternalFrameButtons.firstPairGap"), 0);
	    getFirstPairGap().changeShape(gap, gap, gap);
	    getMinimizeButton().setIcon(
					UIManager.getIcon("InternalFrame.iconifyIcon"));
	    getRestoreButton().setIcon(
				       UIManager.getIcon("InternalFrame.minimizeIcon"));
	    getCloseButton().setIcon(
				     UIManager.getIcon("InternalFrame.closeIcon"));
	    setPreferredSize(getMinimumSize());
	    setMaximumSize(getMinimumSize());
	}
    }

    private Component accessory;

    /**
     * Example: switching from tab A to tab B sets activePage to B's page, fires "activePage", then
     * rebuilds A's title without bold and B's with bold.
     */
    private ChangeListener changeListener = new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		Page oldPage = activePage;
		PageScrollPane activeTab = (PageScrollPane)getSelectedComponent();
		activePage = (activeTab != null) ? activeTab.getPage() : null;
		if (oldPage != activePage) {
		    // The buttons are visible only while some page is selected.
		    accessory.setVisible(activePage != null);
		    firePropertyChange("activePage", oldPage, activePage);
		}
		// After removePage the old page has no PageScrollPane ancestor or its tab index is -1, so
		// its title update is skipped.
		if (oldPage != null) {
		    PageScrollPane oldTab = (PageScrollPane)
			SwingUtilities.getAncestorOfClass(
			    PageScrollPane.class, oldPage);
		    if (oldTab != null) {
			int i = indexOfComponent(oldTab);
			if (i != -1) {
			    setTitleAt(i, getTitle(oldPage));
			}
		    }
		}
		if (activePage != null) {
		    PageScrollPane newTab = (PageScrollPane)
			SwingUtilities.getAncestorOfClass(
			    PageScrollPane.class, activePage);
		    if (newTab != null) {
			int i = indexOfComponent(newTab);
			if (i != -1) {
			    setTitleAt(i, getTitle(activePage));
			}
		    }
		}
	    }
	};

    /** Update tab titles when page name or modification state changes. */
    PropertyChangeListener propertyChangeListener =
	new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
		    // Only these three properties affect getTitle's result; other changes are ignored.
		    if (e.getPropertyName().equals("pageAsset") ||
			e.getPropertyName().equals(
			    "navbarAsset") ||
			e.getPropertyName().equals(
			    "modifiedSinceLastSave")) {
			Page page = (Page)e.getSource();
			PageScrollPane pageTab =
			    (PageScrollPane)SwingUtilities.getAncestorOfClass(
				PageScrollPane.class, page);
			if (pageTab != null) {
			    int i = indexOfComponent(pageTab);
			    if (i != -1) {
				setTitleAt(i, getTitle(page));
			    }
			}
		    }
		}
	    };

    public PageTabbedPane(SiteBuilderWindow window) {
	this(window, true);
    }

    public PageTabbedPane(SiteBuilderWindow window, 
			  boolean showGlobalEffectsPanel) 
    {
	this(window, showGlobalEffectsPanel, false);
    }

    public PageTabbedPane(SiteBuilderWindow window, 
			  boolean showGlobalEffectsPanel, 
			  boolean maxPage) 
    {
	this.window = window;
	this.showGlobalEffectsPanel = showGlobalEffectsPanel;
	this.maxPage = maxPage;
	
	// Must follow the window assignment, since InternalFrameButtons reads window in its
	// constructor.
	accessory = new InternalFrameButtons();
	accessory.setVisible(false);
	setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
	setBorder(null);
	addChangeListener(changeListener);
	// A NavbarFrame window takes its drop listener from the NavbarFrame singleton; any other
	// window uses ApplicationFrame's.
	if(window instanceof NavbarFrame)
	{
		setDropTarget(
			new DropTarget(this, NavbarFrame.getInstance()
					.createDropTargetListener()));
	}
	else
	{
		setDropTarget(
			new DropTarget(this, ApplicationFrame.getInstance()
					.createDropTargetListener()));
	}
	// Keep the tabbed pane itself out of the keyboard focus cycle.
	setFocusable(false);
    }

    public void paint(Graphics g) {
	// With no tabs, the empty area is filled with the desktop background instead of the tabbed
	// pane's own painting.
	if (getTabCount() == 0) {
	    g.setColor(UIManager.getColor("Desktop.background"));
	    g.fillRect(0, 0, getWidth(), getHeight());
	}
	else {
	    super.paint(g);
	}
    }

    /** Removes the page from any container it is in and shows it
	in a new, selected tab. */
    public void addPage(Page page) {
	assert SwingUtilities.isEventDispatchThread();
	// The page's current container is found by walking its ancestors and told to remove it first,
	// so that container does its own removal before the page is re-wrapped here.
	PageContainer oldParent = (PageContainer)
	    SwingUtilities.getAncestorOfClass(
		PageContainer.class, page);
	if (oldParent != null) {
	    oldParent.removePage(page);
	}
	PageScrollPane tmp = new PageScrollPane(page, showGlobalEffectsPanel, maxPage);
	addTab(getTitle(page), tmp);
	// Selecting the new tab triggers changeListener, which makes this page active and bolds its
	// title.
	setSelectedComponent(tmp);
	page.addPropertyChangeListener(propertyChangeListener);
    }

    public void removePage(Page page) {
	assert SwingUtilities.isEventDispatchThread();
	// Detached first so property changes during removal no longer retitle tabs here.
	page.removePropertyChangeListener(propertyChangeListener);
	PageScrollPane pageScrollPane = (PageScrollPane)
	    SwingUtilities.getAncestorOfClass(
		PageScrollPane.class, page);
	if (pageScrollPane != null) {
	    remove(pageScrollPane);
	}
	else {
	    assert false : "attempting to remove nonexistent page";
	}
	// Called directly so activePage, the accessory and titles are recomputed after the tab goes
	// away, whether or not the removal fired a change event.
	changeListener.stateChanged(new ChangeEvent(this));
    }
    
    /**
     * Example: an active, modified page "index.html" yields "<html><b>index.html" plus the
     * modified marker plus "</b></html>"; an inactive, saved page yields just "index.html".
     */
    protected String getTitle(Page page) {
	String name = page.getPageFileName();
	if (page.isModifiedSinceLastSave()) {
            name = name + Util.msg("page.modified.marker");
        }
	if (page == getActivePage()) {
	    name = "<html><b>" + name + "</b></html>";
	}
	return name;
    }

    public Page[] getPages() {
	List result = new ArrayList();
	// Walks direct children and collects only PageScrollPanes; any other child is skipped.
	for (int i=0; i < getComponentCount(); i++) {
	    Component c = getComponent(i);

	    if (c instanceof PageScrollPane) {
		result.add(((PageScrollPane)c).getPage());
		}
	    }
       
	return (Page[])result.toArray(new Page[result.size()]);
    }

    public Page getActivePage() {
	return activePage;
    }

    public void setActivePage(Page page) {
	// Pages not hosted in this pane are ignored, leaving the selection unchanged.
	if (Arrays.asList(getPages()).contains(page)) {
	    PageScrollPane pagePane = (PageScrollPane)
		SwingUtilities.getAncestorOfClass(
		    PageScrollPane.class, page);
	    if (pagePane != null) {
		setSelectedComponent(pagePane);
	    }
	}
    }

    /**
     * The button panel created in the constructor, hidden while no page is active.
     */
    public Component getMenuBarAccessory() {
	return accessory;
    }

    /** Dragging content between pages is not supported. */
    public boolean supportsInterPageDragAndDrop() {
	return false;
    }

}
