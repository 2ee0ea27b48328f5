package com.moloco.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.moloco.ads.adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Runs the example app under Robolectric, the host, against the stand-in ad server, and prints
 * what its banner shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        AdServer.start();
        // The installer's part: a device grants these normal permissions at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        WebView webView = (WebView) activity.adsView.getChildAt(0);
        long deadline = System.currentTimeMillis() + 20000;
        // Waits for the banner and for the entry point's request to arrive.
        while ((shadowOf(webView).getLastLoadData() == null || AdServer.received.size() < 2)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShadowWebView.LoadData banner = shadowOf(webView).getLastLoadData();
        System.out.println("banner: " + (banner == null ? "nothing loaded"
                : new String(Base64.decode(banner.data, Base64.DEFAULT), StandardCharsets.UTF_8)));
    }
}
