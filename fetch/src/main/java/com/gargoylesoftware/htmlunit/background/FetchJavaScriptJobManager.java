/*
 * Forwards every JavaScriptJobManager method unchanged to a wrapped manager, and also keeps the
 * FetchWebClient it was built with.
 */
package com.gargoylesoftware.htmlunit.background;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.fetch.FetchWebClient;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJob;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJobManager;

/**
 * Delegates all calls to the wrapped job manager.
 *
 */
public class FetchJavaScriptJobManager implements JavaScriptJobManager {

	/**
	 * Must be non-null, since every method calls it without a check.
	 */
	private JavaScriptJobManager delegate = null;
	private FetchWebClient fetchWebClient = null;
	
	public FetchJavaScriptJobManager(JavaScriptJobManager delegate, FetchWebClient fetchClient) {
		super();
		this.delegate = delegate;
		this.fetchWebClient = fetchClient;
	}

	@Override
	public int getJobCount() {
		return delegate.getJobCount();
	}

	@Override
	public int getJobCount(JavaScriptJobFilter filter) {
		return delegate.getJobCount(filter);
	}

	@Override
	public int addJob(JavaScriptJob job, Page page) {
		// The id returned here comes from the delegate and is the one that removeJob and stopJob
		// expect.
		return delegate.addJob(job, page);
	}

	@Override
	public void removeJob(int jobId) {
		delegate.removeJob(jobId);
	}

	@Override
	public void removeAllJobs() {
		delegate.removeAllJobs();
	}

	@Override
	public void stopJob(int jobId) {
		delegate.stopJob(jobId);
	}

	@Override
	public int waitForJobs(long timeoutMillis) {
		// Returns whatever job count the delegate reports once its wait ends.
		return delegate.waitForJobs(timeoutMillis);
	}

	@Override
	public int waitForJobsStartingBefore(long timeoutMillis) {
		return delegate.waitForJobsStartingBefore(timeoutMillis);
	}

	@Override
	public int waitForJobsStartingBefore(long timeoutMillis,
			JavaScriptJobFilter filter) {
		return delegate.waitForJobsStartingBefore(timeoutMillis, filter);
	}

	@Override
	public void shutdown() {
		// Shuts down the delegate itself, not just this wrapper.
		delegate.shutdown();
	}

	@Override
	public JavaScriptJob getEarliestJob() {
		return delegate.getEarliestJob();
	}

	@Override
	public JavaScriptJob getEarliestJob(JavaScriptJobFilter filter) {
		return delegate.getEarliestJob(filter);
	}

	@Override
	public boolean runSingleJob(JavaScriptJob job) {
		// The result is the delegate's own report of whether the job ran.
		return delegate.runSingleJob(job);
	}

	@Override
	public String jobStatusDump(JavaScriptJobFilter filter) {
		return delegate.jobStatusDump(filter);
	}


}
