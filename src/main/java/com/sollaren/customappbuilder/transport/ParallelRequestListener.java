package com.sollaren.customappbuilder.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Successes and errors each count as one response. A thread waiting on this instance can compare
 * getResponseCount with the number of requests it sent.
 */
public class ParallelRequestListener implements RequestListener {
	// Keep track of how many responses we get.
	private int responseCount = 0;
	
	// If we get any errors, keep track of them.
	private List<TransportError> errors;
	
	/**
	 * Constructs an instance.
	 */
	public ParallelRequestListener() {
		this.errors = new ArrayList<TransportError>();
	}
	
	/**
	 * Adds an error to the list of errors.
	 * @param e the error.
	 */
	public void addError(TransportError e) {
		// Unlike onRequestError, this neither counts a response nor notifies a waiter.
		synchronized (this) {
			this.errors.add(e);
		}
	}
	
	/**
	 * The list of errors that we have received thus far.
	 * @return the list of errors.
	 */
	public List<TransportError> getErrors() {
		synchronized (this) {
			// Returns the live list, so errors added later appear in it.
			return this.errors;
		}
	}
	
	/**
	 * The number of responses we have received thus far.
	 * @return the number of responses.
	 */
	public int getResponseCount() {
		synchronized (this) {
			return this.responseCount;
		}
	}

	@Override
	public void onRequestError(final TransportError e) {
		synchronized (this) {
			this.responseCount += 1;
			this.errors.add(e);
			// notify wakes only one thread waiting on this instance.
			notify();
		}
	}

	@Override
	public void onRequestProgress(final String percentComplete) {
		// No-op.
	}

	@Override
	public void onRequestSuccess(final Object response) {
		synchronized (this) {
			this.responseCount += 1;
			notify();			
		}
	}
}
