/*
 * Wraps a CloseableHttpClient so that each request runs under a timeout watchdog. Every execute
 * overload takes the same steps: return null without sending if the FetchWebClient is not valid,
 * apply a RequestConfig built from configBuilder, start a ClientWatcher, delegate to the wrapped
 * client, and in a finally block stop the watcher and report the request URI. If the wrapped call
 * outlasts the watcher, the watcher calls closeClient on this object from its own thread. All
 * calls share the watcher field, which holds only the watcher started most recently.
 */
package com.gargoylesoftware.htmlunit.fetch;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 * 监听httpclient的线程，如果一段时间没有执行完毕，直接销毁客户端，直接返回，防止锁死
 */
public class WatchedHttpClient extends CloseableFetchClient implements ClientCloser {
	/**
	 * Replaced by beforeRequest on every request, and null until the first request.
	 */
	ClientWatcher watcher = null;
	CloseableHttpClient client;
	FetchWebClient webClient;
	/**
	 * May be null, in which case requests keep whatever config they already carry.
	 */
	RequestConfig.Builder configBuilder;

	public WatchedHttpClient(CloseableHttpClient client, FetchWebClient webClient,
			RequestConfig.Builder configBuilder) {
		this.client = client;
		this.webClient = webClient;
		this.configBuilder = configBuilder;
	}

	@Override
	public HttpParams getParams() {
		return client.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}

	@Override
	public void close() throws IOException {
		// Stops the pending watcher first so it does not call closeClient while the wrapped client
		// is being closed.
		if (this.watcher != null) {
			watcher.notifyWait();
		}
		client.close();
	}

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		// When the web client is flagged invalid, no request is sent and null is returned in place
		// of a response, so callers must handle null.
		if (!this.webClient.isvalid) {
			return null;
		}
		CloseableHttpResponse res = null;
		// Must run before the call so the watcher is already counting while the call blocks.
		beforeRequest(request);
		try {
			res = client.execute(target, request, context);
		} finally {
			// Placed in finally so the watcher is stopped even when the call throws; otherwise it
			// would fire closeClient later.
			afterRequest(request);
		}
		return res;

	}

	/**
	 * Stops the watcher once a request ends, also when it throws, and passes the request URI to
	 * filterUrlSave. The cast assumes every request is an HttpRequestBase and fails with
	 * ClassCastException otherwise.
	 */
	private void afterRequest(HttpRequest request) {
		if (this.watcher != null) {
			watcher.notifyWait();
		}

		if (this.webClient != null) {
			this.webClient.filterUrlSave(((HttpRequestBase) request).getURI().toString());
		}

	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		// Rejects a null request with IllegalArgumentException before the validity check, which
		// the other overloads do not do.
		Args.notNull(request, "HTTP request");
		if (!this.webClient.isvalid) {
			return null;
		}
		CloseableHttpResponse res = null;
		beforeRequest(request);
		try {
			res = client.execute(request, context);
		} finally {
			afterRequest(request);
		}
		return res;
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request)
			throws IOException, ClientProtocolException {
		if (!this.webClient.isvalid) {
			return null;
		}
		CloseableHttpResponse res = null;
		beforeRequest(request);
		try {
			res = client.execute(request);
		} finally {
			afterRequest(request);
		}
		return res;
	}

	/**
	 * Example: a connect timeout of 5000 and a socket timeout of 10000 give a watcher of 15100 ms.
	 * Requests that are not HttpRequestBase skip the config step but still get a watcher.
	 */
	private void beforeRequest(HttpRequest request) {
		if (request instanceof HttpRequestBase) {
			// build() makes a fresh RequestConfig for each request from the shared builder's
			// current settings.
			if (this.configBuilder != null)
				((HttpRequestBase) request).setConfig(this.configBuilder.build());
		}
		// 最长等待时长+1条数据网络传输时间，
		watcher = new ClientWatcher(this,
				webClient.getConnectTimeout() + webClient
						.getSockTimeout() + 100);
	}

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException, ClientProtocolException {
		if (!this.webClient.isvalid) {
			return null;
		}
		CloseableHttpResponse res = null;
		beforeRequest(request);
		try {
			res = client.execute(target, request);
		} finally {
			afterRequest(request);
		}
		return res;
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		if (!this.webClient.isvalid) {
			return null;
		}
		T res = null;
		beforeRequest(request);
		try {
			res = client.execute(request, responseHandler);
		} finally {
			afterRequest(request);
		}
		return res;
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		if (!this.webClient.isvalid) {
			return null;
		}
		T res = null;
		beforeRequest(request);
		try {
			res = client.execute(request, responseHandler, context);
		} finally {
			afterRequest(request);
		}
		return res;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		if (!this.webClient.isvalid) {
			return null;
		}
		T res = null;
		beforeRequest(request);
		try {
			res = client.execute(target, request, responseHandler);
		} finally {
			afterRequest(request);
		}
		return res;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		if (!this.webClient.isvalid) {
			return null;
		}
		T res = null;
		beforeRequest(request);
		try {
			res = client.execute(target, request, responseHandler, context);
		} finally {
			afterRequest(request);
		}
		return res;
	}

	/**
	 * Every public execute overload here delegates to the wrapped client, so this inherited hook
	 * is not supported.
	 */
	protected CloseableHttpResponse doExecute(HttpHost target,
			HttpRequest request, HttpContext context) throws IOException,
			ClientProtocolException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Calls a method declared directly on the target's immediate superclass, even a private one.
	 * Any failure is returned as a Label object instead of being thrown, so callers must check the
	 * result type.
	 */
	public static Object invokeSuperPrivateMethod(final Object target,
			final String methodName, final Object... params) {
		if (target == null) {
			return new Label("ClassUtils.invokeSuperPrivateMethod："
					+ "属性target 为空");
		}
		// Only the immediate superclass is searched, so methods declared further up are not found.
		final Class<?> superClz = target.getClass().getSuperclass();
		if (superClz == null) {
			return new Label("ClassUtils.invokeSuperPrivateMethod："
					+ "属性target" + target.getClass().getName() + "  没有超类");
		}
		final Class<?>[] parameterClz;
		// A null varargs array is treated as no arguments.
		if (params == null) {
			parameterClz = new Class<?>[0];
		} else {
			parameterClz = new Class<?>[params.length];
			for (int i = 0; i < parameterClz.length; i++) {
				// Parameter types come from the arguments' runtime classes, so the lookup matches
				// only a method declared with exactly these classes.
				parameterClz[i] = params[i].getClass();
			}
		}
		Method method = null;
		try {
			method = superClz.getDeclaredMethod(methodName, parameterClz);
		} catch (Exception e) {
			return new Label(e.getMessage());
		}
		if (method == null) {
			return new Label("ClassUtils.invokeSuperPrivateMethod："
					+ "属性target" + target.getClass().getName() + "  没有方法："
					+ methodName);
		}
		// Needed so that private and protected methods can be invoked from here.
		method.setAccessible(true);
		try {
			return method.invoke(target, params);
		} catch (Exception e) {
			return new Label(e.getMessage());
		}
	}

	@Override
	public void closeall() throws IOException {
		// Same as close: stops the current watcher and closes the wrapped client.
		close();
	}
}
