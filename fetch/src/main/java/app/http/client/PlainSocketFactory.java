package app.http.client;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * The "http" socket factory with socket tracking: every socket it creates is passed to the
 * listener before the connection manager connects it.
 */
public class PlainSocketFactory extends PlainConnectionSocketFactory {

	ConnectionResources listener = null;

	public PlainSocketFactory(ConnectionResources listener) {
		super();
		this.listener = listener;
	}

	@Override
	public Socket createSocket(final HttpContext context) throws IOException {
		// Tracked before the connect attempt, so a connect that hangs can be ended by closing it.
		Socket sock = super.createSocket(context);
		listener.track(sock);
		return sock;
	}
}
