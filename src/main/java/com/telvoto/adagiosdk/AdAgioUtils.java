/*
 * Static helpers for the SDK: request URLs, network and location checks, screen size and logging.
 * Location state is read from CommunicationManagerService, so it reads as disabled until that
 * service has been created.
 */
package com.telvoto.adagiosdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

class AdAgioUtils {

	// The ad server. Its stand-in runs on this machine (stubs/server.py).
	static String ADAGIOSERVERURL = "http://localhost:8080/adv";

	static final String NOCONNECTIONPAGE = "<html><body style=\"margin:0;text-align:center\">Nessuna connessione</body></html>";

	// The SDK's debug switch: when on, myToast also shows its message.
	private static final boolean DEBUG = false;

	/**
	 * Adds "&" when url already has a query, else "?"; "a?x=1" with "y=2" gives "a?x=1&y=2".
	 * queryString is appended as given, without encoding.
	 */
	static String contatQueryStringToURL(String url, String queryString) {
		return url + (url.contains("?") ? "&" : "?") + queryString;
	}

	static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	static boolean islocationPermissionInManifest(Context context) {
		// Checks the permission as granted at run time to this process or its caller, not just
		// declared; fine or coarse is enough.
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	// True while no location provider is on, as CommunicationManagerService last saw.
	static boolean isLocationDisabledGlobally() {
		return CommunicationManagerService.locationDisabled;
	}

	static double randomDouble() {
		return Math.random();
	}

	static Point getScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	static void myToast(final Activity activity, final String message) {
		Log.d("AdAgio", message);
		if (DEBUG) {
			// Callable from any thread: the toast is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
