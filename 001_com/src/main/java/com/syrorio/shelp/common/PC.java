/*
 * Declares shared constants and no behaviour: class references, a trial length, fixed long and
 * String values, license modes, plane types, result codes, many numbered int request codes,
 * notification, UDP and lossy-channel codes, and activity names. Interface fields are implicitly
 * public, static and final, so each one set from a constant expression is a compile-time constant
 * copied into every class that reads it; a changed value only reaches classes recompiled against
 * it. No two request or notification codes declared here share a value, and those ranges, the UDP
 * range and the lossy range do not overlap.
 */
package com.syrorio.shelp.common;

import com.syrorio.sdesktop.interfaces.MSG;

/**
 * Declares no methods, so implementing it only brings these names into scope unqualified; the same
 * values can be read anywhere as PC.NAME.
 */
public interface PC {



	/**
	 * Class literals of this interface and MSG. Unlike the numeric constants this is an array, so
	 * it is not a compile-time constant: the reference cannot be reassigned, but its elements can,
	 * as with any Java array.
	 */
	public static final Class[] REFS = new Class[]{PC.class, MSG.class};

    /**
     * Zero is also the default of an int field, so an int never assigned reads as this value;
     * LICMODE_NEW and PLANE_TECHSERVER use the same 0.
     */
    public static final int ZERO_UNSET = 0;

    //
    // Trial 21 days
    //


    public static final long EVAL_DAYS = 21L;
    /**
     * Worked: 21 × 24 × 60 × 60 × 1000 = 1,814,400,000, the same span as EVAL_DAYS. Each is
     * written as its own literal rather than derived from the other, so changing the trial length
     * means changing both.
     */
    public static final long EVAL_TIME = 1814400000L; // 21 days in milliseconds

    //
    // old magic
    //


    public static long TECH_MAGIC_v2_OLD = 1994197361387338021L;
    /**
     * Like the value above, these are declared without final yet are final all the same, being
     * interface fields. Nothing here states what the numbers mean, so copy them exactly; any
     * change alters the value seen by every class compiled against it.
     */
    public static long CUST_MAGIC_v3_OLD = 694539216749094710L;
    public static long SERVICE_MAGIC_v1_OLD = 9611646359594241L;
    public static long DIAGNOSE_CONNECTION_MAGIC_v1 = 944162751881113601L;
    public static long PINGTEST_CONNECTION_MAGIC_v1 = 653377110706450433L;

    /**
     * Typed long rather than int, so it cannot appear as a switch case label the way the int
     * result and request codes below can.
     */
    public static long OLD_VERSION_ERROR = 262650737911143L;


    /**
     * License modes run 0 to 3 in declaration order; LICMODE_NEW is 0, so an int mode field that
     * was never assigned reads as new.
     */
    public static int LICMODE_NEW = 0;
    public static int LICMODE_EXPIRED_TRIAL = 1;
    public static int LICMODE_TOO_OLD = 2;
    public static int LICMODE_VALID_LICENSE = 3;


    /**
     * These values are Strings rather than longs; compare them with equals(), since == tests
     * identity and only literals and interned strings are guaranteed to share one instance.
     */
    public static String TECH_MAGIC_v0308 = "7925";
    public static String CUST_MAGIC_v0308 = "6736";
    public static String SERVICE_MAGIC_v0308 = "6501";
    public static String PATCH_MAGIC_v0308 = "8141";

    public static String BIGPIPE_MAGIC_v0403 = "9800";

    public static long LIVE_TEST = 158865753896782215L;
    public static long LIVE_TESTS_DONE = 825885312420231L;

    // plane types

    public static final int PLANE_TECHSERVER = 0;
    /**
     * Together with PLANE_TECHSERVER above, the plane values are 0, 1 and 2, consecutive from the
     * int default.
     */
    public static final int PLANE_TECHNOTIFY = 1;
    public static final int PLANE_USERCONNECT = 2;

    // the result

    public static final int OK = 1;
    /**
     * Successful results are positive (1, 2, and 100 and 110 below) and failures negative (-1 to
     * -3); none is 0, so a result int left at its default matches no code.
     */
    public static final int OK_BEEN_GZIPPED = 2;
    public static final int ERROR = -1;
    public static final int UNIMPLEMENTED = -2;
    public static final int LICENSE = -3;

    /**
     * These two positive results sit between the basic results and the first request code, 2000,
     * so they cannot collide with either.
     */
    public static final int OK_TWOTIERREQUIRED = 100;
    public static final int OK_TWOTIERRESENDCODE = 110;

