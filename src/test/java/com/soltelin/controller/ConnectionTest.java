/*
 * Robolectric tests that drive MainActivity through the Phone rule: connecting over WiFi to a
 * local TCP port and over Bluetooth and USB, showing error dialogs, and disconnecting. Each test
 * starts the activity, presses the connect menu item, and then polls with waitFor or idle until
 * static UI fields or MainActivity state show the result. The rule sets WiFi preferences by
 * default, and the Bluetooth and USB tests override pref_connectionType before starting the
 * activity.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** Jobs 3 to 6: connect over Bluetooth, USB and WiFi, the error dialogs, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * Matches "30.0" through "90.0" with a zero units digit. For example, "60.0" passes, while
     * "25.0" and "100.0" do not.
     */
    private static boolean heated(android.widget.TextView temperature) {
        return temperature.getText().toString().matches("[3-9]0\\.0");
    }

    @Test
    public void wifiConnectsTalksAndDisconnects() {
        MainActivity activity = phone.startConnected();
        phone.waitFor(() -> phone.terminal().contains("Printer connected."));
        activity.sendGcode("M104 S200\nM105\n");
        // each M105 moves the temperature 10 degrees on, the silent status requests' too
        phone.waitFor(() -> heated(MainFragment.temperatureExtruder1) && heated(MainFragment.temperatureExtruder1bis));
        assertTrue(phone.terminal().contains("-> M104 S200"));

        // On a connected activity the same menu item disconnects.
        phone.pressConnect();
        assertFalse(MainActivity.isConnected());
        assertTrue(MainActivity.flagDisconnectedByUser);
        assertTrue(phone.terminal().contains("Printer disconnected."));
    }

    @Test
    public void bluetoothConnectsToThePairedPrinter() throws Exception {
        Transports.bluetooth(phone.printer);
        // Committed before start so the activity reads the Bluetooth settings when it connects.
        phone.prefs.edit().putString("pref_connectionType", "Bt").putString("pref_deviceBt", Transports.BT_NAME).commit();
        MainActivity activity = phone.startConnected();
        activity.sendGcode("G1 X12 Y3\nM114\n");
        // Y is only checked after X has shown 12.0, so it needs no wait of its own.
        phone.waitFor(() -> MainFragment.positionX.getText().toString().equals("12.0"));
        assertEquals("3.0", MainFragment.positionY.getText().toString());
    }

    @Test
    public void usbAsksForPermissionConnectsWhenGrantedAndDetachDisconnects() {
        UsbManager manager = (UsbManager) phone.app.getSystemService(android.content.Context.USB_SERVICE);
        android.hardware.usb.UsbDevice device = Transports.usb(phone.app);
        // Without permission the first connect press cannot connect, which the assertFalse below
        // checks.
        shadowOf(manager).revokePermission(device, phone.app.getPackageName());
        phone.prefs.edit().putString("pref_connectionType", "Usb").putString("pref_deviceUsb", Transports.USB_NAME).commit();
        MainActivity activity = phone.start();
        phone.pressConnect();
        assertFalse(MainActivity.isConnected());
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        // Adds the device with permission granted, then sends the broadcast that tells the
        // activity the permission request succeeded.
        activity.sendBroadcast(new Intent(K.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        phone.waitFor(MainActivity::isConnected);
        Transports.serveUsb(phone.printer, Transports.usbConnection());
        activity.sendGcode("M140 S60\nM105\n");
        phone.waitFor(() -> heated(MainFragment.temperatureBed));

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Gives the handler time to process the detach broadcast before connection state is
        // checked.
        phone.idle(10);
        assertFalse(MainActivity.isConnected());
    }

    @Test
    public void wifiFailureOffersToChooseAnotherDevice() throws Exception {
        int closedPort;
        // Binding to port 0 yields a free port, and try-with-resources closes it, so nothing
        // listens there and the WiFi connect fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        phone.prefs.edit().putString("pref_deviceWifiPort", String.valueOf(closedPort)).commit();
        MainActivity activity = phone.start();
        phone.pressConnect();
        // WifiService shows its error dialog under the CONNECT_WIFI tag.
        phone.waitFor(() -> activity.getFragmentManager().findFragmentByTag("CONNECT_WIFI") != null);
        assertFalse(MainActivity.isConnected());

        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CONNECT_WIFI");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle(10);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("pref_deviceWifiIp", settings.getAction());
    }

    @Test
    public void unpairedBluetoothNameAndMissingSettingsShowTheirDialogs() throws Exception {
        Transports.bluetooth(phone.printer);
        // A name that differs from Transports.BT_NAME, so no paired device matches.
        phone.prefs.edit().putString("pref_connectionType", "Bt").putString("pref_deviceBt", "Somebody else").commit();
        MainActivity activity = phone.start();
        phone.pressConnect();
        phone.idle(10);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("CONNECT_BT"));

        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phone.pressConnect();
        phone.idle(10);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ENABLE_BT"));

        phone.prefs.edit().remove("pref_connectionType").commit();
        phone.pressConnect();
        phone.idle(10);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("pref_connectionType"));
        // Calls the callback directly with code 2, as pressing the dialog's last button would.
        activity.onDialogClick("pref_connectionType", 2);
        assertEquals("pref_connectionType", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void communicationFailureDisconnects() {
        MainActivity activity = phone.startConnected();
        // Posts the same message ConnectedThread sends on an I/O error.
        activity.mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
        phone.idle(10);
        assertFalse(MainActivity.isConnected());
        assertTrue(phone.terminal().contains("Communication failure."));
    }
}
