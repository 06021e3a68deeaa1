/*
 * A horizontal slider view that draws a gradient track with a thumb. Touch down and move convert
 * the x coordinate into progress between 0 and 1 and redraw. On lift, the listener is called on
 * the main looper after 5 ms, and the touch listener stays detached until that call runs, so
 * touches in between are ignored. Layout metrics are recomputed inside onDraw whenever the size
 * differs from the cached one. setProgress moves the thumb from code and stores an integer that is
 * handed back unchanged to the listener.
 */
package pelravel.realhdrcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScrollbarControl extends View implements View.OnTouchListener
{
	Context context = null;
	
	Paint paint;
	Rect bounds;
	
	/**
	 * Thumb position along the track, from 0 at the left to 1 at the right.
	 */
	float progress;
	
	private int value;
	ValueChangeListener listener;
	Handler handler = null;
	
	private boolean disabled;
	
	int viewWidth;
	int viewHeight;
	int thumbHeight;
	int trackLength;
	int trackTop;
	int trackBottom;
	int centerY;
	int thumbWidth;
	int padding;
	int trackEnd;
	
	Shader topGradient;
	Shader topAltGradient;
	Shader bottomGradient;
	Shader bottomAltGradient;
	
    /**
     * setContext runs init, so the paint, rectangle, handler and touch listener all exist once
     * construction ends.
     */
    public ScrollbarControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setContext(context);
    }

    /**
     * The handler is built only when a context is set; onTouch's release path posts through it.
     */
    public void init()
    {
		paint = new Paint();
		bounds = new Rect();

		disabled = false;
		viewWidth = 0;
		viewHeight = 0;
		
		if(context != null)
			handler = new Handler(context.getMainLooper());
		
		setOnTouchListener(this);
		
		this.invalidate();
	}
	
	/**
	 * Progress is clamped, so 1.3 becomes 1.0. The call is ignored entirely while disabled.
	 */
	public void setProgress(float progress, int value)
	{
		if(disabled)
			return;
		
		this.progress = Math.max(0.0f, Math.min(1.0f, progress));
		
		this.value = value;
		invalidate();
	}
	
	/**
	 * Worked example for 600x100: centerY 50 gives thumbHeight max(10, 18) = 18, and centerY
	 * shifts to 60. padding is 6 and trackEnd 594, giving a track from y 51 to 69 and thumbWidth
	 * 12. trackLength is 594 - 6 - 12 = 576.
	 */
	void updateLayout(int w, int h)
	{
		viewWidth = w;
		viewHeight = h;
		
		centerY = viewHeight / 2;
		thumbHeight = Math.max(centerY > 10 ? 10 : centerY, (int)(centerY * 0.3636363f));
		centerY += viewHeight / 10;
		padding = Math.max(4, viewWidth/100);
		trackEnd = viewWidth - Math.max(6, viewWidth/100);
		
		trackTop = centerY - thumbHeight/2;
		trackBottom = centerY + thumbHeight/2;
		
		// MIRROR tiling repeats the black-to-colour ramp in reverse past its midpoint, so the bar
		// is dark at both edges and light in the middle.
		topGradient = new LinearGradient(0, trackTop, 0, (trackTop + trackBottom)/2,
				0xff000000, 0xffc8c8c8, Shader.TileMode.MIRROR);

		topAltGradient = new LinearGradient(0, trackTop, 0, (trackTop + trackBottom)/2,
				0xff000000, 0xff87A4D7, Shader.TileMode.MIRROR);

		bottomGradient = new LinearGradient(0, centerY - thumbHeight, 0, centerY, 
				0xff000000, 0xffc8c8c8, Shader.TileMode.MIRROR);

		bottomAltGradient = new LinearGradient(0, centerY - thumbHeight, 0, centerY, 
				0xff000000, 0xff87A4D7, Shader.TileMode.MIRROR);
		
		thumbWidth = padding*2;
		// The thumb centre runs from padding + thumbWidth/2 to trackEnd - thumbWidth/2, a span of
		// exactly trackLength; in the 600-wide example that is 12 to 588.
		trackLength = trackEnd - padding - thumbWidth;
	}
	
	void setContext(Context context)
	{
		this.context = context;
		init();
	}
	
	public void setListener(ValueChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
    protected void onDraw(Canvas canvas)
    {
		if(disabled)
			return;
		
		int w = getWidth();
		int h = getHeight();
		
		if(w != viewWidth || h != viewHeight)
			updateLayout(w, h);

		// With trackLength 576 and progress 0.5, the thumb centre is 288 + 6 + 6 = 300.
		int thumbCenter = (int)(trackLength * progress) + padding + thumbWidth/2;

		// The part of the track right of the thumb gets the grey gradient, and the part left of it
		// the blue alternative.
		bounds.set(thumbCenter - thumbWidth/2, trackTop, trackEnd, trackBottom);
    	paint.setShader(topGradient);
		canvas.drawRect(bounds, paint);
    	
		bounds.set(padding, trackTop, thumbCenter - thumbWidth/2, trackBottom);
    	paint.setShader(topAltGradient);
		canvas.drawRect(bounds, paint);

		// End caps are drawn taller than the track: blue on the left and grey on the right.
		bounds.set(0, centerY - thumbHeight, padding, centerY + thumbHeight);
    	paint.setShader(bottomAltGradient);
		canvas.drawRect(bounds, paint);

		bounds.set(trackEnd, centerY - thumbHeight, viewWidth, centerY + thumbHeight);
    	paint.setShader(bottomGradient);
		canvas.drawRect(bounds, paint);

		// The thumb reuses the grey bottomGradient shader still set on paint by the previous step.
		bounds.set(thumbCenter - thumbWidth/2, centerY - thumbHeight, thumbCenter + thumbWidth/2, centerY + thumbHeight);
		canvas.drawRect(bounds, paint);

    }

    /**
     * Exact sizes are kept. AT_MOST is capped at 1200 px, and an unspecified size becomes 1200 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int mode;
        int width;
        int height;

        mode = MeasureSpec.getMode(widthMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);

        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        if(mode != MeasureSpec.EXACTLY)
        {
        	if(mode == MeasureSpec.AT_MOST)
        	{
        	    width = Math.min(width, 1200);
        	}
        	else
        		width = 1200;
        }

        if(hmode != MeasureSpec.EXACTLY)
        {
        	if(hmode == MeasureSpec.AT_MOST)
        	{
        	    height = Math.min(height, 1200);
        	}
        	else
        		height = 1200;
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	invalidate();
    	
    	if(disabled)
    	{
    	}
    }

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(disabled)
			return true;
		
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int posX = (int)event.getX();
			// The touch position is clamped to the thumb-centre range, so x = 1000 in the 600-wide
			// example becomes 588, and progress is (588 - 12) / 576 = 1.0.
			posX = Math.max(padding + thumbWidth/2, Math.min(trackEnd - thumbWidth/2, posX));
			progress = (float)(posX - padding - thumbWidth/2) / (float)trackLength;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if(listener != null)
			{
				// deliver the value slightly delayed; call directly if posting fails
		        setOnTouchListener(null);
		        
		        boolean result = handler.postDelayed(new Runnable() {
					
					@Override
					public void run()
					{
						listener.onValueChanged(progress, value);
				        setOnTouchListener(ScrollbarControl.this);
						invalidate();
					}
				}, 5);
		        
		        // postDelayed returns false when the message cannot be queued, so the listener is
		        // then called right away on the touch thread.
		        if(!result)
		        {
					listener.onValueChanged(progress, value);
			        setOnTouchListener(ScrollbarControl.this);
					invalidate();		        	
		        }
				return true;
			}
			break;
		}
		// Every event is consumed, including while disabled and when no listener is set.
		return true;
	}
	
}
