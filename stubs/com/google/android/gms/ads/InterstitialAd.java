// Stand-in for the ad service, which is not rebuilt here: an interstitial that is never loaded,
// so a() answers false and leaving the editor goes straight to finish().
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Loads an ad: none is served. */
    public void a(AdRequest request) {
    }

    public void a(AdListener listener) {
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void b() {
    }
}
