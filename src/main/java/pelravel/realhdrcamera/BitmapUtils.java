/*
 * Decodes, resizes, rotates and saves Android bitmaps, and retries after memory failures.
 * loadScaledBitmap first reads only the image bounds and picks a sample size from the pixel count.
 * It then decodes through decodeFile, and scales and rotates the result with a Matrix. When a
 * mutable bitmap is needed but an immutable one comes back, makeMutableCopy tries an in-memory
 * copy. If that fails, recreateViaTempFile stages the pixels in a memory-mapped file. Both helpers
 * recycle the bitmap they are given once they build a replacement, so callers must not reuse an
 * argument that differs from the returned object. Failures surface as null or false rather than as
 * exceptions.
 */
package pelravel.realhdrcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapUtils
{
	/**
	 * Catches any Throwable, including OutOfMemoryError, and retries the allocation once after a
	 * garbage-collection hint. Returns null if both attempts fail.
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config)
	{
    	Bitmap 	bitmap = null;
    	
    	try
    	{
    		bitmap = Bitmap.createBitmap(width, height, config);
    	}
    	catch(Throwable e)
    	{
    		try
    		{
    			System.gc();
        		bitmap = Bitmap.createBitmap(width, height, config);
    		}
    		catch(Throwable e1)
    		{
    			return null;
    		}
    	}
    	
    	if(!isValid(bitmap))
    		return null;
    	
    	return bitmap;
	}
	
	/**
	 * Returns null when decoding or every fallback fails. Any exception after decoding recycles
	 * the decoded bitmap before null is returned.
	 */
	public static Bitmap loadScaledBitmap(String fileName, int rotation)
    {
		Bitmap bitmap = null;
		Bitmap bitmap1 = null;
		BitmapFactory.Options options = null;
		
		System.gc();

		try
		{
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			
			// Pixel-count bands choose the sample size. For example, 1600x1200 = 1,920,000 pixels
			// is at most 2,097,152, so it decodes at full size. When there is no rotation, that
			// decode is returned directly as a mutable bitmap.
			if(options.outHeight * options.outWidth <= 2048 * 1024)
		    {
		        if(rotation == 0)
		        {
		        	bitmap = decodeFile(fileName, Bitmap.Config.ARGB_8888, 1, true);
		        	return bitmap;
		        }						
		        else
		        {
		        	bitmap = decodeFile(fileName, Bitmap.Config.ARGB_8888, 1, false);
		        }							
		    }
		    else if(options.outHeight * options.outWidth >= 6 * 1024 * 1024)
		    {
		        if(options.outHeight * options.outWidth < 8.5 * 1024 * 1024)
		        {
		            if(rotation == 0)
		            {
		            	bitmap = decodeFile(fileName, Bitmap.Config.ARGB_8888, 2, true);
		            	return bitmap;
		            }
		            else
		            {
		            	bitmap = decodeFile(fileName, Bitmap.Config.ARGB_8888, 2, false);
		            }						
		        }
		        else if(options.outHeight * options.outWidth >= 40 * 1024 * 1024)
		        {
		        	bitmap = decodeFile(fileName, Bitmap.Config.ARGB_8888, 4, true);
		        	return bitmap;
		        }
		        else
		        {
		        	bitmap = decodeFile(fileName, Bitmap.Config.ARGB_8888, 2, false);
		        }
		    }
			else
			{
	        	bitmap = decodeFile(fileName, Bitmap.Config.ARGB_8888, 1, false);
			}

			if(!isValid(bitmap))
				return null;
			
			System.gc();
			
	        int bitmapWidth = bitmap.getWidth();
	        int bitmapHeight = bitmap.getHeight();
	        
	        // scale down to a fixed target pixel count
	        float scale = (float) Math.sqrt(bitmapWidth * bitmapHeight / 1.9936094E06f);
	
	        Matrix matrix = new Matrix();
	        // Worked example: a 2000x1500 decode has 3,000,000 pixels, so scale = sqrt(1.5048) ≈
	        // 1.2267. That gives 1630x1222, which is already even. At or below the target pixel
	        // count, no scale is added.
	        if (scale > 1.0f)
	        {
	            int finalWidth = (int) (bitmapWidth / scale);
	            int finalHeight = (int) (bitmapHeight / scale);
	
	            // round down to even dimensions
	            finalWidth = 2 * (finalWidth / 2);
	            finalHeight = 2 * (finalHeight / 2);
	            // Scales by the ratio of final to current size, so the output has the even
	            // dimensions just computed. Rotation is appended after the scale, so it applies to
	            // the already-shrunk image.
	            matrix.postScale(finalWidth / (float) bitmap.getWidth(), finalHeight / (float) bitmap.getHeight());
	        }

	        if (rotation != 0)
	        	matrix.postRotate(rotation);
	        
	        try
	        {
	        	bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	        }
	        catch(Throwable e)
	        {
	            // If the transform fails, typically for lack of memory, the source is discarded
	            // and the file is re-decoded more coarsely using different bands (here the cutoff
	            // is 10 MiB pixels). That re-decode is returned without the scale or rotation.
	            recycleBitmap(bitmap);
	            bitmap = null;
	            System.gc();
	            
	            try
	            {
	        	    if(options.outHeight * options.outWidth <= 2048 * 1024)
	        	    {
	        	        bitmap1 = decodeFile(fileName, Bitmap.Config.ARGB_8888, 1, false);
	        	    }
	        	    else if(options.outHeight * options.outWidth < 10 * 1024 * 1024)
	        	    {
	        	        bitmap1 = decodeFile(fileName, Bitmap.Config.ARGB_8888, 2, false);
	        	    }
	        	    else
	        	    {
	        	        bitmap1 = decodeFile(fileName, Bitmap.Config.ARGB_8888, 4, false);
	        	    }
	            }
	            catch(Throwable e1)
	            {
	            	return null;
	            }
	        	
				if(!isValid(bitmap1))
					return null;
	        	
	        	return bitmap1;
	        }
	        
	        // The transformed copy is independent of the source, so the source is freed here.
	        recycleBitmap(bitmap);
	        
	        bitmap = null;
	
			if(!isValid(bitmap1))
				return null;
			
			// If bitmap1 is already mutable, makeMutableCopy returns bitmap1 itself. Otherwise it
			// returns a copy and recycles bitmap1.
			bitmap = makeMutableCopy(bitmap1);
			
			if(bitmap != null)
				return bitmap;

			// A failed makeMutableCopy leaves bitmap1 intact. recreateViaTempFile then recycles
			// bitmap1 itself, so the recycleBitmap call after it finds a recycled bitmap and does
			// nothing.
			if(!isValid(bitmap1))
				return null;
			
			bitmap = recreateViaTempFile(bitmap1);
			recycleBitmap(bitmap1);
	        return bitmap;
		}
		catch(Throwable e)
		{
			recycleBitmap(bitmap);
			return null;
		}
    }

	/**
	 * Decodes with inScaled false, so only sampleSize shrinks the image; a sample size of 2 halves
	 * each side. Returns null when the file cannot be decoded or an exception occurs.
	 */
	public static Bitmap decodeFile(String fileName, Bitmap.Config preferredConfig, int sampleSize, boolean mutable)
	{
	    Bitmap bitmap = null;
	    try
	    {
	    	
		    System.gc();
	    	
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPurgeable = true;
	        options.inPreferredConfig = preferredConfig;
	        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
	        options.inJustDecodeBounds = false;
	        options.inDither = false;
	        options.inScaled = false;
	        options.inSampleSize = sampleSize;
	        options.inMutable = mutable;
	
	        bitmap = BitmapFactory.decodeFile(fileName, options);
	        // A null ARGB_8888 decode is retried in RGB_565, which uses half the bytes per pixel.
	        if(bitmap == null && preferredConfig == Bitmap.Config.ARGB_8888)
	        {
	            options.inPreferredConfig = Bitmap.Config.RGB_565;
	            bitmap = BitmapFactory.decodeFile(fileName, options);
	        }
	        
        	if(bitmap == null)
        		return null;
	        
	        // When the decoder hands back an immutable bitmap although a mutable one was
	        // requested, it is converted. The in-memory copy is tried first and the temp-file
	        // route second.
	        if(!bitmap.isMutable() && mutable)
	        {
	        	Bitmap bitmap1 = makeMutableCopy(bitmap);
	        	if(bitmap1 != null)
	        		return bitmap1;
	
		    	return recreateViaTempFile(bitmap);
	        	
	        }
			
			return bitmap;
	        
	    }
	    catch(Throwable e)
	    {
	    	Log.d("MainBoundService", e.toString());
	        e.printStackTrace();
	    }

	    return null;
	}

	/**
	 * A recycled bitmap no longer has pixel data, so it counts as unusable just like null.
	 */
	public static boolean isValid(Bitmap bitmap)
	{
		if(bitmap == null)
			return false;
		
		if(bitmap.isRecycled())
			return false;

		return true;
	}
	
	public static boolean saveBitmap(String path, String fileName, Bitmap bitmap)
	{
		// Quality 100 is the highest JPEG quality that Bitmap.compress accepts.
		return saveBitmapWithQuality(path, fileName, bitmap, 100);
	}
	
    /**
     * The path and file name are joined with no separator, so path must end with one, e.g.
     * "/sdcard/" + "a.jpg". The output is always JPEG. Returns compress's result, or false on any
     * exception. The try-with-resources block closes the stream on every path.
     */
    public static boolean saveBitmapWithQuality(String path, String fileName, Bitmap bitmap, int quality)
	{
		String				fullFileName = path + fileName;
		
        try
        {
    	    System.gc();
        	
    	    try (FileOutputStream out = new FileOutputStream(fullFileName))
    	    {
    	        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
    	        out.flush();
    	        return written;
    	    }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	Log.i("Save file", "FileNotFoundException: " + e.toString());
        	return false;
        }
	}
	
	public static boolean isMutableValid(Bitmap bitmap)
	{
		if(!isValid(bitmap))
			return false;
		
		if(!bitmap.isMutable())
			return false;
		
		return true;
	}

	/**
	 * Returns the same object when it is already mutable. Otherwise it copies in the same config,
	 * retrying once after a garbage-collection hint. On success the original is recycled; on
	 * failure the original is left intact and null is returned.
	 */
	public static Bitmap makeMutableCopy(Bitmap image)
	{
		
		if(!isValid(image))
			return null;

		if(image.isMutable())
			return image;

		Bitmap temp = null;
		
		try
		{
			temp = image.copy(image.getConfig(), true);
		}
		catch(Throwable e)
		{
		}
		
		if(temp == null)
		{

			try
			{
				System.gc();
				temp = image.copy(image.getConfig(), true);
			}
			catch(Throwable e)
			{
			}
		}

		if(temp != null)
			BitmapUtils.recycleBitmap(image);
		
		return temp;
	    }

	/**
	 * Frees memory before allocating the replacement. The pixels are copied into a file mapping of
	 * rowBytes*height bytes, the original is recycled, and a new bitmap of the same size and
	 * config is filled back from the file. The original is gone from the recycle step on, so a
	 * failed allocation yields null with no bitmap left.
	 */
	public static Bitmap recreateViaTempFile(Bitmap image)
	{
		if(!isValid(image))
			return null;
		
	    MappedByteBuffer byteBuffer = null;
	    RandomAccessFile rf = null;
	    FileChannel fc = null;

	    File mmapFilename = null;
	    Throwable error = null;

	    try
	    {
	        mmapFilename = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
	        rf = new RandomAccessFile(mmapFilename, "rw");
	        fc = rf.getChannel();

			int w = image.getWidth();
			int h = image.getHeight();
			Bitmap.Config config = image.getConfig();

		    byteBuffer =  fc.map(FileChannel.MapMode.READ_WRITE, 0, image.getRowBytes() * h);

			image.copyPixelsToBuffer(byteBuffer);
			image.recycle();
			image = null;
			
		    System.gc();

	    	image = createBitmap(w, h, config);
			if(image != null)
			{
			    // copyPixelsToBuffer left the buffer position at the end, so it is rewound before
			    // reading the pixels back.
			    byteBuffer.position(0);
			    image.copyPixelsFromBuffer(byteBuffer);
			}
		}
		catch(Throwable e)
		{
			error = e;
			// If the failure leaves a still-valid immutable bitmap, it is recycled and null is
			// returned; a mutable one is returned as is.
			if(isValid(image) && !image.isMutable())
			{
				BitmapUtils.recycleBitmap(image);
				image = null;
			}
		}
		
	    // Runs on success and failure alike: the channel and file are closed and the temporary
	    // file is deleted.
	    try
	    {
		    if(fc != null)
		        fc.close();
		    if(rf != null)
		        rf.close();
		    if(mmapFilename != null)
		        mmapFilename.delete();
		}
	    catch (IOException e)
	    {
			e.printStackTrace();
		}
		
	    if(error != null)
	        error.printStackTrace();
	    return image;
	}

	/**
	 * Skips null and already-recycled bitmaps, so it is harmless to call twice on the same bitmap.
	 */
	public static void recycleBitmap(Bitmap image)
	{
		if(!isValid(image))
			return;
		
		image.recycle();
		System.gc();
	}

}
