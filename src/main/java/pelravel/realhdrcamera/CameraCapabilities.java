/*
 * Records what a legacy android.hardware.Camera reports about preview sizes, flash, focus,
 * metering areas and zoom, as public fields filled by one readParameters call.
 */
package pelravel.realhdrcamera;

import android.hardware.Camera;

import java.util.List;

class CameraCapabilities 
{
	public boolean flashSupported = false;
	public boolean torchSupported = false;
	public boolean autoFocusSupported = false;
	public boolean focusAreasSupported = false;
	public boolean meteringAreasSupported = false;
	public boolean continuousFocusSupported = false;
	public boolean smoothZoomSupported = false;
	public boolean zoomSupported = false;
	/**
	 * Highest zoom index from getMaxZoom. It stays 0 when zoom is unsupported.
	 */
	public int maxZoom = 0;
	List<Camera.Size> supportedPreviewSizes;

   /**
    * Null parameters leave every field at its default. Flags are only ever set to true, never
    * cleared, so a second call keeps earlier true values.
    */
   public void readParameters(Camera.Parameters params)
   {
       if(params == null)
           return;

       supportedPreviewSizes = params.getSupportedPreviewSizes();

       List<String> flashModes = params.getSupportedFlashModes();
       if(flashModes != null)
       {
           // Any non-null flash-mode list counts as flash support. Torch additionally requires
           // FLASH_MODE_TORCH to appear in that list.
           flashSupported = true;
           for(int i=0; i<flashModes.size(); i++)
           {
           	if(flashModes.get(i).equals(Camera.Parameters.FLASH_MODE_TORCH))
           		torchSupported = true;
           }
       }

       List<String> focusModes = params.getSupportedFocusModes();
       if(focusModes != null)
       {
           if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
           	autoFocusSupported = true;
           if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
           	continuousFocusSupported = true;
       }
       else
       {
           // A null focus-mode list is treated as autofocus being available.
           autoFocusSupported = true;
       }

       if(params.getMaxNumFocusAreas() > 0)
       	focusAreasSupported = true;
       if(params.getMaxNumMeteringAreas() > 0)
       	meteringAreasSupported = true;
       
       if(params.isZoomSupported())
       {
       	zoomSupported = true;
       	maxZoom = params.getMaxZoom();
       }
       
       // Smooth zoom is recorded only when plain zoom is also supported.
       if(zoomSupported && params.isSmoothZoomSupported())
       	smoothZoomSupported = true;
       
   }
}
