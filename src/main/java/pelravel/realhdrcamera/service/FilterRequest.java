/*
 * Holds the settings of one HDR job (input files, output path, GPS tags, quality, mode and HDR
 * parameters) and carries them across a Binder call. writeToParcel and the Parcel constructor
 * encode the fields in one fixed order, so a field added to one must be added to the other at the
 * same position. On the side that runs the job, start attaches a FilterWorker and cancel forwards
 * to it.
 */
package pelravel.realhdrcamera.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import pelravel.realhdrcamera.FilterListener;
import pelravel.realhdrcamera.HdrParams;

import java.util.ArrayList;

public class FilterRequest implements Parcelable
{
	/**
	 * filePaths and flags are parallel lists that addPath grows together.
	 */
	public ArrayList<String> filePaths = new ArrayList<String>();
	public ArrayList<Integer> flags = new ArrayList<Integer>();
	public ArrayList<HdrParams> hdrParams = new ArrayList<HdrParams>();
	public ArrayList<String> gpsTags = new ArrayList<String>();
	public String note = "";
	public String sourceDir = "";
	public String tag = "";
	public String cacheDir = "";
	public String outputPath;
	public int mode = 0;
	public int pass = 0;
	public int quality = 100;
	public int deleteSources = 0;
	/**
	 * The worker is not parcelled, so a received copy starts with no worker, and cancel does
	 * nothing until start is called.
	 */
	public FilterWorker worker = null;

	public static final Parcelable.Creator<FilterRequest> CREATOR = new Parcelable.Creator<FilterRequest>()
	{
		public FilterRequest createFromParcelTyped(Parcel in)
		{
			return new FilterRequest(in);
		}

		public FilterRequest[] newArrayTyped(int size)
		{
			// Any attempt to unparcel an array of requests throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public FilterRequest createFromParcel(Parcel source)
		{
			return createFromParcelTyped(source);
		}

		@Override
		public FilterRequest[] newArray(int size)
		{
			return newArrayTyped(size);
		}
	};

	/**
	 * Creates a request from a parcel.
	 * 
	 * @param parcel the parcel to read from
	 */
	public FilterRequest(Parcel parcel)
	{
		super();

		parcel.readStringList(filePaths);
		parcel.readList(flags, Integer.class.getClassLoader());

		outputPath = parcel.readString();
		deleteSources = parcel.readInt();

		parcel.readStringList(gpsTags);
		note = parcel.readString();
		sourceDir = parcel.readString();

		tag = parcel.readString();
		cacheDir = parcel.readString();
		mode = parcel.readInt();
		pass = parcel.readInt();
		quality = parcel.readInt();

		try
		{
			// Only one HdrParams entry is read. If reading fails, the error is printed and
			// hdrParams stays empty.
			hdrParams.add(parcel.readParcelable(HdrParams.class.getClassLoader()));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

	}

	public FilterRequest()
	{
	}

	private void addPath(String fileName, int flag)
	{
		filePaths.add(fileName);
		flags.add(flag);
	}

	public void cancel()
	{
		if (worker == null) return;
		worker.cancel();
	}

	/**
	 * Creates the worker that performs this request.
	 */
	public void start(Context ctx, FilterListener client)
	{
		worker = new FilterWorker(ctx.getApplicationContext(), client, 0, this);
	}

	public void setOutputPath(String out)
	{
		outputPath = out;
	}

	public void addPaths(String[] paths)
	{
		for (int i = 0; i < paths.length; i++)
		{
			addPath(paths[i], 0);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Serialize this object.
	 */
	public void writeToParcel(Parcel out, int flags)
	{

		out.writeStringList(filePaths);
		out.writeList(this.flags);
		out.writeString(outputPath);
		out.writeInt(deleteSources);
		out.writeStringList(gpsTags);
		out.writeString(note);
		out.writeString(sourceDir);
		out.writeString(tag);
		out.writeString(cacheDir);
		out.writeInt(mode);
		out.writeInt(pass);
		out.writeInt(quality);
		// Only the first HdrParams entry is sent, and at least one must be present or get(0)
		// throws.
		out.writeParcelable(hdrParams.get(0), 0);
	}
}
