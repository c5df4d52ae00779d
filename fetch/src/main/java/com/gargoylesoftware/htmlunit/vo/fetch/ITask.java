package com.gargoylesoftware.htmlunit.vo.fetch;

/**
 * A task handed to a crawl worker.
 */
public interface ITask {
}
