/*
 * Collects the shared constants of the client API: integer result, menu, lifecycle and key codes,
 * the string keys used in launch Bundles, command name strings, and enums for scene mode, stream
 * type and protocol tuning parameters. The static members are compile-time constants and carry no
 * shared state; SceneConfigBuilder, for example, writes the LAUNCH_KEY_* strings into a Bundle
 * with the int or boolean types noted here. Each deprecated alias holds exactly the same value as
 * its replacement, so old and new names address the same Bundle entry. ProtocolGlobalParam is the
 * only part with behaviour: it maps each constant to its declaration position.
 */
package com.telribex.client.api;

public final class TelriBexConst {
    /**
     * Result codes are 0 for success plus two numbered blocks, 100000 to 100011 and 110000 to
     * 110006. Callers can only compare the raw ints, so every code must stay distinct from all
     * others.
     */
    public static final int CLOUD_PHONE_RET_OK = 0;
    public static final int CLOUD_PHONE_RET_INTERNAL_ERROR = 100000;
    public static final int CLOUD_PHONE_RET_INVALID_PARAMS = 100001;
    public static final int CLOUD_PHONE_RET_INVALID_TOKEN = 100002;
    public static final int CLOUD_PHONE_RET_INVALID_VERSION = 100003;
    public static final int CLOUD_PHONE_RET_GAME_NOT_FOUND = 100004;
    public static final int CLOUD_PHONE_RET_GAME_LAUNCH_FAIL = 100005;
    public static final int CLOUD_PHONE_RET_EXPIRED = 100006;
    public static final int CLOUD_PHONE_RET_QUIT_QUEUE = 100007;
    public static final int CLOUD_PHONE_RET_USER_EXIT = 100008;
    public static final int CLOUD_PHONE_RET_DUPLICATE_USER = 100009;
    public static final int CLOUD_PHONE_RET_STOP_STREAMING = 100010;
    public static final int CLOUD_PHONE_RET_KICKED  = 100011;
    /**
     * The second block starts at 110000 and is numbered without gaps up to 110006.
     */
    public static final int CLOUD_PHONE_RET_NETWORK_NOT_AVAILABLE = 110000;
    public static final int CLOUD_PHONE_RET_CONNECT_ERROR = 110001;
    public static final int CLOUD_PHONE_RET_REQUEST_ERROR = 110002;
    public static final int CLOUD_PHONE_RET_DROPLINE = 110003;
    public static final int CLOUD_PHONE_RET_HEARTBEAT_TIMEOUT = 110004;
    public static final int CLOUD_PHONE_RET_ADMIN_EXIT = 110005;
    public static final int CLOUD_PHONE_RET_STRM_SERVER_ERROR = 110006;

    /**
     * Menu codes are not contiguous (2001, 2005, then 2007 to 2009), so they cannot be treated as
     * a range.
     */
    public static final int CLOUD_PHONE_MENU_SHARE = 2001;
    public static final int CLOUD_PHONE_MENU_UPLOAD = 2005;
    public static final int CLOUD_PHONE_MENU_SWITCH_MOD_PRO = 2007;  // switch mode to professional
    public static final int CLOUD_PHONE_MENU_SWITCH_MOD_DEFAULT = 2008;  // switch mode to default
    public static final int CLOUD_PHONE_MENU_CONTROL_LIST = 2009;  // menu for control

    /**
     * Lifecycle codes run from 4001 to 4006 in the same order as they are declared, from create to
     * destroy.
     */
    public static final int CLOUD_PHONE_LIFECYCLE_CREATE = 4001;
    public static final int CLOUD_PHONE_LIFECYCLE_START = 4002;
    public static final int CLOUD_PHONE_LIFECYCLE_RESUME = 4003;
    public static final int CLOUD_PHONE_LIFECYCLE_PAUSE = 4004;
    public static final int CLOUD_PHONE_LIFECYCLE_STOP = 4005;
    public static final int CLOUD_PHONE_LIFECYCLE_DESTROY = 4006;

