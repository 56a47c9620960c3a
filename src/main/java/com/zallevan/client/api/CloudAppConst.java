/*
 * Holds the shared constants for the cloud-app OpenAPI client, and the whole class is marked
 * deprecated. The numeric result codes, message identifiers, menu identifiers, profile levels and
 * mode selectors are plain ints. The many String constants fix the exact spellings of launch,
 * response, config and permission keys, plus a few value strings. The class has no methods or
 * state, so the only rule it keeps is that every spelling and number stays as it is. Any code that
 * compares against these must do so through the constants.
 */
package com.zallevan.client.api;

/**
 * Cloudapp OpenAPI 公共参数
 */
@Deprecated
public final class CloudAppConst {
    /**
     * 错误码
     */
    public static final int CLOUD_APP_RET_OK = 0;
    /**
     * Base of the numbered result codes. Each code below it in this group is the base plus a small
     * offset, so INVALID_PARAMS is 100001 and KICKED, at offset 11, is 100011. Changing this one
     * value shifts every derived code, including the network codes further down.
     */
    public static final int CLOUD_APP_RET_CODE_INTERNAL_ERROR = 100000;
    public static final int CLOUD_APP_RET_CODE_INVALID_PARAMS = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 1;
    public static final int CLOUD_APP_RET_CODE_INVALID_TOKEN = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 2;
    public static final int CLOUD_APP_RET_CODE_INVALID_VERSION = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 3;
    public static final int CLOUD_APP_RET_CODE_GAME_NOT_FOUND = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 4;
    public static final int CLOUD_APP_RET_CODE_GAME_LAUNCH_FAIL = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 5;
    public static final int CLOUD_APP_RET_CODE_EXPIRED = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 6;
    public static final int CLOUD_APP_RET_CODE_QUIT_QUEUE = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 7;
    public static final int CLOUD_APP_RET_CODE_USER_EXIT = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 8;
    public static final int CLOUD_APP_RET_CODE_DUPLICATE_USER = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 9;
    public static final int CLOUD_APP_RET_STOP_STREAMING = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 10;
    public static final int CLOUD_APP_RET_CODE_KICKED = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 11;
    /**
     * This is a literal rather than base plus offset, so it sits outside the 100001 to 100011 run
     * and does not move if the base changes.
     */
    public static final int CLOUD_APP_RET_CODE_INVALID_CONNECTION = 5021014;

    /**
     * 网络错误码
     */
    public static final int CLOUD_APP_RET_CODE_CONNECT_FAIL = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 10000;      // 网络连接失败
    /**
     * The network codes add offsets from 10000 upward to the same base. That gives the run 110000
     * through 110006, which cannot collide with the 100001 to 100011 codes above.
     */
    public static final int CLOUD_APP_RET_CODE_CONNECT_ERROR = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 10001;     // 网络连接错误
    public static final int CLOUD_APP_RET_CODE_REQUEST_ERROR = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 10002;     // 网络请求错误
    public static final int CLOUD_APP_RET_CODE_DROP_LINE = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 10003;          // 网络断开
    public static final int CLOUD_APP_RET_CODE_HEARTBEAT_TIMEOUT = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 10004; // 心跳超时
    public static final int CLOUD_APP_RET_CODE_ADMIN_EXIT = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 10005;         // 管理员退出
    public static final int CLOUD_APP_RET_CODE_STRM_SERVER_ERROR = CLOUD_APP_RET_CODE_INTERNAL_ERROR + 10006; // 服务器内部异常
    /**
     * This is a literal like INVALID_CONNECTION, so it does not follow the 110000-based numbering
     * of its neighbours.
     */
    public static final int CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY = 5021107;  // 服务被占用

