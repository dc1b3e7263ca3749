/*
 * Stand-in of the installer runtime, which is not in the tree and not on any registry; it is here
 * for the installer steps in src/main/java to compile and run.
 */
package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;

/** Lays out a container in rows with a GridBagLayout. */
public class GridBagControl
{
    final Container container;

    final GridBagConstraints constraints = new GridBagConstraints();

    /** Gives the container a GridBagLayout. */
    public GridBagControl(Container container)
    {
        this.container = container;
        container.setLayout(new GridBagLayout());
        constraints.gridy = 0;
    }

    /** Adds a row of empty space. */
    public void addVerticalSpace()
    {
        container.add(Box.createVerticalStrut(12), constraints);
        endRow();
    }

    /** Adds the component centered in the current row. */
    public void addCentered(Component component)
    {
        container.add(component, constraints);
    }

    /** Goes on to the next row. */
    public void endRow()
    {
        constraints.gridy++;
    }
}
