package app.http.client;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The sockets opened for one client. The socket factories and the connection manager report every
 * socket here, so closing the client's resources closes its connections, including one that is
 * still connecting or waiting for a response.
 */
public class ConnectionResources {

	private final List<Socket> sockets = new ArrayList<Socket>();

	/**
	 * Sockets that are already closed are dropped here, so a long-lived pool does not grow the list.
	 */
	public synchronized void track(Socket socket) {
		for (Iterator<Socket> it = sockets.iterator(); it.hasNext();) {
			if (it.next().isClosed())
				it.remove();
		}
		sockets.add(socket);
	}

	/**
	 * Closes every tracked socket and forgets it. A socket that fails to close does not stop the
	 * others.
	 */
	public void closeAll() {
		List<Socket> toClose;
		synchronized (this) {
			toClose = new ArrayList<Socket>(sockets);
			sockets.clear();
		}
		for (Socket socket : toClose) {
			try {
				socket.close();
			} catch (IOException e) {
				// already broken; nothing more to release
			}
		}
	}

	/**
	 * Forgets the tracked sockets without closing them; they stay with the pool that owns them.
	 */
	public synchronized void release() {
		sockets.clear();
	}
}
