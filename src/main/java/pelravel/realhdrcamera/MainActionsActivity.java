/*
 * Shows the image file named in the launching intent and lets the user tune four filter values
 * (division, clip, color, contrast) on a render view, compare it with the original, then save,
 * share or leave, while also running banner and interstitial ads. onCreate builds the controls and
 * calls loadImage, which decodes a scaled mutable bitmap into renderImage and restores saved
 * values; the buttons and the scrollbar then feed values to the render through onClick_Mark and
 * onValueChanged. saveImage either writes the rendered bitmap or starts a FilterRequest on the
 * original file, and keeps each request in pendingExports so onDestroy can cancel it. A busy flag
 * blocks loads, filter clicks and back presses during a save, and renderImage becomes null after
 * destroyRender, which the filter handlers check. Settings, a usage counter and ad times share the
 * RHDR preferences file.
 */
package pelravel.realhdrcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import pelravel.realhdrcamera.service.FilterRequest;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Filter numbers 1 to 4 (division, clip, color, contrast) are the shared key between
 * getFilterValue, scrollbar.setProgress and onValueChanged.
 */
public class MainActionsActivity extends Activity implements View.OnClickListener, ValueChangeListener {

    class ImageDimensions {
        public int width;
        public int height;
    }

    /**
     * Only the header is decoded: with inJustDecodeBounds set, decodeFile fills outWidth and
     * outHeight without allocating pixels, so this is cheap enough to call on a full-size file
     * both at load and at save time.
     */
    private ImageDimensions readImageSize(String path) {
        ImageDimensions ret = new ImageDimensions();
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        ret.width = bmOptions.outWidth;
        ret.height = bmOptions.outHeight;
        return ret;
    }

    private void setDisplayAngle(int angle) {
        if (null != renderImage) {
            renderImage.setDisplayAngle(angle);
        }
    }

    /**
     * The render view keeps the bitmap when setBitmap returns 1; on any other result the bitmap is
     * recycled here, so callers must not use it afterwards. Immutable or invalid bitmaps, or a
     * missing render view, are dropped without recycling. On success the display angle is then set
     * to 90 whatever angle went to setBitmap.
     */
    private void loadBitmapIntoRender(int angle, Bitmap bmp) {
        if (!BitmapUtils.isMutableValid(bmp)) return;
        if (null == renderImage) return;
        if (1 != renderImage.setBitmap(bmp, angle)) {
            BitmapUtils.recycleBitmap(bmp);
            return;
        }
        setDisplayAngle(90);
    }

