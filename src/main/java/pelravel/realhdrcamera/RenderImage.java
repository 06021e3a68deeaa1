package pelravel.realhdrcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The editor's preview: shows the loaded image filtered by AdvancedHDR, or the original while it
 * is asked for, rotated by a BitmapRotator and fitted into the view by a MatrixTransform.
 */
public class RenderImage extends View
{
    Bitmap original = null;             //The loaded image, mutable
    public Bitmap renderedBitmap = null; //The filtered image, the size of the original
    Bitmap shown = null;                //The one onDraw shows

    //Filters 1 to 4: division (HDR strength), clip (brightness), color (saturation), heavy (contrast)
    private final float[] values = {0.0f, 0.5f, 0.5f, 0.5f, 0.5f};
    private boolean changed = false;

    private BitmapRotator rotator = new BitmapRotator();
    private MatrixTransform transform = new MatrixTransform();
    private final Matrix drawMatrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public RenderImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Takes bmp as the original and renders it. Returns 1, or 0 when the bitmap can't be taken.
     */
    public int setBitmap(Bitmap bmp, int angle)
    {
        if (!BitmapUtils.isMutableValid(bmp))
            return 0;
        Bitmap rendered = BitmapUtils.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        if (rendered == null)
            return 0;
        original = bmp;
        renderedBitmap = rendered;
        rotator.setDisplayOrientation(angle);
        rotator.setBitmap(bmp);
        render();
        shown = renderedBitmap;
        invalidate();
        return 1;
    }

    public void setDisplayAngle(int angle)
    {
        rotator.setRotation(angle);
        invalidate();
    }

    public void setDivision(float value, boolean fadeIn) { setFilterValue(1, value, fadeIn); }
    public void setClip(float value, boolean fadeIn) { setFilterValue(2, value, fadeIn); }
    public void setColor(float value, boolean fadeIn) { setFilterValue(3, value, fadeIn); }
    public void setContrast(float value, boolean fadeIn) { setFilterValue(4, value, fadeIn); }

    //With fadeIn the value waits for the next showFiltered, else the preview is rendered at once
    private void setFilterValue(int filter, float value, boolean fadeIn)
    {
        values[filter] = value;
        changed = true;
        if (!fadeIn)
            showFiltered();
    }

    /**
     * The value of filter 1 to 4, or -1 while no image is held.
     */
    public float getFilterValue(int filter)
    {
        if (!BitmapUtils.isValid(original))
            return -1.0f;
        return values[filter];
    }

    public void showFiltered()
    {
        if (changed)
            render();
        shown = renderedBitmap;
        invalidate();
    }

    public void showOriginal()
    {
        shown = original;
        invalidate();
    }

    public void releaseBitmaps()
    {
        BitmapUtils.recycleBitmap(original);
        BitmapUtils.recycleBitmap(renderedBitmap);
        original = renderedBitmap = shown = null;
        invalidate();
    }

    public void resetView()
    {
        rotator = new BitmapRotator();
        transform = new MatrixTransform();
        invalidate();
    }

    public void destroy()
    {
        releaseBitmaps();
        resetView();
    }

    //Copies the original into renderedBitmap and filters it there
    private void render()
    {
        if (!BitmapUtils.isValid(original) || !BitmapUtils.isValid(renderedBitmap))
            return;
        changed = false;
        new Canvas(renderedBitmap).drawBitmap(original, 0, 0, null);
        AdvancedHDR hdr = new AdvancedHDR();
        if (hdr.init(renderedBitmap.getWidth(), renderedBitmap.getHeight(), 1) != 1)
            return;
        hdr.setContrast(values[4]);
        hdr.setStrength(values[1]);
        hdr.setSaturation(values[3]);
        hdr.setBrightness(values[2]);
        hdr.process(renderedBitmap);
        hdr.finish();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (!BitmapUtils.isValid(shown) || getWidth() == 0 || getHeight() == 0)
            return;

        //The rotated image fitted, centred, in the view
        int rw = rotator.getRotatedWidth();
        int rh = rotator.getRotatedHeight();
        float fit = Math.min(getWidth() / (float) rw, getHeight() / (float) rh);
        int w = Math.round(rw * fit);
        int h = Math.round(rh * fit);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        transform.setCropRegion(left, left + w, top, top + h, rw, rh, w, h, rotator.getMatrix(), null);
        drawMatrix.setValues(transform.computeTransform());
        canvas.drawBitmap(shown, drawMatrix, paint);
    }
}
