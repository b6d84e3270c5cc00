/*
 * Holds the app's shared constants: the Handler message codes both to and from the UI, the intent
 * action strings, the activity request codes, the timeouts, the size limits, the ports, and the
 * enums used as switch keys. A few static fields (DEBUG, TST, TST_ORIENTATION, PRO, DEBUG_MODE)
 * are mutable and stay false or 0 until code assigns them. A private constructor keeps the class
 * from being instantiated.
 */
package com.soltelin.controller;

public class K {

    // fixed constants value
    public static final String  TAG = "3DFox";													// log Tag

    /**
     * Format patterns for String.format with 0, 1 and 2 decimals.
     */
    public static final String DF0 = "%.0f";
    public static final String DF1 = "%.1f";
    public static final String DF2 = "%.2f";


    /*
    *  Messages sent from handler and service
    */
    public static final int MESSAGE_TOAST = 100;
    /**
     * FilePrintService sends these message codes in the "what" field and puts the text in obj.
     */
    public static final int MESSAGE_ERROR = 101;
    public static final int MESSAGE_WARNING = 102;
    public static final int MESSAGE_INFO = 103;
    /**
     * For this message, arg1 carries the percent and arg2 carries the maximum, 100.
     */
    public static final int MESSAGE_PROGRESS = 104;
    public static final int MESSAGE_TERMINAL_LOG = 105;
    public static final int MESSAGE_MESSAGES = 106;
    public static final int MESSAGE_WRITE = 152;
    public static final int MESSAGE_READ = 151;
    public static final int MESSAGE_TEST = 150;
    /**
     * For this message, obj carries the flag name as a String, either an enum name() or a literal
     * such as "PRINT_ENDED".
     */
    public static final int MESSAGE_FLAG = 155;
    /**
     * Shares the value 300 with REQUEST_SETTINGS, so the two must not be handled in the same
     * switch.
     */
    public static final int MESSAGE_WEBSERVER_STARTED_STOPPED = 300;
    public static final int MESSAGE_INVALIDATE_OPTIONS_MENU = 110;
    // special messages
    public static final int MESSAGE_TEST1 = 240;
    public static final int MESSAGE_TEST2 = 241;

    /*
     *  Messages sent to handler and service
     */
    public static final int MESSAGE_CONNECT = 220;
    public static final int MESSAGE_STOP = 206;
    public static final int MESSAGE_PAUSE = 205;
    public static final int MESSAGE_FILE_PRINT = 201;
    public static final int MESSAGE_FILE_PRINTSD = 202;
    public static final int MESSAGE_FILE_UPLOAD = 203;
    public static final int MESSAGE_FILE_SELECT = 200;
    public static final int MESSAGE_HOME = 210;
    public static final int MESSAGE_MOTORS_OFF = 212;
    public static final int MESSAGE_TEMPERATURES_OFF = 211;
    public static final int MESSAGE_WEBCAM_ON = 230;
    public static final int MESSAGE_WEBCAM_OFF = 231;

    /**
     * Uses the same value, 900, as REQUEST_REQUEST_PERMISSION_STORAGE. FilePrintService sends it
     * when opening or reading the G-code file fails.
     */
    public static final int MESSAGE_REQUEST_PERMISSION_STORAGE = 900;													// request permission codes

    /*
     *  specific switches
     */

    public static final String APP_NAME = "3DFox";
    /**
     * Intent action strings use the package name as a prefix, so they stay unique to the app.
     */
    public static final String ACTION_USB_CONNECTED = "com.soltelin.controller.ACTION_USB_CONNECTED";		// Services Intent.ACTION
    public static final String ACTION_USB_DISCONNECTED = "com.soltelin.controller.ACTION_USB_DISCONNECTED";
    public static final String ACTION_WIFI_CONNECTED = "com.soltelin.controller.ACTION_WIFI_CONNECTED";
    public static final String ACTION_WIFI_DISCONNECTED = "com.soltelin.controller.ACTION_WIFI_DISCONNECTED";
    public static final String ACTION_TEST = "com.soltelin.controller.ACTION_TEST";
    public static final String ACTION_USB_PERMISSION = "com.soltelin.controller.ACTION_USB_PERMISSION";		// broadcast permission request

    public static final int PRINTER_IS_ALIVE_TIMEOUT = 10 + 4;

    public static final int QUEUE_MAX_SIZE = 10;
    /**
     * In milliseconds. print() passes it to waitQueue and reports the wait when the result goes
     * past it.
     */
    public static final int QUEUE_MAX_WAIT_TIME = 10000;													// max time for waiting for the queue to empty

