package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.HTMLDocument;
import com.yahoo.sitebuilder.html.HTMLElement;
import com.yahoo.sitebuilder.html.Node;
import com.yahoo.sitebuilder.properties.MutableTypePropertySet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Add-on element that displays its published APPLET markup as a live Java
 * applet. The applet is rebuilt whenever the add-on properties change.
 */
public class JavaAppletElement extends AddOnElement {

    /** currently displayed applet instance, or null */
    protected Applet applet;

    /**
     * Size in pixels from the APPLET tag's WIDTH and HEIGHT; each falls back to 100 when the
     * attribute is missing or not an integer.
     */
    protected int width;
    protected int height;

    /** name of the applet code taken from the APPLET tag */
    protected String code;

    protected String codeBase;

    /** PARAM name/value pairs taken from the published markup */
    protected Map<String, String> parameters;
    protected MutableTypePropertySet propertySet;
    /**
     * Set when a rebuild has been queued, so a burst of property changes causes a single rebuild
     * on the event thread.
     */
    private boolean updatePending;

    public JavaAppletElement(String pkg) {
        this(pkg, null);
    }

    public JavaAppletElement(String elementType, Map<String, String> props) {
        super(elementType, props);
        setBackground(Color.RED);
    }

    /** Destroy java applet if any at the time */
    protected void destroyApplet() {
        // Follows the applet lifecycle of stop and then destroy; clearing the field makes a second
        // call do nothing.
        if (this.applet != null) {
            applet.stop();
            remove(applet);
            applet.destroy();
            applet = null;
        }
    }

    /** Add notify override creates the actual applet * */
    public void addNotify() {
        // The superclass call comes first so the element is displayable when the rebuild decides
        // whether to init and start the applet.
        super.addNotify();
        updateAppletParameters();
    }

    /** Remove notify override destroys the applet * */
    public void removeNotify() {
        // The applet is stopped and removed while this element still has its peer.
        destroyApplet();
        super.removeNotify();
    }

    /**
     * Wraps the add-on property set so that every property change schedules
     * a rebuild of the applet on the event thread.
     *
     * @return the property set
     */
    public MutableTypePropertySet getAddOnPropertySet() {
        // Built once and reused, so every caller writes through the same wrapper.
        if (propertySet == null) {
            final MutableTypePropertySet superProperties = super.getAddOnPropertySet();
            propertySet = new MutableTypePropertySet() {

                @Override
				public String getProperty(String name) {
                    return superProperties.getProperty(name);
                }

                @Override
				public void setProperty(String name, String value) {
                    // The value is stored before any rebuild is queued, so the rebuild publishes
                    // the new value.
                    superProperties.setProperty(name, value);
                    synchronized (JavaAppletElement.this) {
                        // Hidden elements queue nothing because addNotify rebuilds when they are
                        // shown.
                        if (!updatePending && isDisplayable()) {
                            updatePending = true;
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                    updateAppletParameters();
                                }
                            });
                        }
                    }
                }

                @Override
				public int getType(String name) {
                    return superProperties.getType(name);
                }

