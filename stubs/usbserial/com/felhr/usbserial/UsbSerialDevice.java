/*
 * Stand-in for the UsbSerial library's UsbSerialDevice (com.felhr.usbserial), which no package
 * registry reachable here serves: only the members that UsbService calls. It drives a device with
 * one bulk IN and one bulk OUT endpoint over the UsbDeviceConnection it is given: writes by
 * bulkTransfer, reads by UsbRequest queue + requestWait, one byte at a time up to the end of a
 * line. Line settings (baud rate, bits, parity, flow) are kept but not sent: a CDC bridge that
 * needs them is not served by this stand-in.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class UsbSerialDevice implements UsbSerialInterface {
    public static final boolean mr1Version = true;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint, outEndpoint;
    private UsbRequest request;
    private Thread readThread;
    int baudRate, dataBits, stopBits, parity, flowControl;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = in;
        this.outEndpoint = out;
    }

    /** Returns null when the device has no interface with both a bulk IN and a bulk OUT endpoint. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    in = endpoint;
                else
                    out = endpoint;
            }
            if (in != null && out != null)
                return new UsbSerialDevice(connection, usbInterface, in, out);
        }
        return null;
    }

    public boolean syncOpen() {
        if (!connection.claimInterface(usbInterface, true))
            return false;
        request = new UsbRequest();
        return request.initialize(connection, inEndpoint);
    }

    /** Opens the device for read(callback), which delivers what arrives on a thread of its own. */
    public boolean open() {
        return syncOpen();
    }

    public void syncClose() {
        if (readThread != null)
            readThread.interrupt();
        if (request != null)
            request.close();
        connection.releaseInterface(usbInterface);
    }

    public void close() {
        syncClose();
    }

    public int syncWrite(byte[] buffer, int timeout) {
        return connection.bulkTransfer(outEndpoint, buffer, buffer.length, timeout);
    }

    public void write(byte[] buffer) {
        syncWrite(buffer, 0);
    }

    /** Reads bytes until a line ends or the buffer is full; returns the count, or -1 on failure. */
    public int syncRead(byte[] buffer, int timeout) {
        int count = 0;
        ByteBuffer one = ByteBuffer.allocate(1);
        while (count < buffer.length) {
            one.clear();
            if (!request.queue(one, 1))
                return count > 0 ? count : -1;
            try {
                if (connection.requestWait(timeout) == null)
                    return count > 0 ? count : -1;
            } catch (java.util.concurrent.TimeoutException e) {
                return count;
            }
            buffer[count++] = one.get(0);
            if (buffer[count - 1] == '\n')
                break;
        }
        return count;
    }

    public void read(final UsbReadCallback callback) {
        readThread = new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (!isInterrupted()) {
                    int bytes = syncRead(buffer, 0);
                    if (bytes > 0)
                        callback.onReceivedData(java.util.Arrays.copyOf(buffer, bytes));
                }
            }
        };
        readThread.start();
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }
}
