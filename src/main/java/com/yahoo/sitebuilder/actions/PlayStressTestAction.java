/*
 * Replays recorded stress-test events. It first runs the action registered as
 * stopRecordingStressTest with the same event, then plays back each event in
 * RecordStressTestAction.events, in iteration order, on a new thread.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Iterator;

public class PlayStressTestAction extends AbstractAction
{
        /**
         * One recorded step that can be played back; the type is serializable.
         */
        public interface RobotEvent extends Serializable
        {
                public void playback();
        }

        public PlayStressTestAction(SiteBuilderWindow window, String key)
        {
                super(window, key);
        }

        public void actionPerformed(ActionEvent e)
        {
                // Called on the current thread, before the playback thread starts.
                Util.getAction(window, "stopRecordingStressTest").actionPerformed(e);

                new Thread() 
                {
                        public void run()
                        {
                                Iterator i = RecordStressTestAction.events.iterator();

                                while (i.hasNext())
                                {
                                        RobotEvent event = (RobotEvent)i.next();
                                        event.playback();
                                }
                        }
                }.start();
        }
}
