/*
 * Runs HtmlUnit background JavaScript jobs only while the client is a FetchWebClient whose isvalid
 * flag is set. run repeatedly picks the job manager with the earliest job and executes that job
 * once it is due. It exits when shutdown is requested, the client is no longer valid, or the
 * thread is interrupted. shutdown uses reflection on the superclass's private fields to flag it as
 * shut down, stop its event-loop thread, and drop its client reference and job managers.
 */
package com.gargoylesoftware.htmlunit.background;

import com.framework.utils.ClassUtils;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.fetch.FetchWebClient;
import com.gargoylesoftware.htmlunit.javascript.background.DefaultJavaScriptExecutor;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJob;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJobManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * patched to work with FetchWebClient
 * 
 */
public class FetchJavaScriptExecutor extends DefaultJavaScriptExecutor {

    WebClient webClient;
    /**
     * Starts true when the client is null, so run returns without entering its loop.
     */
    private boolean shutdownRequested = false;
    
	private static final Log log = LogFactory.getLog(FetchJavaScriptExecutor.class);

	public FetchJavaScriptExecutor(WebClient webClient) {
        super(webClient);
        if (webClient == null)
        	shutdownRequested = true;
        this.webClient = webClient;
        isFetchClientValid();
        }

	/**
	 * Returns false for any WebClient that is not a FetchWebClient, so for such a client run ends
	 * at its first check.
	 */
	private boolean isFetchClientValid() {
		if (webClient instanceof FetchWebClient) {
			if (((FetchWebClient)webClient).isvalid) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        // Set before any reflective work, so the loop in run stops at its next condition check.
        shutdownRequested = true;
        
        // The superclass field may be either an AtomicBoolean or a plain boolean; both cases end
        // up set to true.
        final Object shutdownObject = ClassUtils.readSuperPrivateField(this, "shutdown_");
        if (shutdownObject != null && shutdownObject instanceof AtomicBoolean) {
        	AtomicBoolean shutdown_ = (AtomicBoolean)shutdownObject;
        	shutdown_.set(true);
        }
        else {
        	ClassUtils.writeSuperPrivateField(this, "shutdown_", true);
        }
        stopEventLoopThread();
        // Clearing the superclass's weak reference stops it from reaching the WebClient after
        // shutdown.
        final WeakReference<WebClient> ref = (WeakReference<WebClient>)ClassUtils.readSuperPrivateField(this, "webClient_");
        ref.clear();

        final List<JavaScriptJobManager> jobManagerList_ = (List<JavaScriptJobManager>)ClassUtils.readSuperPrivateField(this, "jobManagerList_");
        jobManagerList_.clear();
    }
    
    /**
     * Interrupts the event-loop thread and waits at most 10 ms for it to end. If the thread is
     * still alive after that, it is forcibly stopped with Thread.stop.
     */
    private void stopEventLoopThread() {
        final Thread eventLoopThread_ = (Thread)ClassUtils.readSuperPrivateField(this, "eventLoopThread_");
        if (eventLoopThread_ == null) {
            return;
        }

        try {
        	eventLoopThread_.interrupt();
            eventLoopThread_.join(10);
        }
        catch (final InterruptedException e) {
            log.warn("InterruptedException while waiting for the eventLoop thread to join ", e);
        }

        if (eventLoopThread_.isAlive()) {
            if (log.isWarnEnabled()) {
                log.warn("Event loop thread " + eventLoopThread_.getName()
                        + " still alive at " + System.currentTimeMillis());
                log.warn("Event loop thread will be stopped");
            }
            eventLoopThread_.stop();
        }
    }

	/**
	 * Loops again immediately after each job, with no pause between checks.
	 */
	public void run() {
        long timeToWait_ = 10L;
		boolean logEnabled_ = log.isTraceEnabled();
		while (! shutdownRequested && isFetchClientValid() && ! Thread.currentThread().isInterrupted()) {
			JavaScriptJobManager jobManager = getJobManagerWithEarliestJob();
			if (jobManager != null) {
				JavaScriptJob job = jobManager.getEarliestJob();
				// A job is due when its target time minus now is below 1 ms. For example, target
				// 1000 and now 1000 gives 0, so the job runs; now 999 gives 1, so it waits.
				if (job != null && job.getTargetExecutionTime() - System.currentTimeMillis() < 1) {
	                if (logEnabled_) {
                        log.trace("started executing job at " + System.currentTimeMillis());
	                }
					jobManager.runSingleJob(job);
	                if (logEnabled_) {
                        log.trace("stopped executing job at " + System.currentTimeMillis());
	                }
					continue;
				}
			}
	            	
			// Re-checks the stop conditions when no job was due.
			if (shutdownRequested || Thread.currentThread().isInterrupted()) {
	            	break;
	            }
	        }
	}
}
