/*
 * STAND-IN for Walkabout hardware (not the devices' firmware): answers the Walkabout protocol that
 * com.tallarix.rice.walkabout.basicui.WalkaboutClient speaks, on a loopback address, for runs and
 * tests on a machine without the devices.
 *
 *   java WalkaboutDevice.java DEVICES-FILE [ADDRESS [PORT]]      (default 127.0.0.2 5555)
 *
 * DEVICES-FILE: one device a line, "id,type,name,address,netmask,gateway,ports" (id: 12 hex
 * digits; '#' starts a comment). Those starting values are also what "set default" returns to.
 * Datagrams are "target,source,group,command,item[,length,value]" (hex item and length); a device
 * takes requests for its id or for 000000000000: 3 get, 1 set, 2 set default. It answers each to
 * the sender as "source,id,group,4,item,length,value"; a set of the health item (C) is answered
 * with the timestamp it carries. Every request it takes is printed on stdout.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalkaboutDevice {
    static final String ALL_DEVICES = "000000000000";
    static final int HEALTH = 0xC;
    // the items of a devices-file line after the id, in order: type, name, address, netmask, gateway, ports
    static final int[] FILE_ITEMS = { 0x7, 0x8, 0x3, 0x4, 0x5, 0xD };

    final String id;
    final Map<Integer, String> defaults = new HashMap<>();
    final Map<Integer, String> values = new HashMap<>();

    WalkaboutDevice(String line) {
        String[] fields = line.split(",", -1);
        if (fields.length != FILE_ITEMS.length + 1 || !fields[0].matches("[0-9A-Fa-f]{12}")) {
            throw new IllegalArgumentException("not a device line: " + line);
        }
        id = fields[0].toUpperCase();
        defaults.put(0x2, id);
        defaults.put(0xA, "0");
        for (int i = 0; i < FILE_ITEMS.length; i++) {
            defaults.put(FILE_ITEMS[i], fields[i + 1].trim());
        }
        values.putAll(defaults);
    }

    /** The answer to a request, or null when this device does not answer it. */
    String handle(String[] request) {
        if (!request[0].equalsIgnoreCase(id) && !request[0].equals(ALL_DEVICES)) {
            return null;
        }
        int item = Integer.parseInt(request[4], 16);
        String value;
        switch (request[3]) {
        case "1":
            value = request.length > 6 ? request[6] : "";
            if (item != HEALTH) {
                values.put(item, value);
            }
            break;
        case "2":
            if (defaults.containsKey(item)) {
                values.put(item, defaults.get(item));
            }
            value = values.get(item);
            break;
        case "3":
            value = values.get(item);
            break;
        default:
            return null;
        }
        System.out.println(id + " command " + request[3] + " item " + request[4] + (value == null ? "" : " = " + value));
        if (value == null) {
            return null;
        }
        return String.format("%s,%s,%s,4,%X,%X,%s", request[1], id, request[2], item, value.length(), value);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java WalkaboutDevice.java DEVICES-FILE [ADDRESS [PORT]]");
            System.exit(2);
        }
        List<WalkaboutDevice> devices = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                devices.add(new WalkaboutDevice(line.trim()));
            }
        }
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.2");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 5555;
        if (!address.isLoopbackAddress()) {
            System.err.println("the stand-in only listens on a loopback address, not " + address);
            System.exit(2);
        }
        // the client binds the same port on every address: share it
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        System.out.println("listening on " + address.getHostAddress() + ":" + port + " for " + devices.size() + " devices");
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String[] request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(",");
            if (request.length < 5) {
                continue;
            }
            for (WalkaboutDevice device : devices) {
                String answer;
                try {
                    answer = device.handle(request);
                } catch (NumberFormatException e) {
                    break;
                }
                if (answer != null) {
                    byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            }
        }
    }
}
