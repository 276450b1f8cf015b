/*
 * Receives a request's outcome: a response body, or null together with the exception that caused
 * the failure.
 */
package com.igaworks.liveops.tracking;

public interface ResponseListener {
	public void onResult(String result, Exception rootException);
}
