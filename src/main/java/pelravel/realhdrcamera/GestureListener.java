package pelravel.realhdrcamera;

//GestureListener: Keeps the last gesture that TouchTracker.dispatchGesture reported
class GestureListener
{
    int panX, panY;             //Pan in pixels since the gesture began
    float scale = 1.0f;         //Pinch scale: current over starting finger separation
    int centerX, centerY;       //Pinch centre
    private boolean translation, scaling;

    void onGesture(int panX, int panY, float scale, int centerX, int centerY, boolean translation, boolean scaling)
    {
        this.panX = panX;
        this.panY = panY;
        this.scale = scale;
        this.centerX = centerX;
        this.centerY = centerY;
        this.translation = translation;
        this.scaling = scaling;
    }

    boolean isTranslation() { return translation; }
    boolean isScale() { return scaling; }
}
