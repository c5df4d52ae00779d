package com.gargoylesoftware.htmlunit.fetch.a;

import app.http.client.ConnectionResources;

/**
 * The socket registry under its short name: close() closes every socket, clear() forgets them.
 */
public class d extends ConnectionResources
{

	public void close()
	{
		closeAll();
	}

	public void clear()
	{
		release();
	}
}
