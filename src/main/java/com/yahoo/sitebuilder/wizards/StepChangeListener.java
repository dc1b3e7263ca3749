/*
 * Callback through which a StepChangeEvent is delivered to its listeners.
 */
package com.yahoo.sitebuilder.wizards;

import java.util.EventListener;

    public interface StepChangeListener extends EventListener {
        public void stepChanged(StepChangeEvent event);
    }
