package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.Page;

/**
 * Implemented to be notified when a wizard is completed.
 */
public interface WizardCompletionListener {
	/**
	 * This method is called when a wizard is completed.
	 */
	public void wizardComplete(Page page);
}
