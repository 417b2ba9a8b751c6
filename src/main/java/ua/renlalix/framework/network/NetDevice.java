/*
 * Wraps the Android connectivity check and a blocking HTTP exchange over HttpURLConnection.
 * isSwitchedOn reads the active network, while http writes an optional UTF-8 POST body, reads the
 * whole answer into memory and disconnects on every path. The timeout from setTimeout applies to
 * both connecting and reading, and http blocks until the answer ends or that timeout passes.
 */
package ua.renlalix.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

public class NetDevice {
	
	public interface ReadCallback {
	}
	
	private final Context mContext;
	/**
	 * Milliseconds for both connect and read; it stays 0 until setTimeout is called, and
	 * HttpURLConnection treats 0 as waiting without limit.
	 */
	private int mTimeout;
	
	public NetDevice(Context context) {
		// Keeps the application context rather than the one passed in, so holding this object does
		// not keep an activity alive.
		mContext = context.getApplicationContext();
	}
	
	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}
	
	public boolean isSwitchedOn() {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		
		// True only when there is an active network that reports itself connected;
		// getActiveNetworkInfo gives null when there is no default network, and a connecting
		// network also counts as off.
		return info != null && info.isConnected();
	}
	
	/**
	 * Sends body with the given content type and returns the answer's text. A timeout is thrown
	 * as TimeoutException, a missing page as FileNotFoundException.
	 */
	public String http(String url, String body, boolean isGet, String mimeType) throws IOException, TimeoutException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(mTimeout);
			connection.setReadTimeout(mTimeout);
			// Sent on GET requests too, though they carry no body.
			connection.setRequestProperty("Content-Type", mimeType);
			
			// For GET the body argument is ignored; for POST it must be non-null, or getBytes
			// throws NullPointerException.
			if (!isGet) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream output = connection.getOutputStream();
				output.write(body.getBytes("UTF-8"));
				output.close();
			}
			
			// Reading the status first lets a 404 surface as FileNotFoundException carrying the
			// URL; other error statuses make getInputStream throw an IOException instead.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new FileNotFoundException(url);
			}
			
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies until read returns -1; a 10,000-byte answer takes at least three reads: 4096,
			// 4096 and 1808 bytes.
			for (int read; (read = input.read(buffer)) != -1; ) {
				answer.write(buffer, 0, read);
			}
			input.close();
			
			return answer.toString("UTF-8");
			
		} catch (SocketTimeoutException e) {
			// Connect and read timeouts both arrive as SocketTimeoutException and leave as the
			// checked TimeoutException, with only the message carried over.
			throw new TimeoutException(e.getMessage());
			
		} finally {
			connection.disconnect();
		}
	}
}
