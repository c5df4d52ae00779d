/*
 * A BrowserCompatSpec cookie spec that keeps the CookieSpecProvider it was built with and
 * overrides validate only to delegate to the parent. Cookie parsing, matching and validation
 * therefore follow BrowserCompatSpec's rules unchanged.
 */
package com.gargoylesoftware.htmlunit.fetch;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;

class BrowserCompatSpecWrapper extends BrowserCompatSpec {

	final CookieSpecProvider provider;

	BrowserCompatSpecWrapper(CookieSpecProvider provider) {
		super();
		this.provider = provider;
	}

	 @Override
	 public void validate(final Cookie cookie, final CookieOrigin origin) throws MalformedCookieException {
		super.validate(cookie, origin);
    }
}
