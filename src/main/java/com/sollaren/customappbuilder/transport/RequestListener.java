package com.sollaren.customappbuilder.transport;

/**
 * ParallelRequestListener counts each onRequestSuccess and onRequestError call as one response;
 * progress calls are not counted.
 */
public interface RequestListener {
	/**
	 * After a transport request successfully completes, this function is called to pass the managed object to the user of this API.
	 * @param response - the response object.
	 */
	void onRequestSuccess(Object response);
	
	/**
	 * During a transport request, this function is called to pass the progress to the user of this API.
	 * @param percentComplete - the amount that is complete, as text.
	 */
	void onRequestProgress(String percentComplete);
	
	/**
	 * If a transport request throws an error, this function is called to pass the error to the user of this API.
	 * @param error - the TransportError object.
	 */
	void onRequestError(TransportError error);
}
