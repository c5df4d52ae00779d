/*
 * Times script execution and function calls, logging the elapsed milliseconds prefixed with "###"
 * whenever a call takes more than 1000. Functions whose source contains the text throw new
 * Error("load " are skipped and return null. Script exceptions are ignored once the engine no
 * longer has a web client. The engine also builds its own WebClientContextFactory and exposes it
 * through getContextFactory.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.ScriptException;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.javascript.HtmlUnitContextFactory;
import com.gargoylesoftware.htmlunit.javascript.JavaScriptEngine;

import net.sourceforge.htmlunit.corejs.javascript.Function;
import net.sourceforge.htmlunit.corejs.javascript.Script;
import net.sourceforge.htmlunit.corejs.javascript.Scriptable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggingJavaScriptEngine extends JavaScriptEngine {
	protected Log logger = LogFactory.getLog(getClass());
	FetchWebClient webClient = null;
	HtmlUnitContextFactory contextFactory = null;
	public LoggingJavaScriptEngine(FetchWebClient webClient) {
		super(webClient);
		// Built from the same web client as the engine and handed out unchanged by
		// getContextFactory.
		contextFactory = new WebClientContextFactory(webClient);
		this.webClient = webClient;
	}
	
	@Override
	public Object execute(final HtmlPage htmlPage, final Scriptable scope, final Script script) {
		String js = script.toString().trim();
		Long startTime = System.currentTimeMillis();
		Object o = super.execute(htmlPage, scope, script);
		Long elapsed = System.currentTimeMillis() - startTime;
		// Only calls slower than 1000 ms are logged. The elapsed time is also measured when the
		// script throws, but the throw then skips this logging.
		if(elapsed>1000l){
			logger.info("###"+elapsed);
		}
		return o ;
	}
	
	@Override
	public Object callFunction(final HtmlPage htmlPage, final Function function, final Scriptable scope,
	        final Scriptable thisObject, final Object[] args) {
		// The match is on the function's source text, so any function containing this throw is
		// never called, whatever its arguments.
		if(StringUtils.contains(function.toString(),"throw new Error(\"load \"")){
			return null;
		}
		Long startTime = System.currentTimeMillis();
		Object o = super.callFunction(htmlPage, function, scope, thisObject, args);
		Long elapsed = System.currentTimeMillis() - startTime;
		if(elapsed>1000l){
			logger.info("###"+elapsed);
		}
		return o ;
	}

	
	public HtmlUnitContextFactory getContextFactory(){
		return contextFactory;
	}
	@Override
	protected void handleJavaScriptException(ScriptException scriptException, boolean triggerOnError) {
		// With no web client there is nothing to report the error to, so the exception is dropped
		// without triggering onerror.
		if(getWebClient()==null){
			return ;
		}
		super.handleJavaScriptException(scriptException, triggerOnError);
	}
}
