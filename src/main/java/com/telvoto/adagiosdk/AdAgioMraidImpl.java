/*
 * Implements the JavaScript-facing MRAID and AdAgio interfaces for one AdAgioADV, turning calls
 * from ad web content into SDK actions. These calls arrive on the web view's JavaScript thread,
 * not the UI thread, so every view change is posted with runOnUiThread. open() reports a click and
 * shows the target in a full-size AdAgioModalWindow or an external ACTION_VIEW activity. expand()
 * and close() move the ad between DEFAULT and EXPANDED using the stored expand properties, and the
 * callUrl overloads all funnel into one request helper.
 */
package com.telvoto.adagiosdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
class AdAgioMraidImpl implements MraidJavaScriptInterface, AdAgioJavaScriptInterface {
	private AdAgioADV mAdagioAdv;
	private AdAgioModalWindow mModalBrowser ;

	private int mExpandWidth;
	private int mExpandHeight;

	/**
	 * Set by expand() from expandProperties and read later by its UI-thread runnable, where it
	 * decides whether the SDK close button is wired.
	 */
	private boolean useCustomClose;

	AdAgioMraidImpl(AdAgioADV adagioAdv) {
		mAdagioAdv = adagioAdv;
	}

	/*
	 * (non-Javadoc)
	 * @see com.telvoto.adagiosdk.MraidJavaScriptInterface#open(java.lang.String)
	 * 
	 * Sends the click and opens the url in the modal browser or,
	 * if the modal browser is not used, in an external viewer.
	 */
	@JavascriptInterface
	@Override
	public synchronized void open(String url) {
		mAdagioAdv.sendClick();
		final String targetUrl = url;
		if (mAdagioAdv.useModalBrowser) {
			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A -1,-1 size leaves the window at MATCH_PARENT; every call builds a new
					// window and replaces the previous reference.
					mModalBrowser = new AdAgioModalWindow(mAdagioAdv.getActivity(), -1, -1);
					// A blank URL falls back to showing the ad's own HTML in the window.
					if (targetUrl.trim().length() > 0)
						mModalBrowser.setUrl(targetUrl);
					else
						mModalBrowser.setData(mAdagioAdv.htmlAdv, "text/html", "UTF-8");
					mModalBrowser.addCloseAction();
					mModalBrowser.show();
				}
			});
			
		}
		else {
			// Without the modal browser, the URL goes to whatever activity handles ACTION_VIEW for
			// it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			mAdagioAdv.getActivity().startActivity(intent);
		}
	}

	/*
	 * @return Json Object representing expandProperties
	 */
	@JavascriptInterface
	@Override
	public synchronized String getExpandProperties() {
		return mAdagioAdv.getExpandProperties().toString();
	}
	

	/*
	 * @param expandProperties
	 * set the expand properties for the advertising
	 */
	@JavascriptInterface
	@Override
	public synchronized void setExpandProperties (String expandProperties) {
		try {
			// Malformed JSON is only logged; the previous properties stay in place.
			mAdagioAdv.setExpandProperties(new JSONObject(expandProperties));
		} catch (JSONException e) {
			Log.e (this.getClass().getName(), "ERRORE in setExpandProperties");
			e.printStackTrace();
		}
	}

	
	/*
	 * expands the adv using expandProperties values
	 */
	@JavascriptInterface
	@Override
	public synchronized void expand()
	{
		expand("");
	}
	
	
	// Expands the adv using expandProperties values; the url parameter is not used
	@JavascriptInterface
	@Override
	public void expand(String url)
	{		
		// -1 marks a size missing from expandProperties and is passed on unscaled.
		int width = -1;
		int height = -1;
		float density = mAdagioAdv.getAdAgioADView().getDensity();
		
		useCustomClose = false;
		// Get the Expand Properties from adv
		JSONObject expandProperties = mAdagioAdv.getExpandProperties();
		try {
			if (expandProperties.has("useCustomClose"))
				useCustomClose = expandProperties.getBoolean("useCustomClose");
			if (expandProperties.has("width"))
				width = expandProperties.getInt("width");
			if (expandProperties.has("height"))
				height = expandProperties.getInt("height");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mExpandWidth = width;
		mExpandHeight = height;
		
		// Sizes are scaled by the view's density and the cast truncates: width 300 at density 2.0
		// becomes 600, and 101 at 1.5 becomes 151.
		if (width != -1)
			mExpandWidth = (int) (width * density);
		if (height != -1)
			mExpandHeight = (int) (height * density);
		
		// Disable behavior for current banner
		mAdagioAdv.getAdAgioADView().disableBehavior();
		
		// The fields are written before posting, so the runnable uses the values computed above.
		mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Expand the adv
				mAdagioAdv.getAdAgioADView().expandADV(mExpandWidth, mExpandHeight, useCustomClose);
				mAdagioAdv.setState(AdAgioADV.AdvState.EXPANDED);
				
				// If custom close is false, set the close button action to closes expand.
				if (!useCustomClose) {
					// With the SDK close button, tapping it runs this class's close(), returning
					// the ad to DEFAULT; with a custom close no listener is set here.
					ImageView closeButton = mAdagioAdv.getAdAgioADView().getCloseButton();
					closeButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							close();
						}
					});
				}
			}
		});
	}

	
	/*
	 * close the current expanded adv
	 * If an interstitial adv, close the interstitial modal window,
	 * otherwise resize the adv and set its state to Default
	 */
	@JavascriptInterface
	@Override
	public synchronized void close() {
		// Does nothing unless the ad is currently EXPANDED.
		if(mAdagioAdv.getState() == AdAgioADV.AdvState.EXPANDED){
			// Check if this mAdagioAdv is interstitial
			if (mAdagioAdv.isInterstitial)		
				mAdagioAdv.getInterstitialModalWindow().close();
			else {
				// enable behavior for AdAgio WebView //
				mAdagioAdv.getAdAgioADView().enableBehavior();
				// Behavior is re-enabled at once, while the resize and the DEFAULT state change
				// run later on the UI thread.
				mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdagioAdv.getAdAgioADView().resizeToDefault();
						mAdagioAdv.setState(AdAgioADV.AdvState.DEFAULT);
					}
				});
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.telvoto.adagiosdk.MraidJavaScriptInterface#getState()
	 * 
	 * @return the state of mAdagioAdv
	 */
	@JavascriptInterface
	@Override
	public synchronized String getState() {
		return mAdagioAdv.getState().getValue();
	}

	/*
	 * @param info
	 * Callback to AdAgioADV javascript interface class
	 * Set AdInfo object to current Adv
	 */
	@JavascriptInterface
	@Override
	public synchronized void setAdvInfo (String info) {
		try {
			mAdagioAdv.setAdInfo(new JSONObject (info));
		} catch (JSONException e) {
			Log.e (this.getClass().getName(), "Errore in setAdInfo");
			e.printStackTrace();
		}
	}


	@JavascriptInterface
	@Override
	public synchronized void callUrl(String url) {
		// Defaults: cookies sent, no explicit user agent, presentQ true.
		callUrl (url, true, "", true);
	}
	
	@JavascriptInterface
	@Override
	public synchronized void callUrl(String url, boolean presentQ) {
		callUrl (url, true, "", presentQ);
	}

	@JavascriptInterface
	@Override
	public synchronized void callUrl(String url, String ua, boolean presentQ) {
		callUrl (url, true, ua, presentQ);
	}
	@JavascriptInterface
	@Override
	public synchronized void callUrl(String url, boolean cookie, String ua, boolean presentQ) {

		List<Cookie> cookies = null;

		// With cookie false, null is passed instead of the ad's request cookies.
		if (cookie)
			cookies = mAdagioAdv.requestCookies;

		// An empty ua falls back to the ad's user agent when that is non-empty; otherwise the
		// empty string is passed on.
		if (ua.length() == 0 && mAdagioAdv.getUserAgent().length()>0)
			ua = mAdagioAdv.getUserAgent(); 
	
		CommunicationManagerService.makeRequest(mAdagioAdv.getContext(), url, cookies, ua, presentQ);
	}
}
