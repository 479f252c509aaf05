/*
 * Runs the standalone Walkabout window against a separate device process on loopback and checks
 * the rules that window relies on. Setup starts that process from a CSV of two devices and points
 * the client at its group address and port through system properties. It then opens ContainerFrame
 * and waits until both devices fill the table. The UI tests drive the shared table on the Swing
 * event thread and check results against the visible cells or the process's output lines. The
 * remaining tests call WalkaboutPanel, WalkaboutClient and TableBar directly.
 */
package com.tallarix.rice.walkabout.basicui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standalone Walkabout (ContainerFrame) against the device stand-in on loopback, and the rules
 * it rests on.
 */
public class WalkaboutPanelTest {
    static final String AMP = "000F9B0000A1";
    static final String BRIDGE = "000F9B0000B2";
    /**
     * Column indices into the table as the view shows them; column 2 holds the device id that
     * rowOf searches.
     */
    static final int NAME = 3, ADDRESS = 4, REBOOT = 7, DEFAULT = 8, LOCATE = 9, HEALTH = 10;

    static Process device;
    /**
     * A reader thread appends to this list while test threads read it, so it needs a thread-safe
     * list.
     */
    static final List<String> deviceLog = new CopyOnWriteArrayList<String>();
    static JFrame frame;
    static JTable table;

    @BeforeClass
    public static void startDeviceAndProgram() throws Exception {
        File devices = File.createTempFile("walkabout", ".csv");
        devices.deleteOnExit();
        // One line per device; the fields are read back as the type, name, address, mask and
        // gateway columns in the first test.
        Files.writeString(devices.toPath(), AMP + ",Amplifier,Stage Left,10.0.0.5,255.255.0.0,10.0.0.1,2\n"
                + BRIDGE + ",Bridge,Front Of House,10.0.0.6,255.255.0.0,10.0.0.1,4\n");
        String port = String.valueOf(20000 + (int) (Math.random() * 20000));
        device = new ProcessBuilder("java", System.getProperty("walkabout.stub"), devices.getPath(), "127.0.0.3", port)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        String first = out.readLine();
        // The first output line must start with "listening" before the client starts, so the UI is
        // not opened while the device cannot answer yet.
        assertTrue("stand-in started: " + first, first != null && first.startsWith("listening"));
        // Draining the rest of the output on a daemon thread keeps the process from blocking on a
        // full pipe, and turns each line into an entry that waitForLog can match.
        Thread reader = new Thread(() -> out.lines().forEach(deviceLog::add));
        reader.setDaemon(true);
        reader.start();

        // the client talks to the stand-in, with the MAC of the first interface that has one
        System.setProperty("walkabout.group", "127.0.0.3");
        System.setProperty("walkabout.port", port);
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // The null check keeps the first matching interface; later matches do not overwrite
            // it.
            if (nic.isUp() && !nic.isLoopback() && nic.getHardwareAddress() != null && System.getProperty("slp.nics") == null) {
                System.setProperty("slp.nics", nic.getName());
            }
        }
        assertNotNull("a network interface with a MAC address", System.getProperty("slp.nics"));