    /**
     * Request codes start here at 2000 and mostly sit on multiples of 1000; variants of a request
     * take small offsets from its base, for example GET_MACHINES_SUBSCRIBE 13200 and
     * GET_MACHINES_SUBSCRIBE_EXPENSIVE 13201, or CONNECT_TO_MACHINE 8000 and its PRECACHE form
     * 8100.
     */
    public static final int CONNECT_TO = 2000;
    public static final int KICK = 3000;
    public static final int KILL = 5000;


    //
    // Machine management
    //

    public static final int GET_MACHINE_LIST = 6000;
    public static final int GET_SERVER_MANAGEMENT = 7000;
    public static final int CONNECT_TO_MACHINE = 8000;
    public static final int CONNECT_TO_MACHINE_PRECACHE = 8100;

    public static final int SG_KILL = 10000;

    public static final int MARK_LOGIN = 11000;

    public static final int GET_CUSTOMER_LIST_ADV = 12000;

    public static final int GET_MACHINE_LIST_ADV = 13000;
    public static final int GET_MACHINE_GROUP_LIST = 13010;
    public static final int GET_MACHINES_LAST_MODIFIED = 13100;
    public static final int GET_MACHINES_SUBSCRIBE = 13200;
    public static final int GET_MACHINES_SUBSCRIBE_EXPENSIVE= 13201;
    public static final int GET_MACHINES_SUBSCRIBE_CLEAR= 13300;

    public static final int MACHINE_MANAGE_RENAME = 13400;
    public static final int MACHINE_MANAGE_MOVE = 13500;
    public static final int MACHINE_MANAGE_REMOVE = 13600;
    public static final int MACHINE_SET_NOTES = 13700;
    /**
     * 13701 is one above MACHINE_SET_NOTES; the next machine code, GET_LICENSE_SOURCE, returns to
     * a step of 100 at 13800.
     */
    public static final int MACHINE_SET_WARNINGS = 13701;
    public static final int GET_LICENSE_SOURCE = 13800;
    public static final int MACHINE_MANAGE_BLOCK = 13900;

    public static final int GET_LIVE_LIST_ADV = 14000;
    public static final int GET_CONNECT_ID_FOR_FILTER = 14100;

    public static final int GET_ALERT_LIST_ADV = 14200;

    public static final int ALERT_MANAGE_NEW = 14500;
    public static final int ALERT_MANAGE_UPDATE = 14600;
    public static final int ALERT_MANAGE_DELETE = 14700;
    public static final int ALERT_GET_TRIGGERED_MACHINES = 14800;
    public static final int ALERT_GET_ALL_MACHINES = 14900;

    /**
     * These three follow ALERT_GET_ALL_MACHINES in single steps, 14901 to 14903, and
     * ALERT_GET_ALL_ALERTS continues at 14904, so a new alert code here needs a value above 14904
     * and below 15000.
     */
    public static final int ALERT_TRIGGERED_MACHINES = 14901;
    public static final int BASIC_ALERT = 14902;
    public static final int ALERT_LOCATION = 14903;

    public static final int ALERT_GET_ALL_ALERTS = 14904;


    //
    //	WC Livelist
    //

    public static final int GET_SG_LIVE_LIST_ADV = 15000;

    //
    //	WC Properties
    //

    public static final int GET_TECH_PROPERTIES = 16000;
    public static final int GET_SERVER_CONFIG = 17000;
    public static final int PUT_LICENSE = 18000;
    /**
     * License codes use single steps after PUT_LICENSE: 18000, 18001, 18002.
     */
    public static final int GET_LICENSE = 18001;
    public static final int SET_SERVER_TRIAL_MARKER = 18002;

    public static final int SET_SERVER_CONFIG = 19000;
    public static final int SET_TECH_PROPERTIES = 19100;

    public static final int FETCH_SERVER_LOG = 20000;
    public static final int FETCH_SERVER_LOGO = 21000;
    public static final int SET_SERVER_LOGO = 22000;

    public static final int UPDATE_MACHINES = 23000;
    public static final int STOP_DISABLE_MACHINES = 24000;

    public static final int FETCH_SG_CONFIG = 25000;
    public static final int STORE_SG_CONFIG = 26000;

    public static final int CLOSE_MINI_SESSION = 27000;

    public static final int MINI_SESSION = 28000;
    public static final int MINI_SESSION_TRANSACTION = 29000;

    public static final int MINI_SESSION_PASSWORD_REQUIRED = 30000;

