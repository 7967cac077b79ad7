/*
 * Shows the current user's avatar full screen with no title bar and closes on a tap on either the
 * image or the layout around it.
 */
package com.brasavel.capsule.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.User;
import com.brasavel.utils.ImageUtils;

public class ActivityUserImage extends Activity implements View.OnClickListener {

	@ViewInject(R.id.user_head_image_big)
	private ImageView image;

	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_user_image);
		ViewUtils.inject(this);
		// With no stored user there is nothing to show, so the activity closes at once.
		user = App.getUser(this);
		if (user != null) {
			ImageUtils.displayImage(this, this.image, user.getAvatar());
		} else {
			finish();
		}
	}

	@Override
	@OnClick({ R.id.user_image_layout, R.id.user_head_image_big })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_image_layout:
			finish();
			break;
		case R.id.user_head_image_big:
			finish();
			break;
		}
	}

}
