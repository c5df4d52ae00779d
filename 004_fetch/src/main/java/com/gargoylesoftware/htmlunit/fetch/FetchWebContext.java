package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.javascript.JavaScriptEngine;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Lazily builds and owns one HtmlUnit client and one Apache HTTP client, both sharing the proxy
 * and timeout settings held here.
 */
public class FetchWebContext<HtmlClass> implements IContext<HtmlClass>
{ 
	private boolean active = true;

	public String getIp()
	{
		return ip;
	}

	public Integer getPort()
	{
		return port;
	}

	public CloseableHttpClient getHttpClient()
	{
		return getHttpClient(null);
	}
	
	/**
	 * The cookie store is used only when the first call builds the client; later calls return the
	 * existing client and ignore it.
	 */
	public CloseableHttpClient getHttpClient(CookieStore cookieStore)
	{ 
		if (httpClient == null)
		{
			initHttpClient(cookieStore);
		}
		return httpClient;
	}

	public void setHttpClient(FetchHttpClient httpClient)
	{
		this.httpClient = httpClient;
	}

	/**
	 * The first call fixes the browser version at CHROME; the overload taking a version has no
	 * effect once a client exists.
	 */
	public FetchWebClient getFetchWebClient()
	{
		if (webClient == null)
		{
			initWebClient();
		}
		return webClient;
	}

	public FetchWebClient getFetchWebClient(BrowserVersion ver)
	{
		if (webClient == null)
		{
			initWebClient(ver);
		}
		return webClient;
	}

	public void setFetchWebClient(FetchWebClient webClient)
	{
		this.webClient = webClient;
	}

	public Integer getConnectionRequestTimeout()
	{
		return connectionRequestTimeout;
	}

	public void setConnectionRequestTimeout(Integer connectionRequestTimeout)
	{
		this.connectionRequestTimeout = connectionRequestTimeout;
	}