    /**
     * Home and back use their own codes, separate from the media key values below.
     */
    public static final int CLOUD_PHONE_KEYCODE_HOME = 303;
    public static final int CLOUD_PHONE_KEYCODE_BACK = 304;

    /**
     * These values equal the matching android.view.KeyEvent KEYCODE_MEDIA_* constants, for example
     * 87 for next and 88 for previous. They can therefore be compared directly with Android key
     * events.
     */
    public static final int KEYCODE_MEDIA_PREVIOUS = 88;
    public static final int KEYCODE_MEDIA_NEXT = 87;
    public static final int KEYCODE_MEDIA_PLAY = 126;
    public static final int KEYCODE_MEDIA_PAUSE = 127;
    public static final int KEYCODE_MEDIA_PLAY_PAUSE = 85;

    public static final String MODE_CLOUD_PHONE = "telribex-phone";

    /**
     * Each string here is the exact key a Bundle entry is stored under. Changing a value breaks
     * any code that still uses the old literal.
     */
    public static final String LAUNCH_KEY_USERID = "userId";
    public static final String LAUNCH_KEY_PORT = "aport";
    public static final String LAUNCH_KEY_TOKEN = "token";
    public static final String LAUNCH_KEY_ADDRESS = "address";

    /**
     * Each deprecated alias holds the same string as its replacement, so a value put under one
     * name is read back under the other.
     */
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_PORT = "aport"; // replaced by LAUNCH_KEY_PORT
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_TOKEN = "token"; // replaced by LAUNCH_KEY_TOKEN
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_ADDRESS = "address"; // replaced by LAUNCH_KEY_ADDRESS

    /**
     * A String key does not enforce a type. The trailing notes record the expected getter, and
     * SceneConfigBuilder writes LAUNCH_KEY_SCREEN_DIRECTION and LAUNCH_KEY_HIGH_PERF_FRAME with
     * putBoolean to match.
     */
    public static final String LAUNCH_KEY_WIDTH = "screen_width";
    public static final String LAUNCH_KEY_HEIGHT = "screen_height";
    public static final String LAUNCH_KEY_FREE_ASPECT = "free_aspect";
    public static final String LAUNCH_KEY_VENC_TYPE = "vencType";
    public static final String LAUNCH_KEY_ENCODE_TYPE = "encodeType";
    public static final String LAUNCH_KEY_PROFILE_LEVEL = "profileLevel";
    public static final String LAUNCH_KEY_SCREEN_DIRECTION = "screenDirection"; // boolean
    public static final String LAUNCH_KEY_REVERT_ORIENTATION = "revertOrientation";
    public static final String LAUNCH_KEY_HIGH_PERF_FRAME = "highPerfFrame"; // boolean
    public static final String LAUNCH_KEY_V_TYPE = "vtype";

    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_WIDTH = "screen_width"; // replaced by LAUNCH_KEY_WIDTH
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_HEIGHT = "screen_height"; // replaced by LAUNCH_KEY_HEIGHT
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_FREE_ASPECT = "free_aspect"; // replaced by LAUNCH_KEY_FREE_ASPECT
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_ENCODE_TYPE = "encodeType"; // replaced by LAUNCH_KEY_ENCODE_TYPE
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_PROFILE_LEVEL = "profileLevel"; // replaced by LAUNCH_KEY_PROFILE_LEVEL
    @Deprecated
    public static final String CLOUD_APP_REVERT_ORIENTATION = "revertOrientation"; // replaced by LAUNCH_KEY_REVERT_ORIENTATION
    /**
     * The alias name differs from its replacement, but its value is the same screenDirection key.
     */
    @Deprecated
    public static final String CLOUD_APP_DECODER_LAND = "screenDirection"; // boolean // replaced by LAUNCH_KEY_SCREEN_DIRECTION
    @Deprecated
    public static final String CLOUD_APP_HIGH_PERF_FRAME = "highPerfFrame"; // boolean // replaced by LAUNCH_KEY_HIGH_PERF_FRAME
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_V_TYPE = "vtype"; // replaced by LAUNCH_KEY_V_TYPE

