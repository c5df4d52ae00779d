/*
 * Extends HtmlUnit's WebClient for crawling with hang and time limits, request filtering and URL
 * capture. getPage runs under a ClientWatcher and throws IOException when a load takes longer than
 * getPageTimeOut. loadWebResponse answers skipped URLs and unwanted images with empty responses
 * instead of requests. Each filter expression gets a one-count latch, and filterUrlSave records
 * matching text and releases that latch so waitFilterUrlExpression callers can wake early. Once
 * isvalid is false, getPage and loadWebResponseInto return null; asynCloseAllWindows closes pooled
 * HTTP clients, cached response streams, pages and finally the client.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.framework.utils.RegUtil;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.StringWebResponse;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebConsole;
import com.gargoylesoftware.htmlunit.WebConnection;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.WebWindowImpl;
import com.gargoylesoftware.htmlunit.execption.FetchException;
import com.gargoylesoftware.htmlunit.background.FetchJavaScriptJobManager;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJobManager;
import com.gargoylesoftware.htmlunit.vo.fetch.UrlResetDto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * 修改Htmlunit的webConnection及ajax引擎实现
 *
 */

public class FetchWebClient extends WebClient implements ClientCloser {

    /**
     * Expression to the set of non-empty regStr results seen for it; created on the first
     * filterUrlSave call after any expression is registered.
     */
    private Map<String, Set<String>> filterUrlMap = null;

    /**
     * One latch of count 1 per registered expression, so the first match releases every waiter and
     * later matches change nothing.
     */
    private Map<String, CountDownLatch> filterLatches = null;

    private ClientWatcher waiter = null;
    protected CountDownLatch latch = null;

    /**
     * This and sockTimeout only size getPage's watcher: 100 + 3000 + 1000 = 4100 by default.
     */
    protected Integer connectTimeout = 100;
    protected Integer sockTimeout = 3 * 1000;
    /**
     * Cleared by closeClient, invalidate and asynCloseAllWindows; getPage and loadWebResponseInto
     * check it before doing any work.
     */
    public boolean isvalid = true;
    protected Log logger = LogFactory.getLog(this.getClass());
    protected final static WebResponse WEB_RESPONSE_FOR_ABOUT_BLANK = new StringWebResponse("",URL_ABOUT_BLANK);

    /**
     * Keys are file extensions matched case-insensitively after a dot, so "/a.webp" matches
     * "WebP"; only the keys are used here.
     */
    protected Map<String,Boolean> isImage=new HashMap<>();


    /**
     * Every constructor fills the image types, so isImageRequest works whichever constructor was
     * used.
     */
    public FetchWebClient() {
        initImageTypes();
    }

    public FetchWebClient(final BrowserVersion browserVersion) {
        super(browserVersion);
        initImageTypes();
    }

    public FetchWebClient(
            final BrowserVersion browserVersion,
            final String proxyHost,
            final int proxyPort) {
        super(browserVersion, proxyHost, proxyPort);
        initImageTypes();
    }
    void initImageTypes(){
        this.isImage.put("JPEG",true);
        this.isImage.put("GIF",true);
        this.isImage.put("PNG",true);
        this.isImage.put("APNG",true);
        this.isImage.put("WebP",true);
        this.isImage.put("SVG",true);
    }


    /**
     * Last page returned by getPage; closeAllWindows closes it and the page now in its window.
     */
    protected Page page = null;



    @Override
    public <P extends Page> P getPage(WebWindow webWindow, WebRequest request)
            throws IOException, FailingHttpStatusCodeException {
        Page p = null;
        if(!isvalid) return null;
        if (isvalid) {
            Long startTime = System.currentTimeMillis();
            // The watcher gets connectTimeout + sockTimeout + 1000 and is notified in finally, so
            // it is released even if the load throws.
            waiter = new ClientWatcher(this, connectTimeout + sockTimeout + 1000);
            try {
                p = super.getPage(webWindow, request);
            } finally {
                waiter.notifyWait();
            }
            // Runs only after a load that did not throw; a slow page is then discarded through the
            // IOException and not stored in page.
            checkPageTimeout(startTime);
            this.page = p;
        } else {
            logger.debug("client：" + this + " invalid");
        }

        return (P) p;
    }





