/*
 * Lets the user set a page's background to either an image file or a solid color, and records the
 * change on the page's undo manager. show reuses one dialog per window, attaches the page, shows
 * the dialog from a new thread and then detaches the page. Colors travel through the embedded file
 * chooser as file names that begin with a #RRGGBB spec. The color button writes such a name into
 * the chooser, the preview draws it as a swatch, and the action listener applies it as a color
 * instead of importing an image.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.undo.BackgroundColorEdit;
import com.yahoo.sitebuilder.undo.BackgroundImageEdit;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.undo.CompoundEdit;

/**
 * A dialog to allow you to choose a graphic or a color for the background
 * of a page.
 */
public class BackgroundDialog extends ModalDialog {
  /**
   * Dialogs are created lazily and cached per window, so later calls for the same window reuse the
   * dialog and the chooser state it holds.
   */
  private static Map<SiteBuilderWindow,BackgroundDialog> instances = new HashMap<SiteBuilderWindow,BackgroundDialog>();

  public static void show(final SiteBuilderWindow window, final Page page) {
    ApplicationFrame.getInstance().waitCursorUp();
    // Because setPage(null) runs after setVisible returns, the page is referenced only while the
    // dialog is up, and the finally block lowers the wait cursor even if showing fails.
    new Thread() {
      public void run() {
        try {
          BackgroundDialog instance = instances.get(window);
          if (instance == null) {
            instance = new BackgroundDialog(window);
            instances.put(window, instance);
          }
          instance.setPage(page);
          instance.setVisible(true);
          instance.setPage(null);  // release the page reference
        } finally {
          ApplicationFrame.getInstance().waitCursorDown();
        }
      }
    }.start();
  }

  private Page page;
  private boolean result;
  /**
   * Holds the color parsed from the chooser's current name, or null when an image or nothing is
   * selected; it seeds the color chooser.
   */
  private Color selected;
  private JFileChooser chooser;
  private ImagePreview preview;

  private ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      File file = chooser.getSelectedFile();
      if (file == null) {
        return;
      }
      
