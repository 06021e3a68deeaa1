/*
 * libIP3: the HDR filter behind pelravel.realhdrcamera.AdvancedHDR, on ARGB pixels.
 *
 * Each pixel's luminance is divided by its local mean (a box blur with a radius of about 1/16 of
 * the shorter side, through an integral image) and blended with the original by strength. Then
 * brightness scales, contrast stretches about mid grey and saturation moves each channel away
 * from or toward its luminance. A value of 0.5 leaves brightness, contrast and saturation
 * neutral. Results are clamped to 0..255 and alpha is kept.
 */
#include <jni.h>
#include <stdlib.h>

static float luminance(float r, float g, float b)
{
	return 0.299f * r + 0.587f * g + 0.114f * b;
}

static int clamp255(float v)
{
	return v < 0.0f ? 0 : (v > 255.0f ? 255 : (int) (v + 0.5f));
}

static void hdr(jint *px, int w, int h, float strength, float contrast, float saturation, float brightness)
{
	int x, y, radius = (w < h ? w : h) / 16;
	double *sum = malloc(sizeof(double) * (w + 1) * (h + 1));
	if (sum == NULL)
		return;
	if (radius < 1)
		radius = 1;

	/* sum[(y+1)*(w+1)+(x+1)] holds the luminance of every pixel above and left of (x, y) */
	for (x = 0; x <= w; x++)
		sum[x] = 0.0;
	for (y = 0; y < h; y++)
	{
		double row = 0.0;
		sum[(y + 1) * (w + 1)] = 0.0;
		for (x = 0; x < w; x++)
		{
			jint p = px[y * w + x];
			row += luminance((p >> 16) & 255, (p >> 8) & 255, p & 255);
			sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + row;
		}
	}

	for (y = 0; y < h; y++)
	{
		int top = y - radius < 0 ? 0 : y - radius;
		int bottom = y + radius + 1 > h ? h : y + radius + 1;
		for (x = 0; x < w; x++)
		{
			int left = x - radius < 0 ? 0 : x - radius;
			int right = x + radius + 1 > w ? w : x + radius + 1;
			double area = (double) (right - left) * (bottom - top);
			float mean = (float) ((sum[bottom * (w + 1) + right] - sum[top * (w + 1) + right]
					- sum[bottom * (w + 1) + left] + sum[top * (w + 1) + left]) / area);

			jint p = px[y * w + x];
			float r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
			float lum = luminance(r, g, b);
			/* Local contrast: the luminance over its mean, with the mean mapped to mid grey */
			float local = 128.0f * (lum + 1.0f) / (mean + 1.0f);
			float gain = (lum * (1.0f - strength) + local * strength + 1.0f) / (lum + 1.0f);
			float grey;

			gain *= 2.0f * brightness;
			r = (r * gain - 128.0f) * 2.0f * contrast + 128.0f;
			g = (g * gain - 128.0f) * 2.0f * contrast + 128.0f;
			b = (b * gain - 128.0f) * 2.0f * contrast + 128.0f;

			grey = luminance(r, g, b);
			r = grey + (r - grey) * 2.0f * saturation;
			g = grey + (g - grey) * 2.0f * saturation;
			b = grey + (b - grey) * 2.0f * saturation;

			px[y * w + x] = (p & 0xff000000) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
		}
	}
	free(sum);
}

JNIEXPORT void JNICALL Java_pelravel_realhdrcamera_AdvancedHDR_nativeProcess(JNIEnv *env, jclass cls,
		jintArray pixels, jint width, jint height, jfloat strength, jfloat contrast, jfloat saturation,
		jfloat brightness)
{
	jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
	if (px == NULL)
		return;
	hdr(px, width, height, strength, contrast, saturation, brightness);
	(*env)->ReleaseIntArrayElements(env, pixels, px, 0);
}
