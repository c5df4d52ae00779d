/*
 * Exposes WebResponseData's status, message and header constructor as protected, so this package
 * and subclasses can build response data from those three values.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.WebResponseData;
import com.gargoylesoftware.htmlunit.util.NameValuePair;

import java.util.List;

public class SimpleWebResponseData extends WebResponseData {
    protected SimpleWebResponseData(int statusCode, String message, List<NameValuePair> headers) {
    	super(statusCode, message, headers);
    }
}
