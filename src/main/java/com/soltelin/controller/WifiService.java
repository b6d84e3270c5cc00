/*
 * Opens a TCP connection to a printer on a background thread, then hands the socket's streams to a
 * ConnectedThread that reads until it fails or is interrupted. Incoming bytes are cut into
 * newline-terminated lines, and each complete line goes to the handler as MESSAGE_READ. Outgoing
 * text is split into lines, counted in MainActivity's queue counters under lockQueue, echoed as
 * MESSAGE_WRITE, and written by a single-thread executor, so writes keep their order off the
 * caller's thread. I/O errors on either side are posted as an ERROR_COMMUNICATION_FAILURE flag.
 * sendData only reaches the socket after connectWifi has succeeded, which isWifiConnected checks.
 */
package com.soltelin.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.soltelin.lib.MyAlertBoxWithCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WiFi connection to the printer: a TCP socket to pref_deviceWifiIp : pref_deviceWifiPort, read
 * and written as BluetoothService's ConnectedThread does (same handler messages, same queue
 * accounting). Writes go through a thread of their own, as sockets may not be written on the UI
 * thread.
 */
public class WifiService {
    private final Activity mActivity;
    private final Handler mHandler;
    /**
     * A single worker thread runs the writes one at a time in submission order, so lines reach the
     * socket in the order sendData split them.
     */
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    /**
     * The connecting thread writes this field and callers on other threads read it. Because it is
     * volatile and assigned after mConnectedThread, a reader that sees a socket here also sees the
     * thread built for it.
     */
    private volatile Socket mSocket;
    private ConnectedThread mConnectedThread;
    /**
     * True from the start of connectWifi until its background thread finishes, on success or
     * failure.
     */
    volatile boolean flagConnecting = false;

