/*
 * Drives layout saving, loading, renaming and deleting the way a user does, through Window menu
 * items and keys or double-clicks in the Layouts view's table, by sending synthetic SWT events.
 * LayoutTreeTest imports its helpers statically. Dialogs opened by an event block inside
 * notifyListeners, so the answer is scheduled first with whenDialog, which polls the shells on a
 * 20 ms timer that fires in the dialog's own event loop. A layout "X" is the file layouts/X.xml in
 * the user application folder. Each test starts with that folder emptied and the list reloaded,
 * and ends with the editors closed.
 */
package com.tallarix.rice.tests;

import static com.tallarix.rice.tests.WalkaboutTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.rice.fileaccess.impl.PreferenceStoreLocator;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.rice.layouts.Activator;
import com.tallarix.rice.layouts.model.LayoutManager;
import com.tallarix.rice.layouts.views.LayoutListView;
import com.tallarix.rice.walkabout.editor.LaunchWalkaboutAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Layouts saved, loaded, renamed and deleted the ways a user reaches them. */
public class LayoutsTest {

    static LayoutManager manager() {
        // After the layouts bundle restarts, this returns the new Activator's manager.
        return Activator.getDefault().getLayoutManager();
    }

    static IWorkbenchWindow window() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    }

    static IFileStore layoutFile(String name) {
        // The name is not validated here, so tests can write files that the manager itself would
        // refuse.
        return IOUtils.getUserApplicationFileStore("layouts/" + name + ".xml");
    }

    static String read(String name) throws Exception {
        return FileAccessTest.read(IOUtils.openInputStreamSafe(layoutFile(name)));
    }

    static void openWalkabout() {
        // The action runs directly, and the check confirms that the Walkabout editor became
        // active.
        new LaunchWalkaboutAction().run();
        assertEquals(WalkaboutTest.EDITOR_ID, page().getActiveEditor().getSite().getId());
    }

    static List<String> editorIds() {
        // Ids are listed in the order of the page's editor references.
        return Arrays.stream(page().getEditorReferences()).map(IEditorReference::getId).collect(Collectors.toList());
    }

    static TableViewer layoutList() {
        // The view's selection provider is its TableViewer.
        return (TableViewer) page().findView(LayoutListView.ID).getSite().getSelectionProvider();
    }

    static List<String> listedNames() {
        return Arrays.stream(layoutList().getTable().getItems()).map(i -> i.getText()).collect(Collectors.toList());
    }

    /** Selects the layout in the layouts view and sends the key (character or key code) to its list. */
    static void pressOn(String layout, char character, int keyCode) {
        TableViewer list = layoutList();
        // The item is selected first because the view acts on its selection. notifyListeners runs
        // the key handler, and any dialog it opens, before returning. Callers send either a
        // character with key code 0 or '\0' with a key code.
        list.setSelection(new StructuredSelection(manager().getLayoutListItem(layout)));
        Event key = new Event();
        key.character = character;
        key.keyCode = keyCode;
        list.getTable().notifyListeners(SWT.KeyDown, key);
    }

    /** The item of that text in the Window menu, as filled when the user opens it. */
    static MenuItem windowMenu(String text) {
        return DashBoardTest.menu(DashBoardTest.menu(window().getShell().getMenuBar(), "Window").getMenu(), text);
    }

    static void select(MenuItem item) {
        // A synthetic Selection event runs the item's listeners without changing its checked
        // state, which is why the toggle test sets that state first.
        item.notifyListeners(SWT.Selection, new Event());
    }

    /** Answers the next dialog of that title (polled from the event loop its open() runs). */
    static void whenDialog(String title, Consumer<Shell> answer) {
        // This must run on the UI thread, since getCurrent is null elsewhere. The one-element
        // array lets the runnable reschedule itself. Polling stops once a visible shell with that
        // title has been answered, and goes on every 20 ms until then.
        Display display = Display.getCurrent();
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell shell : display.getShells()) {
                if (title.equals(shell.getText()) && shell.isVisible()) {
                    answer.accept(shell);
                    return;
                }
            }
            display.timerExec(20, poll[0]);
        };
        display.timerExec(20, poll[0]);
    }

    static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The search is depth-first, so a parent's direct matches come before those of its nested
        // composites.
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    static void press(Shell dialog, String button) {
        // Ampersands are stripped so that a mnemonic label such as "&OK" matches "OK". An
        // AssertionError is thrown when no button matches.
        find(dialog, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(button)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + button)).notifyListeners(SWT.Selection, new Event());
    }

    /** Types the name into an input dialog and presses OK. */
    static Consumer<Shell> typeAndOk(String name) {
        return dialog -> {
            // The first Text control in the dialog is taken as the input field.
            find(dialog, Text.class).get(0).setText(name);
            press(dialog, "OK");
        };
    }

    /** Records the texts of the next dialog of that title and closes it with OK. */
    static List<String> recordDialog(String title) {
        // The list fills only when the dialog opens, so callers read it after the action that
        // opens the dialog has returned.
        List<String> texts = new ArrayList<String>();
        whenDialog(title, dialog -> {
            find(dialog, Label.class).forEach(l -> texts.add(l.getText()));
            press(dialog, "OK");
        });
        return texts;
    }

    static void write(String name, String xml) throws Exception {
        FileAccessTest.write(layoutFile(name), xml);
    }

    @Before
    public void noLayouts() throws Exception {
        // Every child of the layouts folder is deleted, and the reload makes the view and menus
        // drop them.
        for (IFileStore file : manager().getLayoutsDir().childStores(EFS.NONE, null)) {
            file.delete(EFS.NONE, null);
        }
        manager().reloadLayoutList();
    }

    @After
    public void closeEditors() {
        page().closeAllEditors(false);
    }

    @Test
    public void saveFromTheWindowMenuProposesTheNextNameAndWritesTheUserLayoutsFolder() throws Exception {
        // An existing "Layout 41" makes the proposed name "Layout 42".
        write("Layout 41", "<window/>");
        openWalkabout();
        String[] proposed = new String[1];
        whenDialog("Save current layout", dialog -> {
            proposed[0] = find(dialog, Text.class).get(0).getText();
            press(dialog, "OK");
        });
        select(windowMenu("Save Current Layout"));

        assertEquals("Layout 42", proposed[0]);
        IFileStore saved = layoutFile("Layout 42");
        assertTrue(saved.fetchInfo().exists());
        assertEquals("layouts", saved.getParent().getName());
        assertTrue(read("Layout 42").contains("id=\"" + WalkaboutTest.EDITOR_ID + "\""));
        assertTrue("the view lists it", listedNames().contains("Layout 42"));
    }

    @Test
    public void loadingBringsBackTheEditorAndTheGeometryTheToggleDoesNotKeep() throws Exception {
        Shell shell = window().getShell();
        shell.setBounds(20, 30, 900, 700);
        openWalkabout();
        // null is the success result; a refused save returns non-null instead.
        assertNull(manager().saveWorkbenchWindow(window(), "Work"));
        page().closeAllEditors(false);
        shell.setBounds(40, 50, 800, 600);
        boolean[] kept = { manager().isMaintainState(), manager().isMaintainSize(), manager().isMaintainLocation() };
        try {
            manager().setMaintainSize(false);
            manager().setMaintainLocation(true);
            // double click in the layouts view
            layoutList().setSelection(new StructuredSelection(manager().getLayoutListItem("Work")));
            // DefaultSelection on the table is what a double-click delivers.
            layoutList().getTable().notifyListeners(SWT.DefaultSelection, new Event());
            assertEquals(List.of(WalkaboutTest.EDITOR_ID), editorIds());
            // With size not maintained and location maintained, the size 900x700 comes from the
            // file while the current location 40,50 stays.
            assertEquals("size comes from the layout", new Point(900, 700), shell.getSize());
            assertEquals("location is maintained", new Point(40, 50), shell.getLocation());

            shell.setSize(800, 600);
            manager().setMaintainSize(true);
            // the saved-layouts menu; the window as it was is kept as Last Layout first
            select(windowMenu("Work"));
            assertEquals(List.of(WalkaboutTest.EDITOR_ID), editorIds());
            assertEquals("size is maintained", new Point(800, 600), shell.getSize());
            // Before the menu load, the window as it was (800 wide) was saved as Last Layout.
            assertTrue(read(LayoutManager.LAYOUT_PREVIOUS).contains("width=\"800\""));
        } finally {
            manager().setMaintainState(kept[0]);
            manager().setMaintainSize(kept[1]);
            manager().setMaintainLocation(kept[2]);
        }
    }

    @Test
    public void renameWithF2AndDeleteWithTheDeleteKey() throws Exception {
        openWalkabout();
        manager().saveWorkbenchWindow(window(), "Old");
        // F2 opens the rename dialog, which is answered with "New".
        whenDialog("Rename Layout", typeAndOk("New"));
        pressOn("Old", '\0', SWT.F2);
        assertFalse(layoutFile("Old").fetchInfo().exists());
        assertTrue(read("New").contains(WalkaboutTest.EDITOR_ID));
        assertEquals(List.of("New"), listedNames());

        // The Delete key asks for confirmation first, and OK is pressed.
        whenDialog("Confirm layout delete", dialog -> press(dialog, "OK"));
        pressOn("New", SWT.DEL, 0);
        assertFalse(layoutFile("New").fetchInfo().exists());
        assertEquals(List.of(), listedNames());
    }

    @Test
    public void theViewListsLastLayoutFirstThenNumberedThenByNameAndFollowsChanges() throws Exception {
        for (String name : new String[] { "Layout 10", "beta", "Layout 2", LayoutManager.LAYOUT_PREVIOUS, "Alpha", ".Workbench Restore" }) {
            write(name, "<window/>");
        }
        manager().reloadLayoutList();
        // Last Layout comes first, and "Layout 2" comes before "Layout 10", so the trailing
        // numbers compare as numbers. The dot-prefixed ".Workbench Restore" is not listed at all.
        assertEquals(List.of(LayoutManager.LAYOUT_PREVIOUS, "Alpha", "beta", "Layout 2", "Layout 10"), listedNames());

        openWalkabout();
        manager().saveWorkbenchWindow(window(), "Gamma");
        // The list follows a save and a delete without an explicit reload.
        assertTrue(listedNames().contains("Gamma"));
        manager().deleteLayout("Alpha");
        assertFalse(listedNames().contains("Alpha"));
    }

    @Test
    public void aMaintainToggleIsPersistedInTheUserPreferences() throws Exception {
        boolean before = manager().isMaintainLocation();
        MenuItem item = windowMenu("Maintain Window Location");
        assertEquals("the item shows the setting", before, item.getSelection());
        try {
            // A real click flips the check before sending Selection, so both steps are done here.
            item.setSelection(!before); // a click checks or unchecks, then selects
            select(item);
            assertEquals(!before, manager().isMaintainLocation());
            PreferenceStoreLocator reloaded = new PreferenceStoreLocator();
            // A freshly built locator reads the changed value and the windowPreferencesSet flag,
            // which shows they were written to the user preference file at once.
            assertEquals(!before, reloaded.getUserPreferenceStore().getBoolean("maintainWindowLocation"));
            assertTrue(reloaded.getUserPreferenceStore().getBoolean("windowPreferencesSet"));
        } finally {
            manager().setMaintainLocation(before);
        }
    }

    @Test
    public void invalidNamesAreRefused() {
        for (String bad : new String[] { "", "   ", "a/b", "a\\b", ".hidden" }) {
            // The refused names are the same ones StateFileUtils refuses.
            assertFalse("'" + bad + "'", manager().isValidName(bad));
        }
        assertTrue(manager().isValidName("My Layout 3"));
    }

    @Test
    public void lastLayoutCanNeitherBeRenamedNorDeleted() throws Exception {
        write(LayoutManager.LAYOUT_PREVIOUS, "<window/>");
        manager().reloadLayoutList();
        List<String> dialogs = new ArrayList<String>();
        Display display = Display.getCurrent();
        Runnable[] watch = new Runnable[1];
        // Every 20 ms the timer closes any visible shell other than the main window and records
        // its title; timerExec(-1) cancels it.
        watch[0] = () -> {
            Arrays.stream(display.getShells()).filter(s -> s != window().getShell() && s.isVisible())
                    .forEach(s -> { dialogs.add(s.getText()); s.close(); });
            display.timerExec(20, watch[0]);
        };
        display.timerExec(20, watch[0]);
        try {
            pressOn(LayoutManager.LAYOUT_PREVIOUS, '\0', SWT.F2);
            pressOn(LayoutManager.LAYOUT_PREVIOUS, SWT.DEL, 0);
        } finally {
            display.timerExec(-1, watch[0]);
        }
        // No recorded dialog means F2 and Delete did nothing for Last Layout, and its file is
        // still there.
        assertEquals(List.of(), dialogs);
        assertTrue(layoutFile(LayoutManager.LAYOUT_PREVIOUS).fetchInfo().exists());
    }

    /** Enter on a layout in the layouts view, as the table delivers one press: its KeyDown, then its DefaultSelection. */
    static void enterOn(String layout) {
        // '\r' is the Enter character, sent with key code 0.
        pressOn(layout, '\r', 0);
        layoutList().getTable().notifyListeners(SWT.DefaultSelection, new Event());
    }

    @Test
    public void enterLoadsOnceKeepingTheWindowBeforeAsLastLayoutAndAFailureSaysRestoreLayoutFailed() throws Exception {
        Shell shell = window().getShell();
        shell.setSize(900, 700);
        openWalkabout();
        manager().saveWorkbenchWindow(window(), "Work");
        shell.setSize(800, 600);
        boolean maintainSize = manager().isMaintainSize();
        try {
            manager().setMaintainSize(false);
            enterOn("Work");
        } finally {
            manager().setMaintainSize(maintainSize);
        }
        assertEquals(new Point(900, 700), shell.getSize());
        // A second load would save the 900-wide window as Last Layout, so width 800 here shows the
        // Enter press loaded only once.
        assertTrue("Last Layout is the window before the load", read(LayoutManager.LAYOUT_PREVIOUS).contains("width=\"800\""));

        // This layout has a page but no editors, and restoring it fails with "no editor entries"
        // while the size stays 900x700.
        write("Empty", "<window width=\"500\" height=\"400\"><page><editors/><views/></page></window>");
        manager().reloadLayoutList();
        List<String> texts = recordDialog("Restore Layout Failed");
        enterOn("Empty");
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("no editor entries")));
        assertEquals(new Point(900, 700), shell.getSize());
        page().closeAllEditors(false);
        // With no editors open, the save returns a message and writes no file.
        assertNotNull("a window without editors is not saved either", manager().saveWorkbenchWindow(window(), "None"));
        assertFalse(layoutFile("None").fetchInfo().exists());
    }

    @Test
    public void theSavedLayoutsMenuSaysWhenThereAreNone() throws Exception {
        MenuItem none = windowMenu("No saved layouts");
        assertFalse(none.getEnabled());
        write("Only", "<window/>");
        manager().reloadLayoutList();
        Menu menu = DashBoardTest.menu(window().getShell().getMenuBar(), "Window").getMenu();
        // Firing Show rebuilds the menu from the current layout list, replacing the disabled "No
        // saved layouts" item.
        menu.notifyListeners(SWT.Show, new Event());
        List<String> items = Arrays.stream(menu.getItems()).map(MenuItem::getText).collect(Collectors.toList());
        assertTrue(items.toString(), items.contains("Only") && !items.contains("No saved layouts"));
    }
}
