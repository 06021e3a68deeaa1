package pelravel.realhdrcamera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.List;

//CameraConfigurator: A class that helps set the correct attributes in Camera.Parameters
class CameraConfigurator
{
    /**
     * Can be null, and applyPictureSettings then does nothing.
     */
    private CameraCapabilities capabilities;

    public CameraConfigurator(CameraCapabilities capabilities)
    {
        this.capabilities = capabilities;

        flashMode = Camera.Parameters.FLASH_MODE_OFF;
        focusMode = "";
        flashMode = "";
        colorEffect = Camera.Parameters.EFFECT_NONE;
    }

    public Camera.Size previewSize;         //Currently set preview size
    public String focusMode;                //Currently set focus mode
    public String flashMode;                //Currently set flash mode
    public String colorEffect;              //Currently set color effect

    //Helper function to find the largest preview size with an aspect ratio close to 4:3
    private int findPreviewSizeIndex(List<Camera.Size> sizes)
    {
        // Stays -1 only while no 4:3 size has been seen, so the first match always wins over the
        // initial size of 0.
        int bestidx = -1;
        int bestsize = 0;

        int n = sizes.size();
        for (int i=0; i<n; i++)
        {
            Camera.Size s = sizes.get(i);
            // Zero sizes are skipped so the ratio below is always finite.
            if (s.width==0 || s.height==0) continue;

            float ratio = (float)(s.height)/(float)(s.width);
            // Folding the ratio to at most 1 lets portrait and landscape sizes both compare
            // against 0.75. For example, 640x480 and 480x640 both give 0.75.
            if (ratio>1) ratio = 1/ratio;

            // The tolerance accepts ratios from 0.70 to 0.80. 1280x960 (0.75) qualifies, but
            // 1280x720 (0.5625) does not.
            if (s.height*s.width>bestsize && Math.abs(ratio-0.75f)<0.05)
            {
                bestsize = s.height*s.width;
                bestidx = i;
            }
        }

        // Never returns -1. With no 4:3 match, the first listed size is the fallback.
        return (bestidx!=-1)?bestidx:0;
    }

    //Applies the correct settings for the picture
    public void applyPictureSettings(Camera.Parameters parameters)
    {
        if (capabilities==null || parameters==null)
            return;

        //Set default focus mode
        if (capabilities.continuousFocusSupported)
            parameters.setFocusMode(focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        else if (capabilities.autoFocusSupported)
            parameters.setFocusMode(focusMode = Camera.Parameters.FOCUS_MODE_AUTO);

        //Use the largest possible picture size
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        if (sizes==null)
            return;

        int idx=-1;
        int n = sizes.size();
        float maxsize = 0;
        for (int i=0; i<n; i++)
        {
            Camera.Size k = sizes.get(i);
            if (k.height*k.width>maxsize)
            {
                maxsize = k.height*k.width;
                idx = i;
            }
        }
        // An empty list leaves the picture size unchanged.
        if (idx!=-1)
            parameters.setPictureSize(sizes.get(idx).width, sizes.get(idx).height);

        //Set jpeg quality to 100%
        parameters.setJpegQuality(100);

        //Must be jpeg format
        parameters.setPictureFormat(ImageFormat.JPEG);
    }

    //Applies a preview size. We must set this before starting the preview.
    public void applyPreviewSize(Camera.Parameters parameters, Camera.Size s)
    {
        if (parameters==null || s==null)
            return;
        try
        {
            parameters.setPreviewSize(s.width, s.height);
        }
        catch (Exception e) { return; }
        // Only reached when setPreviewSize did not throw, so previewSize holds the last size
        // accepted by the parameters.
        previewSize = s;
    }

    //Set focus mode, from strings defined in Camera.Parameters class
    public void applyFocusMode(Camera.Parameters parameters, String mode)
    {
        //Ignore if mode is same as current mode
        if (mode.equals(focusMode))
            return;

        //Handle different cases depending on what the new mode is
        if (capabilities.autoFocusSupported && mode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
        {
            // Only auto and continuous picture are applied, and each only when supported. Any
            // other mode leaves focusMode unchanged.
            parameters.setFocusMode(focusMode = mode);
        }
        else if (capabilities.continuousFocusSupported && mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            // Null hands focus areas back to the camera driver, so areas set for auto focus do not
            // carry over into continuous focus.
            parameters.setFocusAreas(null);
            parameters.setFocusMode(focusMode = mode);
        }
    }

    //Set flash mode, returns true if torch is on.
    public boolean applyFlashMode(Camera.Parameters parameters, boolean flash, CameraCapabilities caps)
    {
        if (parameters!=null)
        {
            //Set mode to torch if torch is enabled and supported.
            flashMode = flash && capabilities.torchSupported ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            parameters.setFlashMode(flashMode);
        }
        // With null parameters, this reports the mode from the previous call.
        return flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH);
    }

    //Finds the preview size to use, or null if none could be found
    public Camera.Size findPreviewSize(Camera.Parameters parameters)
    {
        try
        {
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // The index is never -1. A null or empty list throws here instead, and the catch
            // returns null.
            int idx = findPreviewSizeIndex(sizes);
            return idx!=-1?sizes.get(idx):null;
        }
        catch (Throwable ignored)
        {
        }
        return null;
    }
}
