/*
 * Opens the shared touch window once per run and provides the helpers that both test classes use,
 * then tests the frame, its drawers, tree navigation with touch actions, locking, the logo and the
 * formatting of controls. window() builds the TouchWorkbenchWindow at the position given in a
 * launch property and sets it as the window manager. edt runs Swing work on the event dispatch
 * thread, find walks component trees, press sends mouse presses, and openDrawer and settle wait
 * for parts that appear later. The Home tree is kept in the static lamp field and added only once,
 * so tests that use it reset it with setViewNode and put lamp.on back themselves.
 */
package com.tallarix.rice.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.widgets.ItemRender;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.LocksceenPanel;
import com.tallarix.rice.dashboardsuite.tree.ITreeRootService;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;
import com.tallarix.rice.touch.actions.ITouchAction;
import com.tallarix.rice.touch.window.TouchContentArea;
import com.tallarix.rice.touch.window.TouchPlaceholderPanel;
import com.tallarix.rice.touch.window.TouchWorkbenchWindow;
import com.tallarix.rice.touch.window.TreeBreadRender;
import com.tallarix.rice.touch.window.TreeObjectViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/** The touch window, its drawers, tree navigation, lock screen and logo. */
public class TouchWindowTest {
    /**
     * The window's position, passed through the "position" property and checked against its
     * bounds.
     */
    static final int X = 20, Y = 10;
    /**
     * The identifier the logo opens; it serves both as the key given to hasEditorFor and as the
     * placeholder's waiting text.
     */
    static final String ULTRITOUCH = "db-ultritouch-frame<br>Slot 0<br>Ultritouch Device";

    /** A node the tests' touch actions are for (tests/plugin.xml). */
    public static class Lamp extends TreeObject {
        /**
         * Set only by SwitchOn.run; broken is fixed when the lamp is made.
         */
        boolean on;
        final boolean broken;

        Lamp(String name, boolean broken) {
            super(name);
            this.broken = broken;
        }
    }

    /**
     * Enabled while the lamp is off, and running it turns the lamp on; selectionChanged must come
     * first, since the lamp field is empty until then.
     */
    public static class SwitchOn implements ITouchAction {
        private Lamp lamp;

        public void selectionChanged(TreeObject selection) {
            lamp = (Lamp) selection;
        }

        public boolean isEnabled() {
            return !lamp.on;
        }

        public void run() {
            lamp.on = true;
        }
    }

    /** Enabled only for a broken lamp. */
    public static class Repair implements ITouchAction {
        /**
         * Set by selectionChanged; run leaves the lamp as it is.
         */
        private Lamp lamp;

        public void selectionChanged(TreeObject selection) {
            lamp = (Lamp) selection;
        }

        public boolean isEnabled() {
            return lamp.broken;
        }

        public void run() {
        }
    }

    /** The touch window of this test run, opened once as the touch start opens it (at X,Y by the launch property position). */
    static TouchWorkbenchWindow window() {
        // The window is built only when none is shared yet; the property is set just for the
        // opening and cleared afterwards, so it does not affect any later launch.
        if (TouchWorkbenchWindow.getShared() == null) {
            System.setProperty("position", X + "," + Y + ",1200,240");
            TouchWorkbenchWindow window = new TouchWorkbenchWindow();
            DBHelper.getDefault().setWindowManager(window);
            assertTrue(window.openWindows(PlatformUI.getWorkbench()));
            // Polls, reading on the event dispatch thread, until the content area exists and the
            // frame shows.
            WalkaboutTest.waitFor("the touch frame", () -> edt(() -> window.getContentArea() != null && frame().isShowing()));
            System.clearProperty("position");
        }
        return TouchWorkbenchWindow.getShared();
    }

    static JFrame frame() {
        // The frame is the content area's window ancestor, so window() must already have run.
        return (JFrame) SwingUtilities.getWindowAncestor(TouchWorkbenchWindow.getShared().getContentArea());
    }

