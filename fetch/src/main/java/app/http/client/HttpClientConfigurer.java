/*
 * Rebuilds the connection manager of an Apache HttpClientBuilder so that the plain and TLS sockets
 * it opens are passed to a ConnectionResources listener. The constructor first copies the
 * builder's private connection settings by reflection. It then builds a TrackingConnectionManager
 * from those copies and installs it back on the same builder, which configure returns. The copy
 * must run before the build, because the build reads only the copied fields and never the builder
 * itself.
 */
package app.http.client;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.framework.utils.ClassUtils;

import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.TextUtils;

public class HttpClientConfigurer {

	/**
	 * Builder that is both read and modified; when it is null, no settings are read, no manager is
	 * built, and configure returns null.
	 */
	HttpClientBuilder builder = null;
	private HostnameVerifier hostnameVerifier;
	private LayeredConnectionSocketFactory socketFactory;
	private SSLContext sslContext;
	private DnsResolver dnsResolver;
	private SocketConfig socketConfig;
	private ConnectionConfig connectionConfig;
	private boolean systemProperties;
	/**
	 * These starting values only survive when builder is null, because copyBuilderFields
	 * overwrites each of them from the builder.
	 */
	private int maxConnTotal = 0;
	private int maxConnPerRoute = 0;
	private long connTimeToLive = -1;
	private TimeUnit connTimeToLiveUnit = TimeUnit.MILLISECONDS;
	private PublicSuffixMatcher publicSuffixMatcher;
	private boolean sslEnabled = true;
	ConnectionResources listener = null;
	
	private HttpClientConfigurer(HttpClientBuilder builder, ConnectionResources listener, Boolean sslEnabled) {
		this.builder = builder;
		this.listener = listener;
		this.sslEnabled = sslEnabled;
		copyBuilderFields();
		buildConnectionManager();
	}
	
	private void copyBuilderFields() {
		if (builder != null) {
			// Each field is read by the name it has inside HttpClientBuilder. The Boolean, Integer
			// and Long casts further down are unboxed into primitive fields.
			this.hostnameVerifier = (HostnameVerifier)ClassUtils.readPrivateField(builder, "hostnameVerifier");
			this.socketFactory = (LayeredConnectionSocketFactory)ClassUtils.readPrivateField(builder, "sslSocketFactory");
			this.sslContext = (SSLContext)ClassUtils.readPrivateField(builder, "sslContext");
			this.dnsResolver = (DnsResolver)ClassUtils.readPrivateField(builder, "dnsResolver");
			this.socketConfig = (SocketConfig)ClassUtils.readPrivateField(builder, "defaultSocketConfig");
			this.connectionConfig = (ConnectionConfig)ClassUtils.readPrivateField(builder, "defaultConnectionConfig");
			this.systemProperties = (Boolean)ClassUtils.readPrivateField(builder, "systemProperties");
			maxConnTotal = (Integer)ClassUtils.readPrivateField(builder, "maxConnTotal");
			maxConnPerRoute = (Integer)ClassUtils.readPrivateField(builder, "maxConnPerRoute");
			connTimeToLive = (Long)ClassUtils.readPrivateField(builder, "connTimeToLive");
			connTimeToLiveUnit = (TimeUnit)ClassUtils.readPrivateField(builder, "connTimeToLiveTimeUnit");
		}
	}

