/*
 * Turns Java-WebSocket callbacks into updates of a WebSocketClientBase's shared flags and calls to
 * its hooks. Close and error events from a client the base has already replaced are ignored; a
 * close of the current client queues a DelayedCloseTask keyed by this object's hash code, so the
 * base releases it off the callback thread.
 */
package app.websocket;

import com.cylara.utils.Log;
import com.cylara.utils.LightExecutor;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

class ClientSocket extends WebSocketClient {
	final WebSocketClientBase base;

	ClientSocket(WebSocketClientBase base, URI uri) {
		super(uri);
		this.base = base;
	}

	private String logPrefix() {
		return "[" + getRemoteSocketAddress() + "]";
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		Log.info(base.tag, logPrefix() + "[onOpen]");
		base.connected = true;
		base.onConnected();
	}

	@Override
	public void onMessage(String message) {
		// Parse failures and exceptions from onJsonMessage are both logged and swallowed, keeping
		// them out of the socket's error path.
		try {
			base.onJsonMessage(new JSONObject(message));
		} catch (Exception e) {
			Log.error(base.tag, e.toString());
		}
	}

	@Override
	public void onMessage(ByteBuffer bytes) {
		base.onBinaryMessage(bytes);
	}

	/**
	 * True when close and connect have already put a newer client in place, so this one's late
	 * close or error must leave that one be. The field is read once, as another thread may set it.
	 */
	private boolean isReplaced() {
		WebSocketClient current = base.client;
		return current != null && current != this;
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		Log.info(base.tag, logPrefix() + "[onClose] " + code + "," + reason + "," + remote);
		if (isReplaced())
			return;
		base.pingPending = false;
		base.connected = false;
		base.onClosed(code, reason);
		LightExecutor.getInstance().execute(new DelayedCloseTask(this, hashCode()));
	}

	@Override
	public void onError(Exception ex) {
		Log.info(base.tag, logPrefix() + "[onError] " + ex.toString());
		if (isReplaced())
			return;
		base.pingPending = false;
		base.connected = false;
	}

	@Override
	public void onWebsocketPing(WebSocket c, Framedata f) {
		super.onWebsocketPing(c, f);
		// super keeps the library's ping handling; onPingCheck then fires once until pingPending
		// is cleared, as on close, error or a new open.
		if (base.connected && !base.pingPending) {
			base.pingPending = true;
			base.onPingCheck();
		}
	}

	@Override
	public void onWebsocketPong( WebSocket socket, Framedata framedata ) {
		base.onPong();
	}
}
