// Stand-in for the Agora RTC SDK (native, not served by any registry): the view a video stream is
// bound to.
package io.agora.rtc.video;

import android.view.SurfaceView;

public class VideoCanvas {

	public final SurfaceView view;
	public final int renderMode;
	public final int uid;

	public VideoCanvas(SurfaceView view) {
		this(view, 1, 0);
	}

	public VideoCanvas(SurfaceView view, int renderMode, int uid) {
		this.view = view;
		this.renderMode = renderMode;
		this.uid = uid;
	}
}
