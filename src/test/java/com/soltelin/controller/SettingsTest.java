/*
 * Opens SettingsActivity from MainActivity's menu the way the user does, checks its preference
 * screens, their enabled state, summaries and link intents, and hands its result back to
 * MainActivity to check what MainActivity applies. openSettings fills the settings and started
 * fields that closeSettings reads, so it must run first in any test that closes Settings.
 * Preferences are written through phone.prefs, either before start or while Settings is open.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Jobs 1 (defaults and CHECK), 18 and 19: the settings screens, their results, the screen settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public Phone phone = new Phone();

    private SettingsActivity settings;
    private Intent started;

    /** Opens Settings from the menu, as the user does. */
    private SettingsActivity.SettingsFragment openSettings() {
        // The CHECK request made at start is taken off first, so the next pending request is the
        // one the menu item opens.
        shadowOf(phone.activity).getNextStartedActivityForResult();  // the CHECK at start
        phone.activity.onOptionsItemSelected(new RoboMenuItem(2));
        started = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
        // Settings is built from a copy of the started intent, and its fragment is found in the
        // content frame.
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(started)).setup().get();
        return (SettingsActivity.SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Hands Settings' result back to MainActivity, as the system does when it closes. */
    private void closeSettings() {
        settings.finish();
        // Gives MainActivity the same result code and data that Settings set before it finished.
        shadowOf(phone.activity).receiveResult(started,
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    @Test
    public void everyScreenIsThere() {
        phone.start();
        SettingsActivity.SettingsFragment fragment = openSettings();
        // Each key is passed as the assertion message, so a failure names the missing preference.
        for (String key : Arrays.asList("prefscreen_communication", "pref_uploadQueueMax", "pref_manualMoveSpeedE",
                "prefscreen_webserver", "pref_webserverRefreshTime", "pref_customcommandsSave", "pref_orientation",
                "pref_preventSleep", "prefscreen_permissions", "prefscreen_help_free", "prefscreen_about_usbserial",
                "prefscreen_rate", "prefscreen_issue", "prefscreen_pro", "prefscreen_lego", "prefscreen_customcommand3-12"))
            assertNotNull(key, fragment.findPreference(key));
        assertEquals(MainActivity.versionName, fragment.findPreference("prefscreen_about_version").getSummary());
        assertFalse(fragment.findPreference("prefscreen_customcommandSet2").isEnabled());
        assertFalse(fragment.findPreference("pref_decimalsXYZ").isEnabled());
        // With no paired Bluetooth device, the device list holds only the discover entry.
        assertEquals(Arrays.asList("Discover Bluetooth devices…"), Arrays.asList(((ListPreference) fragment.findPreference("pref_deviceBt")).getEntries()));
    }

    @Test
    public void wifiEnablesOnlyItsChildrenAndSummarizesThem() {
        phone.start();
        SettingsActivity.SettingsFragment fragment = openSettings();
        // WiFi is the starting connection type: the summary shows the address and the rule's port,
        // and only the WiFi entries are enabled.
        assertEquals("WiFi, 127.0.0.1 : " + phone.port, fragment.findPreference("prefscreen_communication").getSummary());
        assertTrue(fragment.findPreference("pref_deviceWifiPort").isEnabled());
        assertFalse(fragment.findPreference("pref_baudrateUsb").isEnabled());
        assertFalse(fragment.findPreference("pref_deviceBt").isEnabled());
        ((ListPreference) fragment.findPreference("pref_connectionType")).setValue("Usb");
        assertEquals("USB, 115200 baud", fragment.findPreference("prefscreen_communication").getSummary());
        assertTrue(fragment.findPreference("pref_baudrateUsb").isEnabled());
        assertFalse(fragment.findPreference("pref_deviceWifiIp").isEnabled());
        closeSettings();
        // The change makes the result ask MainActivity to rebuild its menu button.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("flagChangeMenuButton", false));
    }

    @Test
    public void customCommandsAreStoredUpperCaseAndTitleTheirScreen() {
        phone.start();
        SettingsActivity.SettingsFragment fragment = openSettings();
        // a click on a command never set opens its dialog
        ReflectionHelpers.callInstanceMethod(fragment.findPreference("pref_cmd1-4"), "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, fragment.getPreferenceScreen()));
        ((EditTextPreference) fragment.findPreference("pref_cmd1-4")).setText("g28 x");
        ((EditTextPreference) fragment.findPreference("pref_cmd1-4desc")).setText("Home X");
        // The command is stored upper-cased, and its screen title joins the command number with
        // its description.
        assertEquals("G28 X", phone.prefs.getString("pref_cmd1-4", ""));
        assertEquals("4 - Home X", fragment.findPreference("prefscreen_customcommand1-4").getTitle().toString());
        closeSettings();
        // After a pause and resume, MainActivity's fourth button, index 3, must show the new
        // description.
        phone.controller.pause().resume();
        assertEquals("Home X", MainFragment.btnCustomCmd[3].getText().toString());
    }

    @Test
    public void checkAtStartDropsAValueNoLongerAllowed() {
        // Invalid values are stored, then the start check must replace them with defaults: auto
        // orientation, 115200 baud, and a WiFi connection type that was never set.
        phone.prefs.edit().putString("pref_orientation", "sideways").putString("pref_baudrateUsb", "300").commit();
        phone.start();
        Start.runStartedSettings(phone.activity);
        assertEquals("auto", phone.prefs.getString("pref_orientation", ""));
        assertEquals("115200", phone.prefs.getString("pref_baudrateUsb", ""));
        assertEquals("Wifi", phone.prefs.getString("pref_connectionType", ""));
    }

    @Test
    public void linksStartTheirIntents() {
        phone.start();
        SettingsActivity.SettingsFragment fragment = openSettings();
        String[][] links = {{"prefscreen_rate", "market://details?id=com.soltelin.controller"},
                {"prefscreen_issue", "mailto:support@example.com"}, {"prefscreen_help_usb", "http://en.wikipedia.org/wiki/USB_On-The-Go"},
                {"prefscreen_about_developer", "mailto:support@example.com"}, {"prefscreen_community", "https://community.example/communities/example"},
                {"prefscreen_pro", "market://details?id=com.soltelin.controller.pro"}, {"prefscreen_lego", "market://details?id=com.soltelin.bricks"}};
        // Each entry must start an activity whose data URI equals the expected one, and the key
        // serves as the assertion message.
        for (String[] link : links) {
            Preference preference = fragment.findPreference(link[0]);
            fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), preference);
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getData().toString());
        }
    }

    @Test
    public void permissionsEntryClosesSettingsAndAsksForStorage() {
        phone.start();
        SettingsActivity.SettingsFragment fragment = openSettings();
        // The permissions entry finishes Settings, and once the result is back, MainActivity
        // requests the storage permission.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("prefscreen_permissions"));
        assertTrue(settings.isFinishing());
        closeSettings();
        assertNotNull(shadowOf(phone.activity).getLastRequestedPermission());
    }

    @Test
    public void orientationAndKeepScreenOnApplyWhenSettingsReturns() {
        phone.start();
        openSettings();
        // Preferences changed while Settings is open take effect only when it returns: landscape
        // orientation and the keep-screen-on window flag.
        phone.prefs.edit().putString("pref_orientation", "landscape").putBoolean("pref_preventSleep", true).commit();
        closeSettings();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, phone.activity.getRequestedOrientation());
        assertTrue((phone.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void communicationScreenIsDisabledWhileConnected() {
        phone.startConnected();
        // While a connection is open, the communication screen cannot be edited.
        assertFalse(openSettings().findPreference("prefscreen_communication").isEnabled());
    }
}
