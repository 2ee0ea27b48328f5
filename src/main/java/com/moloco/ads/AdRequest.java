package com.moloco.ads;

/**
 * A banner request to the ad server.
 */
final class AdRequest {
    final String url;

    AdRequest(String url, byte type) {
        this.url = url;
    }
}
