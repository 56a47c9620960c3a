/*
 * Handles classic Bluetooth socket requests that arrive as transport messages, finding each
 * connection by device address in the shared BluetoothConnHelper.sockets map. connect opens the
 * socket on a worker thread, stores its streams on the connection and starts a read thread for
 * that connection, so write, flush and available only have streams to act on once connect has
 * succeeded. Reads are not pushed: receiveData queues a request on the connection's blocking
 * queue, and the read thread takes each request, reads into a buffer and sends the bytes back
 * under the request's message sequence. close shuts the streams and socket, then queues the CLOSE
 * sentinel that ends the read thread. A request whose address has no entry in the map is logged
 * and changes nothing.
 */
package bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.cylara.acsdk.emulation.EmulationTransport;
import com.cylara.acsdk.emulation.bluetooth.message.BleDevice;
import com.cylara.acsdk.emulation.bluetooth.message.EmulationSocketData;
import com.cylara.acsdk.emulation.bluetooth.message.resp.CommonResp;

import app.util.MessageCodec;
import transport.TransportMessage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 处理 classic 的相关 socket
 */
public class ClassicSocketHandler {
    private static final String TAG = "ClassicSocketHandler";

    /**
     * 放入读取队列，通知读取线程退出
     */
    private static final EmulationSocketData CLOSE = new EmulationSocketData();

    /**
     * 连接 bluetooth socket。
     *
     * @param msg message payload
     */
    public Object connect(TransportMessage msg) {
        // message payload
        BleDevice device = MessageCodec.decode(msg.getPayload(), BleDevice.class);

        CommonResp resp = new CommonResp();
        // The reply starts as a failure, so an IOException path only has to add the message.
        resp.setSuccess(false);

        // open a bluetooth connection
        BluetoothConnection conn = device != null ? BluetoothConnHelper.sockets.get(device.getAddress()) : null;
        if (conn != null) {
            // Discovery is cancelled first, as an ongoing discovery slows a socket connect.
            if (BluetoothBridge.bluetoothAdapter.isDiscovering()) {
                BluetoothBridge.bluetoothAdapter.cancelDiscovery();
            }

            // socket.connect() blocks, so it runs on its own thread; this method returns null at
            // once and the result goes back later as a separate message tagged with the request's
            // sequence.
            new Thread(() -> {
                try {
                    BluetoothSocket socket = conn.getSocket();
                    socket.connect();
                    // The streams must be stored before the read thread starts, because readLoop
                    // fetches the input stream only once, at its start.
                    conn.setInputStream(socket.getInputStream());
                    conn.setOutputStream(socket.getOutputStream());
                    resp.setSuccess(true);

                    // read data of the socket
                    new Thread(() -> readLoop(conn)).start();

                    EmulationTransport.getInstance().transportByMsgType(resp, 10102043, msg.getMsgSeq(), BluetoothBridge.bluetoothType);
                } catch (IOException e) {
                    Log.e(TAG, "connect socket emulation error");

                    // The reply keeps success false and carries the exception text.
                    resp.setMessage(e.getMessage());
                    EmulationTransport.getInstance().transportByMsgType(resp, 10102043, msg.getMsgSeq(), BluetoothBridge.bluetoothType);
                }
            }).start();
        } else {
            // No reply message is sent in this case; the caller gets only the null return.
            Log.e(TAG, "bluetooth socket context is null");
        }
        return null;
    }

