/*
 * Base for one request. Subclasses supply the URL, the body from onSend and the parsing in
 * onReceive, and may override the method, MIME type and raw or read-callback hooks. The owning Api
 * calls encode and onReceive on a worker thread. performFinishOk and performFinishFailed hand
 * results back to it, and goSync wakes a caller blocked in Api.syncWithMessage.
 */
package ua.renlalix.framework.api;

import ua.renlalix.framework.network.NetDevice;

public abstract class Message<S extends Session, R extends Response> {
	/**
	 * Codes passed to ApiEventListener.onApiError and used to choose the listener callback.
	 */
	public enum ErrorCode {
		CODE_TIMEOUT,
		CODE_WRONG_OUTPUT,
		CODE_WRONG_ANSWER,
		
		CODE_NETWORK_ACCESS,
		CODE_PAGE_NOT_FOUND,
		CODE_SERVER_ERROR,
		
		CODE_GEOLOCATION_EMULATION_WORKS,
		CODE_GEOLOCATION_DISABLED
	}
	
	private final Api api;
	protected final S session;
	private Thread mCurrentThread;
	
	public Message(Api api, S session) {
		this.api = api;
		this.session = session;
	}
	
	protected Api getApi() {
		return api;
	}
	
	String encode() {
		return onSend();
	}
	
	/**
	 * Synchronized because notify needs the message's monitor, the one syncWithMessage waits on.
	 */
	synchronized void goSync() {
		notify();
	}
	
	protected void performFinishOk(R response) {
		api.makeResponceOk((Message<Session, Response>) this, response);
	}
	
	protected void performFinishFailed(ErrorCode code) {
		api.makeResponceFailed((Message<Session, Response>) this, code);
	}
	
	protected boolean isGet() {
		return false;
	}
	
	protected String getMimeType() {
		return "text/json";
	}
	
	public boolean isRaw() {
		return true;
	}

	public NetDevice.ReadCallback getReadCallback() {
		return null;
	}
	
	public Thread getCurrentThread() {
		return mCurrentThread;
	}
	
	public void setCurrentThread(Thread mCurrentThread) {
		this.mCurrentThread = mCurrentThread;
	}
	protected abstract String getUrl();
	protected abstract String onSend();
	protected abstract R onReceive(String input) throws Exception;
	
	/**
	 * An Error rather than an Exception, so catch (Exception) blocks don't catch it; Api catches
	 * it by type and stores fail.
	 */
	protected static class ServerError extends Error {
		public final String fail;
		
		public ServerError(String fail) {
			this.fail = fail;
		}
	}
}
