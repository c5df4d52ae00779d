/*
 * Sends the first argument of every debug, info and error console call, converted with
 * String.valueOf, to the web client's filterUrlSave tagged "console", then prints the messages as
 * the base WebConsole does.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.WebConsole;

public class LoggingWebConsole extends WebConsole {
	FetchWebClient webClient = null;
	public LoggingWebConsole(FetchWebClient webClient) {
		this.webClient = webClient;
	}
	@Override
    public void debug(final Object... messages) {
        // Empty or null argument lists skip the save but are still passed to the base console;
        // only the first argument is saved.
        if(messages!=null && messages.length!=0){
        	webClient.filterUrlSave(String.valueOf(messages[0]),"console");
        }
    	super.debug(messages);
    }
    
    @Override
    public void info(final Object... messages) {
        if(messages!=null && messages.length!=0){
        	webClient.filterUrlSave(String.valueOf(messages[0]),"console");
        }
    	super.info(messages);
    }
    @Override
    public void error(final Object... messages) {
        if(messages!=null && messages.length!=0){
        	webClient.filterUrlSave(String.valueOf(messages[0]),"console");
        }
    	super.error(messages);
    }
}
