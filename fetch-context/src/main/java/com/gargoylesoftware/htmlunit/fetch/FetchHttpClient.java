/*
 * Wraps another CloseableHttpClient and sends all eight execute overloads to it, adjusting each
 * request first and calling notifyWait on a ClientWatchThread afterward. Without a FetchWebClient,
 * prepare puts the stored RequestConfig on GET and POST requests, sets a Chrome user agent and
 * builds a notifier. With a FetchWebClient, prepareRequest rewrites the URL through the domain
 * reset rules and UrlReplacer. In that case the host-and-context overload sends to the replaced
 * host and restores the original URL afterward, and wrapResponse wraps responses and records the
 * URL with the web client. The notifier and replaced fields carry per-request state from
 * preparation to completion.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.framework.utils.ClassUtils;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.util.Const;
import com.gargoylesoftware.htmlunit.util.UrlReplacer;
import com.gargoylesoftware.htmlunit.vo.fetch.UrlResetDto;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

public class FetchHttpClient extends AbstractFetchHttpClient implements ClientCloser {

	protected Log logger = LogFactory.getLog(getClass());
	
	/**
	 * A new ClientWatchThread is built from this client and a timeout on each prepared request.
	 * notifyWait is called on it after the wrapped call, in wrapResponse and in close. It stays
	 * null when useNotifier is false and no web client is set.
	 */
	ClientWatchThread notifier=null;
	
	/**
	 * Performs every request; close shuts it down.
	 */
	CloseableHttpClient client;

	/**
	 * Set only by the web-client constructor; with it every request goes through the web
	 * client's URL rules and the response is wrapped.
	 */
	FetchWebClient webClient;

	/**
	 * True when the last prepareRequest applied a UrlReplacer URL that parsed; wrapResponse copies
	 * it onto the ResponseWrapper. Domain reset rules alone leave it false.
	 */
	private boolean replaced = false;
	
	HttpClientBuilder builder=null;
	
	public  void setBuilder(HttpClientBuilder builder) {
		this.builder = builder;
	}

	@Override
	public HttpParams getParams() {
		return client.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return this.client.getConnectionManager();
	}


	String ip;
	
	int port;

	
	/**
	 * Only governs the no-web-client path in prepare; prepareRequest creates a notifier
	 * regardless.
	 */
	boolean useNotifier=true;
	
	protected FetchHttpClient(HttpClientBuilder builder, CloseableHttpClient client, RequestConfig config) {
		this.builder=builder;
		this.client=client;
		this.config=config;
	}
	
	protected FetchHttpClient(CloseableHttpClient client, RequestConfig config) {
		this.client=client;
		this.config=config;
	}
	
	/**
	 * The request config builders are taken as FetchHttpClient2 takes them; requests keep the
	 * config that the web connection gave them.
	 */
	public FetchHttpClient(CloseableHttpClient httpClient, FetchWebClient webClient, RequestConfig.Builder config, RequestConfig.Builder fallbackConfig) {
		// config stays null here; prepare hands over to prepareRequest before it would read config
		// when webClient is set.
		this.client = httpClient;
		this.webClient = webClient;
	}
	
	public FetchHttpClient(CloseableHttpClient client, RequestConfig config,boolean useNotifier) {
		this.client=client;
		this.config=config;
		this.useNotifier=useNotifier;
	}

	/**
	 * ip and port are stored only as a pair: an empty ip, a null port or a port of 0 leaves both
	 * at their defaults.
	 */
	protected FetchHttpClient(CloseableHttpClient client, RequestConfig config,String ip,Integer port) {
		this.client=client;
		this.config=config;
		if(!StringUtils.isEmpty(ip)&&port!=null&&port.intValue()!=0){
			this.ip=ip;
			this.port=port;
		}
	}

	/**
	 * Set on GET and POST requests and read for the notifier timeout on the no-web-client path, so
	 * that path needs it non-null.
	 */
	RequestConfig config;
	

	/**
	 * Does not close the ConnectionResources; closeClient in the parent does that and then reaches
	 * this method through closeall.
	 */
	@Override
	public void close() throws IOException {
		if(notifier!=null)
			notifier.notifyWait();
		client.close();
	}


	/**
	 * With a web client only this overload goes through executeReplaced, the one path that swaps
	 * the target host; validity is checked there.
	 */
	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		if(webClient!=null)
			return executeReplaced(target, request, context);
		prepare(request);
		CloseableHttpResponse response;
		try{
			response=client.execute(target, request, context);
		}finally{
			// Runs on failure too, so notifyWait is reached whether or not the wrapped call
			// throws.
			if(notifier!=null)
			notifier.notifyWait();
		}
		return response;
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {

        // A null request throws IllegalArgumentException before the web client is checked.
        Args.notNull(request, "HTTP request");
		// An invalid web client makes the call return null without sending anything, so callers
		// must handle a null response.
		if(webClient!=null&&!webClient.isvalid)
			return null;
		prepare(request);
		CloseableHttpResponse response;
		try{
			response=client.execute(request, context);
		}finally{
			if(notifier!=null)
			notifier.notifyWait();
		}
		// Without a web client the raw response is returned; with one, wrapResponse wraps it and
		// records the URL.
		return webClient==null?response:wrapResponse(request, response);
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		if(webClient!=null&&!webClient.isvalid)
			return null;
		prepare(request);
		CloseableHttpResponse response;
		try{
			response=client.execute(request);
		}finally{
			if(notifier!=null)
			notifier.notifyWait();
		}
		return webClient==null?response:wrapResponse(request, response);
	}
	
	/**
	 * The two paths exclude each other. With a web client all preparation goes to prepareRequest.
	 * Otherwise only HttpGet and HttpPost receive the config, and other request types keep what
	 * they carry.
	 */
	private void prepare(HttpRequest request){
		if(webClient!=null){
			prepareRequest(request);
			return;
		}
		if(request instanceof HttpGet){
			((HttpGet)request).setConfig(this.getRequestConfig());
			
		}else if(request instanceof HttpPost){
			((HttpPost)request).setConfig(this.getRequestConfig());
		}
		// setHeader replaces any user-agent the caller set.
		request.setHeader("user-agent", BrowserVersion.CHROME.getUserAgent());
        // Example: connect 100 and socket 3000 give a notifier timeout of 3200.
        Integer timeout = this.getRequestConfig().getConnectTimeout() + getRequestConfig().getSocketTimeout() + 100;
		// With useNotifier false the notifier field is left as it is.
		if(useNotifier)
        notifier=new ClientWatchThread(this,timeout);
	}


	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		if(webClient!=null&&!webClient.isvalid)
			return null;
		prepare(request);
		CloseableHttpResponse response;
		try{
			response=client.execute(target, request);
		}finally{
			if(notifier!=null)
			notifier.notifyWait();
		}
		return webClient==null?response:wrapResponse(request, response);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		// The four-argument overload runs prepare and releases its notifier.
		return execute(request, responseHandler, null);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		if(webClient!=null&&!webClient.isvalid)
			return null;
		prepare(request);
		T result;
		try{
			result=client.execute(request, responseHandler, context);
		}finally{
			if(notifier!=null)
			notifier.notifyWait();
		}
		// Handler overloads return whatever the handler produced. wrapResponse wraps it only if it
		// is a CloseableHttpResponse; other results pass through unchanged while the URL is still
		// recorded.
		return webClient==null?result:wrapResponse(request, result);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		// The context overload runs prepare and the notifier handling.
		return execute(target, request, responseHandler, null);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		if(webClient!=null&&!webClient.isvalid)
			return null;
		prepare(request);
		T result;
		try{
			result=client.execute(target, request, responseHandler, context);
		}finally{
			if(notifier!=null)
			notifier.notifyWait();
		}
		return webClient==null?result:wrapResponse(request, result);
	}

	/**
	 * The execute overloads here all call the wrapped client directly, so the inherited dispatch
	 * through doExecute is not used; reaching it throws.
	 */
	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Sends to the host chosen by the URL rules, then puts the original URL back on the request
	 * and on the wrapped request in the context, so later readers see the address the caller asked
	 * for.
	 */
	private CloseableHttpResponse executeReplaced(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		if (!webClient.isvalid) {
			return null;
		}
		CloseableHttpResponse response = null;
		// Capture the URI before prepareRequest rewrites it. The error log receives this
		// pre-rewrite value, and it is what gets restored after a host replacement.
		URI originalUrl = ((HttpRequestBase) request).getURI();
		// Goes to prepareRequest here, which may change the request URI and builds the notifier.
		prepare(request);
		// 是否有ip地址配置参数替换
		HttpHost targetHttp = target;
		// This local flag is separate from the replaced field. wrapResponse reads the
		// field, which only prepareRequest sets.
		boolean hostReplaced = false;
		try {
			if (request instanceof HttpRequestBase) {
				// 记录替换前的地址，请求完成后再还原
				URI httpUri = ((HttpRequestBase) request).getURI();
				String httpUrlString = httpUri.toString();

				// The key is looked up from the URL before any rewrite, while the new target below
				// comes from the rewritten URI.
				String replaceKey = UrlReplacer.replaceKey(webClient, originalUrl.toString());
				if (replaceKey != null) {
					hostReplaced = true;
					// The scheme is the text before the first colon of the rewritten URL, so a URL
					// starting with https: gives https. A URI without an explicit port gives -1,
					// which HttpHost takes as the scheme's default.
					targetHttp = new HttpHost(httpUri.getHost(), httpUri.getPort(), StringUtils.substringBefore(httpUrlString, ":"));
				}

				// 设置Host
				String hostPath = Const.getHost(httpUrlString);
				if (StringUtils.isNotEmpty(hostPath)) {
					// The Host header comes from the rewritten URL string through Const.getHost;
					// an empty result leaves the header as it was.
					request.setHeader("Host", hostPath);
				}
			}

			// targetHttp is the caller's target unless a replace key matched.
			response = client.execute(targetHttp, request, context);
			// 将ip地址还原回去
			if (hostReplaced) {
				// The restore needs an HttpClientContext; with any other context, including null,
				// the request keeps the rewritten URI.
				if (context instanceof HttpClientContext) {
					HttpClientContext httpClientContext = (HttpClientContext) context;
					if (httpClientContext.getRequest() instanceof HttpRequestWrapper) {
						// 用原始路径重写请求行
						RequestLine requestLine = httpClientContext.getRequest().getRequestLine();
						ProtocolVersion protocolVersion = requestLine.getProtocolVersion();
						// Example: a GET over HTTP/1.1 with original path /p and raw query a=1
						// gives the line GET /p?a=1 HTTP/1.1; with no query the ? is dropped.
						String method = requestLine.getMethod();
						// The rebuilt request line keeps the method and protocol version and takes
						// the path and query of the original URL.
						BasicRequestLine nRequestLine = new BasicRequestLine(method, originalUrl.getPath() + (originalUrl.getRawQuery() == null ? "" : "?" + originalUrl.getRawQuery()), protocolVersion);
						// 反射方法
						ClassUtils.writePrivateField(httpClientContext.getRequest(), "requestLine", nRequestLine);
					}
					// 重新设置url
					((HttpRequestBase) request).setURI(originalUrl);
				}
			}
		} catch (Exception e) {
			// Runtime exceptions are caught here as well and rethrown as they are. The finally
			// block still calls wrapResponse with a null response, so the notifier is notified and
			// the URL recorded on failure too.
			logger.error(originalUrl.toString());
			throw e;
		} finally {
			// 释放waiter資源
			response = wrapResponse(request, response);
		}
		return response;
	}

	/**
	 * 计时器机制释放
	 */
	private <T> T wrapResponse(HttpRequest request, T resObject) {
		if (notifier != null)
			notifier.notifyWait();
		// Null results and non-response objects are returned as given.
		if (resObject != null && resObject instanceof CloseableHttpResponse) {
			// response wrap
			ResponseWrapper response = new ResponseWrapper((CloseableHttpResponse) resObject, ((HttpRequestBase) request).getURI().toString());
			// The wrapper gets the request URI as it is now: the original URL after
			// executeReplaced restored it, otherwise the rewritten one.
			response.setReplace(replaced);
			resObject = (T) response;
		}
		if(webClient!=null){
			// The request must be an HttpRequestBase, because its URI is read by cast.
			webClient.filterUrlSave(((HttpRequestBase) request).getURI().toString());
		}
		return resObject;
	}

	/**
	 * 请求之前准备参数
	 * 
	 * @param request
	 *            要发送的请求
	 */
	private void prepareRequest(HttpRequest request) {
		// url is the trimmed running string that each rule below edits in turn; uri keeps the
		// unmodified original for the host check.
		String url = StringUtils.trim(((HttpRequestBase) request).getURI().toString());
		URI uri = ((HttpRequestBase) request).getURI();
		// Reset per request so a replacement from an earlier call does not carry over.
		replaced = false;
		
		//自定义主域名下的参数优化
		if(MapUtils.isNotEmpty(webClient.getDomainResetUrls())){
			// Only a key equal to the request host applies, and since map keys are unique, at most
			// one entry's rules run.
			for(String domainKey : webClient.getDomainResetUrls().keySet()){
					if(uri.getHost().equals(domainKey)){
						//由于可能会有多个配置需要处理，所以地址要一直缓存起来。
						for(UrlResetDto resetDto : webClient.getDomainResetUrls().get(domainKey)){
							// A rule with a non-empty identify applies only to URLs containing it;
							// an empty identify applies to all.
							if(StringUtils.isNotEmpty(resetDto.getIdentify()) && !StringUtils.contains(url, resetDto.getIdentify())){
								continue;
							}
							// Type 1 treats keyWord as a regular expression and replaces every
							// match.
							if(resetDto.getType()==1){
								//替换
								url = StringUtils.replaceAll(url, 
										resetDto.getKeyWord(), resetDto.getReplace());
							}else if(resetDto.getType()==2){
								// Type 2 appends replace, unless keyWord already appears literally
								// in the URL.
								if(!StringUtils.contains(url, resetDto.getKeyWord())){
									url = url+resetDto.getReplace();
								}
							}else if(resetDto.getType()==4){
								//关键字出现多次时，删除第一个
								if(StringUtils.countMatches(url, resetDto.getKeyWord())>1){
									// Type 4 removes the first regex match of keyWord plus the
									// following non-& characters. Example: keyWord x= on a?x=1&x=2
									// counts 2 and leaves a?&x=2. Types other than 1, 2 and 4
									// change nothing.
									url = StringUtils.removeFirst(url,resetDto.getKeyWord()+"[^&]*");
								}
							}
						}
						// The edited URL is applied once, after all rules. On success the loop
						// ends; on a URISyntaxException the trace is printed and the request keeps
						// its URI.
						try {
							((HttpRequestBase) request).setURI(new URI(url));
							break;
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
			}
		}
		// 修改新的请求地址
		String newUrl = UrlReplacer.replaceUrl(webClient, url);
		// UrlReplacer gets the edited string even if it failed to parse above; null means no
		// replacement.
		if (newUrl != null) {
			URI newUri = null;
			try {
				newUri = new URI(newUrl);
				// replaced turns true only after the new URL parses, so a bad replacement leaves
				// both the flag and the URI unchanged.
				replaced = true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (newUri != null)
				((HttpRequestBase) request).setURI(newUri);
		}

		// 按连接超时与读取超时之和设置计时器
		notifier = new ClientWatchThread(this, webClient.getConnectTimeout() + webClient.getSockTimeout() + 100);
	}

	RequestConfig getRequestConfig() {
		return config;
	}
	
	void setRequestConfig(RequestConfig config)  {
		this.config=config;
	}

	/**
	 * Delegates to close, so the parent's closeClient closes the ConnectionResources first, then
	 * the notifier and the wrapped client.
	 */
	@Override
	public void closeall() throws IOException {
		this.close();
	}




}
