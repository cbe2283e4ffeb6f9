/*
 * Shows web ad content in a custom Android Dialog whose window gets a given width and height, with
 * an optional drawn close icon and fade animations. The constructor records the activity and
 * orientation and registers an accelerometer listener. create() builds a RelativeLayout holding an
 * AdAgioADView, loads either a URL or an HTML string into it, and wraps it in the dialog. show()
 * creates lazily, and close() dismisses the dialog, stops any AdAgioBehavior timing and
 * unregisters the sensor listener. Data, web clients and the MRAID bridge are only read in
 * create(), so they must be set before it.
 */
package com.telvoto.adagiosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class AdAgioModalWindow {
	 
	// behavior of interstitial
	private AdAgioBehavior mAdBehavior;
	
	// if enabled, the interstitial webview behavior on background will be enabled
	private boolean mIsEnabledBehavior;
	
	// Main activity of the application
	private Activity mActivity;
	
	// Dialog used to show ad within a custom dialog  
	private Dialog mDialog;
	
	/**
	 * Bridge object added to the web view under the JavaScript name "mraidbridge" in create();
	 * null means no bridge is added.
	 */
	private AdAgioMraidImpl mMraidJavascriptInterface;

	// Interstitial layout component is a relative layout, this is the container of Ad webview
	RelativeLayout mMainLayoutComponent;
	
	// Close button of interstitial window
	private ImageView mCloseImgView;
	
	// Ad view component of interstitial 
	private AdAgioADView mAdview;
	
	// width and height of interstitial window
	private int mWidth, mHeight;
	
	// data to be showed 
	private String mData, mMimeType, mEncoding, mUrl;
	
	// true if the interstitial uses an url, false if an html string
	private boolean mIsUrlMode;
	
	// true if the interstitial is created
	private boolean mIsCreated;
	
	// true if the interstitial will have a close action
	private boolean mShowCloseAction;
	
	//Animation for Interstitial show and hide
	private Animation mAdvShowAnimation;
	private Animation mAdvHideAnimation;   
	
	private AdAgioWebClients mWebClients;
	
	// Current Device orientation //
	private int mLayoutOrientation = -1;
	
	// Configuration of Resources which contain current layout orientation of Device //
	private Configuration mResourcesConfig;
	
	// Listener for Accelerometer sensor for draw layout's advs on current orientation //
	private SensorEventListener mAdAgioSensorListener;

	/**
	 * Width and height in pixels become the dialog window size; passing -1 for both, as the MRAID
	 * open path does, leaves them at the platform's MATCH_PARENT value so the window fills the
	 * screen.
	 */
	AdAgioModalWindow (Activity activity, int width, int height) {
		mWidth = width;
		mHeight = height;
		initModalWindow(activity);
	}

	private void initModalWindow (Activity activity) {
		
        mActivity = activity;
		// mIsCreated stays false until create() runs, so the first show() builds the view.
		mIsCreated = false;
		mIsEnabledBehavior = true;
        
		// Get current configuration of Resources //
        mResourcesConfig = mActivity.getResources().getConfiguration();
        
        // Get current orientation 
        mLayoutOrientation = mResourcesConfig.orientation;
        
        mShowCloseAction = false;
 
        // Set animation for show and hide interstitial
        setAdvShowAnimation();
    	setAdvHideAnimation();
    	
    	// SensorListener for listen events from Accelerometer sensor
    	mAdAgioSensorListener = new SensorEventListener() {
    	    	
			@Override
			public void onSensorChanged(SensorEvent event) {
				
				synchronized(this){
					switch(event.sensor.getType()){
						case Sensor.TYPE_ACCELEROMETER:
							
							// Repaint ADViews on current orientation //
							if(mLayoutOrientation != mResourcesConfig.orientation && mDialog != null && mDialog.isShowing()){
								// Calls show() on the dialog that is already showing, then records
								// the new orientation so this runs once per change instead of on
								// every accelerometer sample.
								mDialog.show();
								mLayoutOrientation = mResourcesConfig.orientation;
							}
						break;
						
						default:
						break;
					}
				}
			}		
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {	}
		};
		
		// Get SensorManager object for Accelerometer sensor //
        SensorManager sensorsManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        // null on a device without one, and then no listener is registered
        Sensor accelerometer = sensorsManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener stays registered until close() unregisters it.
        sensorsManager.registerListener(mAdAgioSensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);	
	}

	// Create the Dialog object to be showed, builds the Ad WebView and the close icon
    @SuppressLint("SetJavaScriptEnabled") AdAgioModalWindow create() {
		
    	// Set first, so show() will not build a second dialog after this one.
    	mIsCreated = true;
        // create relative layout and set 
		
		mMainLayoutComponent = new RelativeLayout(mActivity);
		LinearLayout.LayoutParams mainLayoutComponentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mMainLayoutComponent.setLayoutParams(mainLayoutComponentLayoutParams);
		
		// Create the Ad webview 
		mAdview = new AdAgioADView(mActivity);
		mAdview.disableWindowFocusChange();
		mAdview.disableWindowVisibilityChange();
		
		// Disable scrollable ADV
	    mAdview.setVerticalScrollBarEnabled(false);
		mAdview.setHorizontalScrollBarEnabled(false);
		
		 mAdview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
				    	// Consumes only move events so the page cannot be dragged or scrolled;
				    	// returning false for down and up lets taps still reach the web view.
				    	if (event.getAction() == MotionEvent.ACTION_MOVE)
				    		return true;
				    	return false;
				    }    
			  });
		// Applies the flag kept by enableBehavior() and disableBehavior(), which may have been
		// called before this view existed.
		if (mIsEnabledBehavior)
			mAdview.enableBehavior();
		else
			mAdview.disableBehavior();
		RelativeLayout.LayoutParams webveiw_layout_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mAdview.setLayoutParams(webveiw_layout_params);
		
		mAdview.getSettings().setJavaScriptEnabled(true);
    	
		// Web clients are only attached here, so setAdAgioWebClients() after create() has no
		// effect on this view.
		if (mWebClients != null) {
			mAdview.setWebViewClient(mWebClients.getWebViewClient());
			mAdview.setWebChromeClient(mWebClients.getWebChromeClient());
		}
		
		// The bridge is only added on API 17 and later. Then the content loads: URL mode needs a
		// non-blank mUrl, HTML mode a non-blank mData loaded with a null base URL; a blank value
		// only logs an error and leaves the page empty.
		if (mMraidJavascriptInterface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mAdview.addJavascriptInterface(mMraidJavascriptInterface, "mraidbridge");
		
		// load data inside the webview
		if (mIsUrlMode) 
			if (mUrl != null && mUrl.trim().length() > 0)
				mAdview.loadUrl(mUrl);
			else
				Log.e ("ERROR", "url non specificato o vuoto");
		else 
			if (mData != null && mData.trim().length() > 0)
				mAdview.loadDataWithBaseURL(null, mData, mMimeType, mEncoding, null);
			else
				Log.e ("ERROR", "html non specificato o vuoto");
		
		// add the webview to the layout
		mMainLayoutComponent.addView(mAdview);
		
		
		// When addCloseAction() ran before create(), the icon is added now, after the web view, so
		// the RelativeLayout draws it on top.
		if (mShowCloseAction) 
			// create an add the close icon
			appendCloseIcon();
		
		
		// build the dialog
		mDialog = new Dialog(mActivity);
		// Not cancelable, so the back key does not dismiss it; the close icon or close() is
		// needed.
		mDialog.setCancelable(false);
		// Must come before setContentView, since window features can only be requested before
		// content is added.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(mMainLayoutComponent);
		// Swaps the size to match the current orientation: 320x480 in landscape has width <
		// height, so it becomes 480x320; 480x320 in portrait becomes 320x480. Non-positive sizes
		// skip the swap.
		if (mWidth > 0 && mHeight > 0) {
    		Configuration conf = mActivity.getResources().getConfiguration();
    		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE && mWidth < mHeight || conf.orientation == Configuration.ORIENTATION_PORTRAIT && mWidth > mHeight) {
    			int tmp = mWidth;
    			mWidth = mHeight;
    			mHeight = tmp;
    		}
		}
		// The swap changes mWidth and mHeight themselves; with -1 the window gets MATCH_PARENT in
		// that dimension.
		mDialog.getWindow().getAttributes().width = mWidth;
		mDialog.getWindow().getAttributes().height = mHeight;
		
		mDialog.getWindow().getAttributes().horizontalMargin = 0; 
		mDialog.getWindow().getAttributes().verticalMargin = 0;
		
		// Requests hardware acceleration for the dialog window the web view draws into.
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		return (this);
	}

	// Set HTML data to interstitial window
	void setData (String dataHtmlString, String dataMimeType, String dataEncoding) {
		mData = dataHtmlString;
    	mMimeType = dataMimeType;
    	mEncoding = dataEncoding;
    	// Switches to HTML mode; whichever of setData() and setUrl() is called last before
    	// create() decides what loads.
    	mIsUrlMode = false;
    }

	// Set URL to interstitial window
	void setUrl(String url) {
		mUrl = url;
		mIsUrlMode = true;
    }
	
	//Return internal ADView
    AdAgioADView getADView() {
		return mAdview;
	}

    
	// Add the close action to window
	 void addCloseAction() {
        // mMainLayoutComponent stays null until create() builds it.
        if (mMainLayoutComponent == null) 
       		// if interstitial is not yet created, enable the add of close action in create time
            mShowCloseAction = true;
        else  
            // if the interstitial is already created, sdd the close icon to layout
            appendCloseIcon();
    }

	// Append the close icon to layout and sets the onclick action to close the dialog window
    private void appendCloseIcon() {
		mCloseImgView = createCloseIcon();						

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The icon is pinned to the layout's top right corner at its 50x50 bitmap size.
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


        mCloseImgView.setLayoutParams(lp);
        mMainLayoutComponent.addView(mCloseImgView);
    }

	// Remove the close action
    void removeCloseAction() {
        // Expects create() to have built the layout; it removes only the view held in
        // mCloseImgView.
        mMainLayoutComponent.removeView(mCloseImgView);
    }

    void setMraidJavascriptInterface (AdAgioMraidImpl mraidJavascriptInterface) {
    	mMraidJavascriptInterface = mraidJavascriptInterface;
    }
	
    // show the interstitial 
	AdAgioModalWindow show() {
		if (!mIsCreated)
			this.create();
		// Dismissing a showing dialog before show() means each call starts from a hidden dialog.
		if (mDialog.isShowing())
			mDialog.dismiss();
		mDialog.show();
		return this;
	}

	// close the interstitial
	void close (){
		// close the dialog
		if (mDialog != null && mDialog.isShowing()) 
			mDialog.dismiss();
		
		// Closing ends the display duration early instead of waiting for the behavior's own
		// timing.
		if (mAdBehavior != null)
		// stop the display timing of the behavior
			mAdBehavior.forceDurationStop();
		
		// Remove listener for accelerometer sensor
		SensorManager sensorsManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        // Only initModalWindow() registers the listener, so after this it stays off even if show()
        // is called later.
        sensorsManager.unregisterListener(mAdAgioSensorListener);
	}
    
	// Create the close icon bitmap
    private ImageView createCloseIcon() {
		// creating bitmap w*h ARGB format
		Bitmap closeIconBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		
		// Draws the icon in three passes on one Paint, reset between passes: a dark gray rounded
		// square with a shadow, a gradient rounded square inset by one pixel, and a light gray X.
		Paint paint = new Paint();
		// canvas for draw operations
		Canvas canvas = new Canvas(closeIconBitmap);
		// covering the bitmap with color
		paint.setAntiAlias(true); // enable anti aliasing
		paint.setColor(Color.DKGRAY);
		// Shadow of radius 4 offset by 2,2: the square's far edge at 43 plus offset and radius
		// reaches 49, still inside the 50 pixel bitmap.
		paint.setShadowLayer(4, 2, 2, Color.DKGRAY);
		// enable the shadow (two last value is offset and Radius)
		canvas.drawRoundRect(new RectF(2, 2, 43, 43), 10f, 10f, paint);
		
		paint.reset();
		paint.setDither(true);
		// The gradient runs from dark at y=40 up to lighter at y=4, so the face is lighter at the
		// top; MIRROR repeats it reversed beyond those rows.
		Shader gradT = new LinearGradient(0, 40, 0, 4, 0xFF131313, 0xFF616261, Shader.TileMode.MIRROR);
		paint.setShader(gradT);
		canvas.drawRoundRect(new RectF(3, 3, 42, 42), 10f, 10f, paint);
		
		paint.reset();
		paint.setColor(0xFFDDDDDD);
		paint.setStrokeWidth(5);
		// Two 5 pixel strokes from (10,10) to (35,35) and from (35,10) to (10,35) cross at 22.5,
		// the center of the 3..42 square.
		canvas.drawLine(10, 10, 35, 35, paint);
        canvas.drawLine(35, 10, 10, 35, paint);
			
		ImageView closeImgView = new ImageView(mActivity);
		closeImgView.setImageBitmap(closeIconBitmap);
		closeImgView.setClickable(true);
		closeImgView.setOnClickListener( 
	  		  new View.OnClickListener() {
	  			  @Override
	  			  public void onClick(View v) {
	  				  // Calls this window's close(), which also stops the behavior timing and
	  				  // unregisters the sensor listener.
	  				  close();
	  			  }
	  		  }
		);
		return (closeImgView);
	}
    
    /**
     * Sets the ShowAnimation for interstitial view
     */
    private void setAdvShowAnimation(){
    	// Fades from transparent to opaque over 1000 ms, starting slowly and speeding up.
    	mAdvShowAnimation = new AlphaAnimation(0.0f, 1.0f);
    	mAdvShowAnimation.setInterpolator(new AccelerateInterpolator());
        mAdvShowAnimation.setDuration(1000);
    }
    
    /**
     * Returns the ShowAnimation for interstitial view
     */
    Animation getAdvShowAnimation(){
    	return mAdvShowAnimation;
    }
    
    /**
     * Sets the HideAnimation for interstitial view
     */
    private void setAdvHideAnimation(){
    	// Same timing as the show animation, from opaque to transparent.
    	mAdvHideAnimation = new AlphaAnimation(1.0f, 0.0f);
    	mAdvHideAnimation.setInterpolator(new AccelerateInterpolator());
    	mAdvHideAnimation.setDuration(1000);
    }
    
    /**
     * Returns the HideAnimation for interstitial view
     */
    Animation getAdvHideAnimation(){
    	return mAdvHideAnimation;
    }
    
    /**
     * Show ADView with/without animation
     * @param withAnimation - {true : with animation, false : without animation}
     */
    public void showAd(boolean withAnimation){
    	// Expects create() to have run, since mDialog and mAdview are used directly, unlike in
    	// show().
    	mDialog.show();
    	
    	if (mAdview.getVisibility() != LinearLayout.VISIBLE) {
    		mAdview.setVisibility(LinearLayout.VISIBLE);
    	}
    	
		if (withAnimation){
			Animation showAnimation = getAdvShowAnimation();
			// The animation is attached to the whole layout, so the close icon fades together with
			// the ad.
			mMainLayoutComponent.setAnimation(showAnimation);
			showAnimation.startNow();	
		}
    }

    /**
     * Hide ADView with/without animation
     * @param withAnimation - {true : with animation, false : without animation}
     */
    public void hideAd(boolean withAnimation){
		if (withAnimation){
			Animation hideAnimation = getAdvHideAnimation();
			mMainLayoutComponent.setAnimation(hideAnimation);
			hideAnimation.startNow();			
		}
		// hide() keeps the dialog, so showAd() can bring it back without building it again.
		mDialog.hide();
	}
    
	/**
	 * create an adagiobehavior object (for interstitial ad)
	 */
    void setAdBehavior(AdAgioADV adv, int refresh, int interval, int duration, int maxVisualizations) {
		mAdBehavior = new AdAgioBehavior(adv, refresh, interval, duration, maxVisualizations);

		// The timer task is an inner class instance created from mAdBehavior itself, so it is
		// bound to this behavior object.
		mAdBehavior.startExecution (mAdBehavior.new InterstitialBehaviorTimerTask());
    }
    
    /**
	 * Pause AdBehavior
	 */
	public void pauseAdBehavior() {
		if (mAdBehavior != null) {
			mAdBehavior.pauseExecution();
		}
	}
	
	/**
	 * Resume AdBehavior
	 */
	public void resumeAdBehavior() {
		if (mAdBehavior != null) {
			mAdBehavior.resumeExecution();
		}
	}
    
    /**
	 * Stop and purge AdBehavior
	 */
    void stopAdBehavior() {
		if (mAdBehavior != null) {
			mAdBehavior.stopExecution();
			// Stops execution, then calls purge(); mAdBehavior stays set afterwards.
			mAdBehavior.purge();
		}
    }
    
    /**
     * Force the stop of the ad display duration
     */
    public void stopAdShow(){
    	// No null check here, unlike the other behavior methods, so setAdBehavior() must have been
    	// called first.
    	mAdBehavior.forceDurationStop();
    }

	/**
	 * Check Ad visibility
	 */
    public boolean isAdShown(){
    	// True only when the decor view and all its ancestors are visible; requires create()
    	// first.
    	return mDialog.getWindow().getDecorView().isShown();
    }

    public void setAdAgioWebClients (AdAgioWebClients webClients) {
    	mWebClients = webClients;
    }
    public void enableBehavior () {
    	// The flag is kept so create() applies it if the view does not exist yet; an existing view
    	// is updated at once.
    	mIsEnabledBehavior = true;
    	if(mAdview != null) {
    		mAdview.enableBehavior();
    	}
    }

    public void disableBehavior (){
    	mIsEnabledBehavior = false;
    	if (mAdview != null)
    		mAdview.disableBehavior();
    }
}
