package com.moloco.ads.http;

/**
 * The headers of an ad reply.
 */
public enum ResponseHeader {
    X_AdType("X-AdType"),
    X_Height("X-Height"),
    X_Width("X-Width"),
    X_RefreshTime("X-RefreshTime"),
    X_ResponseTime("X-ResponseTime"),
    X_ClickThrough("X-ClickThrough");

    public final String headerName;

    ResponseHeader(String headerName) {
        this.headerName = headerName;
    }
}
