/*
 * Runs the native HDR filter on small solid and split bitmaps and checks the rules it keeps. Zero
 * strength leaves a flat image unchanged, full strength lifts a dark half lying beside a bright
 * one while keeping its alpha, zero saturation turns a colour grey, and init refuses an empty
 * size.
 */
package pelravel.realhdrcamera;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvancedHDRTest {
    private static Bitmap filter(Bitmap bmp, float strength, float saturation) {
        // The native library has to be loaded before process reaches nativeProcess.
        System.loadLibrary("IP3");
        AdvancedHDR hdr = new AdvancedHDR();
        assertEquals(1, hdr.init(bmp.getWidth(), bmp.getHeight(), 1));
        hdr.setStrength(strength);
        hdr.setSaturation(saturation);
        hdr.process(bmp);
        hdr.finish();
        return bmp;
    }

    @Test
    public void filterRules() {
        Bitmap flat = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(90, 120, 150));
        filter(flat, 0f, 0.5f);
        // Samples the diagonal every 7 pixels: (0,0), (7,7) up to (28,28).
        for (int x = 0; x < 32; x += 7)
            assertEquals(Color.rgb(90, 120, 150), flat.getPixel(x, x));

        Bitmap halves = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.rgb(230, 230, 230));
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
                halves.setPixel(x, y, Color.argb(128, 30, 30, 30));
        filter(halves, 1f, 0.5f);
        // The left half starts at red 30; with the bright half beside it, strength 1 must lift it
        // above 90.
        assertTrue(Color.red(halves.getPixel(4, 16)) > 90);
        assertEquals(128, Color.alpha(halves.getPixel(4, 16)));

        Bitmap colour = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        colour.eraseColor(Color.rgb(200, 40, 90));
        int grey = filter(colour, 0.5f, 0f).getPixel(3, 3);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));

        assertEquals(0, new AdvancedHDR().init(0, 32, 1));
    }
}
