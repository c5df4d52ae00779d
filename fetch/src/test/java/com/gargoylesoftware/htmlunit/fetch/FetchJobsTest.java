/*
 * Each test starts its own LocalServer instances and checks results both by the bodies returned
 * and by the request lines each server records in requests, which also show what was never sent.
 * Paths given no page are expected to echo method, path and Cookie header, as strings such as "GET
 * /account/x cookie=sid=7" show. LocalFetcher records every fillIp and feedbackIpsStatus call in
 * hooks and every context handed to fetchHtml in contexts.
 */
package com.gargoylesoftware.htmlunit.fetch;

import static org.junit.jupiter.api.Assertions.*;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.execption.FetchException;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.vo.fetch.FetchBaseVo;
import com.gargoylesoftware.htmlunit.vo.fetch.ITask;
import com.gargoylesoftware.htmlunit.vo.fetch.IpAgent;
import com.gargoylesoftware.htmlunit.vo.fetch.UrlResetDto;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

/**
 * HTTP requests, browser page loads, the proxy-trying AbsFetcher and the domain URL rules, through
 * FetchWebContext as the library joins it.
 * Every request goes to a LocalServer on 127.0.0.1; "shop.invalid" is only ever sent to a local
 * proxy, never resolved.
 */
class FetchJobsTest {

	static final String JS = "application/javascript";

	/**
	 * Takes one context through its client's life: cookies kept by path and domain, release of
	 * read entities, asynAllConsume, close and reopen, then a second context sending through a
	 * proxy.
	 */
	@Test
	void httpThroughTheContextsOwnClient() throws Exception {
		try (LocalServer server = new LocalServer(); LocalServer proxy = new LocalServer()) {
			// sid is scoped to /account and far to another domain, so only sid may be kept, and it
			// is sent only under /account.
			server.page("/login", "text/plain", "ok", "Set-Cookie", "sid=7; Path=/account", "Set-Cookie", "far=1; Domain=other.test");
			FetchWebContext<String> context = new FetchWebContext<String>();
			BasicCookieStore cookies = new BasicCookieStore();
			context.getHttpClient(cookies);
			assertEquals("ok", context.doGet(server.url("/login")));
			assertEquals("GET /account/x cookie=sid=7", context.doGet(server.url("/account/x")));
			// the "crawlSpec" cookie spec refuses a cookie for another domain
			assertEquals("sid", cookies.getCookies().get(0).getName());
			assertEquals(1, cookies.getCookies().size());
			assertEquals("POST /form cookie=null", context.doPost(server.url("/form")));
			// an entity that has been read is not held on to
			Field entities = FetchWebContext.class.getDeclaredField("entities");
			entities.setAccessible(true);
			for (int i = 0; i < 50 && !((Set<?>) entities.get(context)).isEmpty(); i++) {
				System.gc();
				Thread.sleep(20);
			}
			assertTrue(((Set<?>) entities.get(context)).isEmpty());
			context.asynAllConsume();
			assertNull(context.doGet(server.url("/late")));
			assertTrue(context.closeHttpClient());
			// a closed client is dropped; the next request gets a new one
			assertNull(context.getHttpClient(false));
			// doGet answers null here though the request reaches the server, as the next line
			// checks.
			assertNull(context.doGet(server.url("/closed")));
			assertTrue(server.requests.contains("GET /closed"));
			context.closeHttpClient();

			// The proxy server answers the request itself, so the echoed request line carries the
			// absolute URL.
			FetchWebContext<String> proxied = new FetchWebContext<String>("127.0.0.1", proxy.port());
			assertEquals("GET http://shop.invalid/item cookie=null", proxied.doGet("http://shop.invalid/item"));
			proxied.closeHttpClient();
		}
	}

