package com.telvoto.adagiosdk;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * It defines the behavior(display/reload) of advertisement view 
 * during each {@link com.telvoto.adagiosdk.AdAgioADV.AdvState AdvState}. 
 * 
 * It's also possible to pause/resume the most of behavior operations
 * and interrupt/stop or reestablish them completely.
 */
class AdAgioBehavior {

	protected Timer mTimer;
	protected BehaviorTimerTask mTimerTask;

	protected boolean mInPause = false;
	
	protected AdAgioADV mAdagioAdv;
	
	protected int mRefresh;
	protected int mInterval;
	protected int mDuration;
	protected int mMaxVisualizations;
	
	/**
	 * @param adv istace of AdAgioADV
	 * @param refresh refresh rate of adv
	 * @param interval interval between consecutive views
	 * @param duration duration of each view
	 * @param maxVisualizations maximum number of consecutive view of same adv 
	 */
	AdAgioBehavior(AdAgioADV adv, int refresh, int interval, int duration, int maxVisualizations){
		mAdagioAdv = adv;
		
		mRefresh = refresh;
		mInterval= interval;
		mDuration = duration;
		mMaxVisualizations = maxVisualizations;
	}
	
	/**
	 * Starts execution of timer task
	 * @param task instance of one inner task
	 */
	synchronized Timer startExecution(BehaviorTimerTask task){
		mTimerTask = task;
		// Each call creates a new Timer thread.
		Timer timerT = new Timer("TimerTask");
		// Runs immediately, then every 1000 ms, so every counter in the tasks counts seconds.
		timerT.schedule(mTimerTask, 0, 1000);
		mTimer = timerT;

		return mTimer;
	}

	/**
	 * Pauses execution of timer task. 
	 * <br />
	 * <b>Note:</b> Maintains the counters
	 */
	synchronized void pauseExecution(){
		// The task keeps being scheduled; run() skips ticks, so the counters freeze instead of
		// resetting.
		mInPause = true;
	}
	
	/**
	 * Resumes execution of timer task
	 */
	synchronized void resumeExecution(){
		mInPause = false;
	}
	
	/**
	 * Stops execution of timer task
	 */
	synchronized void stopExecution(){
		if(mTimerTask!=null){
			// A cancelled TimerTask cannot be scheduled again, so a restart needs a new task
			// instance.
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	synchronized void purge(){
		if(mTimer != null){
			// After cancel the Timer cannot schedule anything more; startExecution builds a new
			// one.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	public void forceDurationStop(){
		
		// Precondition: a task must be running, because stopExecution sets mTimerTask to null.
		mTimerTask.forceShowingStop();
	}

	/**
	 * An abstract class that defines the behavior of the view. 
	 * 
	 * It is in charge to track the state of ad view and 
	 * to guide the AdAgioBehavior to bring out properly its work.
	 */
	abstract class BehaviorTimerTask extends TimerTask{
		public void run(){
		}
		abstract void showADV();
		abstract void hideADV();
		abstract void forceShowingStop();

		protected int getRefreshRate() {
			int refreshRate = mAdagioAdv.getRefreshRate();
			// -1 from the ad means no override, so the configured refresh value is used.
			if(refreshRate == -1) refreshRate = mRefresh;
			
			return refreshRate;
		}
		
		protected void reloadAdv(){
			try {
				// Hiding is posted to the UI thread, while reloadAdv then runs right away on the
				// timer thread.
				mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdagioAdv.hideAd(true);
						mAdagioAdv.setState(AdAgioADV.AdvState.HIDDEN);
					}
				});
				mAdagioAdv.reloadAdv();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Ticking ends after a reload; resuming requires startExecution with a new task.
			stopExecution();
		}
	}

	/**
	 * Defines the behavior of the banner view. 
	 * 
	 * It is in charge to track the state of banner ad view and 
	 * to guide the AdAgioBehavior to bring out properly its work.
	 */
	class BannerBehaviorTimerTask extends BehaviorTimerTask{
		int refreshSecCounter = 0;  // contatore del numero di secondi trascorsi en la visualizzazione corrente
		int intervalSecCounter = 0;  // contatore del numero di secondi trascorsi en la visualizzazione corrente
		int durationSecCounter = 0;  // contatore del numero di secondi trascorsi en la visualizzazione corrente
		int maxVisualizations = 0;

		public void run(){
			if(!mInPause) {
				refreshSecCounter++;			
				intervalSecCounter++;
				durationSecCounter++;	

				int refreshRate = getRefreshRate();
				
				// Refresh wins over duration and interval in the same tick. refreshSecCounter is
				// never reset here.
				if(refreshRate > 0 && refreshSecCounter >= refreshRate){
					reloadAdv();
				}else if(mDuration>0 && durationSecCounter == mDuration){
					// The duration and interval checks use ==, so each fires on exactly one tick.
					// Example: duration 10, interval 5 hides at second 10 and shows at 15.
					hideADV();
				}else if(mInterval>0 && (intervalSecCounter == mDuration + mInterval)){

					// Counts re-shows. With a maximum of 3, the third interval end calls
					// forceShowingStop instead of showADV.
					maxVisualizations++;

					if(mMaxVisualizations>0 && maxVisualizations>=mMaxVisualizations)
						forceShowingStop();
					else
						showADV();
				}
			}
		}

		void showADV(){
			// Resetting both counters restarts the duration/interval cycle from this show.
			durationSecCounter = 0;
			intervalSecCounter = 0;

			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {			
					mAdagioAdv.showAd(true);
					mAdagioAdv.setState(AdAgioADV.AdvState.DEFAULT);
				}
			});
		}

