/*
 * Reads last known fixes only when fine or coarse location permission is granted, preferring GPS
 * over network. It can also register a listener that gets every update on the main looper. The
 * static m_Listener holds the listener most recently registered, which unRegisterListener removes
 * and clears. webviewCallBack turns a fix, or its absence, into a call to a named page function
 * and posts it to the WebView's thread.
 */
package com.talravo.webframe.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Location fixes for the bridge: last known fixes, one waiting listener, and the page's callback.
 */
public class LocationUtils {
	/**
	 * The field is static, so any caller of unRegisterListener reaches the listener registered by
	 * addLocationListener.
	 */
	private static LocationListener m_Listener = null;		// 当前等待定位的监听

	public interface ILocationListener {
		void onSuccessLocation(Location location);
	}

	private static boolean hasPermission(Context context) {
		// Either the fine or the coarse permission is enough.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private static Location getLastKnownLocation(Context context, String provider) {
		// Without permission this returns null, exactly as when there is no fix, so callers cannot
		// tell the two apart.
		if (!hasPermission(context))
			return null;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.getLastKnownLocation(provider);
	}

	public static Location getNetWorkLocation(Context context) {
		return getLastKnownLocation(context, LocationManager.NETWORK_PROVIDER);
	}

	public static Location getGPSLocation(Context context) {
		return getLastKnownLocation(context, LocationManager.GPS_PROVIDER);
	}

	/**
	 * The network fix is used only when GPS has none. For example, with only a network fix at
	 * 30.5, 114.25 that fix is returned, and once a GPS fix exists it wins.
	 */
	public static Location getBestLocation(Context context) {
		Location location = getGPSLocation(context);
		return location != null ? location : getNetWorkLocation(context);
	}

	// 返回0表示已开始监听, 非0表示没有定位权限
	public static int addLocationListener(Context context, String provider, final ILocationListener listener) {
		if (!hasPermission(context))
			return -1;
		m_Listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onSuccessLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 ask for every update. Passing the main looper makes
		// onLocationChanged run on the UI thread.
		lm.requestLocationUpdates(provider, 0, 0, m_Listener, Looper.getMainLooper());
		return 0;
	}

	public static void unRegisterListener(Context context) {
		if (m_Listener == null)
			return;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(m_Listener);
		// Clearing the field makes a second unregister call return early.
		m_Listener = null;
	}

	// 回调页面: 成功 ok('纬度','经度'), 失败 err('','')
	public static void webviewCallBack(Location location, final WebView webView, String sSuccessCallback, String sErrorCallback) {
		// A fix at 30.5, 114.25 with callback "ok" gives javascript:ok('30.5','114.25'). Without a
		// fix the result is err('',''). Callback names are inserted as given, inside no quotes.
		final String strScript = location != null
				? "javascript:" + sSuccessCallback + "('" + location.getLatitude() + "','" + location.getLongitude() + "')"
				: "javascript:" + sErrorCallback + "('','')";
		Log.i("msp", "定位回调:" + strScript);
		// evaluateJavascript must run on the WebView's thread, so the script is posted rather than
		// run on the caller's thread.
		webView.post(new Runnable() {
			public void run() {
				// 仅在 4.4 及以上版本执行 JavaScript
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(strScript, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							Log.i("msp", "定位js结果:" + value);
						}
					});
				}
			}
		});
	}
}
