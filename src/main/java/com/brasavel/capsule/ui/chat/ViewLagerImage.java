/*
 * The constructor builds the only view: an ImageView holding the decoded picture, which is also
 * the click target that dismisses the dialog.
 */
package com.brasavel.capsule.ui.chat;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.brasavel.utils.ImageUtils;

/**
 * Shows the picture file at path over the whole screen; a tap closes it.
 */
public class ViewLagerImage extends Dialog implements View.OnClickListener {

	public ViewLagerImage(Context context, int theme, String path) {
		super(context, theme);
		ImageView imageView = new ImageView(context);
		// FIT_CENTER keeps the picture's aspect ratio and shows all of it centred.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The display's pixel width and height are passed as the target size for decoding.
		imageView.setImageBitmap(ImageUtils.decodeFile(path, dm.widthPixels, dm.heightPixels));
		imageView.setOnClickListener(this);
		setContentView(imageView);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
