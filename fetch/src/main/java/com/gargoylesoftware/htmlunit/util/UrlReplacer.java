/*
 * Finds, in the client's replacement map, the first entry (in key-set order) whose key matches a
 * URL; replaceUrl returns its value, replaceKey its key, both null when nothing matches. A key
 * equal to a cache URL minus Const.CATCHE_URL_SIGN is matched by host, any other key by substring.
 */
package com.gargoylesoftware.htmlunit.util;

import com.gargoylesoftware.htmlunit.fetch.FetchWebClient;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class UrlReplacer {
	

	/**
	 * 返回与 url 匹配的替换地址，无匹配时返回 null
	 */
	public static String replaceUrl(FetchWebClient client, String url) {
		
		String replaceUrl = null;
		
		if (MapUtils.isNotEmpty(client.getReplaceUrls())) {
			for (String key : client.getReplaceUrls().keySet()) {
				if (matchesUrl(client, url, key)) {
					replaceUrl = client.getReplaceUrls().get(key);
					break;
				}
			}
		}
		return replaceUrl;
		
	}	
	
	public static String replaceKey(FetchWebClient client, String url) {
		
		String orignalKey = null;
		
		if (MapUtils.isNotEmpty(client.getReplaceUrls())) {
			for (String key : client.getReplaceUrls().keySet()) {
				if (matchesUrl(client, url, key)) {
					orignalKey = key;
					break;
				}
			}
		}
		return orignalKey;
		
	}	
	
	/**
	 * 判断 url 是否与 key 匹配
	 */
	private static boolean matchesUrl(FetchWebClient client, String url, String key) {
		
		boolean urlSubstringMatches = false;
		boolean isUrlBase = false;
		for (String cacheUrl : client.getCacheFileUrls()) {
			
			// 以标记结尾的缓存地址，按域名匹配
			if (StringUtils.endsWith(cacheUrl, Const.CATCHE_URL_SIGN)){
				
				String cacheUrlBase = StringUtils.substringBefore(cacheUrl, Const.CATCHE_URL_SIGN);
				
				if (StringUtils.equals(cacheUrlBase, key)) {
					
					isUrlBase = true;
					
					String cacheUrlBaseDomain = StringUtils.contains(cacheUrlBase, "//") ? 
							StringUtils.remove(StringUtils.substringAfter(cacheUrlBase, "//"), "/") : cacheUrlBase;

					String host = StringUtils.countMatches(url, "/") > 2? StringUtils.substringBetween(url, "//", "/"): StringUtils.substringAfter(url, "//");
					
					// Containment, so host "cdn.a.com" also matches "a.com".
					if (host.contains(cacheUrlBaseDomain)) {
						urlSubstringMatches = true;
						break;						
					}				

				}
				
			}
			
		}
		
		// A key that is a cache base never falls back to substring matching, even when its host
		// check failed.
		if (!isUrlBase) {
			if (StringUtils.contains(url, key)) {
				urlSubstringMatches = true;
			}
		}
		
		
		
		return urlSubstringMatches;
		
	}	

}
