package com.yahoo.sitebuilder.html;

/**
 * A spacer that is only meaningful when it is not at the edge of its
 * container, does not follow another potential spacer and is not followed
 * by a layer.
 */
class PotentialHTMLSpacer extends HTMLSpacer {

    public PotentialHTMLSpacer(int w, int h, Attributes atts) {
        super(w, h, atts);
    }

    
    /**
     * Find the last object in the tree
     * @param o the html object
     * @return the last HTMLObject in the tree
     */
    private HTMLObject getLastObject(HTMLObject o) {
        // An empty container is itself the last object.
        if (o instanceof HTMLContainer) {
            HTMLContainer container = (HTMLContainer)o;
            int count = container.getChildCount();
            if (count > 0) {
                return getLastObject(container.getChild(count - 1));
            }
        }
        return o;
    }

    protected boolean isMeaningful() {
        HTMLObject curObj  = this;
        HTMLContainer parent = getParent();
        // a row holding only this spacer is treated as the spacer's spot
        // within the enclosing container
        if (parent instanceof HTMLRow && parent.getChildCount() == 1) {
            curObj  = parent;
            parent = parent.getParent();
        }
        boolean result = false;
        // At either edge of the parent the spacer is not meaningful. A lone child is both first
        // and last, so it also fails here.
        if (parent.getChild(0) != curObj && parent.getChild(parent.getChildCount() - 1) != curObj) {
            int pos = -1;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChild(i) == curObj) {
                    pos = i;
                    break;
                }
            }
            // Excluding both edges guarantees neighbours at pos - 1 and pos + 1.
            assert(pos > 0 && pos < parent.getChildCount() - 1);
            // The previous sibling counts as a spacer when its deepest last descendant is one, so
            // a spacer ending a nested container still suppresses this one.
            if (!(getLastObject(parent.getChild(pos - 1)) instanceof PotentialHTMLSpacer)
              && !getHTMLPage().isLayer(parent.getChild(pos + 1))) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

}
