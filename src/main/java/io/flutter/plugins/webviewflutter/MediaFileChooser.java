/*
 * Serves a WebView file-chooser request by starting a capture or picker intent and handing the
 * picked media back to a ValueCallback. The caller passes an accept type and either the single-Uri
 * or the Uri-array callback. If storage and camera permissions are held, the intent starts at
 * once; otherwise the type is cached and onRequestPermissionsResult resumes it. The video type
 * opens video capture, and every other type opens a chooser that offers image content plus a photo
 * capture into a timestamped file. onActivityResult resolves the returned or captured file and
 * answers whichever callback is set, clearing it afterwards.
 */
package io.flutter.plugins.webviewflutter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.Locale;

class MediaFileChooser implements PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener {
	private static final String TAG = "MediaFileChooser";

	public static final int REQUEST_CODE_REQUEST_PERMISSION = 1;
	public static final int REQUEST_CODE_FILE_CHOOSER = 12312424;
	public static final int REQUEST_CODE_VIDEO_CHOOSER = 12312426;

	public static final String ACCEPT_TYPE_IMAGE = "image/*";
	public static final String ACCEPT_TYPE_VIDEO = "video/*";


	private Activity mActivity;
	/**
	 * Holds the accept type while permissions are pending; onRequestPermissionsResult consumes it.
	 */
	private String mPermissionsCacheType;
	//Output file path for the camera capture intent
	private String mCameraFilePath = null;
	private ValueCallback<Uri> mUploadCallBack;
	/**
	 * The array form used by newer WebView choosers. When both callbacks are set,
	 * sendMediaSourceResult answers this one and leaves the single-Uri one untouched.
	 */
	private ValueCallback<Uri[]> mUploadCallBackAboveL;

	MediaFileChooser(Activity activity) {
		mActivity = activity;
	}

	/**
	 * From here on, both result listeners answer any pending callback with null and return false
	 * instead of using the activity.
	 */
	void destroy() {
		mActivity = null;
	}

	void showMediaFileChooser(String acceptType, ValueCallback<Uri> callback) {
		mUploadCallBack = callback;
		if (checkPermission()) {
			showMediaFileChooser(acceptType);
		} else {
			mPermissionsCacheType = acceptType;
		}

	}

	void showMediaFileChooserAboveL(String acceptType, ValueCallback<Uri[]> callback) {
		mUploadCallBackAboveL = callback;
		if (checkPermission()) {
			showMediaFileChooser(acceptType);
		} else {
			mPermissionsCacheType = acceptType;
		}
	}


	private void showMediaFileChooser(String acceptType) {

		Log.i(TAG, String.format("showFileChooser: acceptType = %s", acceptType));

		if (ACCEPT_TYPE_VIDEO.equals(acceptType)) {
			showVideoChooser();
		} else {
			showCameraChooser();
		}
	}

	private void showVideoChooser() {
		Log.i(TAG, "showVideoChooser: ");

		Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		// A quality value of 1 is MediaStore's high-quality setting. USE_FRONT_CAMERA asks for the
		// front camera, and the other facing keys are read only by camera apps that support them.
		videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (Build.VERSION.SDK_INT >= 22) {
			videoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			videoIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
			videoIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
		} else {
			videoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		}

		mActivity.startActivityForResult(videoIntent, REQUEST_CODE_VIDEO_CHOOSER);
	}

	private void showCameraChooser() {
		Log.i(TAG, "showCameraChooser: ");

		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType(ACCEPT_TYPE_IMAGE);

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Builds the path from the external storage root and the current millis, as in
		// <root>/<millis>.jpg. The path is remembered so onActivityResult can fall back to the
		// captured file when the chooser returns no data.
		mCameraFilePath = String.format(Locale.getDefault(), "%s%s%d.jpg",
				Environment.getExternalStorageDirectory().getAbsolutePath(), File.separator, System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mActivity,
					mActivity.getPackageName() + ".flutter.image_provider", new File(mCameraFilePath)));
		} else {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
		}

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		// Offers the capture intent next to the content picker in a single chooser.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

		mActivity.startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER);
	}


	private void sendMediaSourceResult(Uri uri) {

		if (mUploadCallBackAboveL != null) {
			// A null uri is delivered as a null array, not an empty one, which WebView takes as no
			// file chosen.
			mUploadCallBackAboveL.onReceiveValue(uri == null ? null : new Uri[]{uri});
			mUploadCallBackAboveL = null;

		} else if (mUploadCallBack != null) {
			mUploadCallBack.onReceiveValue(uri);
			mUploadCallBack = null;
		}

	}

	private boolean checkPermission() {
		boolean granted = true;
		// Below Android M, permissions are granted at install time, so the method returns true
		// without checking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionResult0 = ContextCompat.checkSelfPermission(mActivity, Manifest.permission
					.WRITE_EXTERNAL_STORAGE);
			int permissionResult1 = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);
			if (permissionResult0 == PackageManager.PERMISSION_GRANTED &&
					permissionResult1 == PackageManager.PERMISSION_GRANTED) {
				granted = true;
			} else {
				// Asks for both permissions and reports false; the chooser then opens from
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission
						.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CODE_REQUEST_PERMISSION);
				granted = false;
			}
		}
		return granted;
	}


	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		// With no activity, any pending callback receives null and the result is left for other
		// listeners.
		if (mActivity==null){
			sendMediaSourceResult(null);
			return false;
		}

		if (requestCode == REQUEST_CODE_FILE_CHOOSER) {



			// A capture that writes to EXTRA_OUTPUT returns no data Uri, so a null here falls back
			// to the remembered camera file.
			Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();

			if (result == null && !TextUtils.isEmpty(mCameraFilePath)) {
				File cameraFile = new File(mCameraFilePath);
				// The path is cleared only when the file exists, so a cancelled capture keeps it
				// until the next showCameraChooser overwrites it.
				if (cameraFile != null && cameraFile.exists()) {
					result = Uri.fromFile(cameraFile);
					this.mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
					mCameraFilePath = null;
				}
			}

			boolean hasFile = false;

			if (result != null) {
				String path = FileUtils.getPath(mActivity, result);
				if (!TextUtils.isEmpty(path)) {
					File file = new File(path);
					if (file != null && file.exists() && file.isFile()) {
						hasFile = true;
						result = Uri.fromFile(file);
					}
				}
			}

			if (hasFile && result != null) {
				sendMediaSourceResult(result);
			} else {
				sendMediaSourceResult(null);
			}
			return true;

		} else if (requestCode == REQUEST_CODE_VIDEO_CHOOSER) {
			// Video results skip the file check and pass the returned Uri as is, or null when the
			// capture was cancelled or returned nothing.
			Uri videoData = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
			Log.i(TAG, "handleOnActivityResult: videoData = " + intent);
			sendMediaSourceResult(videoData);
			return true;
		}
		return false;
	}

	@Override
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (mActivity==null){
			mPermissionsCacheType = null;
			sendMediaSourceResult(null);
			return false;
		}

		if (requestCode == REQUEST_CODE_REQUEST_PERMISSION) {

			// Only grantResults[0] decides, and it is the storage permission because that was
			// requested first.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showMediaFileChooser(mPermissionsCacheType);

			} else {
				Toast.makeText(mActivity, "请到系统设置开启存储卡读写权限", Toast.LENGTH_LONG).show();
				sendMediaSourceResult(null);
				mPermissionsCacheType = null;
			}
		}
		// Returns false even after handling, so other registered listeners also see the same
		// result.
		return false;
	}
}
