/*
 * Drives one ad slot: it collects device, app and placement values into a parameter map, sends
 * them as a query string to the ad server, and renders the returned HTML in an AdAgioADView, which
 * is a web view. The request runs inside CallPerformerRunnable on the UI thread, posted to the
 * view for banners or run through the activity for interstitials. The web view's page events come
 * back through the listener methods, which set the state, show or hide the view, send the confirm
 * request and start timed refresh behaviour. A constructor must run first, then the client and
 * position ids must be set, then loadAdv or loadInterstitial is called once; reloadAdv clears that
 * guard.
 */
package com.telvoto.adagiosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telvoto.adagiosdk.cookiestore.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.params.CookieSpecPNames;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web page events arrive here because initAdAgioADView registers this object as the listener.
 * clone relies on Object.clone, so a copy shares the parameter map, view, cookie store and
 * listener with the original.
 */
public class AdAgioADV implements AdAgioADViewEventListener, Cloneable {
	
	/**
	 * getValue turns the constant into lower case, so EXPANDED becomes "expanded". setState uses
	 * that text in the change event it fires on the view.
	 */
	public enum AdvState {LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN;
	public String getValue() {
		return super.name().toLowerCase();
	};
	}
	
	/**
	 * loadStatus moves from START to FINISHED and then to RESOURCE_OK. startAdBehavior runs only
	 * when resources finish loading while the status is FINISHED. Moving on to RESOURCE_OK stops
	 * it from starting again until another page load resets the status.
	 */
	private final static int START = 0;
	private final static int FINISHED = 1;
	private final static int RESOURCE_OK = 2;
	
	private Activity activity; 
	
	private int mViewId; 
	private AdAgioADView mAdview;
	private AdAgioWebClients webClients;
	private AdAgioMraidImpl mraidImpl;
	private String errorMessage;
	/**
	 * Every entry becomes one query parameter in buildRequestUrl. A null value makes
	 * URLEncoder.encode throw, and the runnable's catch then reports the load as a failure.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	private JSONObject mExpandProperties;
	private JSONObject mAdInfo;
	private AdvState mState;
	/**
	 * A value of -1 or lower means the "refresh" value from the server's ad info is used instead.
	 */
	private int mRefreshRate;
	private boolean mLocationEnabled = true;
	/**
	 * Stays true until a response arrives with a non-blank body. reloadAdv sets it back to true,
	 * so a failed reload falls back to the last good page.
	 */
	private boolean mIsOffline = true;
	private boolean isLoadCalled = false;
	/**
	 * Chooses between showAd and hideAd when the page's resources have loaded. It is true while
	 * the placeholder "no connection" page is shown.
	 */
	private boolean isEmptyADV = true;
	private String mUserAgent;
	private AdAgioModalWindow mInterstitialModalWindow;
	private AdAgioADListener aDListener;
	PersistentCookieStore pCookieStore;
	boolean isInterstitial = false;
	boolean useModalBrowser = false;
	String htmlAdv = "";
	/**
	 * Holds the last body that loaded successfully. It is replayed when a later request gets no
	 * usable answer.
	 */
	String lastHtmlAdv = "";
	private int loadStatus;
	/**
	 * Cookies held after the ad request. They are sent again with the confirm and click requests,
	 * so those requests carry the ad server's session.
	 */
	List<Cookie> requestCookies;
	
	/**
	 * setActivity must come first because the device-parameter setters read the context. If the
	 * view is rejected, the exception is only printed and mAdview stays null, so a later banner
	 * load stops with "AdAgioADView not defined".
	 */
	public AdAgioADV(Activity activity, AdAgioADView adview){
		
		this.setActivity(activity);
		this.setViewId(adview.getId());
		try {
			this.setAdAgioADView(adview);
		} catch (AdAgioException e) {
			e.printStackTrace();
		}
		
		this.setKw("");
		this.setErrorMessage("");
		this.mAdInfo = new JSONObject();
		this.setDefaultExpandProperties();
		this.mState = AdvState.LOADING;
		this.mRefreshRate = -1;
		this.pCookieStore = new PersistentCookieStore(activity.getApplicationContext());
	}
	
