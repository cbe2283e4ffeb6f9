/*
 * Static state lets SDK code use the service without binding: a queue of pending GETs, one sender
 * thread, a stopped flag and the last location. makeRequest either queues a call or hands it
 * straight to the sender. Queued calls leave only while the service runs, and a failed one holds
 * back the rest until a later sendQueue. While created, the service takes location updates on its
 * own looper thread and tracks whether GPS and network are both off.
 */
package com.telvoto.adagiosdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends the SDK's tracking calls (confirm, click, callUrl) off the main thread, and keeps the
 * device's location for the ad requests of an app that may use it.
 */
public class CommunicationManagerService extends Service implements LocationListener {

	// Queued calls, oldest first: each stays here until the running service has sent it.
	static final ConcurrentLinkedQueue<HttpGet> callQueue = new ConcurrentLinkedQueue<HttpGet>();

	/**
	 * Starts true, so location counts as off until onCreate checks the providers.
	 */
	static volatile boolean locationDisabled = true;
	/**
	 * True until onCreate and again after onDestroy; while set, sendQueue leaves calls queued.
	 */
	private static volatile boolean stopped = true;
	private static volatile Location currentLocation;
	/**
	 * A single thread, so all calls go out one at a time in submission order.
	 */
	private static final ExecutorService sender = Executors.newSingleThreadExecutor();

	private LocationManager mLocationManager;
	private HandlerThread mLocationThread;

	static boolean isStopped() {
		return stopped;
	}

	static Location getCurrentlocation() {
		return currentLocation;
	}

	/**
	 * Sends a GET to url with the cookies and the User-Agent. With presentQ the call is queued and
	 * sent by the running service, otherwise it is sent at once.
	 */
	static void makeRequest(Context context, String url, List<Cookie> cookies, String userAgent, boolean presentQ) {
		final HttpGet call = new HttpGet(url);
		if (userAgent != null)
			call.setHeader("User-Agent", userAgent);
		if (cookies != null && !cookies.isEmpty()) {
			StringBuilder header = new StringBuilder();
			for (Cookie cookie : cookies) {
				if (header.length() > 0) header.append("; ");
				// Joined as name=value pairs with "; ": adagio=abc and x=1 give "adagio=abc; x=1".
				header.append(cookie.getName()).append('=').append(cookie.getValue());
			}
			call.setHeader("Cookie", header.toString());
		}

		if (presentQ) {
			callQueue.add(call);
			sendQueue();
		} else {
			// Sent once; a failure is only logged.
			sender.execute(new Runnable() {
				public void run() {
					send(call);
				}
			});
		}
	}

	private static void sendQueue() {
		if (stopped)
			return;
		sender.execute(new Runnable() {
			public void run() {
				HttpGet call;
				// Peek-then-remove keeps a failed call at the head, so the loop stops there and
				// that call and every call behind it wait for the next sendQueue.
				while ((call = callQueue.peek()) != null && send(call))
					callQueue.remove(call);
			}
		});
	}

	private static boolean send(HttpGet call) {
		// A fresh client per call, shut down afterwards, so no connection state carries over
		// between calls.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// The body is read through and discarded; any HTTP status counts as sent, only an
			// exception as failure.
			EntityUtils.consume(client.execute(call).getEntity());
			return true;
		} catch (Exception e) {
			Log.e("CommunicationManager", call.getURI() + ": " + e);
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		stopped = false;

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		updateLocationDisabled();
		if (AdAgioUtils.islocationPermissionInManifest(this)) {
			// Updates arrive on a thread of their own, so that AdAgioADV.buildRequestUrl can wait
			// for them on the main thread.
			mLocationThread = new HandlerThread("AdAgioLocation");
			mLocationThread.start();
			// Enabled providers only. Each one seeds currentLocation from its last fix, with the
			// last non-null fix winning, then asks for updates at most every 60 s with no distance
			// minimum.
			for (String provider : mLocationManager.getProviders(true)) {
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null) currentLocation = last;
				mLocationManager.requestLocationUpdates(provider, 60000, 0, this, mLocationThread.getLooper());
			}
		}
		sendQueue();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendQueue();
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		// Set only when a location permission was granted, so it also tells whether updates were
		// requested.
		if (mLocationThread != null) {
			mLocationManager.removeUpdates(this);
			mLocationThread.quit();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void updateLocationDisabled() {
		locationDisabled = !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public void onLocationChanged(Location location) {
		currentLocation = location;
	}

	@Override
	public void onProviderEnabled(String provider) {
		updateLocationDisabled();
	}

	@Override
	public void onProviderDisabled(String provider) {
		updateLocationDisabled();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