    /**
     * Step 0 to 2 pick their own icon and any other value, negatives included, falls to step 3;
     * the division is step times 0.25, e.g. step 2 shows ic_13_1 and sets 0.5.
     */
    private void setModeIcon(ImageView oIV, int image, boolean fadeIn) {
        int mode;
        if (image == 0) {
            oIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_11_1));
            mode = 0;
        } else if (image == 1) {
            oIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_12_1));
            mode = 1;
        } else if (image == 2) {
            oIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_13_1));
            mode = 2;
        } else {
            oIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_14_1));
            mode = 3;
        }

        if (null != renderImage) {
            renderImage.setDivision(mode * 0.25f, fadeIn);
        }
    }

    /**
     * The unkeyed tag holds the on/off state string that toggleIcon reads, and the two keyed tags
     * hold the drawable ids it swaps between; keyed tags need resource ids as keys, hence the
     * R.string keys.
     */
    private void setToggleTags(ImageView iv, String stateTag, int offResID, int onResID) {
        if (null != iv) {
            iv.setTag(stateTag);
            iv.setTag(R.string.offkey, offResID);
            iv.setTag(R.string.onkey, onResID);
        }
    }

    private void cycleDivisionStep(ImageView divIV) {
        if (null == divIV) return;

        int iTag;
        try {
            Object tagObj = divIV.getTag();
            // The tag must be an Integer from setDivisionStep; while it still holds the "off"
            // String the cast throws and the click does nothing. 3 wraps to 0.
            iTag = ((Integer) tagObj).intValue();
            iTag = (1 + iTag) % 4;
            divIV.setTag(iTag);
            setModeIcon(divIV, iTag, false);
        } catch (Throwable err) {
        }
    }//cycleDivisionStep()

    private void setDivisionStep(ImageView divIV, int step, boolean fadeIn) {
        if (null == divIV) return;

        // A negative step stays negative (-1 % 4 is -1), and setModeIcon then shows mode 3.
        int iTag = step % 4;
        divIV.setTag(iTag);
        setModeIcon(divIV, iTag, fadeIn);
    }//setDivisionStep()

    private void loadImage(String fileName) {
        int exifRotation;
        ImageDimensions originalImageSize;
        Bitmap bmp;

        // busy is set only by saveImage, so a load cannot swap the render bitmap while a save
        // reads it.
        if (busy) return;

        // The old bitmaps go first, so any early return below leaves the view empty rather than
        // showing the previous image.
        releaseRender();

        originalImageSize = readImageSize(fileName);
        if ((originalImageSize.height == 0) || (originalImageSize.width == 0)) return;

        exifRotation = 0;
        try {
            ExifInterface exif=new ExifInterface(fileName);
            // Only the three pure rotations map to degrees; normal, mirrored and transposed
            // orientations, and a failed EXIF read, all count as 0.
            exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (exifRotation == ExifInterface.ORIENTATION_ROTATE_90) {
                exifRotation = 90;
            } else if (exifRotation == ExifInterface.ORIENTATION_ROTATE_180) {
                exifRotation = 180;
            } else if (exifRotation == ExifInterface.ORIENTATION_ROTATE_270) {
                exifRotation = 270;
            } else {
                exifRotation = 0;
            }
        } catch (IOException err) {exifRotation = 0;}

        // displayRotation stays 90 for a bitmap that is already mutable; only the copy path adds
        // the EXIF angle, e.g. ORIENTATION_ROTATE_270 gives 360.
        int baseDisplayRotation = 90;
        displayRotation = baseDisplayRotation;
        bmp = BitmapUtils.loadScaledBitmap(fileName, exifRotation);
        if (!BitmapUtils.isValid(bmp)) return;
        if (!BitmapUtils.isMutableValid(bmp)) {
            displayRotation = exifRotation + baseDisplayRotation;
            Bitmap mutableBitmap;
            try {
                // When no direct mutable copy comes back but the source is still valid, a copy is
                // rebuilt through a temporary file; in that path and on any exception the
                // immutable source is recycled.
                mutableBitmap = BitmapUtils.makeMutableCopy(bmp);
                if (mutableBitmap == null) {
                    if (BitmapUtils.isValid(bmp)) {
                        mutableBitmap = BitmapUtils.recreateViaTempFile(bmp);
                        BitmapUtils.recycleBitmap(bmp);
                    } else {
                        BitmapUtils.recycleBitmap(bmp);
                        return;
                    }
                }
            } catch (Throwable ignored) {
                     BitmapUtils.recycleBitmap(bmp);
                     return;
            }
            bmp = mutableBitmap;
        }
        // Also stops on a null or immutable result from recreateViaTempFile.
        if (!BitmapUtils.isMutableValid(bmp)) return;
        loadBitmapIntoRender(displayRotation, bmp);
        // saveImage, the exit button and onExitRequested read this path, and the exit paths may
        // delete the file it names.
        imagePath = fileName;
        // Replaces the String tag set in onCreate with an Integer, which cycleDivisionStep needs.
        // It runs before restoreSettings so a saved division can override this default.
        setDivisionStep((ImageView)findViewById(R.id.div), 2, true);
        restoreSettings();
        renderImage.showFiltered();
        // Clip starts selected: selectedButtonId, the scrollbar filter and the icon that is on
        // must agree, because onClick_Mark switches off the icon of selectedButtonId when another
        // button is chosen.
        selectedButtonId = R.id.clip;
        scrollbar.setProgress(renderImage.getFilterValue(2), 2);
        toggleIcon((ImageView)findViewById(selectedButtonId));
    }

    //RENDER MANAGEMENT AND RESOURCES
    public boolean busy = false;

    /**
     * Builds a folder path directly under the external storage root; onCreate creates it with
     * mkdir, which makes only this last level.
     */
    private String getAppDirectory() {
        File externalStorage=Environment.getExternalStorageDirectory();
        String appDir = "Ultimate HDR Camera";
        String  path =  externalStorage.getPath()+ File.separator + appDir;
        return path;
    }

    private void releaseRender() {
        if (null != renderImage) {
            renderImage.releaseBitmaps();
            renderImage.resetView();
        }
    }

    /**
     * Saved values are applied only when at least one of the four differs from the 0.2232 default
     * by more than 0.01; when all four are within that range, e.g. never saved, the view keeps
     * what loadImage set. Any error returns quietly.
     */
    void restoreSettings() {
        SharedPreferences sh;
        float div = 0.2232f, clip = 0.2232f, color = 0.2232f, contrast = 0.2232f;

        try {
            if (null == renderImage) return;
            sh = getSharedPreferences("RHDR", Context.MODE_PRIVATE);
            div = sh.getFloat("Divw", 0.2232f);
            clip = sh.getFloat("Clipw", 0.2232f);
            color = sh.getFloat("Colorw", 0.2232f);
            contrast = sh.getFloat("contrastww", 0.2232f);
            double delta = 0.2232 - div;
            if (Math.abs(delta) <= 0.01f) {
                delta = 0.2232 - clip;
                if (Math.abs(delta) <= 0.01f) {
                    delta = 0.2232 - color;
                    if (Math.abs(delta) <= 0.01f) {
                        delta = 0.2232 - contrast;
                        if (Math.abs(delta) <= 0.01f) return;
                    }
                }
            }
            // The saved division snaps to the nearest step because each threshold lies halfway
            // between the step values 0, 0.25, 0.5 and 0.75: a saved 0.3 is below 0.375, so it
            // gives step 1, i.e. 0.25.
            if (div < 0.25f * 0.5f) setDivisionStep((ImageView)findViewById(R.id.div), 0, true);
            else if (div < 0.75f * 0.5f) setDivisionStep((ImageView)findViewById(R.id.div), 1, true);
            else if (div < 1.25f * 0.5f) setDivisionStep((ImageView)findViewById(R.id.div), 2, true);
            else setDivisionStep((ImageView)findViewById(R.id.div), 3, true);
            renderImage.setClip(clip, true);
            renderImage.setColor(color, true);
            renderImage.setContrast(contrast, true);
        } catch (Throwable err) {
            return;
        }
    }

    LinearLayout bitmapContainer=null;
    LinearLayout scrollbarContainer=null;

    RenderImage renderImage = null;
    ScrollbarControl scrollbar = null;
    /**
     * Every FilterRequest started by saveImage stays here for the activity's life; entries are
     * never removed.
     */
    ArrayList<FilterRequest> pendingExports = new ArrayList<>();

    /**
     * Holds -1 until an image loads; findViewById returns null for a negative id and toggleIcon
     * ignores null, so the first selection toggles nothing off.
     */
    int selectedButtonId = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(MainActionsActivity.this, "ca-app-pub-0000000000000000~0000000000");
        // requestWindowFeature has to come before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initialized = true;
		aboutShowing = false;
		active = true;
        if (null == adRequest) {
            getTimeStamp();
            try {
                adRequest = new AdRequest.Builder().build();
            } catch (Throwable err) {
                adRequest = null;
            }
        }
        if (null == interstitialAd) {
            getTimeStamp();
            try {
                interstitialAd = new InterstitialAd(MainActionsActivity.this);
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                loadInterstitialAd();
            } catch (Throwable err) {
                interstitialAd = null;
            }
        }

        // If the native library fails to load, onCreate returns before setContentView, so no
        // layout, buttons or render view exist and renderImage stays null.
        try {
            System.loadLibrary("IP3");
        } catch (Throwable err) {
            return;
        }

        mainHandler = new Handler(getMainLooper());
        // Posted by onAdLoaded to show the banner after a short delay.
        adShowRunnable = new Runnable() {
            @Override
            public void run() {
                if(adView == null) return;
                adView.setVisibility(View.VISIBLE);
            }
        };

        setContentView(R.layout.activity_fullscreen);
        // Without an ad request the banner view is hidden and never loaded.
        if (null != adRequest) {
            loadBannerAd();
        } else {
            adView = (AdView)findViewById(R.id.adView);
            if(adView != null)
                adView.setVisibility(View.GONE);
        }

        LayoutInflater inflater;
        ImageView iv;
        ImageView savesettingIV, aboutIV, originalIV, divIV, clipIV, colorIV, heavyIV;

        iv = (ImageView)findViewById(R.id.Saveimage);
        setToggleTags(iv, "off", R.drawable.ic_4_0, R.drawable.ic_4_1);
        // The save runs synchronously, then the render and banner are torn down; the activity
        // finishes now or after the interstitial.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView iv = (ImageView)v;
                iv.startAnimation(android.view.animation.AnimationUtils.loadAnimation(MainActionsActivity.this, R.anim.resizeselectedimage));
                saveImage(false);
                destroyRender();
                showInterstitialOrFinish();
            }
        });

        iv = (ImageView)findViewById(R.id.shareImage);
        setToggleTags(iv, "off", R.drawable.ic_7_0, R.drawable.ic_7_1);
        // shareImage saves with forceSave set and starts the chooser before the render is
        // destroyed.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
                destroyRender();
                showInterstitialOrFinish();
            }
        });

        iv = (ImageView)findViewById(R.id.exitactv);
        setToggleTags(iv, "off", R.drawable.ic_9_0, R.drawable.ic_9_1);
        // Leaving this way deletes the source when its path contains FromCameraA; a null imagePath
        // is caught by the Throwable handler.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView iv = (ImageView)v;
                iv.startAnimation(android.view.animation.AnimationUtils.loadAnimation(MainActionsActivity.this, R.anim.resizeselectedimage));
                //delete FromCameraA image
                boolean fromCamera;
                try {
                    fromCamera = imagePath.contains("FromCameraA");
                    if (fromCamera) {
                        File file = new File (imagePath);
                        file.delete();
                    }
                } catch(Throwable e) { e.printStackTrace();}
                destroyRender();
                showInterstitialOrFinish();
            }
        });

        aboutIV = (ImageView)findViewById(R.id.aboutus);
        setToggleTags(aboutIV, "off", R.drawable.ic_8_0, R.drawable.ic_8_1);

        savesettingIV = (ImageView)findViewById(R.id.savesettinf);
        setToggleTags(savesettingIV, "off", R.drawable.ic_5_0, R.drawable.ic_5_1);
        // Stores the current values under the keys restoreSettings reads; getFilterValue 1 to 4
        // are division, clip, color and contrast. Throws into the silent catch when renderImage is
        // null.
        savesettingIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView iv = (ImageView)v;
                iv.startAnimation(android.view.animation.AnimationUtils.loadAnimation(MainActionsActivity.this, R.anim.resizeselectedimage));
                try {
                    SharedPreferences sh = getSharedPreferences("RHDR", Context.MODE_PRIVATE);
                    float div = renderImage.getFilterValue(1);
                    float clip = renderImage.getFilterValue(2);
                    float color = renderImage.getFilterValue(3);
                    float contrast = renderImage.getFilterValue(4);
                    SharedPreferences.Editor ed = sh.edit();
                    ed.putFloat("Divw", div);
                    ed.putFloat("Clipw", clip);
                    ed.putFloat("Colorw", color);
                    ed.putFloat("contrastww", contrast);
                    ed.commit();
                    Toast.makeText(MainActionsActivity.this, "Current HDR settings are saved", Toast.LENGTH_SHORT).show();
                } catch (Throwable err) {}
            }
        });

        originalIV = (ImageView)findViewById(R.id.originalImage);
        setToggleTags(originalIV, "off", R.drawable.ic_2_0, R.drawable.ic_2_1);
        // Press-and-hold comparison: ACTION_DOWN shows the unfiltered image and ACTION_UP the
        // filtered one, toggling the icon each time. Returning true keeps the gesture here so the
        // ACTION_UP arrives.
        originalIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ImageView theImage = (ImageView)v;
                    toggleIcon(theImage);
                    if (null != renderImage) {
                        renderImage.showOriginal();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ImageView theImage = (ImageView)v;
                    toggleIcon(theImage);
                    if (null != renderImage) {
                        renderImage.showFiltered();
                    }
                }
                return true;
            }
        });

        divIV = (ImageView)findViewById(R.id.div);
        // The plain tag set here lasts only until an image loads and setDivisionStep stores an
        // Integer.
        setToggleTags(divIV, "off", R.drawable.ic_12_1, R.drawable.ic_13_1);
        // Division clicks reach cycleDivisionStep through onClick_Mark.
        divIV.setOnClickListener(this);

        clipIV = (ImageView)findViewById(R.id.clip);
        setToggleTags(clipIV, "off", R.drawable.ic_19_0, R.drawable.ic_19_1);
        clipIV.setOnClickListener(this);

        colorIV = (ImageView)findViewById(R.id.color);
        setToggleTags(colorIV, "off", R.drawable.ic_6_0, R.drawable.ic_6_1);
        colorIV.setOnClickListener(this);

        heavyIV = (ImageView)findViewById(R.id.heavy);
        setToggleTags(heavyIV, "off", R.drawable.ic_10_0, R.drawable.ic_10_1);
        heavyIV.setOnClickListener(this);

        bitmapContainer = (LinearLayout)findViewById(R.id.viewbitmap);
        inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, inflate returns the RenderImage itself, which is why the cast
        // works and why it is added to the container by hand.
        renderImage = (RenderImage)inflater.inflate(R.layout.renderimagetemplate, bitmapContainer, false);
        bitmapContainer.addView(renderImage);

        scrollbarContainer = (LinearLayout)findViewById(R.id.myscrollbar);
        inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        scrollbar = (ScrollbarControl)inflater.inflate(R.layout.scrollbartemplate, scrollbarContainer, false);
        scrollbar.setListener(this);
        scrollbarContainer.addView(scrollbar);

        saveDirectory = getAppDirectory();
        File f=new File(saveDirectory);
        if((!f.exists())&&(!f.isDirectory()))
        {
            f.mkdir();
        }

        Intent i = getIntent();
        // saveImage treats this empty value as no image loaded.
        imagePath = "";
        String fileName = i.getStringExtra("main_fileName");
        // loadImage must run after every view exists, since it updates the division icon, the
        // scrollbar and the clip icon.
        loadImage(fileName);
    }//onCreate()

    @Override
    public void onValueChanged(float val, int filter) {
        if (renderImage != null) {
            if (filter == 1) {
                renderImage.setDivision(val, false);
            } else if (filter == 2) {
                renderImage.setClip(val, false);
            } else if (filter == 3) {
                renderImage.setColor(val, false);
            } else {
                renderImage.setContrast(val, false);
            }
        }
    }

    MediaScannerConnection mediaScanner = null;
    /**
     * One scanner connection at a time: an earlier connection is disconnected and replaced, then
     * the new one scans path once connected and disconnects itself when the scan completes. Errors
     * are swallowed.
     */
    public void scanMediaFile(Context ctx, final String path) {
        try {
            if(mediaScanner!=null && mediaScanner.isConnected())
                mediaScanner.disconnect();
            mediaScanner = null;
            mediaScanner = new MediaScannerConnection(ctx, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    if(mediaScanner!=null && mediaScanner.isConnected())
                        mediaScanner.scanFile(path, null);
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if(mediaScanner!=null && mediaScanner.isConnected())
                        mediaScanner.disconnect();
                    mediaScanner = null;
                }
            });
            mediaScanner.connect();
        } catch (Throwable e) {}
    }


    ImageView aboutButton;

    /**
     * Any tag other than "off", including "on", counts as on and switches to off. The cast needs a
     * String tag, so this must not get the division button once loadImage has stored an Integer
     * there; onClick_Mark returns before toggling for that button.
     */
    void toggleIcon(ImageView iv) {
        if (iv == null) return;
        String tag = (String)iv.getTag();
        if ("off".equals(tag)){
            iv.setTag("on");
            iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),(Integer)iv.getTag(R.string.onkey)));
        }else{
            iv.setTag("off");
            iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),(Integer)iv.getTag(R.string.offkey)));
        }
    }//toggleIcon()

    void setBusy(boolean value) {
        busy = value;
    }

    String imagePath;
    String saveDirectory;
    //SAVE IMAGE ACTION
    String saveImage(boolean forceSave) {
        boolean exportImage;
        String ret = "";

        // Counts every call, including those that return early below.
        incrementUsageRate();

        try {
            // While busy is set, loads, filter clicks and back presses are ignored.
            if (busy || (imagePath == "") || (null == renderImage)) return ret;
            if (!BitmapUtils.isValid(renderImage.renderedBitmap)) return ret;
            setBusy(true);

            try {
                ExifInterface exif=new ExifInterface(imagePath);
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException err) {}

            ImageDimensions originalSize = readImageSize(imagePath);

            boolean squash = false;
            // squash is true when the render has the original's pixel size in either orientation,
            // e.g. a 4000x3000 original matches a 3000x4000 render, so the render can be written
            // as it is.
            if ( (((renderImage.renderedBitmap.getWidth() == originalSize.width) && (originalSize.height == renderImage.renderedBitmap.getHeight())) ||
                    ((renderImage.renderedBitmap.getWidth() == originalSize.height) && (originalSize.width == renderImage.renderedBitmap.getHeight())) )) {
                squash = true;
            }

            // Three outcomes: without forceSave and with a smaller render, only a FilterRequest on
            // the original starts and the result is empty; with a full-size render, only the
            // render is written; with forceSave and a smaller render, the render is written for
            // sharing and an export starts too.
            if (!forceSave && (squash == false)) {
                exportImage = true;
            } else {
                exportImage = forceSave && (squash == false);

                renderImage.showFiltered();
                Bitmap toSave = renderImage.renderedBitmap;
                String saveDir=saveDirectory+File.separator;
                // Names are unique only to the second, so two saves in one second get the same
                // name; the Shared_ prefix keeps a shared copy apart from an export made in the
                // same second.
                String currentDateAndTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName;
                if (forceSave)
                    imageFileName = "Ultimate_HDR_Camera_Shared_" + currentDateAndTime + ".jpg";
                else
                    imageFileName = "Ultimate_HDR_Camera_" + currentDateAndTime + ".jpg";
                ret = saveDir + imageFileName;
                if (!BitmapUtils.saveBitmap(saveDir, imageFileName, toSave)) ret = "";
                File fv = new File("file://"+ret);
                File fw = new File(ret);
                // The media scanner is asked to index the file only when it exists on disk.
                if(fv.exists() || fw.exists())
                    scanMediaFile(this, ret);
            }

            if (exportImage == true) {
                FilterRequest filterRequest = new FilterRequest();
                filterRequest.addPaths(new String[]{imagePath});
                String saveDir = saveDirectory+File.separator;
                String currentDateAndTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "Ultimate_HDR_Camera_" + currentDateAndTime + ".jpg";
                filterRequest.setOutputPath(saveDir + imageFileName);
                HdrParams hdrParams = new HdrParams();
                float div = renderImage.getFilterValue(1);
                float clip = renderImage.getFilterValue(2);
                float heavyFloat = renderImage.getFilterValue(4);
                float colorFloat = renderImage.getFilterValue(3);

                // A division value of -1 stops the export before any request starts, clearing busy
                // first.
                if (div == -1.0f) {
                    setBusy(false);
                    return ret;
                }
                // setParams takes heavy (filter 4), division, color, clip, which is not
                // filter-number order.
                hdrParams.setParams(heavyFloat, div, colorFloat, clip);
                filterRequest.hdrParams.add(hdrParams);
                filterRequest.start(getApplicationContext(), null);
                // Tracked so onDestroy can cancel it.
                pendingExports.add(filterRequest);
            } else {
                //delete FromCameraA image
                boolean fromCamera;
                try {
                    // Kept when the render was not written
                    fromCamera = imagePath.contains("FromCameraA") && ret.length() > 0;
                    if (fromCamera) {
                        File file = new File (imagePath);
                        file.delete();
                    }
                } catch(Throwable e) { e.printStackTrace();}
            }
        } catch (Throwable err) { }

        // Every path after busy was set, failures included, reaches this reset, except the early
        // return above, which clears busy itself.
        setBusy(false);
        return ret;
    }//saveImage()

    /**
     * Read, increment and write of the counter stored under usrate.
     */
    void incrementUsageRate() {
        SharedPreferences sh = getSharedPreferences("RHDR", Context.MODE_PRIVATE);
        int iUsageRate = sh.getInt("usrate", 0);
        iUsageRate++;
        SharedPreferences.Editor ed = getSharedPreferences("RHDR", Context.MODE_PRIVATE).edit();
        ed.putInt("usrate", iUsageRate);
        ed.commit();
    }

    boolean shouldShowAbout() {
        return false;
    }

    /**
     * Blinks the about button by toggling between its two drawables every 500 ms; the runnable
     * reposts itself after each toggle.
     */
    void startAboutAnimation() {
        animHandler = new Handler();
        // aboutShowing keeps a second call from starting another loop until onResume clears it.
        if ((!aboutShowing) && (!resumed)){
            aboutShowing = true;
            aboutButton = (ImageView)findViewById(R.id.aboutus);
            setToggleTags(aboutButton, "off", R.drawable.ic_20_0, R.drawable.ic_20_1);
            aboutButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), (Integer)aboutButton.getTag(R.string.offkey)));
            Runnable image_runnable = new Runnable() {
                @Override
                public void run() {
                    toggleIcon(aboutButton);
                    animHandler.postDelayed(this, 500);
                }
            };
            animHandler.postDelayed(image_runnable, 500);
        }
    }

    /**
     * When an interstitial is ready it is shown and finishRequested is set, so onStart, onRestart
     * or onResume finishes the activity when it comes back; otherwise it finishes now.
     */
    public void showInterstitialOrFinish() {
        boolean show;
        show = false;
        if ((interstitialAd != null) && interstitialAd.isLoaded()) {
            interstitialAd.show();
            finishRequested = true;
            show = true;
        }
        if (!show ) finish();
    }

    /**
     * Nulling adView after destroy makes the ad callbacks and adShowRunnable skip it.
     */
    void releaseBannerAd() {
        if (null != adView) {
            adView.destroy();
        }
        adView = null;
    }

    /**
     * Minutes since the start of the base year, with every month counted as 30 days;
     * Calendar.MONTH is zero-based. E.g. one year past the base, MONTH 1, day 3, 04:05 gives
     * 518400 + 43200 + 4320 + 240 + 5 = 566165.
     */
    int getTimeStamp() {
        Calendar cal = Calendar.getInstance();
        int nmin = cal.get(Calendar.MINUTE);
        int nhour = cal.get(Calendar.HOUR_OF_DAY);
        int nday = cal.get(Calendar.DAY_OF_MONTH);
        int nmonth = cal.get(Calendar.MONTH);
        int nyear = cal.get(Calendar.YEAR);
        int time = (nyear-2016)*12*30*24*60 + nmonth*30*24*60 + nday*24*60 + nhour*60 + nmin;
        return time;
    }

    int getLastAdShown() {
        SharedPreferences sh;
        sh = getSharedPreferences("RHDR", Context.MODE_PRIVATE);
        // the stored time is read but not used
        sh.getInt("lastadshowed" + "0", -1);
        return -1;
    }

    /**
     * The stored ad time is reset to -1 unless getLastAdShown reports a time and at least 12
     * seconds have passed since lastAdTime; the division truncates, so 11999 ms counts as 11
     * seconds.
     */
    void clearLastAdShown() {
        Calendar now = Calendar.getInstance();
        long nms = now.getTimeInMillis();
        if (getLastAdShown() != -1) {
            if ((nms - lastAdTime)/1000 >= 12) {
                return;
            }
        }
        SharedPreferences.Editor ed = getSharedPreferences("RHDR", Context.MODE_PRIVATE).edit();
        ed.putInt("lastadshowed" + "0", -1);
        ed.commit();
    }

    /**
     * The time is kept twice: lastAdTime in milliseconds in memory for clearLastAdShown, and the
     * minute stamp from getTimeStamp in preferences.
     */
    void recordAdShown() {
        Calendar now = Calendar.getInstance();
        lastAdTime = now.getTimeInMillis();
        int time = getTimeStamp();
        SharedPreferences.Editor ed = getSharedPreferences("RHDR", Context.MODE_PRIVATE).edit();
        ed.putInt("lastadshowed" + "0", time);
        ed.commit();
    }

    AdView adView;
    AdRequest adRequest;
    Handler animHandler;

    boolean initialized;
    boolean aboutShowing;
    boolean active;
    boolean resumed;
    long lastAdTime;
    private InterstitialAd interstitialAd;

    /**
     * The banner starts hidden and is shown only after it loads; a failed load retries at once
     * with a new request, and closing the ad or leaving the app hides it again.
     */
    void loadBannerAd() {
        adView = (AdView)findViewById(R.id.adView);
        if(adView != null && adRequest != null) {
            adView.loadAd(adRequest);
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // postDelayed returns false when it cannot queue adShowRunnable, and then the
                    // banner is shown directly.
                    if (mainHandler != null
                            && !mainHandler.postDelayed(adShowRunnable, 100)
                            && adView != null)
                        adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdRequest adreq = new AdRequest.Builder().build();
                    if(adreq!=null && adView!=null) {
                        adView.loadAd(adreq);
                    }
                }

                @Override
                public void onAdClosed() {
                    if(adView == null) return;
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLeftApplication() {
                    if(adView == null) return;
                        adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened() {
                    recordAdShown();
                }
            });
        }
    }

    /**
     * A failed interstitial load retries with the same request; opening it records the time and
     * closing it resets that time through clearLastAdShown.
     */
    void loadInterstitialAd() {
        if (interstitialAd != null && adRequest != null) {
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    interstitialAd.loadAd(adRequest);
                }

                @Override
                public void onAdClosed() {
                    clearLastAdShown();
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdOpened() {
                    recordAdShown();
                }
            });
        }
    }

    Handler mainHandler=null;
    Runnable adShowRunnable=null;

    boolean finishRequested = false;
    int displayRotation = 0;

    /**
     * After this renderImage is null, so later filter clicks, touches and restoreSettings do
     * nothing; the banner is destroyed too.
     */
    void destroyRender() {
        if(renderImage!=null)
            renderImage.destroy();
        renderImage = null;
        releaseBannerAd();
    }

    boolean exitPending = false;

    /**
     * Back needs two presses within 2000 ms: the first only sets exitPending and shows a toast,
     * and a delayed runnable clears it; a second press in time deletes a FromCameraA source, if
     * any, and leaves.
     */
    public void onExitRequested() {
        boolean fromCamera;
        if (exitPending) {
            try {
                fromCamera = imagePath.contains("FromCameraA");
                if (fromCamera) {
                    File file = new File (imagePath);
                    file.delete();
                }
            } catch(Throwable e) { e.printStackTrace();}
            destroyRender();
            showInterstitialOrFinish();
        } else {
            exitPending = true;
            Toast.makeText(this, "Press once again to exit this page", Toast.LENGTH_SHORT).show();
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    boolean shareReady = false;

    /**
     * With forceSave, saveImage always writes the render under a Shared_ name unless it is blocked
     * or fails, so an empty path here means nothing was written and no chooser opens.
     */
    void shareImage() {
        String filename = saveImage(true);
        if (filename == "") return;
        File file = new File(filename);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        share.putExtra(Intent.EXTRA_SUBJECT, "Check this out");
        startActivity(Intent.createChooser(share, "Share image"));
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
    }

    @Override
    public void onBackPressed() {
        // Ignored during a save so the activity is not torn down while saveImage runs.
        if (busy) return;
        onExitRequested();
    }

    @Override
    public void onClick(View v) {
        onClick_Mark(v);
    }

    /**
     * Clip, color and heavy load that filter's value into the scrollbar and move the on icon from
     * the previous button to this one; choosing the already selected button toggles it twice, so
     * it stays on. The division button only cycles its step and leaves the selection as it was.
     */
    public void onClick_Mark(View v) {
        if (busy) return;
        if (null == renderImage) return;

        int filter;
        int id = v.getId();
        if (id == R.id.div) {
            ImageView iv = (ImageView)findViewById(R.id.div);
            cycleDivisionStep(iv);
            return;
        } else if (id == R.id.clip) {
            v.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.resizeselectedimage));
            filter = 2;
        } else if (id == R.id.color) {
            v.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.resizeselectedimage));
            filter = 3;
        } else if (id == R.id.heavy) {
            v.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.resizeselectedimage));
            filter = 4;
        } else {
            return;
        }

        scrollbar.setProgress(renderImage.getFilterValue(filter), filter);
        toggleIcon((ImageView)findViewById(selectedButtonId));
        toggleIcon((ImageView)v);
        selectedButtonId = v.getId();
    }

    @Override
    protected void onDestroy() {
        // The render goes first, then cancel is called on every tracked export, whether or not it
        // has finished.
        destroyRender();

        int ifilter;
        for(ifilter = 0; ifilter < pendingExports.size(); ifilter++) {
            if (pendingExports.get(ifilter) != null) {
                pendingExports.get(ifilter).cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not end this method, so the rest still runs while finishing.
        if (finishRequested) {
            finish();
        }

        aboutShowing = false;
        getSharedPreferences("RHDR", Context.MODE_PRIVATE);
        resumed = true;

        if (!resumed && shouldShowAbout()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    startAboutAnimation();
                }
            };
            Handler h = new Handler();
            h.postDelayed(runnable, 100);
        } else if (resumed) {
            // Both keyed tags point at ic_8_1, so later toggles of this button keep the same
            // image.
            ImageView iv = (ImageView)findViewById(R.id.aboutus);
            if (iv != null) {
                setToggleTags(iv, "on", R.drawable.ic_8_1, R.drawable.ic_8_1);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), (Integer)iv.getTag(R.string.onkey)));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (finishRequested) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (finishRequested) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
