/*
 * Runs a small single-threaded HTTP server that serves pages and static files, accepts uploads of
 * .g, .gco and .gcode files, and turns form buttons into Handler messages for the app. run()
 * accepts one socket at a time and passes it to handle(). handle() reads the request into a 32 KB
 * buffer, or writes the body to a temp file when header plus body won't fit. It then parses
 * headers and GET, url-encoded and multipart parameters, saves any uploaded file, posts messages
 * and answers through loadContent(). Pages ending in .3df.html get their tokens filled from
 * getTokens3df(), which reads the fields handle() has just set; stop() ends the loop by closing
 * the server socket.
 */
package com.soltelin.controller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Not reentrant: handle() keeps part of each request in fields (method, host, fileTemp,
 * htmlMsg1/2, the refresh flags), so only the single thread in run() should call it, and
 * getTokens3df() reads those fields while the same request is being answered.
 */
@SuppressWarnings("unused")
public class WebServer implements Runnable {

    // CONSTANTS
    final int HTTP_MAX_FILE_SIZE = (K.PRO?1000:2) * 1024 * 1024;
    final int MAX_HEADER_SIZE = 8192;
    /**
     * 32768 bytes. handle() allocates two buffers of this size per request. HTTP_MAX_FILE_SIZE
     * above is 1000 MB (1,048,576,000 bytes) when K.PRO is true and 2 MB (2,097,152 bytes)
     * otherwise. Bodies larger than that are still read in full but never parsed.
     */
    final int HTTP_BUFFER_SIZE = 8192 * 4;
    // VALUES
    private boolean flagRefresh = true;
    /**
     * Static, so it is shared by every WebServer instance; it drives the webcam-related tokens in
     * getTokens3df().
     */
    public static boolean flagWebcam;
    /**
     * handle() clears this before dispatching each request, and only the Input_WebcamON branch
     * sets it again, so getTokens3df() picks the 3-second refresh only for the response to that
     * command.
     */
    private boolean flagRefreshWebcam = true;
    /**
     * Kept across requests. method lets getTokens3df() choose a 0.5 s refresh after a POST, and
     * host is replaced only when a request carries a Host header. htmlMsg1 and htmlMsg2 are set
     * only by the over-size and upload branches, so their text keeps showing on later pages until
     * the next such request.
     */
    private String method = "", host = "", htmlMsg1 = "", htmlMsg2 = "";
    // DEBUG
    private boolean DEBUG_LOG = false; // default
    // TEMP FILE (for uploads)
    private final String fileNameTemp = "_temp";
    /**
     * Reassigned at the start of every request in handle(). Opening it with FileOutputStream
     * truncates whatever the previous request left there, even when the body ends up staying in
     * the buffer.
     */
    private File fileTemp;
    /**
     * Picks the temp name suffix. Without K.DEBUG it is never toggled, so the file is always
     * _temp_1. With K.DEBUG the first request uses _temp_0, the next _temp_1, and so on.
     */
    private boolean fileNameTemp_suffix = true; // toggled on every request in debug builds
    // allowed extensions
    private final String[] fileExtensionsAllowed = {".g", ".gco", ".gcode",};
    // regex
    private final Pattern regex_CONTENT_DISPOSITION = Pattern.compile("([ |\t]*content-disposition[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * In these patterns [ |\t] matches a space, a '|' or a tab. The first pattern splits a
     * part-header line into the header name (group 1) and everything after the colon (group 2).
     * The attribute pattern then finds key="value" or key='value' pairs in that remainder. For
     * example, form-data; name="file"; filename="a.gcode" yields name→file and filename→a.gcode,
     * while form-data has no '=' and is skipped.
     */
    private final Pattern regex_CONTENT_DISPOSITION_ATTRIBUTE = Pattern.compile("[ |\t]*([a-zA-Z]*)[ |\t]*=[ |\t]*['|\"]([^\"^']*)['|\"]");
    /**
     * Matches a part header line such as Content-Type: text/plain in any letter case; group 2
     * keeps the leading space, which handle() trims.
     */
    private final Pattern regex_CONTENT_TYPE = Pattern.compile("([ |\t]*content-type[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);
    // HTML
    final String HTML_BR = "<br />";
    // Variables
    private final int mPort;
    /**
     * Either "app" (files opened through App.assets) or, only with K.DEBUG set, "device" (files
     * under K.DIRECTORY_WEBSERVER on external storage); loadContent() compares it
     * case-insensitively.
     */
    private final String mRoot;
    /**
     * Set true by run() itself, not by the constructor. stop() clears it before closing the
     * socket, so run() can tell an intended shutdown from a socket failure.
     */
    public boolean mIsRunning; // set to false to stop the server loop
    /**
     * Created only inside run() and null until then, which is why stop() checks it before closing.
     */
    public ServerSocket mServerSocket;
    // other objects/sub-classes
    private Activity mActivity;
    private SharedPreferences mSharedPreferences;
    /**
     * Receives every command. All sends use obtainMessage(what, 0, 0, obj) with an empty string as
     * obj, except file-select, print and SD-upload, which pass the uploaded file name.
     */
    private Handler mHandler;

    // *** WEBSERVER START / STOP functions ********************************************************

    public WebServer(int port, String root, Activity activity, Handler handler) {
        // Only stores references and loads the default SharedPreferences. No socket is opened
        // until run() executes, and since run() blocks in accept(), it has to run on its own
        // thread.
        mPort = port;
        mRoot = root;
        mActivity = activity;
        mHandler = handler;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    /**
     * Closing the socket makes a blocked accept() in run() throw SocketException, which ends the
     * loop. A request already inside handle() is finished first, because the accepted socket is
     * separate.
     */
    public void stop() {
        try {
            // Cleared before close(), so run()'s SocketException handler sees false and does not
            // log the expected exception as an error.
            mIsRunning = false;
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException ioe) {
            MainActivity.mLogWebserver.write("IOException: stop(), while closing the server socket:\n" + ioe);
        }
        MainActivity.mLogSystem.write("WebServer.stop()", this);
    }

    @Override
    public void run() {
        // Read once per run(), so a change to the debug-log preference takes effect only after the
        // server is restarted.
        DEBUG_LOG = mSharedPreferences.getBoolean("pref_debugWebserverWriteToLog", false);
        MainActivity.mLogSystem.write("WebServer.run() - begin", this);
        mIsRunning = true;
        MainActivity.mLogWebserver.write("Web server started. Root = " + mRoot);
        // notify the UI about the web server status
        mHandler.obtainMessage(K.MESSAGE_WEBSERVER_STARTED_STOPPED, 0, 0, "").sendToTarget();
        try {
            // Binding here rather than in the constructor means a port already in use shows up as
            // an exception caught below. It is logged, and run() then posts the same status
            // message and returns.
            mServerSocket = new ServerSocket(mPort);
            while (mIsRunning) {
                // Connections are served strictly one after another. The next accept() happens
                // only after handle() and close() return, so a slow client or the one-second
                // pauses in handle() delay every other client.
                Socket socket = mServerSocket.accept();
                handle(socket);
                // handle() closes the socket itself on its normal and error paths; closing an
                // already closed Socket has no effect.
                socket.close();
            }
        } catch (SocketException se) {
            // After stop(), the closed ServerSocket makes accept() throw. mIsRunning is then
            // false, so the exception is not logged.
            if (mIsRunning) {
                MainActivity.mLogWebserver.write("SocketException: run(), loop will stop:\n" + se);
            }
        } catch (IOException ioe) {
            MainActivity.mLogWebserver.write("IOException: run(), loop will stop:\n" + ioe);
        }
        MainActivity.mLogWebserver.write("Web server stopped");
        mHandler.obtainMessage(K.MESSAGE_WEBSERVER_STARTED_STOPPED, 0, 0, "").sendToTarget();
        MainActivity.mLogSystem.write("WebServer.run() - end", this);
    }

    /**
     * Serves one connection in stages. It reads the request, checks it arrived complete, then
     * parses the request line and headers. It collects parameters and saves any uploaded file,
     * compares computed lengths with what was read, and logs. Finally it dispatches the first
     * matching Input_* command and sends the page. Every exception, including OutOfMemoryError, is
     * caught, logged and followed by closing the streams, so nothing propagates back to run().
     */
    private void handle(Socket socket) {
        BufferedReader reader_part = null;
        BufferedReader reader_header = null;
        BufferedReader reader_body = null;
        BufferedInputStream reader_part_inputStream = null;
        PrintStream output = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // Holds the header and, when it fits, the body. When useFile is false, every later
            // position (headerLength, boundary offsets, part ranges) indexes into this array.
            byte[] buffer_read = new byte[HTTP_BUFFER_SIZE];
            // Used only as a transfer buffer when the body is written to the temp file, so
            // buffer_read then keeps just the header and the first body bytes.
            byte[] buffer_copy_megaBytes = new byte[HTTP_BUFFER_SIZE];
            // parms collects GET, url-encoded POST and multipart fields in that order, so a later
            // source overwrites an earlier key of the same name. postHeader holds request headers
            // under lower-case names.
            Map<String, String> parms = new HashMap<String, String>();
            Map<String, String> postHeader = new HashMap<String, String>();
            //
            // VARIABLES initialization
            int headerLength = 0, boundaryPos_headerLength = 0, inputStreamLength, contentLength = 0;
            // Decided once, when the header has been seen. Once it is true, every body offset is
            // relative to the start of the temp file, not to buffer_read.
            boolean useFile = false;
            String boundary, uri_file = "", getParams, postParams = "", params_log = "", contentType,
                    header_log = "", contentType_part = "";
            String errorLine = "";
            long t1 = System.currentTimeMillis();

            // OPEN INPUT
            if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("");
            if (K.DEBUG) fileNameTemp_suffix = !fileNameTemp_suffix; // change at every request
            // The temp file sits in K.DIRECTORY_GCODE on external storage, the same folder
            // uploaded files are saved to.
            fileTemp = new File(Environment.getExternalStorageDirectory() + "/" + K.DIRECTORY_GCODE, fileNameTemp + (fileNameTemp_suffix?"_1":"_0"));
            inputStream = socket.getInputStream();
            outputStream = new FileOutputStream(fileTemp);
            // READ inputStream to buffer to INITIALIZE VARIABLES, and write the body to file if it is too large for the buffer
            inputStreamLength = 0;
            int bufferLength = 0;
            int chunkSize = 0;
            // 1.
            // ok this is messy: first read starts from the start until headerLength > 0, to get the header length
            // and to see if headers contain large "content-length"
            // (I will use the content-length (if large) to decide if I write to buffer or file)
            while (inputStreamLength < ((headerLength > 0)?headerLength:Integer.MAX_VALUE) && (chunkSize = inputStream.read(buffer_read, inputStreamLength, buffer_read.length - inputStreamLength)) >= 0) {
                inputStreamLength += chunkSize;
                if (headerLength == 0) {
                    headerLength = getHeaderLength(buffer_read, inputStreamLength);
                    if (headerLength > 0) {
                        decodeHeaders(buffer_read, headerLength, postHeader);
                        if (postHeader.containsKey("content-length")) {
                            // Integer.parseInt throws on a non-numeric value. The generic catch at
                            // the end of handle() then logs it, and no reply is sent.
                            contentLength = Integer.parseInt(postHeader.get("content-length"));
                        }
                        bufferLength = headerLength + contentLength;
                        // Example: a 500-byte header with Content-Length 40000 gives 40500, which
                        // is more than 32768, so the body goes to the temp file.
                        if (bufferLength > buffer_read.length) useFile = true;
                    }
                }
            }
            // the body bytes already read together with the header go to the file too (in case I'll use the file)
            if (useFile) outputStream.write(buffer_read, headerLength, inputStreamLength - headerLength);
            // 2.
            // second read starts from where we left,
            // appending to buffer, or write directly to the file as chunks
            while (inputStreamLength < ((bufferLength>0)?bufferLength:Integer.MAX_VALUE)) {
                if (useFile) {
                    chunkSize = inputStream.read(buffer_copy_megaBytes);
                    if (chunkSize < 0) {
                        break;
                    }
                    outputStream.write(buffer_copy_megaBytes, 0, chunkSize); // should't be needing buffering
                } else {
                    // In buffer mode bufferLength fits in buffer_read, so the remaining space is
                    // never smaller than the bytes still expected.
                    chunkSize = inputStream.read(buffer_read, inputStreamLength, buffer_read.length - inputStreamLength);
                    if (chunkSize < 0) {
                        break;
                    }
                }
                inputStreamLength += chunkSize;
            }
            // Closed before any reader opens fileTemp, so every spooled byte is on disk before the
            // multipart scan reads it back.
            outputStream.close();
            if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Time - inputStream to file: " + (System.currentTimeMillis() - t1) + " ms");
            // DECODE HEADER
            reader_header = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer_read, 0, headerLength)));
            if (useFile) reader_body = new BufferedReader(new InputStreamReader(new FileInputStream(fileTemp)));
            else reader_body = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer_read, headerLength, inputStreamLength-headerLength)));

            //
            // BEGIN PROCESS
            //
            if (chunkSize < 0) {
                errorLine += "ERROR: inputStream.read() returned " + chunkSize;
            } else if (inputStreamLength == 0) {
                errorLine += "ERROR: inputStream is empty or could not be read";
            } else if (headerLength == 0) {
                errorLine += "ERROR: headerLength = 0";
            }
            if (!errorLine.isEmpty()) {
                // nothing to answer: log and close
                MainActivity.mLogWebserver.write(errorLine);
                try {
                    reader_header.close();
                    reader_body.close();
                    if (socket != null) socket.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                return;
            }

            // The request line is split on single spaces: tokens[0] is the method and tokens[1]
            // the path. Dropping the leading '/' turns /index.html?x=1 into index.html?x=1, which
            // then splits into uri_file index.html and getParams x=1.
            String[] tokens = reader_header.readLine().split(" ");
            method = tokens[0];
            uri_file = tokens[1].substring(1); // the "substring" is to get rid of first "/" of link
            int pos = uri_file.indexOf('?');
            if (pos >= 0) {
                getParams = uri_file.substring(pos + 1);
                uri_file = uri_file.substring(0, pos);
            } else {
                getParams = "";
            }
            // Keeps the text before the last ':', so host:8080 becomes host; getTokens3df() builds
            // the webcam address from it.
            if (postHeader.containsKey("host")) host = postHeader.get("host").substring(0, postHeader.get("host").lastIndexOf(":")); // remove port (":8080")
            // Only the last path segment of the Referer is kept, and it is used for logging only.
            String referer = (postHeader.containsKey("referer") ? postHeader.get("referer").substring(postHeader.get("referer").lastIndexOf("/") + 1) : "");

            // The boundary is cut from the original header value, because boundary strings are
            // case-sensitive. The index found in the lower-cased copy still fits, since
            // toLowerCase(Locale.US) keeps the length of ASCII text. Example: multipart/form-data;
            // boundary=XyZ gives boundary XyZ.
            if (postHeader.containsKey("content-type")) {
                contentType = postHeader.get("content-type").toLowerCase(Locale.US);
                if (contentType.startsWith("multipart/form-data")) {
                    int boundaryIndexOf = contentType.indexOf("boundary=");
                    if (boundaryIndexOf >= 0) {
                        boundary = postHeader.get("content-type").substring(boundaryIndexOf + "boundary=".length()).trim();
                    } else {
                        boundary = "";
                    }
                } else {
                    boundary = "";
                }
            } else {
                contentType = "";
                boundary = "";
            }

            // Exact comparison, so a value such as application/x-www-form-urlencoded;
            // charset=UTF-8 is not treated as url-encoded and its body is not read as parameters.
            boolean isUrlEncoded = (contentType.equals("application/x-www-form-urlencoded"));

            int postLineLength = 0;
            if (isUrlEncoded) {
                // Only the first body line is read; its length becomes postLineLength, which is
                // checked against Content-Length further down.
                postParams = reader_body.readLine();
                if (postParams != null) {
                    postLineLength = postParams.length();
                } else {
                    errorLine += "ERROR: Content type is application/x-www-form-urlencoded but there are no post parameters.\n";
                    postParams = "";
                }
            } // url-encoded POST data is a single line

            // Bodies above HTTP_MAX_FILE_SIZE are never parsed as multipart; the size branch of
            // the dispatch refuses them instead.
            boolean isMultipartFormData = (contentType.startsWith("multipart/form-data") && contentLength <= HTTP_MAX_FILE_SIZE);

            if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Time - decoded Header: " + (System.currentTimeMillis() - t1) + " ms");
            // GET parameters go in first, so a POST field with the same name replaces them.
            decodeParameterString(getParams, parms); // got get parameters
            decodeParameterString(postParams, parms); // got post parameters
            int maxHeaderLength = 0;
            int chunkLength = 0; // data length of the uploaded file part
            String fileName = null; // name of the uploaded file, or K.error.ERROR on write failure
            if (isMultipartFormData) {
                // get the boundary string positions
                int[] boundaryArrayPosition;
                // The temp file holds only the body, so there the first match is already the
                // opening delimiter of the first part, and the scan covers contentLength bytes. In
                // buffer mode the scan also covers the header, hence the extra first match dropped
                // below, which gives both modes the same list.
                if (useFile) boundaryArrayPosition = getBoundaryPositionsFromInputStream(new FileInputStream(fileTemp), contentLength, boundary.getBytes());
                else {
                    int[] tempArr = getBoundaryPositions(buffer_read, inputStreamLength, boundary.getBytes());
                    boundaryArrayPosition = Arrays.copyOfRange(tempArr, 1, tempArr.length); // strip the first match (the boundary declared in the Content-Type header)
                }
                if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Time - got Boundary positions: " + (System.currentTimeMillis() - t1) + " ms");

                // check if any file is in multipart form data
                if (boundaryArrayPosition.length < 1) {
                    errorLine += "ERROR: Content type is multipart/form-data but there are no boundary strings.\n";
                } else if (boundaryArrayPosition.length == 1) {
                    errorLine += "ERROR: Content type is multipart/form-data but it is empty.\n";
                }
                // each part is located between two boundaries;
                // the part header and the part data are separated with an empty line
                for (int count = 0; count < boundaryArrayPosition.length - 1; count++) {
                    // Each part is read with a fresh reader positioned at its boundary offset. In
                    // file mode the previous stream is closed, and the temp file is reopened and
                    // skipped forward. A short skip() is recorded in errorLine, but processing
                    // continues.
                    if (useFile) {
                        if (reader_part_inputStream != null) reader_part_inputStream.close();
                        reader_part_inputStream = new BufferedInputStream(new FileInputStream(fileTemp));
                        long skipped = reader_part_inputStream.skip(boundaryArrayPosition[count]);
                        if (skipped != boundaryArrayPosition[count]) {
                            errorLine += "ERROR: readerPart.skip(boundaryPos[" + count + "]) failed, read " + skipped + "/" + boundaryArrayPosition[count] + "\n";
                        }
                        reader_part = new BufferedReader(new InputStreamReader(reader_part_inputStream));
                    } else {
                        reader_part = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer_read,
                                boundaryArrayPosition[count], inputStreamLength - boundaryArrayPosition[count])));
                    }
                    String nameVar = null;
                    String nameForm = null;
                    String contentTypePart_local = null;
                    int headerLength_count;
                    // The reader starts at the boundary text itself, after the two dashes, so this
                    // first line is the rest of the delimiter line. Its length plus 2 for CRLF
                    // starts the byte count of the part header.
                    String tempText = reader_part.readLine();
                    if (tempText != null && tempText.contains(boundary)) {
                        headerLength_count = tempText.length() + 2;
                    } else {
                        errorLine += "ERROR: Content type is multipart/form-data but chunk " + count + " does not start with boundary:\n"
                                + "   line = " + (tempText == null ? "null" : tempText) + ".\n";
                        headerLength_count = 0;
                    }
                    // The number of lines in the header can vary
                    while ((tempText = reader_part.readLine()) != null && !tempText.trim().isEmpty()) {
                        // Counts each header line as its character length plus 2 for CRLF. This
                        // equals the byte count only when lines end in CRLF and use one byte per
                        // character.
                        headerLength_count += tempText.length() + 2;
                        Matcher matcher = regex_CONTENT_DISPOSITION.matcher(tempText);
                        if (matcher.matches()) {
                            String dispo = matcher.group(2);
                            matcher = regex_CONTENT_DISPOSITION_ATTRIBUTE.matcher(dispo);
                            // If name or filename appears more than once in the line, the last
                            // occurrence wins.
                            while (matcher.find()) {
                                String key2 = matcher.group(1);
                                if (key2.equalsIgnoreCase("name")) {
                                    nameVar = matcher.group(2);
                                } else if (key2.equalsIgnoreCase("filename")) {
                                    nameForm = matcher.group(2);
                                }
                            }
                        }
                        matcher = regex_CONTENT_TYPE.matcher(tempText);
                        if (matcher.matches()) {
                            contentTypePart_local = matcher.group(2).trim();
                        }
                    }
                    // Adds the blank line that ends the part header. Example: boundary abc and one
                    // 40-character header line give 3 + 2 + 40 + 2 + 2 = 49, so the data starts 49
                    // bytes after the boundary offset.
                    headerLength_count += 2;
                    // The largest part header seen in this request; it is saved to preferences
                    // further down.
                    maxHeaderLength = Math.max(headerLength_count, maxHeaderLength);
                    int posStart = boundaryArrayPosition[count] + headerLength_count;
                    int posEnd = boundaryArrayPosition[count + 1] - 1 - 4; //-1-4 is because before the next boundary there is a new line ("\r\n" = 2 bytes) and two "-"="0x2d" bytes
                    // posEnd is inclusive. Example: data starting at 200 with the next boundary at
                    // 260 gives posEnd 255 and length 56; bytes 256 to 259 are the CRLF and the
                    // two dashes.
                    int length = posEnd - posStart + 1;
                    if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("partDataStart - End = " + posStart + " - " + posEnd + ", data length = " + length + ", header length = " + headerLength_count);
                    // A part without Content-Type is a plain form field. Its bytes are turned into
                    // a String with the platform default charset and stored under nameVar, which
                    // is null if the part had no name attribute.
                    if (contentTypePart_local == null) {
                        // This is just a text parameter
                        String text_fixed;
                        if (useFile) {
                            text_fixed = new String(getBytesFromInputStream(new FileInputStream(fileTemp), posStart, posEnd));
                        } else {
                            text_fixed = new String(Arrays.copyOfRange(buffer_read, posStart, posEnd + 1));
                        }
                        parms.put(nameVar, text_fixed);
                    } else {
                        // this is a file
                        if (useFile) {
                            // The save is attempted only for allowed extensions. A disallowed name
                            // skips saving and keeps fileName = nameForm, so the dispatch reports
                            // the extension error. A failed save sets fileName to K.error.ERROR as
                            // a marker. With several file parts, the last one decides fileName,
                            // chunkLength and contentType_part.
                            if (isFileExtensionAllowed(nameForm) && !(fileSaveFromInputStream(new FileInputStream(fileTemp), posStart, posEnd, nameForm))) {
                                fileName = K.error.ERROR.toString();
                            } else {
                                fileName = nameForm;
                            }
                        } else {
                            if (isFileExtensionAllowed(nameForm) && !(fileSave(buffer_read, posStart, posEnd, nameForm))) {
                                fileName = K.error.ERROR.toString();
                            } else {
                                fileName = nameForm;
                            }
                        }
                        // The field's value in parms is the submitted file name, not the file
                        // data.
                        parms.put(nameVar, nameForm);
                        chunkLength = length;
                        contentType_part = contentTypePart_local;
                    }
                }
                // this is to get the total length of input stream
                for (int m = 0; m <= boundaryArrayPosition.length - 1; m++) {
                    params_log += "[" + m + "] = " + boundaryArrayPosition[m] + ", ";
                    // The totals are derived only at the last boundary, and only when there are at
                    // least two. postLineLength is the body length: from the opening dashes (first
                    // offset minus 2) to the last boundary, plus the boundary, the trailing -- and
                    // CRLF. Example: first offset 302, last 1000, 20-character boundary: 1000 -
                    // 300 + 22 + 2 = 724. boundaryPos_headerLength is where the request ends: last
                    // offset + boundary + 4, plus headerLength in file mode.
                    if (m == boundaryArrayPosition.length - 1 && m >= 1) {
                        postLineLength = boundaryArrayPosition[m] - (boundaryArrayPosition[0] - 2) + ("--".length() + boundary.length()) + 2;
                        boundaryPos_headerLength = boundaryArrayPosition[m] + 2 + (2 + boundary.length()) + (useFile?headerLength:0);
                    }
                }
                if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Boundary positions: " + params_log);
                if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Time - decoded MultipartFormData: " + (System.currentTimeMillis() - t1) + " ms");
                params_log = "";
            } // end isMultipartFormData
            // check if my calculations are OK
            if (inputStreamLength != boundaryPos_headerLength && boundaryPos_headerLength != 0) {
                errorLine += "ERROR: Total-length mismatch.\n";
            }
            if (bufferLength != inputStreamLength) {
                errorLine += "ERROR: Total-length mismatch 2.\n";
            }
            if (postHeader.containsKey("content-length")) {
                if (inputStreamLength <= HTTP_MAX_FILE_SIZE) {
                    if (postLineLength != Integer.parseInt(postHeader.get("content-length"))) {
                        errorLine += "ERROR: Content-length mismatch.\n";
                    }
                }
            }

            String params_log_short = "";
            for (Map.Entry<String, String> e : parms.entrySet()) {
                params_log += "  " + e.getKey() + " = " + e.getValue() + "\n";
                params_log_short += e.getKey() + "=" + e.getValue() + " ";
            }
            for (Map.Entry<String, String> e : postHeader.entrySet()) {
                header_log += "  " + e.getKey() + " = " + e.getValue() + "\n";
            }
            // Keeps the largest request header length ever seen as a string preference: a stored
            // 412 and a 530-byte header lead to 530. The next line does the same for part headers.
            // Both commit() calls write synchronously on the server thread.
            mSharedPreferences.edit().putString("pref_hiddentHttpMaxHeader", Integer.toString(Math.max(Integer.valueOf(mSharedPreferences.getString("pref_hiddentHttpMaxHeader", "0")), headerLength))).commit();
            mSharedPreferences.edit().putString("pref_hiddentHttpMaxPartHeader", Integer.toString(Math.max(Integer.valueOf(mSharedPreferences.getString("pref_hiddentHttpMaxPartHeader", "0")), maxHeaderLength))).commit();

            // log
            if (!errorLine.isEmpty()) MainActivity.mLogWebserver.write(errorLine.trim());
            // The detailed dump is written whenever any error was recorded, or when both K.DEBUG
            // and the debug-log preference are set.
            if (!errorLine.isEmpty() | (K.DEBUG && DEBUG_LOG)) {
                if (useFile) MainActivity.mLogWebserver.write("Content written to file: " + fileTemp.getName());
                MainActivity.mLogWebserver.write("InputStream total length (len) = " + inputStreamLength);
                MainActivity.mLogWebserver.write("InputStream total length (streamLength) = " + bufferLength);
                MainActivity.mLogWebserver.write("InputStream total length calculated (last boundary) = " + boundaryPos_headerLength);
                MainActivity.mLogWebserver.write("Header length = " + headerLength);
                MainActivity.mLogWebserver.write("Method = " + method);
                MainActivity.mLogWebserver.write("Host = " + host);
                MainActivity.mLogWebserver.write("Route = " + uri_file);
                MainActivity.mLogWebserver.write("Referer = " + referer);
                MainActivity.mLogWebserver.write("GET parameter string = " + getParams);
                MainActivity.mLogWebserver.write("POST parameter string = " + postParams);
                MainActivity.mLogWebserver.write("POST header:");
                // Each of these lines is indented with two U+00A0 no-break spaces.
                MainActivity.mLogWebserver.write(String.valueOf(Character.toChars(0xA0)) + String.valueOf(Character.toChars(0xA0)) + "boundary = " + boundary);
                MainActivity.mLogWebserver.write(String.valueOf(Character.toChars(0xA0)) + String.valueOf(Character.toChars(0xA0)) + "content-length = " + contentLength);
                MainActivity.mLogWebserver.write(String.valueOf(Character.toChars(0xA0)) + String.valueOf(Character.toChars(0xA0)) + "content-length calculated = " + postLineLength);
                MainActivity.mLogWebserver.write("Parameters: " + parms.size() + "\n" + params_log);
                MainActivity.mLogWebserver.write("Headers: " + postHeader.size() + "\n" + header_log);
                // graphic comparison in order to check if the file is send right (content)
                if (inputStreamLength <= HTTP_MAX_FILE_SIZE) MainActivity.mLogWebserver.write("Last 6 bytes of InputStream: " + (useFile
                        ? getLastBytes(getBytesFromInputStream(new FileInputStream(fileTemp), contentLength - 6, contentLength - 1), 6, 6)
                        : getLastBytes(buffer_read, inputStreamLength, 6)));
            }

            // process data or message
            flagRefreshWebcam = false;
            // Only the first matching branch runs, so a request carrying both Input_Stop and
            // Input_Home sends only MESSAGE_STOP. The size check comes first. An over-size body
            // was still read in full, but its fields were never parsed, so none of the other
            // branches can match.
            if (contentLength > HTTP_MAX_FILE_SIZE) {
                // don't waste time. just answer the client
                htmlMsg1 = htmlColor("Upload file size exceed", "red");
                // Example: contentLength 3,145,728 gives 3145728 / 1024 / 1024 = 3.0 MB, shown
                // against a maximum of 2 MB when K.PRO is false.
                htmlMsg2 = "File size = " + MainActivity.df1.format(contentLength / 1024f / 1024) + " MB (max size = " + (HTTP_MAX_FILE_SIZE / 1024 / 1024) + " MB";
                htmlMsg2 += (K.PRO ? " for technical reasons)." : " for Free version).");
                MainActivity.mLogWebserver.write("File upload failed: max size exceeded");
            } else if (parms.containsKey("Input_RefreshON")) {
                flagRefresh = true;
                MainActivity.mLogWebserver.write("Set auto-refresh = ON");
            } else if (parms.containsKey("Input_RefreshOFF")) {
                flagRefresh = false;
                MainActivity.mLogWebserver.write("Set auto-refresh = OFF");
            } else if (parms.containsKey("Input_WebcamON")) {
                flagWebcam = true;
                flagRefreshWebcam = true;
                mHandler.obtainMessage(K.MESSAGE_WEBCAM_ON, 0, 0, "").sendToTarget();
                MainActivity.mLogWebserver.write("Webcam started");
            } else if (parms.containsKey("Input_WebcamOFF")) {
                flagWebcam = false;
                MainActivity.mLogWebserver.write("Webcam stopped");
            } else if (parms.containsKey("Input_Connect")) {
                mHandler.obtainMessage(K.MESSAGE_CONNECT, 0, 0, "").sendToTarget();
                MainActivity.mLogWebserver.write("Connect");
            } else if (parms.containsKey("Input_Pause")) {
                mHandler.obtainMessage(K.MESSAGE_PAUSE, 0, 0, "").sendToTarget();
                MainActivity.mLogWebserver.write("Pause/Resume");
            } else if (parms.containsKey("Input_Stop")) {
                mHandler.obtainMessage(K.MESSAGE_STOP, 0, 0, "").sendToTarget();
                MainActivity.mLogWebserver.write("Stop");
            } else if (parms.containsKey("Input_Home")) {
                mHandler.obtainMessage(K.MESSAGE_HOME, 0, 0, "").sendToTarget();
                MainActivity.mLogWebserver.write("Home");
            } else if (parms.containsKey("Input_TemperaturesOff")) {
                mHandler.obtainMessage(K.MESSAGE_TEMPERATURES_OFF, 0, 0, "").sendToTarget();
                MainActivity.mLogWebserver.write("Temperatures OFF");
            } else if (parms.containsKey("Input_MotorsOff")) {
                mHandler.obtainMessage(K.MESSAGE_MOTORS_OFF, 0, 0, "").sendToTarget();
                MainActivity.mLogWebserver.write("Motors OFF");
            } else if (parms.containsKey("Input_Test1")) {
                mHandler.obtainMessage(K.MESSAGE_TEST1, 0, 0, "").sendToTarget();
                MainActivity.mLogWebserver.write("Test1");
            } else if (parms.containsKey("Input_Test2")) {
                mHandler.obtainMessage(K.MESSAGE_TEST2, 0, 0, "").sendToTarget();
                MainActivity.mLogWebserver.write("Test2");
            } else if ((parms.containsKey("Input_Upload") | parms.containsKey("Input_UploadSD")) && fileName != null) {
                htmlMsg2 = "";
                htmlMsg1 = "";
                if (fileName.equals(K.error.ERROR.toString())) {
                    String errorText = "";
                    htmlMsg1 = htmlColor("Error writing file to device", "red");
                    // When the write failed and WRITE_EXTERNAL_STORAGE is not granted, the UI is
                    // also asked through MESSAGE_REQUEST_PERMISSION_STORAGE to request it; the
                    // upload itself is not retried.
                    if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        errorText = " (no write permission)";
                        htmlMsg2 = htmlColor("No permission to write files to your device", "red");
                        mHandler.obtainMessage(K.MESSAGE_REQUEST_PERMISSION_STORAGE, 0, 0, "").sendToTarget();
                    }
                    MainActivity.mLogWebserver.write("File upload failed: write error" + errorText + ", name = " + fileName + ", size = " + chunkLength);
                } else if (fileName.trim().isEmpty()) {
                    htmlMsg1 = htmlColor("Empty file name submitted", "red");
                    MainActivity.mLogWebserver.write("File upload failed: empty file name, size = " + chunkLength);
                } else if (!isFileExtensionAllowed(fileName)) {
                    htmlMsg1 = htmlColor("Only following extensions are allowed: " + TextUtils.join(", ", fileExtensionsAllowed), "red");
                    MainActivity.mLogWebserver.write("File upload failed: extension not allowed, name = " + fileName + ", size = " + chunkLength);
                } else {
                    htmlMsg1 = "File succesfully uploaded to device: " + TextUtils.htmlEncode(fileName);
                    htmlMsg2 = "";
                    MainActivity.mLogWebserver.write("File uploaded: name = " + fileName + ", size = " + chunkLength + ", content-type = " + contentType_part);
                    // The uploaded file is selected in the app only while nothing is busy.
                    // Starting a print or an SD transfer below also needs a connected printer that
                    // is not busy.
                    if (!MainActivity.isBusy())
                        mHandler.obtainMessage(K.MESSAGE_FILE_SELECT, 0, 0, fileName).sendToTarget();
                    // Start-after-upload applies only to Input_Upload, while Input_UploadSD always
                    // tries the SD transfer. Both sleep one second on the server thread before
                    // posting their message, and no other connection is served meanwhile.
                    if (parms.containsKey("Input_Upload") && parms.containsKey("Input_StartAfterUpload")) {
                        if (!MainActivity.isConnected()) {
                            htmlMsg2 = htmlColor("Print job could not start: printer not connected to device", "red");
                        } else if (MainActivity.isBusy()) {
                            htmlMsg2 = htmlColor("Print job could not start: printer busy", "red");
                        } else {
                            SystemClock.sleep(1000);
                            mHandler.obtainMessage(K.MESSAGE_FILE_PRINT, 0, 0, fileName).sendToTarget();
                            htmlMsg2 = "Print job started at " + MainActivity.mDateFormat_HHmmss.format(System.currentTimeMillis());
                        }
                    } else if (parms.containsKey("Input_UploadSD")) {
                        if (!MainActivity.isConnected()) {
                            htmlMsg2 = htmlColor("Upload to SD could not start: printer not connected to device", "red");
                        } else if (MainActivity.isBusy()) {
                            htmlMsg2 = htmlColor("Upload to SD could not start: printer busy", "red");
                        } else {
                            SystemClock.sleep(1000);
                            mHandler.obtainMessage(K.MESSAGE_FILE_UPLOAD, 0, 0, fileName).sendToTarget();
                            htmlMsg2 = "Upload to SD started at " + MainActivity.mDateFormat_HHmmss.format(System.currentTimeMillis());
                        }
                    }
                    if (!htmlMsg2.isEmpty()) MainActivity.mLogWebserver.write(htmlMsg2);
                }
            }

            // Every request is answered with the requested page, commands and uploads included, so
            // a form POST gets the page back showing the new messages.
            output = new PrintStream(socket.getOutputStream());
            byte[] contentBuffer;
            // An empty path, that is a request for /, serves K.WEBSERVER_HOME.
            if (uri_file.trim().isEmpty()) uri_file = K.WEBSERVER_HOME;
            contentBuffer = loadContent(uri_file);
            // loadContent() returns null when reading fails, for example a missing asset or a
            // device path outside the web folder. The client then gets a bare 404 status line with
            // no headers and no body.
            if (contentBuffer == null) {
                writeServerError(output);
                MainActivity.mLogWebserver.write("ERROR: Page " + uri_file + " not found.");
            } else {
                output.println("HTTP/1.1 200 OK");
                // Content-Length counts the bytes after token replacement, since loadContent()
                // returns the final bytes.
                output.println("Content-Type: " + detectMimeType(uri_file));
                output.println("Content-Length: " + contentBuffer.length);
                // HTML pages carry live status and must be fetched again on every request. Other
                // files may be cached privately for 86400 seconds, which is one day.
                if (uri_file.endsWith(".html")) {
                    output.println("Cache-Control: no-cache");
                } else {
                    output.println("Cache-Control: private, max-age=" + 86400);
                }
                output.println();
                output.write(contentBuffer);
                output.flush();
                if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Page " + uri_file + " sent to client");
            }
            // One summary line per answered request is always logged, with the parameters as
            // key=value pairs.
            MainActivity.mLogWebserver.write(method + " " + uri_file + ", " + params_log_short);
            output.close();
            try {
                reader_header.close();
                reader_body.close();
                if (reader_part != null) reader_part.close();
                if (socket != null) socket.close();
                if (inputStream != null) inputStream.close();
                if (reader_part_inputStream != null) reader_part_inputStream.close();
            } catch (IOException ignored) {
            }
        } catch (OutOfMemoryError e) {
            // Logs only the line number of the top stack frame. The per-request buffers become
            // unreachable once handle() returns.
            MainActivity.mLogWebserver.write("OOMException: handle():\n" + e + ", line " + e.getStackTrace()[0].getLineNumber());
            try {
                if (output != null) output.close();
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                if (reader_part != null) reader_part.close();
                if (reader_part_inputStream != null) reader_part_inputStream.close();
                if (reader_header != null) reader_header.close();
                if (reader_body != null) reader_body.close();
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        } catch (IOException ioe) {
            // Each handler closes every stream that was opened, in the same order, and swallows
            // close errors, so run() always gets control back and can accept the next connection.
            MainActivity.mLogWebserver.write("IOException: handle():\n" + getStackTrace(ioe));
            try {
                if (output != null) output.close();
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                if (reader_part != null) reader_part.close();
                if (reader_part_inputStream != null) reader_part_inputStream.close();
                if (reader_header != null) reader_header.close();
                if (reader_body != null) reader_body.close();
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        } catch (Exception e) {
            MainActivity.mLogWebserver.write("Exception: handle():\n" + getStackTrace(e));
            try {
                if (output != null) output.close();
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                if (reader_part != null) reader_part.close();
                if (reader_part_inputStream != null) reader_part_inputStream.close();
                if (reader_header != null) reader_header.close();
                if (reader_body != null) reader_body.close();
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        }
    }
    // END METHOD

    private void writeServerError(PrintStream output) {
        // Only a status line is written; handle() closes the connection right afterwards, and that
        // ends the response for the client.
        output.println("HTTP/1.1 404 Not Found");
        output.flush();
    }

    /**
     * Reads the whole file into memory through a 1 KB buffer. Files ending in .3df.html are
     * decoded as UTF-8, get every token from getTokens3df() replaced, and are encoded back to
     * UTF-8. All other files are returned byte for byte. Any IOException yields null, and both
     * streams are closed in finally.
     */
    private byte[] loadContent(String fileName) {
        byte[] buffer_read = new byte[1024];
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        String str = "";
        int chunkSize;
        try {
            // The requested name is resolved inside K.DIRECTORY_WEBSERVER. A name whose canonical
            // path leaves that folder, such as ../x, is refused with FileNotFoundException and
            // reaches the client as a missing page.
            if (K.DEBUG && mRoot.equalsIgnoreCase("device")) {
                File folder = new File(Environment.getExternalStorageDirectory(), K.DIRECTORY_WEBSERVER);
                File file = new File(folder, fileName);
                if (!isInsideFolder(folder, file)) {
                    throw new FileNotFoundException(fileName);
                }
                inputStream = new FileInputStream(file);
            } else if (mRoot.equalsIgnoreCase("app")) {
                // Asset names are used as given, relative to the assets root.
                inputStream = App.assets.open(fileName);
            }

            // check for token replacement and if not, just return the file content
            if (!fileName.endsWith(".3df.html")) {
                // just return the content
                outputStream = new ByteArrayOutputStream();
                while ((chunkSize = inputStream.read(buffer_read)) != -1) {
                    outputStream.write(buffer_read, 0, chunkSize);
                }
                outputStream.flush();
                return outputStream.toByteArray();
            }

            // load html file to string (for replacements)
            outputStream = new ByteArrayOutputStream();
            while ((chunkSize = inputStream.read(buffer_read)) != -1) {
                outputStream.write(buffer_read, 0, chunkSize);
            }
            str = outputStream.toString("UTF-8");

            // replace tokens
            for (Map.Entry<String, String> e : getTokens3df().entrySet()) {
                str = str.replace(e.getKey(), e.getValue());
            }

            return str.getBytes("UTF-8");
        } catch (IOException ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    // *** Parameter functions
    private void decodeHeaders(byte[] headers, int headerLength, Map<String, String> postHeader) {
        BufferedReader reader_header = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(headers, 0, headerLength)));
        String line;
        String key;
        String value;
        try {
            while ((line = reader_header.readLine()) != null && !line.trim().isEmpty()) {
                int p = line.indexOf(":");
                if (p >= 0) {
                    key = line.substring(0, p).trim().toLowerCase(Locale.US);
                    value = line.substring(p + 1).trim();
                    postHeader.put(key, value);
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                reader_header.close();
            } catch (IOException ignored) {
            }
        }
    } // end method
    // *** Parameter functions
    private void readHeaders(byte[] headers, int headerLength, Map<String, String> postHeader) {
        BufferedReader readerBody = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(headers, 0, headerLength)));
        String line;
        String key;
        String value;
        try {
            while ((line = readerBody.readLine()) != null && !line.trim().isEmpty()) {
                int p = line.indexOf(":");
                if (p >= 0) {
                    key = line.substring(0, p).trim().toLowerCase(Locale.US);
                    value = line.substring(p + 1).trim();
                    postHeader.put(key, value);
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                readerBody.close();
            } catch (IOException ignored) {
            }
        }
    } // end method

    /**
     * Splits a parameter string ( e.g. "name=value&other=value" ) into pairs
     * and adds them to given Map. Values are not percent-decoded.
     */
    private void decodeParameterString(String parms, Map<String, String> p) {
        // Splits on & and then at the first =, so a=1&b&c=x=y gives a→1, b→empty and c→x=y. Keys
        // are trimmed but values are kept as they are. A repeated key keeps its last value, and
        // blank input adds nothing.
        if (!(parms == null | parms.trim().isEmpty())) {
            String[] pairs = parms.split("&");
            for (String pair : pairs) {
                int p2 = pair.indexOf('=');
                if (p2 >= 0) {
                    String key = pair.substring(0, p2).trim();
                    String value = pair.substring(p2 + 1);
                    p.put(key, value);
                } else {
                    p.put(pair.trim(), "");
                }
            }
        }
    }

    // *** TOKENS functions
    private Map<String, String> getTokens3df() {
        // Insertion order matters, because loadContent() replaces the tokens in this order.
        Map<String, String> tokens = new LinkedHashMap<String, String>();
        String str1, str2;
        String refreshTime;

        // refresh interval (or webcam)
        if (flagRefreshWebcam) {
            refreshTime = "3";
        } else if (method.equals("POST")) {
            refreshTime = "0.5";
        } else {
            refreshTime = (flagRefresh ? mSharedPreferences.getString("pref_webserverRefreshTime", "10") : "-1");
        }

        // Holds the opposite of the current auto-refresh state, so it reads OFF while refresh is
        // on.
        tokens.put("**Refresh**", (flagRefresh ? "OFF" : "ON"));
        tokens.put("**RefreshTime**", refreshTime);

        // timing
        tokens.put("**Time**", MainActivity.mDateFormat_HHmmss.format(System.currentTimeMillis()));

        // connected status
        if (MainActivity.isConnected()) {
            str1 = "Connected";
            str2 = "#00ff00";
        } else {
            str1 = "Disconnected";
            str2 = "red";
        }
        tokens.put("**Connected**", htmlColor(str1, str2));

        // pause button
        if (MainActivity.flagPrint) {
            // The pause label is copied from the main-screen button that belongs to the running
            // print source, flagPrint or flagPrintSd; it is --- when neither flag is set.
            str1 = MainFragment.btnStart2.getText().toString();
        } else if (MainActivity.flagPrintSd) {
            str1 = MainFragment.btnStart.getText().toString();
        } else {
            str1 = "---";
        }
        tokens.put("**Pause**", buttonToLowerCase(str1));

        // webserver controls ----

        // buttons available/disabled
        tokens.put("**ButtonDisabled**", (!MainActivity.isConnected() || MainActivity.isBusy()) ? "disabled" : "");
        tokens.put("**ButtonDisabledConnect**", (MainActivity.isConnected() ? "disabled" : ""));
        tokens.put("**ButtonDisabledPause**", (MainActivity.isConnected() && MainActivity.isPrinting() ? "" : "disabled"));
        tokens.put("**ButtonDisabledStop**", (MainActivity.isConnected() && MainActivity.isBusy() ? "" : "disabled"));
        // while auto-refresh is ON the Upload buttons are disabled/hidden
        tokens.put("**TextHiddenUploadFile**", (flagRefresh ? "" : "hidden"));
        tokens.put("**ButtonHiddenUploadFile**", (!flagRefresh ? "file" : "hidden"));
        tokens.put("**ButtonDisabledUpload**", (!flagRefresh ? "" : "disabled"));
        tokens.put("**ButtonDisabledUploadSd**", (!flagRefresh && MainActivity.isConnected() && !MainActivity.isBusy() ? "" : "disabled"));
        // hidden webcam forms
        tokens.put("**FormWebcam**", (flagWebcam ? "hidden" : ""));
        tokens.put("**FormHiddenWebcam**", (flagWebcam ? "" : "hidden"));
        // This value contains the **Ip-PortWebcam** token, which is inserted after it, so the
        // later replacement fills in the host and port.
        tokens.put("**FormHiddenWebcamShot**", (flagWebcam ? "<span><img class=\"fit\" src=\"http://**Ip-PortWebcam**/shot.jpg\" alt=\"Webcam\"></span><br />" : ""));
        tokens.put("**Ip-PortWebcam**", host + ":" + K.WEBCAM_PORT); // host will not be updated unless some post/get is made
        // other
        tokens.put("**ButtonHiddenTest**", (K.DEBUG ? "submit" : "hidden"));

        // status
        str1 = "";
        if (MainActivity.isConnected()) {
            // Busy without printing is reported as an SD upload, and flagPrint tells a print from
            // the device apart from one from SD.
            str1 = (MainActivity.isBusy() ? (MainActivity.isPrinting() ? (MainActivity.flagPrint ? "Printing from device" : "Printing from SD") : "Uploading to SD") : "Ready to print");
        }
        tokens.put("**Status**", str1);

        // file name
        str1 = "";
        // Shown only for prints from the device; the name is escaped with TextUtils.htmlEncode
        // before it goes into the page.
        if (MainActivity.isConnected() && MainActivity.isBusy() && !MainActivity.flagPrintSd && MainActivity.mFilePrintThread != null) {
            str1 = "File name: " + TextUtils.htmlEncode(MainActivity.mFilePrintThread.getFileName());
        }
        tokens.put("**File**", str1);

        // upload progress
        str1 = "";
        // Progress is shown only while the main screen's progress layout is visible.
        if (MainActivity.isConnected() && MainActivity.isBusy() && MainFragment.layoutProgressPrint.getVisibility() == View.VISIBLE) {
            str1 = "Progress: " + MainFragment.progressPrintBar.getProgress() + "%";
        }
        tokens.put("**Progress**", str1);

        // update values ----

        // temperature
        tokens.put("**T1**", htmlColor(MainFragment.temperatureExtruder1.getText().toString(), (MainActivity.flagExtruder1 ? "red" : "")));
        tokens.put("**T2**", htmlColor(MainFragment.temperatureExtruder2.getText().toString(), (MainActivity.flagExtruder2 ? "red" : "")));
        tokens.put("**Tb**", htmlColor(MainFragment.temperatureBed.getText().toString(), (MainActivity.flagBed ? "red" : "")));
        // Z position
        tokens.put("**Z**", MainFragment.positionZ.getText().toString());
        // message 1
        tokens.put("**Msg1**", htmlMsg1);
        // message 2
        tokens.put("**Msg2**", htmlMsg2);

        return tokens;
    }
    // END methods

    // *** HELPER functions ******************************************************
    private String detectMimeType(String fileName) {
        // Chosen by suffix only, so .3df.html is served as text/html and any unknown suffix as
        // application/octet-stream. A null or empty name returns null, and handle() never passes
        // one, since it replaces an empty path first.
        if (fileName == null || TextUtils.isEmpty(fileName)) {
            return null;
        } else if (fileName.endsWith(".html")) {
            return "text/html";
        } else if (fileName.endsWith(".js")) {
            return "application/javascript";
        } else if (fileName.endsWith(".css")) {
            return "text/css";
        } else if (fileName.endsWith(".ico")) {
            return "image/x-icon";
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * Scans the first strLength bytes for the first occurrence of strToFind and returns its
     * offset, or 0 when there is none. Callers treat only a positive result as a match. A needle
     * longer than strLength returns 0 at once.
     */
    private int getStringPosition(byte[] str, int strLength, byte[] strToFind) {
        for (int count = 0; count <= strLength - strToFind.length; count++) {
            boolean found = true;
            for (int m = 0; m < strToFind.length; m++) {
                if (str[count + m] != strToFind[m]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Formats the last lastBytes of the first strLength bytes as signed decimals, each followed by
     * a space; strLength must be at least lastBytes.
     */
    private String getLastBytes(byte[] buffer, int strLength, int lastBytes) {
        String str = "";
        for (int count = strLength - lastBytes; count <= strLength - 1; count++) {
            str += buffer[count] + " ";
        }
        return str;
    }

    /**
     * Returns the offset just past the first CRLFCRLF, i.e. the header length including the blank
     * line, or 0 while it has not arrived. For GET / HTTP/1.1\r\nHost: x\r\n\r\n the sequence
     * starts at 23, so 27 is returned.
     */
    private int getHeaderLength(byte[] buffer, int buflen) {
        int headerLength = 0;
        headerLength = getStringPosition(buffer, buflen, "\r\n\r\n".getBytes());
        if (headerLength > 0) {
            return headerLength + "\r\n\r\n".length();
        } else {
            return 0;
        }
    }

    /**
     * Lists, in ascending order, every offset within the first strLength bytes where boundaryStr
     * starts, overlapping matches included. The result array grows by one element and a full copy
     * per match.
     */
    private int[] getBoundaryPositions(byte[] b, int strLength, byte[] boundaryStr) {
        int[] positions = new int[0];
        int[] temp;
        for (int count = 0; count <= strLength - boundaryStr.length; count++) {
            boolean found = true;
            for (int j = 0; j < boundaryStr.length; j++) {
                if (b[count + j] != boundaryStr[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                temp = new int[positions.length + 1];
                System.arraycopy(positions, 0, temp, 0, positions.length);
                temp[positions.length] = count;
                positions = temp;
            }
        }
        return positions;
    }

    /**
     * The same search over a stream. At each offset it marks, reads up to boundaryStr.length
     * bytes, compares, then resets and skips one byte. strLength is the number of body bytes
     * expected in the stream. Reaching end of stream early, or any exception, gives an empty
     * array, which handle() reports as no boundary strings. The stream is closed in every case.
     */
    private int[] getBoundaryPositionsFromInputStream(InputStream inputStream, int strLength, byte[] boundaryStr) {
        int ch = 0;
        int[] positions = new int[0];
        int[] temp;
        BufferedInputStream reader = new BufferedInputStream(inputStream);
        try {
            for (int count = 0; count <= strLength - boundaryStr.length; count++) {
                boolean found = true;
                reader.mark(boundaryStr.length);
                for (int j = 0; j < boundaryStr.length; j++) {
                    if ((ch = reader.read()) < 0) {
                        return new int[0];
                    }
                    if (ch != boundaryStr[j]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    temp = new int[positions.length + 1];
                    System.arraycopy(positions, 0, temp, 0, positions.length);
                    temp[positions.length] = count;
                    positions = temp;
                }
                reader.reset();
                reader.skip(1);
            }
        } catch (Exception e) {
            MainActivity.mLogWebserver.write("Exception: getBoundaryPositionsFromInputStream():\n" + e);
            return new int[0];
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        if (ch < 0) {
            MainActivity.mLogWebserver.write("ERROR: getBoundaryPositionsFromInputStream(), inputStream.read() returned " + ch);
            return new int[0];
        }
        return positions;
    }

    /**
     * Scans the whole ByteBuffer up to its capacity with absolute get(), so the buffer's position
     * and limit are neither used nor changed.
     */
    public static int[] getBoundaryPositions2(ByteBuffer b, byte[] boundaryStr) {
        int[] positions = new int[0];
        int[] temp;
        for (int count = 0; count <= b.capacity() - boundaryStr.length; count++) {
            boolean found = true;
            for (int j = 0; j < boundaryStr.length; j++) {
                if (b.get(count + j) != boundaryStr[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                temp = new int[positions.length + 1];
                System.arraycopy(positions, 0, temp, 0, positions.length);
                temp[positions.length] = count;
                positions = temp;
            }
        }
        return positions;
    }

    /**
     * Save chunk bytes (chunk of multipart-data-file) to device
     *
     * @param buffer     byte[] input chunk data to be written
     * @param firstbyte  int
     * @param lastbyte   int
     * @param fileName   String of the requested file
     * @return true = no errors; false = error
     */
    private boolean fileSave(byte[] buffer, int firstbyte, int lastbyte, String fileName) {
        // A blank name counts as success with nothing written; handle() reports empty names
        // separately.
        if (fileName.trim().isEmpty())
            return true;
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + K.DIRECTORY_GCODE);
        File file = new File(folder, fileName);
        // The name comes from the multipart filename attribute. A name whose canonical path leaves
        // the upload folder, such as ../x, is refused and reported to the client as a write error.
        if (!isInsideFolder(folder, file)) {
            MainActivity.mLogWebserver.write("ERROR: fileSave(), file name outside of the upload folder: " + fileName);
            return false;
        }
        // Inclusive range: firstbyte 200 and lastbyte 255 write 56 bytes. An existing file of that
        // name is overwritten.
        int length = lastbyte - firstbyte + 1;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(buffer, firstbyte, length);
        } catch (Exception e) {
            MainActivity.mLogWebserver.write("Exception: fileSave(), Could not create/write file for output:\n" + e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Save chunk bytes (chunk of multipart-data-file) to device
     *
     * @param inputStream InputStream with the chunk data to be written
     * @param firstbyte  int
     * @param lastbyte   int
     * @param fileName   String of the requested file
     * @return true = no errors; false = error
     */
    private boolean fileSaveFromInputStream(InputStream inputStream, int firstbyte, int lastbyte, String fileName) {
        // Copies the inclusive range from the stream in pieces of at most 1 KB. The caller opens
        // the stream on the temp file, and this method closes it on every path.
        int length = lastbyte - firstbyte + 1;
        byte[] buffer = new byte[1024];
        int count = 0;
        if (fileName.trim().isEmpty())
            return true;
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + K.DIRECTORY_GCODE);
        File file = new File(folder, fileName);
        if (!isInsideFolder(folder, file)) {
            MainActivity.mLogWebserver.write("ERROR: fileSaveFromInputStream(), file name outside of the upload folder: " + fileName);
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            inputStream.skip(firstbyte);
            for (int m = 0; m < length; m += count) {
                count = inputStream.read(buffer, 0, Math.min(buffer.length, length - m));
                if (count < 0) break;
                fos.write(buffer, 0, count);
            }
        } catch (Exception e) {
            MainActivity.mLogWebserver.write("Exception: fileSave(), Could not create/write file for output:\n" + e);
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        // A stream that ends early leaves count at -1, so false is returned, even though part of
        // the data has already been written to the file.
        if (count < 0) {
            MainActivity.mLogWebserver.write("ERROR: fileSaveFromInputStream(), inputStream.read() returned " + count);
            return false;
        }
        return true;
    }

    /**
     * Returns the input byte[] with data read from given inputStream.
     *
     * @param inputStream InputStream to be read
     * @param firstbyte  int with the position of the first byte to be read
     * @param lastbyte  int with the position of the last byte to be read
     * @return byte[] buffer with read bytes
     */
    private byte[] getBytesFromInputStream(InputStream inputStream, int firstbyte, int lastbyte) {
        // Inclusive range: 10 to 15 returns 6 bytes. The stream is always closed, and any
        // exception or early end of stream returns an empty array instead of a partial one.
        int length = lastbyte - firstbyte + 1;
        byte[] buffer = new byte[length];
        int m, count = 0;
        try {
            inputStream.skip(firstbyte);
            for (m = 0; m < length; m += count) {
                count = inputStream.read(buffer, m, length - m);
                if (count < 0) break;
            }
        } catch (Exception e) {
            MainActivity.mLogWebserver.write("Exception: getBytesFromInputStream():\n" + e);
            return new byte[0];
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        if (count < 0) {
            MainActivity.mLogWebserver.write("ERROR: getBytesFromInputStream(), inputStream.read() returned " + count);
            return new byte[0];
        }
        return buffer;
    }

    /**
     * Writes the input InputStream data to a (temp) file
     *
     * @param inputStream InputStream to be read
     * @param fileName   String of the file name to be written
     * @return true = no errors; false = error
     */
    private boolean writeInputStreamToFile(InputStream inputStream, String fileName) {
        // Copies a whole request, header included, into the named file in K.DIRECTORY_GCODE. The
        // first 32 KB pass through buffer so the header and its Content-Length can be found; after
        // that, chunks go straight to the file. Reading stops after headerLength + Content-Length
        // bytes, or at end of stream when no header end was seen.
        byte[] buffer = new byte[HTTP_BUFFER_SIZE];
        Map<String, String> postHeader = new HashMap<String, String>();
        if (fileName.trim().isEmpty())
            return false;
        File file = new File(Environment.getExternalStorageDirectory() + "/" + K.DIRECTORY_GCODE, fileName);
        FileOutputStream fos = null;
        int chunkSize = 0;
        try {
            fos = new FileOutputStream(file);
            int headerLength = 0;
            int inputStreamLength = 0;
            int containerLength = 0;
            while (inputStreamLength < (containerLength > 0 ? containerLength : Integer.MAX_VALUE)) {
                if (inputStreamLength < HTTP_BUFFER_SIZE) {
                    // fill the buffer first, to find the header and its "content-length"
                    chunkSize = inputStream.read(buffer, inputStreamLength, buffer.length - inputStreamLength);
                    if (chunkSize < 0) {
                        break;
                    }
                    fos.write(buffer, inputStreamLength, chunkSize);
                    inputStreamLength += chunkSize;
                    if (headerLength == 0) {
                        headerLength = getHeaderLength(buffer, inputStreamLength);
                        if (headerLength > 0) {
                            decodeHeaders(buffer, headerLength, postHeader);
                            containerLength = (postHeader.containsKey("content-length")
                                    ? Integer.parseInt(postHeader.get("content-length")) : 0) + headerLength;
                        }
                    }
                } else {
                    // buffer is full: write the next chunks directly to the file
                    chunkSize = inputStream.read(buffer);
                    if (chunkSize < 0) {
                        break;
                    }
                    fos.write(buffer, 0, chunkSize);
                    inputStreamLength += chunkSize;
                }
            }
        } catch (Exception e) {
            MainActivity.mLogWebserver.write("Exception: writeInputStreamToFile(), Could not create/write file temp for output:\n" + e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        // false whenever read() reported end of stream; the bytes read before that stay in the
        // file.
        if (chunkSize < 0) {
            MainActivity.mLogWebserver.write("ERROR: writeInputStreamToFile(), inputStream.read() returned " + chunkSize);
            return false;
        }
        return true;
    }

    /**
     * Returns true if the given file lies inside the given folder
     */
    private boolean isInsideFolder(File folder, File file) {
        // Appending the separator makes the check match whole path components, so /a/b does not
        // count as containing /a/bc/x. Canonical paths resolve .. and symbolic links, and an
        // IOException counts as outside.
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * fileNameGiven must end with known extensions
     */
    private boolean isFileExtensionAllowed(String fileNameGiven) {
        // Case-insensitive suffix check against .g, .gco and .gcode: PART.GCODE passes,
        // part.gcode.txt does not.
        for (String extension : fileExtensionsAllowed) {
            if (fileNameGiven.toLowerCase(Locale.US).endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns colored HTML text
     */
    private String htmlColor(String text, String color) {
        // An empty color returns the text untouched; neither text nor color is escaped.
        if (color.equals(""))
            return text;
        String colorTag1 = "<span style='color:" + color + "'>";
        String colorTag2 = "</span>";
        return colorTag1 + text + colorTag2;
    }

    /**
     * html button text to lower case (except first letter)
     */
    private String buttonToLowerCase(String text) {
        // Keeps the first character and lower-cases the rest with Locale.US, so PAUSE becomes
        // Pause; text shorter than two characters, such as an empty label, is returned as is.
        if (text.length() < 2) return text;
        return text.substring(0, 1) + text.substring(1).toLowerCase(Locale.US);
    }

    /**
     * Returns the full printStackTrace() text, causes included, as one string for the web server
     * log.
     */
    private String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }

}
