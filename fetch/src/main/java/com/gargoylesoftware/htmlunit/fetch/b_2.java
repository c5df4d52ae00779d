package com.gargoylesoftware.htmlunit.fetch;

/**
 * The close hook under its short name: ClientCloser.
 */
public interface b_2 extends ClientCloser {
}
