package com.gargoylesoftware.htmlunit.vo.fetch;

/**
 * One rewrite of a response body: regex "^" prepends replace, a regex starting with "@{" is
 * replaced literally, any other regex is replaced as a regular expression.
 */
public class ContextRegexVo {

	private String regex;
	private String replace;

	public ContextRegexVo(String regex, String replace) {
		this.regex = regex;
		this.replace = replace;
	}

	public String getRegex() {
		return regex;
	}

	public String getReplace() {
		return replace;
	}
}
