/*
 * Splits a list into contiguous batches, runs each batch through the subclass's runCell on its own
 * pool thread, and collects one result per batch in batch order. Results are read task by task,
 * each get waiting up to threadTimeout, so a slow early batch delays the later reads. A batch that
 * throws or times out is recorded as false. The pool is shut down afterwards, which stops new work
 * but does not interrupt running batches.
 */
package com.gargoylesoftware.htmlunit.thread.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 批量多线程运行
 */
public abstract class BatchThreadRunner<T> implements CellHandler<T>{
	Integer threadCount = 5;
	Long threadTimeout = 10000L;
	private Log log = LogFactory.getLog(this.getClass());
	
	public BatchThreadRunner(){
	}
	
	public List openThreads(List items,final Object... params) throws Exception {
		int batchSize = 0;
		int batchTotal = threadCount;
		
		List result = null;
		if(items==null || items.size()==0){
			return result;
		}
		// Null or empty input returns null, not an empty list. Example: 12 items with threadCount
		// 5 gives batchSize 2 and 6 batches; batches 0 to 4 take two items each, and the last
		// batch takes items 10 and 11.
		if(items.size()<=batchTotal) {
			batchSize = 1;
			batchTotal = items.size();
		}else if (items.size()%batchTotal == 0) {
			batchSize = items.size()/batchTotal;
		}else {
			batchSize =  items.size()/batchTotal ;
			batchTotal = batchTotal+1;
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(batchTotal);
		try {
			List<Future> tasks = new ArrayList();
			for(int i=0;i<batchTotal ;i++){
				
				final Vector runList ;
				if(i+1 == batchTotal){//最后一批数据
					runList = new Vector(items.subList(i*batchSize, items.size()));
				}else{
					runList = new Vector(items.subList(i*batchSize, i*batchSize + batchSize));
				}
				// Each batch gets its own ContextList, and params are passed to runCell rather
				// than stored on the context.
				final VarContext<Integer> context = new VarContext<Integer>(this, new ContextList());
				Future task;
				tasks.add(task = executor.submit(
						new Callable() {
							public Object call() throws Exception {
								return runCell(runList,context,params);
							}
						}));
			}
			result = new ArrayList();
			for(Future task : tasks){
				try{
					Object r = task.get(threadTimeout,TimeUnit.MILLISECONDS);
					result.add(r);
				}catch(Exception e){
					this.log.error(e);//出错时记为false
					result.add(false);
				}
				
			}
		}catch(Exception ee){
			throw ee;
		}finally{
			executor.shutdown();
		}
		return result;
	}
	
	protected abstract T runCell(List batchItems,VarContext cell,Object... params);
	public Integer getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}

	public Long getThreadTimeout() {
		return threadTimeout;
	}

	public void setThreadTimeout(Long threadTimeout) {
		this.threadTimeout = threadTimeout;
	}
	
}