		void hideADV(){	
			final int refreshRate = getRefreshRate();
			
			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdagioAdv.hideAd(true);
					mAdagioAdv.setState(AdAgioADV.AdvState.HIDDEN);
				}
			});

			// The banner stops only when nothing would ever reload or show it again.
			if(refreshRate==0 && mMaxVisualizations==0 && mInterval==0){
				stopExecution();
				purge();
			}
		}
		
		/**
		 * Does nothing for banners: the ad stays hidden, and because the counters then pass the ==
		 * checks, no further show happens.
		 */
		void forceShowingStop(){ 
		};
	} 

	/**
	 * Defines the behavior of the interstitial view. 
	 * 
	 * It is in charge to track the state of interstitial ad view and 
	 * to guide the AdAgioBehavior to bring out properly its work.
	 */
	class InterstitialBehaviorTimerTask extends BehaviorTimerTask{
		int refreshSecCounter = 0;
		int intervalSecCounter = 0;
		int durationSecCounter = 0;  
		int maxVisualizationsCount = 0;

		public void run(){
			if(!mInPause) {
				// A GONE decor window means the activity is hidden, so the interstitial hides and
				// stops for good.
				if(getWindowVisibility() == View.GONE){
					hideADV();
					stopExecution();
					purge();
				}else{
					refreshSecCounter++;	
					intervalSecCounter++;
					durationSecCounter++;

					int refreshRate = getRefreshRate();
					if(refreshRate>0 && refreshSecCounter >= refreshRate){

						reloadAdv();

					}else if(mDuration>0 && durationSecCounter == mDuration){

						hideADV();

					}else if(mInterval>0 && (intervalSecCounter == mDuration + mInterval)){

						maxVisualizationsCount++;

						// Unlike banners, reaching the maximum hides the interstitial and ends the
						// timer.
						if(mMaxVisualizations>0 && maxVisualizationsCount>=mMaxVisualizations){

							hideADV();
							stopExecution();
							purge();
						}
						else
							showADV();
					}
				}
			}
		}

		protected int getRefreshRate() {
			int refresh = mAdagioAdv.getRefreshRate();
			if(refresh == -1) refresh = mRefresh;
			return refresh;
		}

		void showADV(){	

			durationSecCounter = 0;
			intervalSecCounter = 0;

			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdagioAdv.showAd(true);
					// Interstitials report EXPANDED when shown, while banners report DEFAULT.
					mAdagioAdv.setState(AdAgioADV.AdvState.EXPANDED);
				}
			});
		}
		
		void forceShowingStop(){ 
			// Moves every counter to the end of the display time. Example: duration 10 at second 4
			// gives pad 6, so all counters gain 6.
			int timePad = mDuration - durationSecCounter;
			
			durationSecCounter+=timePad;
			intervalSecCounter+=timePad;
			refreshSecCounter+=timePad;
			
			hideADV();
		};
		
		void hideADV(){	
			final int refreshRate = getRefreshRate();
			
			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdagioAdv.hideAd(true);
					mAdagioAdv.setState(AdAgioADV.AdvState.HIDDEN);
				}
			});

			// Unlike the banner, the interval is not part of the stop condition here.
			if(refreshRate==0 && mMaxVisualizations==0){
				stopExecution();
				purge();
			}
		}

		private int getWindowVisibility() {
			return mAdagioAdv.getActivity().getWindow().getDecorView().getWindowVisibility();
		}
	}
}