    @Override
    public void printContentIfNecessary(WebResponse webResponse) {
        // Each response passed here is mapped to a CachingWebResponse that delegates to it, so
        // asynCloseAllWindows can close its streams later; the map is not cleared here.
        CachingWebResponse cachingResponse = new CachingWebResponse(null, null, 0l);
        crawlWebResponses.put(webResponse, cachingResponse);
        cachingResponse.setDelegate(webResponse);
        super.printContentIfNecessary(webResponse);
    }

    public void closeAllWindows() {
        // Closes the last fetched page, the page now in that page's window, the top window's page
        // and the current window's page, then the client; a failing closeClient is rethrown
        // unchecked.
        closePage(page);
        if (page != null && page.getEnclosingWindow() != null) {
            closePage(page.getEnclosingWindow().getEnclosedPage());
        }
        if (this.getCurrentWindow() != null) {
            if (this.getCurrentWindow().getTopWindow() != null) {
                closePage(this.getCurrentWindow().getTopWindow().getEnclosedPage());
            }
            closePage(this.getCurrentWindow().getEnclosedPage());
        }
        try {
            closeClient();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * An IOException while closing the response is printed and p.cleanUp still runs.
     */
    private void closePage(Page p) {
        if (p != null) {
            if (p.getWebResponse() != null) {
                try {
                    if (p.getWebResponse().getContentAsStream() != null) {
                        p.getWebResponse().getContentAsStream().close();
                    }
                    p.getWebResponse().cleanUp();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            p.cleanUp();
        }
    }

    /**
     * Package-private way to stop further loads without closing anything.
     */
    void invalidate() {
        isvalid = false;
    }

    /**
     * 异步关闭采集资源
     */
    public void asynCloseAllWindows() {
        WebConnection webConnection = this.getWebConnection();
        // Pooled HTTP clients are closed only when the connection is a FetchWebConnection; clients that
        // implement ClientCloser go through closeClient, others through close.
        if (webConnection instanceof FetchWebConnection) {
            Iterator poolings = ((FetchWebConnection) webConnection).getClientBuilders().iterator();
            while (poolings.hasNext()) {
                FetchClientBuilder pooling = (FetchClientBuilder) poolings.next();
                for (CloseableHttpClient client : pooling.getClients()) {
                    try {
                        if (client instanceof ClientCloser) {
                            try {

                                ((ClientCloser) client).closeClient();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            client.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Closes the streams of every response recorded by printContentIfNecessary.
        Iterator<WebResponse> iterator = crawlWebResponses.keySet().iterator();
        while (iterator.hasNext()) {
            WebResponse webResponse = iterator.next();
            CachingWebResponse cachingResponse = crawlWebResponses.get(webResponse);
            cachingResponse.closeStreams();
        }
        // Marked invalid before the windows are closed, so getPage and loadWebResponseInto return
        // null from here on.
        this.isvalid = false;
        this.closeAllWindows();
    }

    /**
     * Example: with getPageTimeOut 15000, a load of 16000 ms throws; the message recomputes the
     * elapsed time, so it can be a few ms higher than the value compared.
     */
    private void checkPageTimeout(Long startTime) throws IOException {
        if (System.currentTimeMillis() - startTime > getPageTimeOut) {
            throw new IOException(System.currentTimeMillis() - startTime + "-----get page timeout");
        }
    }

    int getGetPageTimeOut() {
        return getPageTimeOut;
    }

    public void setGetPageTimeOut(int getPageTimeOut) {
        this.getPageTimeOut = getPageTimeOut;
    }

    /**
     * 抓取过程中的响应缓存
     */
    protected Map<WebResponse, CachingWebResponse> crawlWebResponses = new HashMap<WebResponse, CachingWebResponse>();

    Map<WebResponse, CachingWebResponse> getCrawlWebResponses() {
        return crawlWebResponses;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getSockTimeout() {
        return sockTimeout;
    }

    public void setSockTimeout(Integer sockTimeout) {
        this.sockTimeout = sockTimeout;
    }

    /**
     * Milliseconds, compared with a System.currentTimeMillis difference in checkPageTimeout; 15 s
     * by default.
     */
    protected int getPageTimeOut = 15 * 1000;

    protected final static long serialVersionUID = 8749228620110306613L;

    @Override
    public void closeClient() throws Exception {
        // Cleared before closing, so loads arriving during the close return null; the first stream
        // that fails to close stops the rest and the exception propagates.
        this.isvalid = false;
        close();

        for (InputStream inputStream : inputStreams) {
            inputStream.close();
        }
        for (OutputStream outputStream : outputStreams) {
            outputStream.close();
        }
    }

    /**
     * Vector-backed, so single adds from several threads are synchronized; closeClient closes
     * every entry.
     */
    protected List<InputStream> inputStreams = new Vector<InputStream>();
    protected List<OutputStream> outputStreams = new Vector<OutputStream>();

    @Override
    public void registerWebWindow(WebWindow webWindow) {
        // Windows that are not WebWindowImpl keep their original job manager; for the others the
        // original is handed to the FetchJavaScriptJobManager that replaces it.
        JavaScriptJobManager originalJobManager = webWindow.getJobManager();
        if (webWindow instanceof WebWindowImpl) {
            FetchJavaScriptJobManager jobManager = new FetchJavaScriptJobManager(originalJobManager, this);
            ((WebWindowImpl) webWindow).setJobManager(jobManager);
        }
        super.registerWebWindow(webWindow);
    }

    /**
     * Registering the same expression again replaces its latch with a fresh one while keeping
     * matches already recorded; an expression must be registered before waitFilterUrlExpression is
     * called for it.
     */
    public void addFilterUrlExpression(String expression) {
        if (filterLatches == null) {
            filterLatches = new HashMap<String, CountDownLatch>();
        }
        CountDownLatch latch = new CountDownLatch(1);
        filterLatches.put(expression, latch);
    }

    /**
     * Each registered expression is tried against the text; a non-empty regStr result is stored
     * and counts that expression's latch down, so one text can release several expressions.
     */
    public void filterUrlSave(String url) {
        if (filterLatches != null) {
            Iterator<String> iterator = filterLatches.keySet().iterator();
            while (iterator.hasNext()) {
                String expression = iterator.next();
                if (filterUrlMap == null) {
                    filterUrlMap = new HashMap<String, Set<String>>();
                }
                String regex = RegUtil.regStr(url, expression);
                if (StringUtils.isNotEmpty(regex)) {
                    Set<String> set = filterUrlMap.get(expression);
                    if (set == null) {
                        set = new HashSet<String>();
                        filterUrlMap.put(expression, set);
                    }
                    set.add(regex);
                    filterLatches.get(expression).countDown();
                }
            }
        }
    }

    /**
     * Returns null when nothing has matched the expression yet.
     */
    public Set<String> getFilterUrl(String name) {
        if (filterUrlMap != null) {
            return filterUrlMap.get(name);
        }
        return null;
    }

    public Map<String, Set<String>> getFilterUrlMap(){
        return filterUrlMap;
    }
    /**
     * Counts expressions with at least one match, not matched strings.
     */
    public int getFilterUrlMapSize(){
        if(filterUrlMap!=null)
            return filterUrlMap.size();
        return 0;
    }

    /**
     * Returns after a match or after the timeout, without saying which, so callers check
     * getFilterUrl; an interrupt is rethrown as FetchException.
     */
    public void waitFilterUrlExpression(String expression, long timeout) {
        try {
            filterLatches.get(expression).await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {

            throw new FetchException(e);
        }
    }

    @Override
    public Page loadWebResponseInto(final WebResponse webResponse, final WebWindow webWindow)
            throws IOException, FailingHttpStatusCodeException {
        // An invalidated client loads nothing and returns null instead of a page.
        if(!this.isvalid)return null;
        return super.loadWebResponseInto(webResponse,webWindow);
    }

    /**
     * Held while the HTTP clients of this web client are built and while its scripts run.
     */
    public final Object lock_ = new Object();

    protected Map<String, String> replaceUrls = new HashMap<String, String>();
    protected Map<String, List<UrlResetDto>> domainResetUrls = new HashMap<String, List<UrlResetDto>>();
    protected Set<String> cacheFileUrls = new HashSet<String>();
    protected Set<String> skipUrlIdent = new HashSet<String>();
    /**
     * Pattern that an image URL must match through regStr to be fetched; null lets every image
     * through.
     */
    protected String loadImg = null;
    protected boolean updateCache = false;

    /**
     * URLs containing one of the skip identifiers, and images whose URL does not match the loadImg
     * pattern, are answered with an empty response instead of being requested.
     */
    @Override
    public WebResponse loadWebResponse(final WebRequest request) throws IOException {
        final String url = request.getUrl().toString();
        for (String ident : skipUrlIdent) {
            if (StringUtils.contains(url, ident)) {
                return new StringWebResponse("", request.getUrl());
            }
        }
        // Example: with loadImg set, a request for /img/a.png whose URL gives an empty regStr
        // result gets an empty response; with loadImg null every image is requested.
        if (loadImg != null && isImageRequest(request) && StringUtils.isEmpty(RegUtil.regStr(url, loadImg))) {
            return new StringWebResponse("", request.getUrl());
        }
        return super.loadWebResponse(request);
    }

    private boolean isImageRequest(WebRequest request) {
        // An Accept header starting with "image" counts as an image; so does a path ending in a
        // listed extension, and since the path excludes the query, /a.png?v=1 still matches.
        if (StringUtils.startsWith(request.getAdditionalHeaders().get("Accept"), "image")) {
            return true;
        }
        for (String type : isImage.keySet()) {
            if (StringUtils.endsWithIgnoreCase(request.getUrl().getPath(), "." + type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Domain (host) to the URL rewrite rules applied to its requests.
     */
    public Map<String, List<UrlResetDto>> getDomainResetUrls() {
        return domainResetUrls;
    }

    /**
     * Requested URL (or part of it) to the URL requested instead.
     */
    public Map<String, String> getReplaceUrls() {
        return replaceUrls;
    }

    public void setReplaceUrls(Map<String, String> replaceUrls) {
        this.replaceUrls = replaceUrls;
    }

    public Set<String> getCacheFileUrls() {
        return cacheFileUrls;
    }

    public void setLoadImg(String loadImg) {
        this.loadImg = loadImg;
    }

    public void setSkipUrlIdent(Set<String> skipUrlIdent) {
        this.skipUrlIdent = skipUrlIdent;
    }

    public void setUpdateCache(boolean updateCache) {
        this.updateCache = updateCache;
    }

    /**
     * Text seen elsewhere than in a request (the console gives "console" as source) goes through
     * the same filter expressions.
     */
    public void filterUrlSave(String content, String source) {
        // Logs the text at debug level with its source before matching.
        logger.debug(source + ": " + content);
        filterUrlSave(content);
    }

    private LoggingWebConsole webConsole = null;

    /**
     * The page's console calls go to a LoggingWebConsole made for this client.
     */
    @Override
    public WebConsole getWebConsole() {
        // Created on first use and then reused, so all console calls of this client go to one
        // LoggingWebConsole.
        if (webConsole == null) {
            webConsole = new LoggingWebConsole(this);
        }
        return webConsole;
    }
}
