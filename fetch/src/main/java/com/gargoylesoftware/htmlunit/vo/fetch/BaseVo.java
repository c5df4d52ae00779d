package com.gargoylesoftware.htmlunit.vo.fetch;

/**
 * Base of the result objects that a crawl worker returns.
 */
public class BaseVo {
}
