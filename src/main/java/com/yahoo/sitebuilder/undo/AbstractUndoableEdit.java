package com.yahoo.sitebuilder.undo;

import java.util.Arrays;

/**
 * Base for this package's edits; adds a settable presentation name and significance flag to the
 * Swing base class.
 */
public abstract class AbstractUndoableEdit extends javax.swing.undo.AbstractUndoableEdit {

	private String presentationName;
	/**
	 * Defaults to true, so each edit counts as its own undo step unless set false.
	 */
	private boolean significant = true;

	public AbstractUndoableEdit(String presentationName) {
		this.presentationName = presentationName;
	}

    @Override
	public String getPresentationName() {
		return presentationName;
	}

	public void setPresentationName(String newName) {
		presentationName = newName;
	}
	
    @Override
    public boolean isSignificant() {
        return significant;
    }
    
    public void setSignificant(boolean newSignificant) {
        significant = newSignificant;
    }

    /**
     * Returns the indexes of the first count positions in ascending order of position: elements
     * added back in that order each land at their stored position.
     */
    protected static Integer[] byPosition(final int[] positions, int count) {
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> positions[a] - positions[b]);
        return order;
    }
}
