/*
 * Drives the layouts plug-in on the live workbench window: it rearranges views and editors through
 * the e4 EModelService, saves the window as a named layout, disturbs the window, restores the
 * layout and then checks the model, the saved XML mementos and the product tree. The helpers find
 * rendered placeholders in the window model, parse saved layout files into IMemento trees and walk
 * to the per-part "info" entries. Before each test all layout files are deleted, and afterwards
 * editors are closed and the perspective reset. The last test stops and starts the layouts bundle
 * to run its startup restore.
 */
package com.tallarix.rice.tests;

import static com.tallarix.rice.tests.LayoutsTest.editorIds;
import static com.tallarix.rice.tests.LayoutsTest.manager;
import static com.tallarix.rice.tests.LayoutsTest.openWalkabout;
import static com.tallarix.rice.tests.LayoutsTest.read;
import static com.tallarix.rice.tests.LayoutsTest.window;
import static com.tallarix.rice.tests.WalkaboutTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallarix.rice.dashboardsuite.advanced.views.AdvancedProductTreeView;
import com.tallarix.rice.dashboardsuite.editor.EmptyEditorInput;
import com.tallarix.rice.dashboardsuite.tree.ITreeRootService;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.layouts.editor.BrokenEditorElementFactory.BrokenEditorInput;
import com.tallarix.rice.layouts.model.LayoutManager;
import com.tallarix.rice.layouts.util.LayoutUtils;
import com.tallarix.rice.layouts.views.LayoutListView;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/** The whole layout tree, startup restore, broken editors, view state. */
@SuppressWarnings("restriction")
public class LayoutTreeTest {
    static final String TREE_VIEW = AdvancedProductTreeView.ID;
    static final String GONE_EDITOR = "com.example.gone.Editor";

    /**
     * The service is fetched from the currently active window on every call.
     */
    static EModelService modelService() {
        return window().getService(EModelService.class);
    }

    /** The shown placeholder of the view (the editor area's one for its id). */
    static MPlaceholder placeholder(String id) {
        // Several placeholders can carry one id, so only those marked to be rendered count and the
        // first of them is taken. get() throws if none is rendered.
        return modelService().findElements(((WorkbenchWindow) window()).getModel(), id, MPlaceholder.class, null).stream()
                .filter(MUIElement::isToBeRendered).findFirst().get();
    }

    /** The sash that holds the editor area and, before it, the views' column. */
    static MPartSashContainer rootSash() {
        // The cast goes through Object because getParent's declared generic container type cannot
        // be cast directly to MPartSashContainer.
        return (MPartSashContainer) (Object) placeholder(IPageLayout.ID_EDITOR_AREA).getParent();
    }

    static IMemento saved(String name) throws Exception {
        // The helper parses the named layout's saved text into a memento root for inspection.
        return XMLMemento.createReadRoot(new StringReader(read(name)));
    }

    static IMemento info(IMemento parent, String part) {
        // It takes the first "info" child whose part attribute ends with the suffix, so callers
        // pass a view id plus "MStack" or the editor-area id. get() throws if nothing matches.
        return Arrays.stream(parent.getChildren("info")).filter(i -> i.getString("part").endsWith(part)).findFirst().get();
    }

    static IMemento mainWindow(IMemento window) {
        // It follows the fixed nesting page/perspectives/perspective/layout/mainWindow, taking the
        // first child at each level.
        return window.getChild("page").getChild("perspectives").getChild("perspective").getChild("layout").getChild("mainWindow");
    }

    static TreeViewer productTree() {
        return (TreeViewer) page().findView(TREE_VIEW).getSite().getSelectionProvider();
    }

    @Before
    public void noLayouts() throws Exception {
        // JUnit runs only this class's own @Before methods, so LayoutsTest's cleanup (delete every
        // layout file, reload the list) is called on a throwaway instance.
        new LayoutsTest().noLayouts();
    }

    @After
    public void resetWindow() {
        page().closeAllEditors(false);
        // Closing without saving and then resetting the perspective undoes the moves and sash
        // weights, so the next test starts from the default arrangement.
        page().resetPerspective();
    }

