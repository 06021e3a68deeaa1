package pelravel.realhdrcamera;

/**
 * Receives a ScrollbarControl's value for filter 1 to 4 when the finger is lifted.
 */
public interface ValueChangeListener
{
    void onValueChanged(float value, int filter);
}
