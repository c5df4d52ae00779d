/*
 * Background JavaScript executor whose run loop executes each due job from the job manager with
 * the earliest job, until shutdown is called or the thread is interrupted.
 */
package com.gargoylesoftware.htmlunit.background;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.javascript.background.DefaultJavaScriptExecutor;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJob;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJobManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class PollingJavaScriptExecutor extends DefaultJavaScriptExecutor {

    WebClient webClient;
    /**
     * volatile so that a shutdown call from another thread is seen by the loop in run.
     */
    private volatile boolean stopped = false;
    
	private static final Log log = LogFactory.getLog(PollingJavaScriptExecutor.class);

	public PollingJavaScriptExecutor(WebClient webClient) {
        super(webClient);
        }

	@Override
	public void shutdown() {
        // The superclass shuts down first; the flag then ends this class's own loop.
        super.shutdown();
		stopped = true;
	}
	
	public void run() {
        long timeToWait_ = 10L;
		boolean logEnabled_ = log.isTraceEnabled();
		while (! stopped && ! Thread.currentThread().isInterrupted()) {
			JavaScriptJobManager jobManager = getJobManagerWithEarliestJob();
			if (jobManager != null) {
				JavaScriptJob job = jobManager.getEarliestJob();
				// Due means the target time minus now is below 1 ms, as in
				// FetchJavaScriptExecutor.run.
				if (job != null && job.getTargetExecutionTime() - System.currentTimeMillis() < 1) {
	                if (logEnabled_) {
                        log.trace("started executing job at " + System.currentTimeMillis());
	                }
					jobManager.runSingleJob(job);
	                if (logEnabled_) {
                        log.trace("stopped executing job at " + System.currentTimeMillis());
	                }
					// Looks for the next due job straight away instead of re-checking the stop
					// flags.
					continue;
				}
			}
	            	
			if (stopped || Thread.currentThread().isInterrupted()) {
	            	break;
	            }
	        }
	}
}
