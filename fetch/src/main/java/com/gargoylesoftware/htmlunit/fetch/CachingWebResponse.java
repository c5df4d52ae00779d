/*
 * Wraps another WebResponse, set through setDelegate, and forwards status, headers, content,
 * charset, load time and cleanup to it, while recording each content stream it hands out so
 * closeStreams can close them together. The delegate starts null, so setDelegate has to run before
 * any forwarding method is called or those calls throw a NullPointerException. getContentLength is
 * the one override that uses the superclass implementation instead of the delegate. The url string
 * is only stored and returned here, and it starts empty.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.WebResponseData;
import com.gargoylesoftware.htmlunit.util.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A representation of the response to a particular 
{@link WebRequest} made to a web server.
 *
 */
public class CachingWebResponse extends WebResponse{
		
	/**
	 * Target of the forwarding overrides, null until setDelegate assigns it.
	 */
	WebResponse delegate = null; 
	
	/**
	 * Streams handed out by getContentAsStream; both methods that touch it lock on the set itself,
	 * so a stream cannot be added while closeStreams is iterating.
	 */
	Set<InputStream> openStreams = new HashSet<InputStream>();
	private String url = "";
	private Log log = LogFactory.getLog(this.getClass());
	private static final long serialVersionUID = -6690778297603889818L;
	
	CachingWebResponse(final WebResponseData webResponseData,final URL url,final HttpMethod method,final long loadTime){
		super(webResponseData, url, method, loadTime);
	}
	
	void setDelegate(final WebResponse webResponse){
		delegate = webResponse ; 
	}

	CachingWebResponse(final WebResponseData webResponseData, final WebRequest webRequest, final long loadTime) {
		super(webResponseData, webRequest, loadTime);
	}
	
	@Override
	public InputStream getContentAsStream() throws IOException {
		
		this.getWebRequest().getRequestParameters();
		
		
		InputStream stream ; 
		
		synchronized (openStreams) {
			// A new stream is fetched from the delegate and registered under the same lock, so
			// closeStreams can reach every stream returned so far.
			stream = delegate.getContentAsStream();			
			openStreams.add(stream);	
		}
		
		return stream ;
	}
	@Override
	public WebRequest getWebRequest() {
		return delegate.getWebRequest();
	}
	@Override
	public List<NameValuePair> getResponseHeaders() {
		return delegate.getResponseHeaders();
	}
	@Override
	public String getResponseHeaderValue(String headerName) {
		return delegate.getResponseHeaderValue(headerName);
	}
	@Override
	public int getStatusCode() {
		return delegate.getStatusCode();
	}
	@Override
	public String getStatusMessage() {
		return delegate.getStatusMessage();
	}
	@Override
	public String getContentType() {
		return delegate.getContentType();
	}
	@Override
	public Charset getContentCharsetOrNull() {
		return delegate.getContentCharsetOrNull();
	}
	@Override
	public Charset getContentCharset() {
		return delegate.getContentCharset();
	}
	@Override
	public String getContentAsString() {
		return delegate.getContentAsString();
	}
	@Override
	public String getContentAsString(Charset charset) {
		return delegate.getContentAsString(charset);
	}
	@Override
	public String getContentAsString(Charset charset,boolean refresh) {
		return delegate.getContentAsString(charset,refresh);
	}

	@Override
	public long getLoadTime() {
		return delegate.getLoadTime() ;
	}
	
	@Override
	public void cleanUp() {
		delegate.cleanUp();		
	}
	
	/**
	 * Closes every recorded stream; an IOException from one stream is logged and the loop carries
	 * on with the rest.
	 */
	void closeStreams(){
		synchronized (openStreams) {
			for (InputStream inputStream : openStreams) {
				try {
					inputStream.close();
				} catch (IOException e) {
					log.error(e);
				}
				
			}
		}
	}

	/**
	 * Uses the response data given to the constructor rather than the delegate's.
	 */
	@Override
	public long getContentLength() {
		return super.getContentLength();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
