/*
 * Lets the user crop a picture and hands the cropped file back to the caller. onCreate decodes the
 * image at the path in the IMAGE_PATH extra, scaled to the screen size, and shows it in a crop
 * view with a fixed aspect ratio. The crop button saves the cropped bitmap as a JPEG named by the
 * current time and shrinks it if it is wide. It then returns that path under the same extra with
 * result code 10000.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;

import java.io.File;

/**
 * 图片剪裁界面
 */
public class CropperImageActivity extends BaseActivity  {
	/**
	 * Intent extra key, used both for the incoming source path and for the outgoing cropped file
	 * path.
	 */
	public final static String IMAGE_PATH = "imagePath";
	public static final int RESULT_CODE_IMG_URI = 10000;
	@ViewInject(R.id.civ_image)
	private CropImageView cropImageView;
	private static final int ON_TOUCH = 0x01;
	private int screenWidth;
	private int screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cropper, R.string.cropper_photo_tiltle);
		ViewUtils.inject(this);
		// Screen size is the decode bound, so large photos are not loaded at full resolution.
		screenWidth = ScreenUtils.getScreenWidth(this);
		screenHeight = ScreenUtils.getScreenHeight(this);
		String imagePath = getIntent().getStringExtra(IMAGE_PATH);
		Bitmap bitmap = null;
		if (StringUtil.isValid(imagePath)) {
			// Init image
			bitmap = ImageUtils.decodeFile(imagePath, screenWidth, screenHeight);
		}
		// A missing path or a failed decode leaves the crop view empty, but the guideline and
		// aspect settings below still apply.
		if (bitmap != null) {
			cropImageView.setImageBitmap(bitmap);
		}
		cropImageView.setGuidelines(ON_TOUCH);// 设置确定要不要添加参考线
		cropImageView.setFixedAspectRatio(true); //设置是否固定裁剪区域的宽高比。
	}

	@OnClick({R.id.btn_crop})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_crop:
			String picPath = App.getSdCardPath(this) + File.separator + System.currentTimeMillis() + ".jpg";
			Bitmap cbitmap = cropImageView.getCroppedImage();
			if (cbitmap != null) {
				int bmpw = cbitmap.getWidth();
				ImageUtils.writeToFile(picPath, cbitmap, 90);
				// 宽度超过100时压缩，最大不超过400
				if(bmpw>100){
					if(bmpw > 400){
						bmpw = 400;
					}
					// Source and destination are the same path, so the compressed result replaces
					// the quality-90 file.
					ImageUtils.compressImage(picPath, picPath, bmpw, bmpw, 80);
				}
				Intent it = new Intent();
				it.putExtra(IMAGE_PATH, picPath);
				setResult(RESULT_CODE_IMG_URI, it);
			}
			// Finishes even when no cropped bitmap was produced; in that case setResult is never
			// called here.
			finish();
			break;
		default:
			break;
		}
	}

}
