package com.telvoto.adagiosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * It is the WebView that shows an advertisement. 
 * 
 * It is used internally by the Adagio to show banner and interstitial ads. 
 */

@SuppressLint("NewApi")
public class AdAgioADView extends WebView {
	/**
	 * This enum describes all standard dimensions used to create a banner ad.
	 */
	public enum AdvBannerSize {
		BANNER;
		public int getWidth() {
			// Only BANNER has a real size, 320 dp wide; any other constant returns -1, which
			// equals ViewGroup.LayoutParams.MATCH_PARENT.
			return this.name().equals("BANNER") ? 320 : -1;
		}

		public int getHeight() {
			// BANNER is 50 dp high; any other constant returns -2, which equals
			// ViewGroup.LayoutParams.WRAP_CONTENT.
			return this.name().equals("BANNER") ? 50 : -2;
		}
	}

	//constant values used to set the properties of modal window
	private static final int MODAL_CONTAINER_LAYOUT_ID = 101;
	private static final int AD_CONTAINER_LAYOUT_ID = 102;
	private static final int BANNER_ID = 100;
	private static final float CLOSE_BUTTON_SIZE_DP = 50;
	private static final float CLOSE_BUTTON_PAD_DP = 10;

	private ImageView mCloseButton;
	private FrameLayout mRootView;
	FrameLayout mPlaceholderView;
	private int mViewIndexInParent;

	private Animation mAdvShowAnimation;
	private Animation mAdvHideAnimation;

	private AdAgioBehavior mAdBehavior;

	//used to permit/deny change of visibility status and focus of ad container
	private boolean mIsEnabledWindowVisibilityChange = true;
	private boolean mIsEnabledWindowFocusChange = true;

	//used to permit/deny the behavior process
	private boolean mIsEnabledBehavior = true;

	//current layout params
	private ViewGroup.LayoutParams layoutParams;

	public AdAgioADView(Context context) {
		super(context);

		init();
	}

