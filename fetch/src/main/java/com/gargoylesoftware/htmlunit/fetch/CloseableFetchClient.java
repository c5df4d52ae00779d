/*
 * Abstract HttpClient base that pairs a client with a ConnectionResources set. closeClient frees
 * those resources first, then calls the subclass's own closeall.
 */
package com.gargoylesoftware.htmlunit.fetch;

import app.http.client.ConnectionResources;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

public abstract class CloseableFetchClient extends CloseableHttpClient implements ClientCloser {

	ConnectionResources resources = null;
	
	@Override
	public void closeClient() throws IOException {
	   if (resources!=null)
		 resources.closeAll();
	   closeall();
	}
	
	
	public abstract void closeall() throws IOException ;
	
	
	/**
	 * Releases any resources already held before taking the new ones; passing null just drops the
	 * current ones.
	 */
	public void initCloseabes(ConnectionResources resources) {
		if (this.resources!=null)
			this.resources.release();
		this.resources = resources;
	}
	
}