    public static final int MINI_SESSION_LOGIN = 31000;

    /**
     * Mini-session sub-codes step by 100 from MINI_SESSION_LOGIN 31000 up to 31500, and the
     * branding pair continues at 31600 and 31601.
     */
    public static final int MINI_SESSION_INSTALL_V4 = 31100;

    public static final int MINI_SESSION_IS_ELEVATED = 31200;
    public static final int MINI_SESSION_DO_ELEVATE = 31300;
    public static final int MINI_SESSION_IS_V3_INSTALLATION = 31400;
    public static final int MINI_SESSION_UNINSTALL_V4 = 31500;

    public static final int FETCH_BRANDING_SETTINGS = 31600;
    public static final int SAVE_BRANDING_SETTINGS = 31601;

    // testing email configuration

    public static final int TEST_EMAIL = 32000;


    // testing directory configuration

    public static final int TEST_LDAP = 33000;
    /**
     * Declaration order and numeric order part here: the RADIUS codes below, 33100 and 33200, fall
     * between TEST_LDAP 33000 and TEST_LDAP_SEARCH 34000, and the toolbox codes 34100 to 34600
     * fall between TEST_LDAP_SEARCH and TEST_LDAP_LOGIN 35000. Choose a new value by checking the
     * numbers, not its position in the file.
     */
    public static final int TEST_LDAP_SEARCH = 34000;
    public static final int TEST_LDAP_LOGIN = 35000;

    // testing radius configuration

    public static final int TEST_RADIUS = 33100;
    public static final int TEST_RADIUS_LOGIN = 33200;


    //
    //	user interface functions
    //

    public static final int TOOLBOX_SAVE = 34100;
    public static final int TOOLBOX_GET = 34200;
    public static final int TOOLBOX_REMOVE_RESOURCE = 34500;

    public static final int TOOLBOX_GET_SHARED = 34600;

    public static final int TWO_TIER_GET_KEYS = 34700;
    public static final int TWO_TIER_REMOVE_KEY = 34701;


    //
    //	cert stuff
    //


    public static final int GEN_SELF_SIGNED_CERT = 36000;
    public static final int UPLOAD_SIGNED_CERT_KEYSTORE = 37000;
    public static final int GET_KEYSTORE_DETAILS = 38001;

    public static final int LETS_ENCRYPT_KEYSTORE = 38002;

    // demo stuff


    public static final int DEMO_REGISTER_PRESENTATION = 39000;
    public static final int DEMO_GET_PRESENTATION_LIST = 40000;
    public static final int DEMO_DELETE_PRESENTATION = 41000;
    public static final int DEMO_PRESENTATION_STARTED = 42000;
    public static final int DEMO_PROXIED_CLIENT_CONTROLLER = 43000;
    public static final int DEMO_GET_PRESENTATION_ATTENDEE_LIST = 44000;

    // license functions

    public static final int LIC_GET_ATTENDEE_LIMIT = 45000;
    public static final int LIC_GET_REMOTE_MACHINE_LIMIT = 46000;

    /**
     * 46001 follows LIC_GET_REMOTE_MACHINE_LIMIT by one rather than by 1000.
     */
    public static final int LIC_GET_STATE = 46001;


    // fsync stuff


    public static final int FSYNC_SEND = 47000;
    public static final int FSYNC_TRANSACT = 48000;

    //
    // invitations
    //

    public static final int INVITATION_REQUEST = 50000;
    public static final int INVITATION_DELETE = 51000;
    public static final int INVITATION_UPDATE = 52000;
    public static final int INVITATION_GETALL = 53000;
    public static final int INVITATION_FETCH_CONFIGURATION = 54000;
    public static final int INVITATION_SEND = 55000;
    public static final int INVITATION_SEND_QUICK = 56000;



    public static final int LOAD_TEMPLATES_FOR_EVENTS = 57000;

    public static final int CUSTOMER_CONNECT_STANDARD = 60000;
    public static final int CUSTOMER_CONNECT_INVITATION = 61000;
    public static final int BAD_INVITATION_MESSAGE = 62000;
    public static final int EXPIRED_INVITATION_MESSAGE = 63000;
    public static final int BAD_PASSWORD_MESSAGE = 64000;
    /**
     * 64100 is an offset from BAD_PASSWORD_MESSAGE 64000 and stays below REPAIR_MACHINE 65000.
     */
    public static final int REQUEST_ACCESS = 64100;


    public static final int REPAIR_MACHINE = 65000;

