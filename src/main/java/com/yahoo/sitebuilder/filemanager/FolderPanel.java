/*
 * Shows an icon view of the direct children of one site folder and lets the user select, open,
 * create and drop items there. refresh() rebuilds the child icon components from the active site's
 * asset list whenever the path changes. Keyboard actions and mouse handling work on those
 * children: arrow keys move focus and selection, and Enter opens a single selected icon. A
 * left-button press starts a selection marquee, which processMouseMotionEvent resizes, paint
 * draws, and clearSelectionRect turns into a selection. The path, anchor and marquee fields are
 * the state these methods share.
 */
package com.yahoo.sitebuilder.filemanager;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.FlowPanel;
import com.yahoo.sitebuilder.Highlightable;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * <code>FolderPanel</code> implements an icon view of a single folder. All assets
 * contained in this folder are displayed with a <code>RelativePathAssetIconView</code>. 
 */
public class FolderPanel extends FlowPanel implements Highlightable
{
   //Size of icon including padding
   static final int ICON_WIDTH=96;
   /**
    * Up and down moves use a row step of 102 pixels, not these constants directly.
    */
   static final int ICON_HEIGHT=64; 

   /**
    * A 1-pixel line plus 5 pixels of padding gives the same 6-pixel inset as DEFAULT_BORDER, so
    * icons do not move when the highlight is toggled.
    */
   private static Border HIGHLIGHTED_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
         BorderFactory.createEmptyBorder(5, 5, 5, 5));
   private static Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(6, 6, 6, 6);
   
   private FileManager fileManager;
   
   //Path that this panel is currently displaying
   private String path;   
   
   //Coordinates of last mouse down event
   private Point selectionAnchor; 
   
   //Current selection rectangle
   private Rectangle selectionMarquee; 
   /**
    * Always kept in step with the border by setHighlighted; isHighlighted asserts this.
    */
   private boolean highlighted;
   
   /**
    * fileManager must be assigned before setPath, because setPath asks it for a drop target
    * listener.
    */
   public FolderPanel(FileManager fileManager, DirectoryAsset path) {
      this.fileManager = fileManager;
      setBackground(UIManager.getColor("TextArea.background"));
      setBorder(DEFAULT_BORDER);
      setPath(path);
      
      // The ancestor-of-focused condition lets the arrow keys work while a child icon holds the
      // focus, not only the panel itself.
      InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      inputMap.put(KeyStroke.getKeyStroke("UP"), "up");
      inputMap.put(KeyStroke.getKeyStroke("LEFT"), "left");
      inputMap.put(KeyStroke.getKeyStroke("RIGHT"), "right");
      inputMap.put(KeyStroke.getKeyStroke("DOWN"), "down");
      inputMap.put(KeyStroke.getKeyStroke("ENTER"), "open");
       
      ActionMap actionMap = getActionMap();
      //Moving up or down skips one row of icons
      actionMap.put("up", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
               Insets insets = getInsets();
               // Integer division gives the icons per row. Example: width 620 with 6-pixel insets
               // gives (620-12+6)/102 = 6, so focus moves back 6 components.
               moveFocus(-(getWidth()-insets.left-insets.right+6) / 102);
            }
         });
      actionMap.put("left", 
            new AbstractAction() {
               public void actionPerformed(ActionEvent e) {
                  moveFocus(-1);
               }
            });
      actionMap.put("right", 
            new AbstractAction() {
               public void actionPerformed(ActionEvent e) {
                  moveFocus(1);
               }
            });
      actionMap.put("down", 
            new AbstractAction() {
               public void actionPerformed(ActionEvent e) {
                  Insets insets = getInsets();
                  moveFocus((getWidth()-insets.left-insets.right+6) / 102);
               }
            });
      actionMap.put("open",
            new AbstractAction() {
               public void actionPerformed(ActionEvent e) {
                  // The first pass counts selected icons and stops as soon as a second one is
                  // found, so Enter does nothing unless exactly one icon is selected.
                  int count=0; 
                  for (int i=0; i<getComponentCount(); i++) {
                     Component c = getComponent(i);
                     if (c instanceof RelativePathAssetIconView && ((RelativePathAssetIconView)c).isSelected()) {
                        if (++count > 1) return;
                     }
                  }
                  if (count==0) {
                     return;
                  }         
                  assert count==1;                
                  for (int i=0; i<getComponentCount(); i++) {
                     Component c = getComponent(i);
                     if (c instanceof RelativePathAssetIconView && ((RelativePathAssetIconView)c).isSelected()) {
                        ((RelativePathAssetIconView)c).doubleClicked();
                     }
                  }
               }
            });
      
      // Mouse events are enabled so processMouseEvent gets presses even with no listener attached;
      // motion events are enabled only while a marquee is being dragged.
      this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
   }
   
   public String getPath() {
      return path;
   }
   /**
    * A non-null folder gets a new drop target bound to that asset on every call; a null folder
    * clears the path, and refresh then shows an empty panel.
    */
   public void setPath(DirectoryAsset asset) {
      if (asset != null) {
         this.path = asset.getRelativePath();
         setDropTarget(new DropTarget(this, fileManager.createDropTargetListener(asset, this)));   
      }
      else {
         this.path = null;
      }
      refresh();
   }
   public boolean isHighlighted() {
      assert highlighted == (getBorder()==HIGHLIGHTED_BORDER) : "highlight border mismatch";
      return highlighted;
   }
   public void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
      this.setBorder(highlighted ? HIGHLIGHTED_BORDER : DEFAULT_BORDER);
   }
   
   /**
    * Refresh the icon view display.
    */
   public void refresh() {
      // A local copy, so the trailing slash added below does not change the stored path.
      String path = this.path;
      
      //Remove all components from this panel
      for (int i=getComponentCount()-1; i>=0; i--) {
         remove(i);
      }
      
      //A null path means that no folder has been selected, so there is nothing to display.
      if (path==null) {
         repaint();
         revalidate();
         return;
      }
      
      // Example: path "images" becomes "images/". "images/logo.gif" leaves "logo.gif" and is
      // shown, "images/icons/a.gif" leaves a slash and is skipped, and "imagesX/a.gif" no longer
      // matches the prefix.
      if (!path.endsWith("/")) {
         path = path + "/";
      }
      
      //Determine which assets to display
      Asset allAssets[] = com.yahoo.sitebuilder.ApplicationFrame.getInstance().getActiveSite().getAssets();
      List assets = new ArrayList();
      for (int i=0; i<allAssets.length; i++) {
         if (allAssets[i] instanceof RelativePathAsset && !allAssets[i].isHidden()) {
            RelativePathAsset a = (RelativePathAsset)allAssets[i];
            String relativePath = a.getRelativePath();
            if (relativePath.startsWith(path)) {
               relativePath = relativePath.substring(path.length());
               if (relativePath.length() > 0 && relativePath.indexOf("/")==-1) {
                  assets.add(allAssets[i]);
               }               
            }
         }
      }
      RelativePathAsset assets_arr[] = (RelativePathAsset[])assets.toArray(new RelativePathAsset[assets.size()]);
      // Sorts by the assets' natural ordering, which fixes the order of icons and so the meaning
      // of the focus moves.
      Arrays.sort(assets_arr);
      
      //Fill in this panel with icons for each relative path asset
      for (int i=0; i<assets_arr.length; i++) {
         // Folders get a view that also holds the file manager; every other asset gets the plain
         // icon view.
         if (assets_arr[i] instanceof DirectoryAsset) {
            add(new DirectoryAssetIconView(getFileManager(), (DirectoryAsset)assets_arr[i]));   
         }
         else {
            add(new RelativePathAssetIconView(assets_arr[i]));      
         }
      }
      // Children were removed and added, so layout must be redone and the old icons repainted
      // away.
      repaint();
      revalidate();
   }
   
   /**
    * Commits the marquee: visible icons that intersect it become selected, and selections already
    * made are kept. The old area is then repainted to erase the outline.
    */
   private void clearSelectionRect() {
      if (selectionMarquee != null) {
         Rectangle oldRect = selectionMarquee;
         //Select all visible icons intersecting the selection marquee
         for (int i=0; i<getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c.isVisible() && (c instanceof RelativePathAssetIconView) && (c.getBounds().intersects(selectionMarquee))) {
                  ((RelativePathAssetIconView)c).setSelected(true);   
            }
         }
         selectionMarquee = null;
         repaint(oldRect);
      }
   }
   
   /**
    * Paint this component and draw selection marquee if applicable.
    * @param g Graphics
    */
   public void paint(Graphics g) {
      super.paint(g);
      if (selectionMarquee != null) {
         g.setColor(UIManager.getColor("Page.marquee"));
         // XOR drawing keeps the outline visible on any background; the width and height are
         // reduced by one so the outline fits inside the marquee bounds.
         g.setXORMode(Color.WHITE);
         g.drawRect(selectionMarquee.x, selectionMarquee.y, selectionMarquee.width-1, selectionMarquee.height-1);
         g.setPaintMode();
      }
   }

   /**
    * If no child has focus, counting starts from index 0. The target is clamped to the child
    * range. Example: 5 icons, focus at 3, delta 6 gives min(9, 4) = 4.
    */
   public void moveFocus(int delta) {
      if (getComponentCount() == 0) {
         return;
      }
      int location = 0;
      for (int i=0; i<getComponentCount(); i++) {
         if (getComponent(i).hasFocus()) {
            location = i;
            break;
         }
      }
      location = Math.max(0, Math.min(location + delta, getComponentCount()-1));
      Component c = getComponent(location);
      // The whole selection is replaced by the newly focused icon; a non-icon child at that index
      // leaves focus and selection unchanged.
      if (c instanceof RelativePathAssetIconView) {
         RelativePathAssetIconView icon = (RelativePathAssetIconView)c;
         deselectAll();
         icon.requestFocus();
         icon.setSelected(true);   
      }
   }
   
   public FileManager getFileManager() {
      return fileManager;
   }
   
   /**
    * Clears selection only among this panel's icons, unlike the file manager's deselectAll.
    */
   public void deselectAll() {
      for (int i=getComponentCount()-1; i>=0; i--) {
         Component c = getComponent(i);
         if (c instanceof RelativePathAssetIconView && ((RelativePathAssetIconView)c).isSelected()) {
            ((RelativePathAssetIconView)c).setSelected(false);
         }
      }
   }

   /**
    * The folder is made on disk under the local path of the asset at the current path, using the
    * localized default name. If mkdir fails, for example because that name already exists, nothing
    * else happens.
    */
   public void createFolder() {
       Site site = com.yahoo.sitebuilder.ApplicationFrame.getInstance().getActiveSite();
       final File newFolder = new File(site.getAsset(path).getLocalPath(), Util.msg("new.folder.name"));
       if (!newFolder.mkdir()) {
          return;
       }
       site.addAsset(newFolder);
       final LocalAsset asset = site.getLocalAsset(newFolder);
       // The search for the new icon is deferred to a later event. It matches by identity with the
       // asset the site returned; if no icon matches, nothing is selected or put into edit mode.
       SwingUtilities.invokeLater(new Runnable() {
             public void run() {
                getFileManager().deselectAll();
                for (int i=getComponentCount()-1; i>=0; i--) {
                   Component c = getComponent(i);
                   if (c instanceof RelativePathAssetIconView && ((RelativePathAssetIconView)c).getAsset()==asset) {
                      RelativePathAssetIconView icon = (RelativePathAssetIconView)c;
                      icon.setSelected(true);
                      icon.setEditMode(true);
                   }
                }
             }
          }); 
   }
   public void showPopupMenu(int x, int y) {
      showPopupMenu(this, x, y);
   }    
   /**
    * A folder backed by a LocalDirectoryAsset gets the folder menu; a missing or other asset gets
    * the virtual-folder menu.
    */
   public String getPopupMenuKey() {
      Asset asset = com.yahoo.sitebuilder.ApplicationFrame.getInstance().getActiveSite().getAsset(path);
      if (asset != null && asset instanceof LocalDirectoryAsset) {
         return "menu.context.folderPanel.actions";
      }
      return "menu.context.virtualFolderPanel.actions";
   }
   /**
    * The icon selection in this panel is cleared before the menu is shown.
    */
   public void showPopupMenu(Component parent, int x, int y) {
      deselectAll();
      Util.getPopupMenu(Util.getSiteBuilderWindow(this), getPopupMenuKey()).show(parent, x, y);     
   }
   
   /**
    * Process mouse events. Show popup menu if applicable or initiate selecting
    * of icons with a selection marquee.
    * @param e Mouse event to process
    */
   protected void processMouseEvent(MouseEvent e) {
      // On press, any leftover marquee is committed, the panel takes focus and every selection in
      // the file manager is cleared. A marquee starts only when the modifier text is exactly
      // "Button1", so a press with Shift or Ctrl held starts none.
      super.processMouseEvent(e);
      
      if (e.getID() == MouseEvent.MOUSE_PRESSED) {
         clearSelectionRect();
         requestFocus();
         getFileManager().deselectAll();
         if (MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {           
            selectionAnchor = new Point(e.getX(), e.getY());
            selectionMarquee = new Rectangle(e.getX(), e.getY(), 0, 0);
            enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
         }
      }
      else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
         clearSelectionRect();
         disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
      }
      
      // The popup trigger is checked after both press and release, because platforms differ in
      // which event reports it.
      if (e.isPopupTrigger()) {
         showPopupMenu(e.getX(), e.getY());
      }
   }
   
   /**
    * Process mouse motion events. Resize selection marquee according to the current
    * location of the mouse and the coordinates where the mouse button was
    * initially pressed.
    * @param e Mouse motion event to process.
    */
   protected void processMouseMotionEvent(MouseEvent e) {
      super.processMouseMotionEvent(e);
      if (e.getID() == MouseEvent.MOUSE_DRAGGED && selectionMarquee != null) {
         // The old bounds are kept so the union repaint erases the previous outline and draws the
         // new one. Example: anchor (100,80) dragged to (40,120) gives x=40, y=80, width 60,
         // height 40.
         Rectangle oldRect = (Rectangle)selectionMarquee.clone();
         selectionMarquee.x = Math.min(selectionAnchor.x, e.getX());
         selectionMarquee.y = Math.min(selectionAnchor.y, e.getY());
         selectionMarquee.width = Math.abs(e.getX()-selectionAnchor.x);
         selectionMarquee.height = Math.abs(e.getY()-selectionAnchor.y);
         // Scrolls a 60x60 square centred on the pointer into view, so a drag near the edge
         // scrolls the view.
         scrollRectToVisible(new Rectangle(e.getX()-30, e.getY()-30, 60, 60)); //Scroll off by 30 pixels
         repaint(oldRect.union(selectionMarquee));
      }
   }
   /**
    * Retrieve all assets that are currently selected
    * @return List of selected assets.
    */
   public Asset[] getSelectedAssets() {
      // Walks the children from last to first, so assets come back in reverse display order.
      List result = new ArrayList();
      for (int i=getComponentCount()-1; i>=0; i--) {
         Component c = getComponent(i);
         if (c instanceof RelativePathAssetIconView && ((RelativePathAssetIconView)c).isSelected()) {
            result.add(((RelativePathAssetIconView)c).getAsset());
         }
      }
      return (Asset[])result.toArray(new Asset[result.size()]);
   }
   /**
    * Retrieve all icon views that are currently selected
    * @return List of selected icon views.
    */
   public RelativePathAssetIconView[] getSelectedIconViews() {
      // Same reverse walk as getSelectedAssets, but it returns the icon components instead of
      // their assets.
      List result = new ArrayList();
         for (int i=getComponentCount()-1; i>=0; i--) {
            Component c = getComponent(i);
            if (c instanceof RelativePathAssetIconView && ((RelativePathAssetIconView)c).isSelected()) {
               result.add(c);
            }
         }
      return (RelativePathAssetIconView[])result.toArray(new RelativePathAssetIconView[result.size()]);
   }

}