    @Test
    public void theArrangementComesBack() throws Exception {
        openWalkabout();
        // the user drags the Layouts view into the product tree's stack and moves the sash
        MPlaceholder tree = placeholder(TREE_VIEW);
        modelService().move(placeholder(LayoutListView.ID), tree.getParent());
        MPartSashContainer rootSash = rootSash();
        // The sash children's container data act as weights: 3000 for the views' column against
        // 7000 for the editor area is a 30/70 split. The restore must bring back both numbers and
        // the active part.
        rootSash.getChildren().get(0).setContainerData("3000");
        placeholder(IPageLayout.ID_EDITOR_AREA).setContainerData("7000");
        page().activate(page().findView(TREE_VIEW));
        manager().saveWorkbenchWindow(window(), "Arranged");

        // The reset separates the two views before restoring, so finding them in one stack
        // afterwards proves the load rebuilt the arrangement.
        page().resetPerspective();
        page().closeAllEditors(false);
        assertNotSame(tree.getParent(), placeholder(LayoutListView.ID).getParent());

        manager().restoreWorkbenchWindow(window(), manager().getLayoutListItem("Arranged"));
        assertEquals(List.of(WalkaboutTest.EDITOR_ID), editorIds());
        assertSame("the views share one stack again", placeholder(TREE_VIEW).getParent(), placeholder(LayoutListView.ID).getParent());
        MPartSashContainer sash = rootSash();
        assertEquals("3000", sash.getChildren().get(0).getContainerData());
        assertEquals("7000", placeholder(IPageLayout.ID_EDITOR_AREA).getContainerData());
        assertEquals(TREE_VIEW, page().getActivePartReference().getId());
    }

    /** The part of the open editor whose input has that name. */
    static MPart editorPart(String inputName) throws Exception {
        for (IEditorReference ref : page().getEditorReferences()) {
            if (ref.getEditorInput().getName().equals(inputName)) {
                // The editor site's services supply its e4 MPart. getPart(false) does not restore
                // an editor that is not yet created.
                return ref.getPart(false).getSite().getService(MPart.class);
            }
        }
        throw new AssertionError("no editor " + inputName);
    }

    @Test
    public void twoEditorsOfOneTypeKeepTheirOwnStacks() throws Exception {
        openWalkabout();
        page().openEditor(new EmptyEditorInput("Walkabout 2", null, true), WalkaboutTest.EDITOR_ID);
        // the user drags the second one beside the first, into a stack of its own
        MPart second = editorPart("Walkabout 2");
        MPartStack stack = modelService().createModelElement(MPartStack.class);
        // The new stack goes right of the first editor's stack at a 0.5 split, and the second
        // editor is moved into it.
        modelService().insert(stack, (MPartStack) (Object) second.getParent(), EModelService.RIGHT_OF, 0.5f);
        modelService().move(second, stack);
        manager().saveWorkbenchWindow(window(), "Beside");
        IMemento[] editors = saved("Beside").getChild("page").getChild("editors").getChildren("editor");
        assertEquals(2, editors.length);
        // Each saved editor records its own workbook, and the two must differ for the restore to
        // separate them.
        assertFalse(editors[0].getString("workbook").equals(editors[1].getString("workbook")));

        page().closeAllEditors(false);
        manager().restoreWorkbenchWindow(window(), manager().getLayoutListItem("Beside"));
        // On restore the first editor goes back to the primary data stack and the second to
        // another stack.
        assertEquals("org.eclipse.e4.primaryDataStack", editorPart("Walkabout").getParent().getElementId());
        assertNotSame(editorPart("Walkabout").getParent(), editorPart("Walkabout 2").getParent());
    }

