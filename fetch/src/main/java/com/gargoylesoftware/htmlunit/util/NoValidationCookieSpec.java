/*
 * Cookie spec that keeps BrowserCompatSpec's parsing and matching but overrides validate with an
 * empty body, so no cookie is rejected during validation.
 */
package com.gargoylesoftware.htmlunit.util;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;

/**
 * 不校验cookie
 */
class NoValidationCookieSpec extends BrowserCompatSpec {
	NoValidationCookieSpec() {
		super();
	}
	@Override
	public void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException {
		// 接受所有cookie
	}
}
