/*
 * Starts a watchdog thread as soon as it is constructed, which waits on a one-shot latch for up to
 * timeout milliseconds and then calls closeClient on the ClientCloser unless notifyWait was called
 * first. notifyWait sets the flag and releases the latch, so the watcher wakes early and skips the
 * close. If the wait is interrupted, the error is logged and the close check still runs.
 */
package com.gargoylesoftware.htmlunit.fetch;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 依据一个client,建立一个客户端关闭的定时器
 *
 */
public class ClientWatchThread implements Runnable {

	protected Log logger = LogFactory.getLog(getClass());

	private ClientCloser client = null;
	private Integer timeout = 1000;
	private boolean notified = false;

	Thread thread = null;
	
	
	String lockName ="lock" ;
	
	private CountDownLatch waitLatch = new CountDownLatch(1); 
	
	Long startTime = 0l;

	/**
	 * 开启线程监控
	 * 
	 * @param client
	 * @param timeout 为0时使用3000毫秒
	 */
	public ClientWatchThread(ClientCloser client, Integer timeout) {
		this.client = client;
		this.timeout = timeout;
		thread = new Thread(this);
		// A timeout of 0 becomes 3000 ms in this constructor only; the named constructor keeps 0,
		// which makes the latch wait return at once.
		if (timeout == 0) {
			this.timeout = 3000 ; 	
			thread.setName(client.toString() + "_ThreadWatch _:"
					+ this.timeout);
		} else {
			thread.setName(client.toString() + "_ThreadWatch :"
					+ this.timeout);
		}

		thread.start();
	}

	/**
	 * 开启线程监控
	 * 
	 * @param client
	 * @param timeout
	 * @param name
	 */
	public ClientWatchThread(ClientCloser client, Integer timeout, String name) {
		this.client = client;
		this.timeout = timeout;
		thread = new Thread(this);
		thread.setName(client.getClass().getSimpleName() + ":" + name);

		thread.start();
	}

	public void setName(String threadName) {
		thread.setName(threadName);
	}

	@Override
	public void run() {
		try {
			// Returns either when notifyWait counts the latch down or when the timeout passes.
			this.waitLatch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error(e);
		}
		try {
			if (!notified) {
				client.closeClient();
			}
			thread = null;
		} catch (Exception e) {
			// Exceptions from closeClient are logged at info level and do not escape the thread.
			logger.info(e);
		}
	}

	/**
	 * 请求外部测程中断，则通知等待线程
	 */
	public void notifyWait() {
		notified = true;
		this.waitLatch.countDown();		
	}
}
