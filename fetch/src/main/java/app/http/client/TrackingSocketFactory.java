/*
 * Extends HttpClient's TLS socket factory so that each socket it creates or upgrades to TLS is
 * handed to a ConnectionResources listener.
 */
package app.http.client;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLInitializationException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * Adds socket tracking to the HttpClient TLS socket factory. Every socket this factory creates or
 * layers is passed to the listener, where it was given one, before it is returned to the
 * connection manager.
 */
public class TrackingSocketFactory extends SSLConnectionSocketFactory {
	
	/**
	 * Stays null for the constructor that takes no listener; sockets from such a factory are not
	 * tracked.
	 */
	ConnectionResources listener = null;
	
	public TrackingSocketFactory(ConnectionResources listener, final SSLContext sslContext) {
		super(sslContext);
		this.listener = listener;
	}

	public TrackingSocketFactory(ConnectionResources listener, final SSLContext sslContext, final HostnameVerifier hostnameVerifier) {
		super(sslContext, hostnameVerifier);
		this.listener = listener;
	}

	public TrackingSocketFactory(ConnectionResources listener, final SSLContext sslContext,
			final String[] supportedProtocols,
			final String[] supportedCipherSuites,
			final HostnameVerifier hostnameVerifier) {
		super(sslContext, supportedProtocols, supportedCipherSuites, hostnameVerifier);
		this.listener = listener;
	}

	public TrackingSocketFactory(ConnectionResources listener, SSLSocketFactory socketfactory, final String[] supportedProtocols,
			final String[] supportedCipherSuites,
			final HostnameVerifier hostnameVerifier) {
		super(socketfactory, supportedProtocols, supportedCipherSuites, hostnameVerifier);
		this.listener = listener;
	}
    
	/**
	 * Takes no listener, so sockets from this instance are never passed to track.
	 */
	public TrackingSocketFactory(SSLSocketFactory socketfactory, final HostnameVerifier hostnameVerifier) {
		super(socketfactory, hostnameVerifier);
	}

	/**
	 * Uses the platform's default SSLContext and the library's default hostname verifier.
	 */
	public static SSLConnectionSocketFactory create(ConnectionResources listener) 
	 	throws SSLInitializationException {
		return new TrackingSocketFactory(listener, SSLContexts.createDefault(), getDefaultHostnameVerifier());
	}
	
    @Override
    public Socket createLayeredSocket(final Socket socket, final String target, final int port,
            final HttpContext context) throws IOException {
		// Tracking happens only after super returns, so a socket whose TLS layering throws is
		// never passed to track.
		Socket sock = super.createLayeredSocket(socket, target, port, context);
		if (listener != null) listener.track(sock);
		return sock;		
    }
    
    @Override
    public Socket createSocket(final HttpContext context) throws IOException {
		// The socket returned here is not yet connected; it is tracked as soon as it is created.
		Socket sock = super.createSocket(context);
		if (listener != null) listener.track(sock);
		return sock;
    }

}
