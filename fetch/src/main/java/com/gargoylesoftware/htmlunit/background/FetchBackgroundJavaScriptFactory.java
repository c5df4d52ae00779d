package com.gargoylesoftware.htmlunit.background;

import com.gargoylesoftware.htmlunit.a.a.a_2;

/**
 * The background JavaScript factory that gives each web client the executor patched for
 * FetchWebClient; it is a_2 under its readable name (initFactory installs it once).
 */
public class FetchBackgroundJavaScriptFactory extends a_2 {
}
