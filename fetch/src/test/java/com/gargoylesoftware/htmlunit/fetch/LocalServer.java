package com.gargoylesoftware.htmlunit.fetch;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 for the tests: serves the pages put in it, records every request
 * ("GET /path?query", or the absolute URI when it is used as a proxy) and answers any other path
 * with that request line and the cookies it carried.
 */
class LocalServer implements AutoCloseable {

	final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, String[]> pages = new ConcurrentHashMap<String, String[]>();
	private final HttpServer server;
	/** Milliseconds each answer waits before it is sent. */
	volatile long delay;

	LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			requests.add(line);
			String[] page = pages.get(exchange.getRequestURI().getPath());
			String body = page != null ? page[1] : line + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie");
			exchange.getResponseHeaders().set("Content-Type", page != null ? page[0] : "text/plain");
			for (int i = 2; page != null && i < page.length; i += 2)
				exchange.getResponseHeaders().add(page[i], page[i + 1]);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Serves body under path; headers are name, value pairs. */
	LocalServer page(String path, String contentType, String body, String... headers) {
		String[] page = new String[2 + headers.length];
		page[0] = contentType;
		page[1] = body;
		System.arraycopy(headers, 0, page, 2, headers.length);
		pages.put(path, page);
		return this;
	}

	int port() {
		return server.getAddress().getPort();
	}

	String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
