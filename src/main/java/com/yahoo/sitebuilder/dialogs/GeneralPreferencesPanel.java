/*
 * Builds the general preferences panel: a maximum-memory spinner, four checkboxes and a button
 * that reloads images. The constructor reads current values: the memory limit from the "args"
 * entry of a properties file under the install directory, and the checkboxes from Preferences.
 * apply writes them back. The memory flag is rewritten in that file only when the value differs,
 * followed by a restart notice. The checkboxes go to Preferences, and every open page's component
 * tree is walked so each Page refreshes its borders. Image reloading flushes the ServerFile caches
 * and then sets each page background and picture element again.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Preferences panel for general editor settings.
 */
public class GeneralPreferencesPanel extends AbstractPreferencesPanel {
    /**
     * These controls are kept as fields so apply can read their state later.
     */
    private JCheckBox       borders;
    private JCheckBox       animate;
    private JCheckBox       reloadPages;
    private JCheckBox       useSSL;
    private JSpinner        maxMemory;

    public GeneralPreferencesPanel() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        GridBagConstraints  c = new GridBagConstraints();

        // Maximum memory.
        Box                 maxMemoryBox = new Box(BoxLayout.X_AXIS);
        JLabel              maxMemoryLabel = new AdvancedLabel(Util.msg("preferences.general.max.memory"));
        maxMemoryBox.add(maxMemoryLabel);
        maxMemoryBox.add(Box.createHorizontalStrut(6));
        // The range is 64 to 512 MB in steps of 1. It is widened to include the value read from
        // the launcher file, since SpinnerNumberModel rejects a value outside its range.
        int                 currentMaxMemory = getMaxMemory();
        // Worked ranges: a file value of 1024 gives a range of 64 to 1024, and a value of 32 gives
        // 32 to 512. Without a usable file the value is 64 and the range is 64 to 512.
        maxMemory = new JSpinner(new SpinnerNumberModel(currentMaxMemory, Math.min(64, currentMaxMemory), Math.max(512, currentMaxMemory), 1));
        maxMemoryBox.add(maxMemory);
        // REMAINDER puts each component on its own row, giving a single column.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 0, 10, 0);
        add(maxMemoryBox, c);

