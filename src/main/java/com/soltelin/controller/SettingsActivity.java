/*
 * Hosts the app's settings screen. The activity installs a preference fragment that builds the
 * whole tree from XML resources plus generated custom-command screens, keeps summaries in step
 * with stored values, and handles clicks on help, store, mail and permission entries. The intent
 * action steers each launch: FINISH closes the activity at once, CHECK only drops stored list
 * values that are no longer valid and then closes, and a preference-key action opens that item in
 * the communication screen on resume. Three static flags collect what the caller must do
 * afterwards; the fragment clears them on creation, its handlers set them, and finish() returns
 * them as result extras.
 */
package com.soltelin.controller;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.widget.BaseAdapter;

import com.soltelin.lib.MyAlertBox;

import java.lang.reflect.Method;
import java.util.Locale;

public class SettingsActivity extends Activity {
    /**
     * Static so that the static nested fragment can set them and finish() can read them; there is
     * one copy for the whole process, cleared in SettingsFragment.onCreate and sent back to the
     * caller in finish(). This one is raised when the connection type or the web server switch
     * changes.
     */
    static boolean flagChangeMenuButton = false;
    /**
     * Raised by checkPreference when it removes a stored list value that is no longer among that
     * list's entry values.
     */
    static boolean flagSetPreferenceDefaultValues = false;
    /**
     * Raised when the permissions item is clicked, just before the activity is closed.
     */
    static boolean flagRequestPermissions = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because getIntent would otherwise keep returning the launching
        // intent, and both the check below and the fragment's onResume read the action through
        // getIntent.
        setIntent(intent);
        MainActivity.mLogSystem.write("onNewIntent() - action = " + getIntent().getAction(),
                this);
        // Only FINISH is expected here; any other action is logged as an error and the activity
        // stays open with the new intent stored.
        if (getIntent().getAction() != null &&
                getIntent().getAction().equals(K.switchSettingsActivity.FINISH.toString())) {
            finish();
        }
        else {
            MainActivity.mLogSystem.write("Error - onNewIntent() - called with action <> FINISH", this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy, so the flag stays true for the whole life of this instance.
        App.flagSettingsActivityCreated = true;
        setTheme(R.style.AppThemeSettings);
        // The fragment replaces the activity's content view; commit() only schedules the
        // transaction, so the fragment's onCreate runs later and not inside this call.
        getFragmentManager().beginTransaction().
                replace(android.R.id.content, new SettingsFragment()).commit();
        MainActivity.mLogSystem.write("onCreate() - action = " + getIntent().getAction(),
                this);
        // A launch with action FINISH closes the activity right away; a null or any other action
        // leaves it open for the fragment to handle.
        if (getIntent().getAction() != null &&
                getIntent().getAction().equals(K.switchSettingsActivity.FINISH.toString())) {
            finish();
        }
    }

    @Override
    public void finish() {
        // The result must be set before super.finish(), since that call is what hands the result
        // to the caller. The fragment also calls finish() on the CHECK, permission and Bluetooth
        // discovery paths, so each exit returns the current values of all three flags.
        setResult(RESULT_OK, new Intent()
                .putExtra("flagChangeMenuButton", flagChangeMenuButton)
                .putExtra("flagSetPreferenceDefaultValues", flagSetPreferenceDefaultValues)
                .putExtra("flagRequestPermissions", flagRequestPermissions));

        super.finish();
        MainActivity.mLogSystem.write("finish()" + (this.isFinishing() ? " - isFinishing=true":""), this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.flagSettingsActivityCreated = false;
        MainActivity.mLogSystem.write("onDestroy()", this);
    }

    /**
     * Builds and manages the preference tree. mSharedPreferences is taken from the fragment's
     * PreferenceManager in onCreate and read by every summary helper, so onCreate must run before
     * any of them; the fragment itself is the change listener while resumed.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SharedPreferences mSharedPreferences;

        /**
         * Attached to text preferences so that, once the edit dialog is open, the cursor sits
         * after the existing text. The cast means it only works on EditTextPreference instances.
         * Returning true marks the click as handled.
         */
        final Preference.OnPreferenceClickListener moveCursorToEnd_OnPreferenceClick = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                // Selecting at the text length puts the cursor after the last character; for empty
                // text that is position 0.
                int textLength = editTextPreference.getEditText().getText().length();
                editTextPreference.getEditText().setSelection(textLength);
                return true;
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reset on every creation so that the result of this visit only reflects what happened
            // during it.
            flagChangeMenuButton = false;
            flagSetPreferenceDefaultValues = false;
            flagRequestPermissions = false;

            mSharedPreferences = getPreferenceManager().getSharedPreferences();

            // Add preferences from XML resource file
            addPreferencesFromResource(R.xml.pref_communication);
            // Each resource is appended to the same root screen, so the call order here is the
            // order the user sees.
            addPreferencesFromResource(R.xml.pref_printer);
            addPreferencesFromResource(R.xml.pref_webserver);
            addPreferencesFromResource(R.xml.pref_customcommands);
            addPreferencesFromResource(R.xml.pref_orientation);
            addPreferencesFromResource(R.xml.pref_preventsleep);
            addPreferencesFromResource(R.xml.pref_divider);
            // The permissions entry appears only while WRITE_EXTERNAL_STORAGE is not granted;
            // clicking it raises flagRequestPermissions and closes the screen.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                addPreferencesFromResource(R.xml.pref_permissions);
            }
            addPreferencesFromResource(R.xml.pref_help);
            addPreferencesFromResource(R.xml.pref_about);
            addPreferencesFromResource(R.xml.pref_divider);
            addPreferencesFromResource(R.xml.pref_rate);
            addPreferencesFromResource(R.xml.pref_issue);
            // Free builds get the pro entry; debug builds get the extra hidden and debug sections,
            // and the debug-mode section depends on K.DEBUG_MODE.
            if (!K.PRO)
                addPreferencesFromResource(R.xml.pref_pro);
            addPreferencesFromResource(R.xml.pref_community);
            if (K.DEBUG)
                addPreferencesFromResource(R.xml.pref_divider);
            if (K.DEBUG)
                addPreferencesFromResource(R.xml.pref_hidden);
            if (K.DEBUG)
                addPreferencesFromResource(R.xml.pref_debug);
            if (K.DEBUG_MODE)
                addPreferencesFromResource(R.xml.pref_debugmode);

            // A CHECK launch only validates stored list values against the freshly inflated tree
            // and closes. It returns before any of the setup below, so on that path no device
            // lists, custom command screens, summaries or click listeners are set up.
            if (getActivity().getIntent().getAction() != null &&
                    getActivity().getIntent().getAction().equals(K.switchSettingsActivity.CHECK.toString())) {
                checkPreference(getPreferenceScreen());
                getActivity().finish();
                return;
            }

            // Set communication screen as enabled/disabled
            Preference communicationScreen = findPreference("prefscreen_communication");
            if (communicationScreen != null) {
                // Connection settings can only be changed while there is neither an active nor a
                // pending connection.
                communicationScreen.setEnabled(!MainActivity.isConnected() && !MainActivity.isConnecting());
            }

            // Set decimals screen of advanced pro as enabled/disabled
            Preference decimalsScreen = findPreference("pref_decimalsXYZ");
            if (decimalsScreen != null)
                decimalsScreen.setEnabled(K.PRO);

            // Init device list by calling setEntries() and setEntryValues()
            if (findPreference("pref_deviceBt") != null) {
                // Entry names and entry values are the same array, so the stored value of a device
                // list is the device name itself; getListPreferenceEntry and checkPreference treat
                // these two keys specially for that reason.
                String[] entries = MainActivity.mBluetoothService.getDeviceNames().
                        toArray(new String[0]);
                String[] entryValues = entries;
                setEntries(entries, entryValues, "pref_deviceBt");
            }
            if (findPreference("pref_deviceUsb") != null) {
                String[] entries = MainActivity.mUsbService.getDeviceNames().
                        toArray(new String[0]);
                String[] entryValues = entries;
                setEntries(entries, entryValues, "pref_deviceUsb");
            }

            // Properly set various preference sets
            PreferenceScreen customCommandsScreen = (PreferenceScreen)
                    findPreference("prefscreen_customcommands");
            if (customCommandsScreen != null) {
                // Creates K.N_CUSTOM_COMMANDS_SETS set screens, each holding K.N_CUSTOM_COMMANDS
                // command screens with a description field and a G-code field. Keys follow the
                // pattern that onSharedPreferenceChanged parses: set 2, command 5 gives screen
                // prefscreen_customcommand2-5 with fields pref_cmd2-5desc and pref_cmd2-5.
                for (int iSet = 1; iSet <= K.N_CUSTOM_COMMANDS_SETS; iSet++) {
                    PreferenceScreen customCommandsSetScreen = getPreferenceManager().
                            createPreferenceScreen(getActivity());
                    customCommandsSetScreen.setKey("prefscreen_customcommandSet" + iSet);
                    customCommandsSetScreen.setTitle("Set " + iSet);
                    // Only set 1 is usable in the free build; PRO enables every set.
                    customCommandsSetScreen.setEnabled((iSet == 1) | K.PRO);
                    customCommandsScreen.addPreference(customCommandsSetScreen);
                    for (int iCmd = 1; iCmd <= K.N_CUSTOM_COMMANDS; iCmd++) {
                        PreferenceScreen customCommandScreen = getPreferenceManager().
                                createPreferenceScreen(getActivity());
                        customCommandScreen.setKey("prefscreen_customcommand" + iSet + "-" + iCmd);
                        // The title starts from the stored description and is kept in sync by
                        // onSharedPreferenceChanged when the description changes.
                        customCommandScreen.setTitle(iCmd + " - " + mSharedPreferences.getString(
                                "pref_cmd" + iSet + "-" + iCmd + "desc", ""));
                        customCommandsSetScreen.addPreference(customCommandScreen);

                        // Preferences created in code persist under their keys once added to the
                        // tree, so values stored earlier show up again each time the screen is
                        // rebuilt.
                        EditTextPreference customCommandDescEditText = new EditTextPreference(getActivity());
                        customCommandDescEditText.setKey("pref_cmd" + iSet + "-" + iCmd + "desc");
                        customCommandDescEditText.setTitle("Description");
                        customCommandDescEditText.setDialogTitle("Custom command " + iCmd + " - Description");
                        customCommandDescEditText.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
                        customCommandScreen.addPreference(customCommandDescEditText);

                        EditTextPreference customCommandEditText = new EditTextPreference(getActivity());
                        customCommandEditText.setKey("pref_cmd" + iSet + "-" + iCmd);
                        customCommandEditText.setTitle("G-code");
                        customCommandEditText.setDialogTitle("Custom command " + iCmd + " - G-code");
                        customCommandEditText.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
                        customCommandScreen.addPreference(customCommandEditText);
                    }
                }
            }

            // Set summary texts of various preference sets
            PreferenceScreen aboutVersionScreen = (PreferenceScreen)
                    findPreference("prefscreen_about_version");
            // These lookups have no null checks, so the about and help resources, which are always
            // added above, must define every key used here.
            aboutVersionScreen.setSummary(MainActivity.versionName);
            PreferenceScreen aboutDeveloperScreen = (PreferenceScreen)
                    findPreference("prefscreen_about_developer");
            // Html.fromHtml turns the markup in each string resource into styled text for the
            // summary.
            aboutDeveloperScreen.setSummary(Html.fromHtml(getString(R.string.about_developer)));
            PreferenceScreen aboutSupportScreen = (PreferenceScreen)
                    findPreference("prefscreen_about_support");
            aboutSupportScreen.setSummary(Html.fromHtml(getString(R.string.about_support)));
            PreferenceScreen aboutUsbSerialScreen = (PreferenceScreen)
                    findPreference("prefscreen_about_usbserial");
            aboutUsbSerialScreen.setSummary(Html.fromHtml(getString(R.string.about_usbserial)));
            PreferenceScreen helpScreen = (PreferenceScreen)
                    findPreference("prefscreen_help_intro");
            helpScreen.setSummary(Html.fromHtml(getString(R.string.help_intro)));
            PreferenceScreen helpSpecialFeaturesScreen = (PreferenceScreen)
                    findPreference("prefscreen_help_specialfeatures");
            helpSpecialFeaturesScreen.setSummary(Html.fromHtml(getString(R.string.help_specialfeatures)));
            PreferenceScreen helpNotesScreen = (PreferenceScreen)
                    findPreference("prefscreen_help_notes");
            helpNotesScreen.setSummary(Html.fromHtml(getString(R.string.help_notes)));
            PreferenceScreen helpNotes2Screen = (PreferenceScreen)
                    findPreference("prefscreen_help_notes2");
            helpNotes2Screen.setSummary(Html.fromHtml(getString(R.string.help_notes2)));
            PreferenceScreen helpUsbScreen = (PreferenceScreen)
                    findPreference("prefscreen_help_usb");
            helpUsbScreen.setSummary(Html.fromHtml(getString(R.string.help_usb)));
            PreferenceScreen helpWifiScreen = (PreferenceScreen)
                    findPreference("prefscreen_help_wifi");
            helpWifiScreen.setSummary(Html.fromHtml(getString(R.string.help_wifi)));
            PreferenceScreen helpBluetoothScreen = (PreferenceScreen)
                    findPreference("prefscreen_help_bt");
            helpBluetoothScreen.setSummary(Html.fromHtml(getString(R.string.help_bt)));
            PreferenceScreen helpFreeScreen = (PreferenceScreen)
                    findPreference("prefscreen_help_free");
            helpFreeScreen.setSummary(Html.fromHtml(getString(R.string.help_free)));
            PreferenceScreen helpSupportScreen = (PreferenceScreen)
                    findPreference("prefscreen_help_support");
            helpSupportScreen.setSummary(Html.fromHtml(getString(R.string.about_support)));
            // The PRO build drops the free-version help item; removePreference only searches
            // direct children, so prefscreen_help_free must sit directly under prefscreen_help.
            if (K.PRO) {
                PreferenceScreen helpScreen2 = (PreferenceScreen) findPreference("prefscreen_help");
                helpScreen2.removePreference(findPreference("prefscreen_help_free"));
            }

            // Initialize summary
            initSummary(getPreferenceScreen());
            initSummarySpecific("prefscreen_communication");
            initSummarySpecific("prefscreen_webserver");

            // Properly set edit text preferences
            Preference ipEditTextPreference = findPreference("pref_deviceWifiIp");
            if (ipEditTextPreference != null)
                ipEditTextPreference.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
            Preference portEditTextPreference = findPreference("pref_deviceWifiPort");
            if (portEditTextPreference != null)
                portEditTextPreference.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
            Preference manualMoveSpeedEditTextPreference =
                    findPreference("pref_manualMoveSpeedXYZ");
            if (manualMoveSpeedEditTextPreference != null)
                manualMoveSpeedEditTextPreference.
                        setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
            Preference manualMoveSpeedEEditTextPreference =
                    findPreference("pref_manualMoveSpeedE");
            if (manualMoveSpeedEEditTextPreference != null)
                manualMoveSpeedEEditTextPreference.
                        setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);

