/*
 * Stand-in for the Mobile Ads SDK's InitializationStatus (see com/google/android/gms/ads/MobileAds.java).
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
