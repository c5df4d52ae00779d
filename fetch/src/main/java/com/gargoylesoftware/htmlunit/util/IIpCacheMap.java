/*
 * Declares per-key operations on IpAgent entries: adding with a limit, indexed lookup, counting
 * and removing one entry.
 */
package com.gargoylesoftware.htmlunit.util;

import com.gargoylesoftware.htmlunit.vo.fetch.IpAgent;

public interface IIpCacheMap {
	public void lpush(String k,IpAgent agent,Integer limit);
	
	public IpAgent get(String k,Integer index);
	
	public Integer size(String k);
	/**
	 * 弹出一个元素
	 */
	public IpAgent rpop(String k);
}
