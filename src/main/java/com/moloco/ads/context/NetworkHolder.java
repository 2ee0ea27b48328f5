package com.moloco.ads.context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * The process-wide Volley queue and image loader.
 */
public final class NetworkHolder {
    public static RequestQueue requestQueue;
    public static ImageLoader imageLoader;

    private NetworkHolder() {
    }
}
