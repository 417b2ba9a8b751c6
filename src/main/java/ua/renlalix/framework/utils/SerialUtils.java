/*
 * Returns the Settings.Secure ANDROID_ID string through the context's content resolver, or null
 * when it is absent.
 */
package ua.renlalix.framework.utils;

import android.content.Context;
import android.provider.Settings;

public final class SerialUtils {
	
	private SerialUtils() {
	}
	
	public static String getPhoneSerial(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