    /**
     * 关闭 bluetooth socket
     */
    public Object close(TransportMessage msg) {
        // message payload
        BleDevice device = MessageCodec.decode(msg.getPayload(), BleDevice.class);

        // close the bluetooth connection
        BluetoothConnection conn = device != null ? BluetoothConnHelper.sockets.get(device.getAddress()) : null;
        // Output stream, input stream, then socket; a null entry, such as a stream on a connection
        // that never connected, is skipped.
        if (conn != null) {
            // Each is closed even when an earlier close fails.
            for (Closeable closeable : new Closeable[] {conn.getOutputStream(), conn.getInputStream(), conn.getSocket()}) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close socket emulation error");
                }
            }
            // Queued last so the read thread, which may be blocked in take(), wakes up and returns
            // instead of waiting forever.
            conn.getQueue().offer(CLOSE);
        } else {
            Log.e(TAG, "bluetooth socket context is null");
        }
        return null;
    }

    /**
     * flush bluetooth socket data
     *
     * @param msg message payload
     */
    public Object flush(TransportMessage msg) {
        // message payload
        BleDevice device = MessageCodec.decode(msg.getPayload(), BleDevice.class);

        // flush socket data
        BluetoothConnection conn = device != null ? BluetoothConnHelper.sockets.get(device.getAddress()) : null;
        if (conn != null) {
            try {
                OutputStream os = conn.getOutputStream();
                // The stream is null until connect has succeeded, so a flush before that does
                // nothing.
                if (os != null) {
                    os.flush();
                }
            } catch (IOException e) {
                Log.e(TAG, "outputStream flush error");
            }
        } else {
            Log.e(TAG, "bluetooth socket context is null");
        }
        return null;
    }

    /**
     * bluetooth socket available
     *
     * @param msg message payload
     */
    public Object available(TransportMessage msg) {
        // message payload
        BleDevice device = MessageCodec.decode(msg.getPayload(), BleDevice.class);

        // check available
        CommonResp resp = new CommonResp();
        BluetoothConnection conn = device != null ? BluetoothConnHelper.sockets.get(device.getAddress()) : null;
        if (conn != null) {
            try {
                InputStream is = conn.getInputStream();
                if (is != null) {
                    // The count of bytes readable without blocking goes into the code field; with
                    // no input stream the code is left unset.
                    resp.setCode(is.available());
                }
            } catch (IOException e) {
                Log.e(TAG, "inputStream available error");
                resp.setSuccess(false);
                resp.setMessage(e.getMessage());
            }
        } else {
            Log.e(TAG, "bluetooth socket context is null");
        }
        return resp;
    }

    /**
     * queue a read request for the bluetooth socket
     *
     * @param msg message payload
     */
    public Object receiveData(TransportMessage msg) {
        EmulationSocketData socketData = MessageCodec.decode(msg.getPayload(), EmulationSocketData.class);

        // Here the name field holds the device address, used only to find the connection.
        BluetoothConnection conn = socketData != null ? BluetoothConnHelper.sockets.get(socketData.getName()) : null;
        if (conn != null) {
            // The name is overwritten with the message sequence, which readLoop uses as the key of
            // its reply, so each read result is answered to the request that asked for it.
            socketData.setName(msg.getMsgSeq());
            conn.getQueue().offer(socketData);
        } else {
            Log.e(TAG, "bluetooth socket context is null");
        }
        return null;
    }

    /**
     * 写入 bluetooth socket
     *
     * @param msg message payload
     */
    public Object write(TransportMessage msg) {
        // message payload
        EmulationSocketData socketData = MessageCodec.decode(msg.getPayload(), EmulationSocketData.class);
        // If the connection is missing, the range is bad, there is no stream or the write fails,
        // this reply goes back with its length left unset.
        EmulationSocketData resp = new EmulationSocketData();

        // write socket data
        BluetoothConnection conn = socketData != null ? BluetoothConnHelper.sockets.get(socketData.getName()) : null;
        if (conn != null) {
            try {
                byte[] data = socketData.getData();
                int offset = socketData.getOffset();
                int length = socketData.getLength();
                // With data length 10 and offset 4, length 6 passes (4 <= 10 - 6) and length 7
                // fails (4 > 3).
                if (data == null || !isRangeValid(data.length, offset, length)) {
                    Log.e(TAG, "write emulation socket data out of range");
                    return resp;
                }
                OutputStream os = conn.getOutputStream();
                if (os != null) {
                    os.write(data, offset, length);
                    // The reported length is the requested one, since OutputStream.write either
                    // writes all of it or throws.
                    resp.setLength(length);
                }
            } catch (IOException e) {
                Log.e(TAG, "write emulation socket error");
            }
        } else {
            Log.e(TAG, "bluetooth socket context is null");
        }
        return resp;
    }

    /**
     * 读取 socket 数据，会在 connect 调用后创建线程循环读取
     */
    private void readLoop(BluetoothConnection conn) {
        LinkedBlockingQueue<EmulationSocketData> queue = conn.getQueue();
        // Read once: any later change to the connection's input stream is not seen by this thread.
        InputStream is = conn.getInputStream();
        while (true) {
            // take socket data from queue for processing
            try {
                // Blocks until receiveData or close offers an entry; requests are served one at a
                // time, in queue order.
                EmulationSocketData socketData = queue.take();
                // Compared by identity, so only the CLOSE instance itself ends the loop, never a
                // decoded request.
                if (socketData != CLOSE) {
                    String key = socketData.getName();

                    // read the socket data
                    int offset = socketData.getOffset();
                    int length = socketData.getLength();
                    // The size passed is the length itself, so only offset 0 passes: offset 0 with
                    // length 8 is read, offset 2 with length 8 is logged and skipped.
                    if (!isRangeValid(length, offset, length)) {
                        Log.e(TAG, "read emulation socket data out of range");
                        continue;
                    }
                    // The buffer always has the requested length, even when fewer bytes arrive;
                    // the count sent alongside tells how many are valid.
                    byte[] data = new byte[length];
                    int len;
                    try {
                        // Blocks until at least one byte, end of stream (-1) or an error.
                        len = is.read(data, offset, length);
                    } catch (IOException e) {
                        Log.e(TAG, String.format("read emulation socket data failed: %s", e));
                        // A failed read is still answered, with -1, so the waiting request gets a
                        // result.
                        len = -1;
                    }
                    EmulationSocketData sd = new EmulationSocketData();
                    sd.setData(data);
                    // The byte count, or -1, travels in the timestamp field of the reply.
                    sd.setTimestamp(len);
                    EmulationTransport.getInstance().transportByMsgType(sd, 10102044, key, BluetoothBridge.bluetoothType);
                } else {
                    Log.d(TAG, "read emulation socket data exit");
                    return;
                }
            } catch (InterruptedException e) {
                Log.e(TAG, String.format("read emulation socket data failed: %s", e));
                // An interrupt ends the thread; requests still queued are dropped.
                return;
            }
        }
    }

    private static boolean isRangeValid(int size, int offset, int length) {
        // Written as offset <= size - length rather than offset + length <= size, so no int sum
        // can overflow; both values are already checked non-negative.
        return offset >= 0 && length >= 0 && offset <= size - length;
    }
}
