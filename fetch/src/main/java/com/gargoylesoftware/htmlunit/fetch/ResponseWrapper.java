/*
 * Decorates an Apache HttpClient CloseableHttpResponse. Every interface method forwards straight
 * to the wrapped response, so header, status, entity and locale changes made through the wrapper
 * also change that response. The wrapper adds two values of its own: the URL of the request and a
 * replace flag. Nothing in this class reads either value; callers set and interpret them. A null
 * wrapped response makes every forwarding call throw a NullPointerException.
 */
package com.gargoylesoftware.htmlunit.fetch;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.params.HttpParams;

/**
 * 基于http agent的response封装类
 *
 */
public class ResponseWrapper implements CloseableHttpResponse{

	/**
	 * The single wrapped response; it is assigned only in the constructor.
	 */
	private CloseableHttpResponse response ; 
	/**
	 * 请求URL
	 */
	private String requestUrl = null ; 
	
	
	/**
	 * Starts false and changes only through setReplace.
	 */
	private boolean replace = false ; 

	/**
	 * 原始响应
	 * @param response
	 * @param requestUrl
	 */
	ResponseWrapper(CloseableHttpResponse response,String requestUrl){
		this.response = response ; 
		this.requestUrl = requestUrl ; 
	}

	public String getReqeustUrl(){
		return this.requestUrl ; 
	}
	
	
	public boolean isReplace() {
		return replace;
	}

	public void setReplace(boolean replace) {
		this.replace = replace;
	}

	@Override
	public void close() throws IOException {
		// Closing the wrapper closes the wrapped response and releases whatever that response
		// holds.
		this.response.close();
	}

	@Override
	public ProtocolVersion getProtocolVersion() {
		return this.response.getProtocolVersion();
	}

	@Override
	public boolean containsHeader(String name) {		
		return this.response.containsHeader(name) ;
	}

	@Override
	public Header[] getHeaders(String name) {		
		return this.response.getHeaders(name);
	}

	@Override
	public Header getFirstHeader(String name) {
		return this.response.getFirstHeader(name) ;
	}

	@Override
	public Header getLastHeader(String name) {
		return this.response.getLastHeader(name);
	}

	@Override
	public Header[] getAllHeaders() {
		return this.response.getAllHeaders(); 
	}

	@Override
	public void addHeader(Header header) {
		this.response.addHeader(header);		
	}

	@Override
	public void addHeader(String name, String value) {
		this.response.addHeader(name, value);		
	}

	@Override
	public void setHeader(Header header) {
		this.response.setHeader(header);
	}

	@Override
	public void setHeader(String name, String value) {
		this.response.setHeader(name,value);		
	}

	@Override
	public void setHeaders(Header[] headers) {
		// Forwarded as is, so the wrapped response's own rules for replacing its headers apply.
		this.response.setHeaders(headers);		
	}

	@Override
	public void removeHeader(Header header) {
		this.response.removeHeader(header);		
	}

	@Override
	public void removeHeaders(String name) {
		this.response.removeHeaders(name);		
	}

	@Override
	public HeaderIterator headerIterator() {
		return this.response.headerIterator();
	}

	@Override
	public HeaderIterator headerIterator(String name) {		
		return this.response.headerIterator(name);
	}

	@Override
	public HttpParams getParams() {
		return this.response.getParams();
	}

	@Override
	public void setParams(HttpParams params) {
		this.response.setParams(params);		
	}

	@Override
	public StatusLine getStatusLine() {		
		return this.response.getStatusLine();
	}

	@Override
	public void setStatusLine(StatusLine statusline) {
		this.response.setStatusLine(statusline);		
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code) {
		this.response.setStatusLine(ver, code);		
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code, String reason) {
		this.response.setStatusLine(ver, code, reason);		
	}

	/**
	 * Any IllegalStateException comes from the wrapped response.
	 */
	@Override
	public void setStatusCode(int code) throws IllegalStateException {
		this.response.setStatusCode(code);
	}

	@Override
	public void setReasonPhrase(String reason) throws IllegalStateException {
		this.response.setReasonPhrase(reason);
	}

	@Override
	public HttpEntity getEntity() {
		return this.response.getEntity();
	}

	@Override
	public void setEntity(HttpEntity entity) {
		// Replaces the entity on the wrapped response, so later getEntity calls on either object
		// return the new entity.
		this.response.setEntity(entity);		
	}

	@Override
	public Locale getLocale() {
		return this.response.getLocale();
	}

	@Override
	public void setLocale(Locale loc) {
		this.response.setLocale(loc);		
	}
	
	
	
}