	public Integer getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(Integer connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public Integer getSocketTimeout()
	{
		return socketTimeout;
	}

	public void setSocketTimeout(Integer socketTimeout)
	{
		this.socketTimeout = socketTimeout;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public void setPort(Integer port)
	{
		this.port = port;
	}

	private String ip;
	private Integer port;
	public FetchHttpClient httpClient;
	public FetchWebClient webClient;

	/**
	 * 从连接池中取连接的超时时间
	 */
	private Integer connectionRequestTimeout = 3000;
	/**
	 * 连接超时
	 */
	private Integer connectTimeout = 1000;
	/**
	 * 传输超时
	 */
	private Integer socketTimeout = 1000;
 
	public FetchWebContext()
	{
		super();
	}

	public FetchWebContext(String ip, Integer port)
	{
		super();
		this.ip = ip;
		this.port = port;
	}

	public String doGet(String url) throws ParseException, IOException
	{ 
		HttpRequestBase httpRequestBase = new HttpGet(url);
		// The header is also set on a GET, which has no body.
		httpRequestBase.setHeader("Content-Type", "application/json;charset=utf-8");
		return doHttp(httpRequestBase);
	}
	
	public String doPost(String url) throws ParseException, IOException
	{
		HttpPost httpRequestBase = new HttpPost(url);
		httpRequestBase.setHeader("Content-Type", "application/json;charset=utf-8");
		return doHttp(httpRequestBase); 
	}

	private void initWebClient()
	{ 
		webClient = new FetchWebClient(BrowserVersion.CHROME); 
		configureWebClient();
	}

	private void initDefaultHttpClient()
	{ 
		initHttpClient((CookieStore)null); 
	}
 
	private void initWebClient(BrowserVersion ver)
	{ 
		webClient = new FetchWebClient(ver); 
		configureWebClient();
	}

	private void configureWebClient()
	{
		JavaScriptEngine jsEngine = new JavaScriptEngine(webClient);
		webClient.setJavaScriptEngine(jsEngine);
		webClient.getOptions().setJavaScriptEnabled(true);
		webClient.getOptions().setCssEnabled(false);
		webClient.setJavaScriptTimeout(65000l);
		webClient.getOptions().setAppletEnabled(true);
		webClient.getOptions().setThrowExceptionOnScriptError(false);
		webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
		webClient.getOptions().setActiveXNative(true);
		// The overall timeout is the sum of both, 1000 + 1000 = 2000 ms with the defaults.
		webClient.getOptions().setTimeout(connectTimeout + socketTimeout);
		webClient.getCookieManager().setCookiesEnabled(true);
		webClient.setConnectTimeout(connectTimeout);
		webClient.setSockTimeout(socketTimeout);

		// A proxy is set only when both ip is non-empty and port is nonzero.
		if (!StringUtils.isEmpty(ip) && !n.isZero(port))
		{ 
			webClient.getOptions().setProxyConfig(new ProxyConfig(ip, port));
		} 

		// A custom connection is installed so asynCloseAllWindows can find and close the
		// underlying HTTP clients.
		e connection= new e(webClient,
				connectTimeout, socketTimeout);
		
		webClient.setWebConnection(connection);
	} 
	
	private void initHttpClient(CookieStore cookieStore)
	{
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();   
        httpClientBuilder.setDefaultRequestConfig(null);  
        SSLContext sslcontext = null;
		try
		{
			// default trust store of the JVM
			sslcontext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null).build();
		} catch (KeyManagementException e1)
		{
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1)
		{ 
			e1.printStackTrace();
		} catch (KeyStoreException e1)
		{ 
			e1.printStackTrace();
		} 
        httpClientBuilder.setSSLContext(sslcontext);
        final com.gargoylesoftware.htmlunit.fetch.a.d closeables = new com.gargoylesoftware.htmlunit.fetch.a.d();
        com.gargoylesoftware.htmlunit.fetch.a.m.initHttpClientBuilder(httpClientBuilder, closeables);
        httpClientBuilder.setDefaultCookieSpecRegistry(cookieSpecRegistry);
        CloseableHttpClient httpClient = cookieStore == null? httpClientBuilder.build():
        	httpClientBuilder.setDefaultCookieStore(cookieStore).build();
		// crawlSpec must match the name registered in cookieSpecRegistry below.
		final RequestConfig.Builder builder = RequestConfig.custom().setCookieSpec("crawlSpec")
				.setConnectionRequestTimeout(this.connectionRequestTimeout)
				.setConnectTimeout(this.connectTimeout).setSocketTimeout(this.socketTimeout);
		RequestConfig config = null;
		if (!StringUtils.isEmpty(ip) && !n.isZero(port))
		{ 
			final HttpHost proxy = new HttpHost(ip, port, "http");
			config = builder.setProxy(proxy).build();
		} else
		{ 
			config = builder.build();
		}

		this.httpClient = new FetchHttpClient(httpClient, config);
		this.httpClient.initCloseabes(closeables);
	}

	static CookieSpecProvider cookieSpecProvider = new CookieSpecProvider()
	{
		@Override
		public CookieSpec create(final HttpContext context)
		{
			return new j(
					this);
		}
	};
	static Registry<CookieSpecProvider> cookieSpecRegistry = RegistryBuilder.<CookieSpecProvider> create()
			.register("best-match", new BestMatchSpecFactory())
			.register("compatibility", new BrowserCompatSpecFactory())
			.register("crawlSpec", cookieSpecProvider).build();


	public String doHttp(HttpRequestBase httpRequestBase) throws ParseException, IOException
	{
		String doRet;

		if (httpClient == null)
		{
			initDefaultHttpClient();
		}
		
		HttpResponse response = httpClient.execute(httpRequestBase);
		 
		HttpEntity entity = response.getEntity();

		if (entity != null)
		{
			// When a response has no entity, the status code is returned as text, so callers
			// cannot tell a body from a bare code.
			doRet = EntityUtils.toString(entity, "UTF-8");
		} else
		{
			doRet = String.valueOf(response.getStatusLine().getStatusCode());
		}

		return doRet;
	}

	public boolean closeHttpClient() throws IOException
	{
		if(httpClient == null) return false;
		httpClient.close();
		return true;
	}
	
	public boolean asynCloseWebAllWindows() throws IOException {
		if(webClient == null) return false;
		webClient.asynCloseAllWindows();
		return true;
	}
 
	@Override
	public void consume(HttpEntity httpEntity)
	{
		try
		{
			EntityUtils.consume(httpEntity);
		} catch (Exception e)
		{ 
			logger.warn(e);
		}
	}

	@Override
	public void asynAllConsume()
	{
		synchronized (this)
		{
			// Cleared under the same lock as the reads, so no entity is read or added after this
			// point.
			active = false;
			for(HttpEntity entity : entities)
			{
				consume(entity);
			} 
		}
	}

	/**
	 * Every read entity is kept so asynAllConsume can drain them; the set is never cleared.
	 */
	private transient Set<HttpEntity> entities = new HashSet<HttpEntity>();
	public String httpEntityToString(HttpEntity httpEntity) throws IOException
	{
		String doRet;
		try
		{
			synchronized (this)
			{
				// After asynAllConsume this returns null instead of reading.
				if(!active) return null;
				addEntity(httpEntity);
				doRet = EntityUtils.toString(httpEntity);
			}
		} catch (IOException e)
		{
			throw e;
		} 
		return doRet;
	}

	private void addEntity(HttpEntity httpEntity) {
		entities.add(httpEntity);
	}
 
	protected Log logger = LogFactory.getLog(getClass()); 
	
	public String httpEntityToString(HttpEntity httpEntity, Charset charset) throws IOException {
		String doRet;
		try
		{
			synchronized (this)
			{
				if(!active) return null;
				addEntity(httpEntity);
				doRet = EntityUtils.toString(httpEntity, charset);
			}
		} catch (IOException e)
		{ 
			throw e;
		} 
		return doRet;
	} 

	public String httpEntityToString(HttpEntity httpEntity, String charsetName)
			throws IOException {
		String doRet;
		try
		{
			synchronized (this)
			{
				if(!active) return null;
				addEntity(httpEntity);
				doRet = EntityUtils.toString(httpEntity, charsetName);
			} 
		} catch (IOException e)
		{
			throw e;
		} 
		return doRet;
	}
	
}
