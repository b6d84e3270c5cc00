/*
 * Exercises printing a file from the phone, uploading it to the printer's SD card, printing from
 * that card, and taking a print request from another app, all against the printer from the Phone
 * rule. Tests write G-code files through phone, select them with MainFragment's switches and
 * spinners, press its start, pause, upload and stop buttons, and check MainActivity's static
 * flags, the printer's received text and SD files, and the terminal. To reach a given branch, some
 * tests set flags directly or feed commands to the printer through handle.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 14 to 17: print from the SD card and from the phone, upload, a print request. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * Returns a comment line followed by lines - 1 moves: gcode(40) gives G1 X1 to G1 X39, so a
     * finished print leaves X at 39, and gcode(1) gives the comment line alone.
     */
    private static String gcode(int lines) {
        StringBuilder text = new StringBuilder("; test part\n");
        for (int i = 1; i < lines; i++)
            text.append("G1 X").append(i).append(" F3000\n");
        return text.toString();
    }

    /**
     * Dispatches a lone ACTION_DOWN at 0,0 with no matching ACTION_UP; the tests use it to make
     * the file spinners fill their lists, as the selected-item checks that follow it show.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void printsAFileFromThePhoneWithPauseAndProgress() throws Exception {
        phone.grantStorage();
        phone.gcodeFile("part.gcode", gcode(40));
        phone.startConnected();
        MainFragment.switchSd2.setChecked(true);
        touch(MainFragment.spinnerSd2Files);
        assertEquals("part.gcode", MainFragment.spinnerSd2Files.getSelectedItem());
        MainFragment.btnStart2.performClick();
        assertTrue(MainActivity.flagPrint && MainActivity.isBusy());
        // The trailing space matches exactly the X5 move, not a longer number that starts with 5.
        phone.waitForPrinter("G1 X5 ");
        // A second click on the running print pauses it: the label becomes Resume and the progress
        // layout stays visible with some progress.
        MainFragment.btnStart2.performClick();
        assertEquals("Resume", MainFragment.btnStart2.getText().toString());
        assertEquals(View.VISIBLE, MainFragment.layoutProgressPrint.getVisibility());
        assertTrue(MainFragment.progressPrintBar.getProgress() > 0);
        phone.idle(300);
        // The length of the received text is taken after a first pause window, so the check after
        // the second window looks only at text that arrived once the print was paused.
        int received = phone.printer.received().length();
        phone.idle(300);
        assertFalse(phone.printer.received().substring(received).contains("G1"));
        // The third click resumes, and the print runs to its last line, X39.
        MainFragment.btnStart2.performClick();
        phone.waitFor(() -> !MainActivity.flagPrint);
        assertEquals(39, phone.printer.position('X'), 0);
        assertEquals("Start", MainFragment.btnStart2.getText().toString());
        assertTrue(phone.terminal().contains("Print ended"));
    }

    @Test
    public void uploadsToTheSdCardThenPrintsAndStopsThere() throws Exception {
        phone.grantStorage();
        phone.gcodeFile("part.gcode", gcode(40));
        phone.startConnected();
        MainActivity.mLogSystem.write("upload");
        phone.activity.selectFile("part.gcode", false);
        // no card: the file cannot be opened, so the upload ends and closes the printer file
        assertTrue(phone.printer.sdFolder().delete());
        MainFragment.btnUpload2.performClick();
        phone.waitFor(() -> !MainActivity.flagUpload);
        assertTrue(phone.terminal().contains("error while opening file on printer SD card: part.g"));
        phone.waitForPrinter("M29");
        // With the card folder back, the same button starts a second upload, and other buttons are
        // refused while flagUpload is set.
        assertTrue(phone.printer.sdFolder().mkdir());
        MainFragment.btnUpload2.performClick();
        assertTrue(MainActivity.flagUpload);
        MainFragment.btnFan.performClick();
        assertEquals("Not allowed while uploading.", ShadowToast.getTextOfLatestToast());
        phone.waitFor(() -> !MainActivity.flagUpload);
        File uploaded = new File(phone.printer.sdFolder(), "part.g");
        // The stored copy may hold carriage returns, so they are stripped before it is compared
        // with the generated text.
        assertEquals(gcode(40), new String(Files.readAllBytes(uploaded.toPath())).replace("\r", ""));
        assertFalse(MainActivity.flagUploadStarting);

        MainFragment.switchSd1.setChecked(true);
        touch(MainFragment.spinnerSdFiles);
        // The SD list fills from the printer, so the test waits until the uploaded name appears
        // before it starts.
        phone.waitFor(() -> MainFragment.SdFiles.contains("part.g"));
        MainFragment.btnStart.performClick();
        assertTrue(MainActivity.flagPrintSd && MainActivity.isPrinting());
        phone.waitForPrinter("M24");
        // M27 is sent by hand to obtain a progress reply; the loop keeps asking until the
        // print-from-SD flag clears at the end of the file.
        phone.activity.sendGcode("M27\n");
        phone.waitFor(() -> MainFragment.progressPrintBar.getProgress() > 0);
        assertTrue(MainFragment.progressPrintTxt1.getText().toString().startsWith("Printing from SD"));
        while (MainActivity.flagPrintSd) {
            phone.activity.sendGcode("M27\n");
            phone.idle(50);
        }
        assertTrue(phone.terminal().contains("Done printing file"));

        // Starting the same file again and stopping it at once must rewind the card with M26 S0,
        // leave nothing busy, and hide the progress layout.
        MainFragment.btnStart.performClick();
        MainFragment.btnStop.performClick();
        phone.waitForPrinter("M26 S0");
        assertFalse(MainActivity.isBusy());
        assertEquals(View.INVISIBLE, MainFragment.layoutProgressPrint.getVisibility());
    }

    @Test
    public void abortedUploadDeletesThePartialFile() throws Exception {
        phone.grantStorage();
        // 2000 lines keep the upload running long enough for the stop button to interrupt it
        // midway.
        phone.gcodeFile("big.gcode", gcode(2000));
        phone.startConnected();
        phone.activity.selectFile("big.gcode", false);
        MainFragment.btnUpload2.performClick();
        phone.waitForPrinter("G1 X5 ");
        MainFragment.btnStop2.performClick();
        phone.waitFor(() -> !MainActivity.flagUpload);
        // The abort closes the printer file with M29 and then deletes it with M30, so no partial
        // file remains.
        assertTrue(phone.printer.received().contains("M29\nM30 big.g\n"));
        assertFalse(new File(phone.printer.sdFolder(), "big.g").exists());
    }

    @Test
    public void reconnectTakesUpARunningSdPrint() throws Exception {
        // The printer is already printing from its card before the app connects: the file is
        // written and M23 and M24 are handled directly.
        Files.write(new File(phone.printer.sdFolder(), "big.g").toPath(), gcode(100).getBytes());
        phone.printer.handle("M23 big.g");
        phone.printer.handle("M24");
        phone.startConnected();
        // Reconnecting must detect that print and set the SD flag at once; pressing start then
        // pauses it, with Resume shown and M25 sent.
        MainFragment.btnReconnect.performClick();
        assertTrue(MainActivity.flagPrintSd);
        phone.waitFor(() -> MainFragment.progressPrintBar.getProgress() > 0);
        MainFragment.btnStart.performClick();
        assertEquals("Resume", MainFragment.btnStart.getText().toString());
        phone.waitForPrinter("M25");
    }

    @Test
    public void startSaysWhyItCannotStart() throws Exception {
        // The reasons are checked in order: not connected, then no file selected, then busy, with
        // flagUpload forced on to reach the busy case without an upload.
        phone.start();
        MainFragment.btnStart2.performClick();
        assertEquals("Printer not connected.", ShadowToast.getTextOfLatestToast());
        phone.pressConnect();
        phone.waitFor(MainActivity::isConnected);
        MainFragment.btnStart2.performClick();
        assertEquals("No file selected.", ShadowToast.getTextOfLatestToast());
        MainActivity.flagUpload = true;
        MainFragment.btnStart.performClick();
        assertEquals("Printer busy: a job is running.", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.flagPrintSd);
    }

    @Test
    public void missingStoragePermissionIsAskedForThenThePrintStarts() throws Exception {
        // The storage permission is never granted here, so every file action has to go through the
        // request path.
        MainActivity activity = phone.startConnected();
        // refused once: touching the list explains why, and its OK asks again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        touch(MainFragment.spinnerSd2Files);
        phone.waitFor(() -> activity.getFragmentManager().findFragmentByTag("REQUEST_PERMISSION_STORAGE") != null);
        // Until the explanation's OK is pressed, no system permission request has been made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("REQUEST_PERMISSION_STORAGE");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the system's request is dismissed
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        phone.gcodeFile("part.gcode", gcode(3));
        activity.selectFile("part.gcode", false);
        // With the request dismissed, start does not print and asks for the permission again.
        MainFragment.btnStart2.performClick();
        assertFalse(MainActivity.flagPrint);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        phone.grantStorage();
        // A granted result delivered to the activity resumes the pending start, so the print
        // begins and reaches G1 X2, the last line of gcode(3).
        activity.onRequestPermissionsResult(K.REQUEST_REQUEST_PERMISSION_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(MainActivity.flagPrint);
        phone.waitForPrinter("G1 X2 ");
    }

    @Test
    public void printRequestFromAnotherAppSelectsItsFile() {
        // The intent carries the print action and the file name extra, and the activity is built
        // and set up with it.
        Intent intent = new Intent("com.soltelin.controller.3DFOX_PRINT").putExtra("FILE_NAME", "from-slicer.gcode");
        phone.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Once setup returns, the new-intent flag reads false, the phone-file switch is on and the
        // named file is selected.
        assertFalse(MainFragment.flagNewIntent);
        assertTrue(MainFragment.switchSd2.isChecked());
        assertEquals("from-slicer.gcode", MainFragment.spinnerSd2Files.getSelectedItem());
    }
}
