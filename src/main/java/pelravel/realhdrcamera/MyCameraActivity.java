package pelravel.realhdrcamera;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;

/**
 * The launcher: the camera screen, full screen with no title. A RealHdrCameraView can't be used
 * again once its surface is gone, so a fresh one is made on every resume and released on pause.
 */
public class MyCameraActivity extends Activity implements CaptureListener {

	static final int PICK_IMAGE = 1;

	int cameraMode = 0;
	RealHdrCameraView cameraView = null;
	String savePath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCameraView();
	}

	@Override
	protected void onPause() {
		releaseCameraView();
		super.onPause();
	}

	void showCameraView() {
		releaseCameraView();
		// A new name per view, so a capture never overwrites one that is still being exported.
		savePath = new File(getFilesDir(), "FromCameraA_" + System.currentTimeMillis() + ".jpg").getPath();
		cameraView = new RealHdrCameraView(this, cameraMode, savePath, this);
		// Centred: the view takes the preview's aspect ratio and may overflow the screen, and its
		// control bar keeps to the part on screen.
		setContentView(cameraView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	void releaseCameraView() {
		if (cameraView != null)
			cameraView.release();
		cameraView = null;
	}

	void openEditor(String fileName) {
		Intent intent = new Intent(this, MainActionsActivity.class);
		intent.putExtra("main_fileName", fileName);
		startActivity(intent);
	}

	@Override
	public void onPictureSaved() {
		openEditor(savePath);
	}

	@Override
	public void onSwitchCamera() {
		cameraMode = cameraMode == 0 ? 1 : 0;
		showCameraView();
	}

	@Override
	public void onFolderClicked() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		String path = getImagePath(data.getData());
		if (path != null)
			openEditor(path);
	}

	String getImagePath(Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}
}
