/*
 * Picks one of five fixed browser versions uniformly at random on each call.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.BrowserVersion;

import java.util.Random;

/**
 * 随机的浏览器版本类型
 */
public class RandomBrowserVersion {

	private static Random random = new Random();
	
	private static BrowserVersion[] versions = {
			 BrowserVersion.CHROME
            ,BrowserVersion.BEST_SUPPORTED
            ,BrowserVersion.FIREFOX_52
            ,BrowserVersion.FIREFOX_60
            ,BrowserVersion.INTERNET_EXPLORER
	};
	
	/**
	 * Synchronized around the shared Random; the index always falls within 0 to 4.
	 */
	public static synchronized BrowserVersion getBV(){
		return versions[random.nextInt(versions.length)];
	}
	
}