    @Test
    public void eachSiblingIsSavedWithItsSideAndTheSashRatio() throws Exception {
        openWalkabout();
        manager().saveWorkbenchWindow(window(), "Default");
        IMemento main = mainWindow(saved("Default"));
        // the default perspective: the Layouts stack below the product tree's, the editor area right of both
        IMemento layouts = info(main, LayoutListView.ID + "MStack");
        assertEquals(IPageLayout.BOTTOM, layouts.getInteger("relationship").intValue());
        assertTrue(layouts.getString("relative").endsWith(TREE_VIEW + "MStack"));
        IMemento area = info(main, IPageLayout.ID_EDITOR_AREA);
        // The relationship values are IPageLayout constants: the Layouts stack is BOTTOM of the
        // tree's stack, and the editor area is RIGHT of the column.
        assertEquals(IPageLayout.RIGHT, area.getInteger("relationship").intValue());
        MPartSashContainer rootSash = rootSash();
        int left = Integer.parseInt(rootSash.getChildren().get(0).getContainerData());
        int right = Integer.parseInt(placeholder(IPageLayout.ID_EDITOR_AREA).getContainerData());
        assertEquals(left, area.getInteger("ratioLeft").intValue());
        assertEquals(right, area.getInteger("ratioRight").intValue());
        // ratioLeft and ratioRight are the two sash weights, and ratio is left / (left + right);
        // weights of 3000 and 7000, for example, would give 0.3.
        assertEquals((float) left / (left + right), area.getFloat("ratio"), 0.0001f);
        assertNull("the first of a sash has no sibling before it", info(main, TREE_VIEW + "MStack").getString("relative"));
    }

