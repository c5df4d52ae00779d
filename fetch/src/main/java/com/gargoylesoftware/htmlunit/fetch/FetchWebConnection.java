package com.gargoylesoftware.htmlunit.fetch;

import com.framework.utils.ClassUtils;
import com.gargoylesoftware.htmlunit.HttpWebConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The web connection of a FetchWebClient. Its HTTP clients come from FetchClientBuilders, so each
 * request passes through FetchHttpClient2 (the web client's URL rules, skipped URLs, filter URLs
 * and watch thread). The builders are kept so that asynCloseAllWindows can close every client
 * they made.
 */
public class FetchWebConnection extends HttpWebConnection {

	FetchWebClient webClient = null;
	Integer connectTimeout;
	Integer socketTimeout;

	/**
	 * One builder per thread that used this connection (HttpWebConnection keeps a builder per thread).
	 */
	private List<FetchClientBuilder> clientBuilders = new CopyOnWriteArrayList<FetchClientBuilder>();

	public FetchWebConnection(FetchWebClient webClient, Integer connectTimeout, Integer socketTimeout) {
		super(webClient);
		this.webClient = webClient;
		this.connectTimeout = connectTimeout;
		this.socketTimeout = socketTimeout;
	}

	/**
	 * HtmlUnit's own builder is made first, so that it configures the https scheme, the redirect
	 * strategy and the timeouts from the web client's options; its settings are then moved onto a
	 * FetchClientBuilder, with this connection's connect and socket timeouts.
	 */
	@Override
	protected HttpClientBuilder createHttpClientBuilder() {
		HttpClientBuilder defaults = super.createHttpClientBuilder();
		FetchClientBuilder builder = new FetchClientBuilder(webClient);
		builder.setRedirectStrategy((RedirectStrategy) ClassUtils.readPrivateField(defaults, "redirectStrategy"));
		builder.setSSLSocketFactory((LayeredConnectionSocketFactory) ClassUtils.readPrivateField(defaults, "sslSocketFactory"));
		builder.setDefaultSocketConfig((SocketConfig) ClassUtils.readPrivateField(defaults, "defaultSocketConfig"));
		RequestConfig.Builder requestBuilder = RequestConfig.copy((RequestConfig) ClassUtils.readPrivateField(defaults, "defaultRequestConfig"))
				.setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout);
		builder.setRequestBuilder(requestBuilder);
		builder.setDefaultRequestConfig(requestBuilder.build());
		builder.setMaxConnPerRoute(6);
		builder.setConnectionManagerShared(true);
		// HtmlUnit builds its connection pool from the fields that the builder's own class
		// declares, which FetchClientBuilder fills from these settings.
		builder.readInheritedFields();
		clientBuilders.add(builder);
		return builder;
	}

	/**
	 * The builders this connection made; each one's getClients() are the clients it built.
	 */
	List<FetchClientBuilder> getClientBuilders() {
		return clientBuilders;
	}
}
