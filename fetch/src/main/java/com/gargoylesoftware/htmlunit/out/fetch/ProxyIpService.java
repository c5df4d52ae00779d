package com.gargoylesoftware.htmlunit.out.fetch;

import com.gargoylesoftware.htmlunit.vo.fetch.IpAgent;

import java.util.List;

public interface ProxyIpService {

	/**
	 * 获取代理IP
	 *
	 * @param count 代理IP数量
	 */
	List<IpAgent> getProxyip(Integer count);

	/**
	 * 获取匿名代理IP
	 *
	 * @param count 代理IP数量
	 */
	List<IpAgent> getAnonymousIp(Integer count);

	/**
	 * 反馈代理IP
	 *
	 * @param entry 失败的IP对象
	 */
	void feedback(IpAgent entry);

	/**
	 * Returns a single agent, unlike the count-based methods above.
	 */
	IpAgent getHaIp();
}
