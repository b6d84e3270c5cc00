package com.soltelin.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to a log file. When a line would take the file to maxSize bytes, its
 * oldest lines are dropped until it and the line take at most half of maxSize (a longer line is
 * cut to that), so it stays under maxSize.
 */
public class MyLog {
    private final File mFile;
    private final int mMaxSize;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public MyLog(File file, int maxSize) {
        mFile = file;
        mMaxSize = maxSize;
    }

    public void write(String text, Object caller) {
        write((caller == null ? "" : caller.getClass().getSimpleName() + " - ") + text);
    }

    public synchronized void write(String text) {
        byte[] line = (mDateFormat.format(new Date()) + " " + text + "\n").getBytes(StandardCharsets.UTF_8);
        if (line.length > mMaxSize / 2) {
            line = Arrays.copyOf(line, mMaxSize / 2);
            line[line.length - 1] = '\n';
        }
        try {
            if (mFile.length() + line.length >= mMaxSize) {
                byte[] old = Files.readAllBytes(mFile.toPath());
                int from = Math.max(0, old.length - (mMaxSize / 2 - line.length));
                while (from > 0 && from < old.length && old[from - 1] != '\n')
                    from++;
                try (FileOutputStream out = new FileOutputStream(mFile, false)) {
                    out.write(old, from, old.length - from);
                }
            }
            try (FileOutputStream out = new FileOutputStream(mFile, true)) {
                out.write(line);
            }
        } catch (IOException ignored) {
        }
    }
}
