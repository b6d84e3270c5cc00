/*
 * Stand-in for the 3D printer (a device, not rebuilt here): it reads G-code lines and answers as
 * common printer firmware does, every answer computed from its state. Temperatures move toward
 * their targets at each M105, moves change the position, and its SD card is a folder (no folder,
 * no card).
 */
package com.soltelin.controller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Printer {
    private static final double AMBIENT = 20;
    private static final Pattern WORD = Pattern.compile("([A-Z])(-?\\d*\\.?\\d*)");
    private final File sd;
    private final double[] target = new double[3], current = {AMBIENT, AMBIENT, AMBIENT}; // T0, T1, bed
    private final double[] position = new double[4]; // X Y Z E
    private boolean relative;
    private File openFile, writingFile;
    private long sdPosition;
    private boolean sdPrinting;
    private final StringBuilder received = new StringBuilder();
    private volatile boolean running = true;

    public Printer(File sdFolder) {
        sd = sdFolder;
        sd.mkdirs();
    }

    public File sdFolder() {
        return sd;
    }

    /** Every line received so far, one per line. */
    public synchronized String received() {
        return received.toString();
    }

    public synchronized double position(char axis) {
        return position["XYZE".indexOf(axis)];
    }

    public synchronized double target(int heater) {
        return target[heater];
    }

    public void stop() {
        running = false;
    }

    /** Answers one line; the reply holds one or more lines, the last of them "ok". */
    public synchronized String handle(String line) {
        received.append(line).append('\n');
        String code = line.replaceAll(";.*", "").trim().toUpperCase(Locale.US);
        String name = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1).trim() : "";
        if (writingFile != null && !code.startsWith("M29")) {
            try (FileWriter writer = new FileWriter(writingFile, true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                return "Error:" + e.getMessage() + "\nok\n";
            }
            return "ok\n";
        }
        String command = code.split("\\s+")[0];
        switch (command) {
            case "G0": case "G1": case "G92":
                for (int axis = 0; axis < 4; axis++) {
                    Double value = word(code, "XYZE".charAt(axis));
                    if (value != null)
                        position[axis] = command.equals("G92") || !relative ? value : position[axis] + value;
                    else if (command.equals("G92") && code.equals("G92"))
                        position[axis] = 0;
                }
                return "ok\n";
            case "G28":
                for (int axis = 0; axis < 3; axis++)
                    if (!code.matches(".*[XYZ].*") || code.indexOf("XYZ".charAt(axis), 3) > 0)
                        position[axis] = 0;
                return "ok\n";
            case "G90": relative = false; return "ok\n";
            case "G91": relative = true; return "ok\n";
            // M109 here only sets the target and answers ok at once, whereas printer firmware
            // holds its ok until the hotend reaches that temperature. Only T1 selects heater 1,
            // and any other T value sets heater 0.
            case "M104": case "M109":
                target[word(code, 'T') != null && word(code, 'T') == 1 ? 1 : 0] = valueOr(word(code, 'S'), 0);
                return "ok\n";
            // M190 likewise replies ok at once, whereas firmware waits for the bed to heat first.
            case "M140": case "M190":
                target[2] = valueOr(word(code, 'S'), 0);
                return "ok\n";
            case "M105":
                for (int heater = 0; heater < 3; heater++) {
                    double goal = Math.max(target[heater], AMBIENT);
                    // Each M105 moves a heater at most 10 degrees toward max(target, 20), whatever
                    // time has passed, unlike a real heater. With a target of 200, 20 becomes 30
                    // after one query and reaches 200 after 18.
                    current[heater] += Math.signum(goal - current[heater]) * Math.min(10, Math.abs(goal - current[heater]));
                }
                return String.format(Locale.US, "ok T:%.1f /%.1f B:%.1f /%.1f T0:%.1f /%.1f T1:%.1f /%.1f @:0 B@:0\n",
                        current[0], target[0], current[2], target[2], current[0], target[0], current[1], target[1]);
            case "M114":
                return String.format(Locale.US, "X:%.2f Y:%.2f Z:%.2f E:%.2f Count X:0 Y:0 Z:0\nok\n",
                        position[0], position[1], position[2], position[3]);
            case "M21":
                return "echo:SD card ok\nok\n";
            case "M20": {
                StringBuilder list = new StringBuilder("Begin file list\n");
                String[] files = sd.list();
                Arrays.sort(files);
                for (String file : files)
                    list.append(file).append(' ').append(new File(sd, file).length()).append('\n');
                return list.append("End file list\nok\n").toString();
            }
            case "M23": {
                File file = new File(sd, name);
                if (!file.isFile())
                    return "open failed, File: " + name + ".\nok\n";
                openFile = file;
                sdPosition = 0;
                sdPrinting = false;
                return "File opened: " + name + " Size: " + file.length() + "\nFile selected\nok\n";
            }
            // M24 only raises a flag: no line of the file is ever run, so the position and
            // temperatures stay as they are.
            case "M24": sdPrinting = openFile != null; return "ok\n";
            case "M25": sdPrinting = false; return "ok\n";
            case "M26": sdPosition = (long) valueOr(word(code, 'S'), 0); return "ok\n";
            case "M27": {
                if (openFile == null)
                    return "Not SD printing\nok\n";
                long size = openFile.length();
                if (sdPrinting)
                    sdPosition = Math.min(size, sdPosition + size / 4 + 1);
                String reply = "SD printing byte " + sdPosition + "/" + size + "\n";
                if (sdPosition >= size) {
                    openFile = null;
                    sdPrinting = false;
                    reply += "Done printing file\n";
                }
                return reply + "ok\n";
            }
            case "M28": {
                if (!sd.isDirectory())
                    return "open failed, File: " + name + ".\nok\n";
                writingFile = new File(sd, name);
                writingFile.delete();
                return "Writing to file: " + name + "\nok\n";
            }
            case "M29":
                writingFile = null;
                return "Done saving file.\nok\n";
            case "M30":
                return (new File(sd, name).delete() ? "File deleted:" + name : "Deletion failed, File: " + name + ".") + "\nok\n";
            default:
                return "ok\n";
        }
    }

    private static Double word(String code, char letter) {
        Matcher matcher = WORD.matcher(code);
        while (matcher.find())
            if (matcher.start() > 0 && matcher.group(1).charAt(0) == letter && !matcher.group(2).isEmpty())
                return Double.valueOf(matcher.group(2));
        return null;
    }

    private static double valueOr(Double value, double otherwise) {
        return value == null ? otherwise : value;
    }

    /** Reads lines from in and writes the replies to out until stopped or the stream ends. */
    public void serve(InputStream in, OutputStream out) {
        StringBuilder line = new StringBuilder();
        byte[] buffer = new byte[256];
        while (running) {
            int bytes;
            try {
                bytes = in.read(buffer);
            } catch (IOException e) {
                // a pipe whose last writer thread ended says so until someone writes again
                if (!String.valueOf(e.getMessage()).contains("Pipe broken") && !String.valueOf(e.getMessage()).contains("dead"))
                    return;
                sleep(20);
                continue;
            }
            if (bytes < 0)
                return;
            for (int i = 0; i < bytes; i++) {
                if (buffer[i] != '\n') {
                    line.append((char) buffer[i]);
                    continue;
                }
                try {
                    out.write(handle(line.toString()).getBytes());
                    out.flush();
                } catch (IOException e) {
                    return;
                }
                line.setLength(0);
            }
        }
    }

    /** Serves every client of a TCP listener on the given local port (0 = any); returns the port. */
    public int listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 5, java.net.InetAddress.getLoopbackAddress());
        start(() -> {
            while (running) {
                try {
                    final Socket client = server.accept();
                    start(() -> {
                        try {
                            serve(client.getInputStream(), client.getOutputStream());
                            client.close();
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    public static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
