package com.tallarix.rice.touch.actions;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;

/**
 * An action another plug-in contributes to the touch window for tree nodes, through the extension
 * point {@code com.tallarix.rice.touch.touchActions}. The touch window shows it on a node only while
 * it is enabled for that node.
 */
public interface ITouchAction {
    /** The node the action is about to be shown for (and run on). */
    void selectionChanged(TreeObject selection);

    /**
     * isEnabled and run refer to the node that was last given to selectionChanged.
     */
    boolean isEnabled();

    void run();
}
