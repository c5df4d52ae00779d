/*
 * Adapts CellThreadExecutor to tasks that take a typed parameter list and need no VarContext.
 * start runs the parent's thread logic and returns its first result, or null when there are no
 * results. The overrides that receive a VarContext drop it and call the simpler abstract methods.
 */
package com.gargoylesoftware.htmlunit.out.fetch;

import com.gargoylesoftware.htmlunit.thread.fetch.CellThreadExecutor;
import com.gargoylesoftware.htmlunit.thread.fetch.VarContext;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单一条目执行类
 *
 * @param <P> 参数条目类
 * @param <T> 执行结果类
 */
public abstract class AbsPOExecutor<P, T> extends CellThreadExecutor<T> {

	/**
	 * 启动计算，返回第一个结果
	 *
	 * @param params 参与并发计算的参数
	 * @param timeout 超时限制
	 */
	public T start(String proxyServer, List<P> params, Long timeout, Object... args) throws Exception {
		// The super call reaches the parent's startThread and bypasses the override below, which
		// returns null.
		List<T> result = super.startThread(proxyServer, params, timeout, args);

		if (CollectionUtils.isEmpty(result))
			return null;
		return result.get(0);

	}

	@Override
	@Deprecated
	protected List<T> startThread(String proxyServer, List params, Long timeout, Object... args) throws Exception {
		return null;
	}

	protected abstract T runCell(List<P> params, Object... args);

	@Override
	protected T runCell(List params, VarContext context, Object... args) {
		// Unchecked cast: the parameter list passed in is assumed to hold P elements.
		return this.runCell((List<P>) params, args);
	}

	protected abstract Boolean isFail(T result);

	@Override
	protected Boolean isFail(T result, VarContext context, Object... args) {
		return isFail(result);
	}

	@Override
	public Object closeCell(VarContext vc, Object... args) {
		return null;
	}
}
