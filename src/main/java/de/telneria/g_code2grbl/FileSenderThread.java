/*
 * Streams a G-code file line by line to the handler from its own thread, one file at a time. run
 * sleeps on readingFlag until startFile supplies a path and handler. It then posts each line, as
 * message 8 with length and line number or as message 9 for an empty line, and after each
 * non-empty line blocks until ackPending is false, so callers can pace it with markAckPending and
 * clearAckPending. Program-pause lines, including tool changes converted by preference, are
 * bracketed by two handshakes: tool-change-sent and tool-change-done. Start, file-not-found and
 * end of file are reported as messages 6, 7 and 10.
 */
package de.telneria.g_code2grbl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class FileSenderThread extends Thread {

    // this controls  a thread safe access to the file reader
    private final BlockingFlag readingFlag = new BlockingFlag(false);

    // this controls thread sync when waiting for acknowledging tool change
    private final BlockingFlag toolChangeDone = new BlockingFlag(false);

    // this controls thread sync when waiting for buffer refill
    private final BlockingFlag ackPending = new BlockingFlag(false);

    // this controls thread sync when waiting for sending the program pause command
    private final BlockingFlag toolChangeSent = new BlockingFlag(false);

    /**
     * Written by startFile before readingFlag is raised, so run sees both the path and the handler
     * once it wakes.
     */
    private String filePath;
    private Handler handler;
    /**
     * aborted is reset at the start of each file; sendAndWait makes each ordinary line wait for
     * clearAckPending before the next line is read.
     */
    private boolean aborted = false;
    private boolean sendAndWait = false;

    public FileSenderThread(String s) {
        super(s);
    }

    public void releaseToolChangeSent() {
        toolChangeSent.tryTransition(true);
    }
    public void continueToolChange() {
        // notify only if the flag actually changed
        if(toolChangeDone.tryTransition(true)) {
            Message msg = handler.obtainMessage(13, 0, 0, null);
            msg.sendToTarget();
        }
    }

    /**
     * Ignored while a file is being read; ackPending is cleared first so a new file does not start
     * blocked by an old pending acknowledgement.
     */
    public void startFile(Handler h, String path, boolean stepwise) {
        sendAndWait = stepwise;
        if (readingFlag.isClear()) {                    // only go here if not active yet
            filePath = path;
            handler = h;
            ackPending.setValue(false);
            readingFlag.setAndNotify(true);
        }
    }

    public void markAckPending() {
        ackPending.setValue(true);
    }

    public void clearAckPending() {
        ackPending.setAndNotify(false);
    }

    /**
     * Makes the same calls that release the two tool-change waits and clears ackPending, so a
     * reader blocked in any of the three waits moves on and the loop condition then sees aborted.
     */
    public void abort() {
        aborted = true;
        toolChangeSent.tryTransition(true);
        toolChangeDone.tryTransition(true);
        clearAckPending();
    }

    public boolean isAborted() {
        return aborted;
    }

    /**
     * The flag is raised and message 11 posted before blocking; the pause line itself is posted
     * only after this wait returns.
     */
    private void waitForToolChangeSent() {
        if (DebugFlags.isEnabled(1024L)) Log.i("G-Code2GRBL - FileTh", "sleepUntilToolChangeSentout entered");
        toolChangeSent.setValue(true);
        Message msg = handler.obtainMessage(11, 0, 0, null);
        msg.sendToTarget();
        toolChangeSent.awaitValue(false);
        if (DebugFlags.isEnabled(1024L)) Log.i("G-Code2GRBL - FileTh", "sleepUntilToolChangeSentout left");
    }

    private void waitForToolChangeDone() {
        if (DebugFlags.isEnabled(1024L)) Log.i("G-Code2GRBL - FileTh", "sleepUntilToolChangeIsFinished entered");
        toolChangeDone.setValue(true);
        Message msg = handler.obtainMessage(12, 0, 0, null);
        msg.sendToTarget();
        toolChangeDone.awaitValue(false);
        if (DebugFlags.isEnabled(1024L)) Log.i("G-Code2GRBL - FileTh", "sleepUntilToolChangeIsFinished left");
    }

    @Override
    public void run() {
        InputStream stream;
        Message msg;

        while (true) {
            // readingFlag stays true for the whole file and is cleared on every exit path, so
            // startFile accepts a new path only between files.
            readingFlag.awaitValue(true);
            if (isInterrupted())                        // the control fragment is destroyed
                return;
            try {
                stream = new FileInputStream(filePath);
            } catch (FileNotFoundException e1) {
                Log.e("G-Code2GRBL - FileTh", "file not found " + e1.getMessage());
                msg = handler.obtainMessage(7, 0, 0, null);
                msg.sendToTarget();
                // Clearing the flag sends the thread back to wait for the next startFile.
                readingFlag.setValue(false);
                continue;
            }

            if (DebugFlags.isEnabled(16384L)) Log.i("G-Code2GRBL - FileTh", "reading file " + filePath);
            msg = handler.obtainMessage(6, 0, 0, null);
            msg.sendToTarget();

            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String line;
            // Counts from 1 and includes empty lines, so the first line is reported with arg2 = 1
            // and the numbers match the file.
            int lineNum = 0;
            aborted = false;
            do {
                try {
                    line = br.readLine();
                } catch (IOException e1) {
                    Log.e("G-Code2GRBL - FileTh", "IO Exception " + e1.getMessage());
                    // A read error ends the file the same way end of file does: message 10 is
                    // still posted and the stream is closed.
                    break;
                }
                lineNum++;
                if (line != null) {
                    String lineTxt;
                    if (line.length() == 0) {
                        msg = handler.obtainMessage(9, 0, lineNum, null);
                        msg.sendToTarget();
                    } else {
                        lineTxt = line;
                        // With the conversion preference on, a tool change is rewritten into a
                        // pause command and then takes the pause path below.
                        if (Preferences.isConvertM06() && GcodeUtils.isToolChange(lineTxt)) {
                            lineTxt = GcodeUtils.toPauseCommand(lineTxt);
                        }
                        if (GcodeUtils.isProgramPause(lineTxt)) {
                            waitForToolChangeSent();
                            msg = handler.obtainMessage(8, lineTxt.length(), lineNum, lineTxt);
                            msg.sendToTarget();
                            waitForToolChangeDone();
                        } else {
                            msg = handler.obtainMessage(8, lineTxt.length(), lineNum, lineTxt);
                            msg.sendToTarget();
                            if (sendAndWait) {
                                markAckPending();
                            }
                        }
                        // In stepwise mode ackPending was just set, so each line waits here for
                        // clearAckPending.
                        ackPending.awaitValue(false);
                    }
                }
            } while (line != null && !aborted && !isInterrupted());     // an interrupt ends the file as abort does

            msg = handler.obtainMessage(10, 0, 0, null);
            msg.sendToTarget();
            try {
                stream.close();
            } catch (IOException e1) {
                Log.e("G-Code2GRBL - FileTh", "IO Exception " + e1.getMessage());
            }
            // Cleared only after message 10 and the close, so a startFile arriving in between is
            // ignored.
            readingFlag.setValue(false);

            if (DebugFlags.isEnabled(16384L)) Log.i("G-Code2GRBL - FileTh", "reading file ready " + filePath);

        }
    }
}
