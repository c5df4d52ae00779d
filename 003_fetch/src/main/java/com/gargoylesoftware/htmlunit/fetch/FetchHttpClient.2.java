package com.gargoylesoftware.htmlunit.fetch;

import com.framework.utils.ClassUtils;
import com.gargoylesoftware.htmlunit.util.Const;
import com.gargoylesoftware.htmlunit.vo.fetch.UrlResetDto;

import java.io.IOException;
import java.lang.reflect.Method;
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

public class FetchHttpClient extends a_2 implements b {

	protected Log logger = LogFactory.getLog(getClass());

	x waiter = null;

	CloseableHttpClient httpClient;

	FetchWebClient webClient;

	RequestConfig.Builder config;

	RequestConfig.Builder fallbackConfig;

	private boolean replaced = false;

	public FetchHttpClient(CloseableHttpClient httpClient, FetchWebClient webClient, RequestConfig.Builder config, RequestConfig.Builder fallbackConfig) {
		super();
		this.httpClient = httpClient;
		this.webClient = webClient;
		this.config = config;
		this.fallbackConfig = fallbackConfig;
	}

	@Override
	public HttpParams getParams() {
		return httpClient.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return httpClient.getConnectionManager();
	}

	/**
	 * Release the waiter before closing the underlying client.
	 */
	@Override
	public void close() throws IOException {
		// 释放waiter資源
		if (waiter != null)
			waiter.notifyWait();

		httpClient.close();
	}

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		// When the client is invalid, no request is sent, prepareRequest is skipped and no waiter
		// is created. Callers must handle a null return.
		if (!webClient.isvalid) {
			return null;
		}
		CloseableHttpResponse response = null;
		// Capture the URI before prepareRequest rewrites it. wrapResponse and the error log
		// receive this pre-rewrite value, and it is what gets restored after a host replacement.
		URI originalUrl = ((HttpRequestBase) request).getURI();
		prepareRequest(request);
		// 是否有ip地址配置参数替换
		HttpHost targetHttp = target;
		// This local flag is separate from the field of the same name. wrapResponse reads the
		// field, which only prepareRequest sets.
		boolean replaced = false;
		try {
			if (request instanceof HttpRequestBase) {
				// 记录替换前的地址，请求完成后再还原
				URI httpUri = ((HttpRequestBase) request).getURI();
				String httpUrlString = httpUri.toString();

				String ipBut = com.gargoylesoftware.htmlunit.util.a_2.replaceKey(webClient, originalUrl.toString());
				if (ipBut != null) {
					replaced = true;
					targetHttp = new HttpHost(httpUri.getHost(), httpUri.getPort(), StringUtils.substringBefore(httpUrlString, ":"));
				}

				// 设置Host
				String hostPath = Const.getHost(httpUrlString);
				if (StringUtils.isNotEmpty(hostPath)) {
					request.setHeader("Host", hostPath);
				}
			}

			response = httpClient.execute(targetHttp, request, context);
			// 将ip地址还原回去
			if (replaced) {
				if (context instanceof HttpClientContext) {
					HttpClientContext httpClientContext = (HttpClientContext) context;
					if (httpClientContext.getRequest() instanceof HttpRequestWrapper) {
						// 用原始路径重写请求行
						RequestLine requestLine = httpClientContext.getRequest().getRequestLine();
						ProtocolVersion protocolVersion = requestLine.getProtocolVersion();
						String method = requestLine.getMethod();
						// The rebuilt request line keeps the method and protocol version but takes
						// only the path of the original URL.
						BasicRequestLine nRequestLine = new BasicRequestLine(method, originalUrl.getPath(), protocolVersion);
						// 反射方法
						ClassUtils.writePrivateField(httpClientContext.getRequest(), "requestLine", nRequestLine);
					}
					// 重新设置url
					((HttpRequestBase) request).setURI(originalUrl);
				}
			}
		} catch (Exception e) {
			logger.error(originalUrl.toString());
			throw e;
		} finally {
			// 释放waiter資源
			response = wrapResponse(request, response, originalUrl);
		}
		return response;
	}

	/**
	 * 计时器机制释放
	 */
	private <T> T wrapResponse(HttpRequest request, T resObject, URI originalUrl) {
		if (waiter != null)
			waiter.notifyWait();
		// Only CloseableHttpResponse results get wrapped. Values produced by a ResponseHandler
		// pass through unchanged.
		if (resObject != null && resObject instanceof CloseableHttpResponse) {
			// response wrap
			t response = new t((CloseableHttpResponse) resObject, ((HttpRequestBase) request).getURI().toString());
			response.setReplace(replaced);
			resObject = (T) response;
		}
		if (webClient != null) {
			// This records the URI after prepareRequest has rewritten it, not the original.
			webClient.filterUrlSave(((HttpRequestBase) request).getURI().toString());
		}
		return resObject;
	}

	@Override
	public CloseableHttpResponse execute(final HttpUriRequest request, final HttpContext context) throws IOException, ClientProtocolException {
		Args.notNull(request, "HTTP request");
		if (!webClient.isvalid) {
			return null;
		}
		CloseableHttpResponse response = null;
		URI originalUrl = ((HttpRequestBase) request).getURI();
		prepareRequest(request);
		try {
			response = httpClient.execute(request, context);
		} finally {
			response = wrapResponse(request, response, originalUrl);
		}
		return response;

	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		if (!webClient.isvalid) {
			return null;
		}
		CloseableHttpResponse response = null;
		URI originalUrl = request.getURI();
		prepareRequest(request);
		try {
			response = httpClient.execute(request);
		} finally {
			response = wrapResponse(request, response, originalUrl);
		}
		return response;
	}

	/**
	 * 请求之前准备参数
	 * 
	 * @param request
	 *            要发送的请求
	 */
	private void prepareRequest(HttpRequest request) {
		String url = StringUtils.trim(((HttpRequestBase) request).getURI().toString());
		URI uri = ((HttpRequestBase) request).getURI();
		
		//自定义主域名下的参数优化
		if(MapUtils.isNotEmpty(webClient.getDomainResetUrls())){
			for(String domainKey : webClient.getDomainResetUrls().keySet()){
					if(uri.getHost().equals(domainKey)){
						//由于可能会有多个配置需要处理，所以地址要一直缓存起来。
						for(UrlResetDto resetDto : webClient.getDomainResetUrls().get(domainKey)){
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
								// Type 2 appends replace only when keyWord is absent, so running
								// it again adds nothing more.
								if(!StringUtils.contains(url, resetDto.getKeyWord())){
									url = url+resetDto.getReplace();
								}
							}else if(resetDto.getType()==4){
								//关键字出现多次时，删除第一个
								if(StringUtils.countMatches(url, resetDto.getKeyWord())>1){
									// Type 4 removes the first keyWord together with everything up
									// to the next "&". For example, "p?s=1&op=2&op=3" with keyword
									// "&op=" becomes "p?s=1&op=3". Nothing is removed when there
									// is at most one occurrence.
									url = StringUtils.removeFirst(url,resetDto.getKeyWord()+"[^&]*");
								}
							}
						}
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
		String newUrl = com.gargoylesoftware.htmlunit.util.a_2.replaceUrl(webClient, url);
		// A null result means no replacement applies. An unparsable result leaves the URI as it
		// was and does not set the field flag.
		if (newUrl != null) {
			URI newUri = null;
			try {
				newUri = new URI(newUrl);
				replaced = true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (newUri != null)
				((HttpRequestBase) request).setURI(newUri);
		}

		// 按连接超时与读取超时之和设置计时器
		waiter = new x(this, webClient.getConnectTimeout() + webClient.getSockTimeout() + 100);
	}

	/**
	 * This runs the same regex clean-up as the rewrite rules on a fixed URL and prints how many
	 * "op=" remain after the first duplicate is removed.
	 */
	public static void main(String[] args) {
		String str = "https://p.qiao.baidu.com/cps4/site/auth?cb=jsonp_bridge_1586266675857_15372282680725713&op=2&dev=0&ser=3&s_info=%7B%22lang%22%3A%22en-US%22%2C%22cbit%22%3A24%2C%22rsl%22%3A%221024*768%22%2C%22tz%22%3A%22UTC%2B8%3A0%22%2C%22xst%22%3A%22%22%2C%22referrer%22%3A%22https%2"
				+ "53A%252F%252Fwww.baidu.com%252Flink%253Furl%253DQIibDlT5zSi49SbFcXEdRB002sHhh8cVcwDlJVsT6W2W94rHRTnkRkbOjwGQJRmn%2526wd%253D%2526eqid%253Dd974edaf001c154e000000065e8c8229%22%2C%22xstlink%22%3A%22https%253A%252F%252Fwww.sample-site.example%252F%22%7D&sign=&v=158626667582522468&s=14230115&e=7360545&isAFF=0&filterAdvertisement=1&auth=%7B%22anonym"
				+ "%22%3A0%2C%22key%22%3A%22%22%2C%22sn%22%3A%22%22%2C%22id%22%3A%22158626667582522468%22%2C%22from%22%3A4%2C%22token%22%3A%22bridge%22%7D&key=cb&op=2&_time=1586266675857";
		// Remove parameters whose value is "undefined" or "null", and the success and failure
		// parameters.
		str = StringUtils.replaceAll(str, "&[^&]*=undefined", "");
		str = StringUtils.replaceAll(str, "&success=[^&]*", "");
		str = StringUtils.replaceAll(str, "&failure=[^&]*", "");
		str = StringUtils.replaceAll(str, "&[^&]*=null", "");
		if(StringUtils.countMatches(str, "op=")>1){
			str = StringUtils.removeFirst(str,"&op=[^&]*");
		}
		System.out.println(StringUtils.countMatches(str, "op="));
	}
	

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		if (!webClient.isvalid) {
			return null;
		}
		CloseableHttpResponse response = null;
		URI originalUrl = ((HttpRequestBase) request).getURI();
		prepareRequest(request);
		try {
			response = httpClient.execute(target, request);
		} finally {
			response = wrapResponse(request, response, originalUrl);
		}

		return response;
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
		if (!webClient.isvalid) {
			return null;
		}
		T response = null;
		URI originalUrl = ((HttpRequestBase) request).getURI();
		prepareRequest(request);
		try {
			response = httpClient.execute(request, responseHandler);
		} finally {
			response = wrapResponse(request, response, originalUrl);
		}
		return response;
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
		if (!webClient.isvalid) {
			return null;
		}
		T response = null;
		URI originalUrl = ((HttpRequestBase) request).getURI();
		prepareRequest(request);
		try {
			response = httpClient.execute(request, responseHandler, context);
		} finally {
			response = wrapResponse(request, response, originalUrl);
		}
		return response;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
		if (!webClient.isvalid) {
			return null;
		}
		T response = null;
		URI originalUrl = ((HttpRequestBase) request).getURI();
		prepareRequest(request);
		try {
			response = httpClient.execute(target, request, responseHandler);
		} finally {
			response = wrapResponse(request, response, originalUrl);
		}
		return response;

	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
		if (!webClient.isvalid) {
			return null;
		}
		T response = null;
		URI originalUrl = ((HttpRequestBase) request).getURI();
		prepareRequest(request);
		try {
			response = httpClient.execute(target, request, responseHandler, context);
		} finally {
			response = wrapResponse(request, response, originalUrl);
		}
		return response;
	}

	/**
	 * Every call goes through the execute overloads, which delegate to the wrapped client, so this
	 * path is never meant to run.
	 */
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 非static方法调用父类private方法 有参数写法
	 * 
	 * @param object
	 *            实例对象
	 * @param methodName
	 *            方法名
	 * @param param
	 *            调用方法时传入的参数
	 * @return 方法的返回值，出错时返回描述错误的对象
	 */
	public static Object invokeSuperPrivateMethod(Object object, String methodName, Object... param) {

		// Failures come back as a returned object rather than a thrown exception, so callers must
		// check the result type.
		if (object == null) {
			return new y(
					"ClassUtils.invokeSuperPrivateMethod：属性target 为空");
		}
		// Only the immediate superclass is searched, not any class further up the hierarchy.
		Class<?> superClass = object.getClass().getSuperclass();
		if (superClass == null) {
			return new y(
					"ClassUtils.invokeSuperPrivateMethod：属性target"
							+ object.getClass().getName() + "  没有超类");
		}
		Class<?> superC[] = {};
		if (param == null) {
			superC = new Class[] {};
		} else {
			int len = param.length;
			superC = new Class<?>[len];
			for (int k = 0; k < len; k++) {
				// Parameter types come from the runtime classes of the arguments. A primitive
				// parameter, or one declared as a supertype, will not match, and every argument
				// must be non-null.
				superC[k] = param[k].getClass();
			}
		}
		Method privateMethod = null;
		try {
			privateMethod = superClass.getDeclaredMethod(methodName, superC);
		} catch (Exception e) {
			return new y(e.getMessage());
		}
		if (privateMethod == null) {
			return new y(
					"ClassUtils.invokeSuperPrivateMethod：属性target"
							+ object.getClass().getName() + "  没有方法："
							+ methodName);
		}
		// This is needed to call a private method from outside its declaring class.
		privateMethod.setAccessible(true);
		try {
			return privateMethod.invoke(object, param);
		} catch (Exception e) {
			return new y(e.getMessage());
		}
	}

	@Override
	public void closeall() throws IOException {
		// Delegates to close, which releases the waiter and then closes the client.
		close();
	}

}
