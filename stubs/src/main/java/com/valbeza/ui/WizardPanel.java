/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.util.PropertyList;

import javax.swing.JPanel;

/**
 * A step of the install wizard. The stand-in has no wizard window around its steps:
 * JExpressInstaller.install runs them one after the other.
 */
public class WizardPanel extends JPanel
{
    final PropertyList propertyList;

    /** A step working on the install property list. */
    public WizardPanel(PropertyList propertyList, Log log)
    {
        this.propertyList = propertyList;
    }

    /** Called when the step is shown (true) or left (false). */
    public void setActive(boolean active)
    {
    }

    /** Goes on to the next step; the steps run one after the other anyway. */
    public void showNextPanel()
    {
    }

    /** @return the install property list. */
    public PropertyList getPropertyList()
    {
        return propertyList;
    }

    /** @return whether this is Windows. */
    public boolean isWindows()
    {
        return OS.isWindows();
    }

    /** @return whether Next may be pressed. */
    public boolean isNextButtonEnabled()
    {
        return true;
    }

    /** @return whether Previous may be pressed. */
    public boolean isPreviousButtonEnabled()
    {
        return true;
    }
}
