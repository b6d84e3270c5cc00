/*
 * Sends real HTTP requests over a socket to the app's web server on the loopback address while the
 * Robolectric main looper keeps turning, then checks the returned page and its effects on the
 * printer, the files and the activity. request is the single path for all traffic, and post and
 * upload build form bodies for it. startWithWebServer must run first so that the server socket
 * exists.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

/** Jobs 20 to 22: the web control page, upload from the browser, the webcam. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    @Rule
    public Phone phone = new Phone();

    /** Sends one request to the web server while the app's main looper turns; returns the response. */
    private String request(String method, String contentType, byte[] body) throws Exception {
        final ByteArrayOutputStream response = new ByteArrayOutputStream();
        final Socket socket = new Socket("127.0.0.1", K.WEBSERVER_PORT);
        OutputStream out = socket.getOutputStream();
        // The request is written by hand: the content headers go out only when there is a body,
        // and a blank line ends the headers.
        out.write((method + " / HTTP/1.1\r\nHost: localhost:" + K.WEBSERVER_PORT + "\r\n"
                + (body == null ? "" : "Content-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n") + "\r\n").getBytes());
        if (body != null)
            out.write(body);
        out.flush();
        // The response is read on the thread that Printer.start returns, which leaves the test
        // thread free to turn the looper in waitFor; transferTo returns only at end of stream, so
        // the text is complete once the server closes the connection, and a read error just ends
        // it.
        Thread reader = Printer.start(() -> {
            try (InputStream in = socket.getInputStream()) {
                in.transferTo(response);
            } catch (Exception ignored) {
            }
        });
        phone.waitFor(() -> !reader.isAlive());
        return response.toString();
    }

    private String post(String form) throws Exception {
        return request("POST", "application/x-www-form-urlencoded", form.getBytes());
    }

    /**
     * Each extra field becomes a form part whose value is 1, and the file follows as the
     * Input_File part; the boundary XyZ closes the body with its final dashes.
     */
    private String upload(String fileName, String content, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String field : fields)
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(field).append("\"\r\n\r\n1\r\n");
        body.append("--XyZ\r\nContent-Disposition: form-data; name=\"Input_File\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content).append("\r\n--XyZ--\r\n");
        return request("POST", "multipart/form-data; boundary=XyZ", body.toString().getBytes());
    }

    private void startWithWebServer() {
        // The web server preference must be set before start, and the wait covers both the running
        // flag and the socket.
        phone.prefs.edit().putBoolean("pref_webserver", true).commit();
        phone.start();
        phone.waitFor(() -> MainActivity.mWebServer.mIsRunning && MainActivity.mWebServer.mServerSocket != null);
    }

    @Test
    public void pageShowsTheStatusAndConnectConnects() throws Exception {
        startWithWebServer();
        String page = request("GET", null, null);
        assertTrue(page.startsWith("HTTP/1.1 200 OK"));
        assertTrue(page.contains("Disconnected"));
        assertFalse(page.contains("**"));
        // A posted connect must connect the printer just as the menu does.
        post("Input_Connect=Connect");
        phone.waitFor(MainActivity::isConnected);
        MainFragment.btnExtruder1.performClick();
        page = request("GET", null, null);
        assertTrue(page.contains("Ready to print"));
        assertTrue(page.contains("<span style='color:red'>-</span>"));

        post("Input_Home=Home");
        post("Input_MotorsOff=Motors+off");
        // Waiting for M84, posted after Home, means G28 has already arrived when it is checked.
        phone.waitForPrinter("M84");
        assertTrue(phone.printer.received().contains("G28\n"));
        // Turning the web server off clears the static server reference.
        MainActivity.actionWebserver(false);
        assertTrue(MainActivity.mWebServer == null);
    }

    @Test
    public void uploadedFileIsSavedAndPrinted() throws Exception {
        phone.grantStorage();
        startWithWebServer();
        phone.pressConnect();
        phone.waitFor(MainActivity::isConnected);
        // With both upload and start-after-upload fields, the file is saved in the G-code folder
        // and printed, ending at X7.
        String page = upload("web.gcode", "G1 X5\nG1 X7\n", "Input_Upload", "Input_StartAfterUpload");
        assertTrue(page.contains("File succesfully uploaded to device: web.gcode"));
        assertTrue(page.contains("Print job started"));
        assertEquals("G1 X5\nG1 X7\n", new String(Files.readAllBytes(new File(new File(phone.folder.getRoot(), K.DIRECTORY_GCODE), "web.gcode").toPath())));
        // a two-line print may start and end within one turn of the looper
        phone.waitFor(() -> phone.printer.received().contains("G1 X7") && !MainActivity.flagPrint);
        assertEquals(7, phone.printer.position('X'), 0);

        // An SD upload writes sd.g on the printer between M28 and M29.
        upload("sd.gcode", "G1 Y2\n", "Input_UploadSD");
        phone.waitFor(() -> new File(phone.printer.sdFolder(), "sd.g").exists() && !MainActivity.flagUpload);
        assertTrue(phone.printer.received().contains("M28 sd.g\nG1 Y2\nM29"));

        // A file name holding angle brackets is escaped in the reply, and an extension outside the
        // allowed list is refused.
        page = upload("part <2>.gcode", "G1 X1\n", "Input_Upload");
        assertTrue(page.contains("uploaded to device: part &lt;2&gt;.gcode"));
        page = upload("notes.txt", "hello\n", "Input_Upload");
        assertTrue(page.contains("Only following extensions are allowed: .g, .gco, .gcode"));
    }

    @Test
    public void webcamWithoutItsAppOffersTheStore() throws Exception {
        startWithWebServer();
        // With no webcam app installed, turning the webcam on sets the flag and shows the store
        // dialog, and its click opens the store page.
        post("Input_WebcamON=Webcam+on");
        phone.waitFor(() -> phone.activity.getFragmentManager().findFragmentByTag("PLAYSTORE_IPWEBCAM") != null);
        assertTrue(WebServer.flagWebcam);
        phone.activity.onDialogClick("PLAYSTORE_IPWEBCAM", 2);
        Intent store = shadowOf(phone.activity).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=" + K.ID_IPWEBCAM, store.getData().toString());
        // While the flag is set, the page embeds the webcam snapshot; turning it off clears the
        // flag and removes the image.
        assertTrue(request("GET", null, null).contains("src=\"http://localhost:8080/shot.jpg\""));
        post("Input_WebcamOFF=Webcam+off");
        assertFalse(WebServer.flagWebcam);
        assertFalse(request("GET", null, null).contains("shot.jpg"));
    }
}
