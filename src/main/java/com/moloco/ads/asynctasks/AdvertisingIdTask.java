package com.moloco.ads.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.moloco.ads.context.DeviceInfo;
import com.moloco.ads.listeners.InitCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Task for AdId
 */
public final class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {
    /**
     * Weak references let a task that outlives its caller avoid keeping the Context or callback
     * alive, so either may read as null later.
     */
    private final WeakReference<InitCallback> listenerRef;
    private final WeakReference<Context> contextRef;

    public AdvertisingIdTask(Context context, InitCallback listener) {
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Runs on the background thread. It fetches only while DeviceInfo holds no id, so the first
     * stored info is kept. Any failure leaves it unset, and getAdvertisingId and
     * isAdTrackingLimited keep returning null.
     */
    private Void fetchAdvertisingId() {
        Context context = contextRef.get();
        final DeviceInfo deviceInfo = DeviceInfo.INSTANCE;

        // Fetch the advertising id through Google Play Services
        if (deviceInfo.getAdvertisingId() == null) {
            if (context != null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                AdvertisingIdClient.Info adInfo = null;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (IOException | GooglePlayServicesNotAvailableException
                        | GooglePlayServicesRepairableException e) {
                    // A failed fetch leaves the id unset.
                }

                if (adInfo != null) {
                    deviceInfo.setAdvertisingIdInfo(adInfo);
                }
            }
        }

        return null;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        return fetchAdvertisingId();
    }

    @Override
    protected final void onPostExecute(Void aVoid) {
        // Runs on the main thread and fires even when the fetch failed. It is skipped only if the
        // callback was already collected.
        final InitCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onInitComplete();
        }
    }
}
