/*
 * Releases the base's client only if its hash still equals id, then sets retryAfter 10 seconds
 * ahead on the elapsedRealtime clock.
 */
package app.websocket;

import android.os.SystemClock;

class DelayedCloseTask implements Runnable {
	final ClientSocket socket;
	final int id;

	DelayedCloseTask(ClientSocket socket, int id) {
		this.socket = socket;
		this.id = id;
	}

	@Override
	public void run() {
		if (socket.base.closeClient(0L, id))
			socket.base.retryAfter = SystemClock.elapsedRealtime() + 10000;
	}
}
