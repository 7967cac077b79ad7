/*
 * Gets a cropped photo for a screen. showPopupMenu offers the camera or the gallery, and
 * onActivityResult routes each answer by its request code, with mSourcePath carrying the source
 * file between the steps. A camera shot is written straight into a new file, while a gallery pick
 * is copied into one. Either file then goes to CropperImageActivity and is deleted once the crop
 * returns, and the cropped path goes to handleTakePicture.
 */
package com.brasavel.capsule.base;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.CropperImageActivity;
import com.brasavel.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for screens that set a photo. showPopupMenu lets the user take a picture or pick one from
 * the gallery; the picture is then cropped in CropperImageActivity and the cropped file is handed
 * to handleTakePicture.
 */
public abstract class PictureActivity extends BaseActivity {

	/**
	 * Three distinct request codes let onActivityResult tell the camera, gallery and crop answers
	 * apart.
	 */
	private static final int REQUEST_CAMERA = 3001;
	private static final int REQUEST_ALBUM = 3002;
	private static final int REQUEST_CROP = 3003;
	private static final String SAVE_SOURCE_PATH = "picture_source_path";

	/**
	 * The uncropped picture: the camera output, or the gallery copy. Kept across a restart, since
	 * the camera app may push this activity out of memory.
	 */
	private String mSourcePath;

	/**
	 * Receives the path of the cropped picture.
	 */
	public abstract void handleTakePicture(String path);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mSourcePath = savedInstanceState.getString(SAVE_SOURCE_PATH);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAVE_SOURCE_PATH, mSourcePath);
	}

	protected void showPopupMenu() {
		String[] items = { getString(R.string.pictureTakePhoto),
				getString(R.string.pictureAlbum) };
		new AlertDialog.Builder(this).setTitle(R.string.pictureChoose)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the camera and any other item is the gallery, matching the
						// order of items above.
						if (which == 0) {
							takePhoto();
						} else {
							pickPhoto();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void takePhoto() {
		File file = newPictureFile();
		// The path is stored before launching, since the camera writes to EXTRA_OUTPUT and the
		// result does not bring the path back.
		mSourcePath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		start(intent, REQUEST_CAMERA);
	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		start(intent, REQUEST_ALBUM);
	}

	private void start(Intent intent, int requestCode) {
		// When no app can handle the intent, a toast is shown instead of the activity crashing.
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			ToastUtil.show(this, R.string.start_canera_error);
		}
	}

	private File newPictureFile() {
		// Each file name uses the current time in milliseconds, for example src_123456.jpg, inside
		// App.getSdCardPath.
		return new File(App.getSdCardPath(this), "src_" + System.currentTimeMillis() + ".jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CAMERA:
			// Only an OK camera result goes on to cropping.
			if (resultCode == RESULT_OK) {
				startCrop();
			}
			break;
		case REQUEST_ALBUM:
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				// The gallery answers with a content Uri; the cropper reads files, so the
				// picture is copied first.
				File file = newPictureFile();
				// Cropping starts, and mSourcePath changes, only when the copy succeeded.
				if (copy(data.getData(), file)) {
					mSourcePath = file.getAbsolutePath();
					startCrop();
				}
			}
			break;
		case REQUEST_CROP:
			// The source file is deleted whatever the crop result, so a cancelled crop also
			// discards it.
			if (mSourcePath != null) {
				new File(mSourcePath).delete();
				mSourcePath = null;
			}
			// The cropper answers with its own result code rather than RESULT_OK, and the cropped
			// path comes in its IMAGE_PATH extra.
			if (resultCode == CropperImageActivity.RESULT_CODE_IMG_URI && data != null) {
				handleTakePicture(data.getStringExtra(CropperImageActivity.IMAGE_PATH));
			}
			break;
		default:
			break;
		}
	}

	private void startCrop() {
		Intent intent = new Intent(this, CropperImageActivity.class);
		intent.putExtra(CropperImageActivity.IMAGE_PATH, mSourcePath);
		startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * Copies the content Uri in 8 KB chunks and returns true once the end of the stream is
	 * reached; any IOException prints a stack trace and returns false. Both streams are closed in
	 * finally.
	 */
	private boolean copy(Uri uri, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
