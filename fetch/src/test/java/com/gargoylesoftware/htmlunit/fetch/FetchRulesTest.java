/*
 * Runs the library's executors, HttpClientUtils clients, WatchedHttpClient, ResponseDecoder and
 * small helpers directly, against servers each test builds: a JDK HttpServer or HttpsServer, a raw
 * ServerSocket or LocalServer. Executor tests supply their cells as subclasses, and timing checks
 * compare elapsed time with the timeout passed in. Watch-thread tests wait past the watch time,
 * the two timeouts plus a margin, then make another request to show the client is still open. get
 * reads and closes each response, and pause sleeps without throwing.
 */
package com.gargoylesoftware.htmlunit.fetch;

import static org.junit.jupiter.api.Assertions.*;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.out.fetch.AbsPOExecutor;
import com.gargoylesoftware.htmlunit.thread.fetch.BatchThreadRunner;
import com.gargoylesoftware.htmlunit.thread.fetch.FetchCellExecutor;
import com.gargoylesoftware.htmlunit.thread.fetch.VarContext;
import com.gargoylesoftware.htmlunit.util.Const;
import com.gargoylesoftware.htmlunit.util.HttpClientUtils;
import com.gargoylesoftware.htmlunit.vo.fetch.ContextRegexVo;
import com.gargoylesoftware.htmlunit.vo.fetch.ReloadContextVo;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parallel executors, HttpClientUtils clients, the response decoder, the browser version, host
 * and number helpers, and the watch-thread rule, through the library's own classes. Every request
 * goes to 127.0.0.1.
 */
class FetchRulesTest {

	/**
	 * Two cells per run, one item each: the first result not judged failed is returned, and every
	 * cell is closed, the winner included.
	 */
	@Test
	void firstGoodCellWinsAndEveryCellIsClosed() throws Exception {
		final AtomicInteger closed = new AtomicInteger();
		AbsPOExecutor<String, String> executor = new AbsPOExecutor<String, String>() {
			// params is the cell's share of the list and args the values after the timeout, here
			// "!".
			protected String runCell(List<String> params, Object... args) {
				if (params.get(0).startsWith("boom"))
					throw new IllegalStateException(params.get(0));
				return params.get(0) + args[0];
			}

			protected Boolean isFail(String result) {
				return result.startsWith("bad");
			}

			public Object closeCell(VarContext vc, Object... args) {
				return closed.incrementAndGet();
			}
		};
		assertEquals("good!", executor.start("f3", new ArrayList<String>(Arrays.asList("bad", "good")), 5000L, "!"));
		assertEquals(2, closed.get());
		// when every cell fails the wait ends at once, with no result
		long start = System.currentTimeMillis();
		assertNull(executor.start("f3", new ArrayList<String>(Arrays.asList("bad1", "bad2")), 5000L, "!"));
		// 4000 ms stays under the 5000 ms timeout, so passing shows the wait ended once both cells
		// failed.
		assertTrue(System.currentTimeMillis() - start < 4000);
		// a fixed-size list is split as well
		assertEquals("good!", executor.start("f3", Arrays.asList("bad", "good"), 5000L, "!"));
		// and when every cell throws
		start = System.currentTimeMillis();
		assertNull(executor.start("f3", new ArrayList<String>(Arrays.asList("boom1", "boom2")), 5000L, "!"));
		// ThrowingCells calls startThread directly; with every cell throwing it returns an empty
		// list.
		assertTrue(new ThrowingCells().run(new ArrayList<String>(Arrays.asList("a", "b")), 5000L).isEmpty());
		assertTrue(System.currentTimeMillis() - start < 4000);
	}

	@Test
	void batchesThatFailOrTimeOutCountAsFalse() throws Exception {
		BatchThreadRunner<Object> runner = new BatchThreadRunner<Object>() {
			// orgin is the cell's sublist; boom throws and slow sleeps 1500 ms, five times the 300
			// ms thread timeout.
			protected Object runCell(List orgin, VarContext cell, Object... params) {
				String item = (String) orgin.get(0);
				if (item.equals("boom"))
					throw new IllegalStateException(item);
				if (item.equals("slow"))
					pause(1500);
				return item + params[0];
			}

			public Object closeCell(VarContext cell, Object... params) {
				return null;
			}
		};
		runner.setThreadTimeout(300L);
		// Results come back in input order, with false in place of the thrown and the timed-out
		// cell.
		assertEquals(Arrays.asList("a!", false, false, "d!"), runner.openThreads(Arrays.asList("a", "boom", "slow", "d"), "!"));
	}

