/*
 * Runs a modal "save as" dialog that asks for a navbar file name and returns the chosen File, or
 * null. The dialog lists the active site's navbar assets in case-insensitive order. Typing in the
 * name field selects the first list entry that starts with the typed text, and double-clicking an
 * entry copies its name into the field. The OK handler validates the name, adds ".nav" when it is
 * missing, and asks before overwriting an existing file. It then stores the File and disposes the
 * dialog, which is what lets show() return it.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Position;

/**
 * A modal dialog to handle saving a navbar under a new name.
 */
public class SaveNavbarAsDialog extends ModalDialog
{
    /**
     * Directory against which the typed name is resolved into a File.
     */
    private File startPath;
    /**
     * Stays null unless the OK handler accepts a name, so Cancel or closing the window makes
     * show() return null.
     */
    private File file = null;

    private SaveNavbarAsDialog(final File inStartPath)
    {
        super(NavbarFrame.getInstance(), Util.msg("save.as"));

        setResizable(false);

        startPath = inStartPath;
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        // With gridy fixed and gridx RELATIVE, each add goes to the right of the previous one on
        // the same row. Incrementing gridy starts a new row.
        c.gridx = GridBagConstraints.RELATIVE;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(3, 3, 3, 3);

        JLabel fName = new AdvancedLabel(Util.msg("navbar.name.label"));
        final JTextField fileName = new JTextField();
        fileName.setColumns(30);
        fName.setLabelFor(fileName);
        p.add(fName, c);
        p.add(fileName, c);
        c.gridy++;

        // Create the list of existing navbars
        DefaultListModel model = new DefaultListModel()
        {
            // Must be overridden because addElement does not post the object in alphabetical order.
            public void addElement(Object obj)
            {
                // Keeps the model sorted by inserting at the binary-search position of a freshly
                // sorted copy. A miss returns -(insertion point) - 1, so abs(index + 1) is that
                // insertion point. For example, with "A","C", adding "b" gives -2, then 1, so it
                // lands between them. A case-insensitive duplicate at k gives k + 1, so it goes
                // right after the match.
                Object[] objs = toArray();

                Comparator comp = new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        return o1.toString().compareToIgnoreCase(o2.toString());
                    }

                    public boolean equals(Object o)
                    {
                        return false;
                    }
                };

                Arrays.sort(objs, comp);

                int index = Arrays.binarySearch(objs, obj, comp);
                index = Math.abs(index + 1);

                add(index, obj);
            }
        };
        Asset[] assets = ApplicationFrame.getInstance().getActiveSite().getAssets();

        // Add only the navbars to the list model.
        for (int i = 0; i < assets.length; i++)
        {
            if (assets[i] instanceof NavbarAsset)
            {
                // Goes through the sorting addElement above, so navbars appear alphabetically
                // regardless of asset order.
                model.addElement(assets[i]);
            }
        }
        final JList available = new JList(model);
        available.setCellRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus)
            {
                JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index,
                                                                            isSelected,
                                                                            cellHasFocus);
                if (value instanceof Asset)
                {
                    // Only assets get an icon; the placeholder string added when the list is empty
                    // is drawn as text only.
                    result.setIcon(((Asset) value).getIcon(Asset.SMALL_ICON, Asset.QUALITY_FAST));
                }
                return result;
            }
        });
        available.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        available.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                // Setting the text fires the document listener below, which reselects the matching
                // entry.
                if (evt.getID() == MouseEvent.MOUSE_CLICKED && evt.getClickCount() > 1)
                {
                    fileName.setText(((NavbarAsset) available.getSelectedValue()).getName());
                }
            }
        });
        fileName.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e)
            {
                updateAvailable();
            }

            public void insertUpdate(DocumentEvent e)
            {
                updateAvailable();
            }

            public void removeUpdate(DocumentEvent e)
            {
                updateAvailable();
            }

            public void updateAvailable()
            {
                String start = fileName.getText();
                // JList.getNextMatch searches from index 0 for an entry whose string form starts
                // with the typed text, ignoring case. With no match (-1), the current selection is
                // left alone.
                int match = available.getNextMatch(start, 0, Position.Bias.Forward);
                if (match > -1)
                {
                    // Under SINGLE_SELECTION this replaces, rather than extends, any previous
                    // selection.
                    available.addSelectionInterval(match, match);
                    available.ensureIndexIsVisible(match);
                }
            }
        });
        // The label, the list and the button row span both columns of the name row.
        c.gridwidth = 2;

        // With no navbars, a placeholder message goes into the same model and is shown in a
        // separate, disabled, centred list. The interactive "available" list is never added to the
        // panel in that case.
        if (model.getSize() == 0)
        {
            model.addElement(Util.msg("navbar.no.navbar.available"));
            JList list = new JList(model);
            list.setCellRenderer(new DefaultListCellRenderer()
            {
                public Component getListCellRendererComponent(JList list, Object value, int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus)
                {
                    JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index,
                                                                                isSelected,
                                                                                cellHasFocus);
                    result.setHorizontalAlignment(JLabel.CENTER);
                    return result;
                }
            });
            p.add(new JLabel(Util.msg("navbar.list")), c);
            list.setEnabled(false);
            c.gridy++;
            p.add(new JScrollPane(list), c);
        }
        else
        {
            p.add(new JLabel(Util.msg("navbar.list")), c);
            c.gridy++;
            p.add(new JScrollPane(available), c);
        }
        OKCancelButtonPanel buttonPanel =
            new OKCancelButtonPanel(this, new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    // Checks run in order: empty name, then Util.isFilenameValid, then a dot is
                    // allowed only as part of a ".nav" ending. Each failure warns and keeps the
                    // dialog open. Only the empty case returns focus to the field.
                    String name = fileName.getText();
                    if (name == null || name.equals(""))
                    {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                      Util.msg("navbar.empty.filename"),
                                                      Util.msg("invalid.filename.title"),
                                                      JOptionPane.WARNING_MESSAGE);
                        fileName.requestFocus();
                        return;
                    }
                    if (!Util.isFilenameValid(name))
                    {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                      Util.msg("invalid.filename.message",
                                                               new String[] { name }),
                                                      Util.msg("invalid.filename.title"),
                                                      JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // For example, "main.html" is rejected here, "main.nav" passes unchanged, and
                    // "main" passes and becomes "main.nav" below.
                    if (name.indexOf(".") != -1 && !name.endsWith(".nav"))
                    {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                      Util.msg("navbar.invalid.filename.message",
                                                               new String[] { name }),
                                                      Util.msg("invalid.filename.title"),
                                                      JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    if (!name.endsWith(".nav"))
                    {
                        name += ".nav";
                    }
                    File f = new File(startPath, name);
                    // An existing file needs an explicit Yes to be overwritten. Any other answer
                    // returns and leaves the dialog open for another name.
                    if (f != null && f.exists())
                    {
                        int confirm = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                                    Util.msg("save.as.file.exists",
                                                                             new Object[] {
                                                                                 Util.getDisplayPath(
                                                                                     f) }),
                                                                    Util.msg("warning"),
                                                                    JOptionPane.YES_NO_OPTION,
                                                                    JOptionPane.WARNING_MESSAGE);
                        if (confirm != JOptionPane.YES_OPTION)
                        {
                            return;
                        }
                    }
                    // Storing before dispose matters: dispose closes the modal dialog, and show()
                    // then reads the field.
                    setSelectedFile(f);
                    dispose();
                }
            });
        buttonPanel.getOKButton().setText(Util.msg("save"));
        fileName.requestFocus();
        c.gridy++;
        // NONE keeps the button panel at its preferred size, positioned by the platform-dependent
        // anchor from Util.
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        p.add(buttonPanel, c);
        getContentPane().add(p);
    }

    /**
     * Show a SaveNavbarAsDialog dialog and return a File
     *
     * @param startPath the starting directory to show
     * @return the File object of the selected file
     */
    public static File show(final File startPath)
    {
        // setVisible(true) on this modal dialog returns only after the OK handler or Cancel
        // disposes it. getSelectedFile then yields the accepted File, or null.
        SaveNavbarAsDialog d = new SaveNavbarAsDialog(startPath);
        d.setVisible(true);

        return d.getSelectedFile();
    }

    private void setSelectedFile(File f)
    {
        file = f;
    }

    private File getSelectedFile()
    {
        return file;
    }
}
