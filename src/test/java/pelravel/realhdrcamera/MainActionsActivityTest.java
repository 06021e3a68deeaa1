/*
 * Drives the photo editor activity under Robolectric end to end. Each test builds a fresh activity
 * through start, which passes the photo path as the main_fileName extra and runs the full
 * create-start-resume setup. It then presses buttons and the scrollbar and checks the preview
 * bitmaps held in RenderImage, the stored settings, the files written to the public folder, the
 * export service started, and whether the activity finishes.
 */
package pelravel.realhdrcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import pelravel.realhdrcamera.service.RHDRApplyAndSaveIPFilters;

@RunWith(RobolectricTestRunner.class)
public class MainActionsActivityTest {
    /**
     * Source photos live in app storage, while renders that are saved or shared are looked for in
     * saved.
     */
    private final File photos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos");
    private final File saved = new File(Environment.getExternalStorageDirectory(), "Ultimate HDR Camera");

    private MainActionsActivity start(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActionsActivity.class)
                .putExtra("main_fileName", photo.getPath());
        ActivityController<MainActionsActivity> controller = Robolectric.buildActivity(MainActionsActivity.class, intent);
        return controller.setup().get();
    }

    private MainActionsActivity startOnPhoto() throws Exception {
        // A 64 x 48 photo tagged ROTATE_90 is expected to load as 48 x 64 once the EXIF turn is
        // applied.
        return start(TestPhotos.jpeg(photos, "photo.jpg", 64, 48, ExifInterface.ORIENTATION_ROTATE_90));
    }

    private static int[] pixels(Bitmap bmp) {
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return px;
    }

    private static void touch(View v, int action, float x) {
        // A one-pointer event at x and the view's vertical middle, with down time and event time
        // both now.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private File onlySavedFile(String prefix) {
        File[] files = saved.listFiles();
        // Exactly one file must be there, with the given name prefix.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(prefix));
        return files[0];
    }

    private static void click(MainActionsActivity activity, int id) {
        // performClick runs the listener at once, so assertions can follow directly.
        activity.findViewById(id).performClick();
    }

    @Test
    public void loadsThePhotoRotatedByItsExifAndPreviewsItFiltered() throws Exception {
        MainActionsActivity activity = startOnPhoto();
        Bitmap original = activity.renderImage.original;
        assertEquals(48, original.getWidth());
        assertEquals(64, original.getHeight());
        // Rotated a quarter turn clockwise: the dark left half is now on top
        assertTrue(android.graphics.Color.red(original.getPixel(24, 4)) < 100);
        assertTrue(android.graphics.Color.red(original.getPixel(24, 60)) > 150);
        // The render must differ from the original pixel for pixel, and shown must be the rendered
        // bitmap itself, not a copy.
        assertFalse(Arrays.equals(pixels(original), pixels(activity.renderImage.renderedBitmap)));
        assertSame(activity.renderImage.renderedBitmap, activity.renderImage.shown);
        // The ad stand-in serves no banner, so it stays hidden
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void divisionButtonCyclesTheFourStepsAndRendersAgain() throws Exception {
        MainActionsActivity activity = startOnPhoto();
        // These four values form a cycle that ends where it began, so division starts at 0.5 and
        // each click moves it on: 0.75, 0, 0.25, 0.5.
        for (float step : new float[] {0.75f, 0f, 0.25f, 0.5f}) {
            int[] before = pixels(activity.renderImage.renderedBitmap);
            click(activity, R.id.div);
            assertEquals(step, activity.renderImage.getFilterValue(1), 0f);
            // Each click must also render again, so the pixels change with every step.
            assertFalse(Arrays.equals(before, pixels(activity.renderImage.renderedBitmap)));
        }
    }

    @Test
    public void clipColorAndHeavySelectTheScrollbarFilterAndADragChangesItAndThePreview() throws Exception {
        MainActionsActivity activity = startOnPhoto();
        ScrollbarControl scrollbar = activity.scrollbar;
        scrollbar.draw(new Canvas(Bitmap.createBitmap(scrollbar.getWidth(), scrollbar.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] buttons = {R.id.clip, R.id.color, R.id.heavy};
        float[] drags = {0.9f, 0.1f, 0.7f};
        for (int i = 0; i < 3; i++) {
            // The clip, color and heavy buttons map to filters 2, 3 and 4.
            int filter = i + 2;
            click(activity, buttons[i]);
            // Selecting a filter moves the scrollbar to that filter's current value.
            assertEquals(activity.renderImage.getFilterValue(filter), scrollbar.progress, 0f);
            int[] before = pixels(activity.renderImage.renderedBitmap);
            // Down and up at the same x: the value is that fraction of the width, so 0.9 of the
            // width sets about 0.9, within 0.05.
            touch(scrollbar, MotionEvent.ACTION_DOWN, scrollbar.getWidth() * drags[i]);
            touch(scrollbar, MotionEvent.ACTION_UP, scrollbar.getWidth() * drags[i]);
            // Letting the main looper run 10 ms lets the update that follows the lift reach the
            // preview before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            assertEquals(drags[i], activity.renderImage.getFilterValue(filter), 0.05f);
            assertFalse(Arrays.equals(before, pixels(activity.renderImage.renderedBitmap)));
        }
    }

    @Test
    public void holdingOriginalShowsTheOriginalUntilLetGo() throws Exception {
        MainActionsActivity activity = startOnPhoto();
        View button = activity.findViewById(R.id.originalImage);
        touch(button, MotionEvent.ACTION_DOWN, 1);
        // While the button is held the original is shown, and letting go brings back the rendered
        // bitmap, both checked by identity.
        assertSame(activity.renderImage.original, activity.renderImage.shown);
        touch(button, MotionEvent.ACTION_UP, 1);
        assertSame(activity.renderImage.renderedBitmap, activity.renderImage.shown);
    }

    @Test
    public void savedSettingsComeBackAtTheNextLoad() throws Exception {
        MainActionsActivity activity = startOnPhoto();
        // One division click gives 0.75; onValueChanged sets filters 2 to 4 directly, as a lifted
        // scrollbar would.
        click(activity, R.id.div);
        activity.onValueChanged(0.8f, 2);
        activity.onValueChanged(0.3f, 3);
        activity.onValueChanged(0.6f, 4);
        click(activity, R.id.savesettinf);
        assertEquals("Current HDR settings are saved", ShadowToast.getTextOfLatestToast());

        // A second activity on the same photo must start with the saved values rather than the
        // defaults.
        RenderImage next = startOnPhoto().renderImage;
        assertEquals(0.75f, next.getFilterValue(1), 0f);
        assertEquals(0.8f, next.getFilterValue(2), 0f);
        assertEquals(0.3f, next.getFilterValue(3), 0f);
        assertEquals(0.6f, next.getFilterValue(4), 0f);
    }

    @Test
    public void saveWritesAFullSizeRenderAndLeaves() throws Exception {
        MainActionsActivity activity = startOnPhoto();
        click(activity, R.id.Saveimage);
        File render = onlySavedFile("Ultimate_HDR_Camera_");
        // The file keeps full size: image length 64 is the photo's height after the quarter turn.
        assertEquals(64, new ExifInterface(render.getPath()).getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
        // When the preview is the whole photo, saving writes it directly and starts no export
        // service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveQueuesAnExportWhenThePreviewIsScaledDown() throws Exception {
        // An 1800 x 1200 photo loads scaled down, so saving passes the job to
        // RHDRApplyAndSaveIPFilters and writes nothing itself yet.
        MainActionsActivity activity = start(TestPhotos.jpeg(photos, "big.jpg", 1800, 1200, ExifInterface.ORIENTATION_NORMAL));
        assertTrue(activity.renderImage.renderedBitmap.getWidth() < 1800);
        activity.onValueChanged(0.8f, 2);
        activity.onValueChanged(0.3f, 3);
        activity.onValueChanged(0.6f, 4);
        click(activity, R.id.Saveimage);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RHDRApplyAndSaveIPFilters.class.getName(), service.getComponent().getClassName());
        assertEquals(1, activity.pendingExports.size());
        // Filter 2 goes to brightness, 3 to saturation and 4 to contrast, while strength keeps the
        // division value 0.5.
        HdrParams params = activity.pendingExports.get(0).hdrParams.get(0);
        assertEquals(0.6f, params.contrast, 0f);
        assertEquals(0.5f, params.strength, 0f);
        assertEquals(0.3f, params.saturation, 0f);
        assertEquals(0.8f, params.brightness, 0f);
        assertEquals(0, saved.listFiles().length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareWritesASharedFileAndSendsItThroughAChooser() throws Exception {
        MainActionsActivity activity = startOnPhoto();
        click(activity, R.id.shareImage);
        File shared = onlySavedFile("Ultimate_HDR_Camera_Shared_");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream Uri must name the file just written, compared by path.
        assertEquals(shared.getPath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitDeletesACameraSourceAndBackLeavesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        // A source named with the camera's FromCameraA_ prefix is deleted when the editor exits.
        File source = TestPhotos.jpeg(photos, "FromCameraA_1.jpg", 64, 48, ExifInterface.ORIENTATION_NORMAL);
        MainActionsActivity activity = start(source);
        click(activity, R.id.exitactv);
        assertFalse(source.exists());
        assertTrue(activity.isFinishing());

        activity = startOnPhoto();
        activity.onBackPressed();
        assertEquals("Press once again to exit this page", ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s lets the first press expire, so the next press only warns again and the
        // one after it, within two seconds, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThatDoesNotDecodeLeavesNoImageAndSaveDoesNothing() throws Exception {
        File junk = new File(photos, "junk.jpg");
        photos.mkdirs();
        java.nio.file.Files.write(junk.toPath(), new byte[] {1, 2, 3});
        MainActionsActivity activity = start(junk);
        // A file that doesn't decode leaves RenderImage without an original, so getFilterValue
        // gives -1 and saveImage returns an empty string, writing no file and starting no service.
        assertEquals(-1f, activity.renderImage.getFilterValue(1), 0f);
        assertEquals("", activity.saveImage(false));
        assertEquals(0, saved.listFiles().length);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