                @Override
				public void setType(String name, int type) {
                    superProperties.setType(name, type);
                }
            };
        }
        return propertySet;
    }

    /** Rebuild applet with new (updated) parameters */
    @SuppressWarnings("unchecked")
	protected synchronized void updateAppletParameters() {
        // Cleared first so that a change arriving during this rebuild queues another pass.
        updatePending = false;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        publish(PublishContext.createLocalContext(), pw);
        pw.flush();
        try {
            parameters = new HashMap();
            // Every "begin exclude" marker framed by $ or # (mixed allowed) becomes a space before
            // parsing.
            HTMLDocument root = new HTMLDocument(new StringReader(sw.toString().replaceAll("[$#]begin exclude[$#]",
                    " ")));
            // Parsing runs before the old applet is destroyed, so a parse failure leaves the
            // current applet in place.
            process(root);
            destroyApplet();
            collectAssets();

            applet = createApplet();
            if (applet != null) {
                add(applet);
                validate();
                // init and start run only when displayable; otherwise addNotify repeats the
                // rebuild later.
                if (isDisplayable()) {
                    applet.init();
                    applet.start();
                }
            }
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }

    /**
     * Collects the APPLET attributes and PARAM values from the element tree.
     *
     * @param el
     */
    private void process(HTMLElement el) {
        // Depth-first walk. When there are several APPLET tags the last one sets the code,
        // codebase and size. PARAMs are collected from the whole tree, and a repeated NAME keeps
        // the later VALUE.
        if (el.getName().equals("APPLET")) {
            code = el.getAttribute("CODE");
            codeBase = el.getAttribute("CODEBASE");
            width = 100;
            try {
                // A null or non-numeric attribute throws here, which keeps the default of 100.
                width = Integer.parseInt(el.getAttribute("WIDTH"));
            } catch (Exception ignored) {
            }

            height = 100;
            try {
                height = Integer.parseInt(el.getAttribute("HEIGHT"));
            } catch (Exception ignored) {
            }

        } else if (el.getName().equals("PARAM")) {
            parameters.put(el.getAttribute("NAME"), el.getAttribute("VALUE"));
        }

        for (int i = 0; i < el.getChildCount(); i++) {
            Node node = el.getChild(i);
            if (node instanceof HTMLElement) {
                process((HTMLElement) node);
            }
        }
    }

    /**
     * Loads and prepares the applet class named by the APPLET tag.
     *
     * @return the applet, or null if it could not be created
     */
    protected Applet createApplet() {

        // code base relative so must read from working site
        final File base = new File(ApplicationFrame.getInstance().getActiveSite().getLocalPath(),
                codeBase == null ? "" : codeBase.replace('/', File.separatorChar));

        // The codebase is resolved under the active site's local path, and classes load only from
        // that directory.
        try {

            // make classloader and applet
            ClassLoader cl = new URLClassLoader(new URL[] {Util.fileToURL(base) });

            // Class.forName needs a class name, for example "Clock.class" becomes "Clock".
            String className = code;
            if (className.endsWith(".class")) {
                className = className.substring(0, className.length() - ".class".length());
            }
            className = className.replace('/', '.');

            // Initializing the class runs its static initializers; it needs a public no-arg
            // constructor.
            final Applet app = (Applet) Class.forName(className, true, cl).newInstance();

            // create my context and stub
            final AppletContext context = new AppletContext() {

                public Applet getApplet(String name) {
                    return null;
                }

                public Enumeration getApplets() {
                    return null;
                }

                public AudioClip getAudioClip(URL url) {
                    return null;
                }

                // The only context service provided; the others return null or do nothing.
                public Image getImage(URL url) {
                    return getToolkit().getImage(url);
                }

                public InputStream getStream(String key) {
                    return null;
                }

                public Iterator getStreamKeys() {
                    return null;
                }

                public void setStream(String key, InputStream stream) {
                }

                public void showDocument(URL url) {
                }

                public void showDocument(URL url, String target) {
                }

                public void showStatus(String status) {
                }
            };

            app.setStub(new AppletStub() {

                public void appletResize(int width, int height) {
                }

                public AppletContext getAppletContext() {
                    return context;
                }

                // Returns the directory the classes were loaded from.
                public URL getCodeBase() {
                    return Util.fileToURL(base);
                }

                public URL getDocumentBase() {
                    return Util.fileToURL(ApplicationFrame.getInstance().getActiveSite().getLocalPath());
                }

                public String getParameter(String name) {
                    // Returns null for a name no PARAM supplied.
                    return parameters.get(name);
                }

                public boolean isActive() {
                    return true;
                }
            });

            // The applet gets its peer when it is added to this displayable element.
            return app;

        } catch (Exception ex) {
            Util.reportException(ex);
            return null;
        }
    }
}
