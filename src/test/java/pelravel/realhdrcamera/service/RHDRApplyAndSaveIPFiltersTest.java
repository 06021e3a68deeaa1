/*
 * Exercises the RHDRApplyAndSaveIPFilters service through FilterRequest. Each test binds the
 * service under Robolectric so that request.start(app, client) reaches this instance. It then
 * waits, pumping the main looper, until the client's callbacks or the output file show the work is
 * done. The checks cover the exported pixels, EXIF orientation and GPS tags, the thumbnail list,
 * which sources are deleted, the copying of input that does not decode, the behaviour on cancel,
 * and a round trip through a Parcel.
 */
package pelravel.realhdrcamera.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import pelravel.realhdrcamera.FilterListener;
import pelravel.realhdrcamera.HdrParams;
import pelravel.realhdrcamera.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class RHDRApplyAndSaveIPFiltersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(app.getFilesDir(), "export");
    /**
     * Every request made by request() writes here unless a test changes the output path.
     */
    private final File out = new File(dir, "out.jpg");
    /**
     * Synchronized so the list stays consistent whichever thread the callbacks arrive on.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final FilterListener client = new FilterListener() {
        // Only the event name is recorded; the count passed to onStarted is dropped.
        public void onStarted(int nr) { events.add("started"); }
        public void onFinished() { events.add("finished"); }
    };
    private RHDRApplyAndSaveIPFilters service;

    @Before
    public void bindService() {
        Intent intent = new Intent(app, RHDRApplyAndSaveIPFilters.class);
        service = Robolectric.setupService(RHDRApplyAndSaveIPFilters.class);
        // Maps this intent to the instance set up above, so a bind for the same intent gets this
        // service's binder and not a fresh service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RHDRApplyAndSaveIPFilters.class), service.onBind(intent));
    }

    /**
     * One source path, output out, and one HdrParams set to contrast 0.5, strength 1, saturation
     * 0.5 and brightness 0.5, the order the parcel test checks.
     */
    private FilterRequest request(File source) {
        FilterRequest request = new FilterRequest();
        request.addPaths(new String[] {source.getPath()});
        request.setOutputPath(out.getPath());
        HdrParams params = new HdrParams();
        params.setParams(0.5f, 1f, 0.5f, 0.5f);
        request.hdrParams.add(params);
        return request;
    }

    /**
     * Tries up to 300 times, 50 ms apart (about 15 s), idling the main looper each round so posted
     * callbacks run; fails if done is still false at the end.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void anExportFiltersKeepsOrientationWritesGpsAndReportsToItsClient() throws Exception {
        File source = TestPhotos.jpeg(dir, "FromCameraA_3.jpg", 64, 48, ExifInterface.ORIENTATION_ROTATE_90);
        FilterRequest request = request(source);
        // EXIF rationals for 52°30'0" N and 13°24'0" E, so the latitude reads back as 52.5.
        request.gpsTags.addAll(Arrays.asList("52/1,30/1,0/1", "N", "13/1,24/1,0/1", "E"));
        request.start(app, client);
        waitFor(() -> events.contains("finished"));

        assertEquals(Arrays.asList("started", "finished"), events);
        Bitmap result = BitmapFactory.decodeFile(out.getPath());
        // The width is still 64, so the pixels were not turned; the rotation survives only as the
        // orientation tag.
        assertEquals(64, result.getWidth());
        // Pixel (4, 24) is in the dark left half, red 40 in the source; above 80 shows the filter
        // raised it.
        assertTrue(Color.red(result.getPixel(4, 24)) > 80);
        ExifInterface exif = new ExifInterface(out.getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(52.5, latLong[0], 0.01);
        File list = new File(app.getDir("TempBitmap", 0), "thunbmailFile.txt");
        // The file's whole content must be the output path.
        assertEquals(out.getPath(), new String(Files.readAllBytes(list.toPath())));
        // The source, named like a camera capture, is gone after the export.
        assertFalse(source.exists());
    }

    @Test
    public void aRequestCancelledAtOnceStillCompletesAndTheServiceThenStopsItself() throws Exception {
        FilterRequest request = request(TestPhotos.jpeg(dir, "photo.jpg", 64, 48, ExifInterface.ORIENTATION_NORMAL));
        request.start(app, client);
        request.cancel();
        // Cancelled right after start: the output is still written and the service stops itself,
        // yet the client receives neither callback.
        waitFor(() -> out.exists() && shadowOf(service).isStoppedBySelf());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aSourceThatDoesNotDecodeIsCopiedToTheOutput() throws Exception {
        dir.mkdirs();
        File junk = new File(dir, "junk.jpg");
        // Three bytes that are no image, so the service has nothing to decode.
        Files.write(junk.toPath(), new byte[] {7, 7, 7});
        request(junk).start(app, client);
        waitFor(() -> events.contains("finished"));
        assertArrayEquals(new byte[] {7, 7, 7}, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void onlyCameraSourcesAreDeletedAndOnlyAfterTheCopySucceeded() throws Exception {
        dir.mkdirs();
        File camera = new File(dir, "FromCameraA_5.jpg");
        File picked = new File(dir, "picked.jpg");
        Files.write(camera.toPath(), new byte[] {7});
        Files.write(picked.toPath(), new byte[] {8});
        FilterRequest request = request(camera);
        request.addPaths(new String[] {picked.getPath()});
        // Asks for sources to be deleted; the first run writes into a directory that does not
        // exist, so the copy fails and the camera-named source must survive.
        request.deleteSources = 1;
        request.setOutputPath(new File(dir, "missing/out.jpg").getPath());
        request.start(app, client);
        waitFor(() -> events.contains("finished"));
        assertTrue(camera.exists());

        // Cleared so the next waitFor waits for the second run's finish and not the first.
        events.clear();
        request.setOutputPath(out.getPath());
        request.start(app, client);
        waitFor(() -> events.contains("finished"));
        // With a valid output, the camera-named source is deleted, while picked.jpg, whose name
        // lacks that prefix, is kept.
        assertFalse(camera.exists());
        assertTrue(picked.exists());
    }

    @Test
    public void aRequestKeepsItsPathsAndParamsThroughAParcel() {
        FilterRequest request = request(new File(dir, "a.jpg"));
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // Reading must start from the beginning of what was just written.
        parcel.setDataPosition(0);
        FilterRequest copy = FilterRequest.CREATOR.createFromParcel(parcel);
        assertEquals(request.filePaths, copy.filePaths);
        assertEquals(out.getPath(), copy.outputPath);
        HdrParams params = copy.hdrParams.get(0);
        assertEquals(Arrays.asList(0.5f, 1f, 0.5f, 0.5f),
                Arrays.asList(params.contrast, params.strength, params.saturation, params.brightness));
    }
}