    /**
     * Among these audio keys, LAUNCH_KEY_AUDIO_ENCODE_TYPE and LAUNCH_KEY_LEVEL have no deprecated
     * alias, while the other five do.
     */
    public static final String LAUNCH_KEY_ASAM_RATE = "asamRate";
    public static final String LAUNCH_KEY_ACH_COUNT = "achCount";
    public static final String LAUNCH_KEY_ABUF_SIZE = "abufSize";
    public static final String LAUNCH_KEY_ASAM_INV = "asamInv";
    public static final String LAUNCH_KEY_AUDIO_ENCODE_TYPE = "audioEncodeType";
    public static final String LAUNCH_KEY_LEVEL = "level";
    public static final String LAUNCH_KEY_A_TYPE = "atype";

    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_ASAM_RATE = "asamRate"; // replaced by LAUNCH_KEY_ASAM_RATE
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_ACH_COUNT = "achCount"; // replaced by LAUNCH_KEY_ACH_COUNT
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_ABUF_SIZE = "abufSize"; // replaced by LAUNCH_KEY_ABUF_SIZE
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_ASAM_INV = "asamInv"; // replaced by LAUNCH_KEY_ASAM_INV
    @Deprecated
    public static final String CLOUD_APP_LAUNCH_KEY_A_TYPE = "atype"; // replaced by LAUNCH_KEY_A_TYPE

    public static final String LAUNCH_KEY_VIDEO_PERF = "enableVideoPerf";

    /**
     * The cabin preset sets every key in this group except LAUNCH_KEY_HIDE_STREAM_AT_START_UP. It
     * writes the interval, buffer size and sensor keys as ints and
     * LAUNCH_KEY_CONTROL_VOLUME_BRIGHT as a boolean.
     */
    public static final String LAUNCH_KEY_EVENT_EXECUTOR = "eventExecutor"; // int
    public static final String LAUNCH_KEY_HIDE_STREAM_AT_START_UP = "hideStreamAtStartUp";
    public static final String LAUNCH_KEY_TOUCH_INPUT_METHOD = "touchInputMethod"; // int
    public static final String LAUNCH_KEY_USE_PROXY_SERVER = "useProxyServer"; // boolean
    public static final String LAUNCH_KEY_EVENT_INTERVAL_PROCESS_MS = "eventIntervalProcessMs"; // event interval time
    public static final String LAUNCH_KEY_AUDIO_MAX_BUFFER_SIZE = "audioMaxBufferSize"; // audio max buffer size
    /**
     * The constant name differs from the stored string. The Bundle key is forcedSensorIntervalMs,
     * and the cabin preset stores it as the int 1000.
     */
    public static final String LAUNCH_KEY_SENSOR_INTERVAL = "forcedSensorIntervalMs"; // sensor interval
    public static final String LAUNCH_KEY_CONTROL_VOLUME_BRIGHT = "controlVolumeBright"; // control volume and light

    /**
     * Only six keys in the group above have aliases; LAUNCH_KEY_SENSOR_INTERVAL and
     * LAUNCH_KEY_CONTROL_VOLUME_BRIGHT have none.
     */
    @Deprecated
    public static final String CLOUD_APP_EVENT_EXECUTOR = "eventExecutor";// replaced by LAUNCH_KEY_EVENT_EXECUTOR
    @Deprecated
    public static final String CLOUD_APP_HIDE_STREAM_AT_START_UP = "hideStreamAtStartUp";// replaced by LAUNCH_KEY_HIDE_STREAM_AT_START_UP
    @Deprecated
    public static final String CLOUD_APP_TOUCH_INPUT_METHOD = "touchInputMethod";// replaced by LAUNCH_KEY_TOUCH_INPUT_METHOD
    @Deprecated
    public static final String CLOUD_APP_USE_PROXY_SERVER = "useProxyServer";// replaced by LAUNCH_KEY_USE_PROXY_SERVER
    @Deprecated
    public static final String CLOUD_APP_EVENT_INTERVAL_PROCESS_MS = "eventIntervalProcessMs";// replaced by LAUNCH_KEY_EVENT_INTERVAL_PROCESS_MS
    @Deprecated
    public static final String CLOUD_APP_AUDIO_MAX_BUFFER_SIZE = "audioMaxBufferSize";// replaced by LAUNCH_KEY_AUDIO_MAX_BUFFER_SIZE

