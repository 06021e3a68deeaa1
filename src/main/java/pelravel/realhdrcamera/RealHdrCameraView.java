/*
 * Shows a camera preview with a bottom control bar, and turns taps and pinches on it into camera
 * actions. initCamera opens the camera, reads its capabilities and loads the icon bitmaps. The
 * SurfaceHolder callbacks then size and start the preview and build displayMatrix. onDraw repaints
 * the bar through drawOverlay, which stores each icon's on-screen rectangle. A single-finger
 * gesture is replayed through handleTouchAction, which hit-tests those rectangles to focus, cycle
 * the timer mode, toggle the torch or start a capture. A capture runs startCountdown,
 * triggerAutoFocus, onAutoFocus, takePicture and onPictureTaken in turn, and the busy flag blocks
 * touches meanwhile; release, also called from surfaceDestroyed, stops everything for good.
 */
package pelravel.realhdrcamera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.view.MotionEventCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class RealHdrCameraView extends SurfaceView implements
		Camera.AutoFocusCallback, Camera.PictureCallback,
		SurfaceHolder.Callback {

	/**
	 * Stores the device's latest orientation reading into the orientation field; release disables
	 * it and drops it.
	 */
	OrientationEventListener orientationListener;
	/**
	 * Set by findNearestButton when the touch falls inside the control bar, widened by a quarter
	 * of its size on each side.
	 */
	boolean touchHit;
	/**
	 * Camera zoom at the start of a gesture, as a fraction of maxZoom from 0 to 1; onTouchEvent
	 * adds the pinch scale to it.
	 */
	float zoomBase;
	private int focusAreaSize;

	private SurfaceHolder surfaceHolder = null;

	private CameraController cameraController = null;

	private CameraConfigurator cameraConfigurator = null;

	private CameraCapabilities cameraCapabilities = null;

	/**
	 * Preview size chosen by the configurator; onMeasure fits the view's aspect ratio to it and
	 * surfaceChanged applies it.
	 */
	Camera.Size previewSize;

	/**
	 * Delay in milliseconds before onAutoFocus schedules the next routine focus pass when no
	 * capture is waiting.
	 */
	int focusDelay = 3000;
	/**
	 * True while a capture waits on an autofocus result, so that onAutoFocus takes the picture
	 * instead of scheduling another pass.
	 */
	boolean awaitingFocus = false;
	/**
	 * Failed focus attempts for the pending capture; after one retry the picture is taken even if
	 * focus failed again.
	 */
	int focusRetries = 0;

	Paint paint = new Paint();

	/**
	 * Main-looper handler for the countdown, delayed focus and listener runnables; several paths
	 * clear all of its callbacks at once with removeCallbacksAndMessages(null).
	 */
	Handler handler = null;

	Runnable autoFocusRunnable = null;
	Runnable countdownRunnable;
	Context context = null;
	Runnable folderAction = null;
	Runnable switchCameraAction = null;
	Runnable pictureSavedAction = null;

	String savePath = null;
	public boolean hasCamera;

	Bitmap bitmapShutter, bitmapFlip, bitmapModeB, bitmapModeC, bitmapModeA,
			bitmapFlashOn, bitmapFlashOff, bitmapFrame;

	final boolean ready = false;

	boolean needsRotationFix = false;

	/**
	 * Shared output of drawBitmapInRect, overwritten by every call; callers copy it into their own
	 * rectangle with set before the next draw.
	 */
	Rect drawRect = new Rect();

	Rect spareRect = new Rect();
	/**
	 * Control bar rectangle from the last frame, used as the outer hit test in findNearestButton.
	 */
	Rect sliderRect = new Rect();

	/**
	 * Icon hit rectangles, refreshed every frame in drawOverlay and read by findNearestButton;
	 * before the first frame they are empty.
	 */
	Rect captureRect = new Rect();

	Rect flipRect = new Rect();

	Rect flashRect = new Rect();

	Rect folderRect = new Rect();

	Rect modeRect = new Rect();

	/**
	 * Timer mode: 0 waits 3 seconds, 1 waits 5 seconds, 2 captures at once; each tap on the mode
	 * icon cycles it 2, 0, 1 and back to 2.
	 */
	int modeIndex = 2;

	/**
	 * Raw device orientation in degrees from the listener, or ORIENTATION_UNKNOWN; takePicture
	 * snaps it to a multiple of 90.
	 */
	int orientation = 0;

	/**
	 * Set by release and not cleared afterwards, so most entry points check it and do nothing once
	 * the view is released.
	 */
	boolean released = false;

	/**
	 * True from the start of a capture until onPictureTaken, or until starting focus throws; while
	 * it is set, touches are ignored and applyFlashMode and startCountdown return early.
	 */
	boolean busy = false;

	CaptureListener listener = null;

	private GestureListener gestureState = new GestureListener();

	private TouchTracker touchTracker = new TouchTracker();

	/**
	 * Inverse of the camera-to-view transform built in surfaceChanged; it maps view pixels into
	 * the camera's -1000 to 1000 focus-area space and is null until the first surfaceChanged.
	 */
	Matrix displayMatrix;

	private PointerIds pointerIds = new PointerIds();
	/**
	 * Set after a finger lifts or joins, so the next ACTION_MOVE restarts tracking from the
	 * fingers still down.
	 */
	private boolean pendingDownEvent = false;

	/**
	 * View size seen by the previous frame; a change drops stale touch points.
	 */
	private int lastWidth = 0, lastHeight = 0;

	int todayOfYear = 1;
	boolean promoShown = false;
	RectF tmpSrcRect = new RectF();
	RectF tmpDstRect = new RectF();
	Matrix tmpMatrix = new Matrix();
	int reserved = 0;
	/**
	 * How far the view extends past its left and top edges, so the bar is drawn inside the visible
	 * part.
	 */
	int[] offsetXY = new int[2];
	Rect textBounds = new Rect();

	/**
	 * Stores the output path and listener, then opens the camera for cameraMode: 0 selects the
	 * default camera and anything else the front one. hasCamera is false only when initCamera
	 * returns 0.
	 */
	public RealHdrCameraView(Context context, int cameraMode, String savePath,
                             CaptureListener listener) {
		super(context);
		this.savePath = savePath;
		this.listener = listener;
		released = false;
		
		if (initCamera(context,cameraMode) == 0) {
			hasCamera = false;
		} else {
			hasCamera = true;
		}

	}

	/**
	 * Builds a square of 10 pixels times sizeMultiplier, centred on the touch and kept inside the
	 * view by clamp, then maps it through displayMatrix into camera area coordinates. For a touch
	 * at (540, 960) with multiplier 1.5, the box is 15 pixels wide and runs from (533, 953) to
	 * (548, 968) before mapping.
	 */
	private Rect makeFocusRect(float x, float y, float sizeMultiplier) {
		focusAreaSize = 10;
		int boxSize = (int) (focusAreaSize * sizeMultiplier);
		int left = clamp((int) x - boxSize / 2, 0, getWidth() - boxSize);
		int top = clamp((int) y - boxSize / 2, 0, getHeight() - boxSize);
		RectF tempRect = new RectF(left, top, left + boxSize, top + boxSize);
		displayMatrix.mapRect(tempRect);
		return new Rect(Math.round(tempRect.left), Math.round(tempRect.top),
				Math.round(tempRect.right), Math.round(tempRect.bottom));
	}

	/**
	 * Paints the countdown digits and the bottom control bar, placing each icon relative to the
	 * shutter and saving its rectangle for hit testing. It ends by scheduling the next redraw
	 * itself, so once started the view repaints every 100 ms, or every 50 ms while the shutter
	 * animation runs.
	 */
	private void drawOverlay(Canvas canvas) {
		if (released)
			return;
		if (cameraController == null)
			return;

		if (hasCamera == false || cameraController.isOpen() == false)
			return;

		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// A size change means the stored touch points refer to the old layout.
		if (lastWidth != viewWidth || lastHeight != viewHeight) {
			clearTouchTracking();
		}
		lastWidth = viewWidth;
		lastHeight = viewHeight;

		int viewRight = getRight();
		int viewLeft = getLeft();
		int viewBottom = getBottom();
		int viewTop = getTop();

		offsetXY[0] = Math.max(0, -viewLeft);
		offsetXY[1] = Math.max(0, -viewTop);

		// When the view starts above or left of its parent, the sum gives the visible extent;
		// otherwise the difference is the full size. With top -100 and bottom 2000, the sum 1900
		// is smaller than the difference 2100 and is used.
		int bottomOffset = Math.min(viewBottom + viewTop, viewBottom - viewTop);
		int rightOffset = Math.min(viewRight + viewLeft, viewRight - viewLeft);

		int left = offsetXY[0];
		// The bar takes the lowest tenth of the visible height: with 1920 visible pixels and no
		// offset, it runs from 1728 to 1920.
		int top = (int) (offsetXY[1] + bottomOffset - bottomOffset * 0.1f);
		int right = (int) (offsetXY[0] + rightOffset);
		int bottom = (int) (offsetXY[1] + bottomOffset);

		int xOrigin = offsetXY[0];
		int yOrigin = offsetXY[1];
		int xLimit = offsetXY[0] + rightOffset;
		int yLimit = offsetXY[1] + bottomOffset;

		// While a countdown runs, the remaining seconds are drawn large in the middle of the
		// visible area.
		if (countdownSeconds != 0) {
			this.paint.setARGB(220, 135, 164, 215);

			int rectHeight = yLimit - yOrigin;
			int centerY = (yLimit + yOrigin) / 2;
			int centerX = (xLimit + xOrigin) / 2;
			int strokeWidth = rectHeight / 100;
			strokeWidth = Math.max(3, strokeWidth);

			this.paint.setStrokeWidth(Math.max(3, strokeWidth));

			int targetHeight = rectHeight / 4;
			int startSize = rectHeight / 2;
			int minSize = rectHeight / 8;
			String countText = countdownSeconds + "";

			// Shrinks the text one pixel at a time from half the visible height until its measured
			// height fits in a quarter of it, stopping at an eighth.
			for (int size = startSize; size > minSize; size--) {
				this.paint.setTextSize(size);
				this.paint.getTextBounds(countText, 0, countText.length(),
						textBounds);
				if (textBounds.bottom - textBounds.top <= targetHeight) {
					break;
				}
			}

			int textHeight = textBounds.bottom - textBounds.top;
			int textWidth = textBounds.right - textBounds.left;

			float posX = centerX - textWidth / 2;
			// Subtracting textBounds.top, which is negative for glyphs above the baseline, turns
			// the wanted top edge into the baseline position that drawText expects.
			float posY = yOrigin + (centerY - textHeight / 2) - textBounds.top;

			canvas.drawText(countText, posX, posY, this.paint);
		}
		this.paint.setARGB(190, 50, 50, 50);
		canvas.drawRect(left, top, right, bottom, this.paint);
		sliderRect.set(left, top, right, bottom);
		int inset = 1;
		this.paint.setARGB(180, inset, inset, inset);
		canvas.drawLine(left, top, right, top, this.paint);
		canvas.drawLine(left, top + inset, right, top + inset, this.paint);

		// Icons are laid out centred inside 99 percent of the bar, so they keep a thin margin.
		int availWidth = (int) ((right - left) * 0.99f);
		int availHeight = (int) ((bottom - top) * 0.99f);

		int centeredLeft = left + ((right - left) - availWidth) / 2;
		int shutterRight = centeredLeft + availWidth;
		int shutterTop = top + ((bottom - top) - availHeight) / 2;
		int shutterBottom = shutterTop + availHeight;

		int midShutterX = (centeredLeft + shutterRight) / 2;
		int halfAvailHeight = availHeight / 2;

		// The shutter is drawn in a square as wide as the bar is high, centred horizontally.
		int iconEdgeX1 = midShutterX - halfAvailHeight;
		int iconEdgeX2 = midShutterX + halfAvailHeight;

		// The shutter press animation. shutterScale moves 0.05 per frame toward shutterScaleTarget.
		// Near the target, the target is reset to 1 so the icon grows back, and it is clamped at 1.
		if (shutterScale > shutterScaleTarget) {
			shutterScale -= shutterScaleStep;
			if (shutterScale - shutterScaleStep < shutterScaleTarget) {
				shutterScaleTarget = 1;
			}
		} else if (shutterScale < shutterScaleTarget) {
			shutterScale += shutterScaleStep;
			if (shutterScale + shutterScaleStep > 1) {
				shutterScale = 1;
			}
		}

		drawRect = drawBitmapInRect(iconEdgeX1, iconEdgeX2,
				shutterTop, shutterBottom, canvas, bitmapShutter, shutterScale,
				false);

		// The hit rectangle is taken only at full scale, so the shrunken icon during the animation
		// does not shrink the touch target.
		if (shutterScale == 1) {
			captureRect.set(drawRect);
		}
		// From here on, inset holds 12 percent of the shutter height; each side icon has two
		// insets trimmed from both its top and its bottom.
		inset = (int) (captureRect.height() * 0.12f);

		// The frame icon sits at the bar's left end in a box as wide as the shutter and is drawn
		// at 60 percent of that box; its drawn rectangle becomes the folder button.
		int leftFrameX = centeredLeft;
		int rightFrameX = leftFrameX + captureRect.right - captureRect.left;
		int topFrameY = shutterTop;
		int bottomFrameY = shutterBottom;
		int centerFrameX = (leftFrameX + rightFrameX) / 2;
		int centerFrameY = (topFrameY + bottomFrameY) / 2;
		int folderWidth = (int) ((rightFrameX - leftFrameX) * 0.60f);
		int folderHeight = (int) ((bottomFrameY - topFrameY) * 0.60f);

		drawRect = drawBitmapInRect(centerFrameX - folderWidth / 2, centerFrameX + folderWidth
				/ 2, centerFrameY - folderHeight / 2, centerFrameY + folderHeight / 2, canvas,
				bitmapFrame, 1f, false);
		folderRect.set(drawRect);

		// The mode icon is centred halfway between the folder icon's right edge and the shutter's
		// left edge, in a box whose width is 65 percent of the shutter height.
		iconEdgeX1 = (folderRect.right + captureRect.left) / 2
				- (int) (captureRect.height() * 0.65f) / 2;
		iconEdgeX2 = iconEdgeX1
				+ (int) (captureRect.height() * 0.65f);

		if (modeIndex == 0) {
			drawRect = drawBitmapInRect(iconEdgeX1, iconEdgeX2,
					shutterTop + inset * 2, shutterBottom - inset * 2, canvas,
					bitmapModeA, 1f, false);
			modeRect.set(drawRect);
		} else if (modeIndex == 1) {
			drawRect = drawBitmapInRect(iconEdgeX1, iconEdgeX2,
					shutterTop + inset * 2, shutterBottom - inset * 2, canvas,
					bitmapModeB, 1f, false);
			modeRect.set(drawRect);
		} else {
			drawRect = drawBitmapInRect(iconEdgeX1, iconEdgeX2,
					shutterTop + inset * 2, shutterBottom - inset * 2, canvas,
					bitmapModeC, 1f, false);
			modeRect.set(drawRect);
		}

		// A 1-pixel placeholder keeps flipRect.left at the bar's right edge for the flash layout
		// below when no flip icon is drawn; otherwise the flip icon sits flush with that edge.
		flipRect.set(shutterRight - 1, shutterTop, shutterRight, shutterTop + 1);
		if (cameraController != null && cameraController.cameraFound) {
			iconEdgeX1 = shutterRight
					- (int) (captureRect.height() * 0.65f);
			iconEdgeX2 = shutterRight;
			drawRect = drawBitmapInRect(iconEdgeX1, iconEdgeX2,
					shutterTop + inset * 2, shutterBottom - inset * 2, canvas,
					bitmapFlip, 1f, false);
			flipRect.set(drawRect);
		}
		// When the torch is unsupported, a 1-pixel flashRect beside the mode icon is left in
		// place; findNearestButton skips it in that case.
		flashRect.set(modeRect.right + 1, shutterTop, modeRect.right + 2,
				shutterTop + 1);
		if (cameraCapabilities.torchSupported) {
			// The flash icon is centred between the shutter's right edge and the flip icon's left
			// edge. iconEdgeX1 is the right edge here, so the draw calls pass the pair swapped.
			iconEdgeX1 = (flipRect.left + captureRect.right) / 2
					+ (int) (captureRect.height() * 0.65f) / 2;
			iconEdgeX2 = iconEdgeX1
					- (int) (captureRect.height() * 0.65f);

			if (flashOn) {
				drawRect = drawBitmapInRect(iconEdgeX2, iconEdgeX1,
						shutterTop + inset * 2, shutterBottom - inset * 2,
						canvas, bitmapFlashOn, 1f, false);
			} else {
				drawRect = drawBitmapInRect(iconEdgeX2, iconEdgeX1,
						shutterTop + inset * 2, shutterBottom - inset * 2,
						canvas, bitmapFlashOff, 1f, false);
			}
			flashRect.set(drawRect);
		}

		if (shutterScale == 1f) {
			postInvalidateDelayed(100);
		} else {
			postInvalidateDelayed(50);
		}
	}

	/**
	 * Checks max first, so when min exceeds max, as when the focus box is wider than the view, the
	 * result is max: clamp(5, 0, -2) gives -2.
	 */
	private int clamp(int value, int min, int max) {
		if (value > max) {
			return max;
		} else if (value < min) {
			return min;
		} else {
			return value;
		}
	}

	/**
	 * Drops all tracked touches, pointer ids and any pending restart without dispatching a
	 * gesture.
	 */
	private void clearTouchTracking() {
		pendingDownEvent = false;
		if (touchTracker != null) {
			touchTracker.clearPoints();
		}
		if (pointerIds != null) {
			pointerIds.clear();
		}
	}

	/**
	 * Returns the clockwise degrees to pass to setDisplayOrientation, derived from the display
	 * rotation and the sensor mount angle. It also sets needsRotationFix when the result is 90 or
	 * 270. The cast requires the context to be a MyCameraActivity.
	 */
	private int getCameraRotation() {
		if (released)
			return 0;
		needsRotationFix = true;
		if (context == null)
			return 0;
		if (cameraController == null)
			return 0;

		int degrees = 0;

		MyCameraActivity activity = (MyCameraActivity) context;
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The front camera's angle is added and then negated: mount 270 with the display at 90
		// gives (270+90)%360 = 0, then 0. The back path reads camera id 0: mount 90 with the
		// display at 0 gives 90.
		if (cameraController.openMode == 1) {
			Camera.getCameraInfo(cameraController.frontCameraId, info);
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			Camera.getCameraInfo(0, info);
			result = (info.orientation - degrees + 360) % 360;
		}

		if (result == 0 || result == 180) {
			needsRotationFix = false;
		}
		return result;
	}

	/**
	 * Starts the focus step of a capture. It sets busy, clears every pending handler callback and
	 * asks for autofocus with awaitingFocus set, so onAutoFocus takes the picture. Cameras without
	 * autofocus capture at once, and any exception clears busy so touches work again.
	 */
	private void triggerAutoFocus() {
		if (released)
			return;
		if (busy)
			return;
		busy = true;
		handler.removeCallbacksAndMessages(null);
		try {
			if (cameraCapabilities.autoFocusSupported) {
				// Continuous-picture mode is first switched to auto by refocusIfNeeded, and the
				// focus call waits 50 ms after that parameter change.
				if (cameraController.getParameters().getFocusMode()
						.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					refocusIfNeeded(false);
					// This Handler is bound to the calling thread's looper rather than the handler
					// field, so the removeCallbacksAndMessages calls elsewhere do not cancel it.
					new android.os.Handler().postDelayed(new Runnable() {
						public void run() {
							awaitingFocus = true;
							if (cameraController != null
									&& cameraCapabilities != null) {
								cameraController.autoFocus(
										RealHdrCameraView.this, cameraCapabilities);
							}
						}
					}, 50);

				} else {
					awaitingFocus = true;
					cameraController.autoFocus(this, cameraCapabilities);
				}
			} else {
				takePicture();
			}
		} catch (Exception e) {
			busy = false;
		}
	}

	/**
	 * Per-button scratch arrays for findNearestButton, indexed by slot: 0 shutter, 1 folder, 2
	 * flip, 3 flash, 5 mode; slots 4 and 6 are always invalid.
	 */
	boolean[] buttonCandidateValid = new boolean[7];
	int[] buttonCandidateDist = new int[7];

	/**
	 * Returns a button id for a point: 0 when nothing is hit, otherwise the slot plus one. A
	 * rectangle counts when the point lies inside it widened by a quarter of its size on each
	 * side, and among several such rectangles the one whose centre is nearest wins. Flip and flash
	 * are tested only when their icons are drawn.
	 */
	int findNearestButton(int touchX, int touchY) {
		touchHit = isPointInRect(touchX, touchY, sliderRect, true, true) == true;
		int nearestIndex = 0;
		if (touchHit) {
			buttonCandidateValid[0] = isPointInRect(touchX, touchY, captureRect,
					true, true);
			buttonCandidateDist[0] = distanceToCenter(touchX, touchY, captureRect);

			buttonCandidateValid[1] = isPointInRect(touchX, touchY, folderRect,
					true, true);
			buttonCandidateDist[1] = distanceToCenter(touchX, touchY, folderRect);

			// flip/flash
			buttonCandidateValid[2] = false;
			buttonCandidateValid[3] = false;
			buttonCandidateValid[4] = false;
			buttonCandidateValid[5] = false;
			buttonCandidateValid[6] = false;
			if (cameraController != null && cameraController.cameraFound) {
				buttonCandidateValid[2] = isPointInRect(touchX, touchY,
						flipRect, true, true);
				buttonCandidateDist[2] = distanceToCenter(touchX, touchY,
						flipRect);
			}

			if (cameraCapabilities.torchSupported) {
				buttonCandidateValid[3] = isPointInRect(touchX, touchY,
						flashRect, true, true);
				buttonCandidateDist[3] = distanceToCenter(touchX, touchY,
						flashRect);
			}

			buttonCandidateValid[4] = false;
			buttonCandidateValid[5] = isPointInRect(touchX, touchY, modeRect,
					true, true);
			buttonCandidateDist[5] = distanceToCenter(touchX, touchY, modeRect);

			buttonCandidateValid[6] = false;

			// Squared distances of 100000 or more, about 316 pixels, never win.
			int currentDistance = 100000;
			int currentIndex = -1;
			for (int i = 0; i < 7; i++) {
				if (buttonCandidateValid[i] == true) {
					if (currentDistance > buttonCandidateDist[i]) {
						currentDistance = buttonCandidateDist[i];
						currentIndex = i;
					}
				}
			}

			// button id is the candidate slot + 1; 0 means no button was hit
			if (currentIndex != -1) {
				nearestIndex = currentIndex + 1;
			}
		}

		return nearestIndex;
	}

	/**
	 * Squared distance, which is enough for comparing: a point 3 pixels right of and 4 pixels
	 * below the centre gives 25.
	 */
	int distanceToCenter(int x, int y, Rect rect) {
		return (rect.centerX() - x) * (rect.centerX() - x)
				+ (rect.centerY() - y) * (rect.centerY() - y);
	}

	/**
	 * Registers the surface callbacks, creates the main-looper handler and the runnables, and
	 * opens the default camera for index 0 or the front camera otherwise. It then reads the
	 * camera's capabilities, loads the icons and starts the orientation listener. Returns -1 for a
	 * null context, 0 when the camera did not open, and 1 otherwise.
	 */
	int initCamera(Context context, int cameraIndex){
		this.context = context;
		if (context == null)
			return -1;
		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);

		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		handler = new Handler(context.getMainLooper());
		// SurfaceView skips onDraw by default; clearing this flag lets the overlay draw.
		this.setWillNotDraw(false);

		// Re-runs autofocus only while preview is live and the configured mode is auto; it serves
		// both the periodic refocus and the capture retry.
		autoFocusRunnable = new Runnable() {
			public void run() {
				if (cameraController == null)
					return;
				if (hasCamera && cameraController.isOpen()
						&& cameraController.previewing
						&& cameraConfigurator.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
					cameraController.autoFocus(RealHdrCameraView.this,
							cameraCapabilities);
				}
			}
		};

		// These are posted with a short delay from handleTouchAction and onPictureTaken, and each
		// checks hasCamera when it runs, because release may have run in between.
		folderAction = new Runnable() {
			@Override
			public void run() {
				{
					if (hasCamera) {
						if (listener != null)
							listener.onFolderClicked();
					}
				}
			}
		};
		switchCameraAction = new Runnable() {
			@Override
			public void run() {
				{
					if (hasCamera) {
						if (listener != null)
							listener.onSwitchCamera();
					}
				}
			}
		};
		pictureSavedAction = new Runnable() {
			@Override
			public void run() {
				{
					if (hasCamera) {
						if (listener != null)
							listener.onPictureSaved();
					}
				}
			}
		};

		cameraController = new CameraController(context); 
		boolean cameraOpened = false;
		if (cameraIndex == 0) {
			cameraOpened = cameraController.openDefaultCamera() != null;
		} else {
			cameraOpened = cameraController.openFrontCamera() != null;
		}
		if (cameraOpened == false)
			return 0;

		// The capabilities and the configurator are derived once from these parameters; later code
		// reads them without querying the camera again.
		Camera.Parameters parameters = cameraController.getParameters();
		if (parameters != null) {
			cameraCapabilities = new CameraCapabilities();
			cameraCapabilities.readParameters(parameters);
			cameraConfigurator = new CameraConfigurator(cameraCapabilities);
		}
		// RGB_565 uses half the memory per pixel of ARGB_8888 and has no alpha, and inScaled false
		// decodes the icons at their stored pixel size; drawBitmapInRect scales them when drawing.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;

		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inScaled = false;

		try {

			bitmapShutter = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_17_1, options);
			
			bitmapFrame = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_15_e1, options);

			bitmapFlashOff = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.ic_16_0, options);
			bitmapFlashOn = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_16_1, options);

			if (cameraIndex == 1) {
				bitmapFlip = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_18_1, options);
			} else {
				bitmapFlip = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_18_0, options);
			}

			bitmapModeA = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_1_1, options);
			bitmapModeB = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_21_1, options);
			
			bitmapModeC = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_23_12, options);
			
		} catch (Throwable tt) {
			recycleBitmaps();
		}
		
		try {
			// Only the raw reading is stored; takePicture converts it when a picture is taken. If
			// the listener cannot be created, orientation stays 0.
			orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					RealHdrCameraView.this.orientation = orientation;
				}
			};

			if (orientationListener.canDetectOrientation()) {
				orientationListener.enable();
			}
		} catch (Throwable t22) {
			orientationListener = null;
		}

		// Example for mode 0: startCountdown sets 3 and posts this runnable once; it then shows 2,
		// then 1, and on reaching 0 starts the capture about 3 seconds after the tap.
		countdownRunnable = new Runnable() {
			@Override
			public void run() {
				// Counts down once a second while the value is between 1 and 5. When it reaches
				// 0, or if posting fails, it falls through to start the capture.
				if (countdownSeconds != 0 && handler != null
						&& countdownSeconds > 0 && countdownSeconds < 6) {
					countdownSeconds--;
					if (countdownSeconds != 0 && handler.postDelayed(countdownRunnable, 1000) == true)
						return;
				}

				// triggerAutoFocus returns at once while busy is set, so busy is cleared first.
				busy = false;
				triggerAutoFocus();
			}
		};

		// todayOfYear holds today's day of the year. If the stored day is later, the year has
		// wrapped and 365 is added, so the value that handleTouchAction writes back stays above
		// the stored one.
		Calendar calendar = Calendar.getInstance();
		todayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		SharedPreferences settings = context.getSharedPreferences("GetPro", 0);
		int lastShownDay = settings.getInt("lastshownday", -1);
		promoShown = false;
		if (lastShownDay != -1) {
			if (todayOfYear >= lastShownDay) {
				int numdaysSinceLast = todayOfYear - lastShownDay;
			} else {
				todayOfYear += 365;
			}
		}
		return 1;
	}

	/**
	 * Draws the bitmap as large as fits inside the box while keeping its aspect ratio, either
	 * centred or pinned to the top or left edge when anchorTop is set, and returns the shared
	 * drawRect. A 100x50 icon in a 60x60 box comes out 60x30, 15 pixels down. With a zoom other
	 * than 1, the box first shrinks around its centre and the bitmap is turned by |zoom-1|*180
	 * degrees, so 0.5 halves it and turns it 90 degrees.
	 */
	Rect drawBitmapInRect(int left, int right, int top, int bottom,
			Canvas canvas, Bitmap bitmap, float zoom, boolean anchorTop) {
		// An invalid bitmap, like a released view below, leaves drawRect as the previous call left
		// it.
		if (BitmapUtils.isValid(bitmap) == false)
			return drawRect;

		if (zoom != 1f) {
			int centerY = (bottom + top) / 2;
			int centerX = (right + left) / 2;
			int halfWidth = (int) ((right - left) * zoom) / 2;
			left = centerX - halfWidth;
			right = centerX + halfWidth;
			int halfHeight = (int) ((bottom - top) * zoom) / 2;
			top = centerY - halfHeight;
			bottom = centerY + halfHeight;
		}

		if (released)
			return drawRect;
		final float targetAspectRatio = (float) bitmap.getWidth()
				/ bitmap.getHeight();
		final int width = right - left;
		final float fWidth = width;
		final int height = bottom - top;
		final float fHeight = height;
		final float uniformAspectRatio = fWidth / fHeight;
		if (targetAspectRatio >= uniformAspectRatio) {
			final int newHeight = (int) (fWidth / targetAspectRatio);
			drawRect.left = left;
			drawRect.top = anchorTop == true ? top : top + (height - newHeight)
					/ 2;
			drawRect.right = right;
			drawRect.bottom = drawRect.top + newHeight;
		} else if (targetAspectRatio < uniformAspectRatio) {
			final int newWidth = (int) (fHeight * targetAspectRatio);
			drawRect.left = anchorTop == true ? left : left
					+ (width - newWidth) / 2;
			drawRect.top = top;
			drawRect.right = drawRect.left + newWidth;
			drawRect.bottom = bottom;

		}

		if (zoom != 1) {
			tmpDstRect.left = drawRect.left;
			tmpDstRect.right = drawRect.right;
			tmpDstRect.top = drawRect.top;
			tmpDstRect.bottom = drawRect.bottom;
			tmpSrcRect.left = 0;
			tmpSrcRect.right = bitmap.getWidth();
			tmpSrcRect.top = 0;
			tmpSrcRect.bottom = bitmap.getHeight();

			tmpMatrix.reset();
			tmpMatrix.setRectToRect(tmpSrcRect, tmpDstRect,
					Matrix.ScaleToFit.CENTER);
			tmpMatrix.postRotate(
					(Math.abs(zoom - 1.0f)) * 180,
					(tmpDstRect.left + tmpDstRect.right) / 2,
					(tmpDstRect.top + tmpDstRect.bottom) / 2);

			canvas.drawBitmap(bitmap, tmpMatrix, null);
		} else {
			canvas.drawBitmap(bitmap, null, drawRect, null);
		}

		return drawRect;
	}

	/**
	 * Nulling the fields after recycling makes later draws skip them instead of touching recycled
	 * bitmaps.
	 */
	void recycleBitmaps() {
		BitmapUtils.recycleBitmap(bitmapShutter);
		BitmapUtils.recycleBitmap(bitmapFrame);

		BitmapUtils.recycleBitmap(bitmapFlashOn);
		BitmapUtils.recycleBitmap(bitmapFlashOff);
		BitmapUtils.recycleBitmap(bitmapFlip);
		
		BitmapUtils.recycleBitmap(bitmapModeA);
		BitmapUtils.recycleBitmap(bitmapModeB);
		BitmapUtils.recycleBitmap(bitmapModeC);

		bitmapShutter = null;
		bitmapFrame = null;
		bitmapFlashOff = null;
		bitmapFlashOn = null;
		bitmapFlip = null;
		bitmapModeA = null;
		bitmapModeB = null;
		bitmapModeC = null;
	}

	int downAction = -1;
	boolean flashOn = false;
	boolean secondaryFlag = false;
	int countdownSeconds = 0;

	/**
	 * Acts on a button only when the same id is nearest at both ACTION_DOWN and ACTION_UP, so
	 * sliding from one icon to another does nothing. closeGesture calls it with the gesture's
	 * first and last points.
	 */
	public void handleTouchAction(int touchX, int touchY, int eventType) {
		
		Log.i("TESTCLICK", "XX = " + touchX + " YY " + touchY);
		Log.i("TESTCLICK", "Capture = " + captureRect.left + " " + captureRect.right + " " + captureRect.top + " " + captureRect.bottom);
		Log.i("TESTCLICK", "FlipRc  = " + flipRect.left + " " + flipRect.right + " " + flipRect.top + " " + flipRect.bottom);
		Log.i("TESTCLICK", "FlashRc = " + flashRect.left + " " + flashRect.right + " " + flashRect.top + " " + flashRect.bottom);
		Log.i("TESTCLICK", "FolderRc= " + folderRect.left + " " + folderRect.right + " " + folderRect.top + " " + folderRect.bottom);
		
		if (eventType == MotionEvent.ACTION_DOWN) {
			downAction = findNearestButton(touchX, touchY);
			Log.i("TESTCLICK", "ACTION_DOWN = " + downAction);
			if (downAction == -1)
				return;
		} else if (eventType == MotionEvent.ACTION_UP) {
			
			int upAction = findNearestButton(touchX, touchY);
			Log.i("TESTCLICK", "ACTION_UP = " + upAction);
			if (upAction == downAction) {
				// Id 0 is a tap on the preview outside every icon, and means focus at that point.
				// Any running focus is cancelled first. A 10-pixel focus area and a 15-pixel
				// metering area, both at the maximum weight of 1000, are then set together with
				// auto focus mode, and autofocus starts a second later.
				if (downAction == 0) {
					try {
						handler.removeCallbacks(autoFocusRunnable);
						if (cameraConfigurator.focusMode
								.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
								&& cameraCapabilities.focusAreasSupported) {
							cameraController.cancelAutoFocus(cameraCapabilities);
						} else {
							if (cameraConfigurator.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
									&& cameraController.focusing) {
								cameraController.cancelAutoFocus(cameraCapabilities);
							}
						}

						if (cameraCapabilities.focusAreasSupported) {
							Rect focusRect = makeFocusRect(touchX, touchY, 1.0f);
							Rect meteringRect = makeFocusRect(touchX, touchY,
									1.5f);

							List<Camera.Area> focusArea = new ArrayList<Camera.Area>();
							focusArea.add(new Camera.Area(focusRect, 1000));
							List<Camera.Area> meteringArea = new ArrayList<Camera.Area>();
							meteringArea.add(new Camera.Area(meteringRect, 1000));

							Camera.Parameters parameters = cameraController
									.getParameters();
							if (parameters != null) {
								cameraConfigurator
										.applyFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
								parameters.setFocusAreas(focusArea);

								if (cameraCapabilities.meteringAreasSupported) {
									parameters.setMeteringAreas(meteringArea);
								}
								cameraController.applyParameters(parameters);
							}

							// postDelayed returns false when the looper is exiting; focus then
							// starts at once.
							if (handler.postDelayed(autoFocusRunnable, 1000) == false)
								cameraController.autoFocus(this, cameraCapabilities);
						}
					} catch (Throwable t) {
					}
				} else if (downAction == 1) {
					// Shrinks the shutter icon for the press animation before the capture sequence
					// starts.
					shutterScaleTarget = 0.5f;
					startCountdown();
				} else if (downAction == 2) {
					handler.postDelayed(folderAction, 100);
				} else if (downAction == 3) {
					handler.postDelayed(switchCameraAction, 100);
				} else if (downAction == 4) {
					flashOn = !flashOn;
					applyFlashMode(flashOn);
					invalidate();
				} else if (downAction == 6) {
					modeIndex++;
					if (modeIndex == 3)
						modeIndex = 0;
					invalidate();
				} else if (downAction == 9 && promoShown) {
					promoShown = false;
					SharedPreferences settings = context
							.getSharedPreferences("GetPro", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("lastshownday", todayOfYear);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Restarts pointer and tracker state from this event and records the current zoom as the base
	 * for a pinch: zoom step 10 of a maximum of 40 gives a zoomBase of 0.25.
	 */
	void recordTouch(MotionEvent event) {
		Log.i("TESTCLICK", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		pointerIds.clear();
		pointerIds.record(event);
		touchTracker.beginTouch(event, pointerIds);

		if (cameraCapabilities.zoomSupported) {
			int base = cameraController.getZoom(cameraCapabilities);
			zoomBase = (float) base / cameraCapabilities.maxZoom;
		}
	}

	/**
	 * Switches a camera that is in a non-auto focus mode, such as continuous-picture, to auto
	 * focus, cancelling any running focus first. Returns at once when the camera is not
	 * previewing, lacks autofocus or is already in auto mode. It starts a focus pass only when
	 * triggerAutoFocus is true and the configurator then reports auto mode.
	 */
	void refocusIfNeeded(boolean triggerAutoFocus) {
		if (cameraController == null)
			return;
		if (hasCamera == false || cameraController.isOpen() == false
				|| cameraConfigurator == null
				|| cameraController.previewing == false)
			return;
		if (cameraCapabilities.autoFocusSupported == false)
			return;
		if (cameraConfigurator.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
			return;
		cameraController.cancelAutoFocus(cameraCapabilities);
		Camera.Parameters parameters = cameraController.getParameters();
		if (parameters != null) {
			cameraConfigurator.applyFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
			cameraController.applyParameters(parameters);
		}
		if (cameraConfigurator.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) && triggerAutoFocus) {
			cameraController.autoFocus(this, cameraCapabilities);
		}
	}

	/**
	 * Widens rect by a quarter of its width and height on each side, or by 1 pixel on an axis
	 * whose flag is false, with the edges included. A 100x80 rect at left 200, top 1700 accepts x
	 * from 175 to 325 and y from 1680 to 1800.
	 */
	boolean isPointInRect(int x, int y, Rect rect, boolean expandHorizontally,
			boolean expandVertically) {
		int leftMargin = rect.width() / 4;
		int topMargin = rect.height() / 4;
		if (expandHorizontally == false) {
			leftMargin = 1;
		}
		if (expandVertically == false) {
			topMargin = 1;
		}
		int left = rect.left - leftMargin;
		int right = rect.right + leftMargin;
		int top = rect.top - topMargin;
		int bottom = rect.bottom + topMargin;

		return (x >= left && x <= right && y >= top && y <= bottom);
	}

	/**
	 * Current and target draw scale of the shutter icon, and the change per frame, as used by
	 * drawOverlay.
	 */
	private float shutterScale = 1.0f;
	private float shutterScaleStep = 0.05f;
	private float shutterScaleTarget = 1.0f;

	int drawCount = 0;

	/**
	 * Dispatches the final state of the current gesture. If it was a translation and no second
	 * finger joined, it is replayed as a tap from the first recorded start point to the last
	 * point. Tracking is then reset for the next gesture.
	 */
	void closeGesture() {
		touchTracker.dispatchGesture(gestureState);

		Log.i("TESTCLICK", "CloseCurrentGesture");
		if(gestureState.isTranslation())
		{
			Log.i("TESTCLICK", "isTranslation = true");
		}
		else 
		{
			Log.i("TESTCLICK", "isTranslation = false");
		}
		
		if(singleTapPending == true)
		{
			Log.i("TESTCLICK", "IsdownAndUpWithoutSecondFingure = true");
		}
		else			
		{
			Log.i("TESTCLICK", "IsdownAndUpWithoutSecondFingure = false");
		}
			
		
		if (gestureState.isTranslation()) {
			if(singleTapPending == true)
			{
				handleTouchAction(touchTracker.startX.get(0), touchTracker.startY.get(0), MotionEvent.ACTION_DOWN);
				handleTouchAction(touchTracker.lastX.get(0), touchTracker.lastY.get(0), MotionEvent.ACTION_UP);
				singleTapPending = false;
			}
		}
		touchTracker.clearPoints();
		pointerIds.clear();
	}

	/**
	 * Set at ACTION_DOWN and cleared when a second finger or a cancel arrives; closeGesture treats
	 * the gesture as a tap only while it is set.
	 */
	private boolean singleTapPending;

	/**
	 * Turns the torch on or off through the configurator. Focus is cancelled before the change and
	 * restarted afterwards in auto mode, which keeps the periodic refocus running. Does nothing
	 * while busy, so a capture's flash setting does not change mid-shot.
	 */
	void applyFlashMode(boolean enableFlash) {
		if (released)
			return;
		if (busy)
			return;
		if (cameraController == null)
			return;
		if (hasCamera == false || cameraController.isOpen() == false)
			return;
		{
			cameraController.cancelAutoFocus(cameraCapabilities);
			Camera.Parameters parameters = cameraController.getParameters();
			if (parameters == null)
				return;
			cameraConfigurator.applyFlashMode(parameters, enableFlash,
					cameraCapabilities);
			cameraController.applyParameters(parameters);
			if (cameraConfigurator.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				cameraController.autoFocus(this, cameraCapabilities);
			}
		}

	}

	/**
	 * Marks the view released first, so callbacks that arrive later return early, then stops
	 * orientation and touch tracking. When a camera exists, it frees the icons, clears all handler
	 * callbacks, and stops and releases the camera. The controller is nulled so that every guard
	 * on it short-circuits.
	 */
	public void release() {
		released = true;
		if (orientationListener != null)
			orientationListener.disable();
		orientationListener = null;
		if (touchTracker != null)
			touchTracker.clearPoints();
		touchTracker = null;
		if (pointerIds != null)
			pointerIds.clear();
		pointerIds = null;
		if (cameraController != null) {
			recycleBitmaps();
			hasCamera = false;
			handler.removeCallbacksAndMessages(null);

			if (flashOn == true) {
				applyFlashMode(false);
				flashOn = false;
			}

			// Preview is restarted if needed, so cancelAutoFocus and stopPreview run against a
			// previewing camera.
			if (cameraController.previewing == false) {
				cameraController.startPreview();
			}
			cameraController.cancelAutoFocus(cameraCapabilities);
			cameraController.stopPreview();
			cameraController.release();
			cameraController = null;
		}
	}

	/**
	 * Sets the JPEG rotation from the device orientation and removes GPS data, then hands off to
	 * the camera; the result arrives in onPictureTaken. Does nothing unless preview is running.
	 */
	public void takePicture() {
		if (released) {
			return;
		}
		if (cameraController == null)
			return;

		if (hasCamera == false || cameraController.isOpen() == false
				|| cameraController.previewing == false)
			return;

		{
			int rotation = 0;
			System.gc();
			if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
				// Snaps to the nearest multiple of 90: 80 gives 90, 130 gives 90, and 350 gives
				// 360, which the modulo below treats as 0. The back camera with mount 90, held at
				// 90, gets a rotation of 180; the front camera subtracts instead.
				int snappedOrientation = ((orientation + 45) / 90 * 90);
				Camera.CameraInfo info = new Camera.CameraInfo();
				if (cameraController.openMode == 1) {
					Camera.getCameraInfo(cameraController.frontCameraId, info);
					rotation = (info.orientation - snappedOrientation + 360) % 360;
				} else {
					Camera.getCameraInfo(0, info);
					rotation = (info.orientation + snappedOrientation) % 360;
				}
			}

			Camera.Parameters parameters = cameraController.getParameters();
			if (parameters != null) {
				parameters.setRotation(rotation);
				parameters.removeGpsData();
				cameraController.applyParameters(parameters);
			}
			cameraController.takePicture(this);
		}

	}

	/**
	 * Begins a capture for the current timer mode: mode 2 goes straight to triggerAutoFocus, while
	 * modes 0 and 1 post countdownRunnable for 3 or 5 seconds. busy stays set through the
	 * countdown, which blocks touches, and is cleared before each triggerAutoFocus call because
	 * that method returns at once while busy is set.
	 */
	protected void startCountdown() {
		if (busy)
			return;

		busy = true;
		handler.removeCallbacksAndMessages(null);
		countdownSeconds = 0;
		if (modeIndex == 2) {
			busy = false;
			triggerAutoFocus();
			return;
		}

		if (modeIndex == 0) {
			countdownSeconds = 3;
		} else {
			countdownSeconds = 5;
		}

		if (handler != null && countdownSeconds != 0) {
			if (handler.postDelayed(countdownRunnable, 1000) == true) {
				invalidate();
				return;
			}
		}

		busy = false;
		triggerAutoFocus();
	}

	/**
	 * Handles every autofocus result. For a waiting capture, success or a second failure takes the
	 * picture 400 ms later, and a first failure retries after 50 ms. Otherwise another focus pass
	 * is scheduled focusDelay milliseconds later, which keeps auto-mode focus refreshed. If
	 * postDelayed fails, focus starts at once.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		synchronized (this) {
			if (released)
				return;
			if (cameraController == null)
				return;
			if (hasCamera == false || cameraController.isOpen() == false
					|| cameraController.previewing == false)
				return;
			// Marks focusing as over, so a later tap-to-focus does not cancel a finished focus.
			cameraController.focusing = false;
			if (awaitingFocus) {
				if (success || focusRetries == 1) {
					awaitingFocus = false;
					focusRetries = 0;
					new Handler().postDelayed(new Runnable() {
						public void run() {
							takePicture();
						}
					}, 400);

				} else {
					focusRetries++;
					if (handler.postDelayed(autoFocusRunnable, 50) == false)
						cameraController.autoFocus(this, cameraCapabilities);
				}
			} else {
				if (handler.postDelayed(autoFocusRunnable, focusDelay) == false)
					cameraController.autoFocus(this, cameraCapabilities);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (released) {
			return;
		}
		drawCount++;
		if (drawCount == 15 && context != null) {
			PackageManager packageManager = context.getPackageManager();
			int flags = 0;
			long installedDate = 0;
			int numDaysFromInstall = 0;
			boolean shouldShowInfo = false;
			try {
				Calendar calendar = Calendar.getInstance();
				int weekday = calendar.get(Calendar.DAY_OF_WEEK);
				int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

				PackageInfo packageInfo = packageManager.getPackageInfo(
						"pelravel.realhdrcamera", flags);
				installedDate = packageInfo.firstInstallTime;
				Date installDate = new Date(installedDate);
				Calendar installCal = Calendar.getInstance();
				installCal.setTime(installDate);
				int installYear = installCal.get(Calendar.YEAR);
				int cutoffYear = 2017;
				int cutoffMonth = 6;
				
				int installMonth = installCal.get(Calendar.MONTH);				
				if (installYear < cutoffYear && installMonth < cutoffMonth) {
					shouldShowInfo = true;
				}

				long currentTime = calendar.getTimeInMillis();
				long timeDiff = currentTime - installedDate;

				// Whole days since install, at 86400000 ms per day and truncated, so 3.9 days
				// gives 3.
				numDaysFromInstall = (int) (timeDiff / (1000 * 60 * 60 * 24));

			} catch (PackageManager.NameNotFoundException e) {
				numDaysFromInstall = 0;
			}

			SharedPreferences settings = context.getSharedPreferences("RHDRR",
					0);
			int numCaptures = settings.getInt("numbersofusage", 0);

			if (shouldShowInfo == false) {
				int dayState = numDaysFromInstall < 3 ? -1
						: numDaysFromInstall == 3 ? 0 : 1;
			}
		}

		// The overlay is drawn on every frame and schedules the next frame itself.
		drawOverlay(canvas);
	}

	/**
	 * Picks the preview size, restarting a running preview if the size changed, then sizes the
	 * view to the preview's aspect ratio, with width and height swapped for 90 and 270 rotations.
	 * One dimension fills the spec and the other follows the ratio, so it can exceed the spec: a
	 * 1920x1080 preview rotated 90 in a 1080x2000 spec gives 1125x2000. Without an open camera or
	 * a preview size, the default measurement is used.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int rotation = getCameraRotation();
		int width = resolveSize(getSuggestedMinimumWidth(), widthSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightSpec);
		boolean gotPreviewSize = false;
		if (width != 0 && height != 0 && hasCamera && cameraController.isOpen()) {
			Camera.Parameters parameters = cameraController.getParameters();

			if (parameters != null) {
				Camera.Size currentSize = parameters.getPreviewSize();

				previewSize = cameraConfigurator.findPreviewSize(parameters);

				if (currentSize.width != previewSize.width
						|| currentSize.height != previewSize.height) {
					// The preview size can only change while preview is stopped, so preview is
					// stopped, resized and restarted; a preview that is not running keeps its old
					// size until surfaceChanged.
					try {
						if (cameraController.previewing) {
							cameraController.stopPreview();
							parameters.setPreviewSize(previewSize.width,
									previewSize.height);
							cameraController.applyParameters(parameters);
							cameraController.startPreview();
						}
					} catch (Throwable c) {
					}
				}
			}
			if (previewSize != null && parameters != null) {
				int w = previewSize.width;
				int h = previewSize.height;
				rotation = getCameraRotation();
				if (rotation == 90 || rotation == 270) {
					w = previewSize.height;
					h = previewSize.width;
				}
				final float targetRatio = (float) w / h;
				final float uniformRatio = (float) width / height;
				int measuredWidth, measuredHeight;
				if (targetRatio < uniformRatio) {
					measuredWidth = width;
					measuredHeight = h * width / w;
				} else {
					measuredHeight = height;
					measuredWidth = w * height / h;
				}
				setMeasuredDimension(measuredWidth, measuredHeight);
				gotPreviewSize = true;
			}

		}

		if (gotPreviewSize == false) {
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(),
					widthSpec),
					getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
		}

	}

	/**
	 * Writes the JPEG bytes to savePath and, on success, notifies the listener 10 ms later without
	 * restarting preview. busy is cleared first so touches resume, and previewing is set false
	 * because the camera stops preview after a capture.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		busy = false;

		cameraController.previewing = false;
		if (released)
			return;

		if (data != null && savePath != null) {
			try {
				File file = new File(savePath);
				try (FileOutputStream outStream = new FileOutputStream(file)) {
					outStream.write(data);
				}
				if (handler != null) {
					handler.postDelayed(pictureSavedAction, 10);
				}
				return;
			} catch (Throwable t) {
			}
		}

		// Reached when there is no data or path, or when the write failed. The preview starts
		// again so the screen can take another picture.
		cameraController.startPreview();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Not Enough Memory, try importing photos from gallary");
		builder.setPositiveButton("OK", null);
		AlertDialog dialog = builder.create();
		dialog.show();
		return;
	}

	/**
	 * While preview runs, each gesture is tracked from down to up: ACTION_DOWN starts tracking,
	 * moves update it and apply pinch zoom, and lifts or cancels close it. A second finger closes
	 * the current gesture and sets pendingDownEvent, so the next move starts a new gesture with
	 * the remaining fingers. Returning false while released or busy leaves the event unconsumed.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (released) {
			return false;
		}
		if (busy) {
			return false;
		}
		if (cameraController == null)
			return super.onTouchEvent(event);
		if (hasCamera && cameraController.isOpen()
				&& cameraController.previewing) {
			switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN: {
				Log.i("TESTCLICK", "ACTION_DOWN");
				recordTouch(event);
				singleTapPending = true;
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				Log.i("TESTCLICK", "ACTION_MOVE");
				if (pendingDownEvent) {
					recordTouch(event);
					pendingDownEvent = false;
				}
				touchTracker.updateTouch(event, pointerIds);
				touchTracker.dispatchGesture(gestureState);

				if (gestureState.isScale()) {
					// Example: a zoomBase of 0.25 and a pinch to 1.5 times give 0.75, a fraction
					// of maximum zoom.
					float zoomFactorToUse = zoomBase + gestureState.scale - 1f;
					cameraController.setZoom(zoomFactorToUse, cameraCapabilities);
				}
				return true;
			}
			case MotionEvent.ACTION_UP: {
				Log.i("TESTCLICK", "ACTION_UP");
				// Folding in the up event's position makes the last point the lift position for
				// the tap replay.
				if(singleTapPending == true)
				{					
					touchTracker.updateTouch(event, pointerIds);
					touchTracker.dispatchGesture(gestureState);					
				}
				closeGesture();
				pendingDownEvent = true;
				return true;
			}
			case MotionEvent.ACTION_CANCEL: {
				Log.i("TESTCLICK", "ACTION_CANCEL");
				singleTapPending = false;
				closeGesture();
				return true;
			}
			case MotionEvent.ACTION_OUTSIDE: {
				Log.i("TESTCLICK", "ACTION_OUTSIDE");
				singleTapPending = false;
				closeGesture();
				return true;
			}
			case MotionEvent.ACTION_POINTER_UP:
			{
				Log.i("TESTCLICK", "ACTION_POINTER_UP");
				closeGesture();
				pendingDownEvent = true;
				singleTapPending = false;
				return true;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				Log.i("TESTCLICK", "ACTION_POINTER_DOWN");
				closeGesture();
				pendingDownEvent = true;
				singleTapPending = false;
				return true;
			}
			default:
				Log.i("TESTCLICK", "default");
				return true;
			}

		}
		return super.onTouchEvent(event);
	}

	/**
	 * Reconfigures and restarts preview for the new surface size in a fixed order. It stops
	 * preview, applies the preview size and then the picture settings, attaches the surface, sets
	 * the display orientation, rebuilds displayMatrix, starts preview, and finally starts
	 * autofocus in auto mode. Each parameter change is read back from the camera and applied
	 * separately.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (surfaceHolder == null || surfaceHolder != holder) {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder = holder;
		}

		if (cameraController == null)
			return;
		if (hasCamera && cameraController.isOpen()) {
			if (surfaceHolder.getSurface() == null) {
				return;
			}

			cameraController.stopPreview();
			getCameraRotation();
			if (cameraController == null)
				return;
			Camera.Parameters parameters = cameraController.getParameters();
			if (parameters == null)
				return;
			if (previewSize == null) {
				previewSize = cameraConfigurator.findPreviewSize(parameters);
			}
			if (previewSize == null) {
				return;
			}

			cameraConfigurator.applyPreviewSize(parameters, previewSize);
			cameraController.applyParameters(parameters);

			parameters = cameraController.getParameters();
			if (parameters == null)
				return;
			cameraConfigurator.applyPictureSettings(parameters);
			cameraController.applyParameters(parameters);

			if (cameraController.setPreviewDisplay(surfaceHolder) == 0) {
				return;
			}

			int rotation = getCameraRotation();
			cameraController.setDisplayOrientation(rotation);

			// The forward matrix takes camera area coordinates, -1000 to 1000 on each axis, to
			// view pixels: for a 1080-wide view at rotation 0, camera x 0 lands at 540 and x 1000
			// at 1080. Inverting it lets makeFocusRect map touches the other way.
			displayMatrix = new Matrix();
			// The front camera's preview is mirrored
			displayMatrix.setScale(cameraController.openMode == 1 ? -1 : 1, 1);
			displayMatrix.postRotate(rotation);
			displayMatrix.postScale(width / 2000f, height / 2000f);
			displayMatrix.postTranslate(width / 2f, height / 2f);
			displayMatrix.invert(displayMatrix);

			cameraController.startPreview();

			if (cameraConfigurator.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				cameraController.autoFocus(this, cameraCapabilities);
			}
		}
	}

	/**
	 * Adopts a new holder and registers for its callbacks; a repeat call with the current holder,
	 * or a call with a null one, is ignored.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (surfaceHolder != null && surfaceHolder == holder)
			return;
		if (holder == null)
			return;

		surfaceHolder = holder;
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	/**
	 * Losing the surface releases the camera for good; released is not cleared again, so the view
	 * stays inert afterwards.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		holder.removeCallback(this);
		surfaceHolder = null;
		release();
	}
}
