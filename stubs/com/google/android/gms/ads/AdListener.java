// Stand-in for the ad service, which is not rebuilt here. The callbacks under the names that
// MainActionsActivity overrides: a() loaded, a(int) failed to load, b() closed, c() left the
// application, d() opened. The stand-in serves no ad, so it calls none of them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void a(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
