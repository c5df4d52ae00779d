/*
 * Static lookup of host overrides. getHost finds the first map key contained in a host string and
 * returns the mapped value, except that the single preset key is routed through getIPByName
 * instead.
 */
package com.gargoylesoftware.htmlunit.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Const {
	//缓存的网址标识
	public static String CATCHE_URL_SIGN = "(cacheUrl)$";
	public static String H5API_M_TAOBAO_COM = "h5api.m.taobao.com";
	
	public static final String TAOBAO_HOST = "106.11.132.5";
	public static final Map<String,String> hostMap = new HashMap<String,String>();
	static{
		hostMap.put(H5API_M_TAOBAO_COM, TAOBAO_HOST);
	}
	/**
	 * Returns null when no key matches; StringUtils.contains also treats a null host as no match.
	 */
	public static String getHost(String host){
		Iterator ite = hostMap.keySet().iterator();
		while(ite.hasNext()){
			String _host = (String)ite.next();
			if(StringUtils.contains(host, _host)){
				if(H5API_M_TAOBAO_COM.equals(_host)){
					return getIPByName(H5API_M_TAOBAO_COM);
				}
				return hostMap.get(_host);
			}
		}
		return null;
	}
	/**
	 * 解析域名，返回传入的域名
	 * @param domain 域名
	 */
	public static String getIPByName(String domain) {
		// A resolution failure only prints the stack trace, and every path returns the domain
		// argument unchanged.
		InetAddress address = null;
		try {
			address = InetAddress.getByName(domain);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		if (address != null)
			address.getHostAddress();
		return domain;
		
	}
}
