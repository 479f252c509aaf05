package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.jface.action.IAction;

/**
 * A tree node that runs an action when it is activated.
 */
public class ActionLauncherTreeObject extends TreeObject {
    private final IAction action;

    public ActionLauncherTreeObject(IAction action) {
        super(action.getText());
        this.action = action;
    }

    public void launch() {
        action.run();
    }
}