    /**
     * These keys keep the CLOUD_APP_ prefix and are not deprecated. No LAUNCH_KEY_ replacement
     * exists, so these are the current names.
     */
    public static final String CLOUD_APP_LAUNCH_KEY_CODE = "code";
    public static final String CLOUD_APP_LAUNCH_KEY_DATA = "data";
    public static final String CLOUD_APP_LAUNCH_KEY_ERROR = "error";
    public static final String CLOUD_APP_LAUNCH_KEY_DETAILS = "details";
    public static final String CLOUD_APP_LAUNCH_KEY_ROOM_PLAYER_SESSION = "roomPlayerSession";
    public static final String CLOUD_APP_LAUNCH_KEY_ROOM_SESSION = "roomSession";
    public static final String CLOUD_APP_LAUNCH_KEY_SDK = "sdk";
    public static final String CLOUD_APP_LAUNCH_KEY_EXTERNAL = "external";
    public static final String CLOUD_APP_LAUNCH_KEY_INTERNAL = "internal";
    public static final String CLOUD_APP_LAUNCH_KEY_BUILD_DEVICE = "buildDevice";
    /**
     * The name and the value differ: the stored key is maxTrialTime, so search for that string
     * when tracing its use.
     */
    public static final String CLOUD_APP_KEY_EXPIRED_TIME = "maxTrialTime";
    public static final String CLOUD_APP_LAUNCH_KEY_MESSAGE = "message";
    public static final String CLOUD_APP_LAUNCH_KEY_ADDRESS_IPV6 = "address_ipv6";
    public static final String CLOUD_APP_LAUNCH_KEY_V_PORT = "vport";
    public static final String CLOUD_APP_LAUNCH_KEY_ROLE = "role";
    public static final String CLOUD_APP_LAUNCH_KEY_MASTER = "master";
    public static final String CLOUD_APP_LAUNCH_KEY_SLAVE = "slave";
    public static final String CLOUD_APP_LAUNCH_KEY_TRACE_URL = "trace_url";
    public static final String CLOUD_APP_LAUNCH_KEY_TRACE_TOKEN = "trace_token";
    public static final String CLOUD_APP_LAUNCH_KEY_INSTANCE_ID = "instanceId";
    // keys for profile
    public static final String CLOUD_APP_LAUNCH_KEY_PROFILE_TYPE = "_profile_type";
    public static final String CLOUD_APP_LAUNCH_KEY_VFRM_TYPE = "vfrmType";
    public static final String CLOUD_APP_LAUNCH_KEY_APLAYER_TYPE = "aplayerType";
    // keys for app configuration
    public static final String CLOUD_APP_LAUNCH_KEY_APP_EXTRAS = "app_extras";
    public static final String CLOUD_APP_CONFIG_KEY_CLASS_NAME = "clazz";
    public static final String CLOUD_APP_CONFIG_KEY_SCHEME = "scheme";
    public static final String CLOUD_APP_CONFIG_KEY_INTENTS = "intents";
    public static final String CLOUD_APP_CONFIG_KEY_KEEP_ALIVE = "app_keepalive";
    /**
     * Bundle keys are case-sensitive, and secureInput is the only camel-case value among these
     * permission names.
     */
    public static final String CLOUD_APP_PERMISSION_CONTROL = "control";
    public static final String CLOUD_APP_PERMISSION_CAMERA = "camera";
    public static final String CLOUD_APP_PERMISSION_MICROPHONE = "microphone";
    public static final String CLOUD_APP_PERMISSION_SECUREINPUT = "secureInput";
    /**
     * Profile values are the consecutive ints 0 to 3, so PROFILE_AUTO and PROFILE_HIGH bound the
     * valid range.
     */
    public static final int PROFILE_AUTO = 0;
    public static final int PROFILE_SPEED = 1;
    public static final int PROFILE_NORMAL = 2;
    public static final int PROFILE_HIGH = 3;

