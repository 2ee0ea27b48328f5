package com.moloco.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts the ad WebView and pauses or resumes ad refreshing when the screen turns off or the user
 * unlocks the device.
 */
public class AdsView extends FrameLayout {

	private AdsController adsViewController;
	private String adUnitId;
	private int screenVisibility;
	private BroadcastReceiver screenStateReceiver;
	private Context context;

	public AdsView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public AdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray adAttrs = context.obtainStyledAttributes(attrs, R.styleable.AdsAttrs);
		String adUnitId = adAttrs.getString(R.styleable.AdsAttrs_adUnitId);
		if (adUnitId != null){
			this.adUnitId = adUnitId;
		}		
		adAttrs.recycle();
		initialize();
	}
	
	private void initialize() {
		screenVisibility = this.getVisibility();
		this.setHorizontalScrollBarEnabled(false);
    this.setVerticalScrollBarEnabled(false);
    // The layout editor gets no controller, so every method that uses adsViewController checks it
    // for null first.
    if (!isInEditMode()) {
    	adsViewController = new AdsController(context, this);
    }
  	registerScreenStateBroadcastReceiver();
	}
	
	private boolean isScreenVisible(int visibility) {
		return visibility == VISIBLE;
	}
	
	private void registerScreenStateBroadcastReceiver() {
		screenStateReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
        // screenVisibility is read only once, in initialize(). If the view starts out not VISIBLE,
        // screen broadcasts never change refreshing.
        if (!isScreenVisible(screenVisibility) || intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
        	setAdVisibility(View.VISIBLE);
        }  else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
        	setAdVisibility(View.GONE);
        }
      }
    };
    
    IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
    context.registerReceiver(screenStateReceiver, screenStateFilter);
	}
	
	private void setAdVisibility(int visibility) {
		if (adsViewController != null)
			if(isScreenVisible(visibility)) {
				// The compareAndSet makes repeated unlock broadcasts schedule only once, and
				// repeated screen-off broadcasts cancel only once.
				if (adsViewController.refreshHandler.refreshing.compareAndSet(false, true)) {
					adsViewController.refreshHandler.schedule();
				}
			} else {
				if (adsViewController.refreshHandler.refreshing.compareAndSet(true, false)) {
					adsViewController.refreshHandler.cancel();
				}
			}
	}
	
	private void unregisterScreenStateBroadcastReceiver() {
    // unregisterReceiver throws if the receiver is not registered, for example on a second
    // destroy(). Swallowing that lets destroy() be called more than once.
    try {
    	 context.unregisterReceiver(screenStateReceiver);
    } catch (Exception e) {
    	//Ignore
    }
	}
	
	public void destroy() { 
		this.unregisterScreenStateBroadcastReceiver();
  	this.removeAllViews();
  	if (adsViewController != null) {
  		adsViewController.destroy();
  		adsViewController.webView.destroy();
  		adsViewController = null;
  	}
	}
	
	/**
	 * The pending refresh is cancelled before loading again, so only one refresh stays queued.
	 */
	public void forceReload() {
		if (adsViewController != null) {
			adsViewController.destroy();
			loadAd();
		}
	}
	
	public String getAdUnitId() {
    return adUnitId;
  }
  
  public void loadAd() {
  	if (adsViewController != null) {
  		adsViewController.load();
  	}
  }
	
  public void setAdUnitId(String adUnitId) {
  	this.adUnitId = adUnitId;
  }
	
}
