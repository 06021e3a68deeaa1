package pelravel.realhdrcamera;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

//TouchTracker: Tracks finger position on screen, and figures out pan/zoom amount from touch
class TouchTracker
{
    //Initial pinch/pan starting values
    ArrayList<Integer> startX;
    /**
     * The four lists are parallel: slot i holds the pointer at position i in pointerIds.ids.
     */
    ArrayList<Integer> startY;

    //Current values
    ArrayList<Integer> lastX;
    ArrayList<Integer> lastY;

    TouchTracker()
    {
        startX = new ArrayList<Integer>();
        startY = new ArrayList<Integer>();
        lastX = new ArrayList<Integer>();
        lastY = new ArrayList<Integer>();
    }

    //Clears all points
    void clearPoints()
    {
        startX.clear();
        startY.clear();
        lastX.clear();
        lastY.clear();
    }

    //Initializes current tracked points using a MotionEvent
    void beginTouch(MotionEvent e, PointerIds pointerIds)
    {
        clearPoints();

        //Get touch position for each pointer
        int n = e.getPointerCount();
        for (int i=0; i<n; i++)
        {
            // pointerIds.ids gives pointer ids, which findPointerIndex converts to this event's
            // index.
            int idx = e.findPointerIndex(pointerIds.ids.get(i));
            startX.add((int) e.getX(idx));
            startY.add((int) e.getY(idx));
            // Start and last begin equal, so an immediate dispatch gives zero pan and scale 1.
            lastX.add((int) e.getX(idx));
            lastY.add((int) e.getY(idx));
        }
    }

    //Convert pan/pinch amount into transform data
    void dispatchGesture(GestureListener listener)
    {
        Log.i("TESTCLICK", "InitailX.size() = " + startX.size());
        // The gesture type is fixed by the pointer count at beginTouch, not by later events.
        if (startX.size()==1)
        { //If one finger is down, pan around... that's it!
            // The pan is in pixels. For example, a start of 100 and a last of 130 gives 30.
            listener.onGesture(lastX.get(0)-startX.get(0), lastY.get(0) - startY.get(0), 1.0f, 0, 0, true, false);
        }
        else if (startX.size()==2)
        { //If two fingers are pinched, calculate zoom amount and pan around
            // Scale is current over starting finger separation: 200 px growing to 300 gives 1.5.
            float sep0 = (float) Math.sqrt((startX.get(0)-startX.get(1))*(startX.get(0)-startX.get(1))+(startY.get(0) - startY.get(1))*(startY.get(0) - startY.get(1)));
            float sep1 = (float) Math.sqrt((lastX.get(0)-lastX.get(1))*(lastX.get(0)-lastX.get(1))+(lastY.get(0) - lastY.get(1))*(lastY.get(0) - lastY.get(1)));
            // The zoom centre is the starting midpoint, using integer division.
            listener.onGesture(0, 0, sep1/sep0, (startX.get(0)+startX.get(1))/2, (startY.get(0)+startY.get(1))/2, false, true);
        }
        else
        { //No fingers or more than 2 fingers: no pan or zoom
            listener.onGesture(0, 0, 1.0f, 0, 0, false, false);
        }
    }

    //Update tracked touch position using a MotionEvent
    void updateTouch(MotionEvent e, PointerIds pointerIds)
    {
        int n = e.getPointerCount();
        try
        {
            for (int i=0; i<n; i++)
            {
                int idx = e.findPointerIndex(pointerIds.ids.get(i));
                // Only slots that exist are overwritten. Exceptions stop the loop and leave the
                // remaining points as they were.
                if (idx>=0 && i<lastX.size())
                {
                    lastX.set(i, (int) e.getX(idx));
                    lastY.set(i, (int) e.getY(idx));
                }
            }
        } catch (Throwable t) { }
    }
}
