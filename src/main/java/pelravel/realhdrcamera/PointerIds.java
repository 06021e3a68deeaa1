package pelravel.realhdrcamera;

import android.view.MotionEvent;

import java.util.ArrayList;

//PointerIds: The pointer ids of a gesture, in the order of the event that began it
class PointerIds
{
    ArrayList<Integer> ids = new ArrayList<Integer>();

    void clear()
    {
        ids.clear();
    }

    //Keeps the id of each pointer of the event, by pointer index
    void record(MotionEvent e)
    {
        for (int i=0; i<e.getPointerCount(); i++)
            ids.add(e.getPointerId(i));
    }
}
