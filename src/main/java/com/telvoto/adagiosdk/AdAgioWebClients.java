/*
 * Adapts one WebView's callbacks to the SDK's listeners. The view client reports start, finish,
 * error and followed links, and the chrome client reports full progress. Each callback becomes one
 * AdAgioEvent, passed to every listener in registration order. The getters return the same two
 * client objects every time.
 */
package com.telvoto.adagiosdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebView clients of an AdAgioADView: they turn the page's events into AdAgioEvents for
 * each listener.
 */
class AdAgioWebClients {

	/**
	 * No duplicate check, so a listener added twice gets every event twice.
	 */
	private List<AdAgioADViewEventListener> mListeners = new ArrayList<AdAgioADViewEventListener>();

	void addListener(AdAgioADViewEventListener listener) {
		mListeners.add(listener);
	}

	WebViewClient getWebViewClient() {
		return mWebViewClient;
	}

	WebChromeClient getWebChromeClient() {
		return mWebChromeClient;
	}

	private void fireEvent(WebView view, AdAgioEvent.EventType type) {
		// One event object is shared by every listener of a single callback.
		AdAgioEvent event = new AdAgioEvent(view, type);
		for (AdAgioADViewEventListener listener : mListeners) {
			// Each listener gets the method matching type; an EventType without a case here
			// reaches no listener.
			switch (type) {
			case PAGE_LOAD_STARTED: listener.onPageLoadStart(event); break;
			case PAGE_LOAD_FINISCHED: listener.onPageLoadFinished(event); break;
			case PAGE_CLICK: listener.onPageClick(event); break;
			case PAGE_RECEIVED_ERROR: listener.onPageError(event); break;
			case PAGE_RESOURCES_LOADED: listener.onPageResourcesLoaded(event); break;
			}
		}
	}

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			fireEvent(view, AdAgioEvent.EventType.PAGE_LOAD_STARTED);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			fireEvent(view, AdAgioEvent.EventType.PAGE_LOAD_FINISCHED);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			fireEvent(view, AdAgioEvent.EventType.PAGE_RECEIVED_ERROR);
		}

		// A link followed in the ad: the ad stays in its view and the link opens in a viewer.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			fireEvent(view, AdAgioEvent.EventType.PAGE_CLICK);
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			// True keeps the WebView from loading the URL itself.
			return true;
		}
	};

	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only exactly 100 fires the event; lower progress values are ignored.
			if (newProgress == 100)
				fireEvent(view, AdAgioEvent.EventType.PAGE_RESOURCES_LOADED);
		}
	};
}
