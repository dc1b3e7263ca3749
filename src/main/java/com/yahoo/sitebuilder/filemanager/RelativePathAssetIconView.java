/*
 * A Swing label that shows one site asset as an icon with its name in a file-manager folder view,
 * and handles selection, inline renaming, context menus and dragging for it. The constructor shows
 * a fast icon at once. Unless a best-quality icon is already in the soft cache, it queues the view
 * for a shared background thread, which computes that icon, caches it by asset and sets it on the
 * event thread. Mouse events update selection through the enclosing FileManager. A later single
 * click on a selected local asset overlays a text field whose Enter, focus loss or Escape ends
 * editing.
 */
package com.yahoo.sitebuilder.filemanager;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Highlightable;
import com.yahoo.sitebuilder.SoftCache;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.Draggable;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.LabelUI;

public class RelativePathAssetIconView extends JLabel implements Draggable, Highlightable {
  private static Border DESELECTED_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

  /**
   * Views waiting for their best-quality icon, served oldest first. Its monitor also guards the
   * cache and carries the wait/notify handshake with the worker thread.
   */
  private static final List highQualityIconQueue = new ArrayList();
  private static final SoftCache highQualityIconCache = new SoftCache();

  /**
   * A single background thread, shared by every view, that replaces each view's first icon with
   * one from getIcon(Asset.LARGE_ICON, Asset.QUALITY_BEST). Interrupting it ends the loop for good.
   */
  private static Thread highQualityIconCreator = createIconCreator();

