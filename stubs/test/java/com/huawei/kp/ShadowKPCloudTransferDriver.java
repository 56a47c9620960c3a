// Stand-in for the native KP transport behind KPCloudTransferDriver: records what the driver sends and, like the transport, calls its join callbacks.
package com.huawei.kp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * A join that reaches the transport succeeds (0): the driver is then online, and the transport
 * reports the join (room id, user id) and the cloud side of the room coming online, whose user id
 * is the room id. Commands, input buffers, extend data and parameters the driver sends are kept in
 * order for the test to read; leaveRoom takes the driver offline.
 */
@Implements(KPCloudTransferDriver.class)
public class ShadowKPCloudTransferDriver {

    private static final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private static final List<byte[]> buffers = Collections.synchronizedList(new ArrayList<>());
    private static final List<byte[]> extendData = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> params = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Integer, long[]> protocolParams = new ConcurrentHashMap<>();
    private static volatile KPCloudTransferCommon.JoinExtParams lastJoin;
    private static volatile KPCloudTransferCommon.KPJoinParams lastJoinParams;
    private static volatile String lastP2pConfig;
    private static volatile KPCloudTransferDriver lastDriver;

    @RealObject
    private KPCloudTransferDriver driver;
    private volatile boolean online;

    @Implementation
    protected int joinRoom(KPCloudTransferCommon.RtsaInitConfig rtsaInitConfig,
                           KPCloudTransferCommon.KPJoinParams joinParams,
                           KPCloudTransferCommon.P2pInitConfig p2pInitConfig,
                           KPCloudTransferCommon.JoinExtParams joinExtParams) {
        calls.add("joinRoom");
        lastJoin = joinExtParams;
        lastJoinParams = joinParams;
        lastP2pConfig = p2pInitConfig.config;
        lastDriver = driver;
        online = true;
        driver.onJoinRoomSuccess(joinExtParams.channelID, joinExtParams.userID, 0);
        driver.onRemoteUserOnline(joinExtParams.channelID);
        return 0;
    }

    @Implementation
    protected void leaveRoom() {
        calls.add("leaveRoom");
        online = false;
    }

    @Implementation
    protected boolean isOnline() {
        return online;
    }

    @Implementation
    protected int sendCmdData(String userId, String cmdData, int cmdSize) {
        commands.add(cmdData);
        return cmdSize;
    }

    @Implementation
    protected int sendCmdBuffer(String userId, byte[] bufferData, int bufferSize) {
        buffers.add(bufferData);
        return bufferSize;
    }

    @Implementation
    protected int sendExtendData(String userId, byte[] extendDataBytes, int extendDataSize) {
        extendData.add(extendDataBytes);
        return extendDataSize;
    }

    @Implementation
    protected int KPSetParams(String contentParams) {
        params.add(contentParams);
        return 0;
    }

    @Implementation
    protected int KPSetProtocolParams(int paramsId, long encryptLog, int minValue) {
        calls.add("KPSetProtocolParams(" + paramsId + "," + encryptLog + "," + minValue + ")");
        protocolParams.put(paramsId, new long[] {encryptLog, minValue});
        return 0;
    }

    /** The value last set for the parameter (mantissa, exponent); null when none was set. */
    @Implementation
    protected KPCloudTransferDriver.KpMrightScientificValue KPGetProtocolParams(int paramsId, int encryptLog) {
        long[] set = protocolParams.get(paramsId);
        if (set == null) {
            return null;
        }
        KPCloudTransferDriver.KpMrightScientificValue value = new KPCloudTransferDriver.KpMrightScientificValue();
        value.mantissa = set[0];
        value.exponent = (int) set[1];
        return value;
    }

    @Implementation
    protected void nativeDecodeModeChange(int mode) {
        calls.add("nativeDecodeModeChange(" + mode + ")");
    }

    @Implementation
    protected boolean KPSetVideoDecoder(String decoderType) {
        calls.add("KPSetVideoDecoder(" + decoderType + ")");
        return true;
    }

    @Implementation
    protected int KPSetVideoDecodeMode(int decodeMode) {
        calls.add("KPSetVideoDecodeMode(" + decodeMode + ")");
        return 0;
    }

    @Implementation
    protected int startRemoteVideoStream(String userId, int mainStreamId) {
        calls.add("startRemoteVideoStream(" + mainStreamId + ")");
        return 0;
    }

    @Implementation
    protected int requestKeyFrame(String userId, int mainStreamId) {
        calls.add("requestKeyFrame(" + mainStreamId + ")");
        return 0;
    }

    @Implementation
    protected void nativeSetVideoPlayFps(int targetPlayFps) {
        calls.add("nativeSetVideoPlayFps(" + targetPlayFps + ")");
    }

    @Implementation
    protected int sendFile(String userId, String filePath, String clientNodeId) {
        calls.add("sendFile(" + userId + "," + filePath + "," + clientNodeId + ")");
        return 0;
    }

    @Implementation
    protected int sendFileAsync(String urgentData, String userId, String clientNodeId, String filePath) {
        calls.add("sendFileAsync(" + urgentData + "," + userId + "," + clientNodeId + "," + filePath + ")");
        return 0;
    }

    /** The driver that joined last (the transport holds it to call it back). */
    public static KPCloudTransferDriver driver() {
        return lastDriver;
    }

    /** A command packet from the cloud side, handed to the driver as the transport does. */
    public static void receiveCommand(String json) {
        lastDriver.onRemoteCommandPacket(lastJoin.channelID, json, json.length());
    }

    public static List<String> commands() {
        return commands;
    }

    public static List<byte[]> buffers() {
        return buffers;
    }

    public static List<byte[]> extendData() {
        return extendData;
    }

    public static List<String> params() {
        return params;
    }

    public static List<String> calls() {
        return calls;
    }

    public static KPCloudTransferCommon.JoinExtParams lastJoin() {
        return lastJoin;
    }

    public static KPCloudTransferCommon.KPJoinParams lastJoinParams() {
        return lastJoinParams;
    }

    public static String lastP2pConfig() {
        return lastP2pConfig;
    }

    @Resetter
    public static void reset() {
        commands.clear();
        buffers.clear();
        extendData.clear();
        params.clear();
        calls.clear();
        protocolParams.clear();
        lastJoin = null;
        lastJoinParams = null;
        lastP2pConfig = null;
        lastDriver = null;
    }
}
