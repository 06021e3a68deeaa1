// Stand-in for the ad service, which is not rebuilt here: a banner view that a load never fills,
// so the editor keeps it hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad is served, so nothing is shown. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }

    public void setAdListener(AdListener listener) {
    }
}
