/*
 * Sends the lines of a G-code file, kept in a folder under external storage, to the printer
 * through MainActivity, either to print them directly or to write them to the printer's SD card. A
 * FilePrintThread first waits for the shared printQueue to drain and resets the counters. It then
 * runs print() or upload(), and each of these calls sendFile() and then waitQueue(). All
 * coordination goes through MainActivity static fields (flagPrint, flagUpload, flagPrintAbort,
 * flagPrintPaused, printQueue, printLineSent, printLineDone). Results reach the UI only as Handler
 * messages, and each finished or failed job ends with a MESSAGE_FLAG.
 */
package com.soltelin.controller;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Owns the activity and handler that every FilePrintThread uses, and zeroes
 * MainActivity.printLineSent on construction, so create it before starting a thread.
 */
public class FilePrintService {
    
    /**
     * Receives the G-code through sendGcode and sendGcodeNew, and supplies the context for the
     * default preferences.
     */
    private MainActivity    mActivity;
    /**
     * Receives every toast, progress, log, error and flag message that the thread produces.
     */
    private Handler         mHandler;

    // constructor
    public FilePrintService(final MainActivity activity, final Handler handler) {

        mActivity = activity;
        mHandler = handler;

        // init
        MainActivity.printLineSent = 0;
    }
    
    
    
    /*
     *  print file
     *  upload/print gcodes from a file
     */
    class FilePrintThread extends Thread {

        /**
         * Read for pref_debugTerminal, pref_hiddenRefreshTime and pref_uploadQueueMax.
         */
        private SharedPreferences   mSharedPreferences;
        private String              mFileName;
        /**
         * Only "print" and "upload" lead to any sending.
         */
        private String              mAction;
        /**
         * Set by print() or upload() before sendFile() runs, and used in log and error texts.
         */
        private String              mMessage;
        private String              mMessageProgress;
        /**
         * Built in the constructor from the external storage root, K.DIRECTORY_GCODE and the given
         * name; the file's existence is not checked here.
         */
        File                        mFile;

        /**
         * Only resolves the path, so a missing file shows up later in sendFile() as size 0 or as
         * an IOException.
         */
        public FilePrintThread(String fileName, String action) {

            mFileName = fileName;
            mAction = action;

            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

            // open file
            File mSDCardDir = new File(Environment.getExternalStorageDirectory(), K.DIRECTORY_GCODE);
            mFile = new File(mSDCardDir, mFileName);
        }

        @Override
        public void run() {

            // wait for the previous commands to complete
            MainActivity.mLogSystem.write("FilePrintService.FilePrintThread run() - begin - handler = " + Integer.toHexString(mHandler.hashCode()), this);
            // Returns at once when neither flagPrint nor flagUpload is set, so the one-second wait
            // applies only while a job is still draining.
            waitQueue(1000);

            // if not ready, do not continue
            if (MainActivity.printQueue <= 0) {

                // reset counters
                MainActivity.resetPrintCounters();

                // An action string other than these two ends the thread after the counter reset,
                // with nothing sent.
                if (mAction.equals("print")) {
                    print();
                }
                if (mAction.equals("upload")) {
                    upload();
                }

            } else {
                // warning
                MainActivity.mLogSystem.write("FilePrintService.FilePrintThread run() - printer busy, printQueue = " + MainActivity.printQueue, this);
                // With the queue still not empty after the wait, the job is refused, and
                // PRINT_UPLOAD_END lets the UI leave its print or upload state.
                mHandler.obtainMessage(K.MESSAGE_TOAST, 0, 0, "Printer busy.\nWait for previous commands to complete and try again.\nIf problem persists do Disconnect/Connect.").sendToTarget();
                mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, K.switchSetFlags.PRINT_UPLOAD_END.name()).sendToTarget();
            }
            MainActivity.mLogSystem.write("FilePrintService.FilePrintThread run() - end", this);
        }

