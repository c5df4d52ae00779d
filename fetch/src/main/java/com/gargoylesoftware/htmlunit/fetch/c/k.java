package com.gargoylesoftware.htmlunit.fetch.c;

import com.gargoylesoftware.htmlunit.thread.fetch.ContextList;

/**
 * ContextList under its short name; a() closes the list.
 */
public class k extends ContextList {

	public void a() {
		close();
	}
}
