/*
 * Stand-in for the Mobile Ads SDK's AdListener (see MobileAds.java).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() { }

    public void onAdClosed() { }

    public void onAdFailedToLoad(int errorCode) { }
}