        // send file to printer
        public void print() {

            mMessage = "Print";
            mMessageProgress = "Printing";

            // send file
            sendFile();

            // After an interrupt, the drain wait is skipped and PRINT_ENDED is sent right away.
            if (!isInterrupted()) {
                // wait for completion
                long mTime = waitQueue(K.QUEUE_MAX_WAIT_TIME);
                // waitQueue returns the elapsed milliseconds, so a value above the limit means it
                // stopped on the timeout; for example, 10,050 ms against 10,000 ms is reported.
                if (K.DEBUG & mTime > K.QUEUE_MAX_WAIT_TIME) {
                    mHandler.obtainMessage(K.MESSAGE_INFO, 0, 0, mMessage + " waitQueue() exceeded allowed time.").sendToTarget();
                }
                if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false)) {
                    mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "waitQueue() time = " + mTime + " ms").sendToTarget();
                }
            }

            // info
            mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "PRINT_ENDED").sendToTarget();
        }

        // upload file to the printer SD card
        public void upload() {

            mMessage = "Upload";
            mMessageProgress = "Uploading";
            // Settle time after the printer file is opened.
            int delay = 500;

            // get filename (8 characters, ".g" extension)
            String mFileName8 = mFileName.toLowerCase(Locale.US).replace(".gcode", "").replace(".gco", "").replace(".g", "");
            // Builds the short printer file name: lowercase, with every ".gcode", ".gco" and ".g"
            // removed, then cut to 8 characters, with spaces turned into underscores and ".g"
            // added. For example, "My Part.gcode" becomes "my_part.g", and "Bracket_Long.gco"
            // becomes "bracket_.g".
            mFileName8 = mFileName8.substring(0, Math.min(mFileName8.length(), 8)).replace(" ", "_") + ".g";

            // init SD card and open file for writing
            mActivity.sendGcode("M21   \nM28 " + mFileName8 + "   \n");

            // wait while the upload is starting
            int delayCount = 0;
            // Polls every 50 ms. The 22nd poll (about 1.1 s) gives up with an error, closes the
            // printer file (M29) and sends UPLOAD_ENDED.
            while (MainActivity.flagUploadStarting) {
                SystemClock.sleep(50);
                // max 1 sec
                if (delayCount++ > 20) {
                    // arg1 = 1 and the colour resource are passed along to the messages view; the
                    // file is closed with M29 even though opening it failed.
                    mHandler.obtainMessage(K.MESSAGE_MESSAGES, 1, R.color.terminal_error, "Upload terminated abnormally, error while opening file on printer SD card: " + mFileName8).sendToTarget();
                    mActivity.sendGcode("M29   \n");
                    mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "UPLOAD_ENDED").sendToTarget();
                    return;
                }
            }

            // wait till the end of flag (upload actually started)
            SystemClock.sleep(delay);

            // send file
            sendFile();

            // From here the same value is the drain limit, both after sending and after closing
            // the file.
            delay = 1000;

            // wait for completion
            long mTime = waitQueue(delay);
            if (K.DEBUG & mTime > delay) {
                mHandler.obtainMessage(K.MESSAGE_INFO, 0, 0, mMessage + " waitQueue() exceeded allowed time.").sendToTarget();
            }
            if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false)) {
                mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "waitQueue() time = " + mTime + " ms").sendToTarget();
            }

            // close file
            mActivity.sendGcode("M29   \n");

            // wait for completion
            waitQueue(delay);

            // if failed or aborted try to remove the file
            if (!MainActivity.flagUpload | MainActivity.flagPrintAbort) {

                // M30 deletes the half-written file from the printer SD card when flagUpload was
                // cleared during the job or an abort was flagged.
                mActivity.sendGcode("M30 " + mFileName8 + "   \n");
                MainActivity.mLogPrinter.write("File on SD card deleted");
            }

            // info
            mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "UPLOAD_ENDED").sendToTarget();
        }


        // wait for the command queue to empty, max mTime milliseconds - returns the time waited
        public long waitQueue (int mTime) {
            // Polls every 50 ms, so the wait can pass mTime by up to one poll. It ends early when
            // the queue is empty or when neither flagPrint nor flagUpload is set, and in those
            // cases the returned time is near 0.
            long startTime = System.currentTimeMillis();
            while ((MainActivity.flagPrint | MainActivity.flagUpload) && (MainActivity.printQueue > 0)) {
                SystemClock.sleep(50);
                long currentTime = System.currentTimeMillis();
                if ((currentTime - startTime) > mTime) {
                    break;
                }
            }
            return System.currentTimeMillis() - startTime;
        }


        /**
         * Returns the name exactly as it was passed to the constructor, before any 8-character
         * shortening.
         */
        public String getFileName() {
            return mFileName;
        }


        /*
         *  send file to printer
         *
         *  printing runs in its own thread; connected to MainActivity through common message handler
         *
         *  While printing, position (M114) and temperature (M105) requests are sent alternately
         *  at a rate based on pref_hiddenRefreshTime.
         *
         *  After every command the loop waits while printing is paused or while printQueue,
         *  or the lines sent but not yet done, would exceed pref_uploadQueueMax.
         */
        public void sendFile () {
            BufferedReader fileReader = null;
            String mLine;
            int mCharCount = 0;
            // File.length() is 0 for a missing or unreadable file. A size of 0 also turns off the
            // progress percentage below.
            int mFileSize = (int)mFile.length();
            // test error messages
            if (K.DEBUG & mFileSize == 0) {
                // error
                mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while printing/uploading file: file does not exist, or no read permission, or file size 0").sendToTarget();
            }
            int mPercent;
            // Holds the last percent sent, so a progress message goes out only when the integer
            // value changes.
            int mPercentOld = 0;

            // Reset on each status request, to time the next one.
            long mTimeStart = System.currentTimeMillis();
            // The preference is in seconds and becomes milliseconds; for example, "2" gives 2000.
            // A value of 0 turns the status requests off.
            long mHiddenRefreshTime = Integer.valueOf(mSharedPreferences.getString("pref_hiddenRefreshTime", "2")) * 1000;

            // alternates position and temperature requests
            int refreshCount = 0;

            // info
            mHandler.obtainMessage(K.MESSAGE_PROGRESS, 0, 100, mMessageProgress).sendToTarget();
            // Tells the UI to show the progress bar at 0 of 100 before the first line is read.
            String mTime = MainActivity.mDateFormat_HHmm.format(System.currentTimeMillis());
            mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "\n" + mMessage + " started at " + mTime + "\nFile: " + mFileName).sendToTarget();
            MainActivity.mLogPrinter.write(mMessage + " start. File: " + mFileName);

            // Read errors and open errors both end up in the catch below, which sets
            // flagPrintAbort.
            try {
                fileReader = new BufferedReader(new FileReader(mFile));

                // loop read file
                while (!isInterrupted() && (MainActivity.flagPrint | MainActivity.flagUpload) && !MainActivity.flagPrintAbort) {

                    // The doubled elapsed time means a status request goes out every half
                    // interval. With 2000 ms that is about every 1000 ms, so M114 and M105 each
                    // repeat every 2 s. This happens only for flagPrint, not for uploads, and that
                    // loop pass reads no file line.
                    if (MainActivity.flagPrint && mHiddenRefreshTime != 0 && ((System.currentTimeMillis() - mTimeStart) * 2) > mHiddenRefreshTime) {
                        mTimeStart = System.currentTimeMillis();

                        // Status requests are counted apart from the file lines, so printLineSent
                        // stays a count of file lines only.
                        MainActivity.printLineSent2++;
                        refreshCount++;
                        // refreshCount is raised first, so the value 1 selects case 2 (M105) and 2
                        // selects case 1 (M114); the first request is for temperatures. The
                        // default branch is never reached.
                        switch (refreshCount % 2 + 1) {

                            // M114
                            case 1:
                                // current position
                                mActivity.sendGcodeNew("M114   \n", true);
                                break;

                            // M105
                            case 2:
                                // temperatures
                                mActivity.sendGcodeNew("M105   \n", true);
                                break;

                            default:
                                break;
                        }
                    } else {
                        // read line of Gcode
                        mLine = fileReader.readLine();
                        // End of file is the normal way out of the loop.
                        if (mLine == null) {
                            break;
                        }
                        // Counts characters without line endings, so the progress is based on
                        // content. For example, 950 characters in a 1000-byte file with 50
                        // newlines shows 95%.
                        mCharCount += mLine.length();
                        // The number of lines in flight is printLineSent minus printLineDone, and
                        // printDelayMax keeps its highest value during the job.
                        MainActivity.printLineSent++;
                        MainActivity.printDelay = MainActivity.printLineSent - MainActivity.printLineDone;
                        MainActivity.printDelayMax = Math.max(MainActivity.printDelayMax, MainActivity.printDelay);
                        // readLine() removes the line ending, so a newline is added back for the
                        // printer.
                        mActivity.sendGcodeNew(mLine + "\n", true);

                        // display progress
                        if (mFileSize != 0) {
                            // The 100L keeps the multiplication in long. For example, 30,000,000
                            // characters times 100 would overflow an int.
                            mPercent = (int) (100L * mCharCount / mFileSize);
                            if (mPercentOld != mPercent) {
                                // char count is the right measure of progress (not the mLine count)
                                mHandler.obtainMessage(K.MESSAGE_PROGRESS, mPercent, 100, mMessageProgress).sendToTarget();
                            }
                            mPercentOld = mPercent;
                        }
                    }

                    // waits while paused or while the printer queue is full
                    while (!isInterrupted() && (MainActivity.flagPrint | MainActivity.flagUpload) && !MainActivity.flagPrintAbort &&
                            (MainActivity.flagPrintPaused ||
                                    MainActivity.printQueue + 1 > Integer.valueOf(mSharedPreferences.getString("pref_uploadQueueMax", "3")) ||
                                    MainActivity.printLineSent - MainActivity.printLineDone + 1 > Integer.valueOf(mSharedPreferences.getString("pref_uploadQueueMax", "3")))) {
                    }
                }

            } catch (IOException e) {
                // error
                MainActivity.flagPrintAbort = true;
                // Asks the UI for storage permission, since a read failure is taken as a sign of
                // missing access. The 100 ms pause comes before the optional debug error.
                mHandler.obtainMessage(K.MESSAGE_REQUEST_PERMISSION_STORAGE, 0, 0, "").sendToTarget();
                SystemClock.sleep(100);
                if (K.DEBUG) {
                    mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while printing/uploading file: " + e.getMessage() + "\n(usually with device file open/read error).").sendToTarget();
                }
            }

            // close file
            if (fileReader != null) {
                // Runs whether the loop ended normally, by abort or after an IOException.
                try {
                    fileReader.close();
                } catch (IOException e) {
                    if (K.DEBUG) {
                        mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while closing file: " + e.getMessage() + ".").sendToTarget();
                    }
                }
            }

            // error
            if (!(MainActivity.flagPrint | MainActivity.flagUpload)) {
                // When both job flags were cleared from outside during sending, the job is marked
                // aborted, so upload() deletes the file and callers see the abort.
                MainActivity.flagPrintAbort = true;
                if (K.DEBUG) {
                    mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, mMessage + " loop terminated abnormally\n(usually with connection broken or SD card removed).").sendToTarget();
                }
            }

        }
    }



}
