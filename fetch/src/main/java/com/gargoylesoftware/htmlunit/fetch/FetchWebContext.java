/*
 * Per-session fetch context that lazily creates and holds one Apache HttpClient and one
 * FetchWebClient, both configured from the proxy, timeout, SSL and URL settings stored here.
 * Settings are read only when a client is built, so they must be set before the first
 * getHttpClient, doHttp or getFetchWebClient call, or after closeHttpClient clears the HTTP
 * client. doGet and doPost funnel into doHttp, which returns the body as text. Every body read is
 * tracked weakly so asynAllConsume can stop further reads and consume whatever is outstanding. The
 * this monitor guards client creation in doHttp, entity tracking and shutdown.
 */
package com.gargoylesoftware.htmlunit.fetch;

import app.http.client.ConnectionResources;
import app.http.client.HttpClientConfigurer;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.background.FetchBackgroundJavaScriptFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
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

public class FetchWebContext<HtmlClass> implements IContext<HtmlClass> {

	private String ip;
	private Integer port;

	public FetchHttpClient httpClient;

	public FetchWebClient webClient;

	/**
	 * Timeouts are in milliseconds and go to both the RequestConfig and the web client. With the
	 * defaults, the web client's overall timeout becomes 100 + 3000 = 3100.
	 */
	private Integer connectionRequestTimeout = 4000;
	private Integer connectTimeout = 100;
	private Integer socketTimeout = 3000;

	/**
	 * When true, initHttpClient builds an SSLContext and tells HttpClientConfigurer to set up SSL.
	 */
	private boolean ssl = true;

	/**
	 * These stay null until first set; url2url, getSkipUrls and configureWebClient create them or
	 * forward them to the web client.
	 */
	private Set<String> skipUrls = null;
	private String loadImgPattern = null;
	private Map<String,String> replaceUrls = null;
	private boolean updateCache = false;
	
	/**
	 * Cleared for good by asynAllConsume. While it is false, every httpEntityToString overload
	 * returns null without reading anything.
	 */
	private boolean entitiesAccepted = true; 
	/**
	 * Every entity read through httpEntityToString is kept here, while something else still holds
	 * it, so asynAllConsume can release them all later.
	 */
	private transient Set<HttpEntity> entities = Collections.newSetFromMap(new WeakHashMap<HttpEntity, Boolean>());
	
	protected Log logger = LogFactory.getLog(getClass());
	
	 /**
	  * Registered under the name crawlSpec below. initHttpClient selects that name in its
	  * RequestConfig, so requests through the HTTP client use the cookie spec this provider
	  * creates.
	  */
	 static CookieSpecProvider crawlSpecProvider = new CookieSpecProvider() {
         @Override
         public CookieSpec create(final HttpContext context) {
             return new BrowserCompatSpecWrapper(this);
         }
	 };

	 static Registry<CookieSpecProvider> cookieSpecRegistry = RegistryBuilder.<CookieSpecProvider>create()
				.register(CookieSpecs.BEST_MATCH, new BestMatchSpecFactory())
				.register(CookieSpecs.BROWSER_COMPATIBILITY, new BrowserCompatSpecFactory())
				.register("crawlSpec", crawlSpecProvider)
				.build();
		
	public void loadImg(String accept_img_pattern) {
		this.loadImgPattern = accept_img_pattern;
	}
	
	/**
	 * Maps transformUrl to destUrl. The first call creates the map and passes it to any existing
	 * webClient, and a webClient created later receives it in configureWebClient. Calling again
	 * with the same key replaces its target.
	 */
	public void url2url(String transformUrl,String destUrl) {
		if (this.replaceUrls==null) {
			this.replaceUrls = new HashMap<String,String>();
			if (this.webClient!=null)
				this.webClient.setReplaceUrls(this.replaceUrls);
		}
		this.replaceUrls.put(transformUrl, destUrl);
			
	}
	
	/**
	 * Creates the set on first access under the this lock, checking twice so that concurrent first
	 * callers get a single set. The returned set is the field itself, so additions go into what
	 * configureWebClient later passes on.
	 */
	public Set<String> getSkipUrls() {
		if (this.skipUrls==null) {
			synchronized(this) {
				if (this.skipUrls==null) {
					this.skipUrls = new HashSet<String>();
				}
			}
		}
		return this.skipUrls;
	}

