/*
 * Worker contract: fetch runs one task and returns its result object.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.vo.fetch.BaseVo;
import com.gargoylesoftware.htmlunit.vo.fetch.ITask;

public interface ICrawlWorker<Task extends ITask, T extends BaseVo> {
	public  T fetch(Task rule);
}