    /**
     * The ordinal order is DATA, VIDEO, AUDIO, BOTH; reordering these constants changes any
     * ordinal-based use.
     */
    public enum CLOUD_APP_SWITCH_STREAM_TYPE {
        DATA,
        VIDEO,
        AUDIO,
        BOTH
    }

    /**
     * SceneConfigBuilder fills a Bundle only for CABIN. DEFAULT, and any constant added here
     * without a matching branch there, produces an empty Bundle.
     */
    public enum SceneMode {
        DEFAULT,
        CABIN
    }

    /**
     * The three modes are the consecutive ints 0 to 2, with the balanced mode in the middle at 1.
     */
    public static final int QUALITY_PRIORITY_MODE = 0;
    public static final int BALANCED_MODE = 1;
    public static final int SMOOTHNESS_PRIORITY_MODE = 2;

    /**
     * The cabin preset stores EVENT_EXECUTOR_IGNITION, which is 1, under
     * LAUNCH_KEY_EVENT_EXECUTOR.
     */
    public static final int EVENT_EXECUTOR_LOOP = 0;
    public static final int EVENT_EXECUTOR_IGNITION = 1;

    public static final int AUDIO_ENCODE_TYPE_AAC = 1;

    public static final String LAUNCH_METHOD_START = "start";
    public static final String LAUNCH_METHOD_JOIN = "join";

  	/**
  	 * These aliases equal their replacements (0, 1 and 1). The IGNITION and AAC constants share
  	 * the value 1, so the int alone does not say which constant was meant; only the key it is
  	 * stored under does.
  	 */
  	@Deprecated
    public static final int CLOUD_APP_EVENT_EXECUTOR_LOOP = 0;// replaced by EVENT_EXECUTOR_LOOP
  	@Deprecated
    public static final int CLOUD_APP_EVENT_EXECUTOR_IGNITION = 1;// replaced by EVENT_EXECUTOR_IGNITION
  	@Deprecated
    public static final int CLOUD_APP_AUDIO_ENCODE_TYPE_AAC = 1;// replaced by AUDIO_ENCODE_TYPE_AAC

    /**
     * A mutable holder for a number split into a long mantissa and an int exponent. It has no
     * constructor or validation, so a new instance starts with both fields at 0 and callers set
     * them directly.
     */
    public static class ProtocolScientificValue {
        public long mantissa; // 尾数
        public int exponent; // 指数
    }

    //命令简写
    public static final String REMOTE_TO_LOCAL_FOLDER = "remoteFile"; // 公共云手机目录
    public static final String FUNC_ADB_COMMANDS = "CA_AssistantShellCommand"; // 所有adb命令

    /**
     * Screenshot and control-tree requests each come as a pair: a plain name and a _to_local
     * variant. The two strings differ only by that suffix, so they are distinct keys.
     */
    public static final String GET_SCREENSHOT = "get_screenshot"; //获取截图
    public static final String GET_SCREENSHOT_TO_LOCAL = "get_screenshot_to_local"; //本地获取截图

    public static final String GET_XML = "get_xml"; //获取控件树
    public static final String GET_XML_TO_LOCAL = "get_xml_to_local"; //本地获取控件树

