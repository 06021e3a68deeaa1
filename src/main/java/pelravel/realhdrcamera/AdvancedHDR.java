package pelravel.realhdrcamera;

import android.graphics.Bitmap;

/**
 * The HDR filter. The work is done in the native library IP3, which the caller loads first.
 */
public class AdvancedHDR
{
	private int[] pixels = null;
	private int width, height;
	private float saturation = 0.5f, brightness = 0.5f, strength = 0.5f, contrast = 0.5f;

	/**
	 * Returns 1 once the pixel buffer for width x height is set up, or 0 for an empty size or when
	 * the buffer can't be had. The filter runs on one thread, whatever threads says.
	 */
	public int init(int width, int height, int threads)
	{
		if (width <= 0 || height <= 0)
			return 0;
		try
		{
			pixels = new int[width * height];
		}
		catch (Throwable e)
		{
			return 0;
		}
		this.width = width;
		this.height = height;
		return 1;
	}

	public void setSaturation(float value) { saturation = value; }
	public void setBrightness(float value) { brightness = value; }
	public void setStrength(float value) { strength = value; }
	public void setContrast(float value) { contrast = value; }

	/**
	 * Filters the mutable bitmap in place; it must have the size given to init.
	 */
	public void process(Bitmap bmp)
	{
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		nativeProcess(pixels, width, height, strength, contrast, saturation, brightness);
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void finish()
	{
		pixels = null;
	}

	private static native void nativeProcess(int[] pixels, int width, int height, float strength,
			float contrast, float saturation, float brightness);
}
