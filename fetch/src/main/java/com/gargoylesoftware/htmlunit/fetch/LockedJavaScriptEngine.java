/*
 * Gates every script execution and function call on the web client's validity. Each of the four
 * overrides reads the client's isvalid flag while holding its lock_, returns null without running
 * anything once the client is invalid, and otherwise delegates to JavaScriptEngine. The lock
 * covers only the check, so the script itself runs outside it, and with a null web client the
 * check is skipped.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.javascript.JavaScriptEngine;

import net.sourceforge.htmlunit.corejs.javascript.Function;
import net.sourceforge.htmlunit.corejs.javascript.Script;
import net.sourceforge.htmlunit.corejs.javascript.Scriptable;

public class LockedJavaScriptEngine extends JavaScriptEngine {
	FetchWebClient webClient = null;
	public LockedJavaScriptEngine(FetchWebClient webClient) {
		super(webClient);
		this.webClient = webClient;
	}
	/**
	 * Callers receive null rather than a script result when the client has become invalid, so they
	 * must tolerate a null return.
	 */
	public Object execute(final HtmlPage page, final Scriptable scope, final Script script) {
		if(webClient!=null){
			synchronized (webClient.lock_) {
				if(!webClient.isvalid)
					return null;
			}
		}
		return super.execute(page, scope, script);
	}
	
	public Object execute(final HtmlPage page, final Script script) {
		if(webClient!=null){
			synchronized (webClient.lock_) {
				if(!webClient.isvalid)
					return null;
			}
		}
		return super.execute(page, script);
	}
	
	public Object callFunction(final HtmlPage page, final Function function,final Scriptable scope, final Scriptable thisObject, final Object[] args) {
		if(webClient!=null){
			synchronized (webClient.lock_) {
				if(!webClient.isvalid)
					return null;
			}
		}
		return super.callFunction(page, function, scope, thisObject, args);
	}
	
	public Object callFunction(final HtmlPage page, final Function function, final Scriptable scope, final Object[] args, final DomNode htmlElement) {
		if(webClient!=null){
			synchronized (webClient.lock_) {
				if(!webClient.isvalid)
					return null;
			}
		}
		return super.callFunction(page, function, scope, args, htmlElement);
	}
}
