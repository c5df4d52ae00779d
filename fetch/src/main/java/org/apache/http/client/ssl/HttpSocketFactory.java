package org.apache.http.client.ssl;

import app.http.client.PlainSocketFactory;

/**
 * The "http" socket factory that reports its sockets: PlainSocketFactory.
 */
public class HttpSocketFactory extends PlainSocketFactory {

	public HttpSocketFactory(ClientContext client) {
		super(client);
	}
}
