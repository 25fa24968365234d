package de.telneria.g_code2grbl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Vector;

public class FlowControlThread extends Thread {

    enum PositionMode {UNKNOWN, ABSOLUTE, RELATIVE}

    private final Vector<GcodeLine> bypassQueue = new Vector<GcodeLine>();

    private final BlockingFlag syncErrorHold = new BlockingFlag(false);

    private BluetoothConnection connection = null;

    // used for flow control
    private final Vector<GcodeLine> commandQueue = new Vector<GcodeLine>();

    private Handler handler;
    private final BypassThread bypassThread;
    private FileSenderThread fileSender;
    private PositionMode positionMode = PositionMode.UNKNOWN;
    private boolean bypassFullSent = false;
    private int runStage;

    private final BufferCounter bufferCounter;

    public FlowControlThread(String s) {
        super(s);
        bufferCounter = new BufferCounter();
        bypassThread = new BypassThread("GCodeBypass");
        connection = new BluetoothConnection();
        if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "Constructor called");
    }

    public void initialize(GrblControlFragment controller, FileSenderThread fStreamer, Handler messageHandler) {
        this.handler = messageHandler;
        connection.attach(messageHandler, controller);
        // This starts the bypass thread, so it may be called only once per instance; a second
        // Thread.start throws.
        bypassThread.start();
        fileSender = fStreamer;
    }

    public boolean isSyncErrorHeld() {
        return syncErrorHold.getValue();
    }

    public void disconnect() {
        connection.disconnect();
    }

    // ends the bypass thread with this one
    @Override
    public void interrupt() {
        bypassThread.interrupt();
        super.interrupt();
    }

    public BluetoothConnection getConnection() {
        return connection;
    }

    public class BufferCounter {
        private int used = 0;
        private final Vector<Integer> sizes = new Vector<>();

        public synchronized int getAvailable() {
            // At most 126 bytes of unacknowledged lines are in flight. Example: after lines of 20
            // and 30 bytes, 76 remain; the first ok frees the 20 again.
            return 126 - used;
        }

        public synchronized void reserve(int length) {
            used += length;
            sizes.add(length);
        }

        public synchronized int getPendingCount() {
            return sizes.size();
        }

        /**
         * Lengths are freed in send order, one per ok or error; an ok with nothing pending changes
         * nothing.
         */
        public synchronized void release() {
            if (!sizes.isEmpty()) {
                used -= sizes.remove(0);
                notify();
            }
        }

        public synchronized void clear() {
            used = 0;
            sizes.clear();
            notify();
        }
    }

    private void waitForFreeBuffer(int length) {
        while (length > bufferCounter.getAvailable()) {
            if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "run wait for free buffer space " + bufferCounter.getAvailable());
            synchronized (bufferCounter) {
                try {
                    if (length > bufferCounter.getAvailable())     // the oks may have come since the check
                        bufferCounter.wait();
                } catch (InterruptedException e) {
                    Log.e("G-Code2GRBL flow ctrl", "Exception 1 waiting for response from GRBL" + e.getMessage());
                    interrupt();                                    // the app ends: run() stops
                    return;
                }
            }
            if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "run wait for free buffer space passed " + bufferCounter.getAvailable());
        }
        // Together with the check in enqueue this forms a band. File reading pauses once more than
        // 100 lines are queued and resumes only when a command here finds fewer than 90 queued.
        if (commandQueue.size() < 90) {
            fileSender.clearAckPending();
        }
    }

    private void waitForEmptyBuffer() {
        while (bufferCounter.getPendingCount() != 0) {
            if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "run wait for an empty buffer " + bufferCounter.getAvailable());
            synchronized (bufferCounter) {
                try {
                    if (bufferCounter.getPendingCount() != 0)       // the last ok may have come since the check
                        bufferCounter.wait();
                } catch (InterruptedException e) {
                    Log.e("G-Code2GRBL flow ctrl", "Exception 2 waiting for response from GRBL" + e.getMessage());
                    interrupt();                                    // the app ends: run() stops
                    return;
                }
            }
            if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "run wait for empty buffer passed " + bufferCounter.getAvailable());
        }
    }

    @Override
    public void run() {
        GcodeLine cmd;
        int length;
        Message msg;
        while (true) {
            /*
                1st synchronize(commandQueue) is to make sure only we access the queue and get informed if filled
            */
            runStage = 1;
            synchronized (commandQueue) {
                while (commandQueue.isEmpty()) {
                    if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "run waiting for command");
                    try {
                        commandQueue.wait();
                    } catch (InterruptedException e) {
                        Log.e("G-Code2GRBL flow ctrl", "Exception waiting for command" + e.getMessage());
                        return;
                    }
                }
                if (commandQueue.isEmpty())           // commandQueue may have been cleared from outside
                    continue;
                // The command is only peeked here. It stays queued through the waits so reset()
                // can still drop it, which the check after the waits catches.
                cmd = commandQueue.firstElement();
            }

            length = cmd.getLength();
            if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "run got command " + cmd.getRawText() + " length " + length);

            /*
                2nd this wait is for unconfirmed data sent to GRBL:
                - either there must be room in the buffer for the command if a normal command is waiting,
                - or the buffer must be empty for a settings command
            */
            if (cmd.isSettingLineFlag()) {
                runStage = 2;
                waitForEmptyBuffer();                       // settings commands are only allowed if there is no pending data sent
            } else {
                runStage = 3;
                waitForFreeBuffer(length);
            }

            // 3rd wait if error state in GRBL: hold until no more error blocks
            if (syncErrorHold.getValue()) {
                runStage = 4;
                if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "wait on syncErrorHold");
                // Lines held here are already past the buffer wait; they go on after
                // ERROR_CONTINUE or reset.
                syncErrorHold.awaitValue(false);
            }

            /*
                4th retrieve the item and make sure no one else changed stuff
                Another round of checkups needed since the item is taken only now, even after notification
                It is removed from the queue now.
                Transfer is thread-safe by all means of synchronisation: Vector and synchronized block
            */
            if (isInterrupted())                    // MainActivity ends it when it is destroyed
                return;
            synchronized (commandQueue) {
                if (commandQueue.isEmpty())       // command Queue was flushed for some reason
                    continue;
                cmd = commandQueue.remove(0);
            }

            // Buffer space is reserved only for a line actually written. A refused line is marked
            // and echoed with what 14, so the console still shows it.
            if (connection.sendCommand(GcodeUtils.applyOverride(cmd))) {
                length = cmd.getLength();
                runStage = 5;
                bufferCounter.reserve(length);
                if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "run send command " + cmd.getRawText() + " length " + length);
            } else {
                // not sent: mark the command as disconnected and report it
                cmd.markDisconnected();
                msg = handler.obtainMessage(14, 0, 0, cmd);
                msg.sendToTarget();
            }

            // The last feed is reported whenever GcodeUtils saw it change.
            if (GcodeUtils.feedChanged()) {
                msg = handler.obtainMessage(15, 0, 0, GcodeUtils.getLastFeed());
                msg.sendToTarget();
            }
        }
    }

    private void enqueueBypass(GcodeLine cmd, boolean highPrio) {

        int queueSize = bypassQueue.size();
        if (queueSize < 100) {
            // high prio commands are inserted at the front, others appended
            if (highPrio) {
                synchronized (bypassQueue) {
                    bypassQueue.add(0, cmd);
                    bypassQueue.notify();
                    if (DebugFlags.isEnabled(512L)) Log.i("G-Code2GRBL flow ctrl", "bypassing high prio " + cmd.getRawText() + " done queue = " + bypassQueue.size());
                }
            } else {
                synchronized (bypassQueue) {
                    bypassQueue.add(cmd);
                    bypassQueue.notify();
                    if (DebugFlags.isEnabled(512L)) Log.i("G-Code2GRBL flow ctrl", "bypassing low prio  " + cmd.getRawText() + " done queue = " + bypassQueue.size());
                }
            }
            if (queueSize == 0) {
                bypassFullSent = false;
            }
        } else {
            if (DebugFlags.isEnabled(512L)) Log.i("G-Code2GRBL flow ctrl", "bypassing failed queue full");
            // The queue-full message goes out once and may go out again only after an enqueue
            // found the queue empty.
            if (!bypassFullSent) {
                bypassFullSent = true;
                Message msg = handler.obtainMessage(5, 0, 0, null);
                msg.sendToTarget();
            }
        }
    }

    public void enqueue(GcodeLine cmd) {
        if (cmd.isRealtime()) {
            switch (cmd.getCommandType()) {
                case CTRL_X:
                    if (DebugFlags.isEnabled(512L)) Log.i("G-Code2GRBL flow ctrl", "bypassing Ctrl-X");
                    // Ctrl-X drops every queued and unacknowledged line and any error hold, then
                    // goes out ahead of all other bypass lines.
                    reset();
                    synchronized (bypassQueue) {
                        bypassQueue.clear();
                    }
                    enqueueBypass(cmd, true);
                    break;
                case JOG_CANCEL:
                    if (DebugFlags.isEnabled(512L)) Log.i("G-Code2GRBL flow ctrl", "bypassing JogCancel");
                    enqueueBypass(cmd, true);
                    break;
                case ERROR_HOLD:
                    syncErrorHold.setAndNotify(true);
                    break;
                case ERROR_CONTINUE:
                    // if in error state, the flag must be cleared to continue
                    syncErrorHold.tryTransition(true);
                    break;
                default:
                    if (DebugFlags.isEnabled(512L)) Log.i("G-Code2GRBL flow ctrl", "bypassing " + cmd.getRawText());
                    enqueueBypass(cmd, false);
                    break;
            }
        } else {
            synchronized (commandQueue) {
                commandQueue.add(cmd);
                commandQueue.notify();
            }
            // Checked after the add: the 101st queued line makes the file reader wait.
            if (commandQueue.size() > 100) {
                fileSender.markAckPending();
            }

            // Lines with neither flag leave the mode unchanged.
            if (cmd.isAbsoluteFlag()) {
                positionMode = PositionMode.ABSOLUTE;
            } else if (cmd.isRelativeFlag()) {
                positionMode = PositionMode.RELATIVE;
            }
        }
    }

    public boolean isRelative() {
        return (positionMode == PositionMode.RELATIVE);
    }

    public PositionMode getPositionMode() {
        return positionMode;
    }

    public void reset() {
        synchronized (commandQueue) {
            commandQueue.clear();
        }
        // clear() also wakes a run() waiting for buffer space.
        bufferCounter.clear();
        syncErrorHold.tryTransition(true);
        positionMode = PositionMode.UNKNOWN;
    }

    public void onOkOrError(int reason) {
        // Only ok and GRBL errors free a line; other parse results leave the counts alone.
        if (reason == GrblControlFragment.StatusParser.PARSE_OK || reason == GrblControlFragment.StatusParser.PARSE_GRBL_ERROR) {
            bufferCounter.release();
            if (DebugFlags.isEnabled(256L)) Log.i("G-Code2GRBL flow ctrl", "ok/error received -> avail " + bufferCounter.getAvailable());
        }
    }

    public boolean isIdle() {
        // Idle means nothing queued, nothing unacknowledged and no error hold.
        return pendingCount() == 0 && !isSyncErrorHeld();
    }

    private int pendingCount() {
        int queued = 0;
        synchronized (commandQueue) {
            queued = commandQueue.size();
        }

        return queued + getBufferUsed();
    }

    public int getBufferUsed() {
        return bufferCounter.getPendingCount();
    }

    private class BypassThread extends Thread {

        public BypassThread(String name) {
            super(name);
        }

        public void run() {
            GcodeLine cmd;
            while (true) {
                /*
                    this is the dequeuing of commands which need to get through in any case
                    These may be applied even if a file send is active (override or halt), therefore it must run
                    asynchronously and wait
                */
                synchronized (bypassQueue) {
                    try {
                        if (bypassQueue.isEmpty())
                            bypassQueue.wait();
                        cmd = bypassQueue.remove(0);
                    } catch (Exception e1) {
                        // Any other exception, such as removing from a queue still empty after a
                        // wakeup, is logged and the loop waits again.
                        Log.e("G-Code2GRBL flow ctrl", "bypassing queue Exception " + e1.getMessage());
                        if (e1 instanceof InterruptedException)     // the flow control thread ends
                            return;
                        continue;
                    }
                }
                if (cmd != null) {
                    // Bypass lines are sent without reserving buffer space, so they never wait for
                    // an ok or for the command queue.
                    connection.sendCommand(cmd);
                    if (DebugFlags.isEnabled(512L)) Log.i("G-Code2GRBL flow ctrl", "bypassing dequeued " + cmd.getRawText());
                }
            }
        }
    }
}
