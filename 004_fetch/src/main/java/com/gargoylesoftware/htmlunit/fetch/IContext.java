package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.BrowserVersion;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The contract shared by fetch contexts: lazy HTTP and HtmlUnit clients, shared proxy and timeout
 * settings, and entity reads that stop after asynAllConsume.
 */
public interface IContext<HtmlClass>
{
	public String getIp();
	
	public Integer getPort();
	
	public CloseableHttpClient getHttpClient();
	
	/**
	 * The cookie store applies only if this call creates the client.
	 */
	public CloseableHttpClient getHttpClient(CookieStore cookieStore);

	public void setHttpClient(FetchHttpClient httpClient);
	public FetchWebClient getFetchWebClient();
	public FetchWebClient getFetchWebClient(BrowserVersion ver);

	public void setFetchWebClient(FetchWebClient webClient);

	public Integer getConnectionRequestTimeout();

	public void setConnectionRequestTimeout(Integer connectionRequestTimeout);

	public Integer getConnectTimeout();

	public void setConnectTimeout(Integer connectTimeout);

	public Integer getSocketTimeout();

	public void setSocketTimeout(Integer socketTimeout);

	public void setIp(String ip);

	public void setPort(Integer port);

	public String doGet(final String url) throws ParseException,IOException;
	 
	public String doPost(final String url) throws ParseException,IOException;

	/**
	 * Returns the body as text, or the status code as text when the response has no entity.
	 */
	public String doHttp(HttpRequestBase httpRequestBase)
			throws ParseException, IOException;

	public boolean closeHttpClient() throws IOException;
	public boolean asynCloseWebAllWindows() throws IOException;
	
	public void consume(final HttpEntity httpEntity);
	
	/**
	 * Returns null once asynAllConsume has run.
	 */
	public String httpEntityToString(final HttpEntity httpEntity) throws IOException;
	
	public String httpEntityToString(final HttpEntity httpEntity, final Charset charset) throws IOException;
	
	public String httpEntityToString(final HttpEntity httpEntity, final String charsetName) throws IOException;

	/**
	 * Consumes every entity read so far and refuses later reads.
	 */
	public void asynAllConsume();
}
