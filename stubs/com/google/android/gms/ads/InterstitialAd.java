// Stand-in for the Mobile Ads SDK's page ad: the ad network is not rebuilt. loadAd marks the ad
// loaded and reports it to the listener later on the main thread; show logs the unit id it shows
// and uses the ad up.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        load();
    }

    protected void load() {
        // Set at once, so isLoaded is true even before onAdLoaded runs, while in the SDK it turns
        // true only when an ad arrives.
        loaded = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.w(getClass().getSimpleName(), "no ad loaded to show");
            return;
        }
        loaded = false;
        Log.i(getClass().getSimpleName(), "show " + adUnitId);
    }
}
