/*
 * Carries a message that toString returns. The one-argument constructor also logs that message at
 * error level when the holder is built.
 */
package com.gargoylesoftware.htmlunit.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消息占位符
 */
public class MessageHolder {
	private Log log = LogFactory.getLog(this.getClass());
	private String message = "未定义";
	
	MessageHolder(){}
	
	MessageHolder(String message){
		log.error(message);
		this.message = message;
	}
	
	@Override
	public String toString() {
		return message;
	}

	
}
