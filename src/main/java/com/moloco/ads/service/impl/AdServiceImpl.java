package com.moloco.ads.service.impl;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.moloco.ads.AdsResponse;
import com.moloco.ads.asynctasks.AdvertisingIdTask;
import com.moloco.ads.context.DeviceInfo;
import com.moloco.ads.context.NetworkHolder;
import com.moloco.ads.listeners.InitCallback;
import com.moloco.ads.listeners.ResponseListener;
import com.moloco.ads.model.AdRequest;
import com.moloco.ads.service.AdService;
import com.moloco.ads.url.UrlBuilder;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * AdService over Volley, through the queue that NetworkHolder keeps.
 */
public final class AdServiceImpl implements AdService {
    private static final String AUTH_KEY_HEADER = "X-Auth-Key";

    /**
     * MolocoEntryPoint makes the queue; an app that never made one gets it here on first use.
     */
    private static RequestQueue getRequestQueue() {
        if (NetworkHolder.requestQueue == null) {
            NetworkHolder.requestQueue = Volley.newRequestQueue(DeviceInfo.INSTANCE.context);
        }
        return NetworkHolder.requestQueue;
    }

    @Override
    public void start(Context context, InitCallback callback) {
        new AdvertisingIdTask(context, callback).execute();
    }

    @Override
    public void requestAd(String url, final ResponseListener<AdsResponse> listener) {
        getRequestQueue().add(new Request<AdsResponse>(Request.Method.GET, url, null) {
            @Override
            protected Response<AdsResponse> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(AdsResponse.parse(response.headers, response.data), null);
                } catch (NumberFormatException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(AdsResponse response) {
                listener.handleResponse(response);
            }
        });
    }

    @Override
    public void requestAd(AdRequest request, final ResponseListener<JSONObject> listener) {
        String url = new UrlBuilder("https", "adserver.example", "m/init").uriBuilder.build().toString();
        getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, url, request.toJson(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.handleResponse(response);
                    }
                }, null) {
            @Override
            public Map<String, String> getHeaders() {
                return Collections.singletonMap(AUTH_KEY_HEADER, DeviceInfo.INSTANCE.authKey);
            }
        });
    }
}