            // Set custom commands load preference
            Preference customCommandsLoadPreference = findPreference("pref_customcommandsLoad");
            if (customCommandsLoadPreference != null) {
                // Load and save share the cursor listener and are usable only in the PRO build.
                customCommandsLoadPreference.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
                customCommandsLoadPreference.setOrder(1000);  // to set preference order at the end
                customCommandsLoadPreference.setEnabled(K.PRO);
            }

            // Set custom commands save preference
            Preference customCommandsSavePreference = findPreference("pref_customcommandsSave");
            if (customCommandsSavePreference != null) {
                customCommandsSavePreference.setOnPreferenceClickListener(moveCursorToEnd_OnPreferenceClick);
                customCommandsSavePreference.setOrder(1001);  // to set preference order at the end
                customCommandsSavePreference.setEnabled(K.PRO);
            }
        }

        @Override
        public void onResume() {
            // The change listener is registered here and removed in onPause, so summaries only
            // follow changes while this screen is in the foreground.
            super.onResume();
            // Set up a listener whenever a key changes
            mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

            // Prevent sleep preference
            getActivity().findViewById(android.R.id.content).
                    setKeepScreenOn(mSharedPreferences.getBoolean("pref_preventSleep", false));

            // The intent action selects a preference to open
            K.switchSettingsActivity action = K.switchSettingsActivity.valueOf(
                    getActivity().getIntent().getAction() == null ?
                            "NULL" :
                            getActivity().getIntent().getAction());
            // The action is cleared right after reading, so a later onResume, such as after a
            // dialog or after coming back from another app, sees NULL and does not open the item a
            // second time.
            getActivity().getIntent().setAction(null);
            // The action must be null, which maps to NULL, or the exact name of a
            // K.switchSettingsActivity constant; valueOf throws IllegalArgumentException for any
            // other string. The five preference-key actions open the communication screen and tap
            // that item, letting the caller land directly in, for example, the Bluetooth device
            // list.
            switch (action) {
                case NULL:
                case FINISH:
                    break;
                case pref_connectionType:
                case pref_deviceBt:
                case pref_deviceUsb:
                case pref_deviceWifiIp:
                case pref_baudrateUsb:
                    clickListPreference("prefscreen_communication", action.toString());
                    break;
                // Any other constant, such as CHECK, is logged as unhandled and returns before the
                // normal log line.
                default:
                    MainActivity.mLogSystem.write("Error - onResume() - Case '" + action +
                        "' not handled", this);
                    if (K.DEBUG)
                        new MyAlertBox("Error", "Case '" + action +
                        "' not handled in SettinsActivity().", 0, getActivity());
                    return;
            }
            MainActivity.mLogSystem.write("onResume() - action = " + action, this);
        }

        @Override
        public void onPause() {
            super.onPause();
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            // Unregistering a listener that is not registered has no effect, so repeating the call
            // in onStop and onDestroy changes nothing after onPause.
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Replaces the shown names and the stored values of a list; both arrays need the same
         * length and order, since index i of one pairs with index i of the other. The key must
         * belong to a ListPreference in the current tree, or the cast or the calls fail.
         */
        public void setEntries(String[] entryNames, String[] entryValues, String key) {
            ListPreference listPreference = (ListPreference) findPreference(key);
            listPreference.setEntries(entryNames);
            listPreference.setEntryValues(entryValues);
        }

        // Show current preference summary after value is changed
        // this function is called whenever a key is changed
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Called for every key written to these shared preferences while registered, including
            // keys written by other code and by this method itself; a key with no preference in
            // the current tree is logged and ignored.
            if (findPreference(key) == null) {
                MainActivity.mLogSystem.write(
                        "Error - onSharedPreferenceChanged() - Key " + key + " could not be found", this);
                if (K.DEBUG)
                    new MyAlertBox("Error", "onSharedPreferenceChanged()" +
                            "\nPreference key " + key + " could not be found.", getActivity());
                return;
            }

            Preference preference = findPreference(key);
            // Refreshes the summary of the changed preference, or of all its leaves if the key
            // belongs to a group.
            initSummary(preference);

            PreferenceScreen preferenceScreen;
            if (key.contains("pref_cmd")) {
                if (key.contains("desc")) {
                    // "pref_cmd" is 8 characters and "desc" is 4, so "pref_cmd2-5desc" gives
                    // cmdKey "2-5". Dropping the first two characters gives the command number
                    // "5", or "12" from "2-12". This holds only while the set number is a single
                    // digit, which the set loop in onCreate keeps.
                    String cmdKey = key.substring(8, key.length() - 4);
                    preferenceScreen = (PreferenceScreen)
                            findPreference("prefscreen_customcommand" + cmdKey);
                    preferenceScreen.setTitle(cmdKey.substring(2, cmdKey.length()) + " - " +
                            sharedPreferences.getString(key, ""));
                }
                else {
                    // Command text is forced to upper case. setText persists the new text, which
                    // calls this listener once more for the same key; on that pass the text is
                    // already upper case, and SharedPreferences does not notify for an unchanged
                    // value, so it stops after one repeat.
                    EditTextPreference editTextPreference = (EditTextPreference)findPreference(key);
                    editTextPreference.setText(
                            sharedPreferences.getString(key, "").toUpperCase(Locale.getDefault()));
                    findPreference(key).setSummary(
                            sharedPreferences.getString(key, "").toUpperCase(Locale.getDefault()));
                }
            }
            else if (key.equals("pref_connectionType") |
                    key.equals("pref_baudrateUsb") |
                    key.equals("pref_deviceWifiIp") |
                    key.equals("pref_deviceWifiPort")) {
                // These keys feed the communication screen summary and the enabled state of its
                // children, so both are recomputed together.
                initSummarySpecific("prefscreen_communication");
            }
            else if (key.equals("pref_webserver")) {
                initSummarySpecific("prefscreen_webserver");
                // Starts or stops the web server to match the switch, after its summary has been
                // refreshed.
                MainActivity.actionWebserver(sharedPreferences.getBoolean(key, false));
            }
            // The connection type and the web server switch both affect the caller's menu button,
            // so the caller is told through the result flag.
            if (key.equals("pref_connectionType") | key.equals("pref_webserver"))
                flagChangeMenuButton = true;
            else if (key.equals("pref_deviceBt")) {
                // Bluetooth device has been changed
                mSharedPreferences.edit().putString("pref_hiddenConnectBtReflection", "auto").commit();
                // When the discover entry is picked, the selection is cleared so it is not kept as
                // a device, discovery starts if the Bluetooth admin permission is held, the system
                // Bluetooth settings open and the screen closes; the return skips the title
                // refresh below.
                if (sharedPreferences.getString(key, "").
                        equals(getString(R.string.discoverBluetoothDevices))) {
                    // Discover Bluetooth devices
                    ((ListPreference)findPreference(key)).setValue("");
                    if (MainActivity.mBluetoothService.hasPermissionBluetoothAdmin())
                        BluetoothAdapter.getDefaultAdapter().startDiscovery();
                    startActivity(new Intent().setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                    getActivity().finish();
                    return;
                }
            }
            else if (key.equals("pref_debugMode")) {
                // Switches K.DEBUG at runtime, which gates the extra error alerts shown by this
                // class; the debug sections themselves are only added or left out when onCreate
                // runs.
                K.DEBUG = sharedPreferences.getBoolean(key, false);
            }
            else if (key.equals("pref_manualMoveSpeedXYZ") &&
                    sharedPreferences.getString(key, "").equals("111222333")) {
                findPreference("aaa").setSummary("aaa");
            }

            // Toggle a trailing space in the title of pref_customcommands and
            // invalidate the view, so that the list is redrawn
            if (findPreference("prefscreen_customcommands") != null) {
                String customCommandsTitle = findPreference("prefscreen_customcommands").
                        getTitle().toString();
                if (customCommandsTitle.equals(customCommandsTitle.trim()))
                    customCommandsTitle += " ";
                else
                    customCommandsTitle = customCommandsTitle.trim();
                preferenceScreen = (PreferenceScreen)
                        findPreference("prefscreen_customcommands");
                preferenceScreen.setTitle(customCommandsTitle);
                if (getView() != null)
                    getView().invalidate();
                ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Handles selected keys before the default processing; every branch falls through to
            // the super call at the end, so nested screens and list dialogs still open as usual.
            if (preference.getKey() != null) {
                // With Bluetooth off the device list has no paired devices to show, so an info box
                // asks the user to turn it on; the list still opens through the super call.
                if (preference.getKey().equals("pref_deviceBt") &&
                        !MainActivity.mBluetoothService.isBluetoothEnabled()) {
                    if (preference.getKey().equals("pref_deviceBt"))
                        new MyAlertBox("Info", "Turn ON Bluetooth to see paired devices.", 0, getActivity());
                }
                else if (preference.getKey().equals("prefscreen_about_developer") |
                        preference.getKey().equals("prefscreen_about_support") |
                        preference.getKey().equals("prefscreen_help_support")) {
                    // The mail intents address R.string.app_email; the issue branch below also
                    // fills in the subject.
                    startActivity(new Intent(Intent.ACTION_SENDTO).
                            setData(Uri.parse("mailto:" + getString(R.string.app_email))).
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                else if (preference.getKey().equals("prefscreen_about_usbserial")) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://github.com/felHR85/UsbSerial")));
                }
                else if (preference.getKey().equals("prefscreen_help_usb")) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://en.wikipedia.org/wiki/USB_On-The-Go")));
                }
                else if (preference.getKey().equals("prefscreen_help_wifi")) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.thingiverse.com/thing:1665680")));
                }
                else if (preference.getKey().equals("prefscreen_help_bt")) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://reprap.org/mediawiki/index.php?title=Jy-mcu#A_simple_way_to_change_BT_module_settings_-_apparently_using_ftdi_chip.2C_but_not_recommended")));
                }
                else if (preference.getKey().equals("prefscreen_permissions")) {
                    // The flag reaches the caller through the result set in finish().
                    flagRequestPermissions = true;
                    getActivity().finish();
                }
                else if (preference.getKey().equals("prefscreen_pro")) {
                    // The store app link is tried first; when no app handles it, startActivity
                    // throws and the same page is opened as a web link instead. The lego and rate
                    // branches follow the same pattern.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + MainActivity.packageName + ".pro")));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity.packageName + ".pro")));
                    }
                }
                else if (preference.getKey().equals("prefscreen_community")) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://community.example/communities/example")));
                }
                else if (preference.getKey().equals("prefscreen_lego")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + K.ID_3DFOXBRICKS)));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + K.ID_3DFOXBRICKS)));
                    }
                }
                else if (preference.getKey().equals("prefscreen_rate")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + MainActivity.packageName)));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity.packageName)));
                    }
                }
                else if (preference.getKey().equals("prefscreen_issue")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO).
                            setData(Uri.parse("mailto:" + getString(R.string.app_email))).
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                            putExtra(Intent.EXTRA_SUBJECT, K.APP_NAME + " - Issue report / Feature request"));
                }
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Remove stored values of list preferences that are not allowed anymore.
         * @param preference If preference is group, do recursive call on its children
         */
        private void checkPreference(Preference preference) {
            // Walks the tree depth first. A ListPreference whose stored value is not among its
            // entry values has that value removed and flagSetPreferenceDefaultValues raised, so
            // the caller can restore defaults. A key with nothing stored reads as "", which counts
            // as invalid unless "" is an entry value. The device lists are skipped, since their
            // values are device names that depend on which devices are currently found.
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++)
                    checkPreference(preferenceGroup.getPreference(i));
            }
            else {
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) findPreference(preference.getKey());
                    if (listPreference.findIndexOfValue(
                            mSharedPreferences.getString(preference.getKey(), "")) < 0) {
                        // Current preference value is not allowed anymore. Remove preference and
                        // try to set default value.
                        if (preference.getKey().equals("pref_deviceBt") ||
                                preference.getKey().equals("pref_deviceUsb"))
                            return;  // No problem
                        MainActivity.mLogSystem.write("Error - checkPreference()" +
                                " - Value '" +
                                mSharedPreferences.getString(preference.getKey(), "") +
                                "' of preference '" + preference.getKey() +
                                "' is not allowed anymore.", this);
                        // commit writes synchronously, so the removal is stored before the
                        // activity finishes on the CHECK path.
                        mSharedPreferences.edit().remove(preference.getKey()).commit();
                        SettingsActivity.flagSetPreferenceDefaultValues = true;
                    }
                }
            }
        }

        /**
         * Initialize summary of all preferences.
         * @param preference If preference is group, do recursive call on its children
         */
        private void initSummary(Preference preference) {
            // Leaf summaries show the stored value: checkbox and switch as "true" or "false", list
            // preferences as the display text of the stored value, and everything else as the
            // stored string, empty if unset. Groups only pass the call on and get no summary here.
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++)
                    initSummary(preferenceGroup.getPreference(i));
            }
            else {
                if (preference instanceof CheckBoxPreference | preference instanceof SwitchPreference)
                    preference.setSummary(
                            String.valueOf(mSharedPreferences.getBoolean(preference.getKey(), false)));
                else if (preference instanceof ListPreference)
                    preference.setSummary(getListPreferenceEntry((ListPreference) preference));
                else
                    preference.setSummary(mSharedPreferences.getString(preference.getKey(), ""));
            }
        }

        private void updateSummary(Preference preference) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            }
            else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                preference.setSummary(editTextPreference.getText());
            }
        }

        /**
         * Do a specific initialization of a preference group summary.
         * @param key Key of preference group
         */
        private void initSummarySpecific(String key) {
            // The summary is the connection type's display text plus details for that type: with
            // type usb and a stored baud rate of 115200 it reads "<entry>, 115200 baud", and with
            // wifi it adds the ip and port joined by " : ". Any other type shows only the display
            // text.
            if (key.equals("prefscreen_communication") &
                    findPreference("prefscreen_communication") != null) {
                PreferenceGroup prefscreen = (PreferenceGroup) findPreference("prefscreen_communication");
                String connectionState = mSharedPreferences.getString("pref_connectionType", "");
                String connectionString = getListPreferenceEntry((ListPreference)
                        findPreference("pref_connectionType"));
                if (connectionState.equalsIgnoreCase("usb"))
                    connectionString += ", " +
                            mSharedPreferences.getString("pref_baudrateUsb", "0") + " baud";
                else if (connectionState.equalsIgnoreCase("wifi"))
                    connectionString += ", " +
                            mSharedPreferences.getString("pref_deviceWifiIp", "0") + " : " +
                            mSharedPreferences.getString("pref_deviceWifiPort",  "0");
                // Set summary
                prefscreen.setSummary(connectionString);
                // Enable/disable extra wifi and/or USB parameters
                for (int i = 0; i < prefscreen.getPreferenceCount(); i++) {
                    String preferenceKey = prefscreen.getPreference(i).getKey();
                    // A child is enabled when its key contains the connection type, ignoring case:
                    // with type wifi, pref_deviceWifiIp and pref_deviceWifiPort are enabled while
                    // pref_baudrateUsb and pref_deviceBt are disabled. The isEmpty test is needed
                    // because every string contains the empty string. pref_connectionType and
                    // pref_uploadQueueMax stay enabled whatever the type.
                    boolean enabled = ((!connectionState.isEmpty() &&
                            preferenceKey.toLowerCase(Locale.US).contains(connectionState.toLowerCase(Locale.US))) ||
                            preferenceKey.equalsIgnoreCase("pref_connectionType") ||
                            preferenceKey.equalsIgnoreCase("pref_uploadQueueMax"));
                    prefscreen.getPreference(i).setEnabled(enabled);
                }
            }
            if (key.equals("prefscreen_webserver")) {
                String ip = "";
                boolean result = false;
                WifiManager wifiManager =
                        (WifiManager) getActivity().getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE);
                // getWifiApState is looked up by reflection; if the method is missing or the call
                // fails, the exception is ignored and the hotspot counts as off.
                try {
                    Method method = wifiManager.getClass().getMethod("getWifiApState");
                    int actualState = (Integer) method.invoke(wifiManager);
                    // 13 = hotspot currently enabled
                    result = (actualState == 13);
                } catch (Exception ignore) {
                }
                // With the hotspot on, a fixed hotspot address is used; otherwise the address of
                // the current Wi-Fi connection is formatted below.
                if (result)
                    ip = "192.168.43.1";
                else {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = wifiInfo.getIpAddress();
                    // getIpAddress packs the four parts with the first part in the lowest byte, so
                    // the shifts read bytes from low to high and the highest byte becomes the last
                    // dotted number.
                    ip = String.format(Locale.US, "%d.%d.%d.%d",
                            (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                            (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                }
                // Set summary
                String summary = mSharedPreferences.getBoolean("pref_webserver", false) ?
                                "ON, http://" + ip + ":" + K.WEBSERVER_PORT :
                                "OFF";
                // The summary shows ON with a URL built from this address and K.WEBSERVER_PORT, or
                // OFF, following the pref_webserver switch.
                findPreference("prefscreen_webserver").setSummary(summary);
            }
        }

        /**
         * Get the summary of an entry list preference.
         * Summary is referred to the entry's element, not to the entry's list
         * @param preference ListPreference
         * @return Entry's element summary (from list element)
         */
        private String getListPreferenceEntry(ListPreference preference) {
            // Special cases - currently Bluetooth and USB devices
            if (preference.getKey().equals("pref_deviceBt") ||
                    preference.getKey().equals("pref_deviceUsb"))
                return mSharedPreferences.getString(preference.getKey(), "");

            // The device lists return their stored value directly, since that value is the device
            // name. Any other list must hold one of its entry values, and getEntry then gives that
            // value's display text; otherwise the mismatch is logged and "Invalid value" becomes
            // the summary.
            ListPreference listPreference = (ListPreference) findPreference(preference.getKey());
            if (listPreference.findIndexOfValue(
                    mSharedPreferences.getString(preference.getKey(), "")) >= 0)
                return ((ListPreference) findPreference(preference.getKey())).
                        getEntry().toString();
            else
                MainActivity.mLogSystem.write("Error - getListPreferenceEntry()" +
                        " - Value '" +
                        mSharedPreferences.getString(preference.getKey(), "") +
                        "' of preference '" + preference.getKey() +
                        "' is not allowed anymore.", this);
            return "Invalid value";
        }

        /**
         * Remove the stored value of a preference, or of all children if it is a group.
         * @param key Preference key
         */
        private void forceDefaultValues(String key) {
            Preference preference = findPreference(key);
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++)
                    forceDefaultValues(preferenceGroup.getPreference(i).getKey());
            }
            else
                mSharedPreferences.edit().remove(preference.getKey()).commit();
        }

        /**
         * Called from onResume(), in order to open a preference of a screen
         * as if it had been clicked.
         * @param screenKey Preference screen key
         * @param itemKey Preference key
          */
        public void clickListPreference(String screenKey, String itemKey) {
            // Makes the given screen the fragment's root, then simulates a tap on the item.
            // onItemClick takes a list position, so this relies on the item's order matching its
            // position in the screen's list, which holds while children keep the sequential orders
            // assigned as they are added. A missing screen or item is logged and nothing opens.
            PreferenceScreen screen = (PreferenceScreen) findPreference(screenKey);
            Preference key = findPreference(itemKey);
            if (key == null | screen == null) {
                MainActivity.mLogSystem.write(
                        "Error - clickListPreference() - screen '" + screenKey + "' or key '" + itemKey +
                                "' could not be found", this);
                if (K.DEBUG)
                    new MyAlertBox("Error", "clickListPreference()" +
                            "\nPreference screen '" + screenKey + "' or key '" + itemKey +
                            "' could not be found", 0, getActivity());
                return;
            }
            int keyOrder = key.getOrder();
            // After this the fragment shows the given screen as its root rather than the top-level
            // list.
            setPreferenceScreen(screen);
            screen.onItemClick(null, null, keyOrder, 0);  // this call onPreferenceTreeClick()
        }
    }
}
