package com.brasavel.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import java.util.Collections;
import java.util.List;

/**
 * Camera preview that scans codes: every preview frame is decoded with ZXing, and a hit is handed
 * to the callback as a zbar SymbolSet. Scanning stops once the callback accepts a set. The camera
 * is opened in resume() and let go in pause() and release().
 */
public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private static final String TAG = "CameraPreview";

	private final ScanCodeCallback mCallback;
	private final SurfaceHolder mHolder;
	private final MultiFormatReader mReader = new MultiFormatReader();
	private Camera mCamera;
	private Camera.Size mPreviewSize;
	private boolean mSurfaceReady;
	private boolean mAccepted;

	public interface ScanCodeCallback {
		/** Returns true when a symbol was used, which ends the scan. */
		boolean onScanSymbols(SymbolSet syms);

		void onCameraError();
	}

	public CameraPreview(Context context, ScanCodeCallback callback) {
		super(context);
		mCallback = callback;
		SurfaceView surface = new SurfaceView(context);
		mHolder = surface.getHolder();
		mHolder.addCallback(this);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Opens the camera (reporting onCameraError when it cannot) and starts the preview. */
	public void resume() {
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.w(TAG, "camera open failed", e);
			mCamera = null;
		}
		if (mCamera == null) {
			mCallback.onCameraError();
			return;
		}
		startPreview();
	}

	/** Stops the preview and frees the camera for other apps. */
	public void pause() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public void release() {
		pause();
		mHolder.removeCallback(this);
	}

	private void startPreview() {
		if (mCamera == null || !mSurfaceReady) {
			return;
		}
		try {
			mCamera.stopPreview();
			mCamera.setDisplayOrientation(90);
			Camera.Parameters params = mCamera.getParameters();
			if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes()
					.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(params);
			}
			mPreviewSize = params.getPreviewSize();
			mCamera.setPreviewDisplay(mHolder);
			if (!mAccepted) {
				mCamera.setPreviewCallback(this);
			}
			mCamera.startPreview();
		} catch (Exception e) {
			Log.w(TAG, "preview failed", e);
			pause();
			mCallback.onCameraError();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		decode(data, mPreviewSize.width, mPreviewSize.height);
		if (mAccepted && mCamera != null) {
			mCamera.setPreviewCallback(null);
		}
	}

	/**
	 * Decodes one NV21/YUV frame (its luminance plane) and hands a found code on to onScanSymbols.
	 * Returns whether symbols were handed on.
	 */
	public boolean decode(byte[] yuv, int width, int height) {
		if (mAccepted) {
			return false;
		}
		Result result;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height,
					0, 0, width, height, false);
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return false;
		} finally {
			mReader.reset();
		}
		List<Symbol> symbols = Collections.singletonList(new Symbol(result.getText()));
		mAccepted = mCallback.onScanSymbols(new SymbolSet(symbols));
		return true;
	}
}
