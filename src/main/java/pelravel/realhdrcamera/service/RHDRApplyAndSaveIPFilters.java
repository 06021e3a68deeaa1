package pelravel.realhdrcamera.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import pelravel.realhdrcamera.AdvancedHDR;
import pelravel.realhdrcamera.BitmapUtils;
import pelravel.realhdrcamera.CpuInfo;
import pelravel.realhdrcamera.HdrParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

public class RHDRApplyAndSaveIPFilters extends Service
{
	private ServiceHandler handler;
	private Looper workerLooper;
	private ArrayList<FilterRequest> requests = new ArrayList<FilterRequest>();
	private ArrayList<Integer> doneFlags = new ArrayList<Integer>();
	private ArrayList<ResultCallback> callbacks = new ArrayList<ResultCallback>();
	private int coreCount = 1;
	ActivityManager activityManager = null;
	ActivityManager.MemoryInfo memoryInfo = null;
	int status = 0;
	int availableMemMb = 0;
	boolean initialized = false;
	String cacheDir = "";
	boolean finalCheckScheduled = false;
	boolean pendingStop = false;
	private HandlerThread handlerThread = null;

	MediaScannerConnection mediaScanner = null;

	private final ClientToService.Stub binder = new ClientToService.Stub()
	{
		public int enqueue(FilterRequest request, ResultCallback callback)
		{
			Message msg = handler.obtainMessage();
			synchronized (requests)
			{
				synchronized (doneFlags)
				{
					synchronized (callbacks)
					{
						msg.arg1 = requests.size();

						// Start new
						msg.what = 1;
						handler.sendMessage(msg);

						// Note order! At the same time as the request
						requests.add(request);
						callbacks.add(callback);
						doneFlags.add(0);

						// Not all callbacks are relesesd anymore
						finalCheckScheduled = false;
						return doneFlags.size() - 1;
					}
				}
			}
		}

		public void cancel(int nr)
		{
			synchronized (callbacks)
			{
				synchronized (handler)
				{
					callbacks.set(nr, null);

					// Check if we should stop
					Message msg = Message.obtain();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}
	};

	private void writeGpsTags(String path, ArrayList<String> tags)
	{
		if (tags.size() != 4)
		{
			return;
		}

		ExifInterface exif = null;
		try
		{
			exif = new ExifInterface(path);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			// Nothing we can do, our device does not support EXIF updates
			return;
		}

		// Write GPS specific data
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, tags.get(0));
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, tags.get(1));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, tags.get(2));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, tags.get(3));

		try
		{
			exif.saveAttributes();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			// Nothing we can do, our OS does not (properly) support EXIF updates	
		}
	}

	public int applyHdr(Bitmap bmp, HdrParams args)
	{
		AdvancedHDR hdr = new AdvancedHDR();

		int res = hdr.init(bmp.getWidth(), bmp.getHeight(), 1);

		if (res != 1)
			return 0;

		// Set the params
		hdr.setSaturation(args.saturation);
		hdr.setBrightness(args.brightness);
		hdr.setStrength(args.strength);
		hdr.setContrast(args.contrast);

		// Run the HDR filter on the bitmap
		hdr.process(bmp);

		hdr.finish();

		return 1;
	}

	public Bitmap loadFirstBitmap(ArrayList<String> filePaths)
	{
		// Are there images files?
		if (filePaths.size() < 1)
		{
			return null;
		}

		String path;
		Bitmap tempBmp = null;

		Bitmap.Config cfg = Bitmap.Config.ARGB_8888;

		path = filePaths.get(0);

		tempBmp = BitmapUtils.decodeFile(path, cfg, 1, true);

		if (tempBmp == null)
		{
			// Try again to load the Bitmap as no data could be loaded first
			tempBmp = BitmapUtils.decodeFile(path, cfg, 2, true);
			if (tempBmp == null)
			{
				return null;
			}
		}

		return tempBmp;
	}

	private final class ServiceHandler extends Handler
	{
		@SuppressLint("HandlerLeak")
		public ServiceHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// msg.arg1 = index of this request
			switch (msg.what)
			{
				// Zero is the exit command
				case 0:

					boolean doneLocal = allDone();
					boolean allCallbacksReleased = allCallbacksReleased();

					// All are done. What about the callbacks?
					if (doneLocal && !allCallbacksReleased)
					{
						// Are we waiting already?
						if (finalCheckScheduled == false)
						{
							// No. Schedule it
							finalCheckScheduled = true;

							// Not for immediate execution, but with a very long delay.
							// When that one returns here, and again no callback processed,
							// there's obviously a process not releasing the callback
							Message msg2 = Message.obtain();
							msg2.what = 0;
							handler.sendMessageDelayed(msg2, 50000);
						}
						else
						{
							// OK, just make sure all callbacks are released from now on
							allCallbacksReleased = true;
						}
					}

					if (doneLocal && allCallbacksReleased)
					{
						// Yes, just exit
						// Do it the hard way

						// Wait for a few seconds
						long start = System.currentTimeMillis();
						long stop = start + 5000;
						long timeToWait = 5000;

						while (System.currentTimeMillis() < stop)
						{
							synchronized (this)
							{
								try
								{
									wait(timeToWait);
								}
								catch (Exception e)
								{
								}
							}
							timeToWait = stop - System.currentTimeMillis();
						}

						// Unconditionally remove files older than 5 hours
						deleteOldFiles(cacheDir);

						// clean up
						if (mediaScanner != null)
							if (mediaScanner.isConnected())
								mediaScanner.disconnect();
						mediaScanner = null;

						stopSelf();
					}
					break;

				// Default start request
				case 1:

					// Get locals from the request now
					ArrayList<String> tiles;
					ArrayList<HdrParams> args;
					ArrayList<String> coords;
					String cacheDir;

					String myFileName = "";
					boolean killTiles = true;

					synchronized (requests)
					{
						tiles = (ArrayList<String>) requests.get(msg.arg1).filePaths.clone();
						myFileName = requests.get(msg.arg1).outputPath;
						killTiles = requests.get(msg.arg1).deleteSources == 1;
						args = (ArrayList<HdrParams>) requests.get(msg.arg1).hdrParams.clone();
						coords = (ArrayList<String>) requests.get(msg.arg1).gpsTags.clone();
						cacheDir = requests.get(msg.arg1).cacheDir;
					}

					// Set cache directory from passed value
					if (cacheDir.length() > 5)
					{
						RHDRApplyAndSaveIPFilters.this.cacheDir = cacheDir;
					}

					// Notify the caller that processing started
					try
					{
						synchronized (callbacks)
						{
							if (callbacks.get(msg.arg1) != null)
							{
								callbacks.get(msg.arg1).onStarted(msg.arg1);
							}
						}
					}
					catch (RemoteException e1)
					{
						// Fine, don't call me
						e1.printStackTrace();
					}

					// Mark the service busy
					status = 1;

					// Create an uncompressed Bitmap
					Bitmap bmp = null;
					int success = 0;

					if (!tiles.isEmpty() && !args.isEmpty()) bmp = loadFirstBitmap(tiles);

					if (bmp != null)
					{
						success = applyHdr(bmp, args.get(0));
						if (success == 1)
						{
							// Get orientation setting from a first tile
							int rotation = 0;
							try
							{
								ExifInterface exif = new ExifInterface(tiles.get(0));

								int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

								if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
								{
									rotation = 90;
								}
								else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
								{
									rotation = 180;
								}
								else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
								{
									rotation = 270;
								}

							}
							catch (IOException e)
							{
								// TODO Handle orientation failures
								e.printStackTrace();
							}

							// Write the converted Bitmap to the output file; a failed write falls back to the copy below
							if (!BitmapUtils.saveBitmapWithQuality(myFileName, "", bmp, 100)) success = 0;

							// Purge Bitmap
							BitmapUtils.recycleBitmap(bmp);

							if (rotation != 0)
							{
								// Apply EXIF back to file - if that does not support any modification,
								// nothing we can do here really			

								// Save Orientation back - in style
								ExifInterface exif = null;
								try
								{
									exif = new ExifInterface(myFileName);
									if (rotation == 90)
									{
										exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
									}
									else if (rotation == 180)
									{
										exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
									}
									else if (rotation == 270)
									{
										exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
									}

									exif.saveAttributes();
								}
								catch (final IOException e)
								{
									e.printStackTrace();
									// Nothing we can do, this device does not properly support this
								}
							}

							// Also add GPS tags if that was wished so
							writeGpsTags(myFileName, coords);

							boolean exists = (new File("file://" + myFileName)).exists();
							if (!exists) exists = (new File(myFileName)).exists();

							// Do a nice scan
							if (exists) scanMediaFile(RHDRApplyAndSaveIPFilters.this, myFileName);
						}
						else
						{
							// Purge Bitmap anyway
							BitmapUtils.recycleBitmap(bmp);
						}
					}

					if (success == 0)
					{
						// A failed copy keeps the sources
						if (tiles.size() != 0 && !copyFile(tiles.get(0), myFileName)) killTiles = false;
					}
					else
					{
						// In case of success, write out a file with the name of the saved file
						writeThumbnailList(myFileName);

						// Delete the first tile if it is an internal camera file
						if (tiles.get(0).length() > 5)
						{
							try
							{
								// Delete a file internal to the program. This is possible on all Android versions. Allows,
								// for example, processing of SD card images without erasing those
								if (tiles.get(0).contains("FromCameraA"))
								{
									new File(tiles.get(0)).delete();
									killTiles = false;
								}
							}
							catch (Throwable e)
							{
								// Fail? I don't care. We have no failure reporting for this anyway
								e.printStackTrace();
							}
						}
					}

					// Clean up tiles
					if (killTiles) for (int i = 0; i < tiles.size(); i++)
					{
						try
						{
							// Delete a file internal to the program. This is possible on all Android versions. Allows,
							// for example, processing of SD card images without erasing those
							if (tiles.get(i).contains("FromCameraA"))
							{
								new File(tiles.get(i)).delete();
							}
						}
						catch (Throwable e)
						{
							// Fail? I don't care. We have no failure reporting for this anyway
							e.printStackTrace();
						}
					}

					synchronized (doneFlags)
					{
						doneFlags.set(msg.arg1, 1);
					}

					// Report to the caller
					try
					{
						synchronized (callbacks)
						{
							if (callbacks.get(msg.arg1) != null)
							{
								callbacks.get(msg.arg1).onFinished();
							}
						}
					}
					catch (RemoteException e)
					{
						// Fine, don't call me
						e.printStackTrace();
					}

					// Clean up service at exit
					Message msg2 = Message.obtain();
					msg2.what = 0;
					handler.sendMessage(msg2);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	public void scanMediaFile(Context context, final String path)
	{
		try
		{
			if (mediaScanner != null)
				if (mediaScanner.isConnected()) mediaScanner.disconnect();
			mediaScanner = null;

			mediaScanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient()
			{
				@Override
				public void onMediaScannerConnected()
				{
					if (mediaScanner != null)
						if (mediaScanner.isConnected()) mediaScanner.scanFile(path, null);
				}

				public void onScanCompleted(String path, Uri uri)
				{
					if (mediaScanner != null)
						if (mediaScanner.isConnected()) mediaScanner.disconnect();
					mediaScanner = null;
				}
			});
			mediaScanner.connect();
		}
		catch (Throwable e)
		{
			// OS too old?
		}
	}

	public boolean copyFile(String sourcePath, String targetPath)
	{
		try
		{
			File inFile = new File(sourcePath);
			File outFile = new File(targetPath);

			try (InputStream in = new FileInputStream(inFile); OutputStream out = new FileOutputStream(outFile))
			{
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}

			// It must me a temporary, so delete original
			inFile.delete();
			return true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// Fail gracefully. We catch however because we might run out of storage
			return false;
		}
	}

	boolean allDone()
	{
		synchronized (doneFlags)
		{
			for (int i = 0; i < doneFlags.size(); i++)
			{
				if (doneFlags.get(i) == 0) return false;
			}
		}
		return true;
	}

	public boolean writeThumbnailList(String localFilePath)
	{
		boolean success = false;
		String fileName = getDir("TempBitmap", MODE_PRIVATE).getAbsoluteFile().getAbsolutePath() + File.separator + "thunbmailFile.txt";

		try
		{
			File f = new File(fileName);
			if (f.exists()) f.delete();

			File file = new File(fileName);
			try (FileOutputStream stream = new FileOutputStream(file); OutputStreamWriter out = new OutputStreamWriter(stream))
			{
				out.write(localFilePath);
				out.flush();
			}

			success = true;
		}

		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return success;
	}

	public void deleteOldFiles(String dir)
	{
		try
		{
			File root = new File(dir);
			if (root.exists())
			{
				File[] files = root.listFiles();

				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory() == false)
					{
						Date then = new Date(files[i].lastModified());
						Date now = new Date();

						long hours = ((now.getTime() - then.getTime()) / 1000) / 60 / 60;

						if (hours > 5L)
						{
							files[i].delete();
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	boolean allCallbacksReleased()
	{
		// Maybe this belongs to a just-exited caller. Check if there's any pending
		synchronized (callbacks)
		{
			for (int i = 0; i < callbacks.size(); i++)
			{
				if (callbacks.get(i) != null) return false;
			}
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public void refreshMemoryInfo()
	{
		if (!initialized)
		{
			coreCount = CpuInfo.getCoreCount();
			initialized = true;
		}

		try
		{
			if (activityManager == null) activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			if (memoryInfo == null) memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			availableMemMb = (int) (memoryInfo.availMem / 1048576L);
		}
		catch (Throwable e)
		{
			availableMemMb = 100;
		}

		// Throw out ridiculous values too
		if (availableMemMb < 10) availableMemMb = 100;
	}

	@Override
	public void onCreate()
	{
		// The Service object itself is created only once
		// as long as a single start command is pending,
		// a connection exists, or a binding exists.
		// After that, it CAN exit (and afterwards be started again).

		refreshMemoryInfo();

		int qualifiedPriority = Process.THREAD_PRIORITY_LOWEST;
		if (coreCount > 1) qualifiedPriority = Process.THREAD_PRIORITY_FOREGROUND;

		handlerThread = new HandlerThread("ServiceStartArguments", qualifiedPriority);
		handlerThread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		workerLooper = handlerThread.getLooper();
		handler = new ServiceHandler(workerLooper);

		try
		{
			// Load native library
			System.loadLibrary("IP3");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		// Discard pending jobs
		this.workerLooper.quit();
		handlerThread.interrupt();
	}

	@Override
	public void onRebind(Intent intent)
	{
		refreshMemoryInfo();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		refreshMemoryInfo();
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Remove no more referenced callback objects
		Message msg = Message.obtain();
		msg.what = 0;
		handler.sendMessage(msg);

		return true;
	}

}
