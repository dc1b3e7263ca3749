package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

/**
 * The action of stopping recording of the stress test.
 */
public class StopRecordingStressTestAction extends AbstractAction {
   //-------------------------------------------------------------------------
   // Constructor

   /**
    * Constructor: create a new action.
    *
    * @param window  The parent window for this action.
    * @param name    The name of this action.
    */
   public StopRecordingStressTestAction(SiteBuilderWindow window, String name) {
      super(window, name);
   }

   /**
    * This actually does the work of stopping recording of our stress test.
    */
   public void actionPerformed(ActionEvent e) {
      ((RecordStressTestAction)Util.getAction(window, "recordStressTest")).stopRecording();
   }
}
