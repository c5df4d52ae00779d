/*
 * Holds a display name that toString returns; a placeholder is used when none is given.
 */
package com.gargoylesoftware.htmlunit.fetch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Label {
	private Log log = LogFactory.getLog(this.getClass());
	private String name = "未定义";

	Label() {
	}

	Label(String name) {
		// Each named construction logs the name at error level.
		log.error(name);

		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
