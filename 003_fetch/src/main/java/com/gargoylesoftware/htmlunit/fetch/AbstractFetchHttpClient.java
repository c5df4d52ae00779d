package com.gargoylesoftware.htmlunit.fetch;

import a.a.a.a.a.d;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

abstract public class AbstractFetchHttpClient extends CloseableHttpClient implements b {
	
	d resources =null;
	@Override
	public void closeClient() throws IOException {
		// Resources are released before the subclass's closeall runs.
		if(resources!=null)
			resources.a();
		
		this.closeall();
		
	}

	public abstract void closeall() throws IOException	;


	public void initCloseabes(d resources){
		// Replacing the resources first calls b() on the previous set.
		if(this.resources!=null){
			this.resources.b();
		}
		
		this.resources=resources;
	}


}
