package com.gargoylesoftware.htmlunit.a.a;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.fetch.FetchWebClient;
import com.gargoylesoftware.htmlunit.javascript.background.DefaultJavaScriptExecutor;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJob;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJobManager;
import com.gargoylesoftware.htmlunit.util.a_2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class c extends DefaultJavaScriptExecutor {

	/**
	 * A null client marks shutdown up front, so run() exits at once.
	 */
	public c(WebClient webClient) {
		super(webClient);
        if(webClient == null)
        	shutdownRequested = true;
        this.webClient = webClient;
        // The result is discarded; this call has no effect.
        isWebClientValid();
	}

	/**
	 * Only a FetchWebClient whose isvalid flag is set keeps the loop running; any other client
	 * stops it.
	 */
	private boolean isWebClientValid() {
        if (webClient instanceof FetchWebClient) {
        	if (((FetchWebClient)webClient).isvalid)
        		return true;
        }
		return false;
	}
    
    @Override
     public void shutdown() {
        shutdownRequested = true;
        // The superclass field may be an AtomicBoolean or a plain boolean, so both forms are
        // handled.
        final Object o = a_2.readSuperPrivateField(this, "shutdown_");
        if (o instanceof AtomicBoolean) {
        	((AtomicBoolean) o).set(true);
        }
        else {
            a_2.writeSuperPrivateField(this, "shutdown_", true);
        }
        // Stopped before clearing the client reference and job managers so the loop is not left
        // running against emptied state.
        stopEventLoopThread();
        ((WeakReference<?>) a_2.readSuperPrivateField(this, "webClient_")).clear();
        ((List<?>) a_2.readSuperPrivateField(this, "jobManagerList_")).clear();

    }

    private void stopEventLoopThread() {
    	Thread eventLoopThread = (Thread) a_2.readSuperPrivateField(this, "eventLoopThread_");
        if(eventLoopThread == null) return;
        try {
        	eventLoopThread.interrupt();
            // Waits only 10 ms before falling back to a forced stop.
            eventLoopThread.join(10);
        } catch (final InterruptedException e) {
            log.warn("InterruptedException while waiting for the eventLoop thread to join ", e);
        }
        if (eventLoopThread.isAlive()) {
            if (log.isWarnEnabled()) {
                log.warn("Event loop thread " + eventLoopThread.getName() + " still alive at "
                        + System.currentTimeMillis());
                log.warn("Event loop thread will be stopped");
            }

            eventLoopThread.stop(); // Could deadlock.
        }
    }

	@Override
	public void run() {
		final boolean traceEnabled = log.isTraceEnabled();
		long nextExecutionTime;
		// Rechecks the flag, client validity and interrupt status each pass, so shutdown or an
		// invalid client ends the loop.
		while (!shutdownRequested && isWebClientValid() && !Thread.currentThread().isInterrupted()) {
			boolean executeJob = false;
			// check whether the earliest job is due
			JavaScriptJob nextJob = null;
			final JavaScriptJobManager manager = getJobManagerWithEarliestJob();
			if (manager != null) {
				nextJob = manager.getEarliestJob();
				if (nextJob != null) {
					nextExecutionTime = nextJob.getTargetExecutionTime();
					// Due when its target time is less than 1 ms away or already past.
					executeJob = (nextExecutionTime - System.currentTimeMillis() < 1);
				}
			}

			if (executeJob) {
				if (traceEnabled) log.trace("started executing job at " + System.currentTimeMillis());
				manager.runSingleJob(nextJob);
				if (traceEnabled) log.trace("stopped executing job at " + System.currentTimeMillis());
			}

			// check if we can shutdown the event loop thread
			if (shutdownRequested || Thread.currentThread().isInterrupted()) {
				return;
			}
		}
	}

	WebClient webClient;
	private boolean shutdownRequested = false;
	private static final Log log = LogFactory.getLog(c.class);

	
}