    public static final int TECH_UI_SET_TECH_PASSWORD = 66000;
    public static final int TECH_UI_SET_CONNECTION_TYPE = 66100;

    public static final int AUTO_UPDATE_SG_SERVICES = 66500;

    public static final int BATCH_FETCH_SIMPLE_REQUESTS = 67000;
    public static final int BATCH_FETCH_COMPLEX_REQUESTS = 67500;


    public static final int SESSION_SUMMARY = 68000;
    /**
     * The next five codes climb by one from SESSION_SUMMARY, 68001 to 68005, all below
     * TECH_UI_GET_VISIBLE_TECHS 69000.
     */
    public static final int REQUEST_CONFIG_BACKUP = 68001;
    public static final int GET_LAST_BACKUP = 68002;
    public static final int SESSION_PERFORMANCE = 68003;
    public static final int FWD_RULE_CREATE = 68004;
    public static final int FWD_RULE_CANCEL = 68005;


    public static final int TECH_UI_GET_VISIBLE_TECHS = 69000;
    public static final int TECH_UI_GET_VISIBLE_GROUPS = 69001;

    public static final int WEBSERVICE_GET_LATEST_VERSION = 70000;
    public static final int WEBSERVICE_IS_PUBLIC = 71000;
    public static final int WEBSERVICE_GET_PUBLIC_IP = 72000;

    // firewall utils

    public static final int GET_FIREWALL_STATUS = 73000;
    public static final int REQUEST_PORT_MAPPING = 74000;
    public static final int REMOVE_PORT_MAPPING = 75000;
    public static final int IS_PORT_MAPPED = 76000;



    // wake on lan stuff
    public static final int WAKE_ON_LAN = 77000;


    public static final int NOTIFICATION_CLEAR_ALL = 80000;
    public static final int NOTIFICATION_MARK_READ = 81000;
    public static final int NOTIFICATION_LOAD_ALL = 82000;

    //
    // DIAGNOSE OR TPC/IP CONNECTION TEST
    //


    public static final int DIAGNOSE_UPLOAD = 91000;
    public static final int DIAGNOSE_DOWNLOAD = 92000;
    public static final int DIAGNOSE_FINISHED = 93000;
    public static final int DIAGNOSE_UPLOAD_SPEED = 94000;
    public static final int DIAGNOSE_DOWNLOAD_SPEED = 95000;
    public static final int DIAGNOSE_LATENCY = 96000;

    public static final int GET_KEY_SERVER_SWITCHES = 100000;

    public static final int UNENCRYPTED_APPEND_TO_NEXT = 101000;


    //
    // avatars
    //

    public static final int SET_AVATAR = 103000;
    public static final int GET_AVATAR = 104000;

    public static final int REQUEST_SERVER_FETCH_SERVICE_LOG = 105000;

    public static final int REMOVE_OLD_MACHINES = 106000;

    //
    // centralised debugging
    //

    public static final int GET_CENTRALISED_DEBUGGING = 107000;
    public static final int GET_CURRENTLY_CONFIGURED_DETAILS = 108000;

    //
    // session history
    //

    public static final int REQUEST_HISTORY_NEW_SEARCH = 109000;
    /**
     * History codes climb by one from REQUEST_HISTORY_NEW_SEARCH 109000 to HISTORY_SET_PASSWORD
     * 109006.
     */
    public static final int REQUEST_HISTORY_MORE_DATA = 109001;
    public static final int HISTORY_UPLOAD_VIDEO = 109002;
    public static final int HISTORY_HAS_VIDEO = 109003;
    public static final int HISTORY_DELETE_VIDEO = 109004;
    public static final int HISTORY_DOWNLOAD_VIDEO = 109005;
    public static final int HISTORY_SET_PASSWORD = 109006;

    //
    // monitoring
    //

    public static final int MONITORING_SWITCH = 110001;
    public static final int MONITORING_DETAILS_120s = 110002;
    public static final int MONITORING_BATCH_GET_THUMBNAILS = 110004;
    public static final int MONITORING_FETCH_BIGSCREEN = 110005;
    public static final int MONITORING_REQUEST_BIGSCREEN = 110006;

    /**
     * From 110001 onward each group starts at a multiple of 10000 plus one (110001, 120001,
     * 130001, 140001, 150001, 160001) rather than at a round base.
     */
    public static final int INVALIDATE_ME = 120001;

    public static final int REGISTER_WTOK = 130001;
    public static final int WTOK_PING = 130002;
    public static final int WTOK_DEREGISTER = 130003;

