/*
 * Shows the signed-in user's avatar and nickname and sends taps to the profile editor, the
 * full-size avatar, feedback, the about screen or a logout confirmation. The user is read from App
 * again in onResume, so changes that ActivityUserInfo saves appear on return. When no user is
 * stored, the views keep their layout content.
 */
package com.brasavel.capsule.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.ui.setting.FeedBackActivity;
import com.brasavel.utils.ImageUtils;
import com.brasavel.widget.CircleImageView;
import com.brasavel.widget.CustomAlertDialog;

public class ActivityUser extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.user_main_head_image)
	private CircleImageView headImage;

	@ViewInject(R.id.user_main_name)
	private TextView name;

	private User user;
	private CustomAlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user, R.string.myForMy);
		ViewUtils.inject(this);
		user = App.getUser(this);
		if (user != null) {
			setUserData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate and onResume both run on first start, so the user data is set twice then.
		user = App.getUser(this);
		if (user != null) {
			setUserData();
		}
	}

	private void setUserData() {
		ImageUtils.displayImage(this, headImage, user.getAvatar());

		name.setText(user.getNickName());
	}

	@Override
	@OnClick({ R.id.user_main_head_image, R.id.user_main_info, R.id.user_main_feedback, R.id.user_main_about, R.id.user_about_logout })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_main_info:
			startActivity(new Intent(this, ActivityUserInfo.class));
			break;
		case R.id.user_main_head_image:
			startActivity(new Intent(this, ActivityUserImage.class));
			break;
		case R.id.user_main_feedback:
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		case R.id.user_main_about:
			startActivity(new Intent(this, ActivityAbout.class));
			break;
		case R.id.user_about_logout:
			showDialog();
			break;
		}
	}

	/**
	 * Only the right button is overridden: it first logs out through the signal manager and then
	 * leaves for the login screen. The left button carries only the cancel text.
	 */
	private void showDialog() {
		dialog = new CustomAlertDialog(this){
			@Override
			public void onRightBtnClick() {
				App.getSignalManager().logout();
				App.exitToLogin(ActivityUser.this);
	        }
		};
		dialog.setMsg(R.string.quitLogin)
			  .setTitleVisible(false)
			  .setLeftBtnText(R.string.cancel)
			  .setRightBtnText(R.string.myQuit);
		dialog.show();
	}

}
