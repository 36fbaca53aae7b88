// Stand-in for the ad SDK's interstitial ad. There is no ad server here: asking for an ad answers
// through the listener's error callback, nothing is ever loaded and showing shows nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Calls onError at once, on the caller's thread, with code -1; the SDK answers later, after a
     * network request.
     */
    public void loadAd() {
        if (listener != null) {
            listener.onError(this, new AdError(-1, "No ad server for placement " + placementId));
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
