// Stand-in for the ad SDK's interstitial listener: the six callbacks that MyRingInfo overrides.
// Only a(ad, error) is ever called, since the stand-in has no ad server.
package com.facebook.ads;

public interface k {
    void a(a_2 ad);

    void a(a_2 ad, c error);

    void b(a_2 ad);

    void c(a_2 ad);

    void d(a_2 ad);

    void e(a_2 ad);
}
