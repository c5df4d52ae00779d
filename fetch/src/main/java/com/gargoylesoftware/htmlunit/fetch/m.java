package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.WebResponseData;

/**
 * CachingWebResponse under its short name: a(response) sets the delegate, a() closes the streams.
 */
class m extends CachingWebResponse {

	private static final long serialVersionUID = 1L;

	m(final WebResponseData webResponseData, final WebRequest webRequest, final long loadTime) {
		super(webResponseData, webRequest, loadTime);
	}

	void a(final WebResponse webResponse) {
		setDelegate(webResponse);
	}

	void a() {
		closeStreams();
	}
}
