/*
 * Switches between named sub-panels in a card layout and keeps a history of the names shown
 * through showPanel. showPanel pushes the name, focuses the panel's first component and tells
 * registered listeners the old and new step. showPreviousPanel pops the top entry and shows the
 * one beneath it without firing an event. showFirstPanel moves the card without touching the
 * history, and the after-action is only stored for callers to read back.
 */
package com.yahoo.sitebuilder.wizards;

import java.awt.CardLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * This wizard panel holds a group of user configurable sub-panels.
 *
 */
public class WizardPanel extends JPanel {
  private CardLayout cardLayout;
  /**
   * History stack of shown panel names; the last entry is the current step.
   */
  private ArrayList<String> seqStep = new ArrayList<String>();
  /**
   * Created on the first registration, so it stays null while no listener has been added.
   */
  private ArrayList<StepChangeListener> stepChangeListener;
  /**
   * Maps names to panels so focus can be moved into the panel being shown.
   */
  private Map<String, JPanel> panels = new HashMap<String, JPanel>();
  private Runnable afterAction = null;
  
  public WizardPanel() {
    cardLayout = new CardLayout();
    this.setLayout(cardLayout);
  }
  
  public void addPanel(JPanel panel,String name) {
    if(panel!=null) {
      add(panel,name);
      panels.put(name, panel);
    }
  }
  
  public String getCurrentStep() {
    if(seqStep.size()>0) {
      return seqStep.get(seqStep.size()-1);
    }
    else return null;
  }
  
  /**
   * Pops the current step and shows the one before it. With only one entry the history empties and
   * the visible card stays as it was; on an empty history the remove throws
   * IndexOutOfBoundsException.
   */
  public void showPreviousPanel() {
    String currentStep = seqStep.remove(seqStep.size()-1);
    if(seqStep.size()>0) {
      String newStep = seqStep.get(seqStep.size()-1);
      cardLayout.show(this, newStep);
      JPanel panel = panels.get(newStep);
      focusFirstComponent(panel);
    }
  }
  
  /** Focuses the panel's first component, by the panel's own focus policy or else the default one. */
  private static void focusFirstComponent(JPanel panel) {
    FocusTraversalPolicy policy = panel.getFocusTraversalPolicy();
    if(policy==null) {
      policy = KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalPolicy();
    }
    policy.getFirstComponent(panel).requestFocus();
  }

  public void showPanel(String panelName) {
    String oldStep = null;
    if(seqStep.size()>0) {
      oldStep = seqStep.get(seqStep.size()-1);
    }
    cardLayout.show(this, panelName);
    //set focus to first focusable component in the panel
    JPanel panel=panels.get(panelName);
    focusFirstComponent(panel);
    seqStep.add(panelName);
    fireStepChanged(oldStep,panelName);
  }
  
  public void addStepChangeListener(StepChangeListener listener) {
    if(stepChangeListener==null) {
      stepChangeListener = new ArrayList<StepChangeListener>();
    }
    stepChangeListener.add(listener);
  }
  
  public void removeStepChangeListener(StepChangeListener listener) {
    if(stepChangeListener!=null) {
      stepChangeListener.remove(listener);
    }
  }

  /**
   * Listeners are called in registration order; oldStep is null for the first showPanel.
   */
  protected void fireStepChanged(String oldStep, String newStep) {
    if(stepChangeListener==null) {
      return;
    }
    StepChangeEvent e = new StepChangeEvent(this,oldStep, newStep);
    for(int i=0;i<stepChangeListener.size();i++) {
      stepChangeListener.get(i).stepChanged(e);
    }
  }

  public void showFirstPanel() {
    cardLayout.first(this);
  }
  
  public void setAfterAction(Runnable afterAction) {
    this.afterAction = afterAction;
  }
  
  public Runnable getAfterAction() {
    return afterAction;
  }
}
