/*
 * Opens editors in the shared touch window and checks what they show, which covers plug-in
 * providers, grid files, identifiers waiting for their object, the limit on open editors, Tab
 * Switch, the saved window state and the loader panel. Each test goes through the window manager
 * that manager() fetches after window() has opened the window. The helpers imported from
 * TouchWindowTest run each Swing read or action on the event dispatch thread and walk component
 * trees. The window is opened once and kept for the whole run, so the @After method closes every
 * tab and the count of editor areas starts again at zero.
 */
package com.tallarix.rice.tests;

import static com.tallarix.rice.tests.TouchWindowTest.edt;
import static com.tallarix.rice.tests.TouchWindowTest.find;
import static com.tallarix.rice.tests.TouchWindowTest.openDrawer;
import static com.tallarix.rice.tests.TouchWindowTest.press;
import static com.tallarix.rice.tests.TouchWindowTest.settle;
import static com.tallarix.rice.tests.TouchWindowTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.widgets.ItemRender;
import com.tallarix.common.touch.virtualkeyboard.SharedKeyboard;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.rice.touch.window.TouchContentArea;
import com.tallarix.rice.touch.window.TouchEditorArea;
import com.tallarix.rice.touch.window.TouchLoaderPanel;
import com.tallarix.rice.touch.window.TouchPlaceholderPanel;
import com.tallarix.rice.touch.window.TouchWorkbenchWindow;
import com.tallarix.swingbean.ILoaderPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.ui.XMLMemento;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/** Editors in the touch window, Tab Switch, its saved state and the loader panel, as a plug-in uses them. */
public class TouchEditorTest {

    /** An editor provider as a plug-in hands it in: a label of a colour. */
    static class Provider implements IEmbeddedEditorProviderSwing {
        /**
         * The name is the label's text prefix and its component name, which the tests read back
         * with getName(); Device also returns it as its primary identifier.
         */
        final String name;
        final Color color;

        Provider(String name, Color color) {
            this.name = name;
            this.color = color;
        }

        /**
         * Builds one opaque label filled with the colour, whose text joins the name with the
         * editor element's "template" attribute; the tests expect "touch" there, giving "Provider
         * (touch)".
         */
        public Component[] createContents(Element editor) {
            JLabel label = new JLabel(name + " (" + editor.getAttribute("template") + ")");
            label.setName(name);
            label.setOpaque(true);
            label.setBackground(color);
            return new Component[] { label };
        }
    }

    /** A device a plug-in registers. */
    static class Device extends Provider implements IIdentifiableObject {
        Device(String id) {
            super(id, Color.ORANGE);
        }

        public String getPrimaryIdentifier() {
            return name;
        }

        /**
         * A second identifier, so the object can be opened by "alias of <id>" and is still found
         * by its primary id.
         */
        public String[] getSecondaryIdentifiers() {
            return new String[] { "alias of " + name };
        }
    }

    /**
     * Calls window() first so the touch window exists and has been set as DBHelper's window
     * manager before it is fetched.
     */
    static IWindowManager manager() {
        window();
        return DBHelper.getDefault().getWindowManager();
    }

    /**
     * Returns openEditor's answer from the event dispatch thread; the tests expect true when a
     * source is opened or activated and false when nothing can open it.
     */
    static boolean open(Object source) {
        return edt(() -> manager().openEditor(source));
    }

    /**
     * Every editor area under the content area, shown or not, so the list's size is the number of
     * open editors.
     */
    static List<TouchEditorArea> editors() {
        return edt(() -> find(window().getContentArea(), TouchEditorArea.class, e -> true));
    }

    /**
     * The editor component of the first editor area that is showing, or null when none shows.
     */
    static Component shownEditor() {
        return edt(() -> find(window().getContentArea(), TouchEditorArea.class, Component::isShowing).stream()
                .map(TouchEditorArea::getEditorComponent).findFirst().orElse(null));
    }

