/*
 * Builds an Apache HttpClient and wraps it, with a per-client request config, in a
 * FetchHttpClient. The static cookie spec registry is shared by every client built here, and its
 * "crawlSpec" entry is the one the request config selects.
 */
package com.gargoylesoftware.htmlunit.util;

import com.gargoylesoftware.htmlunit.fetch.FetchHttpClient;
import com.gargoylesoftware.htmlunit.fetch.NumberUtil;

import org.apache.http.client.ssl.ClientContext;
import org.apache.http.client.ssl.HttpClientConfigurer;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public class HttpClientUtils {

	/**
	 * Each create call returns a new PermissiveCookieSpec that is given this provider.
	 */
	static CookieSpecProvider crawlSpecProvider = new CookieSpecProvider(){
        public CookieSpec create(HttpContext context) {
        	return new PermissiveCookieSpec(this);
        }
    };
    /**
     * The name "crawlSpec" registered here must match the name passed to setCookieSpec below, or
     * requests would name a spec the registry lacks.
     */
    static Registry<CookieSpecProvider> cookieSpecRegistry = RegistryBuilder.<CookieSpecProvider>create()
            .register(CookieSpecs.BEST_MATCH, new BestMatchSpecFactory())
            .register(CookieSpecs.BROWSER_COMPATIBILITY, new BrowserCompatSpecFactory())
            .register("crawlSpec", crawlSpecProvider)
            .build();

	public static CloseableHttpClient getHttpClient(String proxyHost, Integer proxyPort,
		Integer connectTimeout, Integer socketTimeout) {
	    SSLContext sslContext = null;
	    try {
            sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
                // trusts nothing by itself: the chain is checked against the JVM's trust store
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    return false;
                }
            }).build();
        } catch (Exception e) {
            // On failure the exception is only printed, and a null sslContext is passed on to the
            // builder.
            e.printStackTrace();
        }
        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultRequestConfig(null);
        builder.setSSLContext(sslContext);
        HttpClientConfigurer.configure(builder, new ClientContext(), true);
        // This is set after configure, so this registry replaces any cookie registry set before
        // it.
        builder.setDefaultCookieSpecRegistry(cookieSpecRegistry);
        CloseableHttpClient httpClient = builder.build();
		
        // Timeouts are in milliseconds. connectTimeout and socketTimeout are unboxed to int here,
        // so null values throw NullPointerException.
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom().setCookieSpec("crawlSpec").
    			setConnectionRequestTimeout(3000).
    			setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout);
    	
    	
    	RequestConfig requestConfig = null;
    	
		// A proxy is used only when both the host is non-empty and the port is not zero; for
		// example, host "" with port 8080 builds a config with no proxy.
		if (!StringUtils.isEmpty(proxyHost) && !NumberUtil.isZero(proxyPort)) {
			
			HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
			
			requestConfig = requestConfigBuilder.setProxy(proxy).build();
			
		} else {
			requestConfig = requestConfigBuilder.build();
		}
		
		
		
		return new FetchHttpClient(httpClient, requestConfig, true);
	
	}
}
