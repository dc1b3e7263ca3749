package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WizardDialog is a property dialog, which stretches the Java User
 * Interface Language (JUIL) to the limit (and perhaps beyond).
 */
public class WizardDialog extends PropertySetDialog {

    /**
     * Param constant for help topic.
     */
    static final String HELP_TOPIC = "help_topic";

    /**
     * Back button.
     */
    protected JButton backButton;

    /**
     * Next button.
     */
    protected JButton nextButton;

    /**
     * Help button.
     */
    protected JButton helpButton;

    /**
     * Icon for next button.
     */
    private Icon nextIcon;

    /**
     * The card layout.
     */
    protected CardLayout cardLayout;

    /**
     * Key for the template in the properties.
     */
    private String templateKey;

    /**
     * List of step names.
     */
    private JList stepList;

    /**
     * Step panel.
     */
    private JPanel stepPanel;

    /**
     * The wizard property URL.
     */
    private URL wizardPropertyURL;

    /**
     * The template URL.
     */
    private URL templateURL;

    /**
     * Constructor.
     *
     * @param wizardXML
     *            The name of the wizard XML file.
     * @param templateKey
     *            The key for the template, which will be provided to the
     *            property set when it is written out.
     * @param wizardPropertyURL
     *            The wizard property URL.
     * @param templateURL
     *            The template URL.
     * @param propertySet
     *            The property set.
     */
    protected WizardDialog(String wizardXML, String templateKey,
                           URL wizardPropertyURL, URL templateURL,
                           PropertySet propertySet) {
        // The superclass builds the dialog from wizardXML. The fields below are assigned after
        // that call, and the loop that follows is the first code here that reads templateKey
        // through updateComponentValue.
        super(ApplicationFrame.getInstance(), "", propertySet, wizardXML);
        this.templateKey = templateKey;
        this.wizardPropertyURL = wizardPropertyURL;
        this.templateURL = templateURL;

        // Set the initial value of each component
        Iterator i = components.entrySet().iterator();

        // Each registered component gets its starting value. Passing true forces image choosers to
        // take the value from the wizard properties even if they already show something.
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            String key = (String)e.getKey();
            JComponent component = (JComponent)e.getValue();

            updateComponentValue(component, key, true);
        }