    /**
     * Writes the file into the plug-in's state location, replacing any earlier content under that
     * name.
     */
    static File gridFile(String name, String content) throws Exception {
        File file = new File(Activator.getDefault().getStateLocation().toFile(), name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    static File thumbnails() {
        return new File(IOUtils.getGlobalPluginFileStore("thumbnails/", Activator.getDefault()).toURI());
    }

    /** The Tab Switch items: the render of each open editor. */
    @SuppressWarnings("unchecked")
    static List<ItemRender<Component>> tabSwitchItems(JComponent tabSwitch) {
        // The cast per item is unchecked because find matches the raw ItemRender class.
        return edt(() -> find(tabSwitch, ItemRender.class, r -> true).stream().map(r -> (ItemRender<Component>) r)
                .collect(Collectors.toList()));
    }

    /** The background of each Tab Switch item's render. */
    static List<Color> tabSwitchBackgrounds(JComponent tabSwitch) {
        return edt(() -> tabSwitchItems(tabSwitch).stream().map(Component::getBackground).collect(Collectors.toList()));
    }

    @After
    public void closeEditors() {
        // Runs after each test so that the next test starts with no editors open in the shared
        // window.
        edt(() -> window().getContentArea().closeAllTabs(false));
    }

    @Test
    public void editorsOpenForAProviderAFileAndAnIdentifiableObject() throws Exception {
        Provider provider = new Provider("Provider", Color.CYAN);
        assertTrue(open(provider));
        assertEquals("Provider", shownEditor().getName());
        assertEquals("Provider (touch)", ((JLabel) shownEditor()).getText());

        File grid = gridFile("open.grid", "a,b\nc,d\n");
        assertTrue(open(grid));
        assertTrue(shownEditor() instanceof GridPanel);
        // Row 1, column 1 of "a,b\nc,d\n" is the second cell of the second line, "d".
        assertEquals("d", edt(() -> find((Container) shownEditor(), JTable.class, t -> true).get(0).getValueAt(1, 1)));

        Device device = new Device("device-1");
        IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().addIdentifiableObject(device);
        // The device is opened by its secondary identifier, yet it is shown and later found by its
        // primary one, "device-1".
        assertTrue(open("alias of device-1"));
        assertEquals("device-1", shownEditor().getName());
        assertTrue(manager().hasEditorFor(provider) && manager().hasEditorFor(grid) && manager().hasEditorFor("device-1"));
        assertEquals(3, editors().size());
    }

    @Test
    public void theOnScreenKeyboardTypesIntoTheFieldThatHasTheFocus() throws Exception {
        open(gridFile("keys.grid", "a\n"));
        JTable table = edt(() -> find((Container) shownEditor(), JTable.class, t -> true).get(0));
        // Bringing the frame to the front and starting a cell edit puts the focus in the table's
        // editor field, which calls up the shared keyboard.
        edt(() -> {
            TouchWindowTest.frame().toFront();
            table.editCellAt(0, 0);
            table.getEditorComponent().requestFocus();
        });
        // Focus changes arrive later, so the test waits for a showing SharedKeyboard among the
        // frame's owned windows.
        settle("the keyboard", () -> Arrays.stream(TouchWindowTest.frame().getOwnedWindows())
                .anyMatch(w -> w instanceof SharedKeyboard && w.isShowing()));
        Window keyboard = edt(() -> Arrays.stream(TouchWindowTest.frame().getOwnedWindows())
                .filter(w -> w instanceof SharedKeyboard).findFirst().get());
        // Key buttons are named "key " plus their label; pressing "b" adds it to the cell's "a",
        // which gives "ab".
        edt(() -> find(keyboard, JButton.class, b -> "key b".equals(b.getName())).get(0).doClick());
        assertEquals("ab", edt(() -> ((JTextField) table.getEditorComponent()).getText()));
        edt(() -> find(keyboard, JButton.class, b -> "key Hide".equals(b.getName())).get(0).doClick());
        assertFalse(keyboard.isVisible());

        // a window that is closed lets go of the keyboard; shown again, it takes it up again
        KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // The number of focus-owner listeners is counted before install(), so the test can see one
        // added when the frame shows and none left after it is disposed.
        int listeners = focus.getPropertyChangeListeners("permanentFocusOwner").length;
        JFrame other = edt(() -> {
            JFrame frame = new JFrame();
            frame.add(new JTextField(8));
            frame.pack();
            frame.setVisible(true);
            SharedKeyboard.install(frame.getContentPane());
            return frame;
        });
        edt(() -> other.dispose());
        assertEquals(listeners, focus.getPropertyChangeListeners("permanentFocusOwner").length);
        edt(() -> other.setVisible(true));
        assertEquals(listeners + 1, focus.getPropertyChangeListeners("permanentFocusOwner").length);
        // Disposes the extra frame so it doesn't stay open for later tests.
        edt(() -> other.dispose());
    }

    @Test
    public void anOpenSourceIsActivatedNotOpenedTwice() {
        Provider first = new Provider("First", Color.RED);
        open(first);
        open(new Provider("Second", Color.GREEN));
        // The first provider is opened again: its editor comes to the front and no third area is
        // created.
        assertTrue(open(first));
        assertEquals(2, editors().size());
        assertEquals("First", shownEditor().getName());
    }

    @Test
    public void theLeastRecentlyUsedEditorClosesPastTheLimitWithItsThumbnail() {
        Provider oldest = new Provider("Oldest", Color.BLUE);
        open(oldest);
        openDrawer("Tab Switch"); // leaving the editor takes its screenshot
        // The thumbnail path exists only after the editor has been left, which is why the drawer
        // is opened first.
        String thumbnail = edt(() -> editors().get(0).getThumbnailPath());
        assertNotNull(thumbnail);
        assertTrue(new File(thumbnail).exists());
        // EDITOR_LIMIT more providers bring the total opened to the limit plus one, so the oldest,
        // least recently used one must go, and its thumbnail file with it.
        for (int i = 1; i <= TouchContentArea.EDITOR_LIMIT; i++) {
            open(new Provider("Editor " + i, Color.GRAY));
        }
        assertEquals(TouchContentArea.EDITOR_LIMIT, editors().size());
        assertFalse(manager().hasEditorFor(oldest));
        assertFalse(new File(thumbnail).exists());
    }

    @Test
    public void anIdentifierWaitsInAPlaceholderUntilItsObjectIsRegistered() {
        // No object is registered as "device-2" yet, but the open still succeeds and shows a
        // placeholder.
        assertTrue(open("device-2"));
        assertTrue(shownEditor() instanceof TouchPlaceholderPanel);
        IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().addIdentifiableObject(new Device("device-2"));
        // The placeholder is replaced after registration rather than in the same call, so the test
        // waits for the label.
        settle("the device's editor", () -> shownEditor() instanceof JLabel);
        assertEquals("device-2 (touch)", ((JLabel) shownEditor()).getText());
    }

    @Test
    public void aFileThatNoHandlerOpensGivesFalse() throws Exception {
        // A ".txt" file finds no handler and a grid file that doesn't exist cannot open, so both
        // give false and no area is created.
        assertFalse(open(gridFile("notes.txt", "not a grid")));
        assertFalse(open(new File(Activator.getDefault().getStateLocation().toFile(), "missing.grid")));
        assertEquals(0, editors().size());
    }

    @Test
    public void aDirtyGridPanelIsSavedWhenItsEditorCloses() throws Exception {
        File grid = gridFile("dirty.grid", "1,2\n3,4\n");
        open(grid);
        GridPanel panel = (GridPanel) shownEditor();
        // Cell (0, 1) holds "2" in "1,2\n3,4\n", so after the edit the file should read
        // "1,5\n3,4\n".
        edt(() -> find(panel, JTable.class, t -> true).get(0).setValueAt("5", 0, 1));
        assertTrue(panel.isDirty());
        assertTrue(edt(() -> manager().closeEditor(panel)));
        assertEquals("1,5\n3,4\n", Files.readString(grid.toPath()));
        assertFalse(manager().hasEditorFor(grid));

        // a file that can no longer be written: the user is told
        open(grid);
        GridPanel again = (GridPanel) shownEditor();
        edt(() -> find(again, JTable.class, t -> true).get(0).setValueAt("6", 0, 1));
        // A directory now stands at the file's path, so saving on close must fail.
        Files.delete(grid.toPath());
        assertTrue(grid.mkdir());
        // Closing goes through invokeLater because the modal "Save Failed" dialog would block a
        // synchronous call on the event dispatch thread.
        SwingUtilities.invokeLater(() -> manager().closeEditor(again));
        WalkaboutTest.waitFor("the failure", () -> TouchWindowTest.dialog() != null);
        JDialog dialog = TouchWindowTest.dialog();
        assertEquals("Save Failed", dialog.getTitle());
        edt(() -> find(dialog.getContentPane(), JButton.class, b -> "OK".equals(b.getText())).get(0).doClick());
        settle("the editor to close", () -> !manager().hasEditorFor(grid));
        // Removes the directory so gridFile can write a file of this name again.
        assertTrue(grid.delete());
    }

    @Test
    public void tabSwitchShowsEachEditorsScreenshotSelectsAndClosesThem() {
        open(new Provider("Red", Color.RED));
        open(new Provider("Green", Color.GREEN));
        edt(() -> TouchWindowTest.frame().toFront());
        JComponent tabSwitch = openDrawer("Tab Switch");
        List<ItemRender<Component>> items = tabSwitchItems(tabSwitch);
        // Items follow the order in which the editors were opened.
        assertEquals(List.of("Red", "Green"), items.stream().map(r -> r.getObject().getName()).collect(Collectors.toList()));
        // the editor shown last (Green) has its screenshot as the picture of its item
        Icon picture = (Icon) ((JComponent) items.get(1).getParent().getComponent(1)).getClientProperty("bgImage");
        BufferedImage image = new BufferedImage(picture.getIconWidth(), picture.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        picture.paintIcon(null, image.getGraphics(), 0, 0);
        assertEquals(Color.GREEN.getRGB(), image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
        Color panel = ControlFormatter.getDefault().parseColor("#panelbg");
        Color selected = ControlFormatter.getDefault().parseColor("#selectbg");
        // Items not selected take the panel background, and the current editor's item takes the
        // selection background.
        assertEquals("the current editor is marked", List.of(panel, selected), tabSwitchBackgrounds(tabSwitch));

        // A left press 5 pixels in is a primary click, which shows that editor.
        press(items.get(0), 5, 1, false);
        assertEquals("Red", shownEditor().getName());
        openDrawer("Tab Switch");
        assertEquals(List.of(selected, panel), tabSwitchBackgrounds(tabSwitch));
        ItemRender<Component> red = tabSwitchItems(tabSwitch).get(0);
        // A press 2 pixels from the item's right end is a context click, and here it closes the
        // Red editor so only Green remains.
        press(red, edt(() -> red.getWidth()) - 2, 1, false);
        assertEquals(List.of("Green"), tabSwitchItems(tabSwitch).stream().map(r -> r.getObject().getName()).collect(Collectors.toList()));
        assertEquals(1, editors().size());
    }

    /**
     * Reads touch-window.xml from the plug-in's global file store and parses it;
     * try-with-resources closes the reader.
     */
    static XMLMemento savedState() throws Exception {
        try (InputStreamReader reader = new InputStreamReader(IOUtils.openInputStreamSafe(
                IOUtils.getGlobalPluginFileStore("touch-window.xml", Activator.getDefault())))) {
            return XMLMemento.createReadRoot(reader);
        }
    }

    @Test
    public void theWindowStateIsSavedOnChangesAndRestoredWithoutUnreferencedThumbnails() throws Exception {
        File grid = gridFile("state.grid", "x\n");
        // "device-3" is never registered, so it stays a placeholder but is still saved as an
        // identifiable editor.
        open("device-3");
        open(grid);
        XMLMemento state = savedState();
        List<String> saved = new ArrayList<String>();
        for (var editor : state.getChildren("editor")) {
            saved.add(editor.getString("type") + " " + editor.getString("value"));
        }
        // Sorted because the saved order is not checked; "file …" sorts before "identifiable …".
        assertEquals(List.of("file " + grid.getAbsolutePath(), "identifiable device-3"), saved.stream().sorted().collect(Collectors.toList()));
        // The grid was opened last and is the one shown, so it is saved as the selected type.
        assertEquals("file", state.getString("selectedtype"));
        assertTrue(state.getBoolean("navigation"));

        // A thumbnail file that the state does not name; restoring must delete it.
        File stale = new File(thumbnails(), "thumb-5.png");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] { 1 });
        TouchContentArea area = window().getContentArea();
        // Closes everything first so that restoreState, rather than the earlier opens, brings the
        // editors back.
        edt(() -> area.closeAllTabs(false));
        edt(() -> area.restoreState(state));
        assertTrue(manager().hasEditorFor(grid) && manager().hasEditorFor("device-3"));
        assertTrue(shownEditor() instanceof GridPanel);
        assertFalse(stale.exists());
    }

    @Test
    public void stateNamingAMissingFileIsRestoredWithoutIt() throws Exception {
        File grid = gridFile("kept.grid", "y\n");
        XMLMemento state = XMLMemento.createWriteRoot("touchwindow");
        // The second path has ".gone" added and doesn't exist, so only the first of the two
        // editors can be restored.
        for (String path : new String[] { grid.getAbsolutePath(), grid.getAbsolutePath() + ".gone" }) {
            var editor = state.createChild("editor");
            editor.putString("type", "file");
            editor.putString("value", path);
        }
        edt(() -> window().getContentArea().restoreState(state));
        assertEquals(1, editors().size());
        assertTrue(manager().hasEditorFor(grid));
    }

    @Test
    public void theLoaderPanelCoversTheEditorWhileItLoads() {
        open(new Provider("Loading", Color.YELLOW));
        Component editor = shownEditor();
        ILoaderPanel loader = ((TouchWorkbenchWindow) manager()).createLoaderPanel();
        // The token returned identifies this load; the panel is added as the first child of the
        // editor's ancestor marked "EDITOR_ROOT" and sized to cover it.
        Object token = edt(() -> loader.initForPanel((JComponent) editor, true));
        assertNotNull(token);
        TouchLoaderPanel panel = (TouchLoaderPanel) loader;
        Container root = edt(() -> panel.getParent());
        assertEquals(Boolean.TRUE, ((JComponent) root).getClientProperty("EDITOR_ROOT"));
        // Index 0 is painted on top in Swing, so the panel lies over the editor.
        assertEquals(panel, edt(() -> root.getComponent(0)));
        assertEquals(edt(() -> root.getSize()), edt(() -> panel.getSize()));

        edt(() -> loader.showLoadProgress("Reading"));
        JProgressBar progress = edt(() -> find(panel, JProgressBar.class, p -> true).get(0));
        assertEquals("Reading", progress.getString());
        assertTrue(loader.isPanelVisible());

        // A token that initForPanel did not return leaves the panel up; only the load's own token
        // removes it.
        edt(() -> loader.loadComplete(new Object())); // another load's token
        assertTrue(loader.isPanelVisible());
        edt(() -> loader.loadComplete(token));
        assertFalse(loader.isPanelVisible());
        // Once complete, the panel is gone from the tree and the editor under it shows again.
        assertEquals(null, edt(() -> panel.getParent()));
        assertTrue(edt(() -> editor.isShowing()));
        assertTrue(JPanel.class.isInstance(panel));

        // an editor that scrolls itself has an editor root too
        open(new Provider("Scrolls", Color.PINK) {
            public Component[] createContents(Element editor) {
                Component[] contents = super.createContents(editor);
                ((JComponent) contents[0]).putClientProperty("SelfScroll", Boolean.TRUE);
                return contents;
            }
        });
        JComponent scrolls = (JComponent) shownEditor();
        assertNotNull(edt(() -> ((TouchWorkbenchWindow) manager()).createLoaderPanel().initForPanel(scrolls, true)));
    }
}
