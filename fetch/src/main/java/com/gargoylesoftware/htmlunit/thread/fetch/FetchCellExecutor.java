/*
 * Runs one task over a list in parallel chunks and keeps the first chunk result that subclasses do
 * not judge a failure. startThread splits the list and submits runCell for each chunk to a fixed
 * pool of daemon threads. It then blocks on a ResultLatch until one chunk succeeds, every chunk
 * has failed, or the timeout passes. It returns a list holding at most that one result, calls
 * closeCell on each chunk's VarContext, cancels every future and shuts the pool down.
 */
package com.gargoylesoftware.htmlunit.thread.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class FetchCellExecutor<T> implements CellHandler<T> {

	/**
	 * Default number of chunks, which setThreadCount changes for later calls.
	 */
	private Integer thr = 3;
	private Log logger = LogFactory.getLog(getClass());

	public Integer getThreadCount() {
		return thr;
	}

	public void setThreadCount(Integer thr) {
		this.thr = thr;
	}

	@SuppressWarnings("unchecked")
	protected List<T> startThread(final String name, final List list,
			final Long timeout, final Object... params) throws Exception {
		final String runId = UUID.randomUUID().toString();
		final ContextList closer = new ContextList();
		List result = new ArrayList();

		final Integer threadsize = this.thr;
		// Null or empty input returns an empty list without creating a pool.
		if (list == null || list.size() == 0) {
			return result;
		}
		// 每个线程分到的条数
		Integer chunkSize = 1;
		Integer threadCount = thr;
		// Splits the list into chunks of size chunkSize. For example, 10 items with 3 threads gives
		// chunkSize=3 and 4 threads, and the last thread takes items 9 to 10. When the list is no
		// larger than the thread count, each item gets its own thread.
		if (list.size() <= threadsize) {
			threadCount = list.size();
			chunkSize = 1;
		} else if (list.size() % threadsize == 0) {
			chunkSize = list.size() / threadsize;
		} else {
			chunkSize = list.size() / threadsize;
			// Another example: 5 items with 3 threads give chunkSize=1 and 4 threads, and the last
			// chunk holds items 3 and 4.
			threadCount++;
		}

		final ExecutorService executor = Executors.newFixedThreadPool(
				threadCount, new ThreadFactory() {
					AtomicInteger counter = new AtomicInteger();

					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "Thread_" + name + "_"
								+ runId + "_" + counter.getAndIncrement());
						// Daemon threads do not keep the JVM running if a chunk never finishes.
						thread.setDaemon(true);
						return thread;
					}
				});

		List<Future<T>> futures = null;
		try {

			futures = new ArrayList<Future<T>>();
			final int threadcount = threadCount;
			final ResultLatch waiter = new ResultLatch(new CountDownLatch(1), timeout);
			for (Integer i = 0; i < threadCount; i++) {
				List chunk = new ArrayList();
				Integer chunkNumber = i + 1;
				if (chunkNumber.intValue() == threadCount) {
					chunk.addAll(list.subList(i * chunkSize, list.size()));
				} else {
					chunk.addAll(list
							.subList(i * chunkSize, i * chunkSize + chunkSize));
				}
				// Each chunk gets its own VarContext tied to closer, which later hands the
				// contexts back by index for closeCell.
				final VarContext cell = new VarContext<>(this, closer);
				cell.setParams(params);
				final int index = i;
				final List cellChunk = chunk;
				futures.add(executor.submit(new Callable<T>() {
					@Override
					public T call() throws Exception {
						T cellResult;
						try {
							cellResult = runCell(cellChunk, cell, params);
						} catch (Exception e) {
							// A chunk that throws counts as failed too.
							if (waiter.inc() == threadcount && waiter.getI() == null) {
								waiter.countDown(null);
							}
							throw e;
						}
						// 第一个成功的线程唤醒等待方
						if (!isFail(cellResult, cell, params) && waiter.getI() == null) {
							waiter.countDown(index);
							return cellResult;
						}
						// 全部线程都失败时也唤醒等待方
						if (waiter.inc() == threadcount && waiter.getI() == null) {
							waiter.countDown(null);
						}
						return cellResult;
					}
				}));
			}
			try {
				waiter.threadWait();
			} catch (Exception e) {
				this.logger.warn(e);
			}
			// A null index means no chunk succeeded before the wait ended, so the result list
			// stays empty.
			if (waiter.getI() != null) {
				// Only the winning chunk's result is returned. Its future is already finishing, so
				// the get returns at once.
				result.add(futures.get(waiter.getI().intValue()).get());
			}
			closer.close();
			int idx = 0;
			for (Future<T> fut : futures) {
				try {
					closeCell(closer.get(idx), params);
					// cancel(true) interrupts chunks that are still running after the winner has
					// been chosen.
					fut.cancel(true);
				} catch (Exception e) {
					logger.error(e);
				} finally {
					idx++;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			executor.shutdown();
			// closeCell runs again here for every context, including when an exception skipped the
			// loop above.
			for (VarContext perCell : closer) {
				closeCell(perCell, params);
			}
			// Waits 100 ms for running chunks before interrupting them with shutdownNow.
			if (!executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
			}
		}

		return result;
	}

	protected abstract T runCell(List ts, VarContext cell, Object... params);

	/**
	 * Returning true makes a chunk's result count toward the all-failed total instead of winning.
	 */
	protected abstract Boolean isFail(T cellResult, VarContext cell, Object... params);
}
