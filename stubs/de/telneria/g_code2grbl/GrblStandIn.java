/*
 * Imitates a GRBL 1.1 controller behind Robolectric's shadow Bluetooth socket. The constructor
 * pairs a bonded device, takes the socket's two streams and starts a thread. That thread splits
 * incoming bytes into realtime commands and newline-ended lines and answers them from a small
 * synchronized state of position, offset, modes and settings. Tests read what arrived through
 * lines() and realtime(), and change that state between calls.
 */
package de.telneria.g_code2grbl;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/*
    Stand-in for a device: the GRBL 1.1 controller (an Arduino with an HC-06 Bluetooth module)
    is not rebuilt. This plain stand-in pairs itself as the bonded device "GRBL", takes the
    Bluetooth socket the app will use (Robolectric's shadow socket) and answers on its own
    thread the way GRBL 1.1 does, from its own small state.
 */
public class GrblStandIn {
    public static final String NAME = "GRBL";
    public static final String ADDRESS = "98:D3:31:F0:12:34";

    private final BluetoothSocket socket;
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final Thread thread;
    private volatile boolean running = true;

    // what reached the stand-in
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> realtime = Collections.synchronizedList(new ArrayList<Integer>());
    private volatile int statusRequests = 0;

    // replies to lines wait while held, as from a GRBL whose planner is full
    private boolean holding = false;
    private final List<String> heldReplies = new ArrayList<>();
    private final ArrayDeque<Integer> unacknowledged = new ArrayDeque<>();
    private int unacknowledgedBytes = 0;
    private int maxUnacknowledgedBytes = 0;

    // its state
    private final double[] machine = {0, 0, 0};
    private final double[] offset = {0, 0, 0};
    private boolean relative = false;
    private boolean checkMode = false;
    private boolean coolant = false;
    private String state = "Idle";
    private int feedOverride = 100;
    private final Map<Integer, String> settings = new TreeMap<>();

