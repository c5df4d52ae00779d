/*
 * Wraps a CloseableHttpClient so that each request first has its URL rewritten by per-domain reset
 * rules and UrlReplacer, is then sent through the wrapped client, and comes back wrapped in a
 * ResponseWrapper tagged with the final URL and with whether UrlReplacer changed it. Every execute
 * overload returns null without sending anything once the web client's isvalid flag is false.
 * applyUrlRewrites sets the instance fields urlReplaced and connectionTimer, and wrapResponse
 * reads both in each overload's finally block, so the two must run in that order on the same
 * instance. close and closeall notify the current watcher before closing the wrapped client.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.framework.utils.ClassUtils;
import com.gargoylesoftware.htmlunit.util.Const;
import com.gargoylesoftware.htmlunit.util.UrlReplacer;
import com.gargoylesoftware.htmlunit.vo.fetch.UrlResetDto;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

public class FetchHttpClient2 extends CloseableFetchClient implements ClientCloser {
	protected Log logger = LogFactory.getLog(getClass());
	/**
	 * Replaced on every applyUrlRewrites call and notified by wrapResponse and close; stays null
	 * until the first request.
	 */
	ClientWatchThread connectionTimer = null;
	CloseableHttpClient httpClient;
	FetchWebClient webClient;
	RequestConfig.Builder requestConfigBuilder;
	RequestConfig.Builder  fallbackConfigBuilder;
	/**
	 * Reset to false at the start of every applyUrlRewrites call, so it describes only the most
	 * recent request when wrapResponse reads it.
	 */
	private boolean urlReplaced = false; //marks that the request URL was replaced
	public FetchHttpClient2(CloseableHttpClient httpClient,FetchWebClient webClient, RequestConfig.Builder  requestConfigBuilder,RequestConfig.Builder  fallbackConfigBuilder) {
		this.httpClient =httpClient;
		this.webClient = webClient;
		this.requestConfigBuilder = requestConfigBuilder;
		this.fallbackConfigBuilder = fallbackConfigBuilder;
		
	}

	public HttpParams getParams() {
		return httpClient.getParams();
	}

	public ClientConnectionManager getConnectionManager() {
		return httpClient.getConnectionManager();
	}
	@Override
	public void close() throws IOException {
		// A watcher exists only after at least one request has gone through applyUrlRewrites.
		if(connectionTimer!=null){
			connectionTimer.notifyWait();
		}
		httpClient.close();
	}
	
	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		// An invalid web client makes every overload return null instead of a response, so callers
		// must handle null.
		if(!webClient.isvalid)
			return null;
		// Captured before rewriting so the original address can be logged on failure and restored
		// into the request and its request line afterwards.
		URI originalUri = ((HttpRequestBase)request).getURI(); 
		applyUrlRewrites(request);
		HttpHost httpHost = target; 
		boolean hostReplaced = false ;
		CloseableHttpResponse retObj = null;
		try {
			if(request instanceof HttpRequestBase){
				
				URI uri= ((HttpRequestBase)request).getURI();
				String uriStr = uri.toString();
				if( (UrlReplacer.replaceKey(webClient, originalUri.toString())) !=null){
					hostReplaced=true;
					httpHost = new HttpHost(uri.getHost(), uri.getPort(), StringUtils.substringBefore(uriStr, ":"));
				}
				// Sets the Host header to what Const.getHost extracts from the rewritten URL, and
				// only when that is non-empty.
				String host =Const.getHost(uriStr);
				if(StringUtils.isNotEmpty(host))
					request.setHeader("Host",host);
			}
			retObj = httpClient.execute(httpHost, request,context);
			if(hostReplaced && context instanceof HttpClientContext){
				if(((HttpClientContext)context).getRequest() instanceof HttpRequestWrapper){
					RequestLine requestLine = ((HttpClientContext)context).getRequest().getRequestLine();
					BasicRequestLine basicRequestLine = new BasicRequestLine(requestLine.getMethod(), originalUri.getPath() + (originalUri.getRawQuery() == null ? "" : "?" + originalUri.getRawQuery()), requestLine.getProtocolVersion());
					// The HttpRequestWrapper is changed through its private requestLine field
					// because the request line is not otherwise settable on it.
					ClassUtils.writePrivateField(((HttpClientContext)context).getRequest(), "requestLine", basicRequestLine);
				}
				((HttpRequestBase)request).setURI(originalUri);
			}
		} catch (Exception e) {
			// Logs the pre-rewrite URL and rethrows, so callers still see the original exception.
			logger.error(originalUri.toString());
			throw e;
		} finally {
			// Runs on both success and failure. On failure retObj is still null, so only the
			// watcher is notified and the URL is saved, and the exception propagates.
			retObj = wrapResponse(request, retObj, originalUri);
		}
		return retObj;
		
	}

	/**
	 * Notifies the current watcher, wraps a CloseableHttpResponse into a ResponseWrapper carrying
	 * the request's current URL and the urlReplaced flag, and passes the request's URL to
	 * filterUrlSave. A null result, or a handler result of another type, is returned unchanged.
	 */
	private <T> T wrapResponse(HttpRequest request, T retObj, URI originalUri) {
		if(connectionTimer!=null){
			connectionTimer.notifyWait();
		}
		if (retObj!=null && retObj instanceof CloseableHttpResponse ){
			ResponseWrapper resp = new ResponseWrapper((CloseableHttpResponse) retObj,((HttpRequestBase)request).getURI().toString());
			resp.setReplace(urlReplaced );
			retObj = (T) resp;
		}
		if(webClient!=null)
			webClient.filterUrlSave(((HttpRequestBase)request).getURI().toString());
		return retObj;
	}
	
	@Override
	public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException,
			ClientProtocolException {
		// Rejects a null request before the validity check; the other overloads do no such check.
		Args.notNull(request, "HTTP request");
		if(!webClient.isvalid)
			return null;
		URI originalUri = ((HttpRequestBase)request).getURI(); 
		applyUrlRewrites(request);
		CloseableHttpResponse retObj = null;
			try {
				retObj = httpClient.execute(request, context);
			} finally {
				retObj = wrapResponse(request, retObj, originalUri);
			}
			return retObj;
		
	}

	/**
	 * Unlike the other overloads, this one reads the URI through HttpUriRequest, but
	 * applyUrlRewrites and wrapResponse still cast to HttpRequestBase.
	 */
	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		if(!webClient.isvalid)
			return null;
		URI originalUri = request.getURI(); 
		applyUrlRewrites(request);
		CloseableHttpResponse retObj = null;
			try {
				retObj = httpClient.execute(request);
			} finally {
			 retObj = wrapResponse(request, retObj, originalUri);
			}
			return retObj;
	}

	/**
	 * Rewrites the request URI in two stages. The first stage applies the reset rules of the first
	 * domain equal to the request host, then the second applies UrlReplacer to the result. The
	 * request must be an HttpRequestBase, or the cast throws ClassCastException.
	 */
	private void applyUrlRewrites(HttpRequest request) {
		String url = StringUtils.trim(((HttpRequestBase) request).getURI().toString());
		URI uri = ((HttpRequestBase) request).getURI();
		String domain = null ;
		urlReplaced = false;
		if(MapUtils.isNotEmpty(webClient.getDomainResetUrls())){
			for(Iterator iterator = webClient.getDomainResetUrls().keySet().iterator();iterator.hasNext();){
				domain = (String) iterator.next();
				// The host must match the configured domain exactly; subdomains do not match.
				if(uri.getHost().equals(domain)){
					for (UrlResetDto resetDto : webClient.getDomainResetUrls().get(domain)) {
						// A rule with a non-empty identify applies only to URLs that contain that
						// text.
						if(StringUtils.isNotEmpty(resetDto.getIdentify()) && !StringUtils.contains(url,resetDto.getIdentify()))
							continue;
						// Types 1 and 4 treat keyWord as a regular expression, while type 2 tests
						// it as literal text and appends replace only when the keyword is absent.
						// Other type values do nothing.
						if(resetDto.getType()==1){
							url = StringUtils.replaceAll(url, resetDto.getKeyWord(), resetDto.getReplace());
						}else if(resetDto.getType() == 2 && !StringUtils.contains(url, resetDto.getKeyWord())){
							url += resetDto.getReplace();
						}else if (resetDto.getType()== 4 && StringUtils.countMatches(url, resetDto.getKeyWord())>1) {
							url = StringUtils.removeFirst(url, resetDto.getKeyWord()+"[^&]*");
						}
					}
					URI newUri;
					try {
						// An unparsable rewritten URL is printed and ignored, leaving the request
						// URI as it was; the string url still carries the rewrite into the
						// UrlReplacer step below.
						newUri = new URI(url);
						((HttpRequestBase) request).setURI(newUri);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} 
					// Only the first matching domain's rules are applied.
					break;
				}
			}
		}
		// urlReplaced becomes true only when UrlReplacer returns a URL that also parses as a URI.
		String replaceUrl = UrlReplacer.replaceUrl(webClient, url);
		if(replaceUrl!=null){
				URI newUri = null;
				try {
					newUri = new URI(replaceUrl);
					urlReplaced=true;
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				if(newUri!=null)
					((HttpRequestBase) request).setURI(newUri);
		}
		// The watcher gets the connect timeout plus the socket timeout plus 100 as its limit, read
		// from the web client each time.
		connectionTimer = new ClientWatchThread(this, webClient.getConnectTimeout()+webClient.getSockTimeout()+100);
	}
	
	/**
	 * Runs the regex removals used as reset rules on a sample URL, then prints how many "op="
	 * occurrences remain after removing the first duplicate.
	 */
	public static void main(String[] args) {
		String url = "https://p.qiao.baidu.com/cps4/site/auth?cb=jsonp_bridge_1586266675857_15372282680725713&op=2&dev=0&ser=3&s_info=%7B%22lang%22%3A%22en-US%22%2C%22cbit%22%3A24%2C%22rsl%22%3A%221024*768%22%2C%22tz%22%3A%22UTC%2B8%3A0%22%2C%22xst%22%3A%22%22%2C%22referrer%22%3A%22https%253A%252F%252Fwww.baidu.com%252Flink%253Furl%253DQIibDlT5zSi49SbFcXEdRB002sHhh8cVcwDlJVsT6W2W94rHRTnkRkbOjwGQJRmn%2526wd%253D%2526eqid%253Dd974edaf001c154e000000065e8c8229%22%2C%22xstlink%22%3A%22https%253A%252F%252Fwww.sample-site.example%252F%22%7D&sign=&v=158626667582522468&s=14230115&e=7360545&isAFF=0&filterAdvertisement=1&auth=%7B%22anonym%22%3A0%2C%22key%22%3A%22%22%2C%22sn%22%3A%22%22%2C%22id%22%3A%22158626667582522468%22%2C%22from%22%3A4%2C%22token%22%3A%22bridge%22%7D&key=cb&op=2&_time=1586266675857";
		url = StringUtils.replaceAll(url, "&[^&]*=undefined", "");
		url = StringUtils.replaceAll(url, "&success=[^&]*", "");
		url = StringUtils.replaceAll(url, "&failure=[^&]*", "");
		url = StringUtils.replaceAll(url, "&[^&]*=null", "");
		if(StringUtils.countMatches(url, "op=")>1){
			url = StringUtils.removeFirst(url, "&op=[^&]*");
		}
		System.out.println(StringUtils.countMatches(url, "op="));
	}

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException,
			ClientProtocolException {
		if(!webClient.isvalid)
			return null;
		URI originalUri = ((HttpRequestBase)request).getURI(); 
		applyUrlRewrites(request);
		CloseableHttpResponse retObj = null;
		try {
			retObj = httpClient.execute(target, request);
		} finally {
			retObj = wrapResponse(request, retObj, originalUri);
		}
		return retObj;
	}

	/**
	 * With a ResponseHandler the result is the handler's value, which wrapResponse wraps only if
	 * it happens to be a CloseableHttpResponse.
	 */
	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		if(!webClient.isvalid)
			return null;
		URI originalUri = ((HttpRequestBase)request).getURI(); 
		applyUrlRewrites(request);
		T retObj = null;
		try {
			retObj = httpClient.execute(request, responseHandler);
		} finally {
			retObj = wrapResponse(request, retObj, originalUri);
		}
		return retObj;
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		if(!webClient.isvalid)
			return null;
		URI originalUri = ((HttpRequestBase)request).getURI(); 
		applyUrlRewrites(request);
		T retObj = null;
		try {
			retObj = httpClient.execute(request, responseHandler, context);
		} finally {
			retObj = wrapResponse(request, retObj, originalUri);
		}
		return retObj;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		if(!webClient.isvalid)
			return null;
		URI originalUri = ((HttpRequestBase)request).getURI(); 
		applyUrlRewrites(request);
		T retObj = null;
		try {
			retObj = httpClient.execute(target, request, responseHandler);
		} finally  {
			retObj = wrapResponse(request, retObj, originalUri);
		}
		return retObj;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		if(!webClient.isvalid)
			return null;
		URI originalUri = ((HttpRequestBase)request).getURI(); 
		applyUrlRewrites(request);
		T retObj = null;
		try {
			retObj = httpClient.execute(target, request, responseHandler, context);
		} finally {
			retObj = wrapResponse(request, retObj, originalUri);
		}
		return retObj;
	}

    /**
     * Calls a method declared on or inherited by the target's direct superclass, found by matching
     * the runtime classes of params. Every element of params must be non-null because its class is
     * read. On a null target, missing superclass, lookup failure, missing method or invocation
     * error, it returns a Label holding a message instead of throwing.
     */
    public static Object invokeSuperPrivateMethod(Object target, String methodname, Object... params) {
    	if(target==null)
    		return new Label("ClassUtils.invokeSuperPrivateMethod：属性target 为空");
        Class superClass = target.getClass().getSuperclass();
        if(superClass==null)
        	return new Label("ClassUtils.invokeSuperPrivateMethod：属性target" + target.getClass().getName()+"  没有超类");
        Class[] classTypes = new Class[0];
        if(params==null){
			classTypes = new Class[0];
		}else{
			int paramCount = params.length;
			classTypes = new Class[paramCount];
			for (int i = 0; i < paramCount; i++) {
				classTypes[i] = params[i].getClass();
			}
		}
        Method m = null;
        try{
        	  m = MethodUtils.getMatchingMethod(superClass, methodname, classTypes);
        }catch (Exception e) {
        	return new Label(e.getMessage());
		}
        if(m==null)
        	return new Label("ClassUtils.invokeSuperPrivateMethod：属性target" + target.getClass().getName()+"  没有方法："+methodname);
        m.setAccessible(true);
        try{
        	return m.invoke(target, params);
        }catch (Exception e) {
        	return new Label(e.getMessage());
		}
	}

	


	/**
	 * Requests are sent only through the overridden execute methods to the wrapped client, so this
	 * path throws.
	 */
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException,
			ClientProtocolException {
          throw new UnsupportedOperationException();
	}

	@Override
	public void closeall() throws IOException {
		 // Identical to close: notifies the watcher, then closes the wrapped client.
		 close();
	}


}
