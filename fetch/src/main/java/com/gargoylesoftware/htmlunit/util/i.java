package com.gargoylesoftware.htmlunit.util;

import com.framework.utils.ClassUtils;

/**
 * The private-field reflection helper under its short name: ClassUtils.
 */
public class i extends ClassUtils {
}
