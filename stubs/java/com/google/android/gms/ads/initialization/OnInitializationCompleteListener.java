/*
 * Stand-in for the Mobile Ads SDK's OnInitializationCompleteListener (see com/google/android/gms/ads/MobileAds.java).
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
