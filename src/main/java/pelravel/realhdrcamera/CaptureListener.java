package pelravel.realhdrcamera;

/**
 * Receives the camera screen's folder, flip and picture-saved actions from RealHdrCameraView.
 */
public interface CaptureListener
{
    void onFolderClicked();

    void onSwitchCamera();

    void onPictureSaved();
}
