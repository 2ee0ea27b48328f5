package com.moloco.ads.service;

import android.content.Context;

import com.moloco.ads.AdsResponse;
import com.moloco.ads.listeners.InitCallback;
import com.moloco.ads.listeners.ResponseListener;
import com.moloco.ads.model.AdRequest;

import org.json.JSONObject;

/**
 * Talks to the ad server.
 */
public interface AdService {
    /**
     * Fetches the advertising id, then calls the callback.
     */
    void start(Context context, InitCallback callback);

    /**
     * Requests a banner; the listener gets an AdsResponse.
     */
    void requestAd(String url, ResponseListener<AdsResponse> listener);

    /**
     * Sends the app-list request; the listener gets the JSON reply.
     */
    void requestAd(AdRequest request, ResponseListener<JSONObject> listener);
}
