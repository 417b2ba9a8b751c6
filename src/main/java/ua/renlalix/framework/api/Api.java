/*
 * Runs network requests on worker threads and delivers their results to listeners on a Handler
 * thread. makeRequestWide builds a Message by reflection, registers its ResponseListener in
 * mResponceTable and starts a worker through onMessageAlive. The worker encodes the message, sends
 * it through NetDevice and parses the reply, then reports back through Message.performFinish*,
 * which calls makeResponceOk or makeResponceFailed to post the listener call. Requests that fail
 * for lack of network or geolocation, or because mock locations are allowed, are parked in mMsgNet
 * and can be resent by wakeNetMsg. The ApiEventListener gets delayed start and finish notices
 * around each burst of requests, plus every error code.
 */
package ua.renlalix.framework.api;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

import ua.renlalix.framework.api.Message.ErrorCode;
import ua.renlalix.framework.network.NetDevice;

public abstract class Api<A extends Api> {
	
	/**
	 * Values of what for mHandler; each maps to one ApiEventListener callback.
	 */
	private static final int MSG_API_START_REQUEST = 1;
	private static final int MSG_API_FINISH_REQUEST = 2;
	private static final int MSG_API_CATCH_ERROR = 3;
	
	public static class InvalidRequestException extends IllegalArgumentException {
		public InvalidRequestException(String message) {
			super(message);
		}
	}
	
	public static class InvalidParametersException extends IllegalArgumentException {
		public InvalidParametersException(String message) {
			super(message);
		}
	}
	
	public interface ApiEventListener<A extends Api> {
		public void onApiStartRequest();
		public void onApiFinishRequest();
		
		public void onApiError(A api, ErrorCode code);
	}
	
	private final Context mContext;
	protected final Session mSession;
	private final Handler mHandler;
	private final NetDevice mNetDevice;
	private final Object[] mInitParams;
	private final ApiEventListener mEventListener;
	
	/**
	 * Holds a ServerError's fail text, or "failure response" when the reply couldn't be parsed as
	 * JSON.
	 */
	private String mLastServerFailCode;
	
	/**
	 * Set once a network failure has been reported; while it is set, further network failures are
	 * only queued in mMsgNet, with no callback. Guarded by mMsgNet.
	 */
	private boolean mIsNetCalled = false;
	private boolean isNoGeolocation = false;
	
	/**
	 * Messages whose worker failed for network, geolocation or mock-location reasons, kept for
	 * wakeNetMsg to resend.
	 */
	private final List<Message> mMsgNet = new LinkedList<Message>();
	/**
	 * Matched message constructors, keyed as "class name/argument count".
	 */
	private final Map<String, Constructor> mCache = new HashMap<String, Constructor>();
	/**
	 * Live requests and their listeners. An entry is removed on success or an ordinary error, but
	 * kept for network and geolocation errors so that a resend can still report to it. Its size
	 * drives the start and finish notices.
	 */
	private final Map<Message, ResponseListener> mResponceTable = new HashMap<Message, ResponseListener>();
	/**
	 * Messages a caller is blocked on in syncWithMessage; the worker's finally block removes them
	 * and wakes the waiter.
	 */
	private final List<Message<Session, Response>> mSyncMessages = new LinkedList<Message<Session, Response>>();
	
