/*
 * Toggles automatic spell checking and keeps the toggle state and the stored preference equal: the
 * state is read from the preference at construction, and each action flips it and writes it back.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.AbstractTextElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;

public class AutoSpellCheckEnabledAction extends AbstractToggleAction {

    public AutoSpellCheckEnabledAction(SiteBuilderWindow win, String tag) {
        super(win, tag);
        setState(Preferences.getBoolean(Preferences.KEY_ENABLE_AUTO_SPELLCHECK));
    }

    public void actionPerformed(ActionEvent e) {
        setState(!getState());
        // The preference is written after the flip, so it stores the new value rather than the old
        // one.
        Preferences.setBoolean(Preferences.KEY_ENABLE_AUTO_SPELLCHECK, getState());

        // The new setting is applied at once only to the text element being edited, if there is
        // one.
        Element element = AbstractTextElement.getActiveTextElement();
        // An active element that is not a TextElement keeps its current setting.
        if ((element != null) && (element instanceof TextElement))
            ((TextElement)element).setAutoSpellCheck(getState());
    }
}