  /**
   * The worker sleeps while the queue is empty and removes the head view under the lock. It
   * computes the icon outside the lock, caches it under the lock, and hands setIcon to the event
   * thread because Swing components must only be changed there.
   */
  private static Thread createIconCreator() {
    return new Thread(ApplicationFrame.THREAD_GROUP, "FMIconCreator") {
    public void run() {
      while (true) {
        RelativePathAssetIconView view;
        synchronized (highQualityIconQueue) {
          while (highQualityIconQueue.size() == 0) {
            try {
              highQualityIconQueue.wait();
            } catch (InterruptedException e) {
              return;
            }
          }
          view = (RelativePathAssetIconView)highQualityIconQueue.remove(0);
        }
        // Done without holding the queue lock, so constructors queuing new views are not blocked
        // by slow icon work.
        final Icon icon = view.asset.getIcon(Asset.LARGE_ICON, Asset.QUALITY_BEST);
        synchronized (highQualityIconQueue) {
          highQualityIconCache.put(view.asset, icon);
        }
        final RelativePathAssetIconView finalView = view;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            finalView.setIcon(icon);
          }
        });
      }
    }
    };
  }

  private static Map contextMenus = new HashMap();

  private RelativePathAsset asset;
  private boolean selected;
  private boolean highlighted;
  /**
   * Set on mouse press and consumed by the matching click or release, so one gesture's press and
   * click can be told apart.
   */
  private boolean deselectOnRelease, selectedOnThisClick;
  private JTextField editor;
  private boolean cancelled;

  public RelativePathAssetIconView(RelativePathAsset asset) {
    // The fast icon appears immediately; the best-quality one may replace it later from the worker
    // or the cache.
    super(asset.getName(), asset.getIcon(Asset.LARGE_ICON, Asset.QUALITY_FAST), SwingConstants.CENTER);
    this.asset = asset;
    setFont(getFont().deriveFont(Font.PLAIN, 12));
    setVerticalTextPosition(SwingConstants.BOTTOM);
    setHorizontalTextPosition(SwingConstants.CENTER);
    setPreferredSize(new Dimension(96, 64));
    setMinimumSize(getPreferredSize());
    setBorder(DESELECTED_BORDER);
    // Drops the first character of the relative path for the tooltip.
    setToolTipText(asset.getRelativePath().substring(1));
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
    DragAndDropManager.registerDraggable(this);
    // The cache lookup and the enqueue share the worker's lock, so each view either takes the
    // cached icon or is queued for the worker.
    synchronized (highQualityIconQueue) {
      Icon icon = (Icon)highQualityIconCache.get(asset);
      if (icon != null) {
        setIcon(icon);
      }
      else {
        highQualityIconQueue.add(this);
        if (!highQualityIconCreator.isAlive()) {
          // A thread that has finished cannot be started again, so a replacement is created unless
          // the current one has never been started.
          if (highQualityIconCreator.getState() != Thread.State.NEW) {
            highQualityIconCreator = createIconCreator();
          }
          highQualityIconCreator.start();
        }
        // Wakes the worker if it is waiting on the empty queue.
        highQualityIconQueue.notify();
      }
    }
  }

  protected void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
    // The modifier text is compared with exact strings, so only a plain left press and a Ctrl+left
    // press change the selection; other combinations only request focus.
    String type = MouseEvent.getMouseModifiersText(e.getModifiers());
    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
      deselectOnRelease = false;
      selectedOnThisClick = false;
      // Pressing an already selected view leaves the multi-selection alone so the whole group can
      // be dragged.
      if (type.equals("Button1")) {
        if (!isSelected()) {
          getFileManager().deselectAll();
          setSelected(true);
          selectedOnThisClick = true;
        }
      }
      else if (type.equals("Ctrl+Button1")) {
        getFileManager().deselectTree();
        if (isSelected()) {
          deselectOnRelease = true;
        }
        else {
          setSelected(true);
          selectedOnThisClick = true;
        }
      }
      requestFocus();
    }
    else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 1) {
      // Renaming starts only when the view was already selected before this press, so the first
      // click selects and a separate second click edits. Only local assets qualify, which the cast
      // in renameAsset relies on.
      if (isSelected() && !selectedOnThisClick && type.equals("Button1") && asset instanceof LocalAsset) {
        setEditMode(true);
      }
      selectedOnThisClick = false;
    }
    else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() > 1 && type.equals("Button1")) {
      doubleClicked();
    }
    else if (e.getID() == MouseEvent.MOUSE_RELEASED && deselectOnRelease) {
      deselectOnRelease = false;
      setSelected(false);
    }
    // Checked on every event type because platforms report the popup trigger on press or on
    // release.
    if (e.isPopupTrigger()) {
      showPopupMenu(e.getX(), e.getY());
    }
  }

  public void doLayout() {
    super.doLayout();
    if (editor != null) {
      // Overlays the text area at the bottom, inset 3 pixels; a 96x64 view gets the bounds (3, 40,
      // 90, 21).
      editor.setBounds(3, getHeight() - 24, getWidth() - 6, 21);
    }
  }

  public void setEditMode(boolean b) {
    if (b) {
      cancelled = false;
      editor = new JTextField(getText());
      editor.setHorizontalAlignment(SwingConstants.CENTER);
      editor.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Marked before renaming so the focus loss that follows the editor's removal does not
          // rename a second time.
          cancelled = true;
          renameAsset(editor.getText());
          setEditMode(false);
        }
      });
      editor.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent e) {
          // Losing focus commits the text unless Enter or Escape already ended the edit.
          if (!cancelled)
          {
            renameAsset(editor.getText());
          }
          setEditMode(false);
        }
      });
      editor.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
      editor.getActionMap().put("cancel", new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          cancelled = true;
          setEditMode(false);
        }
      });
      add(editor);
      validate();
      // Deferred so focus and selection apply after the editor has been added and validated.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          editor.requestFocus();
          // When the current name contains the default new-folder text, the whole name is selected
          // so typing replaces it.
          if (asset.getName().indexOf(Util.msg("new.folder.name")) != -1) {
            // default new folder name - select everything
            editor.selectAll();
          }
        }
      });
    }
    else if (editor != null) {
      remove(editor);
      repaint();
    }
  }

  private void renameAsset(String name) {
    if (Util.isFilenameValid(name)) {
      // A name without a dot keeps the old extension from the first dot, so "photo.tar.gz" renamed
      // to "trip" becomes "trip.tar.gz".
      if (name.indexOf(".") == -1 && asset.getName().indexOf(".") != -1) {
        // keep extension
        name = name + asset.getName().substring(asset.getName().indexOf("."));
      }
      File newPath = new File(asset.getLocalPath().getParentFile(), name);
      // An existing target blocks the rename; the warning is skipped when both paths resolve to
      // this asset's own file.
      if (newPath.exists()) {
        try {
          // only warn if the existing file is not this asset's own file
          if (!asset.getLocalPath().getCanonicalFile().equals(newPath.getCanonicalFile())) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("file.exists.message", new
                Object[]{Util.getDisplayPath(newPath)}), Util.msg("file.exists.title"), JOptionPane.WARNING_MESSAGE);
          }
        } catch (IOException e) {
          Util.reportException(e);
        }
      }
      else {
        // The rename is queued on the active site and performed at once, with the active window as
        // parent for any dialogs.
        Site site = ApplicationFrame.getInstance().getActiveSite();
        site.queueRename((LocalAsset)asset, newPath);
        site.performQueuedUpdates(Util.getActiveWindow());
      }
    }
    else {
      JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("invalid.filename.message", new
          String[]{name}), Util.msg("invalid.filename.title"), JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Triggers the file manager's open or insert action with a null event; other asset types ignore
   * double clicks.
   */
  public void doubleClicked() {
    if (asset instanceof PageAsset) {
      Util.getAction(FileManager.getInstance(), "openPageAsset").actionPerformed(null);
    }
    else if (asset instanceof ImageAsset) {
      Util.getAction(FileManager.getInstance(), "insertImageAsset").actionPerformed(null);
    }
  }

  public RelativePathAsset getAsset() {
    return asset;
  }

  public void showPopupMenu(int x, int y) {
    showPopupMenu(this, x, y);
  }

  /**
   * Right-clicking an unselected view first makes it the only selection. More than one selected
   * view in the folder panel gives the multi-select menu; otherwise the asset's own menu is shown.
   * Without a FileManager ancestor, the selection is left untouched.
   */
  public void showPopupMenu(Component component, int x, int y)
  {
    // If it's multiselect pop up the multi select menu instead
    JPopupMenu popupMenu = null;
    FileManager fileManager = getFileManager();
    if(fileManager != null)
    {
      if (!isSelected())
      {
        getFileManager().deselectAll();
        setSelected(true);
      }
      int count = 0;
      FolderPanel panel = getFolderPanel();
      int iNum = panel.getSelectedIconViews().length;
      count  = iNum;
      if(count > 1)
      {
        popupMenu = Util.getPopupMenu(Util.getSiteBuilderWindow(this), "menu.context.siteTree.multiselect.actions");
      }
    }
    if(popupMenu == null)
    {
      popupMenu = getPopupMenu();
    }
    popupMenu.show(component, x, y);
  }

  protected String getPopupMenuKey() {
    return getAsset().getPopupMenuKey(Util.getSiteBuilderWindow(this));
  }

  public JPopupMenu getPopupMenu() {
    String menuKey = getPopupMenuKey();
    return Util.getPopupMenu(Util.getSiteBuilderWindow(this), menuKey);
  }

  /**
   * Resolved lazily once through classForName and shared by all views.
   */
  private static Class fileManagerClass;

  public FileManager getFileManager() {
    if (fileManagerClass == null) {
      fileManagerClass = classForName("com.yahoo.sitebuilder.filemanager.FileManager");
    }
    // Nearest FileManager ancestor, or null when the view is not inside one.
    return (FileManager)SwingUtilities.getAncestorOfClass(fileManagerClass, this);
  }

  private static Class folderPanelClass;

  public FolderPanel getFolderPanel() {
    if (folderPanelClass == null) {
      folderPanelClass = classForName("com.yahoo.sitebuilder.filemanager.FolderPanel");
    }
    return (FolderPanel)SwingUtilities.getAncestorOfClass(folderPanelClass, this);
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Deselecting also leaves edit mode, so the rename field never stays on an unselected view.
   */
  public void setSelected(boolean state) {
    selected = state;
    if (selected) {
      setForeground(UIManager.getColor("List.selectionForeground"));
      setBackground(UIManager.getColor("List.selectionBackground"));
    }
    else {
      setForeground(UIManager.getColor("List.foreground"));
      setBackground(UIManager.getColor("List.background"));
      setEditMode(false);
    }
  }

  protected void processFocusEvent(FocusEvent evt) {
    super.processFocusEvent(evt);
    if (evt.getID() == FocusEvent.FOCUS_GAINED) {
      // Focus brings the view into the scroll viewport so keyboard focus changes reveal it.
      setBorder(UIManager.getBorder("List.focusCellHighlightBorder"));
      scrollRectToVisible(new Rectangle(0, 0, getWidth(), getHeight()));
    }
    else if (evt.getID() == FocusEvent.FOCUS_LOST) {
      setBorder(DESELECTED_BORDER);
    }
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  /**
   * A highlight's black line border wins; otherwise the focus border or the empty one-pixel border
   * is restored, whichever matches the current focus.
   */
  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
    if (highlighted) {
      setBorder(BorderFactory.createLineBorder(Color.BLACK));
    }
    else if (hasFocus()) {
      setBorder(UIManager.getBorder("List.focusCellHighlightBorder"));
    }
    else {
      setBorder(DESELECTED_BORDER);
    }
  }

  // Draggable implementation

  public Icon getGhostIcon() {
    // This view's icon goes first, followed by the icons of the other selected views in component
    // order.
    java.util.List icons = new ArrayList();
    FolderPanel folderPanel = getFolderPanel();
    for (int i = 0; i < folderPanel.getComponentCount(); i++) {
      Component c = folderPanel.getComponent(i);
      if (c != this && c instanceof RelativePathAssetIconView && ((RelativePathAssetIconView)c).isSelected()) {
        icons.add(((RelativePathAssetIconView)c).getIcon());
      }
    }
    icons.add(0, getIcon());
    return Util.createDragIcon(this, (Icon[])icons.toArray(new Icon[icons.size()]));
  }

  public Point getGhostIconOffset() {
    // Repeats the label's own compound layout to find where the icon is painted and returns the
    // icon's top-left corner.
    Rectangle viewRect = SwingUtilities.calculateInnerArea(this, new Rectangle());
    Rectangle iconRect = new Rectangle();
    Rectangle textRect = new Rectangle();
    SwingUtilities.layoutCompoundLabel(this, getGraphics().getFontMetrics(), getText(), getIcon(), getVerticalAlignment(),
        getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), viewRect, iconRect, textRect,
        getIconTextGap());
    return new Point(iconRect.x, iconRect.y);
  }

  public Transferable getTransferable() {
    // Carries every asset selected in the file manager, not only this view's asset.
    return new ObjectTransferable(Asset.ASSET_ARRAY_DATA_FLAVOR, getFileManager().getSelectedAssets());
  }

  public void setBackground(Color background) {
    // drop any alpha component of the given color
    background = new Color(background.getRed(), background.getGreen(), background.getBlue());
    super.setBackground(background);
  }

  public void setUI(LabelUI ui) {
    super.setUI(ui);
    // Runs on every look-and-feel change, restoring opacity and the window background color.
    setOpaque(true);
    Color background = UIManager.getColor("window");
    setBackground(background);
  }

  /**
   * A ClassNotFoundException is turned into a NoClassDefFoundError that keeps the original as its
   * cause, and then rethrown unchecked.
   */
  static Class classForName(String name) {
    try {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(e));
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  /**
   * The unchecked generic cast lets any Throwable propagate without a throws clause. It never
   * returns; the return type only lets callers write "throw rethrow(t)".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
}
