/*
 * UI tests that open the Walkabout editor in two ways: through the window menu command, and by
 * default-selecting the launcher under the NK node in the product tree. Each then checks that the
 * active editor is a WalkaboutEditor with the expected site id, that a showing WalkaboutPanel sits
 * in some AWT frame and that a client thread is alive. It then closes the editor and waits for
 * that thread to end. Every wait pumps the SWT event loop on the calling thread, so the tests must
 * run on the display thread.
 */
package com.tallarix.rice.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.nk.rice.tree.global.NKGlobalTreeNode;
import com.tallarix.rice.dashboardsuite.advanced.views.AdvancedProductTreeView;
import com.tallarix.rice.dashboardsuite.tree.ActionLauncherTreeObject;
import com.tallarix.rice.walkabout.basicui.WalkaboutClient;
import com.tallarix.rice.walkabout.basicui.WalkaboutPanel;
import com.tallarix.rice.walkabout.editor.WalkaboutEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/** The Walkabout editor in DashBoard, opened from the menu and from the product tree. */
public class WalkaboutTest {
    static final String EDITOR_ID = "com.tallarix.rice.walkabout.editor.WalkaboutEditor";

    /**
     * Runs the SWT event loop until the condition holds, or throws an AssertionError naming what
     * once about ten seconds have passed.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        // Null off the UI thread, so callers must be on the display thread.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // When no event is pending, the 20 ms timer wakes sleep() again, so the condition is
            // rechecked even if no event ever arrives.
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    /**
     * Searches the component tree depth-first; a WalkaboutPanel counts only while it is showing,
     * and its own children are not searched.
     */
    static boolean holdsPanel(Component component) {
        if (component instanceof WalkaboutPanel) {
            return component.isShowing();
        }
        return component instanceof Container
                && Arrays.stream(((Container) component).getComponents()).anyMatch(WalkaboutTest::holdsPanel);
    }

    /**
     * Scans every live thread in the JVM, since the test holds no reference to the client.
     */
    static boolean clientRuns() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof WalkaboutClient.ClientThread && t.isAlive());
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Waits until the editor shows its panel, closes it, and waits until its client stopped. */
    static void assertPanelShownThenClose() {
        IEditorPart editor = page().getActiveEditor();
        assertTrue(editor instanceof WalkaboutEditor);
        assertEquals(EDITOR_ID, editor.getSite().getId());
        waitFor("the embedded Walkabout panel", () -> Arrays.stream(Frame.getFrames()).anyMatch(WalkaboutTest::holdsPanel));
        waitFor("the client to start", WalkaboutTest::clientRuns);
        // With save false no prompt appears; true means the page did close the editor.
        assertTrue(page().closeEditor(editor, false));
        waitFor("the client to stop", () -> !clientRuns());
    }

    @After
    public void closeEditors() {
        // Closes any editor a failed test left open, so the next test starts with none.
        page().closeAllEditors(false);
    }

    @Test
    public void theWindowMenuCommandOpensTheEditorWithItsPanel() {
        Display.getCurrent().readAndDispatch();
        LayoutsTest.select(LayoutsTest.windowMenu("Show Walkabout"));
        assertPanelShownThenClose();
    }

    @Test
    public void theLauncherUnderTheNkNodeInTheProductTreeOpensTheEditor() {
        AdvancedProductTreeView view = (AdvancedProductTreeView) page().findView(AdvancedProductTreeView.ID);
        assertNotNull("product tree view in the perspective", view);
        TreeViewer viewer = (TreeViewer) view.getSite().getSelectionProvider();
        NKGlobalTreeNode node = NKGlobalTreeNode.getDefaultNode();
        // Matches the root item by identity with the default node, which the product tree may add
        // only after startup.
        waitFor("the NK node as a tree root", () -> Arrays.stream(viewer.getTree().getItems()).anyMatch(i -> i.getData() == node));
        // The launcher is expected to be the node's first child; the next assertion checks it by
        // its display name.
        ActionLauncherTreeObject launcher = (ActionLauncherTreeObject) node.getChildren()[0];
        assertEquals("Show Walkabout", launcher.getDisplayName());

        viewer.setSelection(new StructuredSelection(launcher), true);
        // A DefaultSelection event stands in for a double-click or Enter on the item selected just
        // before.
        viewer.getTree().notifyListeners(SWT.DefaultSelection, new Event());
        assertPanelShownThenClose();
    }
}
