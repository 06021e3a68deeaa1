/*
 * Wraps one legacy android.hardware.Camera: opening it, preview, focus, zoom, capture and release.
 * The previewing flag gates zoom, autofocus and takePicture; they do nothing until startPreview
 * succeeds. The working order is therefore open, setPreviewDisplay, startPreview, then those
 * calls, with release last. CameraCapabilities supplies the zoom and autofocus flags checked
 * before touching the camera. Camera exceptions are swallowed, and failure shows up as 0, null or
 * no effect.
 */
package pelravel.realhdrcamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;

class CameraController
{
    private Camera camera = null;
    public boolean hasCamera = false;
    public boolean previewing = false;
    public int openMode = 0;
	public int frontCameraId = 0;
	public boolean cameraFound = false;
	public boolean focusing = false;
	
	/**
	 * hasCamera comes from the package manager's camera feature. Neither open method calls
	 * Camera.open when it is false.
	 */
	public CameraController(Context context)
	{
		camera = null;
		hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

    /**
     * Takes the first front-facing index. It stores -1 in frontCameraId when there is none,
     * overwriting the initial 0.
     */
    private int findFrontCameraId()
    {
        int cameraId = -1;
        
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for(int i = 0; i < numberOfCameras; i++)
        {
           Camera.getCameraInfo(i, info);
           if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
           {
              cameraId = i;
              break;
           }
        }
        
        frontCameraId = cameraId;
        
        return cameraId;
    }
	
    /**
     * Returns 1 on success. Returns 0 when there is no camera or holder, or when the camera
     * rejects the surface.
     */
    public int setPreviewDisplay(SurfaceHolder holder)
    {
        if(camera == null || holder == null)
            return 0;

        try
        {
        	camera.setPreviewDisplay(holder);
        }
        catch (Exception e)
        {
            return 0;
        }

        return 1;
    }
    
    /**
     * Returns the current zoom index, or 0 when not previewing or zoom is unsupported. A null from
     * getParameters raises a NullPointerException here, which the catch turns into 0.
     */
    public int getZoom(CameraCapabilities capabilities)
    {
        if(!previewing)
            return 0;

        if(camera != null && capabilities.zoomSupported)
        {
            try
            {
                return getParameters().getZoom();
            }
            catch(Exception e)
            {
                return 0;
            }
        }
        
        return 0;
    }
    
    /**
     * value is a fraction of the zoom range, rounded and clamped. With maxZoom 30, 0.5 gives
     * (int)15.5 = 15, and 1.2 gives 36, which is clamped to 30.
     */
    public void setZoom(float value, CameraCapabilities capabilities)
    {
    	if(!previewing)
            return;

        if(camera != null && capabilities.zoomSupported)
        {
        	try
        	{
        		Camera.Parameters parameters = getParameters();
		        parameters.setZoom(Math.max(0, Math.min((int)(parameters.getMaxZoom()* value + 0.5f), parameters.getMaxZoom())));
        		applyParameters(parameters);
        	}
        	catch(Exception e)
        	{
        	}
        }
    }
    
    public void setDisplayOrientation(int rotation)
    {
        if(camera != null)
        {
            try
            {
                camera.setDisplayOrientation(rotation);
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Sets focusing before requesting focus; the result arrives through the callback, and
     * cancelAutoFocus clears the flag.
     */
    public void autoFocus(Camera.AutoFocusCallback autoFocusDone, CameraCapabilities capabilities)
    {
    	if(!previewing)
            return;

        if(camera != null && capabilities != null)
        {
        	try
        	{
	        	if(capabilities.autoFocusSupported == true)
	            {
	            	focusing = true;
	                camera.autoFocus(autoFocusDone);
	            }
	        }
	        catch(Exception e)
	        {
	        }
        }
    }
    
    /**
     * Parameters the camera rejects are silently ignored.
     */
    void applyParameters(Camera.Parameters parameters)
    {
        if(camera != null)
        {
            try
            {
                camera.setParameters(parameters);
            }
            catch(Exception e)
            {
            }
        }
    }
    
    /**
     * Only the JPEG callback is passed; there is no shutter or raw callback.
     */
    public void takePicture(Camera.PictureCallback jpegHandler)
    {
    	if(!previewing)
            return;

    	if(camera != null)
        {
            try
            {
            	camera.takePicture(null, null, jpegHandler);
            }
            catch(Exception e)
            {
            }
        }
    }

	public boolean isOpen()
	{
		return camera != null;
	}

	/**
	 * Returns the already open camera if there is one, whichever camera that is. Returns null
	 * without touching openMode when no front camera exists. openMode becomes 1 even if
	 * Camera.open then fails.
	 */
	public Camera openFrontCamera()
	{
        if(camera != null)
            return camera;
        
        int index = findFrontCameraId();
		
		if(index != -1)
		{
			cameraFound = true;
		}

        if(index == -1)
            return null;
    	
        if(hasCamera)
        {
        	try
        	{
	            camera = Camera.open(index);
	        }
	        catch(Exception e)
	        {
	        	camera = null;
	        }
        }

		openMode = 1;
        return camera;
	}

	public void cancelAutoFocus(CameraCapabilities capabilities)
	{
		if(!previewing)
            return;

        if(camera != null && capabilities.autoFocusSupported)
        {
        	try
        	{
        		focusing = false;
        		camera.cancelAutoFocus();
        	}
        	catch(Exception e)
        	{
        	}
        }
	}

	/**
	 * Camera.open with no argument opens the first back-facing camera. cameraFound here records
	 * only whether a front camera exists.
	 */
	public Camera openDefaultCamera()
	{
        if(camera != null)
            return camera;
        
        if(hasCamera)
        {
    		if(findFrontCameraId() != -1)
    			cameraFound = true;
        	
        	try
        	{
	    		camera = Camera.open();
	        }
	        catch(Exception e)
	        {
	        	camera = null;
	        }
        }

		openMode = 0;
        return camera;
	}
	
    /**
     * Preview is stopped before the camera is released. If clearing the preview display throws,
     * the catch still releases the camera.
     */
    public void release()
    {
        if(previewing)
        {
            stopPreview();
            previewing = false;
        }

    	synchronized(this)
        {
            try
            {
                if(camera != null)
                {
                	camera.setPreviewDisplay(null);
                	camera.release();
                    camera = null;
                }
            }
            catch(Exception e)
            {
            	camera.release();
            	camera = null;
            }
        }
    }
    
    /**
     * Returns 1 if the preview is running, including when it already was, and 0 otherwise.
     */
    public int startPreview()
    {
        if(camera == null)
        {
            previewing = false;
            return 0;
        }

        if(previewing)
            return 1;

        try
        {
        	camera.startPreview();
        }
        catch (Exception e)
        {
        	return 0;
        }
        
        previewing = true;

        return 1;
    }
    
    public void stopPreview()
    {
        if(!previewing)
            return;
        
        // The flag is cleared before the call, so a failing stopPreview still leaves previewing
        // false.
        previewing = false;

        if(camera != null)
        {
            try
            {
            	camera.stopPreview();
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Returns null when there is no camera or the call throws, so callers must handle null.
     */
    public Camera.Parameters getParameters()
    {
        if(camera != null)
        {
            try
            {
                return camera.getParameters();
            }
            catch(Exception e)
            {
                return null;
            }
        }
        else
            return null;
    }
    
}
