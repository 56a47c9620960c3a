/*
 * Holds at most one WebSocket client: connect builds the URL and opens a ClientSocket only when
 * none exists, and closeClient shares open's monitor, so the two never interleave. ClientSocket
 * writes the volatile flags from the library's thread and calls the hooks below; an SSLContext
 * from setKeyStore applies at the next open.
 */
package app.websocket;

import com.cylara.utils.Log;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONObject;

public abstract class WebSocketClientBase {
	protected final String tag;
	protected WebSocketClient client;
	protected SSLContext sslContext;
	protected volatile boolean connected, pingPending;
	protected long retryAfter;

	public final boolean isConnected() {
		return connected;
	}

	public WebSocketClientBase() {
		this("WsClient");
	}

	public WebSocketClientBase(String tag) {
		this.tag = tag;
	}

	public void connect(String url, Map<String, String> parameters) {
		StringBuilder sb = new StringBuilder(url);
		if (url.indexOf("/", 5) < 0)
			sb.append("/");
		if (parameters != null && !parameters.isEmpty())
			try {
				sb.append("?");
				// Only values are URL-encoded; the trailing '&' is removed below, so {a="b c"}
				// gives "?a=b+c".
				for (Map.Entry<String, String> entry : parameters.entrySet())
					sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"))
							.append("&");
				sb.deleteCharAt(sb.length() - 1);
			} catch (Exception ex) {
				Log.error(tag, ex.toString());
			}
		// With a client present the call, and its URL, is ignored.
		if (client == null)
			open(sb.toString());
	}

	public void close(long timeout) {
		// -1 skips the hash check; any non-zero timeout only selects the blocking close.
		closeClient(timeout, -1);
	}

	public void send(String text) {
		// Read once so a concurrent close nulling the field cannot fail between check and send;
		// with no client the text is dropped.
		WebSocketClient c = client;
		if (c != null)
			try {
				c.send(text);
			} catch (WebsocketNotConnectedException e) {
				Log.error(tag, e.toString());
			}
	}

	public void setKeyStore(KeyStore ks, String pwd) {
		try {
			if (ks == null)
				sslContext = null;
			else {
				// The store supplies both client keys and trusted certificates; any failure leaves
				// sslContext null, so later opens use the default socket factory.
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pwd.toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), SecureRandom.getInstanceStrong());
			}
		} catch (Exception e) {
			Log.error(tag, e.toString());
			sslContext = null;
		}
	}

	private void open(String uri) {
		synchronized (this) {
			pingPending = false;
			connected = false;
			retryAfter = 0;
			try {
				Log.info(tag, "wsOpen(" + uri + ")");
				client = new ClientSocket(this, new URI(uri));
				client.setTcpNoDelay(true);
				if (sslContext != null)
					client.setSocketFactory(sslContext.getSocketFactory());
				Log.info(tag, "client.connect() " + client.hashCode());
				client.connect();
			} catch (Exception e) {
				Log.error(tag, e.toString());
			}
		}
	}

	boolean closeClient(long timeout, int onCloseClientHash) {
		synchronized (this) {
			// 仅当未指定连接或指定的仍是当前连接时才关闭
			if (client == null || onCloseClientHash >= 0 && onCloseClientHash != client.hashCode())
				return false;
			pingPending = false;
			connected = false;
			retryAfter = 0;
			try {
				if (timeout == 0L) {
					Log.info(tag, "client.close() -1");
					client.close();
					Log.info(tag, "client.close() -2");
				} else {
					Log.info(tag, "client.closeBlocking() -1");
					client.closeBlocking();
					Log.info(tag, "client.closeBlocking() -2");
				}
			} catch (Exception e) {
				Log.error(tag, e.toString());
				return false;
			} finally {
				client = null;
			}
		}
		return true;
	}

	protected abstract void onClosed(int code, String reason);

	protected void onConnected() {
	}

	protected void onPingCheck() {
	}

	protected abstract void onJsonMessage(JSONObject message);

	protected abstract void onBinaryMessage(ByteBuffer bytes);

	protected void onPong() {
	}
}
