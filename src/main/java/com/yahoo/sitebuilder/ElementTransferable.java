/*
 * Carries elements through data transfer under one JVM-local object flavor. The constructor wraps
 * the result of clone() for each element, so the transfer holds those results rather than the
 * caller's array.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.elements.Element;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class ElementTransferable implements Transferable {

    public static final DataFlavor DATA_FLAVOR = new DataFlavor(
        "application/x-java-jvm-local-objectref;class=" + Wrapper.class.getName(), null);

    private Wrapper wrapper;

    public ElementTransferable(Element[] elements) {
        wrapper = new Wrapper(elements);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Compares by identity, so only this exact DATA_FLAVOR instance is accepted and any other
        // flavor is rejected.
        if (flavor == DATA_FLAVOR) {
            return wrapper;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DATA_FLAVOR };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor == DATA_FLAVOR;
    }

    public static class Wrapper {
        public Element[] elements;
        public Wrapper(Element[] elements) {
            // The array and each entry must be non-null, since the length is read and clone is
            // called on every element.
            this.elements = new Element[elements.length];
            for (int i = 0; i < elements.length; i++) {
                this.elements[i] = (Element)elements[i].clone();
            }
        }
    }
}