      // Try to parse string as color. If we have a nice color as spec then 
      // set the page to that color, otherwise process the image.
      String name = file.getName();
      // The trimmed name must start with a six-digit hex spec: "#336699 bg" yields the color
      // #336699, while "sunset.jpg" fails the test and is imported as an image.
      if (name.trim().length() >= 7 &&
          name.trim().substring(0, 7).matches("#[a-fA-F0-9]{6}")) {
        Color oldColor = page.getBackground();
        Color newColor = Util.parseColor(name.trim().substring(0, 7), null);
        page.setBackground(newColor);
        // The color change and the removal of any old image are grouped, so a single undo restores
        // both; end() closes the group before it is handed to the undo manager.
        CompoundEdit edit = new CompoundEdit();
        edit.addEdit(new BackgroundColorEdit(page, oldColor, newColor));
        ImageAsset oldImageAsset = page.getBackgroundImageAsset();
        if (oldImageAsset != null) {
          page.setBackgroundImageAsset(null);
          edit.addEdit(new BackgroundImageEdit(page, oldImageAsset, null));
        }
        edit.end();
        page.getUndoManager().addEdit(edit);
      } else {
        ImageAsset oldImageAsset = page.getBackgroundImageAsset();
        ImageAsset newImageAsset = ApplicationFrame.getInstance().getActiveSite().importImageAsset(file, null);
        // When the import fails, the return skips setting result and dispose, so the page is
        // unchanged and the dialog stays open for another choice.
        if (newImageAsset == null) {        
          JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                        Util.msg("background.error.message", new Object[] {file}), 
                                        Util.msg("error"),
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
        page.setBackgroundImageAsset(newImageAsset);
        page.getUndoManager().addEdit(new BackgroundImageEdit(page, oldImageAsset, newImageAsset));
      }

      result = true;
      dispose();
    }
  };

  protected BackgroundDialog(SiteBuilderWindow window) {
    super((Frame)window, Util.msg("background.dialog.title"));

    setResizable(false);

    Container pane = getContentPane();
    pane.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    
    // The file-name label is swapped only while the chooser is built, and the finally block
    // restores the global UIManager value so other choosers keep their label even if construction
    // throws.
    String oldFileLabel = UIManager.getString("FileChooser.fileNameLabelText");
    UIManager.put("FileChooser.fileNameLabelText", Util.msg("background.label"));
    
    try {
      chooser = new SiteBuilderFileChooser();
      chooser.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The chooser also fires other commands, such as cancel, and only an approval applies
            // the selection.
            if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
              actionListener.actionPerformed(e);
            }
          }
        });
      PictureDialog.addImageFileFilters(chooser);
      chooser.setAccessory(createAccessory(chooser));
      // The chooser's own buttons are hidden, and the button panel added below is handed the same
      // listener instead.
      chooser.setControlButtonsAreShown(false);
  
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      pane.add(chooser, c);
  
      c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      c.insets = new Insets(3, 3, 6, 12);
      pane.add(new OKCancelButtonPanel(this, actionListener, "context.background.dialog"), c);
    } finally {
      UIManager.put("FileChooser.fileNameLabelText", oldFileLabel);
    }
  }

  private void setPage(Page page) {
    this.page = page;
  }

  public void setVisible(boolean visible) {
    if (visible) {
      validate();
      File path = ApplicationFrame.getInstance().getActiveSite().getLocalPath();
      // With no background image, the descriptor of the current color is proposed as a file name
      // inside the site folder, so it is selected and previewed as a color rather than browsed as
      // a folder.
      if (page.getBackgroundImageAsset() != null) {
        File localPath = page.getBackgroundImageAsset().getLocalPath();
        if (localPath != null) {
          path = localPath;
        }
      } else {
        path = new File(path, Util.getColorDescriptor(page.getBackground()));
      }
      // A directory is opened for browsing, while anything else becomes the selected name shown in
      // the name field.
      if (path.isDirectory()) {
        chooser.setCurrentDirectory(path);
      } else {
        chooser.setSelectedFile(path);
      }
      // preview is assigned in createAccessory during construction, so it exists by the time the
      // dialog is shown.
      preview.setFile(path);
    }
    super.setVisible(visible);
  }

  protected JComponent createAccessory(final JFileChooser chooser) {
    JPanel result = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    preview = new ImagePreview(chooser, Util.msg("preview"), Util.msg("loading")) {
        public void setFile(File file) {
          // Check the file name and decide between a solid color
          // preview and an image preview based on whether this 
          // looks like a #RRGGBB color spec.
          if (file != null) {
            String name = file.getName();
            // This uses the same seven-character test as the action listener, so the preview and
            // the applied result agree for any name.
            if (name.trim().length() >= 7 &&
                name.trim().substring(0, 7).matches("#[a-fA-F0-9]{6}")) {
              selected = Util.parseColor(name.trim().substring(0,7), null);
              setSolidColor(selected);
              return;
            }
          }
          // Clearing selected stops a color left over from an earlier name from seeding the color
          // chooser while an image is shown.
          selected = null;
          super.setFile(file);
        }
      };
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;
    result.add(preview, c);

    JButton colorButton = new JButton(Util.msg("choose.background.color"));
    colorButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Color color = Util.showColorChooser(BackgroundDialog.this,
                                              Util.msg("background.color.dialog.title"),
                                              selected);
          // A null result means the color chooser was dismissed, so the current selection is left
          // as it is.
          if (color != null) {
            // Put the color descriptor into the chooser as the selected file name.
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), Util.getColorDescriptor(color)));
          }
        }
      });
    c.insets = new Insets(1, 8, 0, 1);
    result.add(colorButton, c);
    return result;
  }
}
