/*
 * Outcome callbacks: decoded answer on success, bare signal on error; offline hook empty by
 * default.
 */
package ua.renlalix.framework.api;

public abstract class ResponseListener<R extends Response> {
	public abstract void onResponseOk(R response);
	
	public abstract void onResponseError();
	
	/**
	 * The request stays parked until Api.wakeNetMsg resends it.
	 */
	public void onInternetAccessError() {
	}
}
