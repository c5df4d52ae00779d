/*
 * Contract for clients shut down through closeClient, which may throw any checked exception.
 */
package com.gargoylesoftware.htmlunit.fetch;

public interface ClientCloseable {

	public void closeClient() throws Exception;
}
