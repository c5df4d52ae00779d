/*
 * Closing happens in two steps. closeClient first closes any ConnectionResources handed in through
 * initCloseabes, then calls the subclass's closeall, so the connection resources close before the
 * client itself.
 */
package com.gargoylesoftware.htmlunit.fetch;

import app.http.client.ConnectionResources;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

abstract public class AbstractFetchHttpClient extends CloseableHttpClient implements ClientCloser {
	
	ConnectionResources resources =null;
	@Override
	public void closeClient() throws IOException {
		if(resources!=null)
			resources.closeAll();
		
		this.closeall();
		
	}

	public abstract void closeall() throws IOException	;


	public void initCloseabes(ConnectionResources resources){
		// Replacing the resources first releases the previous set.
		if(this.resources!=null){
			this.resources.release();
		}
		
		this.resources=resources;
	}


}
