/*
 * Contract for a fetch session that owns a lazily created HTTP client and web client. It also
 * covers proxy, timeout, SSL and cache settings, request helpers that return response text, and
 * entity and shutdown helpers; FetchWebContext implements it.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.BrowserVersion;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

public interface IContext<T> {
	String getIp();

	Integer getPort();

	CloseableHttpClient getHttpClient();

	/**
	 * In FetchWebContext, passing false returns the current client without creating one.
	 */
	CloseableHttpClient getHttpClient(boolean check);

	CloseableHttpClient getHttpClient(CookieStore cookieStore);

	void setHttpClient(FetchHttpClient httpClient);

	FetchWebClient getFetchWebClient();

	FetchWebClient getFetchWebClient(boolean check);

	FetchWebClient getFetchWebClient(BrowserVersion browserVersion);

	void setFetchWebClient(FetchWebClient webClient);

	Integer getConnectionRequestTimeout();

	void setConnectionRequestTimeout(Integer connectionRequestTimeout);

	Integer getConnectTimeout();

	void setConnectTimeout(Integer connectTimeout);

	Integer getSocketTimeout();

	void setSocketTimeout(Integer socketTimeout);

	void setIp(String ip);

	void setUpdateCache(boolean updateCache);

	void setSSL(boolean ssl);

	void setPort(Integer port);

	String doGet(String url) throws ParseException, IOException;

	String doPost(String url) throws ParseException, IOException;

	String doHttp(HttpRequestBase method) throws ParseException, IOException;

	boolean closeHttpClient() throws IOException;

	boolean asynCloseWebAllWindows() throws IOException;

	void consume(HttpEntity entity);

	/**
	 * In FetchWebContext, these return null once asynAllConsume has run, without reading the
	 * entity.
	 */
	String httpEntityToString(HttpEntity entity) throws IOException;

	String httpEntityToString(HttpEntity entity, Charset charset) throws IOException;

	String httpEntityToString(HttpEntity entity, String charset) throws IOException;

	/**
	 * In FetchWebContext, this stops later entity reads and consumes entities already read that
	 * are still referenced elsewhere.
	 */
	void asynAllConsume();

}