    public static final int REQUEST_SETTINGS = 300;
    public static final int REQUEST_ENABLE_BT = 100;
    public static final int WIFI_CONNECT_TIMEOUT = 5;
    public static final int REQUEST_ENABLE_WIFI = 200;
    public static final int REQUEST_REQUEST_PERMISSION_STORAGE = 900;
    public static final int REQUEST_WEBCAM = 400;

    // externally exposed names and ids
    public static final String ID_3DFOXBRICKS = "com.soltelin.bricks";
    public static final String ID_IPWEBCAM = "com.pas.webcam";
    /**
     * A folder relative to the external storage root, where FilePrintThread looks up the file to
     * print or upload.
     */
    public static final String DIRECTORY_GCODE = "3DFox";
    /**
     * The web server folder, under the G-code folder.
     */
    public static final String DIRECTORY_WEBSERVER = "3DFox/Webserver";
    public static final String WEBSERVER_HOME = "3dfox.3df.html";
    public static final String PERMISSIONS_EXPLAIN = "To Print/Upload the app needs to access files on your device (directory \\3DFox only).";

    // terminal log size limits
    public static final int TERMINAL_LOG_MIN_SIZE = 3000;
    public static final int TERMINAL_LOG_MAX_SIZE = 8000;

    public static final int FILE_LOG_MAX_SIZE = 200000;										                // max length of a log file (bytes)

    public static final int WEBSERVER_PORT = 2525;
    public static final int WEBCAM_PORT = 8080;
    public static final int FILE_MAX_SIZE = 2;												                // files in the GUI
    public static final int FILE_MAX_SIZE_WEB = 1000;										                // files in the Webserver

    public static final boolean TOAST = true;
    /**
     * When true, enables the optional diagnostic messages in FilePrintService.
     */
    public static boolean DEBUG;
    public static boolean TST;
    public static int TST_ORIENTATION;
    public static boolean PRO;
    public static boolean DEBUG_MODE;

    public static final int N_CUSTOM_COMMANDS = 12;
    public static final int N_CUSTOM_COMMANDS_SETS = 3;
    public static final int N_CUSTOM_COMMANDS_VISIBLE = 6;

    // enums

    // dialog click actions
    public enum switchOnDialogClick {
        /**
         * Used when a dialog only shows a message and its click does nothing.
         */
        NULL,                       // for using dialog for messages
        TEST,
        DISCONNECT,
        CONNECT_BT,
        CONNECT_USB,
        CONNECT_USB_EMAIL,
        CONNECT_WIFI,
        ENABLE_BT,
        ENABLE_WIFI,
        pref_connectionType,
        pref_deviceBt,
        pref_deviceUsb,
        pref_baudrateUsb,
        FEEDBACK_FILESYSTEM_ERROR,
        REQUEST_PERMISSION_STORAGE,
        SETTINGS,
        PLAYSTORE_IPWEBCAM
    }

    public enum switchSettingsActivity {
        /**
         * The default value.
         */
        NULL,                       // default
        CHECK,
        FINISH,
        pref_connectionType,
        pref_deviceBt,
        pref_deviceUsb,
        pref_deviceWifiIp,
        pref_baudrateUsb
    }

    public enum error {
        ERROR
    }

    public enum flag {
        NULL
    }

    // set flags
    public enum switchSetFlags {
        /**
         * Receivers get the name() string, so renaming a constant changes the text sent with
         * MESSAGE_FLAG; run() sends PRINT_UPLOAD_END this way.
         */
        CONNECT,
        DISCONNECT,
        PRINT_START,
        PRINTSD_START,
        UPLOAD_START,
        PRINT_START_RESUME,
        PRINTSD_START_RESUME,
        PRINTSD_RECONNECT,
        PRINT_UPLOAD_END
    }

    // print start/stop
    public enum switchPrintStartStop {
        START,
        STOP,
        UPLOAD,
        RECONNECT
    }

    public enum formatTime {
        Hmmss,
        HrMinSec
    }

    // temperature
    public enum switchTemperature {
        EXTRUDER_1,
        EXTRUDER_2,
        BED
    }

    // on/off
    public enum switchOnOff {
        ON,
        OFF
    }

    // axis
    public enum switchAxis {
        X,
        Y,
        Z
    }

    // firmware
    public enum switchFirmware {
        Generic,
        Marlin,
        Repetier
    }

    // USB library
    public enum usbLib {
        Paolo,
        PaoloUsbSerial,
        UsbSerialSync,
        UsbSerialAsync
    }

    // constructor
    private K() {
    }

}
