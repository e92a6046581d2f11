// Stand-in for the Mobile Ads SDK, which no registry reached here serves: the ad network is not
// rebuilt. An ad's listener; the stand-in ads only report loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
