package com.gargoylesoftware.htmlunit.fetch;

import com.framework.utils.RegUtil;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.StringWebResponse;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebConnection;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.WebWindowImpl;
import com.gargoylesoftware.htmlunit.execption.FetchException;
import com.gargoylesoftware.htmlunit.fetch.b.a;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJobManager;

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
 * A WebClient with per-client timeouts, a validity flag that stops further page loads once closed,
 * and regex-based capture of URLs seen in content.
 */
public class FetchWebClient extends WebClient implements ClientCloseable
{
	private Map<String, Set<String>> filterUrlSets = null;
	private Map<String, CountDownLatch> filterUrlLatches = null;
	private p waiter = null;
	protected CountDownLatch latch = null;
	protected Integer connectTimeout = 100;
	protected Integer sockTimeout = 3000;
	protected boolean isvalid = true;
	protected Log logger = LogFactory.getLog(getClass());
	
	protected static final WebResponse WEB_RESPONSE_FOR_ABOUT_BLANK = new StringWebResponse("", URL_ABOUT_BLANK);

	protected Map<String, Boolean> isImage = new HashMap<String, Boolean>();

	void initImageTypes()
	{
		isImage.put("JPEG", true);
		isImage.put("GIF", true);
		isImage.put("PNG", true);
		isImage.put("APNG", true);
		isImage.put("WebP", true);
		isImage.put("SVG", true);

	}

	public FetchWebClient()
	{
		super();
		initImageTypes();
	}

	public FetchWebClient(BrowserVersion browserVersion)
	{
		super(browserVersion);
		initImageTypes();
	}

	public FetchWebClient(BrowserVersion browserVersion, final String proxyHost, final int proxyPort)
	{
		super(browserVersion, proxyHost, proxyPort);
		initImageTypes();
	}

	protected int getPageTimeOut = 15000;
	protected static final long serialVersionUID = 8749228620110306613L;
	protected Page page = null; 
	
	public <P extends Page> P getPage(final WebWindow webWindow, final WebRequest webRequest)
			throws IOException, FailingHttpStatusCodeException
	{
		P page = null;
		// Once invalidated, no request is made and null is returned.
		if(!isvalid) return page;
		if(isvalid)
		{
			final Long startPageTime = System.currentTimeMillis();
			page = (P)super.getPage(webWindow, webRequest);
			// The waiter is never assigned in this class, so this call needs it set elsewhere
			// before any page load.
			waiter.notifyWait(); 
			// The last loaded page is kept so closeAllWindows can release its response.
			this.page = page; 
		}else
		{ 
			logger.debug("client："+this+" invalid"); 
		} 
		return page;
	}

	protected Map<WebResponse, m> crawlWebResponses = new HashMap<WebResponse, m>();
	@Override
	public void printContentIfNecessary(final WebResponse webResponse)
	{
		// One tracker is kept per response so asynCloseAllWindows can call a() on each of them
		// later.
		final m crawlWebResponse = new m(null, null, 0L);
		crawlWebResponses.put(webResponse, crawlWebResponse);
		crawlWebResponse.a(webResponse);
		super.printContentIfNecessary(webResponse);
	} 

	public void closeAllWindows()
	{ 
		// The stored page, its window's page, the current window's top page and its own page may
		// be the same object; cleanPage is applied to each without checking for repeats.
		cleanPage(page);
		if(page != null && page.getEnclosingWindow() != null)
			cleanPage(page.getEnclosingWindow().getEnclosedPage());
		if(this.getCurrentWindow() != null)
		{
			if(this.getCurrentWindow().getTopWindow() != null)
				cleanPage(this.getCurrentWindow().getTopWindow().getEnclosedPage());
			cleanPage(this.getCurrentWindow().getEnclosedPage());
		}
		
		try
		{
			// Any failure while closing is rethrown unchecked, so callers of closeAllWindows need
			// not declare Exception.
			closeClient();
		} catch (Exception e)
		{ 
			throw new RuntimeException(e);
		}

	} 
	
