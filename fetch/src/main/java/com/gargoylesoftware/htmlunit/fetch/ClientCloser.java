/*
 * Callback contract for shutting down a client and its resources.
 */
package com.gargoylesoftware.htmlunit.fetch;

public interface ClientCloser {
		
		public void closeClient() throws Exception;
}
