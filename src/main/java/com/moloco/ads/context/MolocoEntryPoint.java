package com.moloco.ads.context;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.moloco.ads.listeners.InitCallback;
import com.moloco.ads.listeners.ResponseListener;
import com.moloco.ads.model.AdRequest;
import com.moloco.ads.model.AdRequestBuilder;
import com.moloco.ads.service.AdService;
import com.moloco.ads.service.impl.AdServiceImpl;
import com.moloco.ads.toolbox.BitmapCache;
import com.moloco.ads.utils.AppUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK entry point
 */
public class MolocoEntryPoint implements ResponseListener<JSONObject> {
    private static final String SHARED_DATA_KEY = "moloco_data";
    private static final String MD_5_VALUE = "md5_value";
    private static final String PREVIOUS_TIME = "previous_time";
    private static final String REFRESH_TIME = "refresh_time";

    /**
     * One hour in milliseconds (3,600,000). Used until a server response has stored its own
     * interval.
     */
    private static final int DEFAULT_REFRESH_TIME = 3600 * 1000;

    private final InitCallback googleServiceListener;
    private final AdService adsService;
    private final Context context;

    public MolocoEntryPoint(Context context) {
        this.context = context;

        // These are static holders, so each new instance replaces the queue and loader for the
        // whole process.
        NetworkHolder.requestQueue = Volley.newRequestQueue(context);
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memoryClass = am.getMemoryClass();
        // memoryClass is the per-app heap in megabytes, and the cache gets an eighth of it in
        // bytes. For example, memoryClass 64 gives 1,048,576 * 64 / 8 = 8,388,608.
        final int cacheSize = 1024 * 1024 * memoryClass / 8;
        NetworkHolder.imageLoader = new ImageLoader(NetworkHolder.requestQueue, new BitmapCache(cacheSize));

        this.adsService = new AdServiceImpl();
        this.googleServiceListener = new AdRequestSender(context, adsService);
    }

    /**
     * Returns one entry per launcher activity, so a package with several launcher activities
     * appears more than once. The returned order decides the concatenated string and therefore the
     * hash.
     */
    private List<ResolveInfo> getResolveInfos() {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return packageManager.queryIntentActivities(intent, 0);
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(SHARED_DATA_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Returns true on the first run (no PREVIOUS_TIME), or when the refresh interval has elapsed
     * and the launcher package set hashes differently. Every true result stores the new hash.
     * PREVIOUS_TIME is written only by handleResponse, so until a response arrives every call
     * counts as a first run.
     */
    private boolean isValidStatus() {
        SharedPreferences sharedPreferences = getSharedPreferences();

        long previousTime = sharedPreferences.getLong(PREVIOUS_TIME, 0);

        if (previousTime == 0) {
            String hashValue = makeHashValue();
            writeHashValue(sharedPreferences, hashValue);
            return true;
        } else {
            int refreshTime = sharedPreferences.getInt(REFRESH_TIME, DEFAULT_REFRESH_TIME);
            // For example, previousTime 1,000,000 plus 3,600,000 makes the check eligible from
            // 4,600,000 ms on.
            long currentPeriod = previousTime + refreshTime;

            if (System.currentTimeMillis() >= currentPeriod) {
                List<ResolveInfo> resolveInfoList = getResolveInfos();
                StringBuilder nameBuilder = new StringBuilder();
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    nameBuilder.append(resolveInfo.activityInfo.packageName);
                }

                String hashValue = md5(nameBuilder.toString());
                String previousHashValue = sharedPreferences.getString(MD_5_VALUE, "");

                boolean isEqualValue = hashValue.equals(previousHashValue);

                // An unchanged app set returns false even after the interval has passed, and the
                // old timestamp stays in place.
                if (!isEqualValue) {
                    writeHashValue(sharedPreferences, hashValue);
                    return true;
                }
            }
        }

        return false;
    }

    private String makeHashValue() {
        List<ResolveInfo> resolveInfoList = getResolveInfos();
        StringBuilder nameBuilder = new StringBuilder();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            nameBuilder.append(resolveInfo.activityInfo.packageName);
        }
        return md5(nameBuilder.toString());
    }