        // Show element borders.
        borders = new JCheckBox();
        LabelInfo.configureButton(borders, Util.msg("preferences.general.element.borders"));
        borders.setSelected(Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS));
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.NORTHWEST;
        // Insets are reset to zero so the checkboxes stack tightly under the memory row.
        c.insets = new Insets(0, 0, 0, 0);
        add(borders, c);

        // Animate element borders.
        animate = new JCheckBox();
        LabelInfo.configureButton(animate, Util.msg("preferences.general.animate.borders"));
        animate.setSelected(Preferences.getBoolean(Preferences.KEY_ANIMATE_BORDERS));
        add(animate, c);

        // Reload pages on startup.
        reloadPages = new JCheckBox();
        LabelInfo.configureButton(reloadPages, Util.msg("preferences.general.load.pages.on.startup"));
        reloadPages.setSelected(Preferences.getBoolean(Preferences.KEY_LOAD_PAGES_ON_STARTUP));
        add(reloadPages, c);

        // Use Ssl.
        useSSL = new JCheckBox();
        LabelInfo.configureButton(useSSL, Util.msg("preferences.general.use.ssl"));
        useSSL.setSelected(Preferences.getBoolean(Preferences.KEY_USE_SSL));
        add(useSSL, c);

        // reload images
        JButton reloadImages = new JButton();
        LabelInfo.configureButton(reloadImages, Util.msg("preferences.general.reload.images"));
        reloadImages.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                reloadImages();
            }
        });
        c.insets = new Insets(12, 3, 0, 0);
        // The last component takes all spare space with weights of 1. Under the NORTHWEST anchor
        // this keeps every control packed at the top left.
        c.weightx = 1;
        c.weighty = 1;
        add(reloadImages, c);
    }

    /**
     * Caches are flushed first. Each open page's background is then cleared and set back to the
     * same asset, and its picture elements are handled by the recursive overload.
     */
    public void reloadImages() {
        ServerFile.flushCaches();
        Page[] pages = ApplicationFrame.getInstance().getOpenPages();
        for (int i = 0; i < pages.length; ++i) {
            ImageAsset background = pages[i].getBackgroundImageAsset();
            pages[i].setBackgroundImageAsset(null);
            pages[i].setBackgroundImageAsset(background);
            reloadImages(pages[i]);
        }
    }

    /**
     * Depth-first walk. A PictureElement has its image cleared and set back to the same asset, and
     * its children are not visited. Any other Container is searched child by child.
     */
    private void reloadImages(Component c) {
        if (c instanceof PictureElement) {
            PictureElement element = (PictureElement)c;
            ImageAsset image = element.getImageAsset();
            element.setImageAsset(null, false, 0, null);
            element.setImageAsset(image, false, 0, null);
        } else if (c instanceof Container) {
            Container container = (Container)c;
            for (int i = 0; i < container.getComponentCount(); ++i) {
                reloadImages(container.getComponent(i));
            }
        }
    }

    /**
     * Returns 64 when the file is absent, when no "-mx<n>m" match is found, or when reading fails.
     * For example, args "-mx256m -cp lib" gives 256.
     */
    private int getMaxMemory() {
        int result = 64;

        File jexpressProperties = new File(Util.getInstallDirectory(), "JExpress" + File.separator + "Yahoo!SiteBuilder.properties");
        if (jexpressProperties.exists()) {
            try {
                FileInputStream in = new FileInputStream(jexpressProperties);
                Map properties = Util.loadProperties(in);
                in.close();

                Pattern memory = Pattern.compile("-mx(\\d+)m");
                Matcher matcher = memory.matcher((CharSequence)properties.get("args"));
                if (matcher.find()) {
                    result = Integer.parseInt(matcher.group(1));
                }
            } catch (IOException e) {
                Util.reportException(e);
            }
        }

        return result;
    }

    private void setMaxMemory(int megabytes) {
        File jexpressProperties = new File(Util.getInstallDirectory(), "JExpress" + File.separator + "Yahoo!SiteBuilder.properties");
        if (jexpressProperties.exists()) {
            try {
                FileInputStream in = new FileInputStream(jexpressProperties);
                Map properties = Util.loadProperties(in);
                in.close();

                // Replaces an optional existing "-mx<n>m" flag, plus the whitespace before "-cp ",
                // with the new flag. With 384, both "-mx256m -cp lib" and "-cp lib" become
                // "-mx384m -cp lib". Args without "-cp " are left unchanged.
                properties.put("args", ((String)properties.get("args")).replaceFirst("(-mx\\d+m)?\\s*-cp ", "-mx" + megabytes + "m -cp "));

                // The whole property map read above is written back, so other entries are kept.
                FileOutputStream out = new FileOutputStream(jexpressProperties);
                Util.storeProperties(properties, out);
                out.close();
            } catch (IOException e) {
                Util.reportException(e);
            }
        }
    }

    /**
     * A Page has updateBorders called on it and is then also searched as a Container. Children are
     * visited from last to first.
     */
    private void updateBorders(Component c) {
        if (c instanceof Page) {
            ((Page)c).updateBorders();
        }
        if (c instanceof Container) {
            Container container = (Container)c;
            for (int i = container.getComponentCount() - 1; i >= 0; --i) {
                updateBorders(container.getComponent(i));
            }
        }
    }

    @Override
    public void apply() {
        int newMaxMemory = ((Integer)maxMemory.getValue()).intValue();
        // The spinner value is compared with the file as it reads now, not with the value shown at
        // construction.
        if (newMaxMemory != getMaxMemory()) {
            setMaxMemory(newMaxMemory);
            JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("memory.restart.needed"));
        }

        Preferences.setBoolean(Preferences.KEY_ELEMENT_BORDERS, borders.isSelected());
        Preferences.setBoolean(Preferences.KEY_ANIMATE_BORDERS, animate.isSelected());
        Preferences.setBoolean(Preferences.KEY_LOAD_PAGES_ON_STARTUP, reloadPages.isSelected());
        Preferences.setBoolean(Preferences.KEY_USE_SSL, useSSL.isSelected());

        // The border refresh runs after the new preference values have been stored.
        Page[] pages = ApplicationFrame.getInstance().getOpenPages();
        for (int i = 0; i < pages.length; ++i) {
            updateBorders(pages[i]);
        }
    }
}
