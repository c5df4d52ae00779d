/*
 * Holds a replacement URL and an optional map from regex strings to values. The single-argument
 * constructor leaves the map null, and nothing in this class applies either value.
 */
package com.gargoylesoftware.htmlunit.fetch;

import java.util.Map;

public class UrlReplaceRule {

	private Map<String, String> regexToValue = null;
	private String replaceUrl = null;

	public UrlReplaceRule(String replaceUrl) {
		this.replaceUrl = replaceUrl;
	}

	public UrlReplaceRule(String replaceUrl, Map<String, String> regexToValue) {
		this.replaceUrl = replaceUrl;
		this.regexToValue = regexToValue;
	}

	public Map<String, String> getRegexToValue() {
		return regexToValue;
	}

	public void setRegexToValue(Map<String, String> regexToValue) {
		this.regexToValue = regexToValue;
	}

	public String getReplaceUrl() {
		return replaceUrl;
	}

	public void setReplaceUrl(String replaceUrl) {
		this.replaceUrl = replaceUrl;
	}
}
