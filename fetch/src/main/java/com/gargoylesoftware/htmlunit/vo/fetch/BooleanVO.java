package com.gargoylesoftware.htmlunit.vo.fetch;

/**
 * A flag shared between threads: the worker threads read isFinish before each attempt, the
 * starting thread sets it once the result is in.
 */
public class BooleanVO {

	public volatile boolean isFinish = false;

	public void setFinish(boolean finish) {
		this.isFinish = finish;
	}
}
