package com.moloco.ads.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of an AdRequest, filled one by one.
 */
public final class AdRequestBuilder {
    public String packageName;
    public final List<String> packageNames = new ArrayList<>();
    public String advertisingId;
    public Boolean adTrackingLimited;
    public String deviceInfo;
    public String mobileCountryCode;
    public String mobileNetworkCode;
    public String networkCountryIso;
    public String networkOperatorName;
    public String connectionType;
    public boolean isTablet;
    public String appVersion;
    public String sdkVersion;
    public String language;
}
