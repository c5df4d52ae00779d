/*
 * Declares a no-argument run, failure check and close for a cell.
 */
package com.gargoylesoftware.htmlunit.thread.fetch;

public interface CellOperations {
	public Object runCell();
	public Object isFail();
	public Object closeCell();
}