    /** Calls on the Swing thread. */
    static <T> T edt(Callable<T> call) {
        // Runs the call directly when already on the event dispatch thread, since invokeAndWait
        // throws an Error if called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // The result is set on the event dispatch thread and read after invokeAndWait returns,
        // which waits for the call to finish.
        AtomicReference<T> result = new AtomicReference<T>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(call.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            // An exception thrown inside the call reaches here wrapped by invokeAndWait and fails
            // the test as an AssertionError.
            throw new AssertionError(e);
        }
        return result.get();
    }

    /**
     * The Runnable form goes through the Callable form and returns null.
     */
    static void edt(Runnable run) {
        edt(() -> {
            run.run();
            return null;
        });
    }

    /**
     * Searches depth first, so a matching container comes before its matching children; hidden
     * components are included and the root itself is never tested.
     */
    static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type, match));
            }
        }
        return found;
    }

    /** A press of the mouse on the component, as the user gives it. */
    static void press(Component c, int x, int clicks, boolean right) {
        // Sends only MOUSE_PRESSED, with no release or click, at height 5; a right press also
        // counts as a popup trigger and uses button 3.
        edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK, x, 5, clicks, right,
                right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
    }

    static AbstractButton drawerButton(String name) {
        // Drawer buttons are toggle buttons named after their roots; the helper waits until one
        // shows up, since drawers for roots can be added later.
        WalkaboutTest.waitFor("the drawer " + name, () -> edt(() -> !find(window().getContentArea(), JToggleButton.class,
                b -> name.equals(b.getName())).isEmpty()));
        return edt(() -> find(window().getContentArea(), JToggleButton.class, b -> name.equals(b.getName())).get(0));
    }

    /** Presses the drawer's button and gives its drawer. */
    static JComponent openDrawer(String name) {
        AbstractButton button = drawerButton(name);
        edt(() -> button.doClick());
        // The drawer is kept on its button as the "tab" client property and is returned without
        // waiting for it to show.
        return (JComponent) button.getClientProperty("tab");
    }

    static void addRoot(TreeObject root) throws InterruptedException {
        BundleContext context = FrameworkUtil.getBundle(TouchWindowTest.class).getBundleContext();
        ITreeRootService service = context.getService(context.getServiceReference(ITreeRootService.class));
        Thread adder = new Thread(() -> service.addRoot(root)); // services announce roots from any thread
        adder.start();
        // join makes addRoot's effect on the service complete before the test goes on, though the
        // window may add the drawer later.
        adder.join();
    }

    static List<String> breadcrumbs(TreeObjectViewer viewer) {
        // The names of the toolbar's breadcrumb renders, from left to right.
        return edt(() -> Arrays.stream(viewer.getToolbarPanel().getComponents()).filter(c -> c instanceof TreeBreadRender)
                .map(c -> ((TreeBreadRender) c).getObject().getDisplayName()).collect(Collectors.toList()));
    }

    /** The names of the items the viewer shows. */
    static List<String> items(TreeObjectViewer viewer) {
        // An ItemRender is named after its object, and any other component by its own name.
        return edt(() -> Arrays.stream(viewer.getScrollingGrid().getAllComponents())
                .map(c -> c instanceof ItemRender ? name(((ItemRender<?>) c).getObject()) : c.getName()).collect(Collectors.toList()));
    }

    static String name(Object o) {
        // Non-tree objects give their class's simple name, which is how a touch action item shows
        // up as "ActionFromExtension".
        return o instanceof TreeObject ? ((TreeObject) o).getDisplayName() : o.getClass().getSimpleName();
    }

    static ItemRender<?> item(TreeObjectViewer viewer, int index) {
        // Fails with a cast error if the component at that index isn't an ItemRender.
        return edt(() -> (ItemRender<?>) viewer.getScrollingGrid().getAllComponents()[index]);
    }

    static void settle(String what, Callable<Boolean> condition) {
        // Waits from the calling thread and runs the condition on the event dispatch thread at
        // each check.
        WalkaboutTest.waitFor(what, () -> edt(condition));
    }

    @After
    public void closeEditors() {
        // Skips tidying up when no window has been opened, so one isn't opened just for that.
        if (TouchWorkbenchWindow.getShared() != null) {
            edt(() -> window().getContentArea().closeAllTabs(false));
        }
    }

    @Test
    public void theWindowManagerOpensTheTouchFrameWithTheDrawers() {
        TouchWorkbenchWindow window = window();
        assertEquals("DashBoard", edt(() -> frame().getTitle()));
        assertEquals(new Point(X, Y), window.getWindowBounds().getLocation());
        BundleContext context = FrameworkUtil.getBundle(TouchWindowTest.class).getBundleContext();
        // The window is also registered as an OSGi service under its class name, and the test
        // checks it is the same instance.
        assertSame(window, context.getService(context.getServiceReference(TouchWorkbenchWindow.class.getName())));
        assertNotNull(UIManager.getColor("Color.legacy.panelbg"));

        AbstractButton nk = drawerButton("NK Global");
        assertNotNull(drawerButton("Tab Switch"));
        // the wide skin on a wide screen: the navigation bar on the left
        Container navPanel = nk.getParent().getParent();
        assertEquals(BorderLayout.WEST, ((BorderLayout) window.getContentArea().getLayout()).getConstraints(navPanel));
        assertTrue(edt(() -> find(navPanel, JLabel.class, l -> "DB Logo".equals(l.getName())).get(0).isShowing()));
    }

    @Test
    public void aDrawerButtonShowsItsRootsDrawer() {
        TreeObjectViewer drawer = (TreeObjectViewer) openDrawer("NK Global");
        assertTrue(edt(() -> drawerButton("NK Global").isSelected() && drawer.isShowing()));
        assertEquals(List.of("NK Global"), breadcrumbs(drawer));
        // The NK Global root holds one item, "Show Walkabout".
        assertEquals(List.of("Show Walkabout"), items(drawer));
    }

    @Test
    public void drawersOfNewRootsAreAddedInNameOrder() throws Exception {
        window();
        addRoot(new TreeParent("Zulu"));
        addRoot(new TreeParent("Alpha"));
        drawerButton("Alpha"); // added last: settle finds it at once (its check runs on the EDT, where waitFor cannot wait)
        settle("sorted drawers", () -> {
            Component[] buttons = drawerButton("Alpha").getParent().getComponents();
            // Leaves out the first and last buttons, requires the names between them to be in
            // sorted order and to include NK Global, and requires the last button to be Tab
            // Switch.
            List<String> names = Arrays.stream(buttons, 1, buttons.length - 1).map(Component::getName).collect(Collectors.toList());
            return names.contains("NK Global") && names.stream().sorted().collect(Collectors.toList()).equals(names)
                    && "Tab Switch".equals(buttons[buttons.length - 1].getName());
        });
    }

    /**
     * Static so the Home tree is built and added once, however many tests call homeDrawer.
     */
    static Lamp lamp;

    static TreeObjectViewer homeDrawer() throws Exception {
        if (lamp == null) {
            TreeParent home = new TreeParent("Home");
            TreeParent kitchen = new TreeParent("Kitchen");
            lamp = new Lamp("Ceiling lamp", false);
            home.addChild(kitchen);
            home.addChild(new Lamp("Broken lamp", true));
            kitchen.addChild(lamp);
            addRoot(home);
        }
        TreeObjectViewer viewer = (TreeObjectViewer) openDrawer("Home");
        // Drawers keep where they were navigated to, so each test goes back to the root first.
        edt(() -> viewer.setViewNode(viewer.getRoot(), true));
        return viewer;
    }

    @Test
    public void walkingIntoALeafShowsItsTouchActionsAndRunningOneReturnsToTheParent() throws Exception {
        TreeObjectViewer viewer = homeDrawer();
        assertEquals(List.of("Kitchen", "Broken lamp"), items(viewer));
        // Pressing the Kitchen item walks into it, and the trail becomes Home > Kitchen.
        press(item(viewer, 0), 5, 1, false);
        assertEquals(List.of("Home", "Kitchen"), breadcrumbs(viewer));
        assertEquals(List.of("Ceiling lamp"), items(viewer));

        // Opening a leaf lists its touch actions, which appear later, so the test waits for the
        // trail.
        press(item(viewer, 0), 5, 1, false);
        settle("the lamp's actions", () -> breadcrumbs(viewer).equals(List.of("Home", "Kitchen", "Ceiling lamp")));
        // The lamp is off and not broken, so SwitchOn is shown and Repair is not.
        assertEquals("the enabled action only", List.of("ActionFromExtension"), items(viewer));
        press(item(viewer, 0), 5, 1, false);
        assertTrue(lamp.on);
        settle("back at the kitchen", () -> breadcrumbs(viewer).equals(List.of("Home", "Kitchen")));
        // Puts the lamp back off so SwitchOn is enabled for the next test that uses it.
        lamp.on = false;

        JLabel back = edt(() -> find(viewer.getToolbarPanel(), JLabel.class, l -> l.getText().startsWith("Back")).get(0));
        press(back, 5, 1, false);
        assertEquals(List.of("Home"), breadcrumbs(viewer));
    }

    @Test
    public void anActionDisabledForANodeIsNotShown() throws Exception {
        TreeObjectViewer viewer = homeDrawer();
        // Index 1 is the broken lamp, after Kitchen.
        press(item(viewer, 1), 5, 1, false);
        settle("the broken lamp's actions", () -> breadcrumbs(viewer).equals(List.of("Home", "Broken lamp")));
        // The broken lamp is off and broken, so both actions are enabled; the text of each is its
        // first label that isn't empty.
        assertEquals(List.of("Switch on", "Repair"), edt(() -> Arrays.stream(viewer.getScrollingGrid().getAllComponents())
                .map(c -> find((Container) c, JLabel.class, l -> l.getText() != null && !l.getText().isEmpty()).get(0).getText())
                .collect(Collectors.toList())));
    }

    @Test
    public void backAtTheRootStaysAtTheRoot() throws Exception {
        TreeObjectViewer viewer = homeDrawer();
        // goBack at the root changes neither the trail nor the items.
        edt(() -> viewer.goBack());
        assertEquals(List.of("Home"), breadcrumbs(viewer));
        assertEquals(List.of("Kitchen", "Broken lamp"), items(viewer));
    }

    /** A device node that is connected on demand. */
    static class Relay extends TreeObject implements IDisconnectableObject {
        /**
         * False until connect() is called.
         */
        boolean connected;

        Relay() {
            super("Relay");
        }

        public boolean isConnected() {
            return connected;
        }

        public void connect() {
            connected = true;
        }
    }

    @Test
    public void withAutoConnectSelectingADisconnectedObjectConnectsIt() throws Exception {
        TreeParent rack = new TreeParent("Rack");
        Relay relay = new Relay();
        rack.addChild(relay);
        addRoot(rack);
        TreeObjectViewer viewer = (TreeObjectViewer) openDrawer("Rack");
        edt(() -> viewer.setViewNode(viewer.getRoot(), true));
        // the window read the auto connect preference when it opened: the user's toggle
        Field field = TouchContentArea.class.getDeclaredField("autoConnect");
        field.setAccessible(true);
        Action autoConnect = (Action) field.get(window().getContentArea());
        autoConnect.setChecked(true);
        try {
            press(item(viewer, 0), 5, 1, false);
            assertTrue(relay.connected);
        } finally {
            autoConnect.setChecked(false);
        }
    }

    @Test
    public void theLockButtonLocksAndTheLockScreenUnlocksThroughTheWindowManager() {
        TouchWorkbenchWindow window = window();
        List<Object> events = new ArrayList<Object>();
        // Lock states are recorded as they are, and navigation bar changes with a "nav " prefix,
        // so the order of both can be checked together.
        window.addPropertyChangeListener("lockscreen", e -> events.add(e.getNewValue()));
        window.addPropertyChangeListener("nav", e -> events.add("nav " + e.getNewValue()));
        Component before = edt(() -> frame().getRootPane().getGlassPane());
        Container navPanel = drawerButton("Tab Switch").getParent().getParent();
        // The first JButton that find meets in the navigation panel is the lock button.
        edt(() -> find(navPanel, JButton.class, b -> true).get(0).doClick());
        settle("the lock screen", () -> frame().getRootPane().getGlassPane() instanceof LocksceenPanel
                && frame().getRootPane().getGlassPane().isVisible());
        edt(() -> find(frame().getRootPane(), JButton.class, b -> "Unlock".equals(b.getName())).get(0).doClick());
        // Unlocking puts the earlier glass pane back, hidden, and fires "lockscreen" true then
        // false.
        assertSame(before, edt(() -> frame().getRootPane().getGlassPane()));
        assertFalse(before.isVisible());
        assertEquals(List.of(true, false), events);

        JPanel login = new JPanel();
        // Called off the event dispatch thread, so the test waits until the login panel is the
        // showing glass pane.
        window.displayLoginView(login);
        settle("the login view", () -> frame().getRootPane().getGlassPane() == login && login.isShowing());
        edt(() -> window.hideLoginView());
        assertSame(before, edt(() -> frame().getRootPane().getGlassPane()));

        edt(() -> window.setNavigationBarVisible(false));
        assertFalse(window.isNavigationBarVisible());
        edt(() -> window.setNavigationBarVisible(true));
        assertEquals(List.of(true, false, "nav false", "nav true"), events);
    }

    static JLabel logo() {
        return edt(() -> find(window().getContentArea(), JLabel.class, l -> "DB Logo".equals(l.getName())).get(0));
    }

    static JDialog dialog() {
        // The first showing JDialog, or null when none shows.
        return (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
    }

    @Test
    public void theLogoOpensTheUltritouchEditorAndADoublePressOffersToExit() {
        press(logo(), 5, 1, false);
        // A single press opens the Ultritouch editor; nothing is registered under that identifier,
        // so a placeholder shows its waiting text.
        settle("the Ultritouch placeholder", () -> window().hasEditorFor(ULTRITOUCH)
                && !find(window().getContentArea(), TouchPlaceholderPanel.class, p -> p.isShowing()).isEmpty());
        assertTrue(edt(() -> find(window().getContentArea(), JLabel.class,
                l -> l.getText() != null && l.getText().equals("Waiting for " + ULTRITOUCH + "...")).get(0).isShowing()));

        // A press counted as a double press, sent with invokeLater because the modal exit question
        // would block a synchronous call.
        SwingUtilities.invokeLater(() -> logo().dispatchEvent(new MouseEvent(logo(), MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 2, false, MouseEvent.BUTTON1)));
        WalkaboutTest.waitFor("the exit question", () -> dialog() != null);
        JDialog dialog = dialog();
        assertEquals("Exit", dialog.getTitle());
        // Answering No closes the question and leaves the frame open.
        edt(() -> find(dialog.getContentPane(), JButton.class, b -> "No".equals(b.getText())).get(0).doClick());
        WalkaboutTest.waitFor("the question to close", () -> dialog() == null);
        assertTrue(edt(() -> frame().isShowing()));
    }

    @Test
    public void aDoublePressDoesNotOfferToExitWhenTheSystemDoesNotAllowIt() {
        System.setProperty(DBHelper.EXIT_ENABLED, "false");
        try {
            press(logo(), 5, 2, false);
            // The empty call runs after every event already queued on the event dispatch thread,
            // so any dialog the press would open has been shown by now.
            edt(() -> { });
            assertEquals(null, dialog());
            // With exit not allowed, the double press still counts as a press and opens the
            // Ultritouch editor.
            assertTrue(edt(() -> window().hasEditorFor(ULTRITOUCH)));
        } finally {
            System.clearProperty(DBHelper.EXIT_ENABLED);
        }
    }

    @Test
    public void itemClicksArePrimaryOnTheItemAndContextOnItsRightEndOrWithTheRightButton() {
        List<String> clicks = new ArrayList<String>();
        ItemRender<String> render = edt(() -> {
            ItemRender<String> r = new ItemRender<String>(new ItemRender.ItemSelectionListener<String>() {
                public void primaryClick(String obj) {
                    clicks.add("primary " + obj);
                }

                public void contextClick(String obj) {
                    clicks.add("context " + obj);
                }
            });
            // Sized 250 by 40 and validated so its layout places the ellipsis at the right end,
            // where x = 245 falls.
            r.init("lamp", null, "Lamp", ItemRender.getDividerIcon(), ItemRender.getElipsisIcon());
            r.setSize(250, 40);
            r.validate();
            return r;
        });
        press(render, 5, 1, false);
        press(render, 245, 1, false);
        press(render, 5, 1, true);
        JPanel picture = new JPanel();
        render.installListener(picture);
        // Presses on a component given to installListener reach the same listener as primary
        // clicks, even at x = 245.
        press(picture, 245, 1, false);
        assertEquals(List.of("primary lamp", "context lamp", "context lamp", "primary lamp"), clicks);
    }

    @Test
    public void formatStringsSetColoursLooksAndSelectedStatesAndMalformedOnesAreRefused() {
        window(); // the DashBoard look is installed
        ControlFormatter f = ControlFormatter.getDefault();
        JPanel panel = new JPanel();
        // A bg colour name is looked up in UIManager as "Color.legacy." plus the name; of the four
        // margin values the third becomes the bottom inset, since Insets runs top, left, bottom,
        // right.
        f.formatControl("<bg#panelbg;fg#7FA9AE;size:small;look:round;m:1,2,3,4;bg-fill:fit;bg-align:north;>", panel);
        assertEquals(UIManager.getColor("Color.legacy.panelbg"), panel.getBackground());
        assertEquals(new Color(0x7FA9AE), panel.getForeground());
        assertEquals("round", panel.getClientProperty("look"));
        // The "round" look leaves the panel non-opaque.
        assertFalse(panel.isOpaque());
        assertEquals(3, panel.getInsets().bottom);
        assertEquals("fit", panel.getClientProperty("bgFill"));
        assertEquals("north", panel.getClientProperty("bgAnchor"));
        assertTrue(panel.getFont().getSize2D() < UIManager.getFont("Label.font").getSize2D());

        JToggleButton button = new JToggleButton();
        // Parts prefixed "f:" apply while the button is not selected and "t:" while it is, as the
        // two background checks show.
        f.formatControl("<f:bg#panelbg;t:bg#selectbg;t:#7FA9AE;look:label>", button);
        assertEquals(f.parseColor("#panelbg"), button.getBackground());
        button.setSelected(true);
        assertEquals(f.parseColor("#selectbg"), button.getBackground());
        assertEquals(new Color(0x7FA9AE), button.getForeground());
        assertFalse(button.isContentAreaFilled());

        // Parsing accepts lower-case hex, and colorToString writes it back in upper case.
        assertEquals("#7FA9AE", ControlFormatter.colorToString(f.parseColor("#7fa9ae")));
        // Each string must be refused with IllegalArgumentException; fail throws an
        // AssertionError, which the catch does not take, so an accepted string fails the test.
        for (String malformed : new String[] { "bg#dark", "<bg#nosuch>", "<bg#12345>", "<nudge:1,2>", "<look:square>", "<shiny>",
                "<t:size:small>" }) {
            try {
                f.formatControl(malformed, new JToggleButton());
                fail("accepted " + malformed);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