    public WifiService(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public boolean isWifiConnected() {
        // Socket.isConnected stays true once a connection was made, even after close. The isClosed
        // check is what makes this false after disconnectWifi closes the socket.
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    // connects within K.WIFI_CONNECT_TIMEOUT seconds, or shows the CONNECT_WIFI dialog
    public void connectWifi(final String ip, final int port) {
        // Set before the thread starts so the invalidateOptionsMenu call at the end of this method
        // already sees a connection in progress.
        flagConnecting = true;
        new Thread() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    // The timeout is in milliseconds, so K.WIFI_CONNECT_TIMEOUT seconds is
                    // multiplied by 1000. A port outside 0 to 65535 makes InetSocketAddress throw
                    // IllegalArgumentException, which is caught below together with connection and
                    // host errors.
                    socket.connect(new InetSocketAddress(ip, port), K.WIFI_CONNECT_TIMEOUT * 1000);
                    mConnectedThread = new ConnectedThread(socket.getInputStream(), socket.getOutputStream());
                    // Assigned only after both streams and the ConnectedThread exist, so
                    // isWifiConnected cannot report true before sendData has a thread to write
                    // through.
                    mSocket = socket;
                    mConnectedThread.start();
                    mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "Printer connected.").sendToTarget();
                    MainActivity.mLogPrinter.write("Printer connected at " + ip + " : " + port);
                    mActivity.sendBroadcast(new Intent(K.ACTION_WIFI_CONNECTED));
                } catch (IOException | IllegalArgumentException e) {
                    MainActivity.mLogSystem.write("WifiService.connectWifi() - " + e, this);
                    // The dialog must be shown on the UI thread. Its tag routes button presses to
                    // the activity's onDialogClick with codes 0 for Cancel, 1 for Try again and 2
                    // for Select another device.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new MyAlertBoxWithCallback("Connection error",
                                    "Cannot connect to WiFi device " + ip + " : " + port + ".",
                                    new String[]{"Cancel", "Try again", "Select another device"}, mActivity.getFragmentManager(),
                                    K.switchOnDialogClick.CONNECT_WIFI.toString());
                        }
                    });
                }
                // Reached on both the success and the failure path, so the flag never stays set
                // after an attempt.
                flagConnecting = false;
                mHandler.obtainMessage(K.MESSAGE_INVALIDATE_OPTIONS_MENU, 0, 0, "").sendToTarget();
            }
        }.start();
        // Runs on the caller's thread right after the start, while flagConnecting is still true.
        mActivity.invalidateOptionsMenu();
    }

    public void disconnectWifi() {
        if (mConnectedThread != null)
            mConnectedThread.interrupt();
        try {
            // Interrupting a thread does not wake it from a socket read, so closing the socket is
            // what ends a read that is blocked in ConnectedThread.run.
            if (mSocket != null)
                mSocket.close();
        } catch (IOException ignored) {
        }
        // Sent even when no connection was open.
        mActivity.sendBroadcast(new Intent(K.ACTION_WIFI_DISCONNECTED));
        MainActivity.mLogSystem.write("WifiService.disconnectWifi()", mActivity);
    }

    public void sendData(String data) {
        if (isWifiConnected())
            mConnectedThread.sendData(data);
        else
            mHandler.obtainMessage(K.MESSAGE_TOAST, 0, 0, "Device not connected.").sendToTarget();
    }

    class ConnectedThread extends Thread {
        private final InputStream mInputStream;
        private final OutputStream mOutputStream;

        ConnectedThread(InputStream inputStream, OutputStream outputStream) {
            mInputStream = inputStream;
            mOutputStream = outputStream;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            String rest = "";
            try {
                while (!isInterrupted()) {
                    int bytes = mInputStream.read(buffer);
                    // A return of -1 means the printer closed its side, so it is turned into an
                    // IOException to take the same failure path as a read error.
                    if (bytes < 0)
                        throw new IOException("connection closed by the printer");
                    // Decoded with the platform default charset.
                    String read = new String(buffer, 0, bytes);
                    // complete lines go to the handler, an unfinished tail waits for the rest
                    String[] split = read.split("(?<=\n)");
                    for (int i = 0; i < split.length; i++) {
                        // Every piece but the last ends with "\n". The last piece is complete only
                        // when the whole read ended with "\n"; otherwise it is kept in rest and
                        // joined to the start of the next read.
                        if (i < split.length - 1 || read.endsWith("\n")) {
                            mHandler.obtainMessage(K.MESSAGE_READ, 0, 0, rest + split[i]).sendToTarget();
                            rest = "";
                        } else {
                            rest += split[i];
                        }
                    }
                }
            } catch (IOException e) {
                mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
            }
            // Posted whenever the loop ends, whether by interrupt or by error.
            mHandler.obtainMessage(K.MESSAGE_INVALIDATE_OPTIONS_MENU, 50, 0, "").sendToTarget();
        }

        // each line is trimmed, ends with one "\n" and counts in the queue like Bluetooth's
        void sendData(String data) {
            // Each piece keeps its "\n", and the last may lack one. Trimming and then appending
            // "\n" gives every written line exactly one newline, so "M104 S200\nM105\n" is written
            // as two lines.
            for (final String line : data.split("(?<=\n)")) {
                // lockQueue guards these three counters, which are updated here and elsewhere in
                // the app.
                synchronized (MainActivity.lockQueue) {
                    MainActivity.printQueue++;
                    // Logs 0 while a print or upload is running, or for a line that ends with
                    // three spaces before its newline. Every other line is logged as 1.
                    MainActivity.receiveQueueLog.add(MainActivity.flagPrint || MainActivity.flagUpload || line.endsWith("   \n") ? 0 : 1);
                    MainActivity.printQueueMax = Math.max(MainActivity.printQueueMax, MainActivity.printQueue);
                }
                mHandler.obtainMessage(K.MESSAGE_WRITE, 0, 0, "-> " + line).sendToTarget();
                // The counters and the MESSAGE_WRITE echo are updated before the write runs. The
                // write itself happens later on mWriter's thread, and any I/O error there is
                // posted as a flag instead of being thrown to the caller.
                mWriter.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mOutputStream.write((line.trim() + "\n").getBytes());
                        } catch (IOException e) {
                            mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
                        }
                    }
                });
            }
        }
    }
}
