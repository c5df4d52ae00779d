package com.gargoylesoftware.htmlunit.fetch;

/**
 * The closeable client base under its short name: CloseableFetchClient.
 */
public abstract class a_2 extends CloseableFetchClient {
}
