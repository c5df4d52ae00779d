package com.gargoylesoftware.htmlunit.util;

import app.http.client.ConnectionResources;
import app.http.client.HttpClientConfigurer;

import com.gargoylesoftware.htmlunit.fetch.FetchHttpClient;
import com.gargoylesoftware.htmlunit.fetch.NumberUtil;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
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

public class HttpClientUtils {
	static CookieSpecProvider cookieSpecProvider = new CookieSpecProvider() {
		public CookieSpec create(HttpContext context) {
			return new NoValidationCookieSpec();
		}
	};
	static Registry<CookieSpecProvider> cookieSpecRegistry = RegistryBuilder
			.<CookieSpecProvider> create().register("best-match", new BestMatchSpecFactory())
			.register("compatibility", new BrowserCompatSpecFactory())
			.register("crawlSpec", cookieSpecProvider).build();

	/**
	 * 访问HTTP客服端
	 * @param proxyServer 代理服务器
	 * @param port 代理端口
	 * @param connectTimeout 请求超时
	 * @param socketTimeout 响应超时
	 */
	public static CloseableHttpClient getHttpClient(String proxyServer,Integer port,Integer connectTimeout,Integer socketTimeout){
		SSLContext sslContext = null;
		RequestConfig config = null;
		try {
			SSLContextBuilder builder = new SSLContextBuilder();

	        
	        sslContext = builder.build();
		}catch(Exception e){
			e.printStackTrace();
		}
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

        httpClientBuilder.setDefaultRequestConfig(null);
        httpClientBuilder.setSSLContext(sslContext);
        
        ConnectionResources connR = new ConnectionResources();
        HttpClientConfigurer.configure(httpClientBuilder, connR, true);
        
        
        httpClientBuilder.setDefaultCookieSpecRegistry(cookieSpecRegistry);
        CloseableHttpClient httpClient = httpClientBuilder.build();
        RequestConfig.Builder configBuilder = RequestConfig.custom().setCookieSpec("crawlSpec")
        		.setConnectionRequestTimeout(3000)
        		.setConnectTimeout(connectTimeout)
        		.setSocketTimeout(socketTimeout);
        if(!StringUtils.isEmpty(proxyServer) && !NumberUtil.isZero(port)){
        	config = configBuilder.setProxy(new HttpHost(proxyServer,port,"http")).build();
        }else{
        	config = configBuilder.build();
        }
        FetchHttpClient  res = new FetchHttpClient(httpClient, config,true);
        return res;
	}

}
