/*
 * Records a change to an element's publish vertical alignment as two int values; redo applies the
 * new value and undo the old one, each after selecting the element.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class VerticalAlignmentEdit extends AbstractUndoableEdit {

    private Element element;
    private int oldAlignment;
    private int newAlignment;

    /**
     * The alignment ints are stored and passed to setPublishVerticalAlignment as given, with no
     * range check here.
     */
    public VerticalAlignmentEdit(Element element, int oldAlignment, int newAlignment) {
        super(Util.msg("presentation.name.vertical.alignment"));
        this.element = element;
        this.oldAlignment = oldAlignment;
        this.newAlignment = newAlignment;
    }

    public void redo() {
        if (canRedo()) {
            super.redo();
            element.setSelected(true);
            element.setPublishVerticalAlignment(newAlignment);
        } else {
            // Reached when canRedo() reports false; the element is left unchanged.
            throw new CannotRedoException();
        }
    }

    public void undo() {
        if (canUndo()) {
            super.undo();
            element.setSelected(true);
            element.setPublishVerticalAlignment(oldAlignment);
        } else {
            throw new CannotUndoException();
        }
    }
}
