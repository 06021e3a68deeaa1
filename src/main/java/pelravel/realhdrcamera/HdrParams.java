/*
 * Carries the four HDR filter values of an export request across a Parcel, each starting at 0.5,
 * so the values can travel inside a request to the export service.
 */
package pelravel.realhdrcamera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The four HDR filter values of an export request, each 0 to 1.
 */
public class HdrParams implements Parcelable
{
	public float contrast = 0.5f;
	public float strength = 0.5f;
	public float saturation = 0.5f;
	public float brightness = 0.5f;

	public static final Parcelable.Creator<HdrParams> CREATOR = new Parcelable.Creator<HdrParams>()
	{
		@Override
		public HdrParams createFromParcel(Parcel in)
		{
			HdrParams params = new HdrParams();
			// Java evaluates arguments left to right, so the four reads come back in the order
			// writeToParcel writes them: contrast, strength, saturation, brightness.
			params.setParams(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			return params;
		}

		@Override
		public HdrParams[] newArray(int size)
		{
			return new HdrParams[size];
		}
	};

	public void setParams(float contrast, float strength, float saturation, float brightness)
	{
		this.contrast = contrast;
		this.strength = strength;
		this.saturation = saturation;
		this.brightness = brightness;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// This order must match the reads in createFromParcel; reordering one side alone swaps the
		// values.
		out.writeFloat(contrast);
		out.writeFloat(strength);
		out.writeFloat(saturation);
		out.writeFloat(brightness);
	}
}
