// Stand-in for the ad SDK's ad type: there is no ad server here, so no ad is ever loaded.
package com.facebook.ads;

/**
 * Declares no methods here, unlike the SDK's Ad, which declares destroy.
 */
public interface Ad {
}