    /**
     * Message
     */
    public static final int CLOUD_APP_MSG_DISMISS_LOADING = 5008;
    /**
     * Message identifiers form the contiguous run 5008 to 5014, one value each. A new message
     * needs a value not already taken here.
     */
    public static final int CLOUD_APP_MSG_HIDE_EXPIRED_TIMER = 5009;
    public static final int CLOUD_APP_MSG_GET_GAME_EXPIRED_TIME = 5010;
    public static final int CLOUD_APP_MSG_DISMISS_AUTH_DLG = 5011;
    public static final int CLOUD_APP_MSG_TIMER_TICK = 5012;
    public static final int CLOUD_APP_MSG_SHOW_FLOAT_MENU = 5013;
    public static final int CLOUD_APP_MSG_START_RECONNECT = 5014;

    /**
     * 浮窗菜单
     */
    public static final int CLOUD_APP_MENU_SHARE = 2001;

    /**
     * 请求云游戏启动参数
     */
    public static final String CLOUD_APP_LAUNCH_KEY_USERID = "userId";                  // 用户外键
    public static final String CLOUD_APP_LAUNCH_KEY_VIDEO_PERF = "enableVideoPerf";     // 是否上报视频信息

    /**
     * These key spellings must be kept exactly, casing included. Most are camelCase, such as
     * maxTrialTime, while show_menu and show_profile use underscores.
     */
    public static final String CLOUD_APP_KEY_EXPIRED_TIME = "maxTrialTime";
    public static final String CLOUD_APP_KEY_FAST_LAUNCH = "fastLaunch";
    public static final String CLOUD_APP_KEY_USE_QUEUE = "useQueue";
    public static final String CLOUD_APP_KEY_CUSTOMIZE = "customize";
    public static final String CLOUD_APP_KEY_SHOW_MENU = "show_menu";
    public static final String CLOUD_APP_KEY_SHOW_PROFILE = "show_profile";
    public static final String CLOUD_APP_KEY_PKG_NAME = "pkgName";                      // 包名
    /**
     * Unlike the key constants around it, this one holds the platform value itself.
     */
    public static final String CLOUD_APP_KEY_PKG_ANDROID = "android";                   // 平台

    public static final String CLOUD_APP_KEY_CONFIG = "config";
    public static final String CLOUD_APP_KEY_ORIENTATION = "orientation";
    public static final String CLOUD_APP_KEY_PLAYER_ACCOUNTS = "playerAccounts";

    /**
     * These are value strings, not keys. The two mode strings differ only in their suffix after
     * cloudapp-.
     */
    public static final String MODE_APP_BOX = "cloudapp-box";
    public static final String MODE_APP_PHONE = "cloudapp-phone";
    public static final String ANDROID_DEV_TYPE = "android-sdk";                // 平台标识

