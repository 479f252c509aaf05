package com.tallarix.rice.dashboardsuite.system;

import com.tallarix.rice.dashboardsuite.util.PropertyUtils;

/**
 * DashBoard's running system and its window manager. A start that shows its own window (the touch
 * start) hands its window manager in before the workbench opens its windows; the classic start has
 * none. The user may exit from DashBoard's own window unless the launch property
 * {@value #EXIT_ENABLED} is {@code false}.
 */
public class DBHelper {
    public static final String EXIT_ENABLED = "exit-enabled";

    private static final DBHelper instance = new DBHelper();

    private final IDashBoardSystem system = () -> !"false".equals(PropertyUtils.getLaunchProperty(EXIT_ENABLED));
    private volatile IWindowManager windowManager;

    public static DBHelper getDefault() {
        return instance;
    }

    public IDashBoardSystem getSystem() {
        return system;
    }

    /** The window manager of this start, or null (the classic workbench window). */
    public IWindowManager getWindowManager() {
        return windowManager;
    }

    public void setWindowManager(IWindowManager windowManager) {
        this.windowManager = windowManager;
    }
}
