package com.gargoylesoftware.htmlunit.fetch;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * An HTTP client whose closeClient also releases an attached set of closeables.
 */
public abstract class AbstractCloseableHttpClient extends CloseableHttpClient implements ClientCloseable
{
	com.gargoylesoftware.htmlunit.fetch.a.d closeables = null;
	public void closeClient() throws IOException
	{
		if(closeables!= null)
		{
			closeables.close();
		}
		// Registered closeables are released before closeall runs.
		closeall();
	}

	public abstract void closeall() throws IOException;

	public void initCloseabes(com.gargoylesoftware.htmlunit.fetch.a.d closeables)
	{
		if(this.closeables != null)
		{
			// Replacing the closeables clears the previous set without closing its contents.
			this.closeables.clear();
		}
		this.closeables = closeables;
	}
}
