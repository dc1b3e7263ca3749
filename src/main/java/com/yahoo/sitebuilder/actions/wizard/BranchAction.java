/*
 * Runs one of several sub-actions, chosen by a value the wizard has collected. The constructor
 * walks its XML element: a "key" child gives the name of the value to test, and that key's
 * "branch" children each map a value to an action class. Each action class is built by reflection
 * with the same layout and its own branch element. When fired, the action reads the key's current
 * value from the layout's value map and runs the matching sub-action; a value with no branch does
 * nothing.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BranchAction extends WizardStepAction {
	/**
	 * Keyed by each branch's value attribute; a repeated value replaces the earlier action, since
	 * HashMap.put overwrites.
	 */
	private Map<String, Action> branches = new HashMap<String, Action>();
	/**
	 * Each "key" element overwrites this id, while branches from all key elements stay in the same
	 * map.
	 */
	private String key;

	/**
	 * Cached Class objects for the constructor signature, filled on first use through
	 * classForName.
	 */
	static Class xmlLayoutClass;
	static Class elementClass;

	public BranchAction(XMLLayout context, Element element) {
		super(context, element);

		NodeList items = element.getChildNodes();
		for(int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			Element item = (Element)node;
			if(item.getTagName().equals("key")) {
				key = item.getAttribute("id");
				
				NodeList children = item.getChildNodes();
				for(int j = 0; j < children.getLength(); j++) {
					node = children.item(j);
					if(node.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					
					Element child = (Element)node;
					if(child.getTagName().equals("branch")) {
						String value = child.getAttribute("value");
						String action = child.getAttribute("action");
						try {
							Class clazz = Class.forName(action);
							// getConstructor finds only a public constructor taking exactly
							// (XMLLayout, Element).
							Constructor constructor = clazz.getConstructor(new Class[] { (xmlLayoutClass == null ? (xmlLayoutClass = classForName("com.yahoo.sitebuilder.xml.XMLLayout")) : xmlLayoutClass), (elementClass == null ? (elementClass = classForName("org.w3c.dom.Element")) : elementClass) });
							Action branchAction = (Action)constructor.newInstance(new Object[] { context, child } );
							branches.put(value, branchAction);
						} catch(Exception e) {
							// Any failure is reported and only this branch is skipped, so later
							// branches still load.
							Util.reportException(e);
						}
					}
				}
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		XMLLayout context = getXMLContext();
		Map currentValues = context.getValues();
		// An unset key gives null, which matches no branch because getAttribute returns a string
		// for every branch value.
		String value = (String)currentValues.get(key);
		WizardPanel wizard = (WizardPanel)context.getComponent("wizard");
		Action action = branches.get(value);
		if(action != null) {
			// The sub-action gets a null event and must not read it.
			action.actionPerformed(null);
		}
	}

	// Resolves a class by name for the reflective constructor lookup.
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException cause) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cause);
		}
	}
}
