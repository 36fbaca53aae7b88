// Stand-in for the ad SDK's interstitial ad. There is no ad server here: asking for an ad answers
// through the listener's error callback, nothing is ever loaded and showing shows nothing.
package com.facebook.ads;

import android.content.Context;

public class h implements a_2 {
    private final String placementId;
    private k listener;

    public h(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void a(k listener) {
        this.listener = listener;
    }

    public void a() {
        if (listener != null) {
            listener.a(this, new c(-1, "No ad server for placement " + placementId));
        }
    }

    public boolean b() {
        return false;
    }

    public void c() {
    }
}
