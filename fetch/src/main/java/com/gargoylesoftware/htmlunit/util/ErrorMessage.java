/*
 * Holds a message returned by toString; the one-argument constructor logs it at error level first,
 * the no-argument one keeps the default text.
 */
package com.gargoylesoftware.htmlunit.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrorMessage {

    private Log log = LogFactory.getLog(getClass());


    private String message = "未定义";


    ErrorMessage() {
    }

    ErrorMessage(String msg) {
		log.error(msg);
    	this.message = msg;
    }

    public String toString() {
        return message;
    }
}
