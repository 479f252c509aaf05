/*
 * Runs inside a live workbench and checks startup. No bundle may be left unresolved, and the
 * window must be visible with its title, perspective, editor area, File menu and Window menu. A
 * second test checks that a root added to the product tree after startup appears in the tree view,
 * labelled and expanded. The menu helper fires SWT.Show before it reads items, so menus filled on
 * opening have their entries.
 */
package com.tallarix.rice.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.rice.dashboardsuite.ApplicationWorkbenchAdvisor;
import com.tallarix.rice.dashboardsuite.advanced.views.AdvancedProductTreeView;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.util.Arrays;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** DashBoard opens its window with its perspective and menus; the product tree. */
public class DashBoardTest {

    /** The item of that text in the menu, filled as when the user opens it. */
    static MenuItem menu(Menu menu, String text) {
        // Without this Show event, a menu that fills itself when opened could still be empty and
        // the search would fail.
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            // Ampersand mnemonics are stripped and only a prefix is compared, so "&File" matches
            // "File" and "E&xit\tCtrl+Q" matches "Exit".
            if (item.getText().replace("&", "").startsWith(text)) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    @Test
    public void theWindowOpensWithThePerspectiveAndMenus() {
        StringBuilder unresolved = new StringBuilder();
        for (Bundle b : FrameworkUtil.getBundle(DashBoardTest.class).getBundleContext().getBundles()) {
            // A bundle still in INSTALLED state did not resolve, so each such bundle's symbolic
            // name is appended.
            if (b.getState() == Bundle.INSTALLED) {
                unresolved.append(' ').append(b.getSymbolicName());
            }
        }
        // Comparing with the empty string makes the failure message name every unresolved bundle
        // at once.
        assertEquals("unresolved bundles:" + unresolved, "", unresolved.toString());

        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        assertNotNull("active window", window);
        assertTrue(window.getShell().isVisible());
        assertEquals("DashBoard", window.getShell().getText());
        IWorkbenchPage page = window.getActivePage();
        assertEquals(ApplicationWorkbenchAdvisor.PERSPECTIVE_ID, page.getPerspective().getId());
        assertTrue(page.isEditorAreaVisible());

        Menu bar = window.getShell().getMenuBar();
        assertNotNull(menu(menu(bar, "File").getMenu(), "Exit"));
        // the Window menu shows once a plug-in contributes to its additions group
        IMenuManager windowMenu = ((WorkbenchWindow) window).getMenuBarManager().findMenuUsingPath(IWorkbenchActionConstants.M_WINDOW);
        assertNotNull(windowMenu.find(IWorkbenchActionConstants.MB_ADDITIONS));
    }

    @Test
    public void theProductTreeShowsARootAddedLater() throws Exception {
        // The view's selection provider is cast to TreeViewer, so the view must register its tree
        // viewer there.
        TreeViewer viewer = (TreeViewer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .findView(AdvancedProductTreeView.ID).getSite().getSelectionProvider();
        TreeParent root = new TreeParent("Added later");
        root.addChild(new TreeObject("Child"));
        TouchWindowTest.addRoot(root);
        // The same TreeParent instance must be an item's data, with its label, and that item must
        // be expanded.
        WalkaboutTest.waitFor("the new root", () -> Arrays.stream(viewer.getTree().getItems())
                .anyMatch(i -> i.getData() == root && i.getText().equals("Added later") && i.getExpanded()));
    }
}