	@Test
	void browserLoadsPageAndScriptsThroughTheUrlRules() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.page("/index.html", "text/html", "<html><head><title>Local</title>"
					+ "<script src='/lib.js'></script><script src='/skip-me.js'></script></head><body>"
					+ "<img src='/logo.png' onload='1'><img src='/ad.png' onload='1'><script>"
					+ "var x = new XMLHttpRequest(); x.open('GET', '/api/data?id=42', false); x.send();"
					+ "document.title += ' ' + lib + ' ' + x.responseText; console.log('token=abc123');</script></body></html>")
					.page("/lib.js", JS, "var lib = 'original';")
					.page("/lib2.js", JS, "var lib = 'replaced';")
					.page("/skip-me.js", JS, "lib = 'not skipped';")
					.page("/api/data", "text/plain", "data");
			FetchWebContext<String> context = new FetchWebContext<String>();
			// The assertions below expect /lib.js to be fetched as /lib2.js, any URL containing
			// skip-me to be left out, and only images whose URL contains logo to load.
			context.url2url("/lib.js", server.url("/lib2.js"));
			context.getSkipUrls().add("skip-me");
			context.loadImg("logo");
			FetchWebClient client = context.getFetchWebClient();
			// A regex: the backslash escapes the question mark and \d+ takes the digits, so the
			// XMLHttpRequest URL is captured as api/data?id=42.
			String expression = "api/data\\?id=\\d+";
			client.addFilterUrlExpression(expression);
			// the page's console text goes through the same expressions
			client.addFilterUrlExpression("token=\\w+");

			HtmlPage page = client.getPage(server.url("/index.html"));
			client.waitFilterUrlExpression(expression, 2000);
			// The title is "Local" plus lib, which lib2.js set to replaced, plus the
			// XMLHttpRequest body data.
			assertEquals("Local replaced data", page.getTitleText());
			assertEquals(Collections.singleton("api/data?id=42"), client.getFilterUrl(expression));
			client.waitFilterUrlExpression("token=\\w+", 2000);
			assertEquals(Collections.singleton("token=abc123"), client.getFilterUrl("token=\\w+"));
			assertTrue(server.requests.contains("GET /lib2.js"));
			assertFalse(server.requests.contains("GET /skip-me.js"));
			assertTrue(server.requests.contains("GET /logo.png"));
			assertFalse(server.requests.contains("GET /ad.png"));