	private final LocationManager locationManager;
	/**
	 * Handles no data; it exists only to request location updates, and getDeviceLocation reads
	 * getLastKnownLocation instead.
	 */
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	protected Api(Context context, NetDevice netDevice, Session session, ApiEventListener<A> eventListener) {
		mSession = session;
		mNetDevice = netDevice;
		// createInitParams runs from this constructor, before the subclass's own field
		// initializers have run.
		mInitParams = createInitParams();
		mEventListener = eventListener;
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		mContext = context;
		
		try {
			// Asks for one location fix with default criteria; an IllegalArgumentException from
			// this call is dropped, so construction continues.
			locationManager.requestSingleUpdate(new Criteria(), locationListener, null);
		} catch (IllegalArgumentException e) {
		}
		
		// Listener callbacks run on the looper of the constructing thread, or on the main looper
		// if that thread has none.
		Looper looper = Looper.myLooper();
		if (looper == null) {
			looper = Looper.getMainLooper();
		}
		
		mHandler = new Handler(looper) {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
					case MSG_API_START_REQUEST:
						mEventListener.onApiStartRequest();
						break;
					case MSG_API_FINISH_REQUEST:
						mEventListener.onApiFinishRequest();
						break;
					case MSG_API_CATCH_ERROR:
						mEventListener.onApiError(Api.this, (ErrorCode) msg.obj);
						break;
				}
			}
		};
	}
	
	public String getLastServerFailCode() {
		return mLastServerFailCode;
	}
	
	/**
	 * Reads the flag under mMsgNet, the same lock its writers use.
	 */
	public boolean hasNetProblem() {
		synchronized (mMsgNet) {
			return mIsNetCalled;
		}
	}

	/**
	 * Resends parked messages once network and geolocation are both available. If either is still
	 * missing, the listener is told directly on the calling thread and nothing is resent. Resent
	 * messages keep their listener entries and pass doClearMsgNet false, so no new start notice is
	 * scheduled.
	 */
	public void wakeNetMsg() {
		if(!mNetDevice.isSwitchedOn()) {
			mEventListener.onApiError(this, ErrorCode.CODE_NETWORK_ACCESS);
			
			return;
		}
		
		if(!isGeolocationAllowed()) {
			mEventListener.onApiError(this, ErrorCode.CODE_GEOLOCATION_DISABLED);
			
			return;
		}
		
		synchronized (mMsgNet) {
			// Acts only when a failure flag is set; messages parked solely for mock locations stay
			// queued otherwise.
			if(mIsNetCalled || isNoGeolocation) {
				for (Message m : mMsgNet) {
					onMessageAlive(m, false);
				}
				
				mMsgNet.clear();
				
				if(mIsNetCalled) {
					mIsNetCalled = false;
				}
				
				if(isNoGeolocation) {
					isNoGeolocation = false;
				}
			}
		}
	}

	/**
	 * Drops every parked message and every registered listener and clears both flags without
	 * resending. Results that arrive later find no listener and end in the IllegalStateException
	 * path of onFinishRequest.
	 */
	public void wakeNetMsgManual() {
		synchronized (mMsgNet) {
			mIsNetCalled = false;
			isNoGeolocation = false;
			mMsgNet.clear();
			
			synchronized (mResponceTable) {
				mResponceTable.clear();
			}
		}
	}
	
	/**
	 * Forgets every listener; results arriving afterwards hit the IllegalStateException path in
	 * onFinishRequest and are dropped.
	 */
	public void drain() {
		synchronized (mResponceTable) {
			mResponceTable.clear();
		}
	}
	
	/**
	 * Blocks until the worker thread for this message finishes. The message must still have a
	 * listener registered. The loop exits once the worker's finally block removes the message from
	 * mSyncMessages or the worker has ended; the wait is timed, so a wakeup sent before it began
	 * isn't lost, and an interrupt or an early wakeup just waits again.
	 */
	public void syncWithMessage(Message<Session, Response> message) {
		synchronized (mResponceTable) {
			if (!mResponceTable.containsKey(message)) {
				throw new RuntimeException("Message not found for sync");
			}
		}
		
		synchronized (mSyncMessages) {
			mSyncMessages.add(message);
		}
		
		boolean doWait;
		while (true) {
			try {
				synchronized (message) {
					message.wait(100);
				}
			} catch (InterruptedException exception) {
			}
			
			synchronized (mSyncMessages) {
				doWait = mSyncMessages.contains(message) && message.getCurrentThread().isAlive();
				if (!doWait) {
					mSyncMessages.remove(message);
				}
			}
			
			if (!doWait) {
				break;
			}
		}
	}

	/**
	 * Builds and starts a request. The constructor's parameter types must accept, in order, the
	 * init params and then the given parameters, with a null matching any type. The instance is
	 * created with this Api and the session prepended to the parameters. Any failure, including no
	 * matching constructor or an exception thrown by the constructor, becomes an
	 * InvalidParametersException carrying the class's simple name.
	 */
	protected Message makeRequestWide(final ResponseListener responseListener, Class<? extends Message> messageClass, boolean async, Object... parameters) throws InvalidRequestException, InvalidParametersException {
		try {
			Constructor constructor = null;
			
			boolean cacheContains;
			// A cached constructor is keyed by class and argument count.
			String cacheKey = messageClass.getName() + "/" + parameters.length;
			synchronized (mCache) {
				cacheContains = mCache.containsKey(cacheKey);
			}
			
			// For a class named LoginMessage called with two parameters, the key ends in
			// "LoginMessage/2". A later call with the same count reuses that constructor without
			// checking the types again.
			if (cacheContains) {
				synchronized (mCache) {
					constructor = mCache.get(cacheKey);
				}
				
			} else {
				Constructor[] constructors = messageClass.getConstructors();
				
				// the last matching constructor wins
				for (Constructor construct : constructors) {
					// Leaving this labelled block early rejects the constructor and moves on to
					// the next one.
					matching : {
						Class[] classes = construct.getParameterTypes();
						
						if (classes.length == (mInitParams.length + parameters.length)) {
							for (int i = 0; i < mInitParams.length; i += 1) {
								if (mInitParams[i] != null && !classes[i].isInstance(mInitParams[i])) {
									break matching;
								}
							}
							
							for (int i = 0; i < parameters.length; i += 1) {
								if (parameters[i] != null && !classes[i + mInitParams.length].isInstance(parameters[i])) {
									break matching;
								}
							}
							
							constructor = construct;
						}
					}
				}
				
				if (constructor == null) {
					throw new Exception("Message constructor not found");
					
				} else {
					synchronized (mCache) {
						mCache.put(cacheKey, constructor);
					}
				}
			}
			
			Object[] newInstanceParameters = new Object[parameters.length + 2];
			newInstanceParameters[0] = this;
			newInstanceParameters[1] = mSession;
			
			System.arraycopy(parameters, 0, newInstanceParameters, 2, parameters.length);
			
			final Message request = (Message) constructor.newInstance(newInstanceParameters);
			
			// Registered before the worker starts, so a fast result can find its listener.
			synchronized (mResponceTable) {
				mResponceTable.put(request, responseListener);
			}
			
			Thread currentThread = onMessageAlive(request, true);
			// syncWithMessage reads this thread to stop waiting once the worker has died.
			request.setCurrentThread(currentThread);
			
			return request;
			
		} catch (Exception e) {
			if (mSession.debug) {
				e.printStackTrace();
			}
			
			throw new InvalidParametersException(messageClass.getSimpleName());
		}
	}

	/**
	 * Runs one request on a new thread. The mock-location setting and the network switch are
	 * checked first, then each exception type is mapped to an ErrorCode or to one of the parking
	 * helpers. The finally block wakes any syncWithMessage waiter whatever the outcome.
	 */
	protected Thread onMessageAlive(final Message message, final boolean doClearMsgNet) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					if(isGeolocationEmulationUsed()) {
						throw new GeolocationEmulationException();
					}
					
					if (!mNetDevice.isSwitchedOn()) {
						// This plain Exception lands in the last catch and is treated as lost
						// network access.
						throw new Exception();
					}

					String encode = message.encode();

					if (mSession.debug) {
						Log.i("Api: send to " + message.getUrl(), encode);
					}

					if (doClearMsgNet) {
						synchronized (mResponceTable) {
							// A size of 1 means this is the only live request. A start notice is
							// then scheduled 100 ms ahead, replacing any pending start or finish
							// notice; requests that see a larger size schedule none.
							if(mResponceTable.size() == 1) {
								if(mHandler.hasMessages(MSG_API_START_REQUEST)) {
									mHandler.removeMessages(MSG_API_START_REQUEST);
								}
								
								if(mHandler.hasMessages(MSG_API_FINISH_REQUEST)) {
									mHandler.removeMessages(MSG_API_FINISH_REQUEST);
								}
								
								mHandler.sendEmptyMessageDelayed(MSG_API_START_REQUEST, 100);
							}
						}
					}

					String receive = mNetDevice.http(message.getUrl(), encode, message.isGet(), message.getMimeType());

					if (mSession.debug) {
						Log.i("Api: receive from " + message.getUrl(), receive);
					}

					onReceiveByMessage(message, receive);

				} catch (Message.ServerError err) {
					if (mSession.debug) {
						err.printStackTrace();
					}
					// Keeps the server's fail text for getLastServerFailCode.
					mLastServerFailCode = err.fail;
					message.performFinishFailed(ErrorCode.CODE_SERVER_ERROR);

				} catch (TimeoutException e) {
					message.performFinishFailed(ErrorCode.CODE_TIMEOUT);

				} catch (FileNotFoundException e) {
					message.performFinishFailed(ErrorCode.CODE_PAGE_NOT_FOUND);

				} catch (JSONException e) {
					// An unparseable reply is reported as a server error with a fixed fail code.
					mLastServerFailCode = "failure response";
					message.performFinishFailed(ErrorCode.CODE_SERVER_ERROR);
					
				} catch (GeolocationDisabledException e) {
					onGeolocationDisabled(message);
					
				} catch (GeolocationEmulationException e) {
					onGeolocationEmulationWorks(message);
					
				} catch (Exception e) {
					if (mSession.debug) {
						e.printStackTrace();
					}
					
					onNetworkDisabled(message);

				} finally {
					synchronized (mSyncMessages) {
						// goSync notifies under the message's own monitor, waking syncWithMessage.
						if (mSyncMessages.contains(message)) {
							message.goSync();
						}
						
						mSyncMessages.remove(message);
					}
				}
			}
		};
		
		thread.start();
		
		return thread;
	}
	
	/**
	 * Unlike the other two parking paths, this one reports every time and sets no flag. wakeNetMsg
	 * therefore resends these messages only along with a network or geolocation failure.
	 */
	private void onGeolocationEmulationWorks(Message message) {
		synchronized (mMsgNet) {
			mMsgNet.add(message);
			
			message.performFinishFailed(ErrorCode.CODE_GEOLOCATION_EMULATION_WORKS);
		}
	}
	
	/**
	 * Parks the message. Only the first one since the flag was last cleared is reported; the rest
	 * wait silently for wakeNetMsg.
	 */
	protected void onGeolocationDisabled(Message message) {
		synchronized (mMsgNet) {
			mMsgNet.add(message);
			
			if(!isNoGeolocation) {
				isNoGeolocation = true;
				message.performFinishFailed(ErrorCode.CODE_GEOLOCATION_DISABLED);
			}
		}
	}
	
	/**
	 * Uses the same scheme with mIsNetCalled: three requests failing offline are all parked but
	 * fire one CODE_NETWORK_ACCESS callback.
	 */
	protected void onNetworkDisabled(Message message) {
		synchronized (mMsgNet) {
			mMsgNet.add(message);
			
			if(!mIsNetCalled) {
				mIsNetCalled = true;
				message.performFinishFailed(ErrorCode.CODE_NETWORK_ACCESS);
			}
		}
	}
	
	/**
	 * Runs on the worker thread; an exception from onReceive goes to the catch clauses in
	 * onMessageAlive.
	 */
	protected void onReceiveByMessage(Message message, String receive) throws Exception {
		Response response = message.onReceive(receive);
		
		message.performFinishOk(response);
	}

	protected Message makeRequest(final ResponseListener responseListener, Class<? extends Message> messageClass, Object... parameters) throws InvalidRequestException, InvalidParametersException {
		return makeRequestWide(responseListener, messageClass, true, parameters);
	}
	
	/**
	 * Runs on the handler thread. Looks up the listener and optionally unregisters it. When no
	 * request is left, it cancels pending start and finish notices and schedules a finish notice
	 * 600 ms ahead. Throws IllegalStateException if the message has no listener, for example after
	 * drain.
	 */
	private ResponseListener onFinishRequest(Message<Session, Response> message, boolean doClearThread) throws IllegalStateException {
		synchronized (mResponceTable) {
			ResponseListener responseListener = mResponceTable.get(message);
			
			if (responseListener == null) {
				throw new IllegalStateException();
			}
			
			if (doClearThread) {
				mResponceTable.remove(message);
			}
			
			if (mResponceTable.isEmpty()) {
				if(mHandler.hasMessages(MSG_API_START_REQUEST)) {
					mHandler.removeMessages(MSG_API_START_REQUEST);
				}
				
				if(mHandler.hasMessages(MSG_API_FINISH_REQUEST)) {
					mHandler.removeMessages(MSG_API_FINISH_REQUEST);
				}
				
				mHandler.sendEmptyMessageDelayed(MSG_API_FINISH_REQUEST, 600);
			}
			
			return responseListener;
		}
	}
	
	/**
	 * Posted so the listener runs on the handler's looper, not on the worker thread.
	 */
	void makeResponceOk(final Message<Session, Response> message, final Response response) {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					ResponseListener responseListener = onFinishRequest(message, true);
					responseListener.onResponseOk(response);
				} catch (IllegalStateException exception) {
					exception.printStackTrace();
				}
			}
		});
	}
	
	void makeResponceFailed(final Message<Session, Response> message, final ErrorCode code) {
		// The error event is queued before the listener callback, so onApiError runs first.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_API_CATCH_ERROR, code));

		mHandler.post(new Runnable() {
			public void run() {
				try {
					// These codes keep the listener registered so that the resent message can
					// still answer it.
					if (ErrorCode.CODE_NETWORK_ACCESS == code || ErrorCode.CODE_GEOLOCATION_DISABLED == code) {
						ResponseListener responseListener = onFinishRequest(message, false);
						responseListener.onInternetAccessError();
					} else {
						ResponseListener responseListener = onFinishRequest(message, true);
						responseListener.onResponseError();
					}
				} catch (IllegalStateException exception) {
					exception.printStackTrace();
				}
			}
		});
	}
	
	protected abstract Object[] createInitParams();
	
	public boolean isGeolocationEmulationUsed() {
	    String str = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ALLOW_MOCK_LOCATION);
	    
		// An absent setting counts as mock locations not allowed; any other value but "0" as allowed.
		return str != null && !str.equals("0");
    }
	
	/**
	 * Picks the best enabled provider other than the passive one and returns null if there is
	 * none. Otherwise it asks for a fresh fix on the main looper and returns the last known
	 * location, which may be null or stale.
	 */
	public Location getDeviceLocation(){
		String provider = locationManager.getBestProvider(new Criteria(), true);
		
		if(provider == null || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
			provider = null;
		}
		
		if(provider == null) {
			return null;
		}
		
		locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
		
		return locationManager.getLastKnownLocation(provider);
	}
	
	/**
	 * Returns true if any enabled, non-empty provider other than the passive one exists; a null or
	 * empty list gives false.
	 */
	public boolean isGeolocationAllowed(){
		List<String> providers = locationManager.getProviders(true);
		
		if(providers == null || providers.isEmpty()) {
			return false;
		}
		
		for (String provider : providers) {
			if(!TextUtils.isEmpty(provider) && !provider.equals(LocationManager.PASSIVE_PROVIDER)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean hasGeolocationProblem() {
		synchronized (mMsgNet) {
			return isNoGeolocation;
		}
	}
	
	protected void setLastServerFailCode(String lastServerFailCode) {
		this.mLastServerFailCode = lastServerFailCode;
	}

	@Override
	protected void finalize() throws Throwable {
		locationManager.removeUpdates(locationListener);
		super.finalize();
	}
}
