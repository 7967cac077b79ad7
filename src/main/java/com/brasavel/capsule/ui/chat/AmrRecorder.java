package com.brasavel.capsule.ui.chat;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brasavel.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records voice messages as AMR-NB files into one folder. Each startRecord makes a new file;
 * listeners hear state changes (0 idle, 1 recording) and, while recording, the microphone level
 * every 200 ms.
 */
public class AmrRecorder {

	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;

	private static final String AMR_HEADER = "#!AMR\n";
	/**
	 * Speech bytes after the one-byte frame header, by frame type (bits 3-6 of that byte).
	 */
	private static final int[] FRAME_SIZES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
	private static final int FRAME_MS = 20;
	private static final int LEVEL_INTERVAL_MS = 200;

	private String mDir;
	private RecordListener mListener;
	private MediaRecorder mRecorder;
	private String mRecordPath;
	private int mState = STATE_IDLE;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mLevelRunnable = new Runnable() {
		@Override
		public void run() {
			if (mRecorder != null) {
				int amplitude = mRecorder.getMaxAmplitude();
				// 20*log10(amplitude) spans 0..90 dB; scaled down to 0..25 for the level icons.
				int db = amplitude > 1 ? (int) (20 * Math.log10(amplitude) / 3.6) : 0;
				if (mListener != null) {
					mListener.onRecordMicStatusUpdate(db);
				}
				mHandler.postDelayed(this, LEVEL_INTERVAL_MS);
			}
		}
	};

	public interface RecordListener {
		void onRecordStateChanged(int oldState, int newState);

		void onRecordMicStatusUpdate(int db);
	}

	public static class DefaultAmrNameGenerator {
		public String generateName(long time) {
			return CommonUtils.time2Date(time, "yyyyMMddHHmmssSSS");
		}
	}

	public AmrRecorder(String path, RecordListener listener) {
		mDir = path;
		mListener = listener;
	}

	public void startRecord() {
		if (mRecorder != null) {
			return;
		}
		File dir = new File(mDir);
		dir.mkdirs();
		mRecordPath = new File(dir, new DefaultAmrNameGenerator().generateName(System.currentTimeMillis())
				+ ".amr").getAbsolutePath();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mRecordPath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e("AmrRecorder", "cannot record", e);
			mRecorder.release();
			mRecorder = null;
			return;
		}
		setState(STATE_RECORDING);
		mHandler.postDelayed(mLevelRunnable, LEVEL_INTERVAL_MS);
	}

	/**
	 * Stops and keeps the file; getRecordPath still names it.
	 */
	public void stopRecord() {
		if (mRecorder == null) {
			return;
		}
		mHandler.removeCallbacks(mLevelRunnable);
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Thrown when nothing was recorded yet; the file is then unusable but harmless.
			Log.e("AmrRecorder", "stop failed", e);
		}
		mRecorder.release();
		mRecorder = null;
		setState(STATE_IDLE);
	}

	/**
	 * Stops any recording and forgets its path, ready for the next startRecord.
	 */
	public void reset() {
		stopRecord();
		mRecordPath = null;
	}

	public void release() {
		reset();
		mListener = null;
	}

	public String getRecordPath() {
		return mRecordPath;
	}

	private void setState(int state) {
		int old = mState;
		mState = state;
		if (old != state && mListener != null) {
			mListener.onRecordStateChanged(old, state);
		}
	}

	/**
	 * Length in milliseconds: the number of frames after the "#!AMR\n" header, 20 ms each.
	 */
	public static long getAmrDuration(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			byte[] header = new byte[AMR_HEADER.length()];
			raf.readFully(header);
			if (!AMR_HEADER.equals(new String(header, "US-ASCII"))) {
				throw new IOException("not an AMR file: " + file);
			}
			long length = raf.length();
			long pos = header.length;
			long frames = 0;
			while (pos < length) {
				raf.seek(pos);
				int type = (raf.read() >> 3) & 0x0F;
				pos += 1 + FRAME_SIZES[type];
				frames++;
			}
			return frames * FRAME_MS;
		} finally {
			raf.close();
		}
	}
}
