package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.BrowserVersion;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

public class FetchHttpClient extends AbstractFetchHttpClient implements b {
	
	x notifier=null;
	
	CloseableHttpClient client;
	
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
	
	public FetchHttpClient(CloseableHttpClient client, RequestConfig config,boolean useNotifier) {
		this.client=client;
		this.config=config;
		this.useNotifier=useNotifier;
	}

	protected FetchHttpClient(CloseableHttpClient client, RequestConfig config,String ip,Integer port) {
		this.client=client;
		this.config=config;
		// The proxy host and port are kept only when ip is non-empty and port is non-null and
		// non-zero; otherwise port stays 0.
		if(!StringUtils.isEmpty(ip)&&port!=null&&port.intValue()!=0){
			this.ip=ip;
			this.port=port;
		}
	}

	RequestConfig config;
	

	@Override
	public void close() throws IOException {
		// The notifier is signalled before the wrapped client is closed.
		if(notifier!=null)
			notifier.notifyWait();
		client.close();
	}


	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		// prepare runs before the call, so every request sent carries the configured RequestConfig
		// and the Chrome user-agent header.
		prepare(request);
		CloseableHttpResponse response=client.execute(target, request, context);
		// notifier is the one built by the last prepare call; it stays null when useNotifier is
		// false.
		if(notifier!=null)
		notifier.notifyWait();
		return response;
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {

        Args.notNull(request, "HTTP request");
		prepare(request);
		CloseableHttpResponse response=client.execute(request, context);
		if(notifier!=null)
		notifier.notifyWait();
		return response;
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		prepare(request);
		CloseableHttpResponse response=client.execute(request);
		if(notifier!=null)
		notifier.notifyWait();
		return response;
	}
	
	private void prepare(HttpRequest request){
		// Only HttpGet and HttpPost receive the request config; other request types keep their
		// own.
		if(request instanceof HttpGet){
			((HttpGet)request).setConfig(this.getRequestConfig());
			
		}else if(request instanceof HttpPost){
			((HttpPost)request).setConfig(this.getRequestConfig());
		}
		request.setHeader("user-agent", BrowserVersion.CHROME.getUserAgent());
        // The notifier timeout is the connect timeout plus the socket timeout plus 100, e.g. 100 +
        // 3000 + 100 = 3200.
        Integer timeout = this.getRequestConfig().getConnectTimeout() + getRequestConfig().getSocketTimeout() + 100;
		if(useNotifier)
        notifier=new x(this,timeout);
	}


	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		prepare(request);
		CloseableHttpResponse response= client.execute(target, request);
		if(notifier!=null)
		notifier.notifyWait();
		return response;
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		prepare(request);
		// This delegates to the four-argument overload, which runs prepare again and creates a
		// second notifier.
		T result=execute(request, responseHandler, null);
		if(notifier!=null)
		notifier.notifyWait();
		return result;
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		prepare(request);
		T result=client.execute(request, responseHandler, context);
		if(notifier!=null)
		notifier.notifyWait();
		return result;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		prepare(request);
		// This delegates to the context overload, which repeats prepare and the notifier handling.
		T result=execute(target, request, responseHandler, null);
		if(notifier!=null)
		notifier.notifyWait();
		return result;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		prepare(request);
		T result=client.execute(target, request, responseHandler, context);
		if(notifier!=null)
		notifier.notifyWait();
		return result;
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		// Every execute overload above delegates to the wrapped client, so this path is never
		// taken here.
		throw new UnsupportedOperationException();
	}

	RequestConfig getRequestConfig() {
		return config;
	}
	
	void setRequestConfig(RequestConfig config)  {
		this.config=config;
	}

	@Override
	public void closeall() throws IOException {
		// closeClient in the parent calls this, so closing also signals the notifier.
		this.close();
	}




}