    /**
     * Other
     */
    public static final String CLOUD_APP_LAUNCH_METHOD = "method";
    /**
     * Each constant fixes a key's spelling only; no default value or value type is attached to it
     * here.
     */
    public static final String CLOUD_APP_REVERT_ORIENTATION = "revertOrientation";
    public static final String LAUNCH_KEY_SCREEN_DIRECTION = "screenDirection";
    public static final String CLOUD_APP_HIGH_PERF_FRAME = "highPerfFrame";
    public static final String CLOUD_APP_USE_PROXY_SERVER = "useProxyServer";
    public static final String CLOUD_APP_TOUCH_INPUT_METHOD = "touchInputMethod";
    public static final String CLOUD_APP_EVENT_INTERVAL_PROCESS_MS = "eventIntervalProcessMs";
    public static final String CLOUD_APP_EVENT_EXECUTOR = "eventExecutor";
    public static final String CLOUD_APP_AUDIO_MAX_BUFFER_SIZE = "audioMaxBufferSize";
    /**
     * 请求云游戏启动方式
     */
    public static final String CLOUD_APP_LAUNCH_METHOD_START = "start";           // 启动
    /**
     * Value strings named for the launch method rather than keys of their own. Note that the
     * cloud-phone method is spelled joinTelriBex, with mixed casing.
     */
    public static final String CLOUD_APP_LAUNCH_METHOD_JOIN = "join";             // 房间加入
    public static final String CLOUD_APP_LAUNCH_METHOD_CLOUD_PHONE = "joinTelriBex";   // 加入云手机
    /**
     * 请求云游戏启动参数
     */
    public static final String CLOUD_APP_LAUNCH_KEY_WORK_MODE = "workmode";                   // 工作模式
    /**
     * These are plain key spellings. The group mixes credentials, session identifiers and endpoint
     * fields, and nothing here ties a key to the type of its value.
     */
    public static final String CLOUD_APP_LAUNCH_KEY_SECRET_KEY = "secretKey";
    public static final String CLOUD_APP_LAUNCH_KEY_ACCESS_TOKEN = "accessToken";
    public static final String CLOUD_APP_LAUNCH_KEY_ROOM_SESSION = "roomSession";
    public static final String CLOUD_APP_LAUNCH_KEY_PKGS = "pkgs";
    public static final String CLOUD_APP_LAUNCH_KEY_CODE = "code";
    public static final String CLOUD_APP_LAUNCH_KEY_DATA = "data";
    public static final String CLOUD_APP_LAUNCH_KEY_ERROR = "error";
    public static final String CLOUD_APP_LAUNCH_KEY_DETAILS = "details";
    public static final String CLOUD_APP_LAUNCH_KEY_TOKEN = "token";
    public static final String CLOUD_APP_LAUNCH_KEY_ROOM_PLAYER_SESSION = "roomPlayerSession";
    public static final String CLOUD_APP_LAUNCH_KEY_SDK = "sdk";
    public static final String CLOUD_APP_LAUNCH_KEY_EXTERNAL = "external";
    public static final String CLOUD_APP_LAUNCH_KEY_INTERNAL = "internal";
    public static final String CLOUD_APP_LAUNCH_KEY_ADDRESS = "address";
    public static final String CLOUD_APP_LAUNCH_KEY_ADDRESS_IPV6 = "address_ipv6";          // IPV6服务器地址
    /**
     * The constant named KEY_PORT holds aport, not port. Likewise KEY_TYPE holds atype, so the
     * constant name does not match the string it sends.
     */
    public static final String CLOUD_APP_LAUNCH_KEY_PORT = "aport";                         // 音频端口
    public static final String CLOUD_APP_LAUNCH_KEY_V_PORT = "vport";                       // 视频端口
    public static final String CLOUD_APP_LAUNCH_KEY_TYPE = "atype";                         // 音频通道类型
    public static final String CLOUD_APP_LAUNCH_KEY_V_TYPE = "vtype";                       // 视频通道类型
    public static final String CLOUD_APP_LAUNCH_KEY_BUILD_DEVICE = "buildDevice";
    public static final String CLOUD_APP_LAUNCH_KEY_MESSAGE = "message";
    public static final String CLOUD_APP_LAUNCH_KEY_IPTV_OR_OTT = "iptvorott";    // iptv or ott
    public static final String CLOUD_APP_LAUNCH_KEY_ROLE = "role";
    public static final String CLOUD_APP_LAUNCH_KEY_MASTER = "master";
    public static final String CLOUD_APP_LAUNCH_KEY_SLAVE = "slave";
    public static final String CLOUD_APP_LAUNCH_KEY_RTSA_SIGNATURE = "rtsaSignature";
    public static final String CLOUD_APP_LAUNCH_KEY_VENC_TYPE = "vencType";                 // 视频编码方式
    public static final String CLOUD_APP_CONTROL_VOLUMN_BRIGHT = "controlVolumeBright";     // 控制音量、亮度
    public static final String CLOUD_APP_LAUNCH_KEY_ENABLE_CLIP_BOARD = "enableClipBoard";  // 是否开启云剪切板