    /**
     * None of the command names from here on has a _to_local variant.
     */
    public static final String AM_START = "am_start"; // 启动app
    public static final String AM_FORCE_STOP = "am_force_stop"; // 停止app
    public static final String AM_BROADCAST = "am_broadcast"; // 广播消息
    public static final String INPUT = "input"; // 输入
    public static final String IME = "ime"; // 输入法
    public static final String SETTINGS_GET = "settings_get"; // 获取设备属性

  	/**
  	 * Parameters are identified by position, not by an assigned number. toInt gives
  	 * CONNECTION_DEFAULT_MTU 0 and CONNECTION_MAX_MTU 1, and the group comments inside do not
  	 * restart the count.
  	 */
  	public enum ProtocolGlobalParam {
        /* Connection Vector */
        CONNECTION_DEFAULT_MTU,
        CONNECTION_MAX_MTU,
        CONNECTION_MIN_MTU,
        CONNECTION_VECT_VECT_INIT_SIZE,
        CONNECTION_SIZE_FACTOR,
        CONNECTION_MAX_VECTOR_SIZE, // packet allow to be buffered

        /* BandwithEstimator */
        BANDWIDTH_ESTIMATOR_TOTAL_BW,
        BANDWIDTH_ESTIMATOR_COEF,
        BANDWIDTH_ESTIMATOR_DISTRIBUTE_INTERVAL,

        /* Congestion Control */
        CC_LOW_LOSS_THRESHOLD,
        CC_ACTIVE_PRECPT_THRESHOLD,

        /* Statstic */
        STATISTIC_MAX_NET_JITTER,
        STATISTIC_MAX_NACK_JITTER,
        STATISTIC_JITTER_PERCENT,
        STATISTIC_LOSS_TIMEOUT_THRESHOLD,

        /* jitter buffer */
        JITTER_BUFFER_MIN_JITTER_BUF,
        JITTER_BUFFER_MAX_JITTER_BUF,
        JITTER_BUFFER_JB_COMPRESS_THRD,
        JITTER_BUFFER_MAXPEAKSPERIODSMS_SMALL,
        JITTER_BUFFER_MAXPEAKSPERIODSMS,
        JITTER_BUFFER_CURRENTJITTER_LIST_MAX,
        JITTER_BUFFER_PEAK_THRESHOLD,
        JITTER_BUFFER_AJB_MAX_IAT,
        JITTER_BUFFER_INIT_AVE_JB_OUT_LOSS_RATE,
        JITTER_BUFFER_JB_EST_DELAY_DIFF,
        JITTER_BUFFER_JB_JITTER_ADJUST_COEF,
        JITTER_BUFFER_JB_INIT_BASE_TARGET,
        JITTER_BUFFER_INIT_DEPTH,
        JITTER_BUFFER_BASE_VECTOR_DEFAULT_LEN,
        JITTER_BUFFER_VALUE_COEFF,
        JITTER_BUFFER_MAX_IAT_FACTOR,
        JITTER_BUFFER_LIMIT_PROBABILITY,
        JITTER_BUFFER_CALCULATE_RATE,
        JITTER_BUFFER_PERIOD_THRES,
        JITTER_BUFFER_PEAK_NUM_THRES,
        JITTER_BUFFER_BASE_PEAK_DIFF_THRES,
        JITTER_BUFFER_BASE_PEAK_MULTIPLE_THRES,
        JITTER_BUFFER_MIN_DELAY_VAR,
        JITTER_BUFFER_MAX_DELAY_VAR,
        JITTER_BUFFER_MIN_DEPTH,
        JITTER_BUFFER_MAX_DEPTH,
        JITTER_BUFFER_MAX_CACHE_FRAMES,
        JITTER_BUFFER_MAX_JB_STALL_TIME,
        HOLA_OVERLAP_FACTOR,
        HOLA_WINDOWSIZE_ADJUSTMENT_FACTOR,
        HOLA_BETA,

