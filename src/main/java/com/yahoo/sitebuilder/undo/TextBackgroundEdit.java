/*
 * Records a background color change on one element; redo sets the new color and undo the old one,
 * each after selecting the element.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;

import java.awt.Color;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TextBackgroundEdit extends AbstractUndoableEdit {

    private Element element;
    private Color oldColor;
    private Color newColor;

    /**
     * Both colors are stored as given and later passed to setBackground unchanged.
     */
    public TextBackgroundEdit(Element element, Color oldColor, Color newColor) {
        super(Util.msg("presentation.name.text.background"));
        this.element = element;
        this.oldColor = oldColor;
        this.newColor = newColor;
    }

    public void redo() {
        if (canRedo()) {
            super.redo();
            element.setSelected(true);
            element.setBackground(newColor);
        } else {
            // Reached when canRedo() reports false; the element is neither selected nor recolored.
            throw new CannotRedoException();
        }
    }

    public void undo() {
        if (canUndo()) {
            super.undo();
            element.setSelected(true);
            element.setBackground(oldColor);
        } else {
            throw new CannotUndoException();
        }
    }
}
