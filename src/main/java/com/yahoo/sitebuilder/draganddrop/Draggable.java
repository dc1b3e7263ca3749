package com.yahoo.sitebuilder.draganddrop;

import java.awt.Point;
import java.awt.datatransfer.Transferable;

import javax.swing.Icon;

/**
 * The Draggable interface is used in the DragAndDropManager to customize the
 * Component's drag visual representation as well as what to transfer in the
 * dnd clipboard.
 */
public interface Draggable {

    /**
     * Get the "ghost" image to be used for this component when it is dragged.
     * The ghost is an image that follows the cursor while the component is being
     * dragged around the GUI.
     */
    public Icon getGhostIcon();

    /**
     * Used by the DragAndDropManager to position the ghost icon relative to
     * the dragged component's origin.
     */
    public Point getGhostIconOffset();

    /**
     * Get the Transferable associated with the drag operation.
     *
     * @see ObjectTransferable
     */
    public Transferable getTransferable();
}
