/*
 * Turns a template key, an HTML location and an icon location into pages, icons and a cached
 * thumbnail. Each of create, getPage and createThumbnail asks Wizards.publish for a page and
 * passes the result through TemplateVariantCreator with this template's variant. They differ in
 * how they wait: create works on a background thread behind a wait dialog, getPage blocks on a
 * monitor until the listener hands over the page, and createThumbnail briefly adds the page to the
 * application frame to render it. The variant also feeds the unique name and the default file
 * name.
 */
package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.wizards.WizardCompletionListener;
import com.yahoo.sitebuilder.wizards.Wizards;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class StaticTemplate extends AbstractTemplate {
    
    /**
     * Variant number passed to TemplateVariantCreator and to TemplateFactory for the default file
     * name; 0 unless a constructor says otherwise.
     */
    int variant;

    protected URL htmlPath;

    protected URL iconPath;

    protected URL propertiesPath;

    protected String defaultFileName;

    /**
     * Cached result of createThumbnail; stays null until a run produces an image, so a run that
     * yields nothing is tried again on the next call.
     */
    private BufferedImage thumbnail;

    public StaticTemplate(String templateKey, String logicalPath, URL htmlPath, URL iconPath) {
        // Defaults to variant 0 and, through the next constructor, to a visible template.
        this(templateKey, logicalPath, htmlPath, iconPath, 0);
    }

    public StaticTemplate(String templateKey, String logicalPath, URL htmlPath, URL iconPath,
            int variant) {
        this(templateKey, logicalPath, htmlPath, iconPath, variant, true);
    }

    public StaticTemplate(String templateKey, String logicalPath, URL htmlPath, URL iconPath,
            int variant, boolean visible) {

        super(templateKey, logicalPath, visible);

        this.htmlPath = htmlPath;
        this.iconPath = iconPath;
        this.variant = variant;
    }

    URL getIconPath() {
        return iconPath;
    }

    public Icon getIcon(int size) {
        // SMALL_ICON gets the look-and-feel tree leaf icon; any other size, not just LARGE_ICON,
        // gets a LARGE_ICON_WIDTH by LARGE_ICON_HEIGHT icon.
        if (size == SMALL_ICON) {
            return UIManager.getIcon("Tree.leafIcon");
        } else {
            // The template keyed "blank" has no picture, so its large icon draws the simple name
            // in gray instead.
            if (getTemplateKey().equals("blank")) {
                return new Icon() {
                    public int getIconWidth() {
                        return LARGE_ICON_WIDTH;
                    }

                    public int getIconHeight() {
                        return LARGE_ICON_HEIGHT;
                    }

                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        FontMetrics fm = g.getFontMetrics();
                        int width = fm.stringWidth(getSimpleName());
                        int height = fm.getHeight();

                        g.setColor(new Color(128, 128, 128));

                        // Centers the text: in a 150-wide icon a 60-pixel name starts at x + 45;
                        // adding the ascent puts the baseline so the whole text box sits centered
                        // vertically.
                        g.drawString(getSimpleName(), x + (getIconWidth() - width) / 2, y + fm.getAscent() + (getIconHeight() - height) / 2);
                    }
                };
            } else {
                return new Icon() {
                    public int getIconWidth() {
                        return LARGE_ICON_WIDTH;
                    }

                    public int getIconHeight() {
                        return LARGE_ICON_HEIGHT;
                    }

                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        try {
                            // The image is fetched again on every paint and scaled to the full
                            // icon size; on an IOException the error is printed and nothing is
                            // drawn.
                            ServerFile file = new ServerFile("@url:/" + iconPath);
                            Image image = file.getImage();
                            g.drawImage(image, x, y, LARGE_ICON_WIDTH, LARGE_ICON_HEIGHT, null);
                        } catch (IOException e) {
                            System.out.println("error loading " + iconPath + " (" + e + ")");
                        }
                    }
                };
            }
        }
    }

    public void create() {

        // The dialog is created on the caller's thread so the worker below can dispose it.
        final PleaseWaitDialog wait = new PleaseWaitDialog(ApplicationFrame
                .getInstance(), Util.msg("opening.page.title"), Util.msg("opening.page.message",
                new String[] { getSimpleName() }));

        // Publishing runs off the calling thread; the finally block disposes the dialog whether
        // publish succeeds or throws.
        new Thread(ApplicationFrame.THREAD_GROUP, "StaticTemplateCreate") {
            public void run() {
                try {
                    Wizards.publish(getTemplateKey(), propertiesPath, htmlPath, new Properties(),
                            true, new WizardCompletionListener() {
                                public void wizardComplete(Page page) {
                                    // A page is added only when the wizard completes, after being
                                    // turned into this template's variant.
                                    ApplicationFrame.getInstance().addPage(
                                            TemplateVariantCreator.createVariant(page, variant));
                                }
                            });
                } catch (IOException e) {
                    Util.reportException(e);
                } finally {
                    wait.dispose();
                }
            }
        }.start();

        // Shown after the worker starts; the worker's finally block is what closes it.
        wait.setVisible(true);
    }

    /**
     * Blocks until the wizard completes and returns the variant page, or returns null if publish
     * throws an IOException.
     */
    public Page getPage() {
        final Page[] resultHolder = new Page[1];
        // The caller holds the monitor through publish; a listener on another thread blocks until
        // wait() releases it, while a listener on this thread re-enters the lock and sets the
        // result before the loop is reached.
        synchronized (resultHolder) {
            try {
                Wizards.publish(getTemplateKey(), propertiesPath, htmlPath, new Properties(), true,
                        new WizardCompletionListener() {
                            public void wizardComplete(Page page) {
                                synchronized (resultHolder) {
                                    resultHolder[0] = TemplateVariantCreator.createVariant(page, variant);
                                    resultHolder.notify();
                                }
                            }
                        });
            } catch (IOException e) {
                Util.reportException(e);
                return null;
            }
            // Loops so a spurious wakeup keeps waiting; interruptions are swallowed, so this
            // returns only once a page has been set.
            while (resultHolder[0] == null) {
                try {
                    resultHolder.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return resultHolder[0];
    }

    /**
     * Renders a page from the template once and caches the image; later calls return the cached
     * thumbnail without publishing.
     */
    public BufferedImage createThumbnail() {

        if (thumbnail == null) {
            try {
                final BufferedImage[] resultHolder = new BufferedImage[1];
                synchronized (resultHolder) {
                    Wizards.publish(getTemplateKey(), propertiesPath, htmlPath, new Properties(),
                            true, new WizardCompletionListener() {
                                public void wizardComplete(Page page) {
                                    final Page finalPage = TemplateVariantCreator.createVariant(
                                            page, variant);
                                    // The page is added to the application frame so it can render,
                                    // and removed again once the thumbnail is taken.
                                    ApplicationFrame.getInstance().addPage(finalPage);
                                    new Thread(ApplicationFrame.THREAD_GROUP, "CreateThumbnail") {
                                        public void run() {
                                            finalPage.waitFor();
                                            // This first call's result is discarded; the image
                                            // kept is taken after the pause below, on the Swing
                                            // event thread.
                                            finalPage.createThumbnail();

                                            // give the page a few seconds to
                                            // settle before creating
                                            // thumbnail.
                                            try {
                                                Thread.sleep(5000);
                                            } catch (InterruptedException e) {
                                            }
                                            SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    synchronized (resultHolder) {
                                                        resultHolder[0] = finalPage
                                                                .createThumbnail();
                                                        resultHolder.notify();
                                                        // Removal happens in the same event-thread task,
                                                        // right after the waiting caller is notified.
                                                        ApplicationFrame.getInstance().removePage(
                                                                finalPage);
                                                    }
                                                }
                                            });
                                        }
                                    }.start();
                                }
                            });
                    try {
                        // Waits once, without a loop; if interrupted, the exception is reported
                        // and the thumbnail stays null, so a later call publishes again.
                        resultHolder.wait();
                    } catch (InterruptedException e) {
                        Util.reportException(e);
                    }
                }

                thumbnail = resultHolder[0];
            } catch (IOException e) {
                Util.reportException(e);
                return null;
            }
        }
        return thumbnail;
    }

    public int getVariant() {
        return variant;
    }

    public String getUniqueTemplateName() {
        // Appends the variant to the key, e.g. key "blank" with variant 2 gives "blank,2", so
        // variants of one key get distinct names.
        return getTemplateKey() + "," + variant;
    }

    public String getDefaultFileName() {
        // Falls back to TemplateFactory's name for the variant until a non-null name is set;
        // setting null restores the fallback.
        if (defaultFileName == null) {
            return TemplateFactory.getDefaultFileName(getVariant());
        } else {
            return defaultFileName;
        }
    }

    public void setDefaultFileName(String defaultFileName) {
        this.defaultFileName = defaultFileName;
    }

}
