package com.moloco.ads.listeners;

/**
 * Called once the advertising id fetch that AdService.start runs has finished.
 */
public interface InitCallback {
    void onInitComplete();
}
