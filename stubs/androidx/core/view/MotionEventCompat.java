// Stand-in for androidx core's MotionEventCompat, which is not served as a jar here: only the member
// that RealHdrCameraView calls, handed on to the framework's MotionEvent.
package androidx.core.view;

import android.view.MotionEvent;

public final class MotionEventCompat {
    private MotionEventCompat() {
    }

    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
