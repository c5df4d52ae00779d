/*
 * Runs FetchWebContext and FetchHttpClient against an in-process HTTP server that echoes the
 * method and URI or serves fixed pages, recording each request URI and user agent. The tests
 * cover, in turn, the context's lazy HTTP client, a client built by HttpClientUtils, a browser
 * page load through the context's web client, and the URL rewriting of a FetchHttpClient bound to
 * a web client. Each test that asserts on seen, agent or the echo text relies on the shared server
 * set up once in start.
 */
package com.gargoylesoftware.htmlunit.fetch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.util.HttpClientUtils;
import com.gargoylesoftware.htmlunit.vo.fetch.UrlResetDto;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HTTP requests and browser page loads through this part's own FetchWebContext, and the URL
 * rewriting of its FetchHttpClient built with a web client, against an HTTP server on 127.0.0.1.
 */
class FetchWebContextTest {

	static HttpServer server;
	static String base;
	/**
	 * The handler runs on the server's threads, so the list and agent must be safe to read from
	 * the test thread.
	 */
	static final List<String> seen = new CopyOnWriteArrayList<String>();
	static final Map<String, String> pages = new HashMap<String, String>();
	static volatile String agent;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			seen.add(uri);
			agent = exchange.getRequestHeaders().getFirst("User-Agent");
			String page = pages.get(exchange.getRequestURI().getPath());
			if (page == null)
				exchange.getResponseHeaders().add("Set-Cookie", "k=v; Domain=other.example; Path=/");
			exchange.getResponseHeaders().add("Content-Type", uri.endsWith(".js") ? "application/javascript" : "text/html");
			// Unknown paths answer with the method and URI, e.g. "GET /echo?x=1", so assertions
			// can see the rewritten URL the server received.
			byte[] body = (page != null ? page : exchange.getRequestMethod() + " " + uri).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		pages.put("/page.html", "<html><head><title>start</title><script src='/orig.js'></script>"
				+ "<script src='/skip.js'></script></head><body></body></html>");
		pages.put("/orig.js", "document.title='orig';");
		pages.put("/replaced.js", "document.title='replaced';");
		pages.put("/skip.js", "document.title='skipped';");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** The class was loaded from this module's own classes, not from the fetch module's jar. */
	static void assertOwn(Class<?> type) {
		assertTrue(type.getProtectionDomain().getCodeSource().getLocation().toString().endsWith("/fetch-context/target/classes/"), type.getName());
	}

	@Test
	void httpThroughOwnContext() throws Exception {
		assertOwn(FetchWebContext.class);
		assertOwn(FetchHttpClient.class);
		FetchWebContext<Object> context = new FetchWebContext<Object>();
		assertFalse(context.closeHttpClient());
		BasicCookieStore cookies = new BasicCookieStore();
		assertTrue(context.getHttpClient(cookies) instanceof AbstractFetchHttpClient);
		assertEquals("GET /echo", context.doGet(base + "/echo"));
		assertEquals("POST /echo", context.doPost(base + "/echo"));
		// The user-agent comes from prepare, which sets the Chrome value on every request.
		assertEquals(BrowserVersion.CHROME.getUserAgent(), agent);
		// the "crawlSpec" cookie spec refuses a cookie whose domain does not match the host
		assertTrue(cookies.getCookies().isEmpty());
		context.asynAllConsume();
		// asynAllConsume leaves convertible false, so httpEntityToString returns null and doHttp
		// consumes the entity instead.
		assertNull(context.doGet(base + "/echo"));
		assertTrue(context.closeHttpClient());
		// a closed client is dropped; the next request gets a new one
		assertNull(context.getHttpClient(false));
		// The new client still reads through this context, whose convertible flag stays false, so
		// the result is again null.
		assertNull(context.doGet(base + "/echo"));
		context.closeHttpClient();
	}

	@Test
	void requestWithHandlerLeavesTheClientOpen() throws Exception {
		CloseableHttpClient client = HttpClientUtils.getHttpClient(null, 0, 500, 500);
		assertOwn(client.getClass());
		assertEquals("GET /echo", client.execute(new HttpGet(base + "/echo"), new BasicResponseHandler()));
		assertEquals("GET /echo", client.execute(HttpHost.create(base), new HttpGet("/echo"), new BasicResponseHandler()));
		// Binding and then closing a socket yields a local port with no listener, so the
		// connection is refused.
		ServerSocket refused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		refused.close();
		assertThrows(IOException.class, () -> client.execute(new HttpGet("http://127.0.0.1:" + refused.getLocalPort() + "/")));
		// past the watch time (500 + 500 + 100 ms) no watch thread has closed the client, also after
		// a request that failed
		Thread.sleep(1200);
		assertEquals("GET /echo", EntityUtils.toString(client.execute(new HttpGet(base + "/echo")).getEntity()));
		client.close();
	}

	@Test
	void browserThroughOwnContext() throws Exception {
		FetchWebContext<Object> context = new FetchWebContext<Object>();
		assertFalse(context.asynCloseWebAllWindows());
		// Both URL settings are given before getFetchWebClient, because configureWebClient copies
		// them only when the web client is created.
		context.url2url("/orig.js", base + "/replaced.js");
		context.setSkipUrls(Collections.singleton("skip.js"));
		FetchWebClient webClient = context.getFetchWebClient();
		assertTrue(webClient.getJavaScriptEngine() instanceof LoggingJavaScriptEngine);
		assertTrue(webClient.getWebConnection() instanceof FetchWebConnection);
		webClient.addFilterUrlExpression("page\\.html");
		HtmlPage page = webClient.getPage(base + "/page.html");
		// The title shows that replaced.js ran in place of orig.js and that skip.js never ran.
		assertEquals("replaced", page.getTitleText());
		assertTrue(seen.contains("/replaced.js"));
		assertFalse(seen.contains("/orig.js") || seen.contains("/skip.js"));
		assertEquals(Collections.singleton("page.html"), webClient.getFilterUrl("page\\.html"));
		assertTrue(context.asynCloseWebAllWindows());
		assertFalse(webClient.isvalid);
		// With isvalid false the web client returns null rather than loading the page.
		assertNull(webClient.getPage(base + "/page.html"));
	}

	@Test
	void clientWithWebClientRewritesUrls() throws Exception {
		FetchWebClient webClient = new FetchWebClient();
		webClient.getReplaceUrls().put("/old", base + "/new");
		webClient.getDomainResetUrls().put("127.0.0.1", Collections.singletonList(new UrlResetDto(null, 2, "x=", "?x=1")));
		// This constructor ignores both config builders, so null is accepted.
		FetchHttpClient client = new FetchHttpClient(HttpClients.createDefault(), webClient, null, null);
		HttpGet old = new HttpGet(base + "/old");
		// An HttpClientContext is passed because executeReplaced restores the original URI only
		// for that context type.
		CloseableHttpResponse response = client.execute(HttpHost.create(base), old, HttpClientContext.create());
		// The flag is true because replaceUrl produced a parsable URL in prepareRequest.
		assertTrue(((ResponseWrapper) response).isReplace());
		assertEquals("GET /new", EntityUtils.toString(response.getEntity()));
		// After the call, the request's URI is back to the original URL.
		assertEquals(base + "/old", old.getURI().toString());
		assertEquals("GET /echo?x=1", EntityUtils.toString(client.execute(new HttpGet(base + "/echo")).getEntity()));
		webClient.isvalid = false;
		// When isvalid is false, execute returns null without sending a request.
		assertNull(client.execute(new HttpGet(base + "/echo")));
		client.close();
		webClient.close();
	}
}
