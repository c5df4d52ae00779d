package com.gargoylesoftware.htmlunit.util;

import com.gargoylesoftware.htmlunit.fetch.FetchWebClient;

import java.util.Iterator;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class UrlReplacer {
	/**
	 * 获取替换后的Url
	 */
	public static String replaceUrl(FetchWebClient client,String src){
		String url = null;
		if(MapUtils.isNotEmpty(client.getReplaceUrls())){
			Iterator<String> ite = client.getReplaceUrls().keySet().iterator();
			while(ite.hasNext()){
				String _url = (String)ite.next();
				if(matchesUrl(client,src, _url)){
					return (String) client.getReplaceUrls().get(_url);
				}
			}
		}
		return url; 
	}
	public static String replaceKey(FetchWebClient client,String src){
		String url = null;
		if(MapUtils.isNotEmpty(client.getReplaceUrls())){
			Iterator<String> ite = client.getReplaceUrls().keySet().iterator();
			while(ite.hasNext()){
				String _url = (String)ite.next();
				if(matchesUrl(client,src, _url)){
					return _url;
				}
			}
		}
		return url; 
	}
	/**
	 * 去网址做匹配
	 */
	private static boolean matchesUrl(FetchWebClient client,String src,String sign){
		boolean finded = false;//是否有对应的缓存网址
		boolean res = false;
		for (String path : client.getCacheFileUrls()) {
			if(!StringUtils.endsWith(path, Const.CATCHE_URL_SIGN)){
				continue;
			}
			String tmpPath = StringUtils.substringBefore(path, Const.CATCHE_URL_SIGN);
			if(!StringUtils.equals(tmpPath, sign)){
				continue;//不相等就继续
			}
			finded = true;
			if(StringUtils.contains(tmpPath, "//")){
				tmpPath = StringUtils.remove(StringUtils.substringAfter(tmpPath, "//"),"/");
			}
			String host = null;
			if(StringUtils.countMatches(src, "/")>2){
			    host = StringUtils.substringBetween(src,"//","/");
			}else{
				 host  = StringUtils.substringAfter(src,"//");
			}
			if(host.contains(tmpPath)){
				res = true;
				break;
			}
		}
		if(finded){
			return res;
		}
		res = StringUtils.contains(src, sign);
		return res;
		
	}
}
