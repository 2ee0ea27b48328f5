package com.moloco.ads.listeners;

/**
 * Receives a reply from the ad server on the main thread.
 */
public interface ResponseListener<T> {
    void handleResponse(T response);
}
