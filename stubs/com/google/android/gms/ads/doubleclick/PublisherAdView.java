// Stand-in for the Mobile Ads SDK's AdX banner view: it loads as the AdMob banner stand-in does.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {
    public PublisherAdView(Context context) {
        super(context);
    }

    /**
     * The sizes are ignored here, unlike the SDK's view.
     */
    public void setAdSizes(AdSize... adSizes) {
    }

    public void loadAd(PublisherAdRequest request) {
        load();
    }
}
