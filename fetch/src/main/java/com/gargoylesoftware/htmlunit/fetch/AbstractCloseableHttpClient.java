/*
 * Extends Apache's CloseableHttpClient so that closeClient first closes any attached
 * ConnectionResources, then runs the subclass's own closeall cleanup.
 */
package com.gargoylesoftware.htmlunit.fetch;

import app.http.client.ConnectionResources;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

public abstract class AbstractCloseableHttpClient extends CloseableHttpClient implements ClientCloseable
{
	ConnectionResources closeables = null;
	public void closeClient() throws IOException
	{
		if(closeables!= null)
		{
			closeables.closeAll();
		}
		closeall();
	}

	public abstract void closeall() throws IOException;

	public void initCloseabes(ConnectionResources closeables)
	{
		if(this.closeables != null)
		{
			// Any previously attached set has release called before it is replaced. Passing null
			// detaches the current set without closing it.
			this.closeables.release();
		}
		this.closeables = closeables;
	}
}
