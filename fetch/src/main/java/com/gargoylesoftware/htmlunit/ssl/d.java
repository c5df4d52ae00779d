package com.gargoylesoftware.htmlunit.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcher;

/**
 * HttpClient's DefaultHostnameVerifier (a final class) under its short name.
 */
public class d implements HostnameVerifier {

	private final DefaultHostnameVerifier verifier;

	public d(final PublicSuffixMatcher publicSuffixMatcher) {
		this.verifier = new DefaultHostnameVerifier(publicSuffixMatcher);
	}

	@Override
	public boolean verify(final String host, final SSLSession session) {
		return verifier.verify(host, session);
	}
}