	public void setSkipUrls(Set<String> skipUrls) {
		this.skipUrls = skipUrls;
	}

	public void setReplaceUrls(Map<String, String> replaceUrls) {
		this.replaceUrls = replaceUrls;
	}

	public FetchWebContext() {
		super();
		FetchBackgroundJavaScriptFactory.initFactory();
	}

	
	public FetchWebContext(String ip, Integer port) {
		super();
		this.ip = ip;
		this.port = port;
		FetchBackgroundJavaScriptFactory.initFactory();
	}

	
	/**
	 * 代理ip地址
	 */
	@Override
	public String getIp() {
		return ip;
	}

	@Override
	public Integer getPort() {
		return port;
	}

	boolean isUpdateCache() {
		return updateCache;
	}

	@Override
	public void setUpdateCache(boolean updateCache) {
		this.updateCache = updateCache;
	}

	/**
	 * 获取httpClient,没有则新建
	 */
	@Override
	public CloseableHttpClient getHttpClient() {
		return getHttpClient(true);
	}
	/**
	 * When check is false, returns whatever client is held, possibly null, without building one.
	 */
	@Override
	public CloseableHttpClient getHttpClient(boolean check) {
		if (!check) return this.httpClient;
		return getHttpClient(null);
	}
	
	/**
	 * The cookie store only matters when this call builds the client. If a client already exists
	 * it is returned unchanged and the store is ignored.
	 */
	@Override
	public CloseableHttpClient getHttpClient(CookieStore cookieStore) {
		if (this.httpClient == null) {
			this.initHttpClient(cookieStore);
		}
		return this.httpClient;
	}
	@Override
	public void setHttpClient(FetchHttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	/**
	 * 获取webClient,没有则新建，用的js模拟浏览器,ip 设置代理
	 */
	@Override
	public FetchWebClient getFetchWebClient() {
		return getFetchWebClient(true);
	}
	@Override
	public FetchWebClient getFetchWebClient(boolean check) {
		// When check is false, returns the current web client, possibly null; otherwise a Chrome
		// client is built on first use.
		if (!check)
			return webClient;
		if (this.webClient == null) {
			this.initDefaultWebClient();
		}
		return this.webClient;
	}

	
	/**
	 * 获取webClient,如果没有则新建
	 */
	@Override
	public FetchWebClient getFetchWebClient(BrowserVersion browserVersion) {
		// browserVersion is used only when no web client exists yet.
		if (this.webClient == null) {
			this.initWebClient(browserVersion);
		}
		return this.webClient;
	}
	
	@Override
	public void setFetchWebClient(FetchWebClient webClient) {
		this.webClient = webClient;
	}
	
	@Override
	public Integer getConnectionRequestTimeout() {
		return connectionRequestTimeout;
	}
	@Override
	public void setConnectionRequestTimeout(Integer connectionRequestTimeout) {
		this.connectionRequestTimeout = connectionRequestTimeout;
	}
	@Override
	public Integer getConnectTimeout() {
		return connectTimeout;
	}
	@Override
	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	@Override
	public Integer getSocketTimeout() {
		return socketTimeout;
	}
	@Override
	public void setSocketTimeout(Integer socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**
	 * 设置代理ip地址
	 */
	@Override
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**设置代理端口 
	 */
	@Override
	public void setPort(Integer port) {
		this.port = port;
	}
	
	/**
	 * Sends a GET with a JSON content type through doHttp and returns its body, or its status code
	 * as text. doPost does the same with a POST that has no body.
	 */
	@Override
	public String doGet(String uri)   throws ParseException,  IOException{
		// 创建http GET请求 支持json格式
        HttpGet httpGet = new HttpGet(uri);
        httpGet.setHeader("Content-Type","application/json;charset=utf-8");
        return this.doHttp(httpGet);
	}
	
	
	@Override
	public String doPost(String uri)   throws ParseException,  IOException{
		HttpPost httpPost = new HttpPost(uri);
        httpPost.setHeader("Content-Type","application/json;charset=utf-8");
        return this.doHttp(httpPost);
	}
	
	/**
	 *  以CHROME新建默认的WebClient
	 */
	private void initDefaultWebClient() {
		this.webClient = new FetchWebClient(BrowserVersion.CHROME);
		this.configureWebClient();
	}
	
	/**
	 * 默认httpClient
	 */
	private void initDefaultHttpClient() {
		this.initHttpClient(null);
	}

	private void initWebClient(BrowserVersion browserVersion) {
		this.webClient = new FetchWebClient(browserVersion);
		this.configureWebClient();
	}
	
	
	/**
	 * Applies this context's stored settings to a newly created webClient. Both web client
	 * factories call it, so any setting changed afterwards does not reach that client.
	 */
	private void configureWebClient() {		
		LoggingJavaScriptEngine jsEngine = new LoggingJavaScriptEngine(this.webClient);
		if (this.replaceUrls!=null)
			this.webClient.setReplaceUrls(this.replaceUrls);
		
		if (StringUtils.isNotEmpty(this.loadImgPattern))
			this.webClient.setLoadImg(this.loadImgPattern);
		
		if (CollectionUtils.isNotEmpty(this.skipUrls)) {
			this.webClient.setSkipUrlIdent(this.skipUrls);
		}
		
		this.webClient.setJavaScriptEngine(jsEngine);
		this.webClient.getOptions().setJavaScriptEnabled(true);
		this.webClient.getOptions().setCssEnabled(false);
		this.webClient.setJavaScriptTimeout(1000*60);
		
		this.webClient.getOptions().setAppletEnabled(true);
		
	    this.webClient.getOptions().setThrowExceptionOnScriptError(false);
		
		this.webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
		
		this.webClient.getOptions().setActiveXNative(true);
		
		// Unboxes both Integer timeouts, so neither may be null at this point.
		this.webClient.getOptions().setTimeout(this.connectTimeout+this.socketTimeout);
		
		this.webClient.getCookieManager().setCookiesEnabled(true);
		this.webClient.setConnectTimeout(this.connectTimeout);
		this.webClient.setSockTimeout(this.socketTimeout);
		
		this.webClient.setUpdateCache(this.updateCache);
		
		// A proxy is set only when ip is non-empty and port is neither null nor zero;
		// NumberUtil.isZero covers both cases, so for example port 0 means no proxy.
		if (!StringUtils.isEmpty(this.ip)&&!NumberUtil.isZero(this.port)) {
			this.webClient.getOptions().setProxyConfig(new ProxyConfig(ip, port));
		}
		
		// Installed last, the web connection gets the same connect and socket timeouts as the web
		// client.
		FetchWebConnection webConnection = new FetchWebConnection(this.webClient,this.connectTimeout,this.socketTimeout);
		this.webClient.setWebConnection(webConnection);
	}
	
	 /**
	  * Builds the raw client from HttpClientBuilder and wraps it in a FetchHttpClient. The
	  * wrapper's RequestConfig carries the crawlSpec cookie spec, the three timeouts and an
	  * optional HTTP proxy, and the wrapper also receives the ConnectionResources passed to
	  * HttpClientConfigurer.
	  */
	 private void initHttpClient(CookieStore cookieStore) {
			SSLContext sslContext = null;
			Long start_ = null;
			
			start_ = System.currentTimeMillis();	
		 
			
			 HttpClientBuilder hBuilder = HttpClientBuilder.create();
			  hBuilder.setDefaultRequestConfig(null);
			if (this.ssl) {
				// If the default SSLContext cannot be built, the failure is logged and the context
				// stays null, so the client is still built.
				try {
					sslContext = new SSLContextBuilder()
									.build();
					
				} catch (Exception e) {
					logger.error(e);
					sslContext =null;
				}
			}
			hBuilder.setSSLContext(sslContext);
			ConnectionResources  resources = new ConnectionResources();

			// Runs after setSSLContext and before build, because it configures this same builder.
			HttpClientConfigurer.configure(hBuilder, resources, this.ssl);
			hBuilder.setDefaultCookieSpecRegistry(cookieSpecRegistry);
			CloseableHttpClient closeableHttpClient = null;
			// A null store leaves the library's default cookie store in place.
			if (cookieStore == null) {
				closeableHttpClient = hBuilder.build();
			} else {
				closeableHttpClient = hBuilder.setDefaultCookieStore(cookieStore).build();
			}
			
			RequestConfig requestConfig = null;
			RequestConfig.Builder builder = RequestConfig.custom().setCookieSpec("crawlSpec")
					.setConnectionRequestTimeout(
							FetchWebContext.this.connectionRequestTimeout)
					.setConnectTimeout(FetchWebContext.this.connectTimeout)
					.setSocketTimeout(this.socketTimeout);
			
			// Uses the same proxy rule as configureWebClient; the proxy host always uses the http
			// scheme.
			if (!StringUtils.isEmpty(this.ip)&&!NumberUtil.isZero(this.port)) {
				requestConfig = builder.setProxy(
						new HttpHost(this.ip, this.port,
								"http")).build();
			} else {
				requestConfig = builder.build();
			}
			this.httpClient = new FetchHttpClient(closeableHttpClient,requestConfig);
			// Attaches the resources configured above to the new client.
			this.httpClient.initCloseabes(resources);

	    }
	 
	/** httpClient发送请求并得到响应 
	 */
	@Override
	public String doHttp(HttpRequestBase method)   throws ParseException, IOException  {
		// Lazily builds the HTTP client with no cookie store; the lock stops two first callers
		// from each building one.
		synchronized (this) {
			if (this.httpClient==null) {
				this.initDefaultHttpClient();
			}
		}
		String result = null;
		    // The response is not closed here; its entity is read, or consumed once asynAllConsume has run.
		    HttpResponse response = this.httpClient.execute(method);
			// The body is decoded as UTF-8. When there is no entity, the status code is returned
			// as text instead, so a status of 204 gives "204".
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				result = this.httpEntityToString(entity,"UTF-8");
				// A null result means asynAllConsume has already run, so the unread entity is
				// consumed here instead.
				if (result == null) this.consume(entity);
			} else {
				StringBuilder sb = new StringBuilder();
				result = sb.append(response.getStatusLine().getStatusCode()).toString();
			}
		return result;
	}
	
	/**
	 * Closes and drops the HTTP client, returning false if none existed. A later doHttp or
	 * getHttpClient builds a fresh one from the current settings.
	 */
	@Override
	public boolean closeHttpClient() throws IOException {
		if (this.httpClient==null) return false;
		this.httpClient.close();
		this.httpClient = null;
		return true;
	}
	
	/**
	 * Returns false when no web client was ever created or set; otherwise hands the window closing
	 * to it.
	 */
	@Override
	public boolean asynCloseWebAllWindows() throws IOException {
		if (this.webClient==null) return false;
		this.webClient.asynCloseAllWindows();
		return true;
	}
	

	/**
	 * Drains the entity through EntityUtils, logging and swallowing any failure so callers can
	 * consume entities in a loop.
	 */
	@Override
	public void consume(HttpEntity entity)  {
		try { EntityUtils.consume(entity); } catch (Exception e) {logger.warn(e);}
	}
	
	
	@Override
	public void asynAllConsume() {
		// After this no more entities are accepted, and readers get null.
		synchronized (this) {
			entitiesAccepted = false;
			// Only entities still referenced elsewhere remain in the weak set. Each one is
			// consumed, and a failure on one does not stop the rest.
			for (HttpEntity entity : entities)
				this.consume(entity);
		}
	}
	
	@Override
	public String  httpEntityToString(HttpEntity entity)  throws  IOException{
		try {
			// The whole read happens under the this lock, so asynAllConsume waits for any read in
			// progress and cannot consume an entity halfway through a read.
			synchronized (this) {
				if (!entitiesAccepted)
					return null;
				this.trackEntity(entity);
				return EntityUtils.toString(entity);
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	@Override
	public String  httpEntityToString(HttpEntity entity,Charset charset)  throws  IOException{
		try {
			synchronized (this) {
				if (!entitiesAccepted)
					return null;
				this.trackEntity(entity);
				return EntityUtils.toString(entity,charset);
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	@Override
	public String  httpEntityToString(HttpEntity entity,String charset)  throws  IOException{
		try {
			synchronized (this) {
				if (!entitiesAccepted)
					return null;
				this.trackEntity(entity);
				return EntityUtils.toString(entity,charset);
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	
	/**
	 * The set is weak-keyed, so tracking an entity does not on its own keep it reachable.
	 */
	private void trackEntity(HttpEntity entity) {
		entities.add(entity);
	}
	
	
	public boolean isSSL() {
		return ssl;
	}

	/**
	 * Read only by initHttpClient, so it affects the next HTTP client built, not the current one.
	 */
	@Override
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

}
