// Stand-in for the ad service, which is not rebuilt here: the callbacks that MainActionsActivity
// overrides. The stand-in serves no ad, so it calls none of them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }
}
