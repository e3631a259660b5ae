/*
 * Stores the context and API key given at construction and passes both to FlurryAds.e each time
 * a() is called.
 */
package com.flurry.android;

import android.content.Context;

final class FlurryAdsAction extends bk {
    private Context context;
    private String apiKey;

    FlurryAdsAction(FlurryAds ads, Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    @Override
    public final void a() {
        FlurryAds.e(context, apiKey);
    }
}
