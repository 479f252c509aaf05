package com.tallarix.rice.dashboardsuite;

import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
    public static final String PERSPECTIVE_ID = "com.tallarix.rice.dashboardsuite.perspective";

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }

    /**
     * The workbench window, or the window of the window manager that a start handed in. Then the
     * workbench window of the model is rendered hidden: the e4 event loop runs while the model has a
     * rendered window, so the workbench lives until it is closed.
     */
    @Override
    public boolean openWindows() {
        IWindowManager manager = DBHelper.getDefault().getWindowManager();
        if (manager == null) {
            return super.openWindows();
        }
        IWorkbench workbench = getWorkbenchConfigurer().getWorkbench();
        for (MWindow window : workbench.getService(MApplication.class).getChildren()) {
            window.setVisible(false);
        }
        return manager.openWindows(workbench);
    }
}