        // This needs the step list, card panel and buttons already created by processWizard and
        // getButtonPanel. It disables Back, labels Next or Finish, and points Help at the first
        // step's topic.
        setCurrentStep(0);
    }

    /**
     * Process the given element.
     *
     * @param element
     *            The element to process.
     *
     * @return The JComponent with id and default value complete.
     */
    protected JComponent process(Element element) {
        // If the element type maps to an existing component, use it
        String tagName = element.getTagName();

        // Wizard-specific tags are handled here; any other tag goes to the superclass.
        if (tagName.equals("step")) {
            return processPage(element);
        } else if (tagName.equals("wizard")) {
            return processWizard(element);
        } else if (tagName.equals("text")) {
            return processText(element);
        } else if (tagName.equals("imageIcon")) {
            return processImageIcon(element);
        } else if (tagName.equals("linkChooser")) {
            return processLinkChooser(element);
        } else if (tagName.equals("title")) {
            processTitle(element);
            // The title only sets the dialog title, so callers get null and must not add it as a
            // component.
            return null; // The title should never be added directly to the dialog
        } else if (tagName.equals("mailtoChooser")) {
            return processMailtoChooser(element);
        } else {
            JComponent jc = super.process(element);

            return jc;
        }
    }

    /**
     * Process the title of the dialog.
     *
     * @param element Must be a "title" element.
     */
    protected void processTitle(Element element) {
        setTitle(getText(element).trim());
    }

    /**
     * Process a mail to chooser element from the XML file.
     * @param element The mailtoChooser element.
     * @return A JComponent.
     */
    protected JComponent processMailtoChooser(final Element element) {
        // The stored property for this id wins; the element's default attribute is used only when
        // the property set has no value.
        final String id = element.getAttribute("id");
        String currentValue = null;

        if (id != null) {
            currentValue = propertySet.getProperty(id);
        }

        if (currentValue == null) {
            currentValue = element.getAttribute("default");
        }

        // Create a mail to chooser
        final LinkChooser.MailtoChooser chooser = 
            new LinkChooser.MailtoChooser(null);
        // The chooser starts on the current value turned into an HREF.
        chooser.setSelectedHREF(Importer.createHREF(null, currentValue));

        // Setup a callback so that we can remove properties "delete"
        final String required = element.getAttribute("required");

        if (id != null) {
            components.put(id, chooser);

            // This container is read in finish. It always writes the id key: an empty string when
            // nothing is chosen, otherwise the link relative to a local publish context. When
            // required is "delete" it also writes id.delete=true.
            propertyContainers.add(new PropertySetDialog.PropertyContainer() {
                    public Properties getProperties()
                            throws PropertySetException {
                        Properties properties = new Properties();

                        if (chooser.getSelectedHREF() == null) {
                            properties.put(id, "");
                        } else {
                            //Generate properties with relative path
                            String temp = 
                                chooser.getSelectedHREF()
                                       .getLinkString(
                                    PublishContext
                                        .createLocalContext());
                            properties.put(id, temp);
                        }

                        if (required.equals("delete")) {
                            properties.put(id + ".delete", "true");
                        }

                        return properties;
                    }
                });
        }

        // Intercept the number of columns declared in XML and modify the panel to fill the w = columns
        // h = preferred h
        try {
            // The throwaway text area only measures how wide the given number of columns is in the
            // current font. For columns="30", the chooser gets that width and keeps its own
            // height.
            JTextArea dummy = new JTextArea();
            dummy.setColumns(Integer.parseInt(element.getAttribute("columns")));
            chooser.setPreferredSize(new Dimension(dummy.getPreferredSize().width,
                                               chooser.getPreferredSize().height));
            // The minimum matches the preferred size so a grid bag layout cannot squeeze the
            // chooser below the column width.
            chooser.setMinimumSize(chooser.getPreferredSize());
            
        } catch (NumberFormatException e) {
            // Use weightX = 1 and fill = both
            chooser.putClientProperty("GridBagConstraints."
                + "weightx", new Integer(1));
            // A missing or non-numeric columns attribute makes parseInt throw. In that case the
            // chooser asks, through client properties, to stretch with its grid cell instead.
            chooser.putClientProperty("GridBagConstraints."
                + "fill", new Integer(GridBagConstraints.BOTH));
        }
        
        return chooser;
    }

    /**
     * Process an image icon element from the XML file.
     * @param element The "imageIcon" element.
     * @return A label showing the image.
     */
    protected JComponent processImageIcon(Element element) {
        // Get the icon
        String id = element.getAttribute("value");

        // The value attribute names the image handed to Util.getImage.
        JLabel label = new JLabel(new ImageIcon(Util.getImage(id)));
        label.putClientProperty("GridBagConstraints."
                                + "fill", new Integer(GridBagConstraints.HORIZONTAL));

        return label;
    }

    /**
     * Process a "text" element from the XML file.
     * @param element The "text" element.
     * @return The labelInfo label.
     */
    protected JComponent processText(Element element) {
        // The text is wrapped in HTML so the label can break lines, and each newline becomes a
        // line break. Trimming first stops leading or trailing newlines from adding empty lines.
        // For example, "One\nTwo" becomes "<html>One<br>Two</html>".
        JLabel label = new JLabel("<html>" + 
            getText(element).trim().replaceAll("\n", "<br>") + "</html>");
        label.putClientProperty("GridBagConstraints."
                                + "fill", new Integer(GridBagConstraints.HORIZONTAL));
        label.putClientProperty("GridBagConstraints."
                                + "weightx", new Integer(1));

        return label;
    }

    /**
     * Process a wizard element from the XML file.
     *
     * @param element
     *            The element to process.
     *
     * @return A JComponent containing the wizard.
     */
    protected JComponent processWizard(Element element) {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // cardLayout is created here, and setCurrentStep relies on it.
        stepPanel = new JPanel(cardLayout = new CardLayout());

        NodeList children = element.getChildNodes();
        Vector v = new Vector();

        // Only step and title children are used; other elements and text nodes are skipped.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)node;

                if (e.getTagName().equals("step")) {
                    JComponent jc = process(e);
                    // Each step sits in a wrapper that pins its page to the top-left at the page's
                    // preferred size instead of stretching it. The wrapper expects exactly one
                    // child.
                    JPanel panel = new JPanel() {
                        public void doLayout() {
                            Component c = getComponent(0);
                            Dimension preferredSize = c.getPreferredSize();
                            c.setBounds(0, 0, preferredSize.width,
                                    preferredSize.height);
                        }

                        public Dimension getMinimumSize() {
                            return getComponent(0).getPreferredSize();
                        }

                        public Dimension getPreferredSize() {
                            return getMinimumSize();
                        }
                    };
                    panel.add(jc);
                    
                    String name = e.getAttribute("name");
                    // The help topic lives on the wrapper, which is the card, because
                    // setCurrentStep reads it from there. A missing attribute gives an empty
                    // topic.
                    panel.putClientProperty(HELP_TOPIC, 
                        e.getAttribute(HELP_TOPIC));
                    // List entries and cards are added in the same order, so a list index is also
                    // a card index.
                    v.add(name);
                    // Cards are named "0", "1", ... by position, and setCurrentStep shows a card
                    // by String.valueOf(index). Any other card added to stepPanel would break this
                    // pairing.
                    stepPanel.add(panel, String.valueOf(stepPanel.getComponentCount()));
                }

                if (e.getTagName().equals("title")) {
                    // The title should never be added to the dialog
                    // but let's handle it just the same
                    process(e);
                }
            }
        }

        cardLayout.first(stepPanel);

        // Create a panel with a vertical split, one of which is a
        // list that (on the left), and the other of which (on the
        // right) is a panel occupying a card layout.
        stepList = new JList(v);
        // The prototype fixes the list cell width at seventeen "M" characters whatever the step
        // names are, so longer names are clipped.
        stepList.setPrototypeCellValue("MMMMMMMMMMMMMMMMM");
        // Step 0 is selected up front so getCurrentStep returns 0 before the user does anything.
        stepList.setSelectedIndex(0);
        // Set the same font as user text font for Steps: list font
        stepList.setFont(MetalLookAndFeel.getUserTextFont());
        
        // Add a "Steps:" label
        JLabel label = new JLabel("Steps:");
        label.setLabelFor(stepList);

        c.insets = new Insets(3, 6, 3, 6);
        c.anchor = GridBagConstraints.NORTHWEST;
        mainPanel.add(label, c);

        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 2;
        // The step pages take the remaining columns and both rows, and receive all extra space.
        mainPanel.add(stepPanel, c);

        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        // The step list goes under the "Steps:" label, in column 0, row 1.
        mainPanel.add(new JScrollPane(stepList), c);

        return mainPanel;
    }

    /**
     * Process a "step" element from the XML file.
     *
     * @param element
     *            The element to process.
     *
     * @return A JComponent containing this wizard step page.
     */
    protected JComponent processPage(Element element) {
        JComponent result = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // REMAINDER puts the title and each table on a row of its own.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.NORTHWEST;

        AdvancedLabel title = new AdvancedLabel(element.getAttribute("name"));
        title.setAntialiased(true);
        title.setFont(title.getFont().deriveFont(Font.BOLD,
                                                 title.getFont().getSize() + 3));
        // The title is underlined by a one-pixel black bottom line, with 6 pixels of space to the
        // left and below.
        title.setBorder(BorderFactory
            .createCompoundBorder(BorderFactory
                                      .createEmptyBorder(0, 6, 6, 0),
                                  BorderFactory
                                      .createMatteBorder(0, 0, 1, 0,
                                                         Color.BLACK)));
        result.add(title, c);

        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)node;

                // Only table children become page content; other children of a step are ignored.
                if (e.getTagName().equals("table")) {
                    result.add(process(e), c);
                }
            }
        }

        return result;
    }

    /**
     * Used to determine the appropriate maximum size of a list of dimensions.
     *
     * @param a
     *            A dimension to compare to.
     * @param b
     *            A dimension to compare to.
     *
     * @return The largest dimension of a and b.
     */
    private Dimension max(Dimension a, Dimension b) {
        // The result is the larger value on each axis, e.g. (80,20) and (60,25) give (80,25).
        return new Dimension(Math.max(a.width, b.width),
                             Math.max(a.height, b.height));
    }

    /** Method is called when the wizard has completed. */
    private void finish() {
        result = true;

        PropertySet propertySet = this.propertySet;
        Properties newProperties = new Properties();
        // Containers are merged in list order, so a later container overwrites an earlier one's
        // value for the same key.
        Iterator i = propertyContainers.iterator();

        while (i.hasNext()) {
            PropertySetDialog.PropertyContainer container = (PropertySetDialog.PropertyContainer)i.next();
            newProperties.putAll(container.getProperties());
        }

        // The template key goes in last, so it overrides any "template" value from a container.
        newProperties.put("template", templateKey);
        dispose();

        final PleaseWaitDialog dialog =
            new PleaseWaitDialog(ApplicationFrame.getInstance(),
                                 Util.msg("opening.page.title"),
                                 Util.msg("opening.page.message",
                                          new String[] {getTitle()}));
        // Publishing runs off the calling thread so the wait dialog can be shown. The thread
        // disposes the wait dialog once publishing returns or fails.
        new Thread() {

            public void run() {
                try {
                    Wizards.publish(templateKey, wizardPropertyURL, templateURL,
                                   newProperties);
                    dialog.dispose();
                } catch (Exception e) {
                    dialog.dispose();
                    Util.reportException(e);
                }
            }
        }.start();

        // The wait dialog is shown only after the publishing thread has started.
        dialog.setVisible(true);
    }

    /**
     * Return the number of steps in the wizard.
     * @return The number of steps in the wizard.
     */
    public int getStepCount() {
        // This counts cards, one per step element.
        return stepPanel.getComponentCount();
    }

    /**
     * Determine the current wizard step.
     * @return The current wizard step.
     */
    public int getCurrentStep() {
        // The list selection is the single record of the current step.
        return stepList.getSelectedIndex();
    }

    /**
     * Return the current step component.
     * @return The current step component.
     */
    public JComponent getCurrentStepComponent() {
        // This returns the wrapper card, not the step page inside it.
        return (JComponent)stepPanel.getComponent(getCurrentStep());
    }


    /**
     * Set the wizard step to the indicated index.
     * @param index The index.
     */
    public void setCurrentStep(int index) {
        cardLayout.show(stepPanel, String.valueOf(index));
        // Selecting in the list fires the list listener, which calls back into this method. The
        // re-entry stops because selecting the already selected index raises no further event.
        stepList.setSelectedIndex(index);
        backButton.setEnabled(index != 0);

        // On the last step, Next becomes Finish without the arrow icon. With only one step, the
        // first step is also the last.
        if (index == getStepCount() - 1) {
            LabelInfo labelInfo = LabelInfo.parse(Util.msg("finish"));
            nextButton.setText(labelInfo.getText());
            nextButton.setMnemonic(labelInfo.getMnemonic());
            nextButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
            nextButton.setIcon(null);
        } else {
            LabelInfo labelInfo = LabelInfo.parse(Util.msg("next"));
            nextButton.setText(labelInfo.getText());
            nextButton.setMnemonic(labelInfo.getMnemonic());
            nextButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
            nextButton.setIcon(nextIcon);
        }

        // Help follows the current step's topic.
        JComponent c = getCurrentStepComponent();
        ApplicationFrame.getHelpBroker().enableHelp(
                helpButton,
                (String)c.getClientProperty(HELP_TOPIC),
                ApplicationFrame.getHelpSet());
    }

    /**
     * Return the button panel for the dialog box.
     * @return The button panel for the dialog box.
     */
    protected JPanel getButtonPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets = new Insets(3, 3, 3, 3);

        // This holds the largest preferred size seen, so all four buttons end up the same size.
        Dimension size = new Dimension(0, 0);
        LabelInfo labelInfo = LabelInfo.parse(Util.msg("next"));
        nextButton = new JButton(labelInfo.getText());
        nextButton.setMnemonic(labelInfo.getMnemonic());
        nextButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        nextIcon = Util.getIcon("Next.gif");
        nextButton.setIcon(nextIcon);
        // The text sits left of the icon, so the arrow trails the label.
        nextButton.setHorizontalTextPosition(SwingConstants.LEFT);        
        nextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // On the last step, Next finishes the wizard instead of advancing.
                if (getCurrentStep() == getStepCount() - 1) {
                    finish();
                } else {
                    setCurrentStep(getCurrentStep() + 1);
                }
            }
        });

        labelInfo = LabelInfo.parse(Util.msg("back"));
        backButton = new JButton(labelInfo.getText());
        backButton.setMnemonic(labelInfo.getMnemonic());
        backButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        backButton.setIcon(Util.getIcon("Back.gif"));

        // Clicking a list entry goes through setCurrentStep, so the buttons and the help topic
        // follow the selection.
        ListSelectionListener selectionListener = new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                setCurrentStep(getCurrentStep());
            }
        };
        // stepList must already exist here, so processWizard has to run before this method.
        stepList.addListSelectionListener(selectionListener);
        backButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Clamped so Back never goes below step 0.
                setCurrentStep(Math.max(0, getCurrentStep() - 1));
            }
        });

        // With a single step, Back is not added and does not affect the shared size; Next is
        // always there, as it finishes the last step.
        size = max(size, nextButton.getPreferredSize());
        if (getStepCount() > 1) {
            size = max(size, backButton.getPreferredSize());

            panel.add(backButton, c);
            backButton.setEnabled(false);
        }
        panel.add(nextButton, c);

        CancelAction cancelAction = new CancelAction(this);
        JButton cancelButton = new JButton(cancelAction);
        labelInfo = LabelInfo.parse(Util.msg("cancel.mnemonic"));
        cancelButton.setText(labelInfo.getText());
        cancelButton.setMnemonic(labelInfo.getMnemonic());
        cancelButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        size = max(size, cancelButton.getPreferredSize());

        // The wider left inset separates Cancel from the navigation buttons.
        c.insets = new Insets(3, 12, 3, 3);
        panel.add(cancelButton, c);

        labelInfo = LabelInfo.parse(Util.msg("help.mnemonic"));
        helpButton = new JButton(labelInfo.getText());
        helpButton.setMnemonic(labelInfo.getMnemonic());
        helpButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        // The empty topic is a placeholder until setCurrentStep sets the topic for the current
        // step.
        ApplicationFrame.getHelpBroker().enableHelp(helpButton, "",
                                                    ApplicationFrame
                                                        .getHelpSet());
        helpButton.addActionListener(new CSH.DisplayHelpFromSource(
                                                                   ApplicationFrame
                                                                       .getHelpBroker()));
        size = max(size, helpButton.getPreferredSize());

        c.insets = new Insets(3, 3, 3, 3);
        panel.add(helpButton, c);

        backButton.setPreferredSize(size);
        nextButton.setPreferredSize(size);
        cancelButton.setPreferredSize(size);
        helpButton.setPreferredSize(size);

        // Escape runs the same cancel action as the Cancel button, wherever focus is in the
        // window.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke
                                                                             .getKeyStroke("ESCAPE"),
                                                                         "cancel");
        getRootPane().getActionMap().put("cancel", cancelAction);

        return panel;
    }

    /**
     * Set the value for the components to be the default, or the value
     * set in the wizard properties.
     * If the updateDefault = false, then updating only occurs when the
     * current value of the component is the same as the default.
     * @param component The component, which is what is updated.
     * @param id The id of the component.
     * @param updateDefault True = the value of the component is always set
     * from the wizard properties.
     */
    protected void updateComponentValue(JComponent component, String id,
                                        boolean updateDefault) {
        // If the component is a ImageChooser, set the default value
        // if necessary

        if (component instanceof ImageChooser) {
            // The key has the form "wizards.message.<templateKey>.<id>". For template "home" and
            // id "logo" it is "wizards.message.home.logo".
            String value =
                propertySet.getProperty(
                            "wizards.message." + templateKey + "." + id);
            String oldValue = "";

            if (templateKey != null) {
                oldValue = propertySet.getProperty("wizards.message." + templateKey + "." + id);
            }

            String currentValue =
                getPathFromFileChooser((ImageChooser)component,
                                       Site.IMAGE_PATH + "/");

            if (currentValue == null) {
                currentValue = "";
            }

            // The chooser is overwritten only if it still shows the old wizard value or the caller
            // forces the update. This keeps a user's own choice when updateDefault is false.
            if (currentValue.equals(oldValue) || updateDefault) {
                Asset asset =
                    ApplicationFrame.getInstance().getActiveSite()
                                    .getAsset(value);

                // If the site has no asset at that path, the chooser keeps what it shows.
                if (asset != null) {
                    ((ImageChooser)component).setSelectedHREF(asset.getHREF());
                }
            }
        }
    }

    /**
     * Get the current value for the component, which is used to displays
     * existing settings for the current preferences or the default if there
     * are no preferences available.
     * @param e The element that retrieves the minor pieces of information.
     * @param id The name of the component.
     * @return The current value for the component.
     */
    public String getCurrentValue(Element e, String id) {
        // Use the value from the property set unless it is null, else the
        // element's default
        String currentValue = null;

        // The property set value wins; the element's default attribute is used only when no
        // property exists for the id.
        if (id != null) {
            currentValue = propertySet.getProperty(id);
        }

        if (currentValue == null) {
            currentValue = e.getAttribute("default");
        }

        return currentValue;
    }

    /**
     * Shows a wizard.
     * @param wizardXML The XML definition of the wizard.
     * @param templateKey The key of the page that the wizard is creating.
     * @param wizardPropertyURL The URL of the wizard properties.
     * @param templateURL The URL of the templated page being created.
     * @param propertySet The property set to use for wizard processing.
     * @return Always true.
     */
    public static boolean show(String wizardXML, String templateKey,
                               URL wizardPropertyURL, URL templateURL,
                               PropertySet propertySet) {
        // A new dialog is built for each call, so no state carries over between wizard runs.
        final WizardDialog wizardDialog =
            new WizardDialog(wizardXML, templateKey, wizardPropertyURL,
                             templateURL, propertySet);
        wizardDialog.setVisible(true);

        return true;
    }
}
