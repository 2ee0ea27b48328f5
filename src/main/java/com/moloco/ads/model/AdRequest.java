package com.moloco.ads.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The app-list request that MolocoEntryPoint sends once the advertising id is known.
 */
public final class AdRequest {
    private final String packageName;
    private final List<String> packageNames;
    private final String advertisingId;
    private final Boolean adTrackingLimited;
    private final String deviceInfo;
    private final String mobileCountryCode;
    private final String mobileNetworkCode;
    private final String networkCountryIso;
    private final String networkOperatorName;
    private final String connectionType;
    private final boolean isTablet;
    private final String appVersion;
    private final String sdkVersion;
    private final String language;

    public AdRequest(String packageName, List<String> packageNames, String advertisingId,
                     Boolean adTrackingLimited, String deviceInfo, String mobileCountryCode,
                     String mobileNetworkCode, String networkCountryIso, String networkOperatorName,
                     String connectionType, boolean isTablet, String appVersion, String sdkVersion,
                     String language) {
        this.packageName = packageName;
        this.packageNames = packageNames;
        this.advertisingId = advertisingId;
        this.adTrackingLimited = adTrackingLimited;
        this.deviceInfo = deviceInfo;
        this.mobileCountryCode = mobileCountryCode;
        this.mobileNetworkCode = mobileNetworkCode;
        this.networkCountryIso = networkCountryIso;
        this.networkOperatorName = networkOperatorName;
        this.connectionType = connectionType;
        this.isTablet = isTablet;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.language = language;
    }

    /**
     * A null field is left out of the object.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", packageName);
            json.put("packageNames", new JSONArray(packageNames));
            json.put("advertisingId", advertisingId);
            json.put("adTrackingLimited", adTrackingLimited);
            json.put("deviceInfo", deviceInfo);
            json.put("mobileCountryCode", mobileCountryCode);
            json.put("mobileNetworkCode", mobileNetworkCode);
            json.put("networkCountryIso", networkCountryIso);
            json.put("networkOperatorName", networkOperatorName);
            json.put("connectionType", connectionType);
            json.put("isTablet", isTablet);
            json.put("appVersion", appVersion);
            json.put("sdkVersion", sdkVersion);
            json.put("language", language);
        } catch (JSONException e) {
            // Thrown only for a non-finite number, which no field holds.
        }
        return json;
    }
}