    @Test
    public void aDamagedFileFailsAndLeavesTheWindowAsItWas() throws Exception {
        openWalkabout();
        manager().saveWorkbenchWindow(window(), "Whole");
        String whole = read("Whole");
        // Keeping only the first half of the XML makes the file unparseable.
        LayoutsTest.write("Cut", whole.substring(0, whole.length() / 2));
        manager().reloadLayoutList();
        Rectangle bounds = window().getShell().getBounds();
        MUIElement layoutsStack = placeholder(LayoutListView.ID).getParent();

        // The recorder is registered before the double-click because the error dialog's open()
        // blocks inside notifyListeners and is answered from its own event loop.
        List<String> texts = LayoutsTest.recordDialog("Restore Layout Failed");
        LayoutsTest.layoutList().setSelection(new StructuredSelection(manager().getLayoutListItem("Cut")));
        LayoutsTest.layoutList().getTable().notifyListeners(SWT.DefaultSelection, new Event()); // a double-click
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("while restoring layout")));
        assertEquals(List.of(WalkaboutTest.EDITOR_ID), editorIds());
        // A failed load must leave the editors, the shell bounds and even the identity of the
        // Layouts stack unchanged.
        assertEquals(bounds, window().getShell().getBounds());
        assertSame(layoutsStack, placeholder(LayoutListView.ID).getParent());
    }

    @Test
    public void anEditorNoPluginProvidesOpensBrokenAndComesBackWithItsPlugin() throws Exception {
        openWalkabout();
        manager().saveWorkbenchWindow(window(), "Gone");
        // The Walkabout editor id in the saved file is replaced with an id that no installed
        // plug-in provides.
        LayoutsTest.write("Gone", read("Gone").replace(WalkaboutTest.EDITOR_ID, GONE_EDITOR));
        manager().restoreWorkbenchWindow(window(), manager().getLayoutListItem("Gone"));
        assertEquals(List.of("com.tallarix.rice.layouts.editor.BrokenEditor"), editorIds());
        BrokenEditorInput input = (BrokenEditorInput) page().getActiveEditor().getEditorInput();
        // The restore opens a BrokenEditor instead, and its input keeps the id it stood in for.
        assertEquals(GONE_EDITOR, input.getOriginalEditorID());

        manager().saveWorkbenchWindow(window(), "Again");
        IMemento editor = saved("Again").getChild("page").getChild("editors").getChild("editor");
        assertEquals("com.tallarix.rice.layouts.editor.BrokenEditor", editor.getString("id"));
        IMemento savedInput = editor.getChild("input");
        assertEquals("com.tallarix.rice.layouts.editor.BrokenEditorElementFactory", savedInput.getString("factoryID"));
        assertEquals(GONE_EDITOR, savedInput.getString("originalEditorID"));
        assertEquals("com.tallarix.rice.dashboardsuite.editor.EmptyEditorInputFactory", savedInput.getString("originalFactoryID"));
        // Saving again keeps everything needed to recover: the broken factory, the original editor
        // and factory ids, and the original input's own attributes such as its name.
        assertEquals("the original input's state", "Walkabout", savedInput.getString("name"));

        // the editor's plug-in under another id: the saved layouts are pointed at it, and it comes back
        LayoutsTest.write("Cut", "<window"); // a damaged layout fails alone
        // The false result goes with the damaged Cut file, while the Again layout is still
        // rewritten to the new id, as the next assertion shows.
        assertFalse(LayoutUtils.replaceEditorID(manager(), GONE_EDITOR, WalkaboutTest.EDITOR_ID));
        assertTrue(read("Again").contains("originalEditorID=\"" + WalkaboutTest.EDITOR_ID + "\""));
        page().closeAllEditors(false);
        manager().restoreWorkbenchWindow(window(), manager().getLayoutListItem("Again"));
        assertEquals(List.of(WalkaboutTest.EDITOR_ID), editorIds());
        assertEquals("Walkabout", page().getActiveEditor().getEditorInput().getName());
    }

    @Test
    public void theProductTreeKeepsItsExpandedAndSelectedElementsThroughALoad() throws Exception {
        TreeParent root = new TreeParent("Kept");
        TreeParent inner = new TreeParent("Inner");
        TreeObject leaf = new TreeObject("Leaf");
        inner.addChild(leaf);
        root.addChild(inner);
        BundleContext context = FrameworkUtil.getBundle(LayoutTreeTest.class).getBundleContext();
        // The root is added through the OSGi ITreeRootService, and the test waits until the viewer
        // shows the new root expanded before it changes the expansion and selection.
        context.getService(context.getServiceReference(ITreeRootService.class)).addRoot(root);
        WalkaboutTest.waitFor("the new root", () -> productTree().getExpandedState(root));
        productTree().setExpandedElements(root, inner);
        productTree().setSelection(new StructuredSelection(leaf));
        Object[] expanded = productTree().getExpandedElements();
        Object view = page().findView(TREE_VIEW);

        openWalkabout();
        manager().saveWorkbenchWindow(window(), "Tree");
        manager().restoreWorkbenchWindow(window(), manager().getLayoutListItem("Tree"));
        // The restore builds a new view instance, yet the expanded elements and the selected leaf
        // are the same objects as before.
        assertNotSame("the load replaced the view", view, page().findView(TREE_VIEW));
        assertArrayEquals(expanded, productTree().getExpandedElements());
        assertSame(leaf, ((IStructuredSelection) productTree().getSelection()).getFirstElement());
    }

    @Test
    public void atStartupTheLastWindowComesBackUnlessALaunchPropertySaysOtherwise() throws Exception {
        Bundle layouts = Platform.getBundle("com.tallarix.rice.layouts");
        // Named is saved at 10,20 700x500 and the startup layout LAYOUT_RESTORE at 30,40 900x650.
        // Stopping and starting the bundle runs its Activator as a program start would.
        window().getShell().setBounds(10, 20, 700, 500);
        openWalkabout();
        manager().saveWorkbenchWindow(window(), "Named");
        window().getShell().setBounds(30, 40, 900, 650);
        manager().saveWorkbenchWindow(window(), LayoutManager.LAYOUT_RESTORE);
        try {
            page().closeAllEditors(false);
            window().getShell().setBounds(0, 0, 800, 600);
            layouts.stop();
            layouts.start(); // the Activator of a starting program
            assertEquals(List.of(WalkaboutTest.EDITOR_ID), editorIds());
            // Without the property the startup layout comes back, editors and shell bounds
            // included.
            assertEquals("the whole shell comes back", new Rectangle(30, 40, 900, 650), window().getShell().getBounds());

            System.setProperty("workbench.defaultrestore", "Named");
            layouts.stop();
            layouts.start();
            // Naming a layout in workbench.defaultrestore restores that layout instead.
            assertEquals(new Rectangle(10, 20, 700, 500), window().getShell().getBounds());

            System.setProperty("workbench.defaultrestore", "true");
            page().closeAllEditors(false);
            layouts.stop();
            layouts.start();
            // The value "true" leaves the window as it is, so the editors closed just before stay
            // closed.
            assertEquals(List.of(), editorIds());
        } finally {
            // Clearing the property keeps it from reaching later tests.
            System.clearProperty("workbench.defaultrestore");
            // the Layouts view shows the new Activator's layouts
            page().hideView(page().findView(LayoutListView.ID));
            page().showView(LayoutListView.ID);
        }
    }
}
