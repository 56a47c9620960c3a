package com.huawei.kp;

/**
 * Holder for the parameter types handed to the native joinRoom.
 */
public abstract class KPCloudTransferCommon {
    public static void initNativeClasses() {
        // initializes the native side of the parameter classes passed over JNI
        KPCloudTransferCommon.RtsaInitConfig.nativeClassInit();
        KPCloudTransferCommon.KPJoinParams.nativeClassInit();
        KPCloudTransferCommon.P2pInitConfig.nativeClassInit();
    }

    public static class JoinExtParams {
        /**
         * channelID
         */
        public String channelID;

        /**
         * userID
         */
        public String userID;

        /**
         * urgentData
         */
        public String urgentData;

        /**
         * ctime
         */
        public long ctime;

        /**
         * logPath
         */
        public String logPath;

        /**
         * is encrypt?
         */
        public boolean isEncrypt;

        /**
         * use proxy server ?
         */
        public boolean useProxyServer;

        /**
         * event process interval
         */
        public int processMs;

        /**
         * Log summary with only the two flags and the interval. Ids, urgent data, time and log
         * path stay out of the log line.
         */
        public String describePartial() {
            return "JoinExtParams(Partial) {" +
                    "isEncrypt=" + isEncrypt +
                    ", useProxyServer=" + useProxyServer +
                    ", processMs=" + processMs +
                    '}';
        }
    }


    /**
     * rtsa init config for the native layer
     */
    public static class RtsaInitConfig {
        /**
         * joinRoom overwrites logPath, logFilter, cryptionMode and transportMode. logSize,
         * relayMode and event tracking keep these defaults.
         */
        public String logPath = ""; // log file path
        public int logFilter = 0;   // log level
        public int logSize = 30;    // log file size
        public int relayMode = 0;
        public boolean enableEventTracking = true;
        public int cryptionMode = 0;
        public int transportMode =0; // 传输模式

        static native void nativeClassInit();
    }

    /**
     * kp join param
     * 端云传输
     */
    public static class KPJoinParams {
        /**
         * joinRoom always sets protocolType to 2 and userType to 1. The string fields start empty
         * rather than null.
         */
        public String appID = "";
        public int protocolType;                                // 协议类型
        public int userType;
        public String threadMode = "";
        public int executorType;

        public String token = "";
        public String countryCode = "";

        static native void nativeClassInit();
    }

    /**
     * p2p init config
     */
    public static class P2pInitConfig {
        public String config;

        /**
         * joinRoom replaces this with a JSON object of the form
         * {"udpServer":{"ip":...,"port":...}}.
         */
        public P2pInitConfig() {
            this.config = "";
        }

        static native void nativeClassInit();
    }

}
