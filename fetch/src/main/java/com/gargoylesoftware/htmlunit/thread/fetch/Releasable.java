/*
 * Declares a single no-argument close for something holding resources.
 */
package com.gargoylesoftware.htmlunit.thread.fetch;

public interface Releasable {
	public void close();
}