    //
    // issue a new secret message
    //

    public static final int CREATE_SECMSG = 140001;


    public static final int BIGPIPE_LOSSY_SEND = 150001;
    public static final int BIGPIPE_SERVICE_PING = 150002;
    public static final int BIGPIPE_SERVICE_PING_ACTIVITY = 150003;
    public static final int BIGPIPE_SERVICE_LOSSY_MESSAGE = 150004;

    public static final int SERVERSTATS_STACKDUMP = 160001;

    // notifications

    public static final int NOTIFY_LISTCHANGED = 10001000;
    /**
     * Notification codes run from 10,001,000 to 10,024,000 in steps of 1000, far above the largest
     * request code, SERVERSTATS_STACKDUMP at 160001, and above the UDP and lossy codes declared
     * after them.
     */
    public static final int NOTIFY_WARNING = 10002000;
    public static final int NOTIFY_CUSTOMER_LIVECHANGED = 10003000;
    public static final int NOTIFY_SESSIONS = 10004000;
    public static final int NOTIFY_HISTORY = 10005000;
    public static final int NOTIFY_BIGSCREEN = 10006000;
    public static final int NOTIFY_MACHINE_ADDED = 10007000;
    public static final int NOTIFY_MACHINE_ONLINE = 10008000;
    public static final int NOTIFY_MACHINE_OFFLINE = 10009000;
    public static final int NOTIFY_MACHINE_REMOVED = 10010000;
    public static final int NOTIFY_MACHINE_FILTERABLE_CHANGED = 10011000;
    public static final int NOTIFY_MACHINE_DATA_CHANGED = 10012000;
    public static final int NOTIFY_SESSION_ADDED = 10013000;
    public static final int NOTIFY_SESSION_REMOVED = 10014000;
    public static final int NOTIFY_MINI_SESSION_READY = 10015000;


    public static final int NOTIFY_SESSION_PROPERTIES_CHANGED = 10016000;
    public static final int NOTIFY_LICENSE_STATE = 10017000;
    public static final int NOTIFY_ALERT_ADDED = 10018000;
    public static final int NOTIFY_ALERT_REMOVED = 10019000;
    public static final int NOTIFY_ALERT_UPDATED = 10020000;
    public static final int NOTIFY_ALERT_TARGETS = 10021000;
    public static final int NOTIFY_NOTIFICATION = 10022000;
    public static final int NOTIFY_ONECLOCK = 10023000;

    public static final int NOTIFY_SGUPDATING = 10024000;

    //
    //	UDP
    //

    public static final int UDP_WHOAMI = 2001000;
    /**
     * UDP codes start at 2,001,000 with UDP_WHOAMI above and step by 1000 to 2,005,000, above
     * every request code and below the lossy codes at 3,001,000.
     */
    public static final int UDP_IAMTHIS = 2002000;
    public static final int UDP_ISEEYOU = 2003000;
    public static final int UDP_ALLDONE = 2004000;

    public static final int UDP_USETHISTOCOMMUNICATE = 2005000;

    // dual track UDP

    public static final int UDP_LOSSY = 3001000;
    /**
     * The lossy codes continue from UDP_LOSSY 3,001,000 by 1000 through UDP_GUARANTEED_ECHO
     * 3,006,000.
     */
    public static final int UDP_LOSSY_RESPONSE = 3002000;
    public static final int UDP_LOSSY_ECHO = 3003000;
    public static final int UDP_LOSSY_TEST = 3004000;
    public static final int LOSSY_MULTIPLE_BATCH = 3005000;

    public static final int UDP_GUARANTEED_ECHO = 3006000;


    ///
    /// machine update activities
    ///

    public static final String ACTIVITY_UPDATE="ACTIVITY_UPDATE";
    /**
     * Each activity value is the same text as its constant name, so a changed string changes what
     * equals() comparisons against the constant will match, while renaming the constant alone
     * changes nothing at run time.
     */
    public static final String ACTIVITY_STOP_DISABLE="ACTIVITY_STOP_DISABLE";
    public static final String ACTIVITY_STOP_ONLY="ACTIVITY_STOP_ONLY";
    public static final String ACTIVITY_SERVICE_SESSION="ACTIVITY_SERVICE_SESSION";
    public static final String ACTIVITY_CLEAR_VERSION="ACTIVITY_CLEAR_VERSION";
    public static final String ACTIVITY_RESTART_SERVICE="ACTIVITY_RESTART_SERVICE";

}
