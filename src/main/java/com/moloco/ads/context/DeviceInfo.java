package com.moloco.ads.context;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Singleton class for Device Information
 */
public enum DeviceInfo {
    /**
     * Enum singleton, so every field is shared process-wide and filled once by initialize.
     */
    INSTANCE;
    public Context context;
    public String authKey;

    // screen width in pixels
    private int screenWidth;

    // screen height in pixels
    private int screenHeight;

    // screen size in pixels, WIDTHxHEIGHT
    public String screenSize;

    // Package Name
    private String packageName;

    // Application version
    public String appVersion;

    // Application name
    private String appLabel;

    // Info about the device: manufacturer, model, product and OS release
    public String deviceInfo;

    // mobile country code
    public String mobileCountryCode;

    // mobile network code
    public String mobileNetworkCode;

    // network country iso
    public String networkCountryIso;

    // Network operator such as Verizon, Orange, NTT Docomo, O2, Airtel, Vivo, etc...
    public String networkOperatorName;

    // Android ID
    private String androidId;

    // User Agent
    public String userAgent;

    // Store Names (comma separated, GOOGLE_PLAY, AMAZON)
    public String storeNames;

    // AdvertisingId Info
    private AdvertisingIdClient.Info advertisingIdInfo;

    // Network Operator ex. 310160
    private String networkOperator;

    // SIM network operator for CDMA Phones. ex. 310180
    private String simOperator;

    // SIM operator name
    private String simOperatorName;

    // SIM network country iso.
    private String simCountryIso;

    public Location location;
    private GoogleApiClient apiClient;

    /**
     * UNKNOWN has a null package name and is left out of allStores. This keeps fromPackageName
     * from calling equals on null.
     */
    enum StoreType {
        UNKNOWN(null, null),
        GOOGLE_PLAY("com.android.vending", Uri.parse("market://details")),
        AMAZON("com.amazon.venezia", Uri.parse("amzn://apps/android"));

        private final String packageName;
        private final Uri marketUri;

        StoreType(String packageName, Uri marketUri) {
            this.packageName = packageName;
            this.marketUri = marketUri;
        }

        private static final List<StoreType> allStores =
                Collections.unmodifiableList(Arrays.asList(GOOGLE_PLAY, AMAZON));

        /**
         * Both a null name and an unmatched name give UNKNOWN.
         */
        public static StoreType fromPackageName(String packageName) {
            if (packageName != null) {
                for (StoreType storeType : allStores) {
                    if (storeType.packageName.equals(packageName)) {
                        return storeType;
                    }
                }
                return UNKNOWN;
            } else {
                return UNKNOWN;
            }
        }

        public static List<StoreType> getAll() {
            return allStores;
        }
    }

    /**
     * Returns app version.
     */
    private static String getAppVersion(Context context) {
        String appVersion = null;

        // Any failure, including a missing package, leaves the version null.
        try {
            String packageName = context.getPackageName();
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {

        }

        return appVersion;
    }

    /**
     * Returns the host app's label, or null before initialize or when the lookup failed.
     */
    public static String getAppName() {
        return INSTANCE.appLabel;
    }

    /**
     * Returns true when the host app is debuggable.
     */
    public final boolean isTestMode() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getSdkVersion() {
        // Fixed value sent as sdkVersion in ad requests.
        return "1.0.1";
    }

    /**
     * Loading Store Names
     */
    private void loadStoreNames() {
        // Every activity resolving a store URI adds an entry, so duplicates occur and other
        // handlers add UNKNOWN, as in "GOOGLE_PLAY,UNKNOWN". With no match the result is an empty
        // string.
        final List<String> installedStores = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();

        for (StoreType storeType : StoreType.getAll()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(storeType.marketUri);

            for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
                installedStores.add(StoreType.fromPackageName(resolveInfo.activityInfo.packageName).name());
            }
        }

        // 설치된 StoreProcess 의 이름을 String 으로 저장.
        storeNames = TextUtils.join(",", installedStores);
    }

    /**
     * 위치 조회용 GoogleApiClient 최초 생성.
     */
    private synchronized void initLocationClient() {
        // Synchronized and null-checked so only one client is ever built, even if calls race.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public final void onConnected(Bundle bundle) {
                            // Filled asynchronously after connect. It stays null until then, and
                            // stays null if no last location is known.
                            location = LocationServices.FusedLocationApi.
                                    getLastLocation(apiClient);
                        }

