package com.soltelin.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to a log file. When the file reaches maxSize bytes its older half is
 * dropped, so it stays under maxSize.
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
        String line = mDateFormat.format(new Date()) + " " + text + "\n";
        try {
            if (mFile.length() + line.length() >= mMaxSize) {
                String kept = new String(java.nio.file.Files.readAllBytes(mFile.toPath()));
                kept = kept.substring(Math.max(0, kept.length() - mMaxSize / 2));
                try (FileWriter writer = new FileWriter(mFile, false)) {
                    writer.write(kept);
                }
            }
            try (FileWriter writer = new FileWriter(mFile, true)) {
                writer.write(line.length() < mMaxSize ? line : line.substring(0, mMaxSize / 2));
            }
        } catch (IOException ignored) {
        }
    }
}
