/*
 * Starts MainActivity through the Phone rule and checks what it builds at start: the views
 * MainFragment exposes, the page tabs, the options menu, the CHECK settings request and the
 * default preferences. It also checks that the printer, web server and system logs under the files
 * directory append and stay below their size limit.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;

/** Jobs 1 and 2: the start and the logs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public Phone phone = new Phone();

    @Test
    public void startShowsPagesMenuAndChecksTheSettings() {
        MainActivity activity = phone.start();
        assertNotNull(MainFragment.btnStart);
        assertNotNull(MainFragment.btnCustomCmd[11]);
        assertNotNull(MainFragment.txtTerminal);
        // A normal start makes three tabs; debug mode makes five and adds the test page buttons.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.tabs)).getChildCount());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Connect", menu.findItem(1).getTitle().toString());
        assertEquals("Settings", menu.findItem(2).getTitle().toString());
        assertEquals("CHECK", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("3000", phone.prefs.getString("pref_manualMoveSpeedXYZ", ""));
    }

    @Test
    public void debugModeAddsTheTestPages() {
        phone.prefs.edit().putBoolean("pref_debugMode", true).commit();
        MainActivity activity = phone.start();
        K.DEBUG = false;
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.tabs)).getChildCount());
        assertNotNull(MainFragment.btnTest2);
    }

    @Test
    public void logsAppendAndStayUnderTheirLimit() throws Exception {
        MainActivity activity = phone.start();
        char[] block = new char[5000];
        // Each write is 5000 two-byte characters plus its index, about 10000 bytes, so 300 writes
        // reach about 3 MB and force the log to be trimmed.
        java.util.Arrays.fill(block, '\u00e9'); // two bytes each as written
        for (int i = 0; i < 300; i++)
            MainActivity.mLogPrinter.write(new String(block) + i);
        File log = new File(activity.getFilesDir(), "log_printer.txt");
        assertTrue(log.length() < K.FILE_LOG_MAX_SIZE);
        // The file must end with the last write, so trimming drops the oldest text; trim removes
        // whatever line ending follows.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").trim().endsWith("\u00e9299"));
        // Two long single writes must still leave the web server log below the limit.
        MainActivity.mLogWebserver.write("x".repeat(120000));
        MainActivity.mLogWebserver.write("x".repeat(150000));
        assertTrue(new File(activity.getFilesDir(), "log_webserver.txt").length() < K.FILE_LOG_MAX_SIZE);
        // Passing a caller prefixes the line with the caller's class name.
        MainActivity.mLogSystem.write("from a caller", activity);
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "log_system.txt").toPath())).contains("MainActivity - from a caller"));
    }
}
