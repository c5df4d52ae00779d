package com.gargoylesoftware.htmlunit.fetch.c;

import com.gargoylesoftware.htmlunit.thread.fetch.ResultLatch;

import java.util.concurrent.CountDownLatch;

/**
 * ResultLatch under its short name.
 */
class i extends ResultLatch {

	i(CountDownLatch latch, Long timeout) {
		super(latch, timeout);
	}
}
