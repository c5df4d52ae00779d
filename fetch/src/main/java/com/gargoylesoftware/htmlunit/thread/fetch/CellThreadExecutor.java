/*
 * Runs a list in batches on daemon threads and returns as soon as one batch succeeds, giving back
 * only that batch's result. The list is cut into fixed-size batches, and any remainder goes into
 * one extra last batch. Each task reports to a shared ResultLatch. The first result that is not a
 * failure records its batch index and releases the caller; failures are counted, so the caller is
 * also released once every batch has failed. Cleanup then closes the shared ContextList, calls
 * closeCell on every VarContext and cancels the tasks.
 */
package com.gargoylesoftware.htmlunit.thread.fetch;

import java.util.ArrayList;
import java.util.List;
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

public abstract class CellThreadExecutor<T> implements CellHandler<T>{
	/**
	 * 线程池数量
	 */
	private Integer threadCount = 3;
	private Log log = LogFactory.getLog(this.getClass());
	public Integer getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}

	/**
	 * 开启多线程执行
	 * @param threadName 线程名称
	 * @param items 列表
	 * @param timeout 超时时间
	 * @param params 上下文参数
	 */
	protected List<T> startThread(final String threadName,List items,Long timeout,final Object... params) throws Exception {
		final ContextList cellList = new ContextList();
		int batchSize = 0;
		List<T> result = new ArrayList<T>();
		Integer batchTotal = threadCount;
		if(items==null || items.size()==0){
			return result;
		}else if(items.size()<=batchTotal) {
			batchSize = 1;
			batchTotal = items.size();
		}else if (items.size()%batchTotal == 0) {
			batchSize = items.size()/batchTotal;
		}else {
			batchSize =  items.size()/batchTotal ;
			batchTotal = batchTotal+1;
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(batchTotal,new ThreadFactory() {
			  AtomicInteger counter = new AtomicInteger();
			  public Thread newThread(Runnable r) {
			      Thread thread = new Thread(r, "Thread_"+threadName+"_"+counter.getAndIncrement());
			      thread.setDaemon(true);
			      return thread;
			  }
			});//此线程会阻止JVM退出 改成 中点类型 生命周期和JVM结束
		List<Future> tasks = new ArrayList();
		try {
			// One-shot latch shared by all batches. It ends up holding the winning batch index, or
			// null when all batches failed or the wait timed out.
			final ResultLatch thread_latch = new ResultLatch(new CountDownLatch(1),timeout);
			for(int i=0;i<batchTotal ;i++){
				
				final List batchItems;
				final Integer batch_count = batchTotal;//分成多少批
				final Integer batch = batchSize;
				if(i+1 == batchTotal){//最后一批数据
					batchItems = new ArrayList();
					batchItems.addAll(items.subList(i*batch, items.size()));
				}else{
					batchItems = new ArrayList();
					batchItems.addAll(items.subList(i*batch, i*batch + batch));
				}
				// Creating the context also appends it to cellList, so context i pairs with
				// tasks.get(i) in the cleanup loop.
				VarContext<T> context = new VarContext<T>(this, cellList);
				context.setParams(params);
				final int idx = i;
				final VarContext c = context;
				Future task = executor.submit(
						new Callable() {
							public Object call() throws Exception {
								T r;
								try {
									r = runCell(batchItems,c,params);
								} catch (Exception e) {
									// a cell that throws counts as failed too
									if(thread_latch.inc() == batch_count && thread_latch.getI()==null){
										thread_latch.countDown(null);
									}
									throw e;
								}
								// A success that arrives after a winner exists is counted like a
								// failure, so only the first success releases the caller. The
								// all-failed release fires when the count reaches batch_count and
								// no winner is set.
								if(isFail(r,c,params)||thread_latch.getI()!=null){
									if(thread_latch.inc() == batch_count && thread_latch.getI()==null){//所有线程都失败了
										thread_latch.countDown(null);
									}
								}else{
									thread_latch.countDown(idx);
								}
								return r;
							}
						});
				tasks.add(task);
			}
			try {
				thread_latch.threadWait();
			} catch (Exception e) {
				log.warn(e);
			}
			// The winner's future has already finished, because countDown runs only after runCell
			// returns, so get does not block. The result therefore holds one element, or none.
			if(thread_latch.getI()!=null){
				Future f = tasks.get(thread_latch.getI());
				Object r = f.get();
				result.add((T) r);
			}
		}catch(Exception ee){
			throw ee;
		}finally{
			// Holding cellList's lock while closing means no setVar can run partway through this.
			// A value set before close is released by this loop; a value set afterwards is
			// released by setVar itself.
			synchronized (cellList) {
				cellList.close();
				executor.shutdown();
				int i=0;
				for(VarContext context : cellList){
					try {
						closeCell(context,params);
						tasks.get(i).cancel(true);
						i++;
					} catch (Throwable e1) {
						i++;
						throw e1;
					}
				}
				if (!executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
					executor.shutdownNow();
				}
			}
		}
		return result;
	}
	
	protected abstract T runCell(List batchItems,VarContext cell,Object... params) ;
	protected abstract Boolean isFail(T result,VarContext c,Object... params) ;
	
}
