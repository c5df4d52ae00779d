package com.gargoylesoftware.htmlunit.a.a;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.javascript.background.BackgroundJavaScriptFactory;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptExecutor;

/*
 * swap default BackgroundJavaScriptFactory with this
 * that will return the executor c
 * as the executor, which is patched to work with the
 * fetch client
 * 
 */
public class a_2 extends BackgroundJavaScriptFactory {

	private static BackgroundJavaScriptFactory instance = null;
	
	/**
	 * Each WebClient gets its own new c executor; nothing is shared between clients.
	 */
	@Override
	public JavaScriptExecutor createJavaScriptExecutor(WebClient webClient) {
		c ex = new c(webClient);
		return ex;
	}
	
	/**
	 * Installs this factory globally only on the first call. Later calls leave the registered
	 * factory as it is.
	 */
	public static void initFactory() {
		if (instance == null) {
			instance = new a_2();
			BackgroundJavaScriptFactory.setFactory(instance);
		}
	}
}