    private HttpClientConnectionManager buildConnectionManager() {
    	TrackingConnectionManager poolingmgr = null;
    	if (builder != null) {
            LayeredConnectionSocketFactory sslSocketFactory = null; 
            // Falls back to the library's default public-suffix list, which
            // DefaultHostnameVerifier uses to judge wildcard certificate names.
            PublicSuffixMatcher publicSuffixMatcherCopy = publicSuffixMatcher;
            if (publicSuffixMatcherCopy == null) {
                publicSuffixMatcherCopy = PublicSuffixMatcherLoader.getDefault();
            }
            // A TLS factory set on the builder is registered exactly as given, without a
            // TrackingSocketFactory wrapped around it.
            if (socketFactory != null) {
                sslSocketFactory = socketFactory;
            } 
            else if (sslEnabled) {
	            HostnameVerifier hostnameVerifierCopy = hostnameVerifier;
	            // Only when systemProperties is set do the JVM's https.protocols and
	            // https.cipherSuites properties restrict TLS; otherwise null leaves the library
	            // defaults.
	            String[] supportedProtocols = systemProperties ? splitProtocols(System.getProperty("https.protocols")) : null;
	            String[] supportedCipherSuites = systemProperties ? splitProtocols(System.getProperty("https.cipherSuites")) : null;
	            if (hostnameVerifierCopy == null) {
	                hostnameVerifierCopy = new DefaultHostnameVerifier(publicSuffixMatcherCopy);
	            }
	            // Precedence is an explicit SSLContext first, then the JVM's default
	            // SSLSocketFactory when system properties apply, then a fresh default context.
	            if (sslContext != null) {
	                sslSocketFactory = new TrackingSocketFactory(this.listener, sslContext, supportedProtocols, supportedCipherSuites, hostnameVerifierCopy);
	            } else if (systemProperties) {
            		sslSocketFactory = 
	                    new TrackingSocketFactory(this.listener, (SSLSocketFactory)SSLSocketFactory.getDefault(),
	                            supportedProtocols, supportedCipherSuites, hostnameVerifierCopy);
	            } else {
	                sslSocketFactory = new TrackingSocketFactory(this.listener, SSLContexts.createDefault(), hostnameVerifierCopy);
	            }
            }
    		RegistryBuilder<ConnectionSocketFactory> sfr = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new PlainSocketFactory(this.listener));
    		// With SSL disabled, only the http scheme has a factory, so the registry offers
    		// nothing for https URLs.
    		if (sslEnabled) sfr.register("https", sslSocketFactory);
        		
    		poolingmgr = new TrackingConnectionManager(
    				this.listener,
                    sfr.build(),
                    null,
                    null,
                    dnsResolver,
                    connTimeToLive,
                    connTimeToLiveUnit != null ? connTimeToLiveUnit : TimeUnit.MILLISECONDS);
            if (socketConfig != null) {
            	poolingmgr.setSocketConfig(socketConfig);
            }
            if (connectionConfig != null) {
            	poolingmgr.setConnectionConfig(connectionConfig);
            }
            // When system keep-alive is on, http.maxConnections sets both limits: for example, "5"
            // gives 5 per route and 10 in total. A non-numeric value makes parseInt throw.
            if (systemProperties) {
                String s = System.getProperty("http.keepAlive", "true");
                if ("true".equalsIgnoreCase(s)) {
                    s = System.getProperty("http.maxConnections", "5");
                    final int max = Integer.parseInt(s);
                    poolingmgr.setDefaultMaxPerRoute(max);
                    poolingmgr.setMaxTotal(2 * max);
                }
            }
            // The builder's explicit limits run after the system-property limits and so override
            // them; zero or a negative value keeps whatever was set before.
            if (maxConnTotal > 0) {
            	poolingmgr.setMaxTotal(maxConnTotal);
            }
            if (maxConnPerRoute > 0) {
            	poolingmgr.setDefaultMaxPerRoute(maxConnPerRoute);
            }
            builder.setConnectionManager(poolingmgr);
        }    		
		return poolingmgr;
    }

    /**
     * Splits on commas with any surrounding spaces: "TLSv1.2 , TLSv1.3" gives ["TLSv1.2",
     * "TLSv1.3"]. A null or blank string gives null.
     */
    private static String[] splitProtocols(final String s) {
        if (TextUtils.isBlank(s)) {
            return null;
        }
        return s.split(" *, *");
    }
	
	/**
	 * Returns the same builder instance that was passed in, now carrying the tracking connection
	 * manager.
	 */
	static public HttpClientBuilder configure(HttpClientBuilder builder, ConnectionResources listener, boolean sslEnabled) {
		HttpClientConfigurer cfg = new HttpClientConfigurer(builder, listener, sslEnabled);
		return cfg.getBuilder();
	}
	
	private HttpClientBuilder getBuilder() {
		return this.builder;
	}
}