                        @Override
                        public final void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public final void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    })
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Returns Advertising Id.
     */
    public final synchronized String getAdvertisingId() {
        // Shares the instance lock with setAdvertisingIdInfo. Returns null until info is set.
        return (advertisingIdInfo == null) ? null : advertisingIdInfo.getId();
    }

    /**
     * Method for initializing DeviceInfo
     *
     * @param context set Context
     */
    public final void initialize(Context context) {
        // Only the first call does any work, and later Contexts are ignored, so the first Context
        // is kept for the life of the process. It constructs a WebView, so it must run on a thread
        // where a WebView can be created.
        if (this.context == null) {
            this.context = context;

            // 0. Screen Size
            WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            screenSize = screenWidth + "x" + screenHeight;

            // 1. App Version
            appVersion = getAppVersion(this.context);

            // 2. Package Name, AppName
            PackageManager manager = this.context.getPackageManager();

            packageName = this.context.getPackageName();
            ApplicationInfo info = null;

            try {
                info = manager.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException ignored) {
            }

            // If the package lookup fails, appLabel stays null.
            if (info != null) {
                appLabel = manager.getApplicationLabel(info).toString();
            }

            // 4. Telephony
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

            // Network Operator
            String networkOperator = telephonyManager.getNetworkOperator();

            this.networkOperator = telephonyManager.getNetworkOperator();

            // On a CDMA phone with a ready SIM, the SIM operator replaces the local value used for
            // the MCC/MNC split. this.networkOperator still holds the network value.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    networkOperator = telephonyManager.getSimOperator();

                    simOperator = telephonyManager.getSimOperator();
                }
            }

            if (networkOperator != null) {
                // The first three characters are the MCC and the rest the MNC, so "310160" gives
                // "310" and "160". A shorter string yields whatever characters exist and an empty
                // MNC.
                mobileCountryCode = networkOperator.substring(0, Math.min(3, networkOperator.length()));
                mobileNetworkCode = networkOperator.substring(Math.min(3, networkOperator.length()));
            }

            networkCountryIso = telephonyManager.getNetworkCountryIso();

            simCountryIso = telephonyManager.getSimCountryIso();
            try {
                networkOperatorName = telephonyManager.getNetworkOperatorName();

                // Read only when the SIM is ready; otherwise it keeps its earlier value.
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    simOperatorName = telephonyManager.getSimOperatorName();
                }
            } catch (SecurityException e) {
                // A SecurityException from either read clears both names.
                networkOperatorName = simOperatorName = null;
            }

            // 5. Android Id
            //noinspection deprecation
            androidId = Settings.Secure.getString(this.context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // 6. User Agent
            userAgent = new WebView(this.context).getSettings().getUserAgentString();

            // 7. Device Info
            List<String> infoList = Arrays.asList(
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.PRODUCT,
                    Build.VERSION.RELEASE
            );
            // Comma-joined manufacturer, model, product and OS release. A null entry appears as
            // "null".
            deviceInfo = TextUtils.join(",", infoList);

            // 8. Location
            initLocationClient();

            // connect returns at once; location arrives later through onConnected.
            if (apiClient != null && !apiClient.isConnected()) {
                apiClient.connect();
            }

            // 9. Store Names
            loadStoreNames();
        }
    }

    /**
     * AdvertisingId Info
     *
     * @param advertisingIdInfo set advertising Id Info
     */
    public final synchronized void setAdvertisingIdInfo(AdvertisingIdClient.Info advertisingIdInfo) {
        this.advertisingIdInfo = advertisingIdInfo;
    }

    /**
     * Returns whether the user enabled limit ad tracking.
     *
     * @return true if limit ad tracking is enabled, or null if no advertising id info is set
     */
    public final synchronized Boolean isAdTrackingLimited() {
        // Null means no info is set, not that tracking is allowed.
        return (advertisingIdInfo == null) ? null : advertisingIdInfo.isLimitAdTrackingEnabled();
    }

    /**
     * Returns {@code true} if the current device is a tablet
     * by measuring its screen layout.
     *
     * @return returns whether current device is tablet
     */
    public final boolean isTablet() {
        final Configuration configuration = context.getResources().getConfiguration();
        final int mask = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // The screen-size constants rise with size, so both large and xlarge layouts count as
        // tablets.
        return mask >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
