/*
 * Builds a pooled connection manager for an HttpClientBuilder and installs it on that same
 * builder, so its sockets come from factories bound to a ClientContext. The static entry point
 * creates an instance. The constructor first copies the builder's settings by reflection and only
 * then builds the manager, because the manager is built from those copies and would otherwise see
 * only the field defaults. Builder settings come first, JVM system properties may then set the
 * pool limits, and explicit limits from the builder override both.
 */
package org.apache.http.client.ssl;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.TextUtils;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import com.framework.utils.ClassUtils;

/**
 * <p>
 * HTTP客户端通用配置类
 * </p>
 */
public class HttpClientConfigurer {

	/**
	 * Returns the builder that was passed in, now holding the new connection manager; a null
	 * builder skips all work and null comes back.
	 */
	public static HttpClientBuilder configure(HttpClientBuilder builder, ClientContext client, boolean useSsl) {
		HttpClientConfigurer config = new HttpClientConfigurer(builder, client, useSsl);
		return config.getBuilder();
	}

	private HttpClientConfigurer(HttpClientBuilder builder, ClientContext client, Boolean useSsl) {
		this.builder = builder;
		this.client = client;
		this.useSsl = useSsl;

		// HttpClientBuilder 配置复制
		copyBuilderFields();

		// 创建连接管理器
		createConnectionManager();
	}

	private HostnameVerifier hostnameVerifier;
	private LayeredConnectionSocketFactory sslSocketFactory;
	private SSLContext sslContext;
	private DnsResolver dnsResolver;

	private SocketConfig socketConfig;
	private ConnectionConfig connectionConfig;
	private boolean useSystemProperties;
	/**
	 * Zero means unset: the limits are applied only when above zero.
	 */
	private int maxConnTotal = 0;
	private int maxConnPerRoute = 0;
	private long connTimeToLive = -1;
	private TimeUnit connTimeToLiveUnit = TimeUnit.MILLISECONDS;

	private PublicSuffixMatcher publicSuffixMatcher;
	private boolean useSsl = true;
	ClientContext client = null;

	HttpClientBuilder builder = null;

	/**
	 * 拷贝 HttpClientBuilder 的私有配置到本地
	 */
	private void copyBuilderFields() {
		if (builder == null) {
			return;
		}

		// Fields are read by their private names in HttpClientBuilder, so these strings must match
		// the library's field names.
		this.hostnameVerifier = (HostnameVerifier) ClassUtils.readPrivateField(builder, "hostnameVerifier");
		this.sslSocketFactory = (LayeredConnectionSocketFactory) ClassUtils.readPrivateField(builder, "sslSocketFactory");
		this.sslContext = (SSLContext) ClassUtils.readPrivateField(builder, "sslContext");

		this.dnsResolver = (DnsResolver) ClassUtils.readPrivateField(builder, "dnsResolver");

		this.socketConfig = (SocketConfig) ClassUtils.readPrivateField(builder, "defaultSocketConfig");
		this.connectionConfig = (ConnectionConfig) ClassUtils.readPrivateField(builder, "defaultConnectionConfig");
		// The casts to Boolean, Integer and Long unbox, so a null read here throws
		// NullPointerException.
		this.useSystemProperties = (Boolean) ClassUtils.readPrivateField(builder, "systemProperties");

		this.maxConnTotal = (Integer) ClassUtils.readPrivateField(builder, "maxConnTotal");
		this.maxConnPerRoute = (Integer) ClassUtils.readPrivateField(builder, "maxConnPerRoute");
		this.connTimeToLive = (Long) ClassUtils.readPrivateField(builder, "connTimeToLive");
		this.connTimeToLiveUnit = (TimeUnit) ClassUtils.readPrivateField(builder, "connTimeToLiveTimeUnit");

	}

