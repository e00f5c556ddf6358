/*
 * Hosts a Crosswalk web view that loads a remote page authorized by the stored access token, with
 * a loading indicator during page loads. Its UI client turns the page's image-capture file
 * requests into a camera chooser and keeps the page's callback. onActivityResult later hands the
 * photo or picked URI to that callback and forwards other results to the web view.
 */
package ru.lg.seller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.chromium.base.Log;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import ru.lg.seller.base.UserPreference;
import ru.lg.seller.base.webview.BaseWebActivity;
import ru.lg.seller.base.webview.BaseXWalkView;

public class LGClubActivity extends BaseWebActivity {

	private static final String TAG = "LGClubActivity";
	public static final int INPUT_FILE_REQUEST_CODE = 1;
	private static final String choseTitle = "Выбор изображения";

	/**
	 * Pending page callback. At most one is held, and it is cleared after each answer.
	 */
	private ValueCallback<Uri> mFilePathCallback;
	/**
	 * "file:" URI of the photo file prepared for the camera, used when the camera returns no data
	 * intent.
	 */
	private String mCameraPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lgclub);
		mProgressBar = (AVLoadingIndicatorView) findViewById(R.id.progress);
		xWalkWebView = (BaseXWalkView) findViewById(R.id.xwalkWebView);
		xWalkWebView.getSettings().setSupportZoom(false);
		// Remote debugging follows the build's DEBUG flag.
		XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, BuildConfig.DEBUG);
		String url = "http://training.example/private/imei/mobile/new_add.php?token=" + UserPreference.getAccessToken();
		xWalkWebView.setUIClient(new UIClient(xWalkWebView));
		// The cache is cleared before the first load, so the page is fetched fresh.
		xWalkWebView.clearCache(true);
		xWalkWebView.load(url, null);
	}

	private class UIClient extends XWalkUIClient {

		UIClient(XWalkView xwalkView) {
			super(xwalkView);
		}

		public void openFileChooser(XWalkView view, ValueCallback<Uri> filePath,
				String acceptType, String capture) {
			if (acceptType.toLowerCase().equals("image/*")
					&& capture.equals("true")) {
				// An earlier unanswered callback receives null before being replaced, so the page
				// is not left waiting on it.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
				}
				mFilePathCallback = filePath;
				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				File photoFile = null;
				try {
					photoFile = createImageFile();
					takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
				} catch (IOException ex) {
					// Error occurred while creating the File
					Log.e(TAG, "Unable to create Image File", ex);
				}
				// If the file could not be created, the camera intent has no output location.
				if (photoFile != null) {
					mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(photoFile));
				}
				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				chooserIntent.putExtra(Intent.EXTRA_INTENT,
						takePictureIntent);
				chooserIntent.putExtra(Intent.EXTRA_TITLE, choseTitle);
				// The answer comes back through onActivityResult under INPUT_FILE_REQUEST_CODE.
				startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
				return;
			}
			super.openFileChooser(view, filePath, acceptType, capture);
		}

		@Override
		public void onPageLoadStarted(XWalkView view, String url) {
			super.onPageLoadStarted(view, url);
			// The indicator is shown for the duration of a load; onPageLoadStopped hides it.
			showProgressXWalk(true, xWalkWebView, mProgressBar);
		}

		@Override
		public void onPageLoadStopped(XWalkView view, String url,
				LoadStatus status) {
			super.onPageLoadStopped(view, url, status);
			showProgressXWalk(false, xWalkWebView, mProgressBar);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Other request codes, or results with no pending callback, go to the web view.
		if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
			Uri result = null;
			// Cancelled results deliver null. On RESULT_OK with no intent, the camera wrote to the
			// prepared file, so its saved path is used; otherwise the intent's data string is
			// used.
			if (resultCode == Activity.RESULT_OK) {
				if (intent == null) {
					if (mCameraPhotoPath != null) {
						result = Uri.parse(mCameraPhotoPath);
					}
				} else {
					String dataString = intent.getDataString();
					if (dataString != null) {
						result = Uri.parse(dataString);
					}
				}
			}
			mFilePathCallback.onReceiveValue(result);
			// Cleared so that a later result is not delivered to the same callback twice.
			mFilePathCallback = null;
		} else {
			xWalkWebView.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private File createImageFile() throws IOException {
		// The prefix is JPEG_ plus a yyyyMMdd_HHmmss stamp. createTempFile adds a unique part
		// before ".jpg" in the public Pictures folder and throws IOException if it cannot create
		// the file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

	// Back opens the settings screen instead of going back

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a key-down of back is handled. It starts SettingsActivity and finishes this
		// activity so it leaves the back stack, and it consumes the event; all other keys go to
		// the default handler.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent myIntent = new Intent(getApplicationContext(),
					SettingsActivity.class);
			startActivity(myIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
