package com.yahoo.sitebuilder.html;

/**
 * A spacer whose meaningfulness depends on where it sits among its siblings rather than on its own
 * size.
 */
class PotentialHTMLSpacer extends HTMLSpacer {
    public PotentialHTMLSpacer(int width, int height, Attributes attributes) {
        super(width, height, attributes);
    }

    /**
     * Follows the last child down through nested containers. It returns obj itself when obj is not
     * a container or is empty.
     */
    private HTMLObject getLastObject(HTMLObject obj) {
        if (obj instanceof HTMLContainer) {
            HTMLContainer container = (HTMLContainer) obj;
            int count = container.getChildCount();
            if (count > 0) {
                return getLastObject(container.getChild(count - 1));
            }
        }
        return obj;
    }

    protected boolean isMeaningful() {
        HTMLObject me = this;
        // getParent is dereferenced below, so the spacer must be attached to a parent before this
        // is called.
        HTMLContainer parent = getParent();

        // If this spacer is the only child of a parent row, then we perform
        // the isMeaningful test on the parent row (and not this spacer)
        if (parent instanceof HTMLRow && parent.getChildCount() == 1) {
            me = parent;
            parent = parent.getParent();
        }

        // Spacers that are the first or last child are not meaningful
        boolean meaningful = parent.getChild(0) != me &&
                             parent.getChild(parent.getChildCount() - 1) != me;

        // Final test to see of the previous object is a PotentialHTMLSpacer
        if (meaningful) {
            int index = -1;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChild(i) == me) {
                    index = i;
                    break;
                }
            }
            if (index > 0) {
                // Uses the deepest last object of the previous sibling, so a spacer directly after
                // another PotentialHTMLSpacer is not meaningful, even when the earlier one is
                // nested.
                HTMLObject prevObject = getLastObject(parent.getChild(index - 1));
                meaningful = !(prevObject instanceof PotentialHTMLSpacer);
            } else {
                meaningful = false;
            }
        }
        return meaningful;
    }
}
