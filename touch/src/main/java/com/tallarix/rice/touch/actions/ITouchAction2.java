package com.tallarix.rice.touch.actions;

import javax.swing.Icon;

/**
 * A touch action that gives its own icon and name (in place of the ones of its extension), which
 * may change after it ran.
 */
public interface ITouchAction2 extends ITouchAction {
    /**
     * These override the extension's icon and name, and are read again after update.
     */
    Icon getIcon();

    String getName();

    /** Called after the action ran, to update its state, icon and name. */
    void update();
}
