/*
 * Builds Apache HttpClient instances and wraps each one in a FetchHttpClient2 that carries the
 * owning FetchWebClient and two RequestConfig builders. Configuration goes through the inherited
 * HttpClientBuilder setters. build then records every raw inner client in a set that package code
 * reads through getClients. readInheritedFields uses reflection to copy HttpClientBuilder's
 * private settings into protected fields of the same names, so it reflects only what was set
 * before it is called.
 */
package com.gargoylesoftware.htmlunit.fetch;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpRequestExecutor;

public class FetchClientBuilder extends HttpClientBuilder {

	protected LayeredConnectionSocketFactory sslSocketFactory = null;
	protected SocketConfig defaultSocketConfig = null;
	protected ConnectionConfig defaultConnectionConfig = null;
	protected boolean systemProperties;
	protected int maxConnTotal;
	protected int maxConnPerRoute;
	protected HostnameVerifier hostnameVerifier = null;
	protected SSLContext sslContext = null;
	protected PublicSuffixMatcher publicSuffixMatcher = null;
	protected HttpRequestExecutor requestExec =null;
	// DnsResolver
	protected DnsResolver dnsResolver = null;
	protected long connTimeToLive = 0;
	protected TimeUnit connTimeToLiveTimeUnit = null;

	
	/**
	 * These two request-config builders are passed unchanged to every FetchHttpClient2 that build
	 * makes, so set them before calling build.
	 */
	RequestConfig.Builder requestBuilder  = null;
	RequestConfig.Builder localRequestBuilder = null;
	

	FetchWebClient webClient = null;
	
	/**
	 * webClient may be null, in which case build runs without taking any lock.
	 */
	FetchClientBuilder(FetchWebClient webClient) {
		super();
		this.webClient = webClient;
	}

	@Override
	public CloseableHttpClient build() {
		// The library builds the real client from the inherited settings. The caller gets a
		// wrapper around it, while the inner client goes into clients.
		CloseableHttpClient before = super.build();
		if (webClient != null) {
			FetchHttpClient2  fetchHttpClient;
			// When a web client is present, creating the wrapper and inserting into the set both
			// happen while holding webClient.lock_, so they are serialized with any other code
			// that holds that lock.
			synchronized (webClient.lock_) {
				fetchHttpClient = new FetchHttpClient2(before, this.webClient,this.requestBuilder,this.localRequestBuilder);
				clients.add(before);
			}
			return fetchHttpClient;
		}

		FetchHttpClient2  fetchHttpClient = new FetchHttpClient2(before, this.webClient,this.requestBuilder,this.localRequestBuilder);
		clients.add(before);
		
		return fetchHttpClient;
	}

	/**
	 * Holds every inner client produced by build. getClients hands this same set to package code
	 * rather than a copy.
	 */
	private Set<CloseableHttpClient> clients = new HashSet<CloseableHttpClient>();

	Set<CloseableHttpClient> getClients() {
		return clients;
	}

	RequestConfig.Builder getRequestBuilder() {
		return requestBuilder;
	}

	public RequestConfig.Builder getLocalRequestBuilder() {
		return localRequestBuilder;
	}

	public void setLocalRequestBuilder(RequestConfig.Builder localRequestBuilder) {
		this.localRequestBuilder = localRequestBuilder;
	}

	/**
	 * Sets requestBuilder, not localRequestBuilder, whatever the parameter is called.
	 */
	void setRequestBuilder(RequestConfig.Builder localRequestBuilder) {
		this.requestBuilder = localRequestBuilder;
		
	}

	
	/**
	 * Call this after configuring the builder. Each field gets the current value of the superclass
	 * field with the same name, or null where the helper reports that field as unreadable.
	 */
	void readInheritedFields() {
		this.sslSocketFactory =  (LayeredConnectionSocketFactory)this.readPrivateField(this, "sslSocketFactory");
		this.defaultSocketConfig = (SocketConfig)this.readPrivateField(this, "defaultSocketConfig");
		this.defaultConnectionConfig = (ConnectionConfig)this.readPrivateField(this, "defaultConnectionConfig");
		this.systemProperties = (Boolean)this.readPrivateField(this, "systemProperties");
		this.maxConnTotal= (Integer)this.readPrivateField(this, "maxConnTotal");
		this.maxConnPerRoute = (Integer)this.readPrivateField(this, "maxConnPerRoute");
		this.hostnameVerifier = (HostnameVerifier)this.readPrivateField(this, "hostnameVerifier");
		this.sslContext = (SSLContext)this.readPrivateField(this, "sslContext");
		this.publicSuffixMatcher = (PublicSuffixMatcher)this.readPrivateField(this, "publicSuffixMatcher");
		this.requestExec = (HttpRequestExecutor)this.readPrivateField(this, "requestExec") ;
		this.dnsResolver = (DnsResolver)this.readPrivateField(this, "dnsResolver");
		this.connTimeToLive = (Long)this.readPrivateField(this, "connTimeToLive");
		this.connTimeToLiveTimeUnit = (TimeUnit)this.readPrivateField(this, "connTimeToLiveTimeUnit");
	}
	
	// reads a private field of HttpClientBuilder by name; a Label value marks a field that could not be read
	private Object readPrivateField(FetchClientBuilder builder, String fieldName) {
		Object val = com.framework.utils.ClassUtils.readSuperPrivateField(builder, fieldName);
		if (val instanceof Label) return null;
		return val;
	}

	

}