    /**
     * Produces lowercase hex of the digest over the platform default charset bytes, two characters
     * per byte. A byte 0x0A gives "a", padded to "0a", so a digest is always 32 characters.
     * Returns "" only if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {

        }
        return "";
    }

    public static MolocoEntryPoint newInstance(Context context) {
        return new MolocoEntryPoint(context);
    }

    private void writeHashValue(SharedPreferences sharedPreferences, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MD_5_VALUE, value);
        editor.apply();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void handleResponse(JSONObject jsonObject) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();

        try {
            editor.putInt(REFRESH_TIME, jsonObject.getInt("ct"));
        } catch (JSONException e) {
            return;
        } finally {
            editor.putLong(PREVIOUS_TIME, System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * DeviceInfo is initialized before the gate so AdRequestSender can read its fields. Because of
     * short-circuiting, isValidStatus, and the hash write it may cause, runs only when permissions
     * are granted.
     */
    public void init(String authKey) {
        if (authKey == null || authKey.isEmpty()) {
            throw new IllegalArgumentException("authKey must not be null");
        }

        DeviceInfo deviceInfo = DeviceInfo.INSTANCE;
        deviceInfo.initialize(context);
        deviceInfo.authKey = authKey;

        if (AppUtils.hasPermissions(context) && isValidStatus()) {
            adsService.start(context, googleServiceListener);
        }
    }

    /**
     * This is the callback given to AdService.start. It builds and sends one ad request from the
     * DeviceInfo state.
     */
    private final class AdRequestSender implements InitCallback {
        private final Context context;
        private final AdService adService;

        public AdRequestSender(Context context, AdService adService) {
            this.context = context;
            this.adService = adService;
        }

        @Override
        public final void onInitComplete() {
            DeviceInfo deviceInfo = DeviceInfo.INSTANCE;

            Boolean isLimited = deviceInfo.isAdTrackingLimited();
            String advertisingId = deviceInfo.getAdvertisingId();

            // Sends only when an id exists and the user has not limited ad tracking. A null flag
            // counts as not limited.
            if (!(isLimited != null && isLimited) && advertisingId != null) {
                AdRequestBuilder builder = new AdRequestBuilder();

                builder.packageName = context.getPackageName();
                builder.advertisingId = advertisingId;

                builder.adTrackingLimited = isLimited;
                builder.deviceInfo = deviceInfo.deviceInfo;
                builder.mobileCountryCode = deviceInfo.mobileCountryCode;
                builder.mobileNetworkCode = deviceInfo.mobileNetworkCode;
                builder.networkCountryIso = deviceInfo.networkCountryIso;
                builder.networkOperatorName = deviceInfo.networkOperatorName;
                builder.connectionType = AppUtils.getConnectionType(context).toString();
                builder.isTablet = deviceInfo.isTablet();
                builder.appVersion = deviceInfo.appVersion;
                builder.sdkVersion = DeviceInfo.getSdkVersion();
                builder.language = Locale.getDefault().getLanguage();

                List<ResolveInfo> resolveInfoList = getResolveInfos();

                for (ResolveInfo resolveInfo : resolveInfoList) {
                    final String packageName = resolveInfo.activityInfo.packageName;
                    builder.packageNames.add(packageName);
                }

                AdRequest request = new AdRequest(builder.packageName, builder.packageNames, builder.advertisingId,
                        builder.adTrackingLimited, builder.deviceInfo, builder.mobileCountryCode,
                        builder.mobileNetworkCode, builder.networkCountryIso, builder.networkOperatorName,
                        builder.connectionType, builder.isTablet, builder.appVersion, builder.sdkVersion,
                        builder.language);

                // The outer instance receives the response, and its handleResponse stamps
                // PREVIOUS_TIME.
                adService.requestAd(request, MolocoEntryPoint.this);
            }
        }
    }
}
