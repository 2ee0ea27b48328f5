package com.moloco.ads.url;

import android.net.Uri;

/**
 * Starts an ad server URL; callers append the query to uriBuilder.
 */
public final class UrlBuilder {
    public final Uri.Builder uriBuilder;

    public UrlBuilder(String scheme, String authority, String path) {
        uriBuilder = new Uri.Builder().scheme(scheme).authority(authority).path(path);
    }
}
