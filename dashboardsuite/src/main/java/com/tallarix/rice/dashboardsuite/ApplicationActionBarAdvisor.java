/*
 * Builds each window's menu bar. makeActions creates the quit action for the window and registers
 * it with the action bars, and fillMenuBar, which the advisor calls after it, places that action
 * under File. The Window menu holds only an additions marker.
 */
package com.tallarix.rice.dashboardsuite;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * File > Exit, and a Window menu whose "additions" group the plug-ins contribute to.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
    private IWorkbenchAction exitAction;

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    @Override
    protected void makeActions(IWorkbenchWindow window) {
        exitAction = ActionFactory.QUIT.create(window);
        register(exitAction);
    }

    @Override
    protected void fillMenuBar(IMenuManager menuBar) {
        // The menu ids are the workbench's standard ones, so contributions that name the file or
        // window menu paths find these menus.
        MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
        fileMenu.add(exitAction);
        MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
        windowMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(fileMenu);
        menuBar.add(windowMenu);
    }
}
