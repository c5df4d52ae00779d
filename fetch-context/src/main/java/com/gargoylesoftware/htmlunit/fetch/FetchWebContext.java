/*
 * Holds one session's settings and builds from them, on first use, a FetchHttpClient for plain
 * requests and a FetchWebClient for page loading. Settings are timeouts, proxy ip and port, SSL,
 * URL rules, image loading and the cache flag. They are read when a client is created; url2url is
 * the one setter that can also reach an existing web client. doGet and doPost go through doHttp,
 * which returns the body as text or the status code. Body conversion, entity tracking and
 * asynAllConsume share the instance lock, and once asynAllConsume has run no further bodies are
 * read.
 */
package com.gargoylesoftware.htmlunit.fetch;

import app.http.client.ConnectionResources;
import app.http.client.HttpClientConfigurer;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.ProxyConfig;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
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
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class FetchWebContext<HtmlClass> implements IContext<HtmlClass>{
	
	
	/**
	 * Starts true; asynAllConsume sets it false and nothing here sets it back, after which every
	 * httpEntityToString returns null.
	 */
	private boolean convertible=true;
	private	String ip;
	
	private	Integer port;
	
	public FetchHttpClient httpClient;
	
	public  FetchWebClient webClient;
	
	/**
	 * Millisecond defaults, as RequestConfig uses them: 4000 to lease a connection, 100 to
	 * connect, 3000 to read.
	 */
	private Integer connectionRequestTimeout=4000;
	
	private Integer connectTimeout=100;
	
	private Integer socketTimeout=3000;
	
	private boolean ssl=true;
	
	private Set<String> skipUrls=null;;
	
	private String loadImg=null;
	
	private Map<String,String> replaceUrls=null;
	
	private boolean updateCache=false;

	/**
	 * transient, so serialization skips it.
	 */
	private transient Set<HttpEntity> entities = Collections.newSetFromMap(new WeakHashMap<HttpEntity, Boolean>());
	
	protected Log logger = LogFactory.getLog(getClass());
	
	public void loadImg(String loadImg){
		this.loadImg=loadImg;
	}

	/**
	 * The map is created on the first call and handed to an existing web client then; a web client
	 * built later gets it in configureWebClient. Later entries go into the same map object.
	 */
	public void url2url(String key,String value){
		if(replaceUrls==null){
			replaceUrls=new HashMap<String,String>();
			if(this.webClient!=null)			
				this.webClient.setReplaceUrls(replaceUrls);
		}
			
		replaceUrls.put(key, value);
	}
	
		
	public Set<String> getSkipUrls() {
		return skipUrls;
	}

	public void setSkipUrls(Set<String> skipUrls) {
		this.skipUrls = skipUrls;
	}

	/**
	 * Does not reach an existing web client; only configureWebClient passes it on.
	 */
	public void setReplaceUrls(Map<String, String> replaceUrls) {
		this.replaceUrls = replaceUrls;
	}

	@Override
	public String getIp() {
		return ip;
	}

	@Override
	public Integer getPort() {
		return port;
	}
	
	boolean isUpdateCache(){
		return this.updateCache;
	}
	
	@Override
	public void setUpdateCache(boolean updateCache){
		this.updateCache=updateCache;
	}

	
	@Override
	public CloseableHttpClient getHttpClient() {
		return getHttpClient(true);
	}
	
	@Override
	public CloseableHttpClient getHttpClient(boolean lazy) {
		// With lazy false the field is returned as is, possibly null; otherwise a missing client
		// is built without a cookie store.
		if(lazy==false) return httpClient;
		return getHttpClient(null);
	}
	

	@Override
	public CloseableHttpClient getHttpClient(CookieStore httpCookieStore) {
		
		// The cookie store counts only when the client is built here; an existing client is
		// returned unchanged.
		if(httpClient==null){
			createHttpClient(httpCookieStore);
		}
		
		return httpClient;
	}
	
	@Override
	public void setHttpClient(FetchHttpClient httpClient){
		this.httpClient=httpClient;
	}
	
	@Override
	public FetchWebClient getFetchWebClient() {
	  return  getFetchWebClient(true);
	}
	
	@Override
	public FetchWebClient getFetchWebClient(boolean lazy) {
		if(lazy==false)return webClient;
		if(webClient==null){
			initDefaultWebClient();
		}
	return webClient;
}

	@Override
	public FetchWebClient getFetchWebClient(BrowserVersion version) {
        // The version matters only on first creation; an existing web client is returned whatever
        // version is asked for.
        if (webClient == null) {
        	this.initWebClient(version);
        }
	return webClient;
	}


	@Override
	public void setFetchWebClient(FetchWebClient webClient) {
		this.webClient=webClient;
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
	public  void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	@Override
	public Integer getSocketTimeout() {
		return socketTimeout;
	}

	@Override
	public  void setSocketTimeout(Integer socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	@Override
	public void setIp(String ip) {
		this.ip = ip;
		
	}

	@Override
	public void setPort(Integer port) {
		this.port=port;
		
	}


	public FetchWebContext(){
		com.gargoylesoftware.htmlunit.background.FetchBackgroundJavaScriptFactory.initFactory();
	}
	

	public FetchWebContext(String ip,Integer port){
		
		this.ip=ip;
		this.port=port;
		com.gargoylesoftware.htmlunit.background.FetchBackgroundJavaScriptFactory.initFactory();
	}
	
	
	@Override
	public String doGet(String url) throws ParseException, IOException{
		HttpGet httpGet = new HttpGet( url );
		// A JSON Content-Type is set in both helpers but no body is attached, so the POST is sent
		// empty.
		httpGet.setHeader("Content-Type", "application/json;charset=utf-8");
		
		return doHttp(httpGet);
				
	}

	@Override
	public String doPost(String url) throws ParseException, IOException{
		HttpPost httpPost = new HttpPost( url );
		httpPost.setHeader("Content-Type", "application/json;charset=utf-8");
		
		return doHttp(httpPost);
				
	}


	private void initDefaultWebClient(){
		
		webClient=new FetchWebClient(BrowserVersion.CHROME);  

		configureWebClient();

	}

	private void initHttpClient(){
		 createHttpClient(null);

	}
	private  void initWebClient(BrowserVersion version){
		
		webClient=new FetchWebClient(version);  

		configureWebClient();

	}

	private void configureWebClient(){
		LoggingJavaScriptEngine jsEngine= new LoggingJavaScriptEngine(webClient);
		
		if(replaceUrls!=null)
		webClient.setReplaceUrls(replaceUrls);
		
		if(StringUtils.isNotEmpty(loadImg))
			webClient.setLoadImg(loadImg);
		
		if(CollectionUtils.isNotEmpty(skipUrls))	
			webClient.setSkipUrlIdent(skipUrls);
		
		webClient.setJavaScriptEngine(jsEngine);
		
		webClient.getOptions().setJavaScriptEnabled(true);
		
		webClient.getOptions().setCssEnabled(false);
		
		// HtmlUnit counts this in milliseconds, so scripts get 60 seconds.
		webClient.setJavaScriptTimeout(60000l);
		
		webClient.getOptions().setAppletEnabled(true);
		
		webClient.getOptions().setThrowExceptionOnScriptError(false);
		
		webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

		webClient.getOptions().setActiveXNative(true);
		
		// With the defaults this is 100 + 3000 = 3100.
		webClient.getOptions().setTimeout(this.connectTimeout+this.socketTimeout);
		
		webClient.getCookieManager().setCookiesEnabled(true);
		
		webClient.setConnectTimeout(connectTimeout);
		
		webClient.setSockTimeout(socketTimeout);
		
		
		webClient.setUpdateCache(this.updateCache);
		
		// Same test as the proxy in createHttpClient: ip non-empty and NumberUtil.isZero(port)
		// false.
		if(!StringUtils.isEmpty(ip)&&!NumberUtil.isZero(port)){
			webClient.getOptions().setProxyConfig(new ProxyConfig(ip,port));
		}
		
		// Installed last, after all options, with the same connect and socket timeouts.
		FetchWebConnection webConnection = new FetchWebConnection(webClient,connectTimeout,socketTimeout);
		webClient.setWebConnection(webConnection);

	}




	private void createHttpClient(CookieStore  cookieStore) {

		 Long currentTimeNow = System.currentTimeMillis();
		HttpClientBuilder builder= HttpClientBuilder.create();
		
		// No client-wide request config; FetchHttpClient's prepare sets the config per request,
		// and only on GET and POST.
		builder.setDefaultRequestConfig(null);

		SSLContext sslContext = null;

		// With ssl true a failure to create the default SSLContext is only logged and null is
		// passed on; with ssl false null is passed directly.
		if(ssl==true){
			try {
				sslContext=SSLContexts.createDefault();
			} catch (Exception e) {
				logger.error(e);
			}

		}

		builder.setSSLContext(sslContext);
		// Passed to HttpClientConfigurer.configure with the builder and later to the
		// FetchHttpClient, so its closeClient can close it.
		ConnectionResources closeables=new ConnectionResources();
		HttpClientConfigurer.configure(builder, closeables,ssl);

		
		
		// The static registry is shared by all contexts; its crawlSpec entry is what the request
		// config below selects.
		builder.setDefaultCookieSpecRegistry(cookieSpecRegistry);
		
		// A given cookie store becomes the client default; without one the builder's own default
		// is used.
		CloseableHttpClient client =cookieStore==null? builder.build():builder.setDefaultCookieStore(cookieStore).build();

		
	       
		RequestConfig.Builder rcBuilder = RequestConfig.custom().setCookieSpec("crawlSpec").setConnectionRequestTimeout(connectionRequestTimeout).setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout);


		// Example: with ip set and port 8080, every request is routed through an HTTP proxy at
		// that ip on port 8080.
		RequestConfig config =(!StringUtils.isEmpty(ip)&&!NumberUtil.isZero(port))? rcBuilder.setProxy(new HttpHost(ip, port,"http")).build():rcBuilder.build();
		
		  // Built without a web client, so prepare takes the plain path: this config, a Chrome
		  // user agent and a notifier timeout of connect plus socket plus 100.
		  httpClient= new FetchHttpClient(client,config);
		  
		  
	  httpClient.initCloseabes(closeables);

 	}



	@Override
	public String doHttp(HttpRequestBase httpRequest) throws ParseException, IOException {
		// Only creation is locked; executing and reading run outside the lock, and threads share
		// one client.
		synchronized(this){
			if(httpClient==null){
				initHttpClient();
			}
		}
		
		HttpResponse response = httpClient.execute(httpRequest);
		HttpEntity entity = response.getEntity();// 获取返回实体
           
		// A response without an entity yields its status code as text, for example 204. UTF-8 is
		// used only when the entity declares no charset.
		if(entity!=null){
			String content=httpEntityToString(entity,"UTF-8");
			// once asynAllConsume has run the entity is not read, so it is consumed here
			if(content==null) consume(entity);
			return content;
		}else	
	   return response.getStatusLine().getStatusCode()+"";
	}
@Override
	public boolean closeHttpClient() throws IOException {
		// Returns false when nothing was built. close is called rather than closeClient, so the
		// ConnectionResources from createHttpClient are not closed here. Clearing the field makes
		// the next doHttp or getHttpClient build a fresh client.
		if(httpClient==null)
			return false;
		httpClient.close();
		httpClient=null;
		return true;
	}

	@Override
	public boolean asynCloseWebAllWindows() throws IOException {
		if(webClient==null)
			return false;
		webClient.asynCloseAllWindows();
		return true;
	}
	
	
	@Override
	public void consume(HttpEntity entity) {
		// Errors while draining are logged as warnings, not thrown.
		try {
			EntityUtils.consume(entity);
		} catch (Exception e) {
			logger.warn(e);
		}
		
	}
	@Override
	public void asynAllConsume() {
	    // Takes the same lock as the conversions, so it waits for a running read to finish, then
	    // consumes each entity still in the set.
	    synchronized (this) {
	    	convertible=false;
			for(HttpEntity entity:entities){
				consume(entity);
			}
		}
	}

	
	@Override
	public String httpEntityToString(HttpEntity entity) throws IOException {

		try{
           String content="";
		    synchronized (this) {
		    	// The entity is registered before reading so asynAllConsume can consume it later;
		    	// the lock makes conversions on one context run one at a time.
		    	if(convertible==false)
		    		return null;
		    	addEntity(entity);
			   content= EntityUtils.toString(entity);
			}
		   return content;
		}catch(IOException e){
			throw e;
		}
		
		
}

	@Override
	public String  httpEntityToString(HttpEntity entity,Charset charset) throws IOException {
		
		try{
	           String content="";
			    synchronized (this) {
			    	if(convertible==false)
			    		return null;
			    	addEntity(entity);
				   content= EntityUtils.toString(entity,charset);
				}
			   return content;
		}catch(IOException e){
			throw e;
		}
		

	}

	@Override
	public String httpEntityToString(HttpEntity entity, String charsetName) throws IOException {
		try{
	           String content="";
			    synchronized (this) {
			    	if(convertible==false)
			    		return null;
			    	addEntity(entity);
				   content= EntityUtils.toString(entity,charsetName);
				}
			   return content;
		}catch(IOException e){
			throw e;
		}
		

	}

	private void addEntity(HttpEntity entity) {
		// The set holds an entity only while something else still refers to it.
		entities.add(entity);
	}
	static CookieSpecProvider crawlSpecProvider;

	static Registry<CookieSpecProvider> cookieSpecRegistry;

	static {
		// Each call builds a new BrowserCompatSpecWrapper, given this provider.
		crawlSpecProvider=new CookieSpecProvider() {
			
			@Override
		    public CookieSpec create(HttpContext context) {
		    	 return new BrowserCompatSpecWrapper(this);
		    }
		};

		
		// A request config can select only these three names.
		cookieSpecRegistry =	      
		            RegistryBuilder.<CookieSpecProvider>create()
		            .register(CookieSpecs.BEST_MATCH,new BestMatchSpecFactory() )
		            .register(CookieSpecs.BROWSER_COMPATIBILITY, new BrowserCompatSpecFactory())
		            .register("crawlSpec", crawlSpecProvider)
		            .build();
		   


	}

	/**
	 * Read only by createHttpClient, so changing it affects only a client built afterward.
	 */
	public boolean isSSL() {
		return ssl;
	}

	@Override
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}




}
