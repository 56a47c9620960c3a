package bluetooth;

import android.bluetooth.BluetoothSocket;

import com.cylara.acsdk.emulation.bluetooth.message.EmulationSocketData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One emulated classic socket: the BluetoothSocket, its streams (null until connect succeeds) and
 * the queue of pending read requests, which may fill before connect.
 */
public class BluetoothConnection {
    private final BluetoothSocket socket;
    private final LinkedBlockingQueue<EmulationSocketData> queue = new LinkedBlockingQueue<>();
    private volatile InputStream inputStream;
    private volatile OutputStream outputStream;

    public BluetoothConnection(BluetoothSocket socket) {
        this.socket = socket;
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public LinkedBlockingQueue<EmulationSocketData> getQueue() {
        return queue;
    }
}
