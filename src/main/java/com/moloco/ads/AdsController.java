package com.moloco.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.moloco.ads.context.DeviceInfo;
import com.moloco.ads.listeners.InitCallback;
import com.moloco.ads.listeners.ResponseListener;
import com.moloco.ads.service.AdService;
import com.moloco.ads.service.impl.AdServiceImpl;
import com.moloco.ads.url.UrlBuilder;
import com.moloco.ads.utils.AppUtils;
import com.moloco.ads.utils.ScreenUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the WebView inside AdsView, requests ads and reloads them on a timer through
 * RefreshHandler.
 */
public final class AdsController implements ResponseListener<AdsResponse> {

  final WebView webView;
  final AdService adService;
  final RefreshHandler refreshHandler;
  final Context context;
  AdsView adsView;

  private final AtomicBoolean running = new AtomicBoolean(true);
  private final InitCallback requestListener;

  public AdsController(Context context, AdsView adsView) {
    this.context = context;
    this.adsView = adsView;
    this.refreshHandler = new RefreshHandler();
    DeviceInfo.INSTANCE.initialize(context);
    webView = new WebView(context);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(false);
    webView.setOnTouchListener(new View.OnTouchListener() {
      // To disable scrolling in the webview.
      public boolean onTouch(View v, MotionEvent event) {
        // Consuming only ACTION_MOVE blocks dragging while taps still reach the page.
        return (event.getAction() == MotionEvent.ACTION_MOVE);
      }
    });
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    // The WebView is attached with default params at once. handleResponse re-adds it sized to the
    // ad.
    adsView.addView(webView);

    this.adService = new AdServiceImpl();
    this.requestListener = new AdRequestListener();
  }

  public void load() {
    running.set(true);
    if (AppUtils.isNetworkAvailable(context)) {
      // The next refresh is queued before the request, so the cycle continues even if no response
      // arrives. Without a network nothing is queued and refreshing stops until load() is called
      // again.
      refreshHandler.schedule();
      adService.start(context, requestListener);
    }
  }

  public void destroy() {
    running.compareAndSet(true, false);
    refreshHandler.cancel();
  }

  @Override
  public void handleResponse(final AdsResponse response) {
    // The new interval only applies at the next schedule(). A runnable that is already queued
    // keeps its old delay.
    refreshHandler.refreshInterval = response.refreshTime;
    // Posting moves WebView and layout work onto the looper of the thread that created this
    // controller, whatever thread delivers the response.
    refreshHandler.post(new Runnable() {
      @Override
      public void run() {
        // A response that arrives after destroy() is dropped.
        if (!running.get()) return;
        webView.loadData(Base64.encodeToString(response.html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
            "text/html; charset=UTF-8", "base64");
        FrameLayout.LayoutParams params;
        int width = response.width;
        int height = response.height;
        // A zero or negative size from the server falls back to the default layout params.
        if (width > 0 && height > 0) {
          width = ScreenUtils.dpToPx(width, context);
          height = ScreenUtils.dpToPx(height, context);
          params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        } else {
          params = LayoutDefaults.DEFAULT_PARAMS;
        }

        // A view can have only one parent, so it must be removed before addView or addView throws
        // IllegalStateException.
        adsView.removeAllViews();
        adsView.addView(webView, params);
      }
    });
  }


  final class RefreshHandler extends Handler {
    /**
     * This 60-second interval is used until the first response supplies one.
     */
    int refreshInterval = 60000;

    final AtomicBoolean refreshing = new AtomicBoolean(true);

    private final Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
        // load() calls schedule() again, so refreshes repeat until cancel() is called.
        load();
      }
    };

    public void schedule() {
      // Cancelling first keeps at most one refreshRunnable pending.
      cancel();
      if (refreshInterval > 0) {
        postDelayed(refreshRunnable, refreshInterval);
      }
    }

    final void cancel() {
      removeCallbacks(refreshRunnable);
    }
  }

  private final class AdRequestListener implements InitCallback {
    @Override
    public void onInitComplete() {
      UrlBuilder urlBuilder = new UrlBuilder("https", "adserver.example", "m/ad");
      final DeviceInfo deviceInfo = DeviceInfo.INSTANCE;
      urlBuilder.uriBuilder.appendQueryParameter("id", adsView.getAdUnitId());
      urlBuilder.uriBuilder.appendQueryParameter("av", deviceInfo.appVersion);
      urlBuilder.uriBuilder.appendQueryParameter("a", DeviceInfo.getAppName());
      urlBuilder.uriBuilder.appendQueryParameter("dn", deviceInfo.deviceInfo);
      urlBuilder.uriBuilder.appendQueryParameter("idfa", deviceInfo.getAdvertisingId());
      if (deviceInfo.location != null) {
        urlBuilder.uriBuilder.appendQueryParameter("ll", deviceInfo.location.getLatitude() + "," + deviceInfo.location.getLongitude());
        urlBuilder.uriBuilder.appendQueryParameter("lla", String.valueOf(deviceInfo.location.getAccuracy()));
      }

      // The "Z" pattern gives the UTC offset of the default time zone, such as -0500.
      final SimpleDateFormat dateFormat = new SimpleDateFormat("Z", Locale.US);
      dateFormat.setTimeZone(TimeZone.getDefault());
      urlBuilder.uriBuilder.appendQueryParameter("z", dateFormat.format(new Date()));
      String orientation = "u";
      // Any other orientation is sent as "u".
      switch (deviceInfo.context.getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          orientation = "p";
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          orientation = "l";
          break;
        case Configuration.ORIENTATION_SQUARE:
          orientation = "s";
          break;
      }

      urlBuilder.uriBuilder.appendQueryParameter("o", orientation);
      urlBuilder.uriBuilder.appendQueryParameter("sc_a", String.valueOf(deviceInfo.context.getResources().getDisplayMetrics().density));
      urlBuilder.uriBuilder.appendQueryParameter("mr", "1");
      urlBuilder.uriBuilder.appendQueryParameter("mcc", deviceInfo.mobileCountryCode);
      urlBuilder.uriBuilder.appendQueryParameter("mnc", deviceInfo.mobileNetworkCode);
      urlBuilder.uriBuilder.appendQueryParameter("iso", deviceInfo.networkCountryIso);
      urlBuilder.uriBuilder.appendQueryParameter("cn", deviceInfo.networkOperatorName);
      urlBuilder.uriBuilder.appendQueryParameter("ct", AppUtils.getConnectionType(AdsController.this.context).toString());

      // "es" is sent only when external storage is mounted and the write permission is granted.
      // Otherwise the parameter is left out.
      boolean externalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
              deviceInfo.context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
      if (externalStorage) urlBuilder.uriBuilder.appendQueryParameter("es", "1");
      if (deviceInfo.screenSize != null && !deviceInfo.screenSize.isEmpty()) {
		urlBuilder.uriBuilder.appendQueryParameter("ss", deviceInfo.screenSize);
      }

      if (deviceInfo.isTestMode()) {
        urlBuilder.uriBuilder.appendQueryParameter("t", "1");
      }
      String requestUrl = new AdRequest(urlBuilder.uriBuilder.build().toString(), (byte) 0).url;
      adService.requestAd(requestUrl, AdsController.this);
    }
  }

}
