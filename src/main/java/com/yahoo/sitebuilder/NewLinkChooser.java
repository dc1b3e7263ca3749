package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The link chooser of the link dialogs: page, file, web, mail or other link, without the
 * "nowhere" choice. Its label can be numbered as the first step of the dialog, and it tells change
 * listeners when the link or the kind of link changes.
 */
public class NewLinkChooser extends LinkChooser {
    /**
     * Source of the change event sent when another kind of link is chosen; other changes come
     * from the chooser itself.
     */
    public static final Object CHANGED_LINK_TYPE_EVENT = new Object();

    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * @param numberedSteps true numbers the label as step 1
     */
    public NewLinkChooser(String label, Link defaultValue, String defaultType, String productId, boolean numberedSteps) {
        super(numberedSteps ? "1. " + label : label, defaultValue, defaultType, productId);
        typeBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    fireStateChanged(CHANGED_LINK_TYPE_EVENT);
                }
            }
        });
        DocumentListener documentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireStateChanged(NewLinkChooser.this);
            }

            public void removeUpdate(DocumentEvent e) {
                fireStateChanged(NewLinkChooser.this);
            }

            public void changedUpdate(DocumentEvent e) {
                fireStateChanged(NewLinkChooser.this);
            }
        };
        for (int i = 0; i < typeBox.getItemCount(); i++) {
            List<JTextComponent> fields = getTextFields((Component) typeBox.getItemAt(i), new ArrayList<JTextComponent>());
            for (int j = 0; j < fields.size(); j++) {
                fields.get(j).getDocument().addDocumentListener(documentListener);
            }
        }
    }

    protected Chooser[] createChoosers() {
        return new Chooser[] { new PageChooser(), new FileChooser(), new HttpChooser(), new MailtoChooser(), new OtherChooser() };
    }

    private static List<JTextComponent> getTextFields(Component component, List<JTextComponent> result) {
        if (component instanceof JTextComponent) {
            result.add((JTextComponent) component);
        } else if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (int i = 0; i < children.length; i++) {
                getTextFields(children[i], result);
            }
        }
        return result;
    }

    private void fireStateChanged(Object source) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).stateChanged(new ChangeEvent(source));
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public HREFChooser getSelectedChooser() {
        return (HREFChooser) typeBox.getSelectedItem();
    }

    /**
     * Selects a kind of link by name: "pageChooser", "fileChooser", "httpChooser",
     * "mailtoChooser" or "otherChooser".
     */
    public void setSelectedChooser(String name) {
        for (int i = 0; i < typeBox.getItemCount(); i++) {
            if (typeBox.getItemAt(i).getClass().getSimpleName().equalsIgnoreCase(name)) {
                typeBox.setSelectedIndex(i);
            }
        }
    }

    /**
     * Empties the selected chooser, so no link is chosen.
     */
    public void clearSelectedHREF() {
        List<JTextComponent> fields = getTextFields((Component) typeBox.getSelectedItem(), new ArrayList<JTextComponent>());
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).setText("");
        }
    }

    /**
     * The number of the last step this chooser shows.
     */
    public int getCurrentStep() {
        return 1;
    }

    /**
     * A kind of link offered by this chooser.
     */
    public interface HREFChooser extends Chooser {
    }

    public static class PageChooser extends LinkChooser.PageChooser implements HREFChooser {
    }

    public static class FileChooser extends LinkChooser.FileChooser implements HREFChooser {
    }

    public static class HttpChooser extends LinkChooser.HttpChooser implements HREFChooser {
    }

    public static class MailtoChooser extends LinkChooser.MailtoChooser implements HREFChooser {
    }

    public static class OtherChooser extends LinkChooser.OtherChooser implements HREFChooser {
    }
}
