package com.gargoylesoftware.htmlunit.execption;

/**
 * A failure while fetching, unchecked so that it passes through the HtmlUnit callbacks; it wraps
 * the exception that caused it.
 */
public class FetchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FetchException(Throwable cause) {
		super(cause);
	}
}
