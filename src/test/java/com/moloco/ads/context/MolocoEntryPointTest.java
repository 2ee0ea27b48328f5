package com.moloco.ads.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.SpannedString;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.moloco.ads.TestHost;
import com.moloco.ads.adserver.AdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MolocoEntryPointTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("moloco_data", Context.MODE_PRIVATE);
    // Kept here: the entry point hands its callback on weakly.
    private MolocoEntryPoint entryPoint;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        entryPoint = MolocoEntryPoint.newInstance(app);
    }

    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        return info;
    }

    @Test
    public void initSendsAppListAndKeepsRefreshTime() throws Exception {
        long before = System.currentTimeMillis();
        entryPoint.init("key-1");
        TestHost.awaitRequests(1);
        TestHost.idleUntil(() -> preferences.contains("previous_time"), 10000);

        AdServer.Received request = AdServer.received.get(0);
        assertEquals("POST", request.method);
        assertEquals("/m/init", request.uri.getPath());
        assertEquals("key-1", request.authKey);
        JSONObject body = new JSONObject(request.body);
        assertEquals("[\"com.moloco.ads.example\"]", body.getJSONArray("packageNames").toString());
        assertEquals(DeviceInfo.INSTANCE.getAdvertisingId(), body.getString("advertisingId"));
        assertFalse(body.getBoolean("adTrackingLimited"));
        assertEquals(DeviceInfo.INSTANCE.deviceInfo, body.getString("deviceInfo"));
        assertEquals("MOBILE", body.getString("connectionType"));
        assertFalse(body.getBoolean("isTablet"));
        assertEquals("1.0", body.getString("appVersion"));
        assertEquals("1.0.1", body.getString("sdkVersion"));
        assertEquals("en", body.getString("language"));

        assertEquals(AdServer.INIT_REFRESH_TIME, preferences.getInt("refresh_time", 0));
        assertTrue(preferences.getLong("previous_time", 0) >= before);
    }

    @Test
    public void initRejectsAMissingKey() {
        assertThrows(IllegalArgumentException.class, () -> entryPoint.init(null));
        assertThrows(IllegalArgumentException.class, () -> entryPoint.init(""));
    }

    @Test
    public void withoutPermissionsOrWithLimitedTrackingNothingIsSent() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        entryPoint.init("key-1");
        TestHost.settle();
        assertTrue(AdServer.received.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        DeviceInfo.INSTANCE.setAdvertisingIdInfo(new AdvertisingIdClient.Info("limited-id", true));
        entryPoint.init("key-1");
        TestHost.settle();
        assertTrue(AdServer.received.isEmpty());
    }

    @Test
    public void laterInitSendsOnlyAfterRefreshTimeWhenLauncherAppsChanged() throws Exception {
        long now = System.currentTimeMillis();
        preferences.edit().putLong("previous_time", now).putInt("refresh_time", 60000).putString("md5_value", "old").commit();
        entryPoint.init("key-1");
        preferences.edit().putLong("previous_time", now - 60000)
                .putString("md5_value", MolocoEntryPoint.md5("com.moloco.ads.example")).commit();
        entryPoint.init("key-1");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo("com.example.other"));
        entryPoint.init("key-1");
        TestHost.awaitRequests(1);
        TestHost.settle();

        assertEquals(1, AdServer.received.size());
        assertTrue(AdServer.received.get(0).body.contains("com.example.other"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MolocoEntryPoint.md5(""));
    }

    @Test
    public void deviceInfoSplitsOperatorCodesAndReadsTabletStoresAndStyledLabel() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("310160");
        shadowOf(telephony).setSimOperator("310180");
        DeviceInfo.INSTANCE.initialize(app);
        assertEquals("310", DeviceInfo.INSTANCE.mobileCountryCode);
        assertEquals("160", DeviceInfo.INSTANCE.mobileNetworkCode);

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        DeviceInfo.INSTANCE.context = null;
        DeviceInfo.INSTANCE.initialize(app);
        assertEquals("180", DeviceInfo.INSTANCE.mobileNetworkCode);

        assertFalse(DeviceInfo.INSTANCE.isTablet());
        RuntimeEnvironment.setQualifiers("large");
        assertTrue(DeviceInfo.INSTANCE.isTablet());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details")).addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, resolveInfo("com.android.vending"));
        DeviceInfo.INSTANCE.context = null;
        DeviceInfo.INSTANCE.initialize(app);
        assertEquals("GOOGLE_PLAY", DeviceInfo.INSTANCE.storeNames);

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nonLocalizedLabel = new SpannedString("Styled");
        DeviceInfo.INSTANCE.context = null;
        DeviceInfo.INSTANCE.initialize(app);
        assertEquals("Styled", DeviceInfo.getAppName());
        assertEquals("310", DeviceInfo.INSTANCE.mobileCountryCode);
    }
}
