package com.gargoylesoftware.htmlunit.fetch.c;

import com.gargoylesoftware.htmlunit.thread.fetch.CellHandler;
import com.gargoylesoftware.htmlunit.thread.fetch.ContextList;
import com.gargoylesoftware.htmlunit.thread.fetch.VarContext;

/**
 * VarContext under its short name.
 */
public class j<T> extends VarContext<T> {

	public j(CellHandler runner, ContextList cellList) {
		super(runner, cellList);
	}
}
