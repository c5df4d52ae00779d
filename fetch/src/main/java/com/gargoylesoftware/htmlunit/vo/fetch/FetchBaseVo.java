package com.gargoylesoftware.htmlunit.vo.fetch;

/**
 * Base of the objects that an AbsFetcher parses a fetched page into.
 */
public class FetchBaseVo extends BaseVo {
}
