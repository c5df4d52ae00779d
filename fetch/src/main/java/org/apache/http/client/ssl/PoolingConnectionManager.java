/*
 * Builds the socket-tracking connection pool for a ClientContext; HttpClientConfigurer constructs
 * it, then applies any socket and connection defaults it read from the builder through the two
 * apply methods.
 */
package org.apache.http.client.ssl;

import app.http.client.TrackingConnectionManager;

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

/**
 * The socket-tracking connection pool: TrackingConnectionManager.
 */
public class PoolingConnectionManager extends TrackingConnectionManager {

	/**
	 * HttpClientConfigurer passes null for the connection factory and the scheme port resolver,
	 * and a TimeUnit that is never null.
	 */
	public PoolingConnectionManager(ClientContext client, final Registry<ConnectionSocketFactory> socketFactoryRegistry,
			final HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory,
			final SchemePortResolver schemePortResolver, final DnsResolver dnsResolver,
			final long timeToLive, final TimeUnit tunit) {
		super(client, socketFactoryRegistry, connFactory, schemePortResolver, dnsResolver, timeToLive, tunit);
	}

	/**
	 * HttpClientConfigurer calls these only when the builder held a default SocketConfig or
	 * ConnectionConfig, after construction.
	 */
	public void applySocketConfig(SocketConfig socketConfig) {
		setSocketConfig(socketConfig);
	}

	public void applyConnectionConfig(ConnectionConfig connectionConfig) {
		setConnectionConfig(connectionConfig);
	}
}
