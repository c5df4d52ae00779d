package com.gargoylesoftware.htmlunit.vo.fetch;

/**
 * A rewrite rule for the URLs of one domain. It applies only to URLs containing identify (when
 * set). Type 1 replaces every match of the regular expression keyWord by replace; type 2 appends
 * replace when keyWord is absent; type 4 removes the first keyWord parameter when keyWord occurs
 * more than once.
 */
public class UrlResetDto {

	private String identify;
	private int type;
	private String keyWord;
	private String replace;

	public UrlResetDto(String identify, int type, String keyWord, String replace) {
		this.identify = identify;
		this.type = type;
		this.keyWord = keyWord;
		this.replace = replace;
	}

	public String getIdentify() {
		return identify;
	}

	public int getType() {
		return type;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public String getReplace() {
		return replace;
	}
}