	public AdAgioADView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public AdAgioADView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public AdAgioADView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);

		init();
	}

	public AdAgioADView(Context context, AdvBannerSize adsize) {
		super(context);

		setDimension(adsize);

		init();
	}

	/**
	 * Sets the layout params of the webview. 
	 * 
	 * If the device screen is wider than the banner, the width 
	 * is set to "match_parent".
	 * 
	 * It is called during instance creation.
	 * 
	 * @param adsize advertisement type
	 */
	private void setDimension(AdvBannerSize adsize) {
		// get device metrics
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// set width
		int mWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, adsize.getWidth(), metrics);
		// The context must be an Activity, or this cast throws. When the screen is wider than 320,
		// the banner width becomes MATCH_PARENT instead of the dp-converted value.
		if (AdAgioUtils.getScreenSize((Activity)getContext()).x > adsize.getWidth())
			mWidth = LayoutParams.MATCH_PARENT;

		// set height
		int mHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, adsize.getHeight(), metrics);

		//set layout params
		layoutParams = new ViewGroup.LayoutParams(mWidth, mHeight);
		// Kept in a field because swapViewWithPlaceholderView replaces it with the params the view
		// really had, and resizeToDefault re-adds the view with it.
		this.setLayoutParams(layoutParams);
	}

	/**
	 * Initializes the object
	 */
	private void init() {
		// An id already set, for example from XML, is kept.
		if(this.getId()==View.NO_ID)
			this.setId(BANNER_ID);	// set view id

		setAdvShowAnimation();
		setAdvHideAnimation();

		
		scrollLock();
	}

	// blocks scrolling of the web content by consuming move events
	@SuppressLint("NewApi")
	private void scrollLock() {
		final AdAgioADView view = this;
		// Posted so the listener and scrollbar settings are applied on a later pass of the UI
		// message queue, not inside the constructor.
		this.post(new Runnable() {
			@Override
			public void run() {
				view.setOnTouchListener(new View.OnTouchListener() {
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				        // Only ACTION_MOVE is consumed, which stops the content from scrolling.
				        // Down and up events still reach the WebView, so taps work.
				        return (event.getAction() == MotionEvent.ACTION_MOVE);
				    }
				});
				view.setVerticalScrollBarEnabled(false);
				view.setHorizontalScrollBarEnabled(false);
			}
		});
	}
	
	//sets the show animation for view
	private void setAdvShowAnimation(){
		// Fade-in from fully transparent to opaque over 1000 ms.
		mAdvShowAnimation = new AlphaAnimation(0, 1);
		mAdvShowAnimation.setInterpolator(new AccelerateInterpolator()); 
		mAdvShowAnimation.setDuration(1000);
	}

	// returns the show animation of the view
	Animation getAdvShowAnimation(){
		return mAdvShowAnimation;
	}

	//sets the hide animation for view
	private void setAdvHideAnimation(){
		// Fade-out over 1500 ms, slower than the 1000 ms fade-in.
		mAdvHideAnimation = new AlphaAnimation(1, 0);
		mAdvHideAnimation.setInterpolator(new AccelerateInterpolator()); 
		mAdvHideAnimation.setDuration(1500);
	}

	/**
	 * Shows the advertising view.
	 *  
	 * @param withAnimation <ul>
	 * 			<li><em>true</em> to execute a rolling-in of adv by default animation</li>
	 * 			<li><em>false</em> to show adv without transition</li>
	 * 			</ul>
	 */
	
	synchronized void showAd(boolean withAnimation)
	{
		// Made visible before the animation starts so the fade-in can be seen.
		this.setVisibility(View.VISIBLE);

		if(withAnimation){
			this.setAnimation(mAdvShowAnimation);
			mAdvShowAnimation.startNow();
		}
	}

	/**
	 * Hides the advertising view.
	 *  
	 * @param withAnimation <ul>
	 * 			<li><em>true</em> to execute a transparency effect of adv</li>
	 * 			<li><em>false</em> to hide adv without transition</li>
	 * 			</ul>
	 */
	synchronized void hideAd(boolean withAnimation)
	{
		if(withAnimation){
			this.setAnimation(mAdvHideAnimation);
			mAdvHideAnimation.startNow();
		}

		// INVISIBLE keeps the banner's space in the layout, unlike GONE.
		this.setVisibility(View.INVISIBLE);
	}

	protected void injectJavaScript(String js) {
		if(js != null) {
			// A null script is ignored. Otherwise the code runs in the page through the
			// javascript: scheme.
			super.loadUrl("javascript:" + js);
		}
	}

	protected void fireChangeEventForProperty(String property) {
		StringBuilder js = new StringBuilder("{");
		js.append(property);
		js.append("}");
		injectJavaScript("window.mraid.fireChangeEvent(" + js + ");");
	}

	float getDensity() {
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		return metrics.density;
	}

	/**
	 * Expand the advertising view to fill the screen.
	 * 
	 * In the default mode, it completely covers the webview placing it on the display root.
	 * 
	 * @param width width of the expanded view
	 * @param height height of the expanded view
	 * @param useCustomClose <ul>
	 * 			<li><em>true</em> to expand view without default close button</li>
	 * 			<li><em>false</em> to expand view with default close button</li>
	 * 			</ul>
	 * 			<b>Note:</b> If you set this parameter to true, you need to add a close button programmatically.
	 */
	public void expandADV(int width, int height, boolean useCustomClose) {
		// The expanded layer is placed on the activity's content frame, above everything in the
		// host layout.
		mRootView = (FrameLayout) this.getRootView().findViewById(android.R.id.content);

		// This must run before createExpansionViewContainer, because a view can have only one
		// parent. Adding it to the new container while still attached would throw.
		swapViewWithPlaceholderView();
		ViewGroup modalLayout = createExpansionViewContainer(this, width, height);

		mRootView.addView(modalLayout, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// This must come after the modal layer is added, because setCloseButtonEnabled looks up
		// AD_CONTAINER_LAYOUT_ID under mRootView.
		setCloseButtonEnabled(!useCustomClose);
	}

	/**
	 * Sets dinamically the presence of the default close button
	 * @param enabled
	 */
	protected void setCloseButtonEnabled(boolean enabled) {
		// Before the first expansion mRootView is null and this call does nothing.
		if (mRootView != null) {
			FrameLayout mAdContainerLayout = (FrameLayout)mRootView.findViewById(AD_CONTAINER_LAYOUT_ID);
			if (enabled) {
				if(mCloseButton == null)
					mCloseButton = createCloseIcon();

				// The size is used as raw pixels, matching the 50x50 bitmap from createCloseIcon.
				// The margin is density-scaled, e.g. 10 dp at density 2.0 gives 20 px.
				int size = (int)(CLOSE_BUTTON_SIZE_DP);
				int pad = (int)(CLOSE_BUTTON_PAD_DP * getDensity());
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						size,
						size,
						Gravity.RIGHT);
				lp.setMargins(0, pad, pad, 0);

				// Precondition: the button must not already be attached. A second true without a
				// false in between would add a view that already has a parent.
				mAdContainerLayout.addView(mCloseButton, lp);

			} else {
				mAdContainerLayout.removeView(mCloseButton);
			}
		}
	}

	/**
	 * Replaces the advertising view on the host page, while diplayed, with an empty container.
	 * Simulates the expansion of the banner to maintain the same layout. 
	 */
	private void swapViewWithPlaceholderView() {
		ViewGroup parent = (ViewGroup)this.getParent();

		if (parent != null) {
			mPlaceholderView = new FrameLayout(this.getContext());

			int index = 0;
			int childCount = parent.getChildCount();
			// Finds this view's slot so it can be put back in the same position later.
			for (index = 0; index < childCount; index++) {
				if (parent.getChildAt(index) == this) {
					// Overwrites the params from setDimension with those the parent actually
					// applied.
					layoutParams = parent.getChildAt(index).getLayoutParams();
					break;
				}
			}

			mViewIndexInParent = index;
			// The placeholder takes the current pixel size, so the surrounding layout does not
			// shift while the ad is expanded.
			parent.addView(mPlaceholderView, index, new ViewGroup.LayoutParams(this.getWidth(), this.getHeight()));
			// Detaching frees this view to be added to the modal container.
			parent.removeView(this);
		}
	}

	/**
	 * Creates a modal container
	 * @param webView
	 * @param width
	 * @param height
	 * @return The container
	 */
	private ViewGroup createExpansionViewContainer(View webView, int width, int height) {
		RelativeLayout modalLayout = new RelativeLayout(this.getContext());
		modalLayout.setId(MODAL_CONTAINER_LAYOUT_ID);

		View dimmingView = new View(getContext());
		// 0x99 alpha is 153/255, about 60% opaque grey over the host content.
		dimmingView.setBackgroundColor(0x99AAAAAA);
		dimmingView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch so nothing under the modal layer can be touched while the
				// ad is expanded.
				return true;
			}
		});	
		modalLayout.addView(dimmingView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		FrameLayout adContainerLayout = new FrameLayout(this.getContext());
		adContainerLayout.setId(AD_CONTAINER_LAYOUT_ID);
		adContainerLayout.addView(webView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		adContainerLayout.setBackgroundColor(0x99AAAAAA);

		// width and height are used as pixels, and the container is centered in the modal layer.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		modalLayout.addView(adContainerLayout, lp);

		return modalLayout;
	}

	/**
	 * Draws the default close button
	 * @return the default close button
	 */
	private ImageView createCloseIcon() {
		// 50x50 px canvas. Shapes stay within 2..43 so the shadow, offset by 2 px, still fits.
		Bitmap bmp = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		Canvas canvas = new Canvas(bmp);

		// ombra
		paint.setAntiAlias(true);
		paint.setColor(0xFF444444);
		paint.setShadowLayer(4, 2, 2, 0xFF444444);
		canvas.drawRoundRect(new RectF(2, 2, 43, 43), 10, 10, paint);

		// sfondo scuriscio
		paint.reset();
		paint.setDither(true);
		// Vertical gradient from y=40 up to y=4: dark at the bottom, lighter at the top.
		LinearGradient lg = new LinearGradient(0, 40, 0, 4, 0xFF131313, 0xFF616261, Shader.TileMode.MIRROR);
		paint.setShader(lg);
		canvas.drawRoundRect(new RectF(3, 3, 42, 42), 10, 10, paint);

		paint.reset();

		paint.setColor(0xFFDDDDDD);
		paint.setStrokeWidth(5);
		// The two diagonals from (10,10) to (35,35) and from (35,10) to (10,35) form the X.
		canvas.drawLine(10, 10, 35, 35, paint);
		canvas.drawLine(35, 10, 10, 35, paint);

		ImageView close = new ImageView(this.getContext()); 
		close.setImageBitmap(bmp);
		// No click listener is set here; getCloseButton exposes the view for that.
		close.setClickable(true);

		return close;
	}

	/**
	 * Restores the default state of the advertising view
	 */
	public void resizeToDefault() {
		// Precondition: expandADV must have run, otherwise mRootView is null.
		FrameLayout adContainerLayout = (FrameLayout) mRootView.findViewById(AD_CONTAINER_LAYOUT_ID);
		RelativeLayout modalLayout = (RelativeLayout) mRootView.findViewById(MODAL_CONTAINER_LAYOUT_ID);

		// A missing container means the ad is not expanded, so nothing is restored.
		if(adContainerLayout != null) {
			setCloseButtonEnabled(false);

			// Detaches this WebView from the container so it can be added back to its original
			// parent.
			adContainerLayout.removeAllViewsInLayout();
			mRootView.removeView(modalLayout);

			requestLayout();

			ViewGroup parent = (ViewGroup)mPlaceholderView.getParent();
			// Re-inserted at the saved index with the saved params, then the placeholder is
			// removed.
			parent.addView(this, mViewIndexInParent, layoutParams);
			parent.removeView(mPlaceholderView);
		}
	}

	protected ImageView getCloseButton() {
		return mCloseButton;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Focus changes only pause or resume, so the task's counters are kept.
		if (mIsEnabledWindowFocusChange && mAdBehavior != null) {
			if(hasWindowFocus){
				mAdBehavior.resumeExecution();
			}else{		
				mAdBehavior.pauseExecution();
			}
		}
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		if (mIsEnabledWindowVisibilityChange && mAdBehavior != null) {
			// Each visible change starts a new task with counters at zero. Any other visibility
			// cancels the current task.
			if(visibility == VISIBLE && isEnabledBehavior()) {
				mAdBehavior.startExecution(mAdBehavior.new BannerBehaviorTimerTask());
			} else {
				mAdBehavior.stopExecution();	
			}
		}
	}

	@Override
	protected void onDisplayHint(int hint) {
		super.onDisplayHint(hint);
	}

	/**
	 * Defines the adv behavior for a banner type
	 * @param adv istace of AdAgioADV
	 * @param refresh refresh rate of adv
	 * @param interval interval between consecutive views
	 * @param duration duration of each view
	 * @param maxVisualizations maximum number of consecutive view of same adv 
	 */
	void setAdBehavior(AdAgioADV adv, int refresh, int interval, int duration, int maxVisualizations){

		// When behavior is disabled, any previous mAdBehavior is left in place.
		if(isEnabledBehavior()){

			//create new instance od AdAgioBehavior
			mAdBehavior = new AdAgioBehavior(adv, refresh, interval, duration, maxVisualizations);

			//start timer task
			mAdBehavior.startExecution(mAdBehavior.new BannerBehaviorTimerTask());
		}
	}

	/**
	 * Interrupts the behavior of the view
	 */
	void stopAdBehavior(){
		if(mAdBehavior!=null){
			mAdBehavior.stopExecution();

			// stopExecution only cancels the task; purge also ends the Timer thread.
			mAdBehavior.purge();
		}
	}

	// enables the view behavior management on focus changed
	void enableWindowFocusChange(){
		mIsEnabledWindowFocusChange = true;
	}

	// disables the view behavior management on focus changed
	void disableWindowFocusChange(){
		mIsEnabledWindowFocusChange = false;
	}

	// enables the view behavior management on visibility changed
	void enableWindowVisibilityChange(){
		mIsEnabledWindowVisibilityChange = true;
	}

	// disables the view behavior management on visibility changed
	void disableWindowVisibilityChange(){
		mIsEnabledWindowVisibilityChange = false;
	}

	// enables the view behavior management
	void enableBehavior(){
		mIsEnabledBehavior = true;
	}

	// disables the view behavior management
	void disableBehavior(){
		mIsEnabledBehavior = false;
	}

	// returns th state of view behavior management
	public boolean isEnabledBehavior(){
		return mIsEnabledBehavior;
	}

	// returns th visibility state of view
	public boolean isAdShown(){
		// isShown is true only if this view and all its ancestors are visible and attached to a
		// window.
		return this.isShown();
	}
}
