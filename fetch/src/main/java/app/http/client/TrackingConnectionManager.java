package app.http.client;

import java.util.concurrent.TimeUnit;

import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpConnectionFactory;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The HttpClient connection pool, built over socket factories that report their sockets to the
 * listener. Shutting the pool down also closes the listener's sockets, so a connection that is
 * still being opened, and is not yet in the pool, is closed too.
 */
public class TrackingConnectionManager extends PoolingHttpClientConnectionManager {

	ConnectionResources listener = null;

	public TrackingConnectionManager(ConnectionResources listener,
			final Registry<ConnectionSocketFactory> socketFactoryRegistry,
			final HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory,
			final SchemePortResolver schemePortResolver,
			final DnsResolver dnsResolver,
			final long timeToLive, final TimeUnit tunit) {
		super(socketFactoryRegistry, connFactory, schemePortResolver, dnsResolver, timeToLive, tunit);
		this.listener = listener;
	}

	public void setSocketConfig(SocketConfig socketConfig) {
		setDefaultSocketConfig(socketConfig);
	}

	public void setConnectionConfig(ConnectionConfig connectionConfig) {
		setDefaultConnectionConfig(connectionConfig);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		listener.closeAll();
	}
}
