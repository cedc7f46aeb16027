/*
 * Keeps one interstitial ad preloaded for the whole app through a single shared instance. init
 * must run first: it captures the application context, a main-thread handler and a retry task,
 * then starts the Mobile Ads SDK, whose completion callback starts the first load. Each load
 * replaces the previous ad, and the ad's listener drives the cycle: closing an ad loads the next
 * one, and a failed load schedules a retry after ten seconds. showAd displays an ad only when one
 * is ready.
 */
package com.sysato.kpptest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.lang.ref.WeakReference;

// Singleton
class AdmobManager {

    private static final String TAG = "AdmobManager";

    private static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    private static final AdmobManager ourInstance = new AdmobManager();

    public static AdmobManager getInstance() {
        return ourInstance;
    }

    /**
     * mInitializationStarted guards init against repeat calls. mInitialized is set only in the SDK
     * completion callback, and loadAd does nothing until it is true.
     */
    private boolean mInitializationStarted = false;
    private boolean mInitialized = false;
    private WeakReference<Context> mApplicationContext;
    private InterstitialAd mInterstitialAd;
    private Runnable mLoadAdTask;
    private Handler mHandler;
    private boolean mAdIsOnScreen;
    private int mAdOrientation;

    private AdmobManager() { }

    /**
     * Only the first call has any effect; later calls return at once without touching any state.
     */
    void init(Context context) {
        if (mInitializationStarted) {
            return;
        }

        mInitializationStarted = true;
        // Holds the application context rather than the caller's, and holds it weakly, so loadAd
        // returns early if it has been collected.
        mApplicationContext = new WeakReference<>(context.getApplicationContext());
        mHandler = new Handler(Looper.getMainLooper());
        mLoadAdTask = new Runnable() {
            @Override
            public void run() {
                //noinspection Convert2MethodRef
                AdmobManager.this.loadAd();
            }
        };
        mAdOrientation = context.getResources().getConfiguration().orientation;

        MobileAds.initialize(context.getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                mInitialized = true;
                loadAd();
            }
        });
    }

    /**
     * Builds a fresh interstitial and starts loading it, discarding the current one. It returns
     * without doing anything while the context is gone or the SDK has not finished initializing.
     */
    private void loadAd() {
        if (mApplicationContext == null || mApplicationContext.get() == null) {
            return;
        }

        if (!mInitialized) {
            return;
        }

        // Detaching the old listener keeps a discarded ad from firing onAdClosed or
        // onAdFailedToLoad and starting a second load.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdListener(null);
        }

        mInterstitialAd = null;
        // Cancels any pending ten-second retry, so a retry cannot fire after this load has already
        // begun.
        mHandler.removeCallbacks(mLoadAdTask);
        // Records the orientation this ad is requested for; notifyConfigurationChanged compares
        // against it.
        mAdOrientation = mApplicationContext.get().getResources().getConfiguration().orientation;
        mAdIsOnScreen = false;

        mInterstitialAd = new InterstitialAd(mApplicationContext.get());
        mInterstitialAd.setAdUnitId(ADMOB_INTERSTITIAL_UNIT_ID);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                mAdIsOnScreen = true;
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mAdIsOnScreen = false;
                loadAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Retries after 10000 ms through mLoadAdTask, which the next loadAd call removes
                // again.
                mHandler.postDelayed(mLoadAdTask, 10000);
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns true only when a loaded ad was shown. It returns false while the first load is still
     * pending or after a failed load.
     */
    public boolean showAd() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            return true;
        }

        return false;
    }

    /**
     * Relies on init having set the context reference. A rotation while an ad is displayed does
     * not reload; once that ad closes, onAdClosed loads a new one for the current orientation.
     */
    public void notifyConfigurationChanged() {
        int orientation = mApplicationContext.get().getResources().getConfiguration().orientation;

        if (mAdOrientation != orientation && !mAdIsOnScreen) {
            loadAd();
        }
    }
}
