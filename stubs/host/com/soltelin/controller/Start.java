/*
 * The host: starts MainActivity under Robolectric as a phone would, with the printer stand-in
 * reachable over WiFi (a TCP listener on 127.0.0.1), Bluetooth (a paired device) and USB (an
 * attached device). The main looper turns and its clock follows real time, so the services'
 * messages and delayed posts are handled and the web server answers on localhost.
 * Properties: start.seconds (0 = until stopped), start.storage (external storage folder),
 * start.printerPort (the printer's TCP port), start.connection (Bt, Usb or Wifi, preset in the
 * settings), start.webserver (true switches the web server on).
 */
package com.soltelin.controller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Start {

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("start.storage", "target/storage")).getAbsoluteFile();
        long seconds = Long.getLong("start.seconds", 0);
        String connection = System.getProperty("start.connection", "");
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Printer printer = new Printer(new File(storage, "printer-sd"));
        int port = printer.listen(Integer.getInteger("start.printerPort", 0));
        Transports.bluetooth(printer);
        Transports.usb(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_deviceWifiIp", "127.0.0.1").putString("pref_deviceWifiPort", String.valueOf(port))
                .putString("pref_deviceBt", Transports.BT_NAME).putString("pref_deviceUsb", Transports.USB_NAME)
                .putString("pref_connectionType", connection)
                .putBoolean("pref_webserver", Boolean.getBoolean("start.webserver")).commit();
        System.out.println("Printer stand-in: TCP 127.0.0.1:" + port + ", Bluetooth " + Transports.BT_NAME + ", USB " + Transports.USB_NAME);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedSettings(activity);
        screenshot(activity, new File(storage, "screenshot.png"));

        long start = System.currentTimeMillis(), last = start;
        Object served = null;
        while (seconds == 0 || System.currentTimeMillis() - start < seconds * 1000) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            runStartedSettings(activity);
            if (Transports.usbConnection() != null && Transports.usbConnection() != served) {
                served = Transports.usbConnection();
                Transports.serveUsb(printer, Transports.usbConnection());
            }
        }
        printer.stop();
    }

    // the settings screens the app asked for, each run to its end and its result handed back
    static void runStartedSettings(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null || !started.intent.getComponent().getClassName().equals(SettingsActivity.class.getName()))
                continue;
            // a screen that closes while it starts (CHECK) is not resumed, as on a phone; one the
            // user would see is closed by the host at once
            ActivityController<SettingsActivity> settings =
                    Robolectric.buildActivity(SettingsActivity.class, new Intent(started.intent)).create().start();
            if (!settings.get().isFinishing()) {
                settings.postCreate(null).resume().visible();
                settings.get().finish();
                settings.pause();
            }
            settings.stop().destroy();
            shadow.receiveResult(started.intent, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        }
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
