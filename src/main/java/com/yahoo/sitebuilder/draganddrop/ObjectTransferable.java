package com.yahoo.sitebuilder.draganddrop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Transferable that carries object references within the same VM, keyed
 * by DataFlavor.
 */
public class ObjectTransferable implements Transferable {

    /**
     * Values are never null, because getTransferData treats a null result as an unsupported
     * flavor.
     */
    private Map objects;

    /**
     * Create an Transferable and add a reference to an object.
     *
     * @param flavor A DataFlavor instance created from getDataFlavor().
     * @param object The actual object itself (a reference is maintained).
     */
    public ObjectTransferable(DataFlavor flavor, Object object) {

        if (object == null || flavor == null) {
            throw new NullPointerException();
        }

        objects = new HashMap();
        objects.put(flavor, object);
    }

    /**
     * Create an Transferable holding references to several objects.
     *
     * @param objects A Map from DataFlavor to the referenced object.
     */
    public ObjectTransferable(Map objects) {

        if (objects == null) {
            throw new NullPointerException();
        }

        // This copies the entries, so later changes to the argument do not show. Keys are compared
        // by equality, so lookups may pass any equal DataFlavor instance.
        this.objects = new HashMap(objects);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {

        Object result = objects.get(flavor);

        // A flavor mapped to a null value in the map constructor also ends up here, even though
        // isDataFlavorSupported reports it.
        if (result == null) {
            throw new UnsupportedFlavorException(flavor);
        } else {
            return result;
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        Set flavors = objects.keySet();
        return (DataFlavor[])flavors.toArray(new DataFlavor[flavors.size()]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return objects.containsKey(flavor);
    }

    /**
     * Get an appropriate DataFlavor instance to give to the constructor.
     *
     * @param clazz The Class of the object you want to reference.
     * @return The DataFlavor to be used for the other methods.
     */
    public static DataFlavor getDataFlavor(Class clazz) {
        // For String this gives
        // "application/x-java-jvm-local-objectref;class=\"java.lang.String\"". Every call returns
        // a new instance. These instances are equal to each other, which is enough for lookups
        // with either constructor.
        return new DataFlavor("application/x-java-jvm-local-objectref;class=\"" + clazz.getName() + "\"", null);
    }
}
