/*
 * Runs a background timer that calls closeClient on its owner once the timeout elapses, unless
 * notifyWait is called first. Each constructor starts its own thread at once, and that thread
 * blocks on a one-shot latch for at most timeout milliseconds; notifyWait sets the stopped flag
 * and releases the latch, so the thread wakes early and skips the close.
 */
package com.gargoylesoftware.htmlunit.fetch;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 这是一个监视线程。
 * 因此：monitor 来监视对应的webclient的执行情况
 */
public class ClientWatcher implements Runnable {
	protected Log logger = LogFactory.getLog(getClass());
	private ClientCloser owner = null;
	private Integer timeout = 1000;
	private boolean stopped = false;
	Thread thread = null;
	String lock = "lock";
	private CountDownLatch latch = new CountDownLatch(1);
	Long counter = 0L;

	/**
	 * @param owner
	 *            发出当前请求的webclient
	 * @param timeout
	 *            超时时间设置为多少。当超时后，将调用webclient的closeClient方法，通知对方，请求实效
	 * @param name
	 *            监视线程的名称
	 */
	public ClientWatcher(ClientCloser owner, Integer timeout, String name) {
		this.owner = owner;
		this.timeout = timeout;
		thread = new Thread(this);
		thread.setName(name);
		thread.start();
	}

	public ClientWatcher(ClientCloser owner, Integer timeout) {
		this.owner = owner;
		this.timeout = timeout;
		thread = new Thread(this);
		// A timeout of 0 is replaced by 3000 ms, and the thread name gets an underscore to show
		// that the default was used.
		if (timeout == 0) {
			this.timeout = 3000;
			thread.setName("ThreadWatch _:" + this.timeout);
		} else {
			thread.setName("ThreadWatch :" + timeout);
		}
		thread.start();
	}

	public void setName(String name) {
		thread.setName(name);
	}

	@Override
	public void run() {
		try {
			// Returns either when notifyWait releases the latch or when the timeout passes, and
			// both cases go on to the stopped check below.
			latch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			if (!stopped) {
				// Reached when the wait ended without notifyWait having been called, whether by
				// timeout or by interrupt.
				owner.closeClient();
			}
			thread = null;
		} catch (Exception e) {
			logger.info(e);
		}
	}

	public void notifyWait() {
		stopped = true;
		latch.countDown();
	}

	private static CountDownLatch forever = new CountDownLatch(1);

	/**
	 * Demo: five watchers with 5000 ms timeouts are all stopped after one second, so none calls
	 * closeClient, and the final await on a latch nobody counts down keeps main alive.
	 */
	public static void main(String args[]) throws InterruptedException {
		ClientWatcher watcher1 = new ClientWatcher(new FetchWebClient(), 5000, "man1");
		ClientWatcher watcher2 = new ClientWatcher(new FetchWebClient(), 5000, "man2");
		ClientWatcher watcher3 = new ClientWatcher(new FetchWebClient(), 5000, "man3");
		ClientWatcher watcher4 = new ClientWatcher(new FetchWebClient(), 5000, "man4");
		ClientWatcher watcher5 = new ClientWatcher(new FetchWebClient(), 5000, "man5");
		Thread.sleep(1000);
		watcher5.notifyWait();
		watcher4.notifyWait();
		watcher2.notifyWait();
		watcher3.notifyWait();
		watcher1.notifyWait();
		forever.await();
	}
}
