/*
 * Wraps a one-count CountDownLatch together with a stored result index and a failure counter, all
 * guarded by the latch's monitor. threadWait blocks for at most timeout milliseconds and ignores
 * whether the latch was actually released.
 */
package com.gargoylesoftware.htmlunit.thread.fetch;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 结果同步锁
 */
public class ResultLatch{
	int count = 0;
	Integer result = null;
	CountDownLatch latch = null;
	Long timeout = 0L;
	public ResultLatch(CountDownLatch latch ,Long timeout) {
		this.latch = latch;
		this.timeout = timeout;
	}
	public void countDown(Integer i){
		synchronized (latch) {
			this.result = i;
			this.latch.countDown();
		}
	}
	public int inc(){
		synchronized (latch) {
			this.count++;
			return this.count;
		}
	}
	public void threadWait() throws InterruptedException {
		this.latch.await(timeout, TimeUnit.MILLISECONDS);
	}
	public Integer getI() {
		synchronized (latch) {
			return this.result;
		}
	}
	
}
