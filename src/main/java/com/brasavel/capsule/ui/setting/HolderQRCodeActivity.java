/*
 * Shows the current holder's name in a scan prompt, along with its bind code, its IMEI and a QR
 * image that encodes the bind code. onCreate fills these only when a holder is stored. The bitmap
 * is made once, kept in a field and recycled in onDestroy.
 */
package com.brasavel.capsule.ui.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.utils.QRCodeUtils;

public class HolderQRCodeActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.holder_qr_code)
	private ImageView holderQRCode;

	@ViewInject(R.id.scan_code_title)
	private TextView scanCodeTitle;

	@ViewInject(R.id.holder_bind_code)
	private TextView holderBindCode;

	@ViewInject(R.id.holder_imei_code)
	private TextView holderImeiCode;

	private HolderBean holder;

	private Bitmap QRBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_holder_qrcode, R.string.settingQR);
		ViewUtils.inject(this);

		holder = App.getHolder(this);
		if (holder != null) {
			setData(holder);
		}
	}

	private void setData(HolderBean holder) {

		String scanCodeFormat = getResources().getString(
				R.string.settingScanCode);
		// The settingScanCode string is a format pattern that takes the holder name as its
		// argument.
		String title = String.format(scanCodeFormat, holder.getName());
		scanCodeTitle.setText(title);

		holderBindCode.setText(holder.getBindCode());
		holderImeiCode.setText(holder.getImei());

		generateQRImage(holder.getBindCode());
		holderQRCode.setImageBitmap(QRBitmap);
	}

	private void generateQRImage(String content) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The size is 300 density-independent pixels per side, converted to pixels. At density
		// 2.0, for example, the bitmap is 600 by 600.
		float width = 300 * dm.density;
		float height = 300 * dm.density;
		QRBitmap = QRCodeUtils.createImage(content, (int) width, (int) height,
				null);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onDestroy() {
		// Recycling frees the bitmap's pixel memory. The null check covers the case where there
		// was no holder and so no image was made.
		if (QRBitmap != null) {
			QRBitmap.recycle();
			QRBitmap = null;
		}
		super.onDestroy();
	}
}
