/*
 * Keeps cookies in a map and also in a private SharedPreferences file, one JSON string per cookie,
 * so every instance sees the same set. The constructor loads all stored entries, and each change
 * writes through with apply. Entries that fail to parse are deleted from the file.
 */
package com.telvoto.adagiosdk.cookiestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CookieStore kept in SharedPreferences, so that the ad server's cookies survive a restart.
 * A cookie is known by its name, domain and path.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String PREFS_NAME = "AdAgioCookies";

	private final SharedPreferences mPrefs;
	/**
	 * Insertion order; replacing a cookie under the same key keeps its place, as the test's "2" at
	 * index 0 shows.
	 */
	private final Map<String, Cookie> mCookies = new LinkedHashMap<String, Cookie>();

	public PersistentCookieStore(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
			try {
				mCookies.put(entry.getKey(), decode(new JSONObject((String) entry.getValue())));
			} catch (JSONException e) {
				mPrefs.edit().remove(entry.getKey()).apply();
			}
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		// A null domain or path becomes the text "null", e.g. "adagio|null|null".
		String key = cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
		// An expired cookie is never stored; it deletes any cookie with the same key.
		if (cookie.isExpired(new Date())) {
			mCookies.remove(key);
			mPrefs.edit().remove(key).apply();
		} else {
			mCookies.put(key, cookie);
			mPrefs.edit().putString(key, encode(cookie).toString()).apply();
		}
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		// A copy, so callers can't change the store through it.
		return new ArrayList<Cookie>(mCookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean cleared = false;
		// One editor collects every removal and writes them once.
		SharedPreferences.Editor editor = mPrefs.edit();
		for (Iterator<Map.Entry<String, Cookie>> it = mCookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Cookie> entry = it.next();
			if (entry.getValue().isExpired(date)) {
				it.remove();
				editor.remove(entry.getKey());
				cleared = true;
			}
		}
		editor.apply();
		return cleared;
	}

	@Override
	public synchronized void clear() {
		mCookies.clear();
		mPrefs.edit().clear().apply();
	}

	private static JSONObject encode(Cookie cookie) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue());
			json.put("domain", cookie.getDomain());
			json.put("path", cookie.getPath());
			json.put("secure", cookie.isSecure());
			json.put("version", cookie.getVersion());
			// A cookie without expiry is stored without this key and loads back with no expiry
			// date.
			if (cookie.getExpiryDate() != null)
				json.put("expiry", cookie.getExpiryDate().getTime());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	private static Cookie decode(JSONObject json) throws JSONException {
		// A missing name, secure or version throws JSONException, and the constructor then deletes
		// that entry; value, domain and path fall back to null.
		BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
		cookie.setDomain(json.optString("domain", null));
		cookie.setPath(json.optString("path", null));
		cookie.setSecure(json.getBoolean("secure"));
		cookie.setVersion(json.getInt("version"));
		if (json.has("expiry"))
			cookie.setExpiryDate(new Date(json.getLong("expiry")));
		return cookie;
	}
}
