/*
 * Lets HttpClientConfigurer build the https socket factory from an SSLContext, with or without
 * chosen protocols and cipher suites, or from an existing SSLSocketFactory; each constructor
 * passes its arguments unchanged, with the ClientContext, to TrackingSocketFactory.
 */
package org.apache.http.client.ssl;

import app.http.client.TrackingSocketFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS socket factory that reports its sockets: TrackingSocketFactory.
 */
public class LayeredSslSocketFactory extends TrackingSocketFactory {

	public LayeredSslSocketFactory(ClientContext client, final SSLContext sslContext, final HostnameVerifier hostnameVerifier) {
		super(client, sslContext, hostnameVerifier);
	}

	public LayeredSslSocketFactory(ClientContext client, final SSLContext sslContext, final String[] supportedProtocols,
			final String[] supportedCipherSuites, final HostnameVerifier hostnameVerifier) {
		super(client, sslContext, supportedProtocols, supportedCipherSuites, hostnameVerifier);
	}

	/**
	 * HttpClientConfigurer uses this one when system properties are on and no SSLContext was set,
	 * passing the JVM's default socket factory.
	 */
	public LayeredSslSocketFactory(ClientContext client, SSLSocketFactory socketfactory, final String[] supportedProtocols,
			final String[] supportedCipherSuites, final HostnameVerifier hostnameVerifier) {
		super(client, socketfactory, supportedProtocols, supportedCipherSuites, hostnameVerifier);
	}
}