	private HttpClientConnectionManager createConnectionManager() {
		if (null == builder) {
			return null;
		}
		// Locals are used so the copied fields keep the values read from the builder.
		PublicSuffixMatcher publicSuffixMatcherCopy = this.publicSuffixMatcher;
		if (publicSuffixMatcherCopy == null) {
			publicSuffixMatcherCopy = PublicSuffixMatcherLoader.getDefault();
		}

		LayeredConnectionSocketFactory sslSocketFactoryCopy = this.sslSocketFactory;
		// A factory already on the builder is used as is; otherwise one is built only for SSL,
		// from the builder's SSLContext, else the JVM default factory with https.protocols and
		// https.cipherSuites, else a default SSLContext with no protocol or cipher lists.
		if (sslSocketFactoryCopy == null && this.useSsl) {
			final String[] supportedProtocols = this.useSystemProperties
					? split(System.getProperty("https.protocols")) : null;
			final String[] supportedCipherSuites = this.useSystemProperties
					? split(System.getProperty("https.cipherSuites")) : null;
			HostnameVerifier hostnameVerifierCopy = this.hostnameVerifier;
			if (hostnameVerifierCopy == null) {
				// Without a builder verifier, host names are checked with the public suffix
				// matcher.
				hostnameVerifierCopy = new DefaultHostnameVerifier(publicSuffixMatcherCopy);
			}
			if (sslContext != null) {
				sslSocketFactoryCopy = new LayeredSslSocketFactory(client, sslContext, supportedProtocols,
						supportedCipherSuites, hostnameVerifierCopy);
			} else {
				if (this.useSystemProperties) {
					sslSocketFactoryCopy = new LayeredSslSocketFactory(client, (SSLSocketFactory) SSLSocketFactory.getDefault(),
							supportedProtocols, supportedCipherSuites, hostnameVerifierCopy);
				} else {
					sslSocketFactoryCopy = new LayeredSslSocketFactory(client, SSLContexts.createDefault(), hostnameVerifierCopy);
				}
			}
		}

		final RegistryBuilder registryBuilder = RegistryBuilder.<ConnectionSocketFactory> create().register("http",
				new HttpSocketFactory(client));
		// Without useSsl only the http scheme is registered.
		if (this.useSsl)
			registryBuilder.register("https", sslSocketFactoryCopy);

		final PoolingConnectionManager connectionManager = new PoolingConnectionManager(client, registryBuilder.build(), //
				null, //
				null, //
				dnsResolver, //
				connTimeToLive, //
				connTimeToLiveUnit != null ? connTimeToLiveUnit : TimeUnit.MILLISECONDS);

		if (socketConfig != null) {
			connectionManager.applySocketConfig(socketConfig);
		}

		if (connectionConfig != null) {
			connectionManager.applyConnectionConfig(connectionConfig);
		}

		// Example: with http.keepAlive and http.maxConnections unset, the defaults "true" and "5"
		// give 5 per route and 10 in total; a non-numeric value throws NumberFormatException.
		if (this.useSystemProperties) {
			int i = 0;
			String s = System.getProperty("http.keepAlive", "true");
			if ("true".equalsIgnoreCase(s)) {
				s = System.getProperty("http.maxConnections", "5");
				i = Integer.parseInt(s);
				connectionManager.setDefaultMaxPerRoute(i);
				connectionManager.setMaxTotal(2 * i);
			}
		}

		// Applied after the system properties so explicit limits win, e.g. maxConnTotal 50
		// replaces the total of 10.
		if (this.maxConnTotal > 0) {
			connectionManager.setMaxTotal(this.maxConnTotal);
		}

		if (this.maxConnPerRoute > 0) {
			connectionManager.setDefaultMaxPerRoute(this.maxConnPerRoute);
		}
		// Replaces any connection manager already set on the builder.
		builder.setConnectionManager(connectionManager);

		return connectionManager;
	}

	/**
	 * Splits on commas with any surrounding spaces, e.g. "TLSv1.2 , TLSv1.3" gives two entries;
	 * blank or null input gives null.
	 */
	private static String[] split(final String s) {
		if (TextUtils.isBlank(s)) {
			return null;
		}
		return s.split(" *, *");
	}

	private HttpClientBuilder getBuilder() {
		return builder;
	}
}
