package com.moloco.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.moloco.ads.adserver.AdServer;
import com.moloco.ads.context.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    private static WebView awaitBanner(AdsView view) throws InterruptedException {
        WebView webView = (WebView) view.getChildAt(0);
        TestHost.idleUntil(() -> shadowOf(webView).getLastLoadData() != null, 10000);
        return webView;
    }

    private static String shownHtml(WebView webView) {
        ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
        assertEquals("base64", loaded.encoding);
        return new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private AdsView loadFromCode(String adUnitId) throws InterruptedException {
        AdsView view = new AdsView(app);
        view.setAdUnitId(adUnitId);
        view.loadAd();
        TestHost.awaitRequests(1);
        return view;
    }

    private static Uri lastRequest() {
        return AdServer.received.get(AdServer.received.size() - 1).uri;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void layoutBannerShowsServedAdAtItsSize() throws Exception {
        AdsView view = (AdsView) LayoutInflater.from(app).inflate(com.moloco.ads.example.R.layout.example_activity, null);
        view.loadAd();
        WebView webView = awaitBanner(view);

        Uri uri = lastRequest();
        assertEquals("/m/ad", uri.getPath());
        assertTrue(uri.getQueryParameterNames().containsAll(Arrays.asList(
                "id", "av", "a", "dn", "idfa", "z", "o", "sc_a", "mr", "mcc", "mnc", "iso", "cn", "ct", "ss")));
        assertEquals("example-banner", uri.getQueryParameter("id"));
        assertEquals("Example", uri.getQueryParameter("a"));
        assertEquals("2.0", uri.getQueryParameter("sc_a"));
        String idfa = DeviceInfo.INSTANCE.getAdvertisingId();
        assertEquals(idfa, uri.getQueryParameter("idfa"));
        String html = shownHtml(webView);
        assertTrue(html, html.contains("example-banner") && html.contains(idfa));

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(640, params.width);
        assertEquals(100, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
    }

    @Test
    public void viewMadeInCodeLoadsItsAdUnit() throws Exception {
        AdsView view = new AdsView(app);
        view.setAdUnitId("code-banner");
        view.loadAd();
        WebView webView = awaitBanner(view);
        assertEquals("code-banner", lastRequest().getQueryParameter("id"));
        assertTrue(shownHtml(webView).contains("code-banner"));
    }

    @Test
    public void refreshWaitsSixtySecondsThenTheServedTimeAndForceReloadKeepsOnePending() throws Exception {
        AdsView view = loadFromCode("refresh");
        awaitBanner(view);
        looper.idleFor(Duration.ofSeconds(59));
        TestHost.settle();
        assertEquals(1, AdServer.received.size());
        looper.idleFor(Duration.ofSeconds(1));
        TestHost.awaitRequests(2);
        assertEquals(2, AdServer.received.size());
        // The reply's 30 seconds apply from the second load on.
        looper.idleFor(Duration.ofSeconds(30));
        TestHost.awaitRequests(3);
        assertEquals(3, AdServer.received.size());

        view.forceReload();
        TestHost.awaitRequests(4);
        looper.idleFor(Duration.ofSeconds(30));
        TestHost.awaitRequests(5);
        TestHost.settle();
        assertEquals(5, AdServer.received.size());
    }

    @Test
    public void screenOffPausesUnlockResumesAndDestroyStops() throws Exception {
        AdsView view = loadFromCode("screen");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        looper.idleFor(Duration.ofSeconds(120));
        TestHost.settle();
        assertEquals(1, AdServer.received.size());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        looper.idleFor(Duration.ofSeconds(30));
        TestHost.awaitRequests(2);
        assertEquals(2, AdServer.received.size());

        view.destroy();
        looper.idleFor(Duration.ofSeconds(120));
        TestHost.settle();
        assertEquals(2, AdServer.received.size());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void withoutNetworkNothingIsRequestedOrQueued() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AdsView view = new AdsView(app);
        view.setAdUnitId("offline");
        view.loadAd();
        looper.idleFor(Duration.ofSeconds(120));
        TestHost.settle();
        assertTrue(AdServer.received.isEmpty());
    }

    private static Map<String, String> adHeaders(String width) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Width", width);
        headers.put("X-Height", "50");
        headers.put("X-ResponseTime", "0");
        headers.put("X-RefreshTime", "30");
        return headers;
    }

    @Test
    public void refreshTimeIsMillisecondsWithATenSecondFloorAndSizeIsRequired() {
        Map<String, String> headers = adHeaders("320");
        assertEquals(30000, (int) AdsResponse.parse(headers, new byte[0]).refreshTime);
        headers.put("X-RefreshTime", "5");
        assertEquals(10000, (int) AdsResponse.parse(headers, new byte[0]).refreshTime);
        headers.remove("X-Height");
        try {
            AdsResponse.parse(headers, new byte[0]);
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void markupWithHashAndPercentShowsWholeAndZeroSizeFallsBackToDefaultParams() {
        Map<String, String> headers = adHeaders("0");
        AdsController controller = new AdsController(app, new AdsView(app));
        String markup = "<p style=\"color:#ff0000\">50% off</p>";
        controller.handleResponse(AdsResponse.parse(headers, markup.getBytes(StandardCharsets.UTF_8)));
        looper.idle();
        assertSame(LayoutDefaults.DEFAULT_PARAMS, controller.webView.getLayoutParams());
        assertEquals(markup, shownHtml(controller.webView));
    }

    @Test
    public void urlLeavesOutOptionalParametersByDefault() throws Exception {
        loadFromCode("plain");
        Uri uri = lastRequest();
        assertEquals("p", uri.getQueryParameter("o"));
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        assertEquals(width + "x" + height, uri.getQueryParameter("ss"));
        for (String name : Arrays.asList("es", "t", "ll", "lla")) {
            assertNull(name, uri.getQueryParameter(name));
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void urlCarriesLandscapeStorageTestModeAndLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        DeviceInfo.INSTANCE.initialize(app);
        looper.idle();
        Location location = new Location("gps");
        location.setLatitude(37.5);
        location.setLongitude(127.25);
        location.setAccuracy(12f);
        DeviceInfo.INSTANCE.location = location;
        DeviceInfo.INSTANCE.screenSize = "";

        loadFromCode("options");
        Uri uri = lastRequest();
        assertEquals("l", uri.getQueryParameter("o"));
        assertEquals("1", uri.getQueryParameter("es"));
        assertEquals("1", uri.getQueryParameter("t"));
        assertEquals("37.5,127.25", uri.getQueryParameter("ll"));
        assertEquals("12.0", uri.getQueryParameter("lla"));
        assertFalse(uri.getQueryParameterNames().contains("ss"));
    }
}
