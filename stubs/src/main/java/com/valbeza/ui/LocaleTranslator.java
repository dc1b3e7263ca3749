/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.ui;

import java.awt.Component;
import java.awt.Font;

/** Fonts for the installer's texts. */
public class LocaleTranslator
{
    /** Gives the component the font. */
    public static void setFont(Component component, Font font)
    {
        component.setFont(font);
    }
}