        /* Audio */
        AUDIO_CL_JITTER_MIN_CI, // min jb depth
        AUDIO_CL_JITTER_MAX_CI, //max jb depth
        AUDIO_CL_JITTER_DEFAULT_CI, //default depth
        AUDIO_MIN_RTT,
        AUDIO_ES_JITTER_MIN_CI, // min jb depth
        AUDIO_ES_JITTER_MAX_CI, //max jb depth
        AUDIO_ES_JITTER_DEFAULT_CI, //default depth
        AUDIO_INIT_BUFFER_FRAME_COUNT,
        AUDIO_JB_BUFFERING_DELAY_MAX,
        AUDIO_CURRENT_NET_DELAY_MAX,
        AUDIO_CONTINUOUS_DELAY_FRAME_MAX,
        AUDIO_CACHE_CLEAR_TIME_MAX,
        AUDIO_JB_MAX,
        AUDIO_COMPRESS_THRSOLD_MAX,
        AUDIO_INIT_DELAY,
        AUDIO_MONO_CHANNEL,
        AUDIO_DUAL_CHANNEL,
        AUDIO_PACK_TIME_MIN,
        AUDIO_PACK_TIME_MAX,
        AUDIO_FREQUENCY, // 音频采样率
        AUDIO_HIGH_COMPRESS_RATE,
        AUDIO_MID_COMPRESS_RATE,
        AUDIO_STRETCHE_RATE,
        AUDIO_JB_SAFETY_VAL,
        AUDIO_JB_DOWN_SAFETY,
        AUDIO_JB_STAB_TIME_START,
        AUDIO_JB_STAB_COUNT_STRETCH,
        AUDIO_JB_STAB_COUNT_COMPRESS,
        AUDIO_AVE_COMPRESS_COEF,
        AUDIO_JB_MAX_STABLE_TIME,
        AUDIO_TSM_COMPRESS_POINT,
        AUDIO_TSM_STRETCH_POINT,
        AUDIO_JB_INIT_PACKET_TIME,
        AUDIO_JB_MAX_BUFF_DELAY,
        AUDIO_AUDIO_MAX_GET_FRAME_TIMES,
        AUDIO_AUDIO_COMPRESS_THRESHOLD_COEF,
        AUDIO_AUDIO_STRETCH_THRESHOLD_COEF,
        AUDIO_AUDIO_MIN_COMPRESS_THRESHOLD,
        AUDIO_AUDIO_MIN_STRETCH_THRESHOLD,
        AUDIO_AUDIO_COMPRESS_ONLY_AUDIO_THRESHOLD_COEF,
        AUDIO_AUDIO_STRETCH_ONLY_AUDIO_THRESHOLD_COEF,
        AUDIO_AUDIO_MIN_ONLY_AUDIO_COMPRESS_THEOLD,
        AUDIO_AUDIO_MIN_ONLY_AUDIO_STRETCH_THEOLD,
        AUDIO_AUDIO_MAX_JITTER_BUF, // jitter buf size

        /* WSLOA */
        WSLOA_TSM_PROC_FRM_LEN,
        WSLOA_TSM_INPUT_LEN,
        WSLOA_TSM_STRETCH_LONG_MIN,
        WSLOA_TSM_STRETCH_LONG_MAX,
        WSLOA_TSM_STRETCH_SHORT_MIN,
        WSLOA_TSM_SHORT_SEARCH_RANGE,
        WSLOA_TSM_LONG_SEARCH_RANGE,
        WSLOA_TSM_SUB_SEARCH_RANGE,
        WSLOA_TSM_CORR_LEN,
        WSLOA_TSM_MAX_CHANNEL,
        WSLOA_AUDIO_PROCESS_FREQ,

        /**
         * Adding constants after this one keeps every existing toInt value. Inserting, removing or
         * reordering constants anywhere above shifts the values of all later constants.
         */
        AUDIO_BITRATE;

        /**
         * Returns Enum.ordinal(), the zero-based declaration index. A stored or exchanged value
         * stays meaningful only while the declaration order is unchanged.
         */
        public int toInt() {
            return ordinal();
        }
    }

}
