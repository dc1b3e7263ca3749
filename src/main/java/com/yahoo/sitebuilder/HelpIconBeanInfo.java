/*
 * Exposes only HelpIcon's image and category properties to bean tools; if building a descriptor
 * fails, the error is reported and null is returned.
 */
package com.yahoo.sitebuilder;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class HelpIconBeanInfo extends SimpleBeanInfo {

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return new PropertyDescriptor[] {
                new PropertyDescriptor("image", HelpIcon.class),
                new PropertyDescriptor("category", HelpIcon.class)
            };
        } catch (Exception e) {
            Util.reportException(e);
        }
        return null;
    }
}