	@Test
	void httpClientUtilsClientFetchesDirectlyAndThroughItsProxy() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler answers with "seen " and the request URI, which is absolute when the request
		// came through a proxy.
		server.createContext("/", exchange -> {
			byte[] body = ("seen " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			// Null proxy host and port give a direct client; the last two arguments are timeouts
			// in milliseconds, the fourth the socket timeout as the watch-thread test shows.
			CloseableHttpClient direct = HttpClientUtils.getHttpClient(null, null, 1000, 2000);
			assertEquals("seen /page", get(direct, "http://127.0.0.1:" + port + "/page"));
			direct.close();
			// the local server is the proxy: it receives the absolute URL, which is never resolved
			CloseableHttpClient proxied = HttpClientUtils.getHttpClient("127.0.0.1", port, 1000, 2000);
			assertEquals("seen http://shop.invalid/item", get(proxied, "http://shop.invalid/item"));
			proxied.close();
		} finally {
			server.stop(0);
		}
	}

	@Test
	void httpClientUtilsClientRefusesAnUntrustedCertificate(@TempDir File dir) throws Exception {
		File store = new File(dir, "local.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server presents the generated key pair through an SSLContext built from the store.
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContexts.custom().loadKeyMaterial(keys, "secret".toCharArray()).build()));
		server.createContext("/", exchange -> {
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try (CloseableHttpClient client = HttpClientUtils.getHttpClient(null, null, 1000, 2000)) {
			// a self-signed certificate is not in the JVM's trust store
			assertThrows(SSLHandshakeException.class, () -> get(client, "https://127.0.0.1:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aRequestWithAHandlerLeavesTheClientOpen() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// A null host with port 0 gives a direct client, with 500 ms for both timeouts.
			CloseableHttpClient client = HttpClientUtils.getHttpClient(null, 0, 500, 500);
			assertEquals("GET /a cookie=null", client.execute(new HttpGet(server.url("/a")), new BasicResponseHandler()));
			// Two execute overloads that take a response handler, the second with a target host
			// and a relative path; both leave the client usable.
			assertEquals("GET /b cookie=null", client.execute(HttpHost.create(server.url("")), new HttpGet("/b"), new BasicResponseHandler()));
			// past the watch time (500 + 500 + 100 ms) no watch thread has closed the client
			pause(1200);
			// A third request through the plain execute overload shows the client still works.
			assertEquals("GET /c cookie=null", get(client, server.url("/c")));
			client.close();
		}
	}

	@Test
	void watchThreadClosesAClientThatOverrunsItsTimeout() throws Exception {
		// every byte comes within the socket timeout (400 ms), the whole status line only after
		// about 4 s, well past the watch thread's 100 + 400 + 100 ms
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread trickle = new Thread(() -> {
			try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
				// The 38 bytes of status line and headers go one per 100 ms, so the response ends
				// only after about 3.8 s.
				for (byte b : "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)) {
					out.write(b);
					out.flush();
					pause(100);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		// A daemon thread cannot keep the JVM running if no client ever connects.
		trickle.setDaemon(true);
		trickle.start();
		CloseableHttpClient client = HttpClientUtils.getHttpClient(null, null, 100, 400);
		try {
			// Any exception is accepted; the test fixes only that the request does not complete.
			assertThrows(Exception.class, () -> client.execute(new HttpGet("http://127.0.0.1:" + server.getLocalPort() + "/")));
		} finally {
			server.close();
		}
	}

	@Test
	void aRequestThatFailsStillStopsItsWatchThread() throws Exception {
		try (LocalServer server = new LocalServer()) {
			FetchWebClient webClient = new FetchWebClient();
			webClient.setConnectTimeout(200);
			webClient.setSockTimeout(200);
			ServerSocket refused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			refused.close();
			// The web client's own request to the refused port fails first, starting its watch
			// time.
			assertThrows(IOException.class, () -> webClient.getPage("http://127.0.0.1:" + refused.getLocalPort() + "/"));
			// An HttpClientUtils client and a WatchedHttpClient around a default client are
			// checked the same way.
			for (CloseableHttpClient client : Arrays.asList(HttpClientUtils.getHttpClient(null, null, 200, 200),
					new WatchedHttpClient(HttpClients.createDefault(), webClient, null))) {
				assertThrows(IOException.class, () -> get(client, "http://127.0.0.1:" + refused.getLocalPort() + "/"));
				// past the watch time (200 + 200 + 100 ms) the client is still open
				pause(800);
				assertEquals("GET /after cookie=null", get(client, server.url("/after")));
				client.close();
			}
			// the web client's own watch time (200 + 200 + 1000 ms) has passed too, and it is still open
			assertNotNull(webClient.getPage(server.url("/after")));
			webClient.close();
		}
	}

	@Test
	void responseDecoderRewritesAGzipBodyAndGzipsItAgain() throws Exception {
		Response raw = new Response();
		raw.addHeader("Content-Encoding", "gzip");
		ResponseWrapper resp = new ResponseWrapper(raw, "http://127.0.0.1/page");
		// Two rules: price digits become price=0, and the ^ rule puts var hooked=1 at the start;
		// the asserted outputs show a ; after the inserted text and \r\n at the end.
		ReloadContextVo rules = new ReloadContextVo(Arrays.asList(new ContextRegexVo("price=(\\d+)", "price=0"),
				new ContextRegexVo("^", "var hooked=1")));
		byte[] gzipped = GzipUtils.gzip("<b>price=42</b>".getBytes(StandardCharsets.UTF_8));
		// The Content-Encoding is still gzip, so the output is gzipped again and is ungzipped
		// before comparing.
		InputStream out = ResponseDecoder.changeIObyRegex(new ByteArrayInputStream(gzipped), resp, rules);
		assertEquals("var hooked=1;<b>price=0</b>\r\n", new String(GzipUtils.ungzip(IOUtils.toByteArray(out)), StandardCharsets.UTF_8));
		// without rules the body is handed on untouched
		InputStream in = new ByteArrayInputStream(gzipped);
		assertSame(in, ResponseDecoder.changeIObyRegex(in, resp, null));
		// a deflate body comes back plain, without its content encoding
		Response deflated = new Response();
		deflated.addHeader("Content-Encoding", "deflate");
		ResponseWrapper plain = new ResponseWrapper(deflated, "http://127.0.0.1/page");
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (DeflaterOutputStream zip = new DeflaterOutputStream(zipped)) {
			zip.write("<b>price=42</b>".getBytes(StandardCharsets.UTF_8));
		}
		out = ResponseDecoder.changeIObyRegex(new ByteArrayInputStream(zipped.toByteArray()), plain, rules);
		// No ungzip here: the deflate output comes back as plain bytes.
		assertEquals("var hooked=1;<b>price=0</b>\r\n", new String(IOUtils.toByteArray(out), StandardCharsets.UTF_8));
		assertFalse(plain.containsHeader("Content-Encoding"));
		// the body is read and written in the charset its content type names
		Response gbk = new Response();
		gbk.addHeader("Content-Type", "text/html; charset=GBK");
		// Both the input and the expected output are GBK bytes; reading them in another charset
		// would break the Chinese text and fail the comparison.
		out = ResponseDecoder.changeIObyRegex(new ByteArrayInputStream("价格 price=42".getBytes("GBK")),
				new ResponseWrapper(gbk, "http://127.0.0.1/page"), rules);
		assertEquals("var hooked=1;价格 price=0\r\n", new String(IOUtils.toByteArray(out), "GBK"));
	}

	@Test
	void browserVersionHostMapAndNumbers() {
		// getBV must return one of these five versions.
		assertTrue(Arrays.asList(BrowserVersion.CHROME, BrowserVersion.BEST_SUPPORTED, BrowserVersion.FIREFOX_52,
				BrowserVersion.FIREFOX_60, BrowserVersion.INTERNET_EXPLORER).contains(RandomBrowserVersion.getBV()));
		// a local entry only: the fixed entry in Const is neither resolved nor called
		Const.hostMap.put("shop.local.test", "127.0.0.1");
		try {
			// A host entered in hostMap maps to its IP; a host with no entry gives null.
			assertEquals("127.0.0.1", Const.getHost("http://shop.local.test/item?id=1"));
			assertNull(Const.getHost("http://127.0.0.1/item"));
		// a name that cannot be resolved (here without any lookup) is handed back as it is
		assertEquals("[bad", Const.getIPByName("[bad"));
		} finally {
			Const.hostMap.remove("shop.local.test");
		}
		assertTrue(NumberUtil.isZero(null));
		// 0.5 counts as zero and 3 does not; intValue and doubleValue give 0 for empty or null
		// text; equals treats 1 and 1.0 as equal and null and 1 as unequal.
		assertTrue(NumberUtil.isZero(0.5));
		assertFalse(NumberUtil.isZero(3));
		assertEquals(0, NumberUtil.intValue(""));
		assertEquals(0d, NumberUtil.doubleValue((String) null));
		assertTrue(NumberUtil.equals(1, 1.0));
		assertFalse(NumberUtil.equals(null, 1));
	}

	/**
	 * Reads the whole body as text and closes the response when done.
	 */
	private static String get(CloseableHttpClient client, String url) throws Exception {
		try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
			return EntityUtils.toString(response.getEntity());
		}
	}

	/**
	 * Restores the interrupt flag instead of throwing, so lambdas and cells can call it without
	 * handling InterruptedException.
	 */
	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Cells of the parallel executor that all throw. */
	static class ThrowingCells extends FetchCellExecutor<String> {
		/**
		 * Exposes startThread with the same "f3" argument the other executor tests use.
		 */
		List<String> run(List<String> items, long timeout) throws Exception {
			return startThread("f3", items, timeout);
		}

		protected String runCell(List ts, VarContext cell, Object... params) {
			throw new IllegalStateException("boom " + ts.get(0));
		}

		/**
		 * Never judges a result failed, so only the throwing makes these cells fail.
		 */
		protected Boolean isFail(String result, VarContext cell, Object... params) {
			return false;
		}

		public Object closeCell(VarContext cell, Object... params) {
			return null;
		}
	}

	/** A response as HttpClient hands it over, for the decoder to read headers from. */
	static class Response extends BasicHttpResponse implements CloseableHttpResponse {
		/**
		 * A plain HTTP/1.1 200 OK whose only headers are the ones each test adds.
		 */
		Response() {
			super(HttpVersion.HTTP_1_1, 200, "OK");
		}

		public void close() {
		}
	}
}
