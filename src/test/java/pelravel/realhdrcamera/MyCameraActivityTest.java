/*
 * Drives MyCameraActivity under Robolectric through its camera view. Each test first calls
 * CameraHost.install(), builds and sets up the activity, takes its cameraView and shows that
 * view's surface. It then sends synthetic touch events at the centres of the rects the view
 * exposes for its controls. Results are read from the view's public fields, from the camera
 * parameters that install returned, from files on disk and from the activities the shadow records
 * as started. Countdowns and posted work run only when the main looper is advanced, so tests call
 * idle with a time before checking what comes later.
 */
package pelravel.realhdrcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCameraActivityTest {
    /**
     * Parameters object returned by CameraHost.install(); the focus, zoom and flash tests read the
     * camera's settings from it after the view has changed them.
     */
    private Camera.Parameters back;
    /**
     * Kept so a test can pause and resume the same activity instance.
     */
    private ActivityController<MyCameraActivity> controller;
    private MyCameraActivity activity;
    private RealHdrCameraView view;

    @Before
    public void start() {
        back = CameraHost.install();
        controller = Robolectric.buildActivity(MyCameraActivity.class).setup();
        activity = controller.get();
        showView();
    }

    /**
     * Must run again whenever the activity may hold a new cameraView, as after pause and resume,
     * or later taps would go to the old view.
     */
    private void showView() {
        view = activity.cameraView;
        CameraHost.showSurface(view);
    }

    /**
     * One pointer per point, with ids 0, 1 and so on in argument order; for ACTION_POINTER_DOWN
     * the caller must already have put the pointer index into action.
     */
    private static MotionEvent event(int action, int[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime; precision is 1, and meta state,
        // buttons, device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * DOWN and UP at the same point with no looper time between them.
     */
    private void tap(int x, int y) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new int[] {x, y}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new int[] {x, y}));
    }

    private void tap(Rect button) {
        tap(button.centerX(), button.centerY());
    }

    /**
     * Moves the main looper's clock forward by ms and runs everything that falls due, which is
     * what lets delayed posts such as the countdown fire.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Shared end of both shutter paths: once the view is waiting for focus, a successful autofocus
     * callback must write DeviceCamera.jpeg's bytes to savePath and start the editor with that
     * path.
     */
    private void assertEditorOpensOnTheCapture() throws Exception {
        String path = activity.savePath;
        assertTrue(path.contains("FromCameraA"));
        // The file must not exist yet, so the bytes checked below can only come from this capture.
        assertFalse(new File(path).exists());
        // Called directly, with no camera object, as if the camera had reported focus.
        view.onAutoFocus(true, null);
        idle(500);
        assertArrayEquals(DeviceCamera.jpeg, Files.readAllBytes(new File(path).toPath()));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActionsActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(path, editor.getStringExtra("main_fileName"));
    }

    @Test
    public void previewRunsWithTheControlBarDrawn() {
        assertTrue(view.hasCamera);
        assertTrue(ReflectionHelpers.<CameraController>getField(view, "cameraController").previewing);
        // Each control must be more than 4 px wide and have its centre inside the slider bar.
        for (Rect button : Arrays.asList(view.captureRect, view.folderRect, view.modeRect, view.flipRect, view.flashRect)) {
            assertTrue(button.width() > 4);
            assertTrue(view.sliderRect.contains(button.centerX(), button.centerY()));
        }
    }

    @Test
    public void modeCyclesTheTimerAndTheShutterFocusesCapturesAndOpensTheEditor() throws Exception {
        // Expected modeIndex after each of four taps: the cycle runs 0, 1, 2 and wraps back to 0,
        // so the first tap already lands on 0.
        int[] modes = {0, 1, 2, 0};
        for (int mode : modes) {
            tap(view.modeRect);
            assertEquals(mode, view.modeIndex);
        }
        tap(view.captureRect);
        // Mode 0, where the loop left it, makes the shutter start a 3 second countdown instead of
        // focusing at once.
        assertEquals(3, view.countdownSeconds);
        // At 2.5 s the countdown is still running and focus has not been asked for; by 3.5 s it
        // has.
        idle(2500);
        assertFalse(view.awaitingFocus);
        idle(1000);
        assertTrue(view.awaitingFocus);
        assertEditorOpensOnTheCapture();

        // Back from the editor: a fresh view without a timer
        controller.pause().resume();
        // The resumed activity carries a new view, which must be looked up and shown again; its
        // shutter focuses at once with no countdown.
        showView();
        tap(view.captureRect);
        assertEquals(0, view.countdownSeconds);
        assertTrue(view.awaitingFocus);
        assertEditorOpensOnTheCapture();
    }

    @Test
    public void aTapOnThePreviewSetsFocusAndMeteringAreasAroundIt() {
        // Tap at the horizontal centre, a quarter of the way down.
        tap(view.getWidth() / 2, view.getHeight() / 4);
        List<Camera.Area> focus = back.getFocusAreas();
        List<Camera.Area> metering = back.getMeteringAreas();
        assertEquals("auto", back.getFocusMode());
        // The sensor is turned 90 degrees: the view's vertical axis is the camera's x axis
        assertEquals(-500, focus.get(0).rect.centerX(), 20);
        assertEquals(0, focus.get(0).rect.centerY(), 20);
        assertEquals(-500, metering.get(0).rect.centerX(), 20);
        // The metering area must be wider than the focus area around the same point.
        assertTrue(metering.get(0).rect.width() > focus.get(0).rect.width());
    }

    @Test
    public void aPinchSetsTheZoom() {
        // First finger down, then the second, then a move that sets the starting spread of 100 px,
        // then a move that widens it to 150 px, a factor of 1.5.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new int[] {100, 150}));
        // The second pointer's index, 1, goes into the action's pointer-index bits.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(event(pointerDown, new int[] {100, 150}, new int[] {200, 150}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new int[] {100, 150}, new int[] {200, 150}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new int[] {75, 150}, new int[] {225, 150}));
        // Zoom expected once the spread has grown from 100 px to 150 px.
        assertEquals(15, back.getZoom());
    }

    @Test
    public void theTorchButtonTurnsTheTorchOnAndOff() {
        tap(view.flashRect);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getFlashMode());
        tap(view.flashRect);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getFlashMode());
    }

    @Test
    public void flipMakesANewViewOnTheFrontCamera() {
        // Flip must replace the view: after posted work runs, the activity holds a new cameraView
        // on camera id 1, and the old view reports released.
        RealHdrCameraView old = view;
        tap(view.flipRect);
        idle(200);
        assertNotSame(old, activity.cameraView);
        assertTrue(old.released);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.cameraView.hasCamera);
    }

    /**
     * Covers two kinds of pick result: a file URI, whose path goes to the editor unchanged, and a
     * MediaStore content URI, whose path comes from the DATA column.
     */
    @Test
    public void folderAsksForAnImageAndOpensThePickedOneInTheEditor() {
        tap(view.folderRect);
        idle(200);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.jpg")));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActionsActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/a.jpg", editor.getStringExtra("main_fileName"));

        // A gallery answer: the file path is MediaStore's DATA column
        tap(view.folderRect);
        idle(200);
        pick = shadowOf(activity).getNextStartedActivity();
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "b.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting into MediaStore gives a content URI, and its DATA value is read back from the
        // same resolver to get the path the activity should hand on.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Cursor row = activity.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(row.getString(0), shadowOf(activity).getNextStartedActivity().getStringExtra("main_fileName"));
    }

    @Test
    public void aCaptureWithNoDataShowsNotEnoughMemoryAndOpensNoEditor() {
        // A null data array passed straight to the picture callback; the dialog text must match
        // character for character, and no editor may start.
        view.onPictureTaken(null, null);
        idle(100);
        assertEquals("Not Enough Memory, try importing photos from gallary",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
