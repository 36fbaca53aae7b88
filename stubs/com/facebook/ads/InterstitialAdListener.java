// Stand-in for the ad SDK's interstitial listener: the six callbacks that MyRingInfo overrides.
// Only onError is ever called, since the stand-in has no ad server.
package com.facebook.ads;

/**
 * Unlike the SDK's, this extends no AdListener.
 */
public interface InterstitialAdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError error);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
