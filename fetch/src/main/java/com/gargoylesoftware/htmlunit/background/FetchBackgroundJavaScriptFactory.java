package com.gargoylesoftware.htmlunit.background;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.javascript.background.BackgroundJavaScriptFactory;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptExecutor;

/*
 * swap default BackgroundJavaScriptFactory with this
 * that will return the executor FetchJavaScriptExecutor
 * as the executor, which is patched to work with the
 * fetch client
 * 
 */
public class FetchBackgroundJavaScriptFactory extends BackgroundJavaScriptFactory {

	private static BackgroundJavaScriptFactory instance = null;
	
	/**
	 * Each WebClient gets its own new FetchJavaScriptExecutor; nothing is shared between clients.
	 */
	@Override
	public JavaScriptExecutor createJavaScriptExecutor(WebClient webClient) {
		return new FetchJavaScriptExecutor(webClient);
	}
	
	/**
	 * Installs this factory globally only on the first call. Later calls leave the registered
	 * factory as it is.
	 */
	public static void initFactory() {
		if (instance == null) {
			instance = new FetchBackgroundJavaScriptFactory();
			BackgroundJavaScriptFactory.setFactory(instance);
		}
	}
}
