/*
 * Callback that receives a VarContext whose held resources should be released.
 */
package com.gargoylesoftware.htmlunit.thread.fetch;

public interface CellHandler<T> {
	public Object closeCell(VarContext cell,Object... params);
}