	public AdAgioADV(Activity activity, AdAgioADView adview, String clientID, String positionID){
		this(activity, adview);
		this.setClientId(clientID);
		this.setPositionId(positionID);
	}
	
	/**
	 * findViewById returns null when the id is not in the activity's layout. setAdAgioADView then
	 * throws, and the error is only printed.
	 */
	public AdAgioADV(Activity activity, int viewId){
		
		this.setActivity(activity);
		this.setViewId(viewId);
		try {
			this.setAdAgioADView((AdAgioADView)activity.findViewById(viewId));
		} catch (AdAgioException e) {
			e.printStackTrace();
		}
		
		this.setKw("");
		this.setErrorMessage("");
		this.mAdInfo = new JSONObject();
		this.setDefaultExpandProperties();
		this.mState = AdvState.LOADING;
		this.mRefreshRate = -1;
		this.pCookieStore = new PersistentCookieStore(activity.getApplicationContext());
	}
	
	public AdAgioADV(Activity activity, int viewId, String clientID, String positionID){
		this(activity, viewId);
		this.setClientId(clientID);
		this.setPositionId(positionID);
	}
	
	/**
	 * The rnd and connType parameters are refreshed on every call, while the device values were
	 * set at construction. An interstitial runs its request at once on the UI thread. A banner
	 * posts the request to the view's queue, so the view has been measured and has real width and
	 * height when the frame size is read.
	 */
	public boolean loadAdv() throws JSONException, InterruptedException, AdAgioException{
		if(isLoadCalled) throw new AdAgioException("AdAgioAdv already loaded");
		if(!validateParameters()) throw new AdAgioException("Error parsing request parameters: " + this.getErrorMessage());
		this.setPreloadAdvParameters();
		
		if(CommunicationManagerService.isStopped())
			getActivity().startService(new Intent(getActivity(), CommunicationManagerService.class));
		
		if(isInterstitial){
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					new CallPerformerRunnable().run();
				}
			});
		} else {
			
			// A view passed in directly must also carry a positive id, because getViewId comes
			// from adview.getId().
			if(getAdAgioADView() == null || getViewId() <= 0) throw new AdAgioException("AdAgioADView not defined");			
			getAdAgioADView().post(new CallPerformerRunnable());
		}

		// This is set only after the request has been scheduled, so a second call throws "already
		// loaded". The method never returns false; every problem is thrown as an exception.
		this.isLoadCalled = true;
		return true;
		
	}
	
	boolean reloadAdv() throws JSONException, InterruptedException, AdAgioException{
		this.isLoadCalled = false;
		this.mIsOffline = true;
		return loadAdv();
	}
	
	/**
	 * isInterstitial is set before the guard, so the flag stays on even when the call throws. Each
	 * call builds a new modal window, and replacing the view runs initAdAgioADView again, which
	 * gives the new view fresh bridge and client objects.
	 */
	public boolean loadInterstitial() throws JSONException, InterruptedException, AdAgioException{
		this.isInterstitial = true;
		if(isLoadCalled) throw new AdAgioException("AdAgioAdv already loaded");
		this.mInterstitialModalWindow = new AdAgioModalWindow(getActivity(), -1, -1).create();
		this.setAdAgioADView(mInterstitialModalWindow.getADView());
		
		return loadAdv();
	}
	
	public void pauseInterstitial(){
		if(mInterstitialModalWindow != null)
			mInterstitialModalWindow.pauseAdBehavior();
	}
	
	public void resumeInterstitial(){
		if(mInterstitialModalWindow != null)
			mInterstitialModalWindow.resumeAdBehavior();
	}
	
	/**
	 * Clearing isLoadCalled allows another loadInterstitial later; the window is hidden with
	 * animation and its timed behaviour is stopped.
	 */
	public void unloadInterstitial(){
		if(mInterstitialModalWindow != null){
			this.isLoadCalled = false;
			mInterstitialModalWindow.hideAd(true);
			mInterstitialModalWindow.stopAdBehavior();
		}
	}
	
	private String getErrorMessage(){
		return this.errorMessage;
	}
	
	private void setErrorMessage(String errorMessage){
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Joins messages with a comma. For example, "required client id is null" followed by "required
	 * position id is empty" reads "required client id is null, required position id is empty".
	 */
	private void appendToErrorMessage(String errorMessage){
		if(getErrorMessage().length() > 0)	this.errorMessage =  this.errorMessage.concat(", ");
		this.errorMessage =  this.errorMessage.concat(errorMessage);
	}
	
	/**
	 * All checks run, so the exception thrown by loadAdv lists every missing value at once, not
	 * only the first one found.
	 */
	private boolean validateParameters(){
		
		boolean exitState = true;
		
		this.setErrorMessage("");
		
		if(getActivity() == null){
			appendToErrorMessage("required activity is null");
		}
		
		if(getClientId() == null){
			appendToErrorMessage("required client id is null");
		} else {
			if(getClientId().length() == 0) appendToErrorMessage("required client id is empty");
		}
		
		if(getPositionId() == null){
			appendToErrorMessage("required position id is null");
		} else {
			if(getPositionId().length() == 0) appendToErrorMessage("required position id is empty");
		}
		
		if(this.getErrorMessage().length() > 0) exitState = false;
		
		return exitState;
	}
	
	class CallPerformerRunnable implements Runnable{

		@SuppressLint("NewApi")
		public void run() {
		
			InputStream pegeStream = null;
			// The size is read when the runnable runs, not when it is created, so a posted banner
			// sends its laid-out dimensions.
			AdAgioADV.this.setFrameHeight(mAdview.getHeight());
			AdAgioADV.this.setFrameWidth(mAdview.getWidth());
			
			// The request runs on the thread that calls run, which is the UI thread, so the thread
			// policy is relaxed to keep StrictMode from stopping the network call there.
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			    StrictMode.setThreadPolicy(policy);
			}
		
			try{

				String requestUrl = buildRequestUrl();
				
				// With no network the request is skipped. mIsOffline stays true, so the rendering
				// step below falls back to lastHtmlAdv or the placeholder page.
				if(!AdAgioUtils.isNetworkAvailable(getContext())){
					onFailure();
				} else {
								
					HttpGet httpGet = new HttpGet(requestUrl);
					
					httpGet.setHeader("User-Agent", mUserAgent);
					HttpClient httpClient = new DefaultHttpClient();
					((AbstractHttpClient)httpClient).setCookieStore(pCookieStore);
					
					HttpResponse response = null;
					 
					try{
						 // Lets the client parse cookie expiry dates in either the space-separated
						 // or the dash-separated day-month-year form.
						 String[] dataPatterns = {"EEE, dd MMM yyyy HH:mm:ss z", "EEE, dd-MMM-yyyy HH:mm:ss z"};
						 httpClient.getParams().setParameter(CookieSpecPNames.DATE_PATTERNS, Arrays.asList(dataPatterns));
						// Any exception thrown while executing leaves response null, and the
						// status check below then treats the load as a failure.
						response = httpClient.execute(httpGet);
					} catch(Exception e){}
					
					// Only status 200 counts. A redirect that the client does not follow, or an
					// error status, calls onFailure.
					if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						 
						 requestCookies = ((AbstractHttpClient)httpClient).getCookieStore().getCookies();

						 HttpEntity entity = response.getEntity();
						 if (entity != null) {
							 pegeStream = entity.getContent();
							 htmlAdv = inputStreamToString(pegeStream);
							 // A body made only of whitespace counts as a failure, so mIsOffline
							 // stays true.
							 if(htmlAdv.trim().length() > 0){ 
								 mIsOffline = false;
							 } else {
								 onFailure();
							 }
						 }
					} else {			
						onFailure();
					}
					httpClient.getConnectionManager().shutdown();
				}
					
			}catch (Exception e) {
				onFailure();
				Log.e("RUNNABLE", e.toString());
				e.printStackTrace();
			}
			
			finally{
				
				if(pegeStream != null)
					try {
						pegeStream.close();
					} catch (IOException e) {
						Log.e("AdAgioADV", e.toString());
					}
			}
			
			// Rendering always happens after the request, whatever the outcome. When a previous
			// page is replayed, the state becomes DEFAULT again, replacing the HIDDEN set by
			// onFailure. onSuccess is not called, because onPageResourcesLoaded checks mIsOffline.
			if (mIsOffline) {
			    AdAgioUtils.myToast(activity, "mIsOffline");
				if(lastHtmlAdv.trim().length() > 0){
					mAdview.loadDataWithBaseURL(null, lastHtmlAdv, "text/html", "UTF-8", null);
					isEmptyADV = false;
					setState(AdvState.DEFAULT);
				} else {
					isEmptyADV = true;
					mAdview.loadDataWithBaseURL(null, AdAgioUtils.NOCONNECTIONPAGE, "text/html", "UTF-8", null);
				}
			} else {
				isEmptyADV = false;
				mAdview.loadDataWithBaseURL(null, htmlAdv, "text/html", "UTF-8", null);
				// Updated only after a fresh, non-blank response, so a blank or failed answer
				// never replaces the saved page.
				lastHtmlAdv = htmlAdv;
			}
			
		}
		
		/**
		 * Each line is followed by "\n", so CRLF line endings become LF and a non-empty body
		 * always ends with a newline. The bytes are decoded with the platform's default charset.
		 * Closing the reader also closes the stream, so the close in the finally block is a second
		 * close.
		 */
		public String inputStreamToString(InputStream inputStream) throws IOException{
		StringBuilder string = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		while ((line = reader.readLine()) != null){
			string.append(line).append("\n");
		}
		reader.close();
		return string.toString();    
	}		
		
	}
	
	/**
	 * rnd gets a new value for every request, which keeps each request URL distinct.
	 */
	private void setPreloadAdvParameters(){
		this.setRnd();
		this.setConnectionType();
		
	}
	
	/**
	 * An interstitial counts as expanded as soon as it loads, while a banner goes to DEFAULT. The
	 * listener is told after the state event fires.
	 */
	synchronized void onSuccess(){
		if(isInterstitial){
			this.setState(AdvState.EXPANDED);	
		} else {
			this.setState(AdvState.DEFAULT);
		}
		if(aDListener != null) aDListener.onAdReceived();
	}
	
	/**
	 * The view is hidden without animation before the state and the listener change, so the
	 * listener sees the view already hidden.
	 */
	synchronized void onFailure(){
		this.mAdview.hideAd(false);
		this.setState(AdvState.HIDDEN);
		if(aDListener != null) aDListener.onAdFailure();
	}
	
	void onClick(){
		if(aDListener != null) aDListener.onClick();
	}
	
	/**
	 * Coordinates are added only when the manifest grants location permission, location is not
	 * turned off globally, and this ad has not called disableLocation. If no fix arrives, any lat
	 * and lng from an earlier request stay in the map.
	 */
	String buildRequestUrl() throws UnsupportedEncodingException{
		
		if(AdAgioUtils.islocationPermissionInManifest(getActivity()) && !AdAgioUtils.isLocationDisabledGlobally() && isADVLocationEnabled()){
			// Waits up to a second for a first fix; without one the request goes without coordinates.
			int waits = 0;
			while(CommunicationManagerService.getCurrentlocation() == null && waits++ < 10){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			if(CommunicationManagerService.getCurrentlocation() != null)
				this.setCoordinates(CommunicationManagerService.getCurrentlocation());
		}
   	 
	   	 StringBuilder request = new StringBuilder();
	   	 
	   	 // Keys go out as they are and values are form-encoded in UTF-8, so a space becomes "+".
	   	 // HashMap order is not defined, and each pair ends with "&". For example, kw "" and so
	   	 // "Android" give "kw=&so=Android&" in some order.
	   	 for(String key : params.keySet()) {
	   	     request.append(key + "=" + URLEncoder.encode(params.get(key), "UTF-8") + "&");
	   	 }
	   	 String queryString = request.toString();
		 return AdAgioUtils.contatQueryStringToURL(AdAgioUtils.ADAGIOSERVERURL, queryString);
   	 }
	
	/**
	 * Sent only when the server's ad info holds a "confirm" URL. It is queued through
	 * CommunicationManagerService with the ad request's cookies and the web view's user agent.
	 */
	void sendConfirm(){
		try {
			if(this.getAdInfo().has("confirm")){
				Log.d(this.getClass().getName(), "@@@@@@@@ Chiamato confirm: "+this.getAdInfo().getString("confirm"));
				CommunicationManagerService.makeRequest(this.getContext(), this.getAdInfo().getString("confirm"), requestCookies, this.mUserAgent, true);
				
				AdAgioUtils.myToast(this.activity, "QUEUE size: " + CommunicationManagerService.callQueue.size());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listener's onClick runs even when the ad info has no "click" URL, or when reading it
	 * fails.
	 */
	void sendClick(){
		try {
			if(this.getAdInfo().has("click")){
				Log.d(this.getClass().getName(), "@@@@@@@@ Chiamato click: "+this.getAdInfo().getString("click"));
				CommunicationManagerService.makeRequest(this.getContext(), this.getAdInfo().getString("click"), requestCookies, this.mUserAgent, false);	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.onClick();
	}
	
	/**
	 * An explicit rate of 0 or more replaces the server's "refresh" value. For example,
	 * setRefreshRate(0) with a server refresh of 30 gives refresh 0. Each key is read on its own,
	 * so a bad value only leaves that one at 0. Nothing is scheduled unless refresh, interval or
	 * duration is positive; maxVisualizations alone does not schedule anything.
	 */
	void startAdBehavior(){
		
		if(this.mAdview.isEnabledBehavior()){
			int refresh = 0;
			int interval = 0;
			int duration = 0;
			int maxVisualizations = 0;
			
			try {
				if(this.mRefreshRate > -1){
					refresh = this.mRefreshRate;
				} else {
					if(this.mAdInfo.has("refresh")) refresh = this.mAdInfo.getInt("refresh");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				if(this.mAdInfo.has("interval")) interval = this.mAdInfo.getInt("interval");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				if(this.mAdInfo.has("duration")) duration = this.mAdInfo.getInt("duration");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				if(this.mAdInfo.has("maxVisualizations")) maxVisualizations = this.mAdInfo.getInt("maxVisualizations");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(refresh > 0 || interval > 0 || duration > 0){
				if(isInterstitial){
					// The interstitial's behaviour is attached to its modal window, and a banner's
					// to the view itself.
					this.mInterstitialModalWindow.setAdBehavior(this, refresh, interval, duration, maxVisualizations);
				} else {
					mAdview.setAdBehavior(this, refresh, interval, duration, maxVisualizations);
				}
			}	
		}
	}
		
	@Override
	protected void finalize(){
		 try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The application context is used, so stored system services and resources are not tied to the
	 * activity's lifetime.
	 */
	Context getContext(){
		return activity.getApplicationContext();
	}
	
	/**
	 * Fills the fixed device parameters once, from this activity's application context.
	 */
	private void setActivity(Activity activity){
		 this.activity = activity;
		 setCarrier();
		 setSo();
		 setSover();
		 setDevice();
		 setSdkVersion();
		 setUdid();
		 setAppName();
	 }
	
	 Activity getActivity(){
		 return this.activity;
	 }
	
	 /**
	  * Every view that is accepted is initialised right away, so the bridge, clients and user
	  * agent always match the current view.
	  */
	 void setAdAgioADView(AdAgioADView view) throws AdAgioException{
		if(view == null) throw new AdAgioException("AdAgioADView ID < 0. It must be added to a layout before used.");
		this.mAdview = view;
		this.initAdAgioADView();
	}
	 
	 /**
	  * The user agent is read from the web view, so the ad request and later tracking calls
	  * identify themselves the same way as the page does. The view starts hidden and is shown only
	  * after its resources load.
	  */
	 @SuppressLint("SetJavaScriptEnabled") 
     private void initAdAgioADView(){
	
		this.mraidImpl = new AdAgioMraidImpl(AdAgioADV.this);
	
		// Initialize the AdAgioADView
		this.mAdview.getSettings().setJavaScriptEnabled(true);
		// Below API 17 the page's script could reach every public method of the bridge by reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			this.mAdview.addJavascriptInterface(mraidImpl, "mraidbridge");
		this.webClients = new AdAgioWebClients();
		this.webClients.addListener(this);
		this.mAdview.setWebViewClient(webClients.getWebViewClient());
		this.mAdview.setWebChromeClient(webClients.getWebChromeClient());
		
		this.mUserAgent = this.mAdview.getSettings().getUserAgentString();
		this.mAdview.hideAd(false);
	}
		
	 AdAgioADView getAdAgioADView(){
		 return mAdview;
	 }

	 JSONObject getExpandProperties(){
		return this.mExpandProperties;
	 }
	 
	 /**
	  * Merges only the five known keys into the current properties. isModal is never overwritten.
	  * A value of the wrong type stops the merge at that key, and the keys before it stay applied.
	  */
	 void setExpandProperties(JSONObject expandProperties){
		
		try {
			if(expandProperties.has("width")) this.mExpandProperties.put("width", expandProperties.getInt("width"));
			if(expandProperties.has("height")) this.mExpandProperties.put("height", expandProperties.getInt("height"));
			if(expandProperties.has("useCustomClose")) this.mExpandProperties.put("useCustomClose", expandProperties.getBoolean("useCustomClose"));
			if(expandProperties.has("allowOrientationChange")) this.mExpandProperties.put("allowOrientationChange", expandProperties.getBoolean("allowOrientationChange"));
			if(expandProperties.has("forceOrientation")) this.mExpandProperties.put("forceOrientation", expandProperties.getString("forceOrientation"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	 }
	 
	 /**
	  * -1 width and height are the defaults that mean no explicit size was given;
	  * onPageLoadFinished reads useCustomClose to decide whether to add a close control.
	  */
	 private void setDefaultExpandProperties(){
		this.mExpandProperties = new JSONObject();
		try {
			this.mExpandProperties.put("width", -1);
			this.mExpandProperties.put("height", -1);
			this.mExpandProperties.put("useCustomClose", false);
			this.mExpandProperties.put("isModal", true);
			this.mExpandProperties.put("allowOrientationChange", true);
			this.mExpandProperties.put("forceOrientation", "none");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	 
	 JSONObject getAdInfo(){
		 return this.mAdInfo;
	 }
	 
     /**
      * Replaces the whole object. sendConfirm, sendClick and startAdBehavior read it from here, so
      * it should be set before the page's resources finish loading.
      */
     void setAdInfo(JSONObject adInfo){
    	 this.mAdInfo = adInfo;
     }
     
     AdAgioMraidImpl getMraidImpl(){
		 return mraidImpl;
	 }
	
     AdAgioWebClients getWebViewClient(){
		 return webClients;
     }
	 
     String getPositionId(){
		return params.get("positionID");
	}
	
     public void setPositionId(String PositionId){
		params.put("positionID", PositionId);
	}
	
     String getClientId(){
		return params.get("clientID");
	}
	
     public void setClientId(String clientId){
		params.put("clientID", clientId);
	}
	
     void setFrameWidth(int frameWidth){
		params.put("frameWidth", String.valueOf(frameWidth));
     }
 
     void setFrameHeight(int frameHeight){
		params.put("frameHeight", String.valueOf(frameHeight));
     }
	
	 private void setCarrier(){
		TelephonyManager manager = (TelephonyManager)this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Takes the name of the network operator the device is using at construction time; it is
		// not read again later.
		params.put("carrier", manager.getNetworkOperatorName());
	}
	
	 private void setSo(){
		params.put("so", "Android");
	}
	
	 private void setSover(){
		params.put("sover", android.os.Build.VERSION.RELEASE);
	}
	
	 private void setDevice(){
		params.put("device", android.os.Build.MODEL);
	}
	
	 /**
	  * Overwrites the lat and lng of any earlier request.
	  */
	 private void setCoordinates(Location location){
		params.put("lat", String.valueOf(location.getLatitude()));
		params.put("lng", String.valueOf(location.getLongitude()));
	}
	
	 private void setSdkVersion(){
		params.put("sdkVersion", "2.3");
	}
		
	 public void setKw(String kw){
		params.put("kw", kw);
	 }
	
	/**
	 * Joins the device id, a 13-digit string and the Android ID, hashes the result with MD5 and
	 * writes it as lower-case hex, always 32 characters. A null part is joined as the text "null".
	 * Each of the 13 digits is a build field's length mod 10, so a 12-character MODEL gives 2.
	 */
	private void setUdid(){
        TelephonyManager TelephonyMgr = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String m_szImei = TelephonyMgr.getDeviceId(); 
        String m_szDevIDShort = "35" + 
        (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + 
        (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + 
        (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + 
        (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + 
        (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + 
        (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + 
        (Build.USER.length()%10) ; //13 digits
        String m_szAndroidID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
        String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID; 
        // compute md5
        MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        m.update(m_szLongID.getBytes(),0,m_szLongID.length());
        // get md5 bytes
        byte p_md5Data[] = m.digest();
        // create a hex string
        String m_szUniqueID = new String();
        for (int i=0;i<p_md5Data.length;i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255. For example, byte -1 becomes
            // 255, which gives "ff", and 10 gives "a", which the padding turns into "0a".
            int b =  (0xFF & p_md5Data[i]); 
            // if it is a single digit, make sure it have 0 in front (proper padding)
            if (b <= 0xF) m_szUniqueID+="0"; 
            // add number to string
            m_szUniqueID+=Integer.toHexString(b); 
        }   // hex string to lowercase 
        m_szUniqueID = m_szUniqueID.toLowerCase();
        params.put("udid", m_szUniqueID);
    }
		
	private void setRnd(){
		// Drops the first two characters of the number's text, so a value printed as 0.4815 is
		// sent as "4815".
		params.put("rnd", String.valueOf(AdAgioUtils.randomDouble()).substring(2));
	}
	
	private void setAppName(){
		Resources appR = getContext().getResources();
		// The app must define a string resource named app_name. Without one, getIdentifier returns
		// 0 and getText throws Resources.NotFoundException.
		CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", this.getContext().getPackageName()));
		params.put("appName", this.getContext().getPackageName()+"."+txt);
	}
	
	private void setViewId(int resourceViewId){
		this.mViewId = resourceViewId;
	}
	
	int getViewId(){
		return this.mViewId;
	}
	
	/**
	 * Without an active network the value stays "NP". Mobile subtypes map to "mobile". Wi-Fi,
	 * WiMAX, Bluetooth, dummy and Ethernet all map to "wifi". Any other type also stays "NP".
	 */
	private void setConnectionType(){
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		String connType = "NP";
		
		if(cm.getActiveNetworkInfo() != null){
			switch( cm.getActiveNetworkInfo().getType() ) {
			    case ConnectivityManager.TYPE_MOBILE:
			    case ConnectivityManager.TYPE_MOBILE_DUN:
			    case ConnectivityManager.TYPE_MOBILE_HIPRI:
			    case ConnectivityManager.TYPE_MOBILE_MMS:
			    case ConnectivityManager.TYPE_MOBILE_SUPL:
			        connType = "mobile";
			        break;
			    case ConnectivityManager.TYPE_WIFI:
			    case ConnectivityManager.TYPE_WIMAX:
			    case ConnectivityManager.TYPE_BLUETOOTH:
			    case ConnectivityManager.TYPE_DUMMY:
			    case ConnectivityManager.TYPE_ETHERNET:
			        connType = "wifi";
			        break;
			    }
		} 

		params.put("connType", connType);
	}
	
	private String getConnectionType(){
		return params.get("connType");
	}
	
	int getRefreshRate() {
		return mRefreshRate;
	}
	
	/**
	 * Values of -1 or lower return control to the server's refresh value. Because startAdBehavior
	 * reads this field, the value must be set before the page's resources load.
	 */
	public void setRefreshRate(int mRefreshRate) {
		this.mRefreshRate = mRefreshRate;
	}
	
	public void addADListener(AdAgioADListener aDListener){
		this.aDListener = aDListener;
	}
	
	boolean isADVLocationEnabled() {
		return mLocationEnabled;
	} 
	
	AdvState getState() {
		return mState;
	}
	
	/**
	 * Fires an event text such as "state: 'hidden'" on the current view, so a view must be set
	 * before any state change.
	 */
	void setState(AdvState state) {
		this.mState = state;
		this.getAdAgioADView().fireChangeEventForProperty("state: '" + state.getValue() + "'");
	}
	
	public void useModalBrowser(boolean useModal) {
		this.useModalBrowser = useModal;
	}
	
	String getUserAgent(){
		return mUserAgent;
	}
	
	public void disableLocation() {
		this.mLocationEnabled = false;
	}
	
	AdAgioModalWindow getInterstitialModalWindow(){
		return this.mInterstitialModalWindow;
	}

	@Override
	public void onPageLoadStart(AdAgioEvent event) {
		loadStatus = START;
	}

	/**
	 * Without useCustomClose set to true, the interstitial window gets its own close control once
	 * the page has loaded.
	 */
	@Override
	public void onPageLoadFinished(AdAgioEvent event) {
		
		loadStatus = FINISHED;
				
		if(isInterstitial){
			try {
				if(!this.mExpandProperties.has("useCustomClose") || !this.mExpandProperties.getBoolean("useCustomClose")){
					this.mInterstitialModalWindow.addCloseAction();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPageClick(AdAgioEvent event) {
		sendClick();
	}

	@Override
	public void onPageError(AdAgioEvent event) {
		onFailure();
	}
	
	/**
	 * Runs in this order: show or hide the view, report success only for a fresh load, send the
	 * confirm request, then start the timed behaviour. The confirm is sent even when the
	 * placeholder or the replayed page is showing.
	 */
	@Override
	public void onPageResourcesLoaded(AdAgioEvent event) {
		if(!isEmptyADV){
			this.showAd(true);
		} else {
			this.hideAd(true);
		}
		
		if(!mIsOffline) onSuccess();
		
		this.sendConfirm();
		
		AdAgioUtils.myToast(activity, "mState:"+mState);
		// Behaviour starts for a banner only in DEFAULT. An interstitial, which is EXPANDED,
		// always qualifies. Setting RESOURCE_OK blocks a second start until the next page load.
		if((mState == AdvState.DEFAULT || isInterstitial) && loadStatus == FINISHED){
			loadStatus = RESOURCE_OK;
			this.startAdBehavior();
			AdAgioUtils.myToast(activity, "startAdBehavior eseguito");
		}
	}
	
	/**
	 * For an interstitial, the window is shown first. Once the window is shown, only the inner
	 * view is shown, without animation, in case it is still hidden.
	 */
	void showAd(boolean animate){
		
		if(isInterstitial){
			if(!mInterstitialModalWindow.isAdShown()){
				mInterstitialModalWindow.showAd(animate);
			} else if(!this.mAdview.isAdShown()){
					mAdview.showAd(false);
			}
		} else {
			if(!this.mAdview.isAdShown()){
				mAdview.showAd(animate);
			}			
		}
		
	}
	
	/**
	 * Hides the window for an interstitial and the view for a banner, and does nothing when they
	 * are already hidden.
	 */
	void hideAd(boolean animate){
		
		if(isInterstitial){
			if(mInterstitialModalWindow.isAdShown()) mInterstitialModalWindow.hideAd(animate);
		} else {
			if(this.mAdview.isAdShown()) mAdview.hideAd(animate);			
		}
		
	}
	
	@Override
	public Object clone(){
		AdAgioADV newInstance = null;
		
		try {
			newInstance = (AdAgioADV)super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e);
		}
		
		return newInstance;
	}
	
}
