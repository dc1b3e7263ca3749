/*
 * A composite element that keeps child elements in a transparent, null-layout inner panel, beneath
 * a transparent glass pane. Each new child is inserted at index 0, so the newest is first in
 * component order. setDataFrom deep-copies a group's children by cloning them. recomputeBounds
 * shrinks the group to the bounding box of its children and shifts them so that box starts at 0,0.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class GroupElement extends Element {
	JComponent container;

	public GroupElement() {
		JPanel glassPane = new JPanel();
		glassPane.setOpaque(false);
		setGlassPane(glassPane);
		container = new JPanel(null);
		container.setOpaque(false);
		add(container);
		setWidthSizable(false);
		setHeightSizable(false);
		setDefaultOpaque(false);
	}

	public String getElementType() {
		return "Group";
	}

	public void addElement(Element element) {
		// Index 0 puts the new child at the front of Swing's paint order and first in getElements.
		container.add(element, 0);
	}

	/**
	 * Returning false tells Swing that children may overlap, so it paints them all.
	 */
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	public Element[] getElements() {
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < container.getComponentCount(); i++) {
			java.awt.Component comp = container.getComponent(i);
			// Components that are not Elements are skipped.
			if (comp instanceof Element)
				elements.add((Element) comp);
		}
		return elements.toArray(new Element[elements.size()]);
	}

	public void setDataFrom(Element element) {
		super.setDataFrom(element);
		Element[] children = ((GroupElement) element).getElements();
		// Iterating in reverse undoes the insert-at-0. From source [A,B,C], adding C', then B',
		// then A' yields [A',B',C'].
		for (int i = children.length - 1; i >= 0; i--)
			addElement((Element) children[i].clone());
	}

	public void recomputeBounds() {
		// Example: a child at (10,20) sized 30x40 and one at (50,5) sized 10x10 give min (10,5)
		// and max (60,60). The group moves by (10,5) to size 50x55, and the children move to
		// (0,15) and (40,0).
		int minX = 2147483647;
		int minY = 2147483647;
		int maxX = 0;
		int maxY = 0;
		Element[] children = getElements();
		// An empty group keeps its bounds unchanged.
		if (children.length == 0)
			return;
		for (int i = 0; i < children.length; i++) {
			minX = Math.min(minX, children[i].getX());
			maxX = Math.max(maxX, children[i].getX() + children[i].getWidth());
			minY = Math.min(minY, children[i].getY());
			maxY = Math.max(maxY, children[i].getY() + children[i].getHeight());
		}
		setBounds(getX() + minX, getY() + minY, maxX - minX, maxY - minY);
		for (int i = 0; i < children.length; i++) {
			children[i].setLocation(children[i].getX() - minX, children[i].getY() - minY);
			// This check runs only when assertions are enabled.
			assert getInnerBounds().contains(children[i].getBounds()) : "element " + children[i] + " outside of group bounds (" + getInnerBounds() + ", " + children[i].getBounds() + ")";
		}
	}

	public void publish(PublishContext context, PrintWriter writer) {
		throw new UnsupportedOperationException();
	}
}
