package com.moloco.ads.example;

import android.app.Activity;
import android.os.Bundle;

import com.moloco.ads.AdsView;
import com.moloco.ads.context.MolocoEntryPoint;

/**
 * An example host app: a banner in its layout, and the entry point called once at start.
 */
public class ExampleActivity extends Activity {
    static final String KEY = "example-key";

    // The entry point hands its callback on weakly, so the app keeps it while it waits.
    MolocoEntryPoint entryPoint;
    AdsView adsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
        entryPoint = MolocoEntryPoint.newInstance(this);
        entryPoint.init(KEY);
        adsView = (AdsView) findViewById(R.id.ads_view);
        adsView.loadAd();
    }

    @Override
    protected void onDestroy() {
        adsView.destroy();
        super.onDestroy();
    }
}