        ContainerFrame.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if ("WalkaboutClient".equals(f.getTitle())) {
                frame = (JFrame) f;
            }
        }
        table = find(frame, JTable.class);
        // Waiting for a name as well as both rows means tests start with values already read, not
        // just discovered devices.
        waitFor("both devices", () -> rowOf(AMP) >= 0 && rowOf(BRIDGE) >= 0 && "Front Of House".equals(cell(BRIDGE, NAME)));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Both checks let cleanup run even when setup failed before the frame or process existed.
        if (frame != null) {
            // Processing is stopped and the frame disposed on the event thread, where Swing state
            // must be changed.
            SwingUtilities.invokeAndWait(() -> {
                find(frame, WalkaboutPanel.class).stopProcessing();
                frame.dispose();
            });
        }
        if (device != null) {
            device.destroy();
        }
    }

    /**
     * Depth-first search that returns the first component of the type, the root itself included,
     * or null when there is none.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds. Each check runs on the event thread so
     * the table is read between Swing updates, and the one-element array carries the result out of
     * the lambda.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            boolean[] met = new boolean[1];
            try {
                SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
            } catch (Exception e) {
                // An exception from the check or the event thread fails the test instead of
                // counting as unmet.
                throw new AssertionError(e);
            }
            if (met[0]) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static int rowOf(String id) {
        // Searches view rows, so the result is a view index as editCellAt and getValueAt expect;
        // -1 means the id is absent.
        for (int row = 0; row < table.getRowCount(); row++) {
            if (id.equals(table.getValueAt(row, 2))) {
                return row;
            }
        }
        return -1;
    }

    static Object cell(String id, int column) {
        int row = rowOf(id);
        return row < 0 ? null : table.getValueAt(row, column);
    }

    /** Types a value into a cell as a user does; the edit is committed on a later event. */
    static void edit(String id, int column, String value) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            table.editCellAt(rowOf(id), column);
            ((JTextField) table.getEditorComponent()).setText(value);
        });
        // Queued after the invokeAndWait block returns, so any events queued when editing started
        // run before the edit is committed.
        SwingUtilities.invokeLater(() -> table.getCellEditor().stopCellEditing());
    }

    static void click(String id, int column) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The cell's editor is a button here; clicking it fires that column's command as a
            // user press would.
            table.editCellAt(rowOf(id), column);
            ((JButton) table.getEditorComponent()).doClick();
        });
    }

    static void dismissInputError() throws Exception {
        JDialog[] dialog = new JDialog[1];
        // Searches for up to about ten seconds; the dialog is opened by the panel after the
        // rejected edit, not by this thread.
        for (int i = 0; i < 100 && dialog[0] == null; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Input Error".equals(((JDialog) w).getTitle())) {
                    dialog[0] = (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("the Input Error dialog", dialog[0]);
        SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
    }

    /**
     * Polls about ten seconds for an exact line of the device's output, then fails listing every
     * line seen.
     */
    static void waitForLog(String line) throws InterruptedException {
        for (int i = 0; i < 100 && !deviceLog.contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue("device got: " + line + " in " + deviceLog, deviceLog.contains(line));
    }

    @Test
    public void devicesAppearWithTheirValuesAndComeBackAfterRefresh() throws Exception {
        waitFor("the amplifier's values", () -> "Amplifier".equals(cell(AMP, 1)) && "Stage Left".equals(cell(AMP, NAME))
                && "10.0.0.5".equals(cell(AMP, ADDRESS)) && "255.255.0.0".equals(cell(AMP, 5)) && "10.0.0.1".equals(cell(AMP, 6))
                && String.valueOf(cell(AMP, HEALTH)).matches("\\d+%"));
        JButton refresh = null;
        // Keeps the last JButton among the panel's direct children; a panel without one fails on
        // the null text check.
        for (Component c : find(frame, WalkaboutPanel.class).getComponents()) {
            refresh = c instanceof JButton ? (JButton) c : refresh;
        }
        assertEquals("Refresh", refresh.getText());
        int[] rowsAfterClick = new int[1];
        JButton button = refresh;
        // Clicking and counting rows in one event-thread task shows the table is emptied before
        // any reply can refill it.
        SwingUtilities.invokeAndWait(() -> {
            button.doClick();
            rowsAfterClick[0] = table.getRowCount();
        });
        assertEquals(0, rowsAfterClick[0]);
        waitFor("the rows to come back", () -> table.getRowCount() == 2 && "Front Of House".equals(cell(BRIDGE, NAME)));
    }

    @Test
    public void aValidEditSetsTheDeviceAndAnInvalidOneIsReadBack() throws Exception {
        edit(BRIDGE, NAME, "Monitor Desk");
        waitForLog(BRIDGE + " command 1 item 8 = Monitor Desk");

        // The last octet is out of range, so the device is not set; after the error dialog the old
        // value is read back from the device.
        edit(BRIDGE, ADDRESS, "10.0.0.300");
        dismissInputError();
        waitFor("the device's address read back", () -> "10.0.0.6".equals(cell(BRIDGE, ADDRESS)));

        // An empty name is rejected too, and the name set two steps earlier is what is read back.
        edit(BRIDGE, NAME, "");
        dismissInputError();
        waitFor("the device's name read back", () -> "Monitor Desk".equals(cell(BRIDGE, NAME)));
    }

    @Test
    public void rebootLocateAndDefaultCommandTheDevice() throws Exception {
        click(AMP, REBOOT);
        waitForLog(AMP + " command 1 item 1 = 0");

        click(AMP, LOCATE);
        waitFor("locate mode on", () -> "1".equals(cell(AMP, LOCATE)));
        click(AMP, LOCATE);
        waitFor("locate mode off", () -> "0".equals(cell(AMP, LOCATE)));

        // Moving the address away first makes the default command's effect visible as the return
        // to the CSV address.
        edit(AMP, ADDRESS, "10.0.0.50");
        waitFor("the new address", () -> "10.0.0.50".equals(cell(AMP, ADDRESS)));
        waitForLog(AMP + " command 1 item 3 = 10.0.0.50");
        click(AMP, DEFAULT);
        waitFor("the default address", () -> "10.0.0.5".equals(cell(AMP, ADDRESS)));
        waitForLog(AMP + " command 2 item D = 2");
        // Health must again show a percentage after the default command.
        waitFor("the link quality", () -> String.valueOf(cell(AMP, HEALTH)).matches("\\d+%"));
    }

    @Test
    public void ipStringsNeedFourOctetsInRange() {
        WalkaboutPanel panel = new WalkaboutPanel();
        // 0 means valid; -1 covers the wrong octet count or an octet outside 0 to 255; -2 covers a
        // non-numeric or empty octet.
        assertEquals(0, panel.validateIPString("192.168.0.255"));
        assertEquals(-1, panel.validateIPString("192.168.0.256"));
        assertEquals(-1, panel.validateIPString("-1.0.0.0"));
        assertEquals(-1, panel.validateIPString("192.168.0"));
        assertEquals(-1, panel.validateIPString("1.2.3.4.5"));
        assertEquals(-2, panel.validateIPString("192.168.zero.1"));
        assertEquals(-2, panel.validateIPString("192.168..1"));
    }

    @Test
    public void onlyWellFormedRepliesBecomeUpdates() {
        WalkaboutClient client = new WalkaboutClient();
        // Each of these lines is dropped, so no update is queued.
        client.parseMessage(AMP + ",MAC,0,3,8");                 // a request
        client.parseMessage("MAC," + AMP + ",0,1,8,3,abc");      // a set, not a reply
        client.parseMessage("MAC," + AMP + ",0,4,8,3");          // no value
        client.parseMessage("MAC," + AMP + ",0,4,XY,3,abc");     // item not hex
        client.parseMessage("MAC," + AMP + ",0,4,C,3,xyz");      // health not hex
        assertEquals(null, client.getUpdate());

        client.parseMessage("MAC," + AMP + ",0,4,8,5,Stage");
        WalkaboutClient.WalkaboutDeviceValueUpdate update = client.getUpdate();
        assertEquals(AMP, update.id);
        assertEquals(8, update.item);
        assertEquals("Stage", update.value);

        // A reply carrying the value that getLastQuality returns, formatted as hex, comes back as
        // a percentage, while any other value passes through unchanged.
        client.getDeviceHealth(AMP);
        client.parseMessage(String.format("MAC,%s,0,4,C,B,%X", AMP, client.getLastQuality()));
        assertTrue(client.getUpdate().value.matches("\\d+%"));
        client.parseMessage("MAC," + AMP + ",0,4,C,3,ABC");      // not the timestamp sent
        assertEquals("ABC", client.getUpdate().value);
    }

    @Test
    public void healthFallsWithTheRoundTripTime() {
        WalkaboutClient client = new WalkaboutClient();
        long now = System.currentTimeMillis();
        // No elapsed time gives 100; 650 ms gives about 54; 5000 ms gives 9.
        assertEquals(100, client.CalculateHealth(now));
        long middle = client.CalculateHealth(now - 650);
        assertTrue("650 ms: " + middle, middle >= 53 && middle <= 55);
        assertEquals(9, client.CalculateHealth(now - 5000));
    }

    @Test
    public void qualityBarsAreGreenYellowRedByThreshold() {
        TableBar bar = new TableBar();
        // Above the green threshold is green, below the red threshold is red, and both limits
        // themselves count as yellow: 86 green, 85 and 50 yellow, 49 red.
        bar.setGreenThreshold(85);
        bar.setRedThreshold(50);
        Object[][] cases = { { "86%", Color.GREEN }, { "85%", Color.YELLOW }, { "50%", Color.YELLOW }, { "49%", Color.RED } };
        for (Object[] c : cases) {
            bar.getTableCellRendererComponent(null, c[0], false, false, 0, 0);
            assertEquals(c[0].toString(), c[1], bar.getProgressBar().getForeground());
            // The bar's text is the cell value unchanged.
            assertEquals(c[0], bar.getProgressBar().getString());
        }
    }
}
