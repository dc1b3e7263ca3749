/*
 * Turns the first selected picture into the page background. The picture is removed from the
 * active container and its image asset becomes the background image, as one undoable change. Other
 * selected elements are ignored, and nothing happens when no picture is selected.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.undo.BackgroundImageEdit;
import com.yahoo.sitebuilder.undo.DeleteEdit;

import java.awt.event.ActionEvent;

public class SetPictureElementAsBackgroundAction extends AbstractPictureAction {

    public SetPictureElementAsBackgroundAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }
    
    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        ElementContainer container = getActiveElementContainer();
        Element[] elements = getSelectedElements();
        for(int i = 0; i < elements.length; i++) {
            if(elements[i] instanceof PictureElement) {
                PictureElement picture = (PictureElement) elements[i];
                ImageAsset oldBackground = page.getBackgroundImageAsset();
                // Undo listening is paused so that the edits added by hand describe the change.
                // The finally adds the edit returned when listening restarts.
                page.stopUndoListening();
                try {
                    // The position is read while the picture is still in the container, before
                    // removeElement below.
                    page.getUndoManager().addEdit(new DeleteEdit(container, new Element[] {picture},
                        new int[] {container.getElementPosition(picture)}));
                    page.getUndoManager().addEdit(new BackgroundImageEdit(page, oldBackground,
                            picture.getImageAsset()));
                    container.removeElement(picture);
                    page.delayedRequestFocus();
                    page.setBackgroundImageAsset(picture.getImageAsset());
                }
                finally {
                    page.getUndoManager().addEdit(page.startUndoListening());
                }
                break;
            }
        }
    }
}