    public GrblStandIn() {
        String[] defaults = {"0=10", "1=25", "10=1", "11=0.010", "12=0.002", "13=0", "22=0",
                "100=250.000", "101=250.000", "102=250.000", "110=500.000", "111=500.000",
                "112=500.000", "130=200.000", "131=200.000", "132=200.000"};
        for (String d : defaults) {
            String[] nv = d.split("=");
            settings.put(Integer.valueOf(nv[0]), nv[1]);
        }

        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        try {
            // every device hands out the same socket: the one the app will connect
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        thread = new Thread("GRBL stand-in") {
            @Override
            public void run() {
                serve();
            }
        };
        thread.start();
    }

    // The board loses power: its thread ends without closing its end of the link.
    public void stop() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public List<Integer> realtime() {
        synchronized (realtime) {
            return new ArrayList<>(realtime);
        }
    }

    public int statusRequests() {
        return statusRequests;
    }

    public synchronized String state() {
        return state;
    }

    public synchronized int feedOverride() {
        return feedOverride;
    }

    public synchronized String setting(int n) {
        return settings.get(n);
    }

    public synchronized double[] machinePosition() {
        return machine.clone();
    }

    public synchronized void setMachinePosition(double x, double y, double z) {
        machine[0] = x;
        machine[1] = y;
        machine[2] = z;
    }

    public synchronized void setWorkOffset(double x, double y, double z) {
        offset[0] = x;
        offset[1] = y;
        offset[2] = z;
    }

    public synchronized void holdReplies(boolean hold) {
        holding = hold;
        if (!hold) {
            for (String reply : heldReplies) {
                deliver(reply);
            }
            heldReplies.clear();
        }
    }

    // the most bytes of lines that were in GRBL's receive buffer at once, not yet answered
    public synchronized int maxUnacknowledged() {
        return maxUnacknowledgedBytes;
    }

    // A limit switch or the like trips: GRBL reports the alarm and stays in Alarm until $X.
    public synchronized void alarm(int n) {
        state = "Alarm";
        send("ALARM:" + n);
    }

    private void serve() {
        StringBuilder line = new StringBuilder();
        boolean linked = false;
        byte[] buffer = new byte[256];
        while (running) {
            if (socket.isConnected()) {
                linked = true;
            } else if (linked) {
                return;                     // the app closed the link
            }
            int count = 0;
            try {
                if (fromApp.available() > 0) {
                    count = fromApp.read(buffer);
                }
            } catch (IOException e) {
                return;
            }
            if (count <= 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
            for (int i = 0; i < count; i++) {
                int b = buffer[i] & 0xFF;
                if (b == '\n') {
                    String text = line.toString().trim();
                    received(line.length() + 1);
                    line.setLength(0);
                    lines.add(text);
                    onLine(text);
                } else if (!onRealtime(b) && b < 0x80 && b != '\r') {
                    line.append((char) b);
                }
            }
        }
    }

    private synchronized boolean onRealtime(int b) {
        switch (b) {
            case '?':
                statusRequests++;
                send(report());
                return true;
            case '!':
                state = "Hold";
                break;
            case '~':
                if (state.equals("Hold")) {
                    state = checkMode ? "Check" : "Idle";
                }
                break;
            case 0x18:
                state = "Idle";
                checkMode = false;
                relative = false;
                send("Grbl 1.1f ['$' for help]");
                break;
            case 0x85:                      // its jogs end at once: nothing is left to cancel
                break;
            case 0x90:
                feedOverride = 100;
                break;
            case 0x91:
                feedOverride = Math.min(200, feedOverride + 10);
                break;
            case 0x92:
                feedOverride = Math.max(10, feedOverride - 10);
                break;
            case 0x93:
                feedOverride = Math.min(200, feedOverride + 1);
                break;
            case 0x94:
                feedOverride = Math.max(10, feedOverride - 1);
                break;
            case 0xA0:
                coolant = !coolant;
                break;
            default:
                return false;
        }
        realtime.add(b);
        return true;
    }

    private synchronized void onLine(String text) {
        if (text.startsWith("$") && !text.startsWith("$J=")) {
            system(text.toUpperCase(Locale.US));
            return;
        }
        String code = text.startsWith("$J=") ? text.substring(3) : text;
        code = code.replaceAll("\\(.*?\\)", "").replaceAll(";.*", "").replace(" ", "").toUpperCase(Locale.US);
        boolean rel = relative;
        boolean probe = false;
        boolean setOffset = false;
        boolean pause = false;
        boolean end = false;
        Double[] axes = new Double[3];
        int i = 0;
        while (i < code.length()) {
            char letter = code.charAt(i++);
            if (letter < 'A' || letter > 'Z') {
                answer("error:1");
                return;
            }
            int start = i;
            while (i < code.length() && "+-.0123456789".indexOf(code.charAt(i)) >= 0) {
                i++;
            }
            double value;
            try {
                value = Double.parseDouble(code.substring(start, i));
            } catch (NumberFormatException e) {
                answer("error:2");
                return;
            }
            if (letter == 'G' && value == 90) {
                rel = false;
            } else if (letter == 'G' && value == 91) {
                rel = true;
            } else if (letter == 'G' && value >= 38.2 && value <= 38.5) {
                probe = true;
            } else if (letter == 'G' && value == 10) {
                setOffset = true;
            } else if (letter == 'M' && value == 0) {
                pause = true;
            } else if (letter == 'M' && (value == 2 || value == 30)) {
                end = true;
            } else if (letter >= 'X') {
                axes[letter - 'X'] = value;
            }
        }
        if (probe && (axes[2] == null || (rel ? axes[2] == 0 : axes[2] + offset[2] == machine[2]))) {
            answer("error:33");               // the probe's target is where it stands
            return;
        }
        relative = rel;
        if (!checkMode) {
            for (int a = 0; a < 3; a++) {
                if (axes[a] != null) {
                    if (setOffset) {
                        // Any G10 with axes is handled as L20 and ignores L and P, unlike GRBL,
                        // where G10 L2 sets the offset value itself.
                        offset[a] = machine[a] - axes[a];
                    } else {
                        // Moves, jogs and probes reach their full target at once, with no Run
                        // state and no probe contact. GRBL instead moves over time and stops a
                        // probe at contact.
                        machine[a] = rel ? machine[a] + axes[a] : axes[a] + offset[a];
                    }
                }
            }
            if (pause) {
                state = "Hold";
            }
        }
        answer("ok");
        if (end) {
            answer("[MSG:Pgm End]");
        }
    }

    private void system(String command) {
        if (command.equals("$$")) {
            for (Map.Entry<Integer, String> s : settings.entrySet()) {
                answer("$" + s.getKey() + "=" + s.getValue());
            }
        } else if (command.matches("\\$\\d+=.+")) {
            String[] nv = command.substring(1).split("=", 2);
            settings.put(Integer.valueOf(nv[0]), nv[1]);
        } else if (command.equals("$X")) {
            if (state.equals("Alarm")) {
                state = "Idle";
            }
            answer("[MSG:Caution: Unlocked]");
        } else if (command.equals("$C")) {
            checkMode = !checkMode;
            state = checkMode ? "Check" : "Idle";
            answer(checkMode ? "[MSG:Enabled]" : "[MSG:Disabled]");
        } else if (command.equals("$H")) {
            // Homing here only zeroes the machine position at once, while GRBL first searches for
            // its limit switches.
            machine[0] = machine[1] = machine[2] = 0;
            state = "Idle";
        } else if (command.equals("$G")) {
            answer("[GC:G0 G54 G17 G21 " + (relative ? "G91" : "G90") + " G94 M5 " + (coolant ? "M8" : "M9") + " T0 F0 S0]");
        } else if (command.equals("$#")) {
            answer("[G54:" + triple(offset) + "]");
        } else {
            answer("error:3");
            return;
        }
        answer("ok");
    }

    private String report() {
        int mask = Integer.parseInt(settings.get(10));
        StringBuilder r = new StringBuilder("<").append(state);
        if ((mask & 1) != 0) {
            r.append("|MPos:").append(triple(machine));
        } else {
            double[] work = new double[3];
            for (int a = 0; a < 3; a++) {
                work[a] = machine[a] - offset[a];
            }
            r.append("|WPos:").append(triple(work));
        }
        if ((mask & 2) != 0) {
            // Bf is fixed at 15 planner blocks and 128 bytes, and FS is always 0,0, whatever is
            // queued. GRBL reports live values for both.
            r.append("|Bf:15,128");
        }
        // WCO and Ov appear in every report, with the rapid and spindle overrides fixed at 100.
        // GRBL 1.1 adds these fields to only some reports.
        r.append("|FS:0,0|WCO:").append(triple(offset));
        r.append("|Ov:").append(feedOverride).append(",100,100>");
        return r.toString();
    }

    private static String triple(double[] v) {
        return String.format(Locale.US, "%.3f,%.3f,%.3f", v[0], v[1], v[2]);
    }

    private synchronized void received(int bytes) {
        unacknowledged.add(bytes);
        unacknowledgedBytes += bytes;
        maxUnacknowledgedBytes = Math.max(maxUnacknowledgedBytes, unacknowledgedBytes);
    }

    private void answer(String reply) {
        if (holding) {
            heldReplies.add(reply);
        } else {
            deliver(reply);
        }
    }

    private void deliver(String reply) {
        if ((reply.equals("ok") || reply.startsWith("error:")) && !unacknowledged.isEmpty()) {
            unacknowledgedBytes -= unacknowledged.remove();
        }
        send(reply);
    }

    private void send(String reply) {
        try {
            toApp.write((reply + "\r\n").getBytes());
            toApp.flush();
        } catch (IOException e) {
            running = false;
        }
    }
}
