package com.yahoo.sitebuilder.draganddrop;

import com.yahoo.sitebuilder.ApplicationFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * This class is a thin layer ontop of AWT's drag-and-drop library.  Its
 * primary purpose is to provide its own drag icon ("ghost") instead of
 * the default drag icon, which is a small arrow-like cursor.  Unlike the
 * default drag icon, this one can be any size.
 */
public class DragAndDropManager {

    // Registered windows, the most recently activated one last:
    private static List windows = new ArrayList();
    /**
     * Click point within the dragged component, shifted by the ghost offset in startDrag. For
     * example, a click at (30,10) with offset (5,5) gives (25,5), so a cursor at screen (400,300)
     * puts the ghost's corner at (375,295).
     */
    private static int xAnchor, yAnchor;
    private static Component ghost;
    /**
     * Only the keys matter. Weak keys let a registered component be collected, and its entry goes
     * with it.
     */
    private static WeakHashMap registeredComponents = new WeakHashMap();

    private static final WindowListener windowListener = new WindowAdapter() {
        public void windowActivated(WindowEvent e) {
            Window w = e.getWindow();
            // Removing before adding moves an already listed window to the end, so the list never
            // holds duplicates.
            windows.remove(w);
            windows.add(w);
        }
    };

    /**
     * Registers a window whose glass pane can show the ghost.  Call this
     * method from the window's constructor.
     */
    public static void registerWindow(Window w) {

        // Check the current windows to determine whether this window is unique:
        if (!windows.contains(w)) {
            // The contains check also keeps the shared listener from being added twice to the same
            // window.
            windows.add(w);

            // Add window listener to reorder the internal "window" list when
            // a different window is activated.
            w.addWindowListener(windowListener);
        }
    }

    /**
     * Makes the component c start drags of the Draggable d, optionally
     * registering all of c's children as well.
     */
    private static void registerDraggable(final Draggable d, Component c, boolean children) {

        // Prevent duplicate registrations since it may cause conflicts:
        if (registeredComponents.containsKey(c)) {
            // With children set, this can be thrown partway through the tree, and the components
            // visited before it stay registered.
            throw new IllegalStateException("component " + c + " has already been registered");
        }
        registeredComponents.put(c, null);  // all we really care is the key

        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
            c, DnDConstants.ACTION_COPY_OR_MOVE,
            new DragGestureListener() {
                public void dragGestureRecognized(DragGestureEvent e) {
                    startDrag(d, e);
                }
            });


        // Recursively register any children if the caller so desires:
        if (children && c instanceof Container) {
            Container con = (Container)c;

            // Only children present now are registered; components added later do not start drags.
            for (int i=0; i<con.getComponentCount(); i++) {
                registerDraggable(d, con.getComponent(i), children);
            }
        }
    }

    /**
     * Registers a drag source *and* designates it to be the source of drag
     * events.
     */
    public static void registerDraggable(Draggable d) {
        // d must itself be a Component, or this cast throws ClassCastException.
        registerDraggable(d, (Component)d, true);
    }

    /**
     * Registers a Draggable component, and its children if children is true.
     */
    public static void registerDraggable(Draggable d, boolean children) {
        registerDraggable(d, (Component)d, children);
    }

    // Get the click location from the event, show the ghost on the glass
    // pane under the cursor and start the drag.
    private static void startDrag(final Draggable c, DragGestureEvent e) {

        InputEvent ie = e.getTriggerEvent();

        if (ie instanceof MouseEvent) {
            Point click = SwingUtilities.convertPoint(e.getComponent(), ((MouseEvent)ie).getPoint(), (Component)c);
            xAnchor = click.x;
            yAnchor = click.y;
        }

        // Read before the anchor is shifted below.
        Point ghostAnchor = c.getGhostIconOffset();

        Point p = new Point(xAnchor, yAnchor);
        // Window bounds are in screen coordinates, so the lookup needs a screen point.
        SwingUtilities.convertPointToScreen(p, (Component)c);

        JRootPane rootPane = getRootPane(p);
        final Container glass = (Container)rootPane.getGlassPane();

        // Shift the anchor by the ghost icon's offset:
        xAnchor -= ghostAnchor.x;
        yAnchor -= ghostAnchor.y;

        DragSourceMotionListener dragMotionListener = new DragSourceMotionListener() {
            public void dragMouseMoved(DragSourceDragEvent e) {
                // The drag location is already in screen coordinates.
                Point p = e.getLocation();
                JRootPane rootPane = getRootPane(p);
                Container glass = (Container)rootPane.getGlassPane();

                // Subtracting the anchor turns the cursor position into the ghost's top-left
                // corner.
                p.x -= xAnchor;
                p.y -= yAnchor;

                SwingUtilities.convertPointFromScreen(p, glass);
                ghost.setLocation(p);

                // The parent only differs when the cursor has crossed into another window's glass
                // pane.
                if (glass != ghost.getParent()) {

                    // Move the ghost to the glass pane of the window under
                    // the cursor.  Otherwise we draw on the wrong surfaces:
                    ghost.getParent().setVisible(false);

                    // Without a layout manager the ghost can be placed freely:
                    glass.setLayout(null);

                    glass.add(ghost);

                    // Activate the ghost image:
                    glass.setVisible(true);
                }
            }
        };
        // Added before the drag starts and removed in dragDropEnd, so each drag adds one listener
        // and removes it at its end.
        DragSource.getDefaultDragSource().addDragSourceMotionListener(dragMotionListener);

        // A single static ghost means only one drag is shown at a time.
        ghost = new JLabel(c.getGhostIcon());
        ghost.setSize(ghost.getPreferredSize());

        // Without a layout manager the ghost can be placed freely:
        glass.setLayout(null);

        glass.add(ghost);

        // Move the ghost just outside the visible area:
        ghost.setLocation(-ghost.getWidth(), 0);

        // Activate the ghost image:
        glass.setVisible(true);

        // Begin the drag:
        e.startDrag(null, c.getTransferable(), new DragSourceAdapter() {
            public void dragDropEnd(DragSourceDropEvent e) {
                DragSource.getDefaultDragSource().removeDragSourceMotionListener(dragMotionListener);

                // The ghost may have moved to another window's glass pane, so this is the current
                // parent, not the original one.
                Container glass = ghost.getParent();
                glass.remove(ghost);
                ghost = null;
                glass.setVisible(false);
            }
        });
    }

    private static JRootPane getRootPane(Point p) {
        return getRootPane(p.x, p.y);
    }

    private static JRootPane getRootPane(int x, int y) {

        // Search through the activated windows in reverse and return the
        // root pane of the first window whose bounds contain x:y:
        for (int i=windows.size()-1; i>=0; i--) {
            Window w = (Window)windows.get(i);

            if (w.isShowing() && w.getBounds().contains(x, y)) {
                if (w instanceof JFrame) {
                    return ((JFrame)w).getRootPane();
                } else {
                    return ((JDialog)w).getRootPane();
                }
            }
        }


        // Fall back to the application frame when no registered window
        // contains the point.
        return ApplicationFrame.getInstance().getRootPane();
    }
}
