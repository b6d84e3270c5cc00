/*
 * The host's part of the printer's three links: it plugs the printer stand-in into Robolectric's
 * Bluetooth and USB shadows (the phone's radios), as a paired device and an attached USB device
 * with one bulk IN and one bulk OUT endpoint.
 */
package com.soltelin.controller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

public class Transports {
    public static final String BT_NAME = "Printer", BT_MAC = "00:11:22:33:44:55";
    public static final String USB_NAME = "0x2341:0x0042";

    /** Turns Bluetooth on with the printer as the one paired device, and serves its socket. */
    public static void bluetooth(Printer printer) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(BT_MAC);
        shadowOf(device).setName(BT_NAME);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        // the shadow hands the same socket to every caller, the app included
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Printer.start(() -> printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()));
    }

    /** Attaches the printer as a USB device, its permission granted. */
    public static UsbDevice usb(Context context) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 10, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0042, 2, 0, 0, "Printer", "Printer",
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The connection UsbService opened, or null while it has none. */
    public static UsbDeviceConnection usbConnection() {
        return ReflectionHelpers.getField(MainActivity.mUsbService, "mUsbDeviceConnection");
    }

    /** Serves the printer on the connection the app opened to the USB device. */
    public static void serveUsb(Printer printer, UsbDeviceConnection connection) {
        final ShadowUsbDeviceConnection shadow = shadowOf(connection);
        Printer.start(() -> printer.serve(shadow.getOutgoingDataStream(), new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                shadow.writeIncomingData(Arrays.copyOfRange(bytes, offset, offset + length));
            }
        }));
    }
}
