/*
 * A JUnit rule that prepares each test. It makes a temporary folder the external storage, starts a
 * Printer on a local TCP port with the WiFi preferences pointed at it, and resets MainActivity and
 * MainFragment statics. After the test it destroys the activity, stops the printer and deletes the
 * folder. Its helpers start the activity, press connect and wait. waitFor alternates real sleeps
 * with advancing Robolectric's main looper, so both socket threads and main-thread handler
 * messages make progress.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test rule: the phone with its storage, the printer stand-in on a TCP port, and the app. */
public class Phone extends ExternalResource {
    /**
     * Created and deleted in before and after, so the folder exists before the storage directory
     * and the printer's folder are set from it.
     */
    final TemporaryFolder folder = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    Printer printer;
    int port;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Override
    protected void before() throws Throwable {
        folder.create();
        ShadowEnvironment.setExternalStorageDirectory(folder.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        printer = new Printer(folder.newFolder("printer-sd"));
        // The port Printer.listen reports is written to the preferences below, so the app's WiFi
        // connection reaches this printer.
        port = printer.listen(0);
        // commit writes synchronously, so the values are in place before any activity starts.
        prefs.edit().putString("pref_connectionType", "Wifi").putString("pref_deviceWifiIp", "127.0.0.1")
                .putString("pref_deviceWifiPort", String.valueOf(port)).commit();
        // The chained assignment clears all four flags.
        MainActivity.flagPrint = MainActivity.flagPrintSd = MainActivity.flagUpload = MainActivity.flagPrintPaused = false;
        // the app's statics outlive a test's activity, as they outlive an activity on a phone
        MainFragment.SdFiles.clear();
        MainFragment.Sd2Files.clear();
        MainActivity.resetPrintCounters();
        MainActivity.printQueue = 0;
        MainActivity.receiveQueueLog.clear();
        MainActivity.flagExtruder1 = MainActivity.flagExtruder2 = MainActivity.flagBed = MainActivity.flagFan = false;
    }

    @Override
    protected void after() {
        // controller is null when a test never started the activity.
        if (controller != null)
            controller.pause().stop().destroy();
        printer.stop();
        folder.delete();
    }

    MainActivity start() {
        // setup() drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Presses Connect (or Disconnect) in the menu. */
    void pressConnect() {
        // Calls onOptionsItemSelected directly with a menu item of id 1.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
    }

    MainActivity startConnected() {
        start();
        pressConnect();
        waitFor(MainActivity::isConnected);
        return activity;
    }

    /** Turns the main looper with real time until the condition holds (fails after 10 s). */
    void waitFor(BooleanSupplier condition) {
        // The 10000 ms deadline is measured in wall-clock time, because the socket threads run in
        // real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // On timeout, the failure message lists what the printer received, to show how far the
            // exchange got.
            assertTrue("timed out; the printer got:\n" + printer.received(), System.currentTimeMillis() < end);
            idle(20);
        }
    }

    void idle(long milliseconds) {
        try {
            // The sleep gives real threads time to run, and idleFor then advances the looper's
            // clock by the same amount and runs the messages that became due.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Waits until the printer stand-in has received a line that contains text. */
    void waitForPrinter(String text) {
        waitFor(() -> printer.received().contains(text));
    }

    String terminal() {
        return MainFragment.txtTerminal.getText().toString();
    }

    File gcodeFile(String name, String content) throws Exception {
        // Placed under K.DIRECTORY_GCODE inside the temporary root, which before() made the
        // external storage directory.
        File file = new File(new File(folder.getRoot(), K.DIRECTORY_GCODE), name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), content.getBytes());
        return file;
    }
}
