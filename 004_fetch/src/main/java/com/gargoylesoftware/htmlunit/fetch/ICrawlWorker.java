package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.fetch.vo.BaseVo;
import com.gargoylesoftware.htmlunit.fetch.vo.ITask;

/**
 * 爬取线程 
 */
public interface ICrawlWorker<Task extends ITask, T extends BaseVo>
{
	/**
	 * Fetches one task and returns its result.
	 */
	public T fetch(Task task);
}
