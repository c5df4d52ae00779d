/*
 * Wraps a CloseableHttpClient so that each request first gets this client's RequestConfig, when it
 * is an HttpGet or HttpPost, and, unless useNotifier is false, a new ClientWatcher built from this
 * client and a timeout derived from that config. Every execute overload then delegates to the
 * wrapped client and calls notifyWait on the watcher in a finally block, whether the call returns
 * or throws. close and closeall also notify the watcher before closing the wrapped client.
 * doExecute throws, so requests only work through the overridden execute methods.
 */
package com.gargoylesoftware.htmlunit.fetch;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 * 封装HttpClient方便抓取调度
 * 主要构造函数      FetchHttpClient(HttpClientBuilder builder, CloseableHttpClient httpClient, RequestConfig config)
 *
 * @see HttpClientBuilder
 */
public class FetchHttpClient extends CloseableFetchClient implements ClientCloser {
    /**
     * 防挂器
     */
    ClientWatcher waiter = null;
    /**
     * Target of every execute, close, getParams and getConnectionManager call.
     */
    CloseableHttpClient httpClient;

    /**
     * 生成httpclient的钩子
     */
    HttpClientBuilder builder = null;

    String name;
    int count;

    /**
     * Must be set before any execute, since applyConfig reads its timeouts for every request.
     */
    RequestConfig config;

    /**
     * Keeps the builder; the two-argument constructor below leaves it null until setBuilder is
     * called.
     */
    protected FetchHttpClient(final HttpClientBuilder builder, CloseableHttpClient httpClient, final RequestConfig config) {
        super();
        this.builder = builder;
        this.httpClient = httpClient;
        this.config = config;

    }

    protected FetchHttpClient(CloseableHttpClient httpClient, final RequestConfig config) {
        super();
        this.httpClient = httpClient;
        this.config = config;

    }

    /**
     * Without the notifier no watch thread is started per request.
     */
    boolean useNotifier = true;

    /**
     * Passing false means applyConfig never creates a watcher for this client.
     */
    public FetchHttpClient(CloseableHttpClient httpClient, final RequestConfig config, boolean useNotifier) {
        this(httpClient, config);
        this.useNotifier = useNotifier;
    }

    public void setBuilder(HttpClientBuilder builder) {
        this.builder = builder;
    }

    public HttpParams getParams() {
        return httpClient.getParams();
    }

    public ClientConnectionManager getConnectionManager() {
        return httpClient.getConnectionManager();
    }

    /**
     * The watcher is notified first, so it is released even when the wrapped close throws.
     */
    public void close() throws IOException {
        if (waiter != null) {
            waiter.notifyWait();
        }
        httpClient.close();
    }

    public CloseableHttpResponse execute(
            final HttpHost target,
            final HttpRequest request,
            final HttpContext context) throws IOException, ClientProtocolException {
        // The config and a new waiter are set up before each request; the waiter is released when
        // execute returns or throws.
        applyConfig(request);
        CloseableHttpResponse resp;
        try {
            resp = httpClient.execute(target, request, context);
        } finally {
            if (waiter != null) {
                waiter.notifyWait();
            }
        }
        return resp;
    }

    public CloseableHttpResponse execute(
            final HttpUriRequest request, final HttpContext context)
            throws IOException, ClientProtocolException {
        // This overload alone rejects a null request with IllegalArgumentException, before any
        // config or watcher is set up.
        Args.notNull(request, "HTTP request");
        applyConfig(request);
        CloseableHttpResponse resp;
        try {
            resp = httpClient.execute(request, context);
        } finally {
            if (waiter != null) {
                waiter.notifyWait();
            }
        }
        return resp;
    }

    public CloseableHttpResponse execute(final HttpUriRequest request)
            throws IOException, ClientProtocolException {
        applyConfig(request);
        CloseableHttpResponse resp;
        try {
            resp = httpClient.execute(request);
        } finally {
            if (waiter != null) {
                waiter.notifyWait();
            }
        }
        return resp;
    }

    /**
     * Requests of other types keep their own config but still get a watcher.
     */
    private void applyConfig(HttpRequest request) {
        if (request instanceof HttpGet) {
            ((HttpGet) request).setConfig(getConfig());
        } else {
            if (request instanceof HttpPost) {
                ((HttpPost) request).setConfig(getConfig());

            }
        }
        // RequestConfig timeouts are in milliseconds; for connect 70 and socket 1500 this gives 70
        // + 1500 + 100 = 1670.
        Integer timeout = getConfig().getConnectTimeout() + getConfig().getSocketTimeout() + 100;
        if (!useNotifier) {
            return;
        }
        // Replaces the field's watcher for each request, so notifyWait in the execute methods and
        // in close reaches the latest one.
        waiter = new ClientWatcher(this, timeout);
    }

    public CloseableHttpResponse execute(final HttpHost target, final HttpRequest request)
            throws IOException, ClientProtocolException {
        applyConfig(request);
        CloseableHttpResponse resp;
        try {
            resp = httpClient.execute(target, request);
        } finally {
            if (waiter != null) {
                waiter.notifyWait();
            }
        }
        return resp;
    }

    public <T> T execute(
            final HttpUriRequest request,
            final ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        // The 3-argument overload applies the config and releases its waiter.
        return execute(request, responseHandler, null);
    }

    /**
     * The response handler runs inside the wrapped execute, so the watcher is only notified after
     * the handler has finished too.
     */
    public <T> T execute(
            final HttpUriRequest request,
            final ResponseHandler<? extends T> responseHandler,
            final HttpContext context) throws IOException, ClientProtocolException {
        applyConfig(request);
        Object obj;
        try {
            obj = httpClient.execute(request, responseHandler, context);
        } finally {
            if (waiter != null) {
                waiter.notifyWait();
            }
        }
        // Unchecked cast; the wrapped call already returns the handler's type.
        return (T) obj;
    }

    public <T> T execute(
            final HttpHost target,
            final HttpRequest request,
            final ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        // Same as above: the 4-argument overload applies the config and releases its waiter.
        return execute(target, request, responseHandler, null);
    }

    public <T> T execute(
            final HttpHost target,
            final HttpRequest request,
            final ResponseHandler<? extends T> responseHandler,
            final HttpContext context) throws IOException, ClientProtocolException {
        applyConfig(request);
        Object o;
        try {
            o = httpClient.execute(target, request, responseHandler, context);
        } finally {
            if (waiter != null) {
                waiter.notifyWait();
            }
        }
        return (T) o;
    }

    /**
     * Throwing here leaves the overridden execute methods as the only request path.
     */
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
        throw new UnsupportedOperationException();
    }

    /**
     * Package-private, so only classes in this package can read or replace the config.
     */
    RequestConfig getConfig() {
        return config;
    }

    void setConfig(RequestConfig config) {
        this.config = config;
    }

    /**
     * ClientCloser entry point; behaves like close, with the watcher notified first.
     */
    @Override
    public void closeall() throws IOException {
        close();
    }
}
