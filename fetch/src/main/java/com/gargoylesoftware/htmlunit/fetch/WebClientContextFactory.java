/*
 * HtmlUnit JavaScript context factory bound to a WebClient, adding nothing to its parent.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.javascript.HtmlUnitContextFactory;

public class WebClientContextFactory extends HtmlUnitContextFactory   {


	public WebClientContextFactory(WebClient webClient) {
		super(webClient);
	}
}
