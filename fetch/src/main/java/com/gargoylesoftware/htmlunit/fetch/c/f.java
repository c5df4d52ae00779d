package com.gargoylesoftware.htmlunit.fetch.c;

import com.gargoylesoftware.htmlunit.thread.fetch.CellHandler;
import com.gargoylesoftware.htmlunit.thread.fetch.VarContext;

/**
 * CellHandler for cells of type j.
 */
public interface f<T> extends CellHandler<T> {

	public Object closeCell(j cell, Object... params);

	@Override
	default Object closeCell(VarContext cell, Object... params) {
		return closeCell((j) cell, params);
	}
}
