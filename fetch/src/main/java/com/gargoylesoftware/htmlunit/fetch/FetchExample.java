package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.util.Set;
import java.util.TreeSet;

/**
 * The library's example: fetches the URL given with FetchWebContext.doGet, then loads it with the
 * context's FetchWebClient and prints the page title and the URLs that the filter expression
 * (second argument, by default every http(s) URL) captured while the page loaded.
 */
public class FetchExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: FetchExample <url> [filter-regex]");
			System.exit(2);
		}
		String url = args[0];
		String expression = args.length > 1 ? args[1] : "https?://\\S+";
		FetchWebContext<String> context = new FetchWebContext<String>();
		try {
			String body = context.doGet(url);
			System.out.println("doGet: " + (body == null ? 0 : body.length()) + " characters");
			FetchWebClient client = context.getFetchWebClient();
			client.addFilterUrlExpression(expression);
			Page page = client.getPage(url);
			client.waitFilterUrlExpression(expression, 3000);
			System.out.println("title: " + (page instanceof HtmlPage ? ((HtmlPage) page).getTitleText() : ""));
			Set<String> urls = client.getFilterUrl(expression);
			for (String captured : new TreeSet<String>(urls == null ? new TreeSet<String>() : urls)) {
				System.out.println("captured: " + captured);
			}
		} finally {
			context.asynCloseWebAllWindows();
			context.closeHttpClient();
		}
	}
}
