/*
 * Records keyboard and mouse input as a list of replayable robot events by pushing a recording
 * EventQueue onto the system queue. Each recorded event stores the milliseconds since the
 * previously recorded one, and its playback sleeps that long before driving one shared
 * java.awt.Robot. Starting a recording stops any earlier one and clears the shared list;
 * stopRecording pops the queue. The list is public and static, so other code can read the
 * recording.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class RecordStressTestAction
    extends AbstractAction {
    /**
     * Shared by all instances and cleared at each new recording; entries are appended on the event
     * dispatch thread as events pass through the recording queue.
     */
    public static List<PlayStressTestAction.RobotEvent> events = new ArrayList<PlayStressTestAction.RobotEvent>();
    
    /**
     * Created lazily by getRobot and then reused by every playback event.
     */
    private static Robot robot = null;
    
    /**
     * Non-null only while recording, which is how stopRecording knows whether a queue must be
     * popped.
     */
    private static RecordEventQueue recordQueue = null;

    public RecordStressTestAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * If creating the Robot throws AWTException, the trace is printed and null is returned, so the
     * next call tries again.
     */
    private Robot getRobot() {
        if (robot == null) {
            try {
                robot = new Robot();
            } catch (AWTException e) {
                e.printStackTrace();
            }
        }
        return robot;
    }
    
    /**
     * Moves the pointer to an absolute screen position after waiting the recorded gap.
     */
    private class MouseMotion implements PlayStressTestAction.RobotEvent {
        private int screenX;
        private int screenY;
        private int delay;
        public MouseMotion(int sx, int sy, int delay) {
            this.screenX = sx;
            this.screenY = sy;
            this.delay = delay;
        }
        public void playback() {
            try { Thread.sleep(delay); } catch (InterruptedException e) { }
            getRobot().mouseMove(screenX, screenY);
        }
    }

    private class MousePress implements PlayStressTestAction.RobotEvent {
        private int button;
        private int delay;
        
        public MousePress(int button, int delay) {
            // Maps a MouseEvent button number to the InputEvent mask that Robot.mousePress takes;
            // any other value is stored unchanged.
            if (button == MouseEvent.BUTTON1) {
                button = InputEvent.BUTTON1_MASK;
            } else if (button == MouseEvent.BUTTON2) {
                button = InputEvent.BUTTON2_MASK;
            } else if (button == MouseEvent.BUTTON3) {
                button = InputEvent.BUTTON3_MASK;
            }
            this.button = button;
            this.delay = delay;
        }
        public void playback() {
            try { Thread.sleep(delay); } catch (InterruptedException e) { }
            getRobot().mousePress(button);
        }
    }

    private class MouseRelease implements PlayStressTestAction.RobotEvent {
        private int button;
        private int delay;
        
        /**
         * Same button-to-mask mapping as MousePress, since Robot.mouseRelease also takes masks.
         */
        public MouseRelease(int button, int delay) {
            if (button == MouseEvent.BUTTON1) {
                button = InputEvent.BUTTON1_MASK;
            } else if (button == MouseEvent.BUTTON2) {
                button = InputEvent.BUTTON2_MASK;
            } else if (button == MouseEvent.BUTTON3) {
                button = InputEvent.BUTTON3_MASK;
            }
            this.button = button;
            this.delay = delay;
        }
        public void playback() {
            try { Thread.sleep(delay); } catch (InterruptedException e) { }
            getRobot().mouseRelease(button);
        }
    }

    /**
     * Replays a press of the virtual key code that KeyEvent.getKeyCode reported.
     */
    private class KeyPress implements PlayStressTestAction.RobotEvent {
        private int keyCode;
        private int delay;
        
        public KeyPress(int keyCode, int delay) {
            this.keyCode = keyCode;
            this.delay = delay;
        }
        public void playback() {
            try { Thread.sleep(delay); } catch (InterruptedException e) { }
            getRobot().keyPress(keyCode);
        }
    }

    private class KeyRelease implements PlayStressTestAction.RobotEvent {
        private int keyCode;
        private int delay;
        
        public KeyRelease(int keyCode, int delay) {
            this.keyCode = keyCode;
            this.delay = delay;
        }
        public void playback() {
            try { Thread.sleep(delay); } catch (InterruptedException e) { }
            getRobot().keyRelease(keyCode);
        }
    }

    /**
     * Inspects every event dispatched while it is pushed, appends robot events for key presses,
     * key releases, mouse presses, mouse releases and motion, then passes each event on.
     */
    private class RecordEventQueue
        extends EventQueue {

        /**
         * Set when the queue is built, so the first recorded delay is measured from the start of
         * recording.
         */
        long lastTime = System.currentTimeMillis();
        
        public void dispatchEvent(AWTEvent event) {
            int typ = event.getID();
            long now = System.currentTimeMillis();
            switch (typ) {
            case KeyEvent.KEY_PRESSED:
                // Example: a recorded event at 750 ms followed by a key press at 1000 ms stores a
                // delay of 250, and lastTime becomes 1000.
                events.add(new KeyPress(((KeyEvent)event).getKeyCode(), (int)(now - lastTime)));
                lastTime = now;
                break;
            case KeyEvent.KEY_RELEASED:
                events.add(new KeyRelease(((KeyEvent)event).getKeyCode(), (int)(now - lastTime)));
                lastTime = now;
                break;
            // Typed events are not recorded; the keystroke is replayed only through its press and
            // release.
            case KeyEvent.KEY_TYPED:
                break;
            case MouseEvent.MOUSE_PRESSED:
                {
                    Point p = new Point(((MouseEvent)event).getX(), ((MouseEvent)event).getY());
                    // Event coordinates are relative to the source component; converting them to
                    // the screen lets Robot move the pointer there.
                    SwingUtilities.convertPointToScreen(p, (Component)event.getSource());
                    // The move comes first so that the press happens at the recorded position.
                    // The move carries the delay and the press follows it at once.
                    events.add(new MouseMotion(p.x, p.y, (int)(now - lastTime)));
                    events.add(new MousePress(((MouseEvent)event).getButton(), 0));
                }
                lastTime = now;
                break;
            case MouseEvent.MOUSE_RELEASED:
                {
                    Point p = new Point(((MouseEvent)event).getX(), ((MouseEvent)event).getY());
                    SwingUtilities.convertPointToScreen(p, (Component)event.getSource());
                    events.add(new MouseMotion(p.x, p.y, (int)(now - lastTime)));
                    events.add(new MouseRelease(((MouseEvent)event).getButton(), 0));
                }
                lastTime = now;
                break;
            // Clicks are skipped, since the press and release behind them are recorded on their
            // own.
            case MouseEvent.MOUSE_CLICKED:
                break;
            case MouseEvent.MOUSE_MOVED:
            // Drags are stored as plain motion; the button state comes from the press recorded
            // before them.
            case MouseEvent.MOUSE_DRAGGED:
                {
                    Point p = new Point(((MouseEvent)event).getX(), ((MouseEvent)event).getY());
                    SwingUtilities.convertPointToScreen(p, (Component)event.getSource());
                    events.add(new MouseMotion(p.x, p.y, (int)(now - lastTime)));
                }
                lastTime = now;
                break;
            case MouseEvent.MOUSE_ENTERED:
            case MouseEvent.MOUSE_EXITED:
            case MouseWheelEvent.MOUSE_WHEEL:
                /* Not recorded. */
                break;
            default:
            }
            // Every event is forwarded, recorded or not, so input still reaches the application
            // while recording.
            super.dispatchEvent(event);
        }

        /**
         * Overridden so stopRecording can call EventQueue.pop, which is protected.
         */
        public void pop() {
            super.pop();
        }

    }
    
    /**
     * Stopping first keeps recording queues from stacking, and the shared list is emptied before a
     * fresh queue is pushed.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        stopRecording();
        events.clear();
        EventQueue queue =
            Toolkit.getDefaultToolkit().getSystemEventQueue();
        recordQueue = new RecordEventQueue();
        queue.push(recordQueue);
    }
    
    /**
     * Does nothing when no recording is active; popping hands dispatch back to the queue that was
     * there before the push.
     */
    public void stopRecording() {
        if (recordQueue != null) {
            recordQueue.pop();
            recordQueue = null;
        }
    }
}
