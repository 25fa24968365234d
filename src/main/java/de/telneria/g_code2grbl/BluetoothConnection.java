/*
 * Manages one Bluetooth serial link to the controller. connect starts a ConnectThread that opens
 * an RFCOMM socket, falling back to channel 1, and on success hands the socket to an
 * InOutStreamThread. That thread reads bytes, splits them into lines posted to the handler, and
 * while a swipe gesture is in motion uses planner values parsed from status reports to issue jog
 * commands and the next status request. Outgoing lines from both the caller and the reader thread
 * go through writeCommand. Every connection outcome passes through notifyStatus, which updates the
 * connected and connecting flags and posts a status message, so attach must have supplied the
 * handler and controller before connect.
 */
package de.telneria.g_code2grbl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnection {

    /**
     * Supplies the swipe gesture, status parser and ping timer that the reader thread consults for
     * each received line.
     */
    private GrblControlFragment controller;
    private Handler handler;
    /**
     * Null until a connection succeeds; ConnectThread creates it, and disconnect and sendCommand
     * use it.
     */
    private InOutStreamThread ioThread;

    /**
     * connecting is set by connect and cleared only by notifyStatus, which also resets secure and
     * cancelRequested after each report.
     */
    private boolean connecting = false;
    private boolean secure = false;
    /**
     * Set by disconnect so that the failure caused by closing the socket is posted with arg1 = 1.
     */
    private boolean cancelRequested = false;
    private boolean connected = false;

    /**
     * The standard Serial Port Profile service UUID, used for the first socket attempt.
     */
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Null on a device without Bluetooth, which isAdapterEnabled treats as disabled.
     */
    private final BluetoothAdapter bluetoothAdapter;

    private enum ConnectionStatus {
        OK,
        FAILED,
        CANCELED,
    }

    public BluetoothConnection() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (DebugFlags.isEnabled(4096L)) Log.i("G-Code2GRBL - BT", "ThreadBluetooth connectionOk = false;");
    }

    /**
     * Must be called before connect, since every status and line message goes through this
     * handler.
     */
    public void attach(Handler messageHandler, GrblControlFragment controller) {
        this.handler = messageHandler;
        this.controller = controller;
    }

    /**
     * Returns at once; the outcome arrives later as message 2, 3 or 4 from the connect or I/O
     * thread. The secure flag only travels into the OK message's arg1, and socket creation does
     * not use it.
     */
    public void connect(BluetoothDevice device, boolean secure) {
        this.secure = secure;
        connecting = true;
        new ConnectThread(device).start();
    }

    /**
     * Closing the socket makes the I/O thread's blocked read throw, so run ends with a CANCELED or
     * FAILED report, the latter with arg1 = 1. If no I/O thread exists yet, the null reference is
     * caught and only logged.
     */
    public void disconnect() {
        cancelRequested = true;
        try {
            ioThread.close();
        } catch (NullPointerException e) {
            Log.e("G-Code2GRBL - BT", "BTConnectThread resetFlags failed " + e.getMessage());
        }
    }

    /**
     * Returns false without writing when no connection is up, leaving the caller to handle the
     * unsent line.
     */
    public boolean sendCommand(GcodeLine cmd) {
        if (isConnected()) {
            ioThread.writeCommand(cmd);
            return true;
        }
        return false;
    }

    // --- Helper methods ---

    private void notifyStatus(ConnectionStatus status, String reason) {
        // Message what codes: 2 = connected (arg1 1 if secure), 3 = failed (arg1 1 if a disconnect
        // was requested, obj the reason), 4 = canceled (obj the reason); a null reason is sent as
        // "unknown".
        Message msg;

        if (DebugFlags.isEnabled(4096L)) Log.i("G-Code2GRBL - BT", "BTConnectThread Status " + status);

        String r = "unknown";
        if (reason != null) {
            r = reason;
        }
        switch (status) {
            case OK:
                connected = true;
                connecting = false;
                msg = handler.obtainMessage(2, secure?1:0, 0, null);
                msg.sendToTarget();
                break;
            case FAILED:
                connected = false;
                connecting = false;
                msg = handler.obtainMessage(3, cancelRequested?1:0, 0, r);
                msg.sendToTarget();
                break;
            case CANCELED:
                msg = handler.obtainMessage(4, 0, 0, r);
                msg.sendToTarget();
                connected = false;
                connecting = false;
                break;
        }
        // Both flags apply to one report only, so a later FAILED after a dropped link carries arg1
        // = 0 unless disconnect sets cancelRequested again.
        secure = false;
        cancelRequested = false;
    }

    public boolean isAdapterEnabled() {
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Compares addresses by exact string equality against paired devices only; returns null when
     * the adapter is off or nothing matches.
     */
    public BluetoothDevice findBondedDevice(String address) {
        if (isAdapterEnabled()) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice d : pairedDevices) {
                String bondedAddress = d.getAddress();
                if (DebugFlags.isEnabled(4096L)) Log.i("G-Code2GRBL - BT", "getBTDevice " + address + " " + bondedAddress);
                if (bondedAddress.equals(address)) {
                    return d;
                }
            }
        }

        return null;
    }

        /*
                class:          ConnectThread
                function:       connect to remote device via Bluetooth, create socket
                parameter:      android.bluetooth.BluetoothDevice
                result:         -
                notes:          if connecting with the SPP UUID fails,
                                a fallback socket on channel 1 is tried
        */
    private class ConnectThread extends Thread {

        private final BluetoothDevice device;
        private BluetoothSocket socket;

        public ConnectThread(BluetoothDevice d) {
            device = d;
            socket = null;
        }

        /**
         * Any failure posts FAILED and ends the thread without creating an I/O thread, so
         * connected stays false.
         */
        public void run() {
            if (DebugFlags.isEnabled(4096L)) Log.i("G-Code2GRBL - BT", "BTConnectThread " + device.getName() + " " + device.getAddress());

            try {
                socket = device.createRfcommSocketToServiceRecord(sppUuid);
            } catch (Exception e) {
                if (e instanceof SecurityException) {
                    Log.e("G-Code2GRBL - BT", "BTConnectThread create socket Security Exception " + e.getMessage());
                    notifyStatus(ConnectionStatus.FAILED, "Security Exception " + e.getMessage());
                } else if (e instanceof IOException) {
                    Log.e("G-Code2GRBL - BT", "BTConnectThread create socket IO Exception " + e.getMessage());
                    notifyStatus(ConnectionStatus.FAILED, "IO Exception " + e.getMessage());
                } else {
                    Log.e("G-Code2GRBL - BT", "BTConnectThread create socket unexpected Exception " + e.getMessage());
                    notifyStatus(ConnectionStatus.FAILED, "Unexpected Exception " + e.getMessage());
                }
                return;
            }
            // A null socket is treated like a creation error.
            if (socket == null) {
                Log.e("G-Code2GRBL - BT", "BTConnectThread can't create socket");
                notifyStatus(ConnectionStatus.FAILED, "Socket creation error");
                return;
            }

            try {
                socket.connect();                                   // connect() blocks until connected or exception
            } catch (IOException e1) {                              // connect failed, try fallback socket
                Log.e("G-Code2GRBL - BT", "BTConnectThread connect failed, trying fallback " + e1.getMessage());
                try {                                               // fallback: try to create socket
                    // The fallback reaches createRfcommSocket by reflection and opens RFCOMM
                    // channel 1 directly instead of looking up the service by UUID.
                    Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                    socket = (BluetoothSocket) m.invoke(device, 1);
                    socket.connect();                               // connect() blocks until connected or exception
                } catch (Exception e2) {                            // nothing worked, exit connect
                    Log.e("G-Code2GRBL - BT", "BTConnectThread fallback socket connect IO Exception " + e2.getMessage());
                    notifyStatus(ConnectionStatus.FAILED, e2.getMessage());
                    // If closing also fails, FAILED is posted a second time, carrying the close
                    // error.
                    try {
                        socket.close();
                    } catch (IOException e3) {
                        Log.e("G-Code2GRBL - BT", "BTConnectThread 2 socket close IO Exception " + e3.getMessage());
                        notifyStatus(ConnectionStatus.FAILED, e3.getMessage());
                    }
                    return;
                }
            }

            // Connection fine, start thread for future i/o.
            ioThread = new InOutStreamThread(socket, "GCodeBTInOutStream");
            // OK is not reported here; the I/O thread reports it once its streams are open.
            ioThread.start();
        }
    }


    /*
                class:          InOutStreamThread
                function:       send and receive from remote device via IO streams
                parameter:      android.bluetooth.BluetoothSocket
                result:         -
                notes:          sends received characters in lines and sends them to handler for further processing
    */
    private class InOutStreamThread extends Thread {
        /**
         * The stream handles are obtained once in the constructor; either stays null if getting
         * the streams failed.
         */
        private final BluetoothSocket socket;
        private final InputStream input;
        private final OutputStream output;

        public InOutStreamThread(BluetoothSocket socket, String threadName) {
            super(threadName);
            OutputStream out = null;
            InputStream in = null;
            this.socket = socket;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("G-Code2GRBL - BT", "BTConnectThread socket stream IO Exception " + e.getMessage());
                // FAILED is posted from the connecting thread, and run then returns without
                // reporting OK.
                notifyStatus(ConnectionStatus.FAILED,  e.getMessage());
            }
            input = in;
            output = out;
        }

        public void run() {
            // tmp receives the single integer parsed from a status field; buffer holds one read,
            // and lineBuffer holds the line being assembled across reads.
            int[] tmp = new int[2];
            byte[] buffer = new byte[256];
            int bufPos = 0;
            int bytes;
            byte[] lineBuffer = new byte[256];
            String received;
            GrblControlFragment.MachineState machState;
            JogCommand js;

            if (input == null || output == null)        // the streams failed: FAILED is reported
                return;
            // Only here does connected become true, so sendCommand accepts lines only after both
            // streams exist.
            notifyStatus(ConnectionStatus.OK, "");

            while (true) {
                try {
                    // Blocks until bytes arrive; the exception raised when the socket closes is
                    // what ends this loop.
                    bytes = input.read(buffer);
                } catch (IOException e) {
                    Log.e("G-Code2GRBL - BT", "BTInOutStreamThread socket read IO Exception " + e.getMessage());
                    // A read ended with the message "Operation Canceled" is posted as CANCELED and
                    // any other read error as FAILED; either way the thread ends.
                    if ("Operation Canceled".equals(e.getMessage())) {
                        notifyStatus(ConnectionStatus.CANCELED, e.getMessage());
                    } else {
                        notifyStatus(ConnectionStatus.FAILED,  e.getMessage());
                    }
                    break;
                }

                // process received data: build a line until EOL is received
                // BT buffer of read bytes
                for (int i = 0; i < bytes; i++) {
                    // CR and LF both end a line, and bufPos > 0 skips the empty line between them,
                    // so "ok\r\n" yields one line "ok".
                    if (buffer[i] == '\n' || buffer[i] == '\r') {           // line complete?
                        if (bufPos > 0) {                                   // and not yet processed
                            received = new String(lineBuffer, 0, bufPos);
                            js = controller.getSwipeGesture();
                            // Jogs are generated only while a swipe is in motion. Each status
                            // report that parses sends the next status request, so reports and
                            // jogs keep driving each other until the swipe stops.
                            if (js.hasMotion()) {
                                // When isGrbl9 holds, the "Buf:" value is used directly as blocks
                                // in use; otherwise the first "Bf:" value goes through
                                // getFreeBuffer, and the machine state must also be IDLE or JOG.
                                if (controller.statusParser.isGrbl9()) {
                                    if (controller.statusParser.parseIntValues("Buf:", received, tmp, 1)) {
                                        int blocksInUse = tmp[0];
                                        // A jog is sent only when the block count lies between 0
                                        // and the jog planner buffer preference. With a preference
                                        // of 4, a report of Buf:5 skips the jog but still requests
                                        // the next status.
                                        if (blocksInUse >= 0 && blocksInUse <= Preferences.getJogPlannerBuffer()) {
                                            String jogCmd = js.formatScaled(1);
                                            // An empty formatted string means there is nothing to
                                            // send for this gesture, so the jog-active flag is
                                            // left unchanged.
                                            if (jogCmd.length() > 0) {
                                                writeCommand(new GcodeLine(jogCmd, "\n", ThemeColors.jogCommandSpan));
                                                JogCommand.setActive(true);
                                            }
                                        }
                                        writeCommand(new GcodeLine(GrblMessages.RealtimeCommand.STATUS_REQUEST, ThemeColors.blackSpan));
                                        controller.restartPingTimer();
                                    }
                                } else {
                                    if (controller.statusParser.parseIntValues("Bf:", received, tmp, 1)) {
                                        int blocksInUse = controller.statusParser.getFreeBuffer(tmp[0]);
                                        if (blocksInUse >= 0 && blocksInUse <= Preferences.getJogPlannerBuffer()) {
                                            machState = controller.statusParser.parseState(received, 1);
                                            if (machState == GrblControlFragment.MachineState.IDLE || machState == GrblControlFragment.MachineState.JOG) {
                                                String jogCmd = js.formatScaled(1);
                                                if (jogCmd.length() > 0) {
                                                    writeCommand(new GcodeLine(jogCmd, "\n", ThemeColors.jogCommandSpan));
                                                    JogCommand.setActive(true);
                                                }
                                            }
                                        }
                                        // next swipe event can be taken or ignored depending on flow control
                                        writeCommand(new GcodeLine(GrblMessages.RealtimeCommand.STATUS_REQUEST, ThemeColors.blackSpan));
                                        controller.restartPingTimer();
                                    }
                                }
                            }
                            // Each complete line is posted as message 1 with its byte count in
                            // arg1, after any jog handling.
                            Message msg = handler.obtainMessage(1, bufPos, 0, received);
                            msg.sendToTarget();
                            if (DebugFlags.isEnabled(8192L)) Log.i("G-Code2GRBL - BT", "BTInOutStreamThread <0> " + received);
                            bufPos = 0;
                        }
                    } else {
                        // Once a line fills all 256 bytes, bufPos drops back to 254, so further
                        // bytes overwrite the last two slots and the index never passes 255.
                        bufPos++;
                        lineBuffer[bufPos - 1] = buffer[i];
                        if (bufPos > 255) bufPos = 254;             // overflow protection
                    }
                }
            }
        }

        // write command arriving from local device to the remote device via sendCommand
        public void writeCommand(GcodeLine cmd) {
            // Called from sendCommand on the caller's thread and from run for jogs and status
            // requests. writeBytes is synchronized, so two lines are never interleaved on the
            // stream.
            Message msg;
            if (DebugFlags.isEnabled(8192L)) Log.i("G-Code2GRBL - BT", "writing " + cmd.getFullText());
            // the console lists the line before GRBL can answer it
            msg = handler.obtainMessage(14, 0, 0, cmd);
            msg.sendToTarget();
            // A failed write posts FAILED, which clears connected, so later sendCommand calls
            // return false.
            String errText = writeBytes(cmd.getFullText());
            if (errText != null) {
                Log.e("G-Code2GRBL - BT", "BTConnectThread socket write IO Exception " + errText);
                notifyStatus(ConnectionStatus.FAILED, errText);
            }
        }

        // returns the error message, or null if the write succeeded
        private synchronized String writeBytes(String cmd) {
            try {
                output.write(cmd.getBytes());
                output.flush();
                return null;
            } catch (IOException e) {
                return e.getMessage();
            }
        }

        /**
         * Only closes the socket, and the reader thread notices through its failing read. A close
         * error is posted as CANCELED.
         */
        public void close () {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    Log.e("G-Code2GRBL - BT", "BTConnectThread socket close IO Exception " + e1.getMessage());
                    notifyStatus(ConnectionStatus.CANCELED,  e1.getMessage());
                }
            }
        }
    }

}