    /**
     * Unlike its neighbours, this is a dotted action string rather than a JSON key.
     */
    public static final String CLOUD_APP_BROADCAST_ACTION_QUEUE = "com.ixdevia.queue.action";
    public static final String CLOUD_APP_LAUNCH_KEY_APP_EXTRAS = "app_extras";                // 外参
    public static final String CLOUD_APP_LAUNCH_KEY_APP_PARAMS = "app_params";                // 外参

    public static final String CLOUD_APP_LAUNCH_KEY_FROM = "from";
    /**
     * This value is all lower case (telribex), while the method value above is joinTelriBex.
     * String comparisons must use the constants, not retyped literals.
     */
    public static final String CLOUD_APP_LAUNCH_KEY_CLOUD_PHONE = "telribex";
    public static final String CLOUD_APP_LAUNCH_KEY_CLOUD_APP = "cloudapp";
    public static final String CLOUD_APP_LAUNCH_KEY_ENCODE_TYPE = "encodeType";
    public static final String CLOUD_APP_LAUNCH_KEY_VFRM_TYPE = "vfrmType";
    public static final String CLOUD_APP_LAUNCH_KEY_ASAM_INV = "asamInv";
    public static final String CLOUD_APP_LAUNCH_KEY_ASAM_RATE = "asamRate";
    public static final String CLOUD_APP_LAUNCH_KEY_ACH_COUNT = "achCount";
    public static final String CLOUD_APP_LAUNCH_KEY_APLAYER_TYPE = "aplayerType";
    public static final String CLOUD_APP_LAUNCH_KEY_ABUF_SIZE = "abufSize";
    public static final String CLOUD_APP_LAUNCH_KEY_HB_PARAM = "hbParam";
    public static final String CLOUD_APP_LAUNCH_SENSOR_INTERVAL = "forcedSensorIntervalMs";

    /**
     * The class-name key is spelled clazz, and the keep-alive key is app_keepalive with an
     * underscore.
     */
    public static final String CLOUD_APP_CONFIG_KEY_CLASS_NAME = "clazz";
    public static final String CLOUD_APP_CONFIG_KEY_SCHEME = "scheme";
    public static final String CLOUD_APP_CONFIG_KEY_INTENTS = "intents";
    public static final String CLOUD_APP_CONFIG_KEY_KEEP_ALIVE = "app_keepalive";

    /**
     * Permission names are exact strings. secureInput is camelCase, while the other three are
     * lower case.
     */
    public static final String CLOUD_APP_PERMISSION_CONTROL = "control";
    public static final String CLOUD_APP_PERMISSION_CAMERA = "camera"; //摄像头权限
    public static final String CLOUD_APP_PERMISSION_MICROPHONE = "microphone";  //麦克风权限
    public static final String CLOUD_APP_PERMISSION_SECUREINPUT = "secureInput"; //安全键盘权限


    public static final int CLOUD_APP_DEMARCATION_VERSION = 22115;

    public static final String HARMONY_OS = "harmony";
    public static final String ANDROID_OS = "Android";
    /**
     * The charset is kept as a name string, for APIs that take the name rather than a Charset
     * object.
     */
    public static final String CLOUD_APP_UTF_8 = "UTF-8";
    /**
     * Profile levels are the contiguous ints 0 to 3, running from auto through high.
     */
    public static final int PROFILE_AUTO = 0;
    public static final int PROFILE_SPEED = 1;
    public static final int PROFILE_NORMAL = 2;
    public static final int PROFILE_HIGH = 3;
    public static final int WORK_MODE = 1;
    public static final int REQUEST_TIMEOUT = 20000;

    /**
     * Both selector pairs below reuse 0 and 1, so an int on its own does not say which setting it
     * belongs to.
     */
    public static final int CLOUD_APP_TOUCH_INPUT_METHOD_DIRECT = 0;
    public static final int CLOUD_APP_TOUCH_INPUT_METHOD_PREDICT = 1;

    public static final int CLOUD_APP_EVENT_EXECUTOR_LOOP = 0;
    public static final int CLOUD_APP_EVENT_EXECUTOR_IGNITION = 1;
}
