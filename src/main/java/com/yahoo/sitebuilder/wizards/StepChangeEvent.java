/*
 * Carries a step transition as an event: the source plus the step names before and after the
 * change, set once by the constructor and read through the two getters.
 */
package com.yahoo.sitebuilder.wizards;

import java.util.EventObject;

/**
 * Cheesy little class to encapsulate the step change information
 */
public class StepChangeEvent extends EventObject {
        /**
         * Stored as given, with no check, so either name may be null.
         */
        private String oldStep;
        private String newStep;

        public StepChangeEvent(Object source, String oldStep, String newStep) {
        	super(source);
       		this.oldStep = oldStep;
       		this.newStep = newStep;
        }

        public String getOldStep() {
        	return oldStep;
        }

        public String getNewStep() {
        	return newStep;
        }
    }
