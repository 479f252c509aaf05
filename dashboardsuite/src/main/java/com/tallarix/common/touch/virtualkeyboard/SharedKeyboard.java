/*
 * An on-screen keyboard for each window. A listener on the focus manager's permanent focus owner
 * finds or creates the one keyboard owned by the root's window, points it at the editable text
 * component that took the focus, and places it near that component. Other focus inside the root
 * hides it. The target field is the state the focus listener and the key actions share. The keys
 * are non-focusable buttons on a non-focusable window, so they edit the field without taking its
 * focus.
 */
package com.tallarix.common.touch.virtualkeyboard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The on-screen keyboard of a touch window: while an editable text field inside the container has
 * the focus, a keyboard shows below it (above it near the bottom of the screen); its keys type into
 * the field, which keeps the focus.
 */
public class SharedKeyboard extends JWindow {
    private static final long serialVersionUID = 1L;
    private static final String[] ROWS = { "1234567890", "qwertyuiop", "asdfghjkl.", "zxcvbnm,-@" };

    private JTextComponent target;

    private SharedKeyboard(Window owner) {
        super(owner);
        // Showing the window or pressing a key never moves the focus, so the field keeps it and
        // the listener is not triggered by the keyboard itself.
        setFocusableWindowState(false);
        // Ten columns match the ten characters of each row; the four named keys fill part of a
        // fifth row.
        JPanel keys = new JPanel(new GridLayout(0, 10, 2, 2));
        for (String row : ROWS) {
            for (char c : row.toCharArray()) {
                // This inserts at the caret and overwrites any selected text.
                keys.add(key(String.valueOf(c), () -> target.replaceSelection(String.valueOf(c))));
            }
        }
        keys.add(key("Space", () -> target.replaceSelection(" ")));
        keys.add(key("Back", () -> {
            // With a selection, Back deletes that selection. Otherwise it selects the character
            // before the caret and deletes it, so with "abc" and the caret at 3 the result is
            // "ab". At caret 0 it does nothing.
            int caret = target.getCaretPosition();
            if (target.getSelectedText() != null) {
                target.replaceSelection("");
            } else if (caret > 0) {
                target.select(caret - 1, caret);
                target.replaceSelection("");
            }
        }));
        keys.add(key("Enter", () -> {
            // Enter only fires the action of a single-line field; other text components ignore it.
            if (target instanceof JTextField) {
                ((JTextField) target).postActionEvent();
            }
        }));
        keys.add(key("Hide", () -> setVisible(false)));
        getContentPane().add(keys, BorderLayout.CENTER);
        pack();
    }

    private JButton key(String label, Runnable typing) {
        JButton key = new JButton(label);
        key.setName("key " + label);
        key.setFocusable(false);
        key.setMargin(new Insets(8, 8, 8, 8));
        key.addActionListener(e -> {
            // Before the first text field takes the focus, target is null and every key does
            // nothing.
            if (target != null && target.isEditable()) {
                typing.run();
            }
        });
        return key;
    }

    /**
     * Shows the keyboard for the text fields inside the container from now on, while the container
     * is displayable: once its window is disposed the focus manager lets go of it, and a window
     * shown again takes it up again.
     */
    public static void install(final Container root) {
        PropertyChangeListener listener = e -> {
            Component focused = (Component) e.getNewValue();
            // Focus outside the root leaves the keyboard as it is.
            if (focused == null || !SwingUtilities.isDescendingFrom(focused, root)) {
                return;
            }
            boolean typing = focused instanceof JTextComponent && ((JTextComponent) focused).isEditable();
            Window window = SwingUtilities.getWindowAncestor(root);
            SharedKeyboard keyboard = find(window);
            if (typing) {
                // A new keyboard is owned by the window, so find returns it on later focus changes
                // and each window keeps one keyboard.
                keyboard = keyboard != null ? keyboard : new SharedKeyboard(window);
                keyboard.target = (JTextComponent) focused;
                Point p = focused.getLocationOnScreen();
                int below = p.y + focused.getHeight();
                Rectangle screen = focused.getGraphicsConfiguration().getBounds();
                // The keyboard starts at the field's left edge but stays within the screen's
                // width. It goes below the field if it fits, else above. For example, on a screen
                // 1080 high, a field at y 900 that is 30 high, and a keyboard 250 high: 930 + 250
                // > 1080, so y becomes 650.
                keyboard.setLocation(Math.max(screen.x, Math.min(p.x, screen.x + screen.width - keyboard.getWidth())),
                        below + keyboard.getHeight() <= screen.y + screen.height ? below : p.y - keyboard.getHeight());
                keyboard.setVisible(true);
            } else if (keyboard != null) {
                keyboard.setVisible(false);
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", listener);
        root.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                // Removing first keeps a repeated displayability change from registering the
                // listener twice.
                focus.removePropertyChangeListener("permanentFocusOwner", listener);
                if (root.isDisplayable()) {
                    focus.addPropertyChangeListener("permanentFocusOwner", listener);
                }
            }
        });
    }

    private static SharedKeyboard find(Window window) {
        for (Window owned : window.getOwnedWindows()) {
            if (owned instanceof SharedKeyboard) {
                return (SharedKeyboard) owned;
            }
        }
        return null;
    }
}