			String executor = "JS executor for " + client;
			assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(executor)));
			assertTrue(context.asynCloseWebAllWindows());
			assertFalse(client.isvalid);
			assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(executor)));
			// A closed client loads nothing: the four requests are index.html, lib2.js, logo.png
			// and api/data?id=42.
			assertNull(client.getPage(server.url("/index.html")));
			assertEquals(4, server.requests.size());
		}
	}

	@Test
	void domainRulesRewriteTheRequestedUrl() throws Exception {
		try (LocalServer server = new LocalServer()) {
			FetchWebContext<String> context = new FetchWebContext<String>();
			FetchWebClient client = context.getFetchWebClient();
			client.getDomainResetUrls().put("127.0.0.1", Arrays.asList(
					new UrlResetDto("/rules", 1, "v=\\d+", "v=2"),
					new UrlResetDto(null, 2, "ts=", "&ts=9"),
					new UrlResetDto("/rules", 4, "&op=", null),
					new UrlResetDto("/other", 1, "op", "no")));
			// Trace of this URL: type 1 turns v=1 into v=2, type 4 finds &op= twice and drops
			// &op=a, and type 2, with no path of its own, appends &ts=9 since ts= is absent; the
			// /other rule does not match this path.
			client.getPage(server.url("/rules?v=1&op=a&op=b"));
			// type 2 adds nothing where its keyword is present already; type 4 needs two matches
			client.getPage(server.url("/rules?ts=1&op=c"));
			assertEquals(Arrays.asList("GET /rules?v=2&op=b&ts=9", "GET /rules?ts=1&op=c"), server.requests);
			context.asynCloseWebAllWindows();
		}
	}

	@Test
	void aReplacedUrlMarksOnlyItsOwnResponse() throws Exception {
		try (LocalServer server = new LocalServer()) {
			FetchWebClient webClient = new FetchWebClient(BrowserVersion.CHROME);
			webClient.setReplaceUrls(Collections.singletonMap("/old", server.url("/new")));
			FetchHttpClient2 client = new FetchHttpClient2(HttpClients.createDefault(), webClient, null, null);
			try (CloseableHttpResponse replaced = client.execute(new HttpGet(server.url("/old")))) {
				// Only the request rewritten through setReplaceUrls comes back marked, and the
				// server saw /new in place of /old.
				assertTrue(((ResponseWrapper) replaced).isReplace());
			}
			try (CloseableHttpResponse plain = client.execute(new HttpGet(server.url("/plain")))) {
				assertFalse(((ResponseWrapper) plain).isReplace());
			}
			assertEquals(Arrays.asList("GET /new", "GET /plain"), server.requests);
			client.close();
			webClient.close();
		}
	}

	@Test
	void fetcherTriesItsProxiesInParallelAndClosesEveryContext() throws Exception {
		try (LocalServer blocked = new LocalServer(); LocalServer good = new LocalServer()) {
			blocked.page("/item", "text/plain", "blocked");
			good.page("/item", "text/plain", "item 42");
			// The 300 ms delay lets the blocked answer arrive first, so the result shows a failed
			// cell does not end the fetch.
			good.delay = 300;
			LocalFetcher fetcher = new LocalFetcher(Arrays.asList(new IpAgent("127.0.0.1", blocked.port(), "blocked", "f4"),
					new IpAgent("127.0.0.1", good.port(), "good", "f4")));
			assertEquals("item 42", fetcher.fetch(new Task()).text);
			assertEquals(Arrays.asList("GET http://shop.invalid/item"), good.requests);
			assertEquals(Arrays.asList("GET http://shop.invalid/item"), blocked.requests);
			Collections.sort(fetcher.hooks);
			// Cells run on separate threads, so hooks are sorted before comparing; each proxy got
			// one fillIp, and feedbackIpsStatus ran twice with one IP each time.
			assertEquals(Arrays.asList("blocked:0", "feedback 1", "feedback 1", "good:1"), fetcher.hooks);
			assertEquals(2, fetcher.contexts.size());
			for (FetchWebContext<String> context : fetcher.contexts) {
				assertFalse(context.getFetchWebClient(false).isvalid);
				assertNull(context.getHttpClient(false));
			}
		}
	}

	@Test
	void aProxyThatThrowsIsReportedAndASubclassFindsItsContext() throws Exception {
		try (LocalServer good = new LocalServer()) {
			good.page("/item", "text/plain", "item 42");
			// Binding and closing a socket leaves a port on which nothing listens.
			ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			closed.close();
			// a proxy that refuses the connection fails its IP like a blocked page
			LocalFetcher refused = new LocalFetcher(new ArrayList<IpAgent>(Arrays.asList(new IpAgent("127.0.0.1", closed.getLocalPort(), "refused", "f4"))));
			// parseHtml never returns null, so null here means startFetch returned no pages.
			assertNull(refused.fetch(new Task()));
			assertEquals(Arrays.asList("refused:0", "feedback 1"), refused.hooks);
			// a fetcher subclassed again without type arguments still finds its context class
			LocalFetcher sub = new LocalFetcher(new ArrayList<IpAgent>(Arrays.asList(new IpAgent("127.0.0.1", good.port(), "good", "f4")))) {
			};
			// The empty braces add one more subclass level with no type arguments of its own.
			assertEquals("item 42", sub.fetch(new Task()).text);
		}
	}

	static class Task implements ITask {
	}

	static class Item extends FetchBaseVo {
		String text;
	}

	static class LocalFetcher extends AbsFetcher<Task, String, Item, FetchWebContext<String>> {
		final List<IpAgent> ips;
		final List<String> hooks = new CopyOnWriteArrayList<String>();
		final List<FetchWebContext<String>> contexts = new CopyOnWriteArrayList<FetchWebContext<String>>();

		LocalFetcher(List<IpAgent> ips) {
			this.ips = ips;
		}

		/**
		 * Returns the parsed first page, or null when startFetch yields none; any exception is
		 * rethrown wrapped in FetchException.
		 */
		public Item fetch(Task task) {
			try {
				List<String> pages = startFetch(task, ips, "f4");
				return pages.isEmpty() ? null : parseHtml(pages.get(0), task);
			} catch (Exception e) {
				throw new FetchException(e);
			}
		}

		/**
		 * Records every context so the tests can check afterwards that it was closed, then
		 * requests the item through it.
		 */
		protected String fetchHtml(Task task, FetchWebContext<String> context) {
			contexts.add(context);
			try {
				return context.doGet("http://shop.invalid/item");
			} catch (IOException e) {
				throw new FetchException(e);
			}
		}

		/**
		 * A refused connection gives null and the blocked server's body contains blocked; both
		 * count as failure.
		 */
		protected boolean isFetchFail(String html, Task task) {
			return html == null || html.contains("blocked");
		}

		protected Item parseHtml(String html, Task task) {
			Item item = new Item();
			item.text = html;
			return item;
		}

		protected void fillIp(IpAgent ip, Task task, Integer code) {
			hooks.add(ip.getSource() + ":" + code);
		}

		protected void feedbackIpsStatus(List resetIps) {
			hooks.add("feedback " + resetIps.size());
		}
	}
}
