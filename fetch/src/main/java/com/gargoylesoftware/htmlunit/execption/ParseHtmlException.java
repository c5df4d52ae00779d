package com.gargoylesoftware.htmlunit.execption;

/**
 * A fetched page whose content could not be parsed into its result object.
 */
public class ParseHtmlException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseHtmlException(String message) {
		super(message);
	}

	public ParseHtmlException(Throwable cause) {
		super(cause);
	}
}
