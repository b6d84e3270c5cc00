/*
 * Checks how MainActivity talks to the printer: the queue of sent lines, how printer replies are
 * parsed, the terminal text, the silent status polling and the handler's message dispatch. Lines
 * go out through sendGcode, or replies come in as MESSAGE_READ messages posted straight to
 * mHandler. The tests read the static state shared with the app: printQueue and receiveQueueLog,
 * which are changed under lockQueue, printLineDone, flagPrint, MainFragment's temperature,
 * position and terminal views, and the system log file.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 7 to 10: send and receive, the terminal, the status refresh and the handler messages. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTalkTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * Posts the line with its newline as a MESSAGE_READ message, then idles so the handler runs
     * before the caller asserts.
     */
    private void read(MainActivity activity, String line) {
        activity.mHandler.obtainMessage(K.MESSAGE_READ, 0, 0, line + "\n").sendToTarget();
        phone.idle(1);
    }

    @Test
    public void eachOkTakesOneLineOffTheQueueAndSilentLinesStayHidden() {
        MainActivity activity = phone.startConnected();
        // M105 with trailing spaces stays out of the terminal, while G28 is echoed with an arrow;
        // after both are acknowledged, printQueue returns to 0.
        activity.sendGcode("M105   \nG28\n");
        phone.waitFor(() -> MainActivity.printQueue == 0 && phone.printer.received().contains("G28"));
        // The extra idle lets the last reply finish so the receive log can be checked empty.
        phone.idle(100);
        assertTrue(MainActivity.receiveQueueLog.isEmpty());
        assertTrue(phone.terminal().contains("-> G28"));
        assertFalse(phone.terminal().contains("M105"));
        assertFalse(phone.terminal().contains("T:"));
        assertEquals("20.0", MainFragment.temperatureExtruder1.getText().toString());
    }

    @Test
    public void repliesBelongToTheOldestUnansweredLine() {
        MainActivity activity = phone.start();
        // Two lines are marked as unanswered, changed under the queue lock so the count and the
        // log agree.
        synchronized (MainActivity.lockQueue) {
            MainActivity.printQueue = 2;
            MainActivity.receiveQueueLog.addAll(Arrays.asList(0, 1));
        }
        // Temperature reply: T0 is shown as extruder 1 at 200.4, T1 as extruder 2 at 180.0 and B
        // as the bed at 55.0, and the line itself stays out of the terminal.
        read(activity, "ok T0:200.4 /210.0 B:55.0 /60.0 T1:180.0 /0.0 B@:0");
        assertEquals("200.4", MainFragment.temperatureExtruder1.getText().toString());
        assertEquals("180.0", MainFragment.temperatureExtruder2bis.getText().toString());
        assertEquals("55.0", MainFragment.temperatureBed.getText().toString());
        assertFalse(phone.terminal().contains("T0:"));
        // Positions are shown with one decimal place: 1.50 becomes 1.5, 3.25 becomes 3.3 and 4.00
        // becomes 4.0; unlike the temperature reply, this line reaches the terminal.
        read(activity, "X:1.50 Y:2.00 Z:3.25 E:4.00 Count X:70 Y:80 Z:90");
        assertEquals("1.5", MainFragment.positionX.getText().toString());
        assertEquals("3.3", MainFragment.positionZbis.getText().toString());
        assertEquals("4.0", MainFragment.positionE.getText().toString());
        assertTrue(phone.terminal().contains("Count X:70"));
        // With a print running, each ok counts a printed line, so two oks take the queue from 2 to
        // 0 and printLineDone to 2.
        MainActivity.flagPrint = true;
        read(activity, "ok");
        read(activity, "ok");
        assertEquals(0, MainActivity.printQueue);
        assertEquals(2, MainActivity.printLineDone);
        read(activity, "Error:Printer halted");
        Spanned terminal = (Spanned) MainFragment.txtTerminal.getText();
        // The last colour span from the Error text to the end must carry the terminal's error
        // colour.
        ForegroundColorSpan[] spans = terminal.getSpans(terminal.toString().indexOf("Error:"), terminal.length(), ForegroundColorSpan.class);
        assertEquals(activity.getResources().getColor(R.color.terminal_error), spans[spans.length - 1].getForegroundColor());
    }

    @Test
    public void terminalIsTrimmedBetweenItsLimits() {
        MainActivity activity = phone.start();
        // Nine blocks of 999 characters, 8991 in all, are written so that the terminal has to be
        // trimmed; its length must end up between the two limits, and the small terminal on the
        // prepare page must hold the same length.
        char[] block = new char[999];
        Arrays.fill(block, 'x');
        for (int i = 0; i < 9; i++)
            activity.terminal(new String(block), 0);
        int length = phone.terminal().length();
        assertTrue(length <= K.TERMINAL_LOG_MAX_SIZE && length >= K.TERMINAL_LOG_MIN_SIZE);
        assertEquals(length, MainFragment.txtTerminalSmallPrepare.getText().length());
    }

    @Test
    public void statusIsAskedSilentlyWhileConnected() {
        phone.startConnected();
        // Status is polled without any command: M114 and M105 are both sent, the X field changes
        // from its placeholder to 0.0, and no polling command is echoed to the terminal.
        phone.waitForPrinter("M114");
        assertTrue(phone.printer.received().contains("M105"));
        phone.waitFor(() -> !MainFragment.positionX.getText().toString().equals("X"));
        assertEquals("0.0", MainFragment.positionX.getText().toString());
        assertFalse(phone.terminal().contains("M114"));
    }

    @Test
    public void everyMessageCodeIsHandled() throws Exception {
        MainActivity activity = phone.start();
        int[] codes = {K.MESSAGE_TOAST, K.MESSAGE_ERROR, K.MESSAGE_WARNING, K.MESSAGE_INFO, K.MESSAGE_PROGRESS,
                K.MESSAGE_TERMINAL_LOG, K.MESSAGE_MESSAGES, K.MESSAGE_READ, K.MESSAGE_WRITE, K.MESSAGE_FLAG,
                K.MESSAGE_INVALIDATE_OPTIONS_MENU, K.MESSAGE_WEBSERVER_STARTED_STOPPED, K.MESSAGE_CONNECT, K.MESSAGE_STOP,
                K.MESSAGE_PAUSE, K.MESSAGE_FILE_SELECT, K.MESSAGE_FILE_PRINT, K.MESSAGE_FILE_PRINTSD, K.MESSAGE_FILE_UPLOAD,
                K.MESSAGE_HOME, K.MESSAGE_MOTORS_OFF, K.MESSAGE_TEMPERATURES_OFF, K.MESSAGE_WEBCAM_ON, K.MESSAGE_WEBCAM_OFF,
                K.MESSAGE_TEST1, K.MESSAGE_TEST2, K.MESSAGE_REQUEST_PERMISSION_STORAGE};
        // Every code gets arg1 50 and arg2 100, except MESSAGE_MESSAGES, whose arg2 is the error
        // colour; the object is "part.gcode", except for MESSAGE_FLAG, which gets "PRINT_ENDED".
        for (int code : codes)
            activity.mHandler.obtainMessage(code, 50, code == K.MESSAGE_MESSAGES ? R.color.terminal_error : 100, code == K.MESSAGE_FLAG ? "PRINT_ENDED" : "part.gcode").sendToTarget();
        phone.idle(10);
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "log_system.txt").toPath()));
        assertFalse(log.contains("not handled"));
        // Code 150, posted without arguments, must fall through to the "not handled" line in the
        // system log.
        activity.mHandler.obtainMessage(150).sendToTarget();
        phone.idle(10);
        log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "log_system.txt").toPath()));
        assertTrue(log.contains("message 150 not handled"));
    }
}
