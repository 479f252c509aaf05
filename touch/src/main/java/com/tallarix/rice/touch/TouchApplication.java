package com.tallarix.rice.touch;

import com.tallarix.rice.dashboardsuite.Application;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.touch.window.TouchWorkbenchWindow;

import org.eclipse.equinox.app.IApplicationContext;

/**
 * DashBoard touch: the DashBoard application with the touch window as its window manager, which
 * opens the Swing touch frame in place of the workbench window.
 */
public class TouchApplication extends Application {
    @Override
    public Object start(IApplicationContext context) {
        // the touch window keeps its own state (touch-window.xml): the hidden workbench window takes
        // no layout at startup, and with no editor open it saves none at shutdown
        System.setProperty("workbench.defaultrestore", "true");
        // Both the system property and the window manager are set before super.start, so the
        // application starts with them already in place.
        DBHelper.getDefault().setWindowManager(new TouchWorkbenchWindow());
        return super.start(context);
    }
}
