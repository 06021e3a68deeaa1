/*
 * Writes a JPEG named name in dir, of the given size, whose left half is dark (40, 50, 60) and
 * right half bright, then stores the given EXIF orientation tag in the file.
 */
package pelravel.realhdrcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

/** Makes the JPEG photos that the tests load: a dark left half beside a bright right half. */
public class TestPhotos {
    public static File jpeg(File dir, String name, int width, int height, int orientation) throws Exception {
        dir.mkdirs();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(220, 200, 160));
        // Clipping to the left half limits the second fill to it; for width 64 that is columns 0
        // to 31.
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.rgb(40, 50, 60));
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return file;
    }
}