	/**
	 * Null-tolerant release of a page: the response stream is closed and cleaned up before the
	 * page itself.
	 */
	private void cleanPage(Page page) {
		if(page != null)
		{ 
			if(page.getWebResponse() != null)
			{
				try {
					if(page.getWebResponse().getContentAsStream() != null)
						page.getWebResponse().getContentAsStream().close();
					page.getWebResponse().cleanUp();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			page.cleanUp();
		}
	}

	/**
	 * After this, getPage and loadWebResponseInto return null without loading.
	 */
	void invalidate()
	{
		this.isvalid = false;
	}

	/**
	 * The HTTP clients behind the connection are closed first, then the response trackers, then
	 * the windows, so no pending load can complete into a page being torn down.
	 */
	public void asynCloseAllWindows()
	{
		WebConnection webConnection = getWebConnection(); 
		if(webConnection instanceof e)
		{ 
			Iterator<?> iterator = ((e) webConnection).a().iterator();
			while(iterator.hasNext())
			{
				c_2 connection = (c_2) iterator.next();
				for(CloseableHttpClient httpClient : connection.a())
				{
					try
					{
						// Clients implementing ClientCloseable get closeClient, which also
						// releases their registered closeables; others get a plain close.
						if(httpClient instanceof ClientCloseable)
						{
							try
							{
								((ClientCloseable) httpClient).closeClient();
							} catch (Exception e)
							{ 
								e.printStackTrace();
							}
						}else
						{
							httpClient.close();
						}
					} catch (IOException e)
					{ 
						e.printStackTrace();
					}
				}
			} 
		}

		for(final WebResponse webResponse : crawlWebResponses.keySet())
		{
			final m crawlWebResponse = crawlWebResponses.get(webResponse);
			crawlWebResponse.a();
		} 
		// Set before closeAllWindows so loads racing with the teardown are refused.
		isvalid = false;
		closeAllWindows();
	}

	private void checkPageTimeout(Long startTime) throws IOException
	{
		// Compares elapsed milliseconds from startTime against getPageTimeOut, default 15000.
		if(System.currentTimeMillis() - startTime > getPageTimeOut)
			throw new IOException(System.currentTimeMillis() - startTime + "-----get page timeout");
	}

	int getPageTimeOutValue()
	{
		return getPageTimeOut;
	}

	public void setGetPageTimeOut(int getPageTimeOut)
	{
		this.getPageTimeOut = getPageTimeOut;
	}

	Map<WebResponse, m> getCrawlWebResponses()
	{
		return crawlWebResponses;
	}

	public Integer getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(Integer connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public Integer getSockTimeout()
	{
		return sockTimeout;
	}

	public void setSockTimeout(Integer sockTimeout)
	{
		this.sockTimeout = sockTimeout;
	}

	protected List<InputStream> inputStreams = new Vector<InputStream>();
	protected List<OutputStream> outputStreams = new Vector<OutputStream>();
	public void closeClient() throws Exception
	{
		// Cleared first so no new page is loaded while the streams are being closed.
		isvalid = false;
		close();
		// Closing stops at the first stream that throws; the remaining streams stay open.
		for(InputStream inputStream : inputStreams)
		{ 
			inputStream.close();
		}
		for(OutputStream outputStream : outputStreams)
		{ 
			outputStream.close();
		}
	}

	public void registerWebWindow(WebWindow webWindow)
	{
		final JavaScriptJobManager manager = webWindow.getJobManager();
	    if(webWindow instanceof WebWindowImpl)
	    {
	    	((WebWindowImpl)webWindow).setJobManager(new a(manager, this));
	    }
	    super.registerWebWindow(webWindow);
	}
	
	/**
	 * The expression doubles as the map key; adding the same one again replaces its latch with a
	 * fresh one.
	 */
	public void addFilterUrlExpression(String url) {
		if(filterUrlLatches == null)
			filterUrlLatches = new HashMap<String, CountDownLatch>();
		// A count of 1 means the first match releases every waiter.
		filterUrlLatches.put(url, new CountDownLatch(1));
	}

	/**
	 * Each registered expression is run over the content; a non-empty match is stored and that
	 * expression's latch is released.
	 */
	public void filterUrlSave(String content) {
		if(filterUrlLatches != null)
		{ 
			for(String urlKey : filterUrlLatches.keySet() )
			{
				if(filterUrlSets == null)
				{
					filterUrlSets = new HashMap<String, Set<String>>();
				}
				String extractUrl = RegUtil.regStr(content, urlKey);
				if(StringUtils.isNotEmpty(extractUrl))
				{
					Set<String> urls = filterUrlSets.get(urlKey);
					if(urls == null)
					{
						urls = new HashSet<String>();
						filterUrlSets.put(urlKey, urls);
					}
					urls.add(extractUrl);
					// Further matches count down past zero, which has no effect.
					filterUrlLatches.get(urlKey).countDown();
				}
			}
		}
	}

	/**
	 * Returns null when nothing has matched yet or the key is unknown.
	 */
	public Set<String> getFilterUrl(String urlKey) {
		if(filterUrlSets != null)
		{
			return filterUrlSets.get(urlKey);
		}
		return null;
	}

	public Map<String, Set<String>> getFilterUrlMap() {
		return filterUrlSets;
	}
	
	public int getFilterUrlMapSize() {
		if(filterUrlSets != null)
		{ 
			return filterUrlSets.size();
		}
		return 0;
	}

	/**
	 * Throws NullPointerException if urlKey was never registered; a timeout returns silently with
	 * no matches.
	 */
	public void waitFilterUrlExpression(String urlKey, long timeout) {
		try {
			filterUrlLatches.get(urlKey).await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new FetchException(e);
		}
	}

	@Override
	public Page loadWebResponseInto(WebResponse webResponse,
			WebWindow webWindow) throws IOException,
			FailingHttpStatusCodeException {
		// An invalidated client never loads a response into a window.
		if(!isvalid) {
			return null;
		}
		return super.loadWebResponseInto(webResponse, webWindow);
	}

	
}
