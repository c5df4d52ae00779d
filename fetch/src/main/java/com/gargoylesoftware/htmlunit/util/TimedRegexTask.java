/*
 * Runs a subclass's run on a one-thread executor and waits at most 6000 ms, all inside the
 * constructor, so getResult is ready once construction ends. A timeout or a failure in run
 * surfaces as a RuntimeException from the constructor. The interruptible wrapper lets
 * shutdownNow's interrupt stop a match still reading input.
 */
package com.gargoylesoftware.htmlunit.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class TimedRegexTask<T> {
	private T result = null;

	/**
	 * 执行一个正则匹配任务，并做超时控制（6000 毫秒）。
	 * @param pattern 正则表达式模式
	 * @param input 要匹配的文本串
	 */
	TimedRegexTask(final Pattern pattern, final String input) {
		// 单线程的线程池
		ExecutorService executorService = Executors.newFixedThreadPool(1);
		// 提交任务，返回可取消任务的句柄
		Future<T> future = executorService.submit(new Callable<T>() {
			@Override
			public T call() throws Exception {
				// 用可中断的 CharSequence 包装输入，使超时后匹配能被中断
				Matcher matcher = pattern.matcher(new InterruptibleCharSequence(input));
				return run(matcher);
			}
		});
		// 捕获正则运行超时异常
		try {
			// Blocks the constructing thread; on timeout the task keeps running until the
			// interrupt in finally.
			result = future.get(6000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// 超时或执行异常时包装为运行时异常抛出
			throw new RuntimeException(e);
		} finally {
			// 中断仍在执行的任务
			executorService.shutdownNow();
		}
	}
	T getResult() {
		return result;
	}
	/**
	 * 本任务的执行内容
	 * @param matcher 已被可中断CharSequence构造的正则匹配器
	 * @return 要返回的结果
	 */
	public abstract T run(final Matcher matcher);
}
