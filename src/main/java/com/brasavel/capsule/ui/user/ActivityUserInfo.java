/*
 * Lets the user change the nickname and avatar. The avatar comes from PictureActivity's popup and
 * arrives in handleTakePicture; save sends the user id, picture path, name and existing gender to
 * updateUserInfo. On success the returned file URL, the name and the kept phone number go into the
 * User, App.setUser stores it and the screen closes. On failure the progress indicator shows the
 * server message. The warning label appears on an empty name and hides again on any edit.
 */
package com.brasavel.capsule.ui.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.UpdateUserInfoBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CircleImageView;
import com.brasavel.widget.EditTextWithBorder;
import com.brasavel.widget.ProgressHUD;

public class ActivityUserInfo extends PictureActivity implements
		View.OnClickListener {

	@ViewInject(R.id.user_info_head_image)
	private CircleImageView headImage;

	@ViewInject(R.id.user_info_name)
	private EditTextWithBorder nameET;

	@ViewInject(R.id.user_info_account)
	private TextView account;

	@ViewInject(R.id.user_alert_account_tv)
	private TextView alertAccount;

	private User user;
	/**
	 * picPath stays null until a picture is taken. fileUrl starts as the current avatar URL, and
	 * mobile as the stored phone number, which the update leaves as it is.
	 */
	private String name,mobile,fileUrl,picPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_info, R.string.myInfo);
		ViewUtils.inject(this);
		user = App.getUser(this);
		if (user != null) {
			fileUrl = user.getAvatar();
			mobile = user.getTel();
			setMainView();
		}
		// Runs even without a user, so the text watcher is attached either way.
		initView();
	}

	private void initView() {
		alertAccount.setVisibility(View.GONE);
		nameET.addTextChangedListener(new MyTextWatcher());
	}

	private void setMainView() {
		ImageUtils.displayImage(this, headImage, user.getAvatar());
		// The stored account text holds '$' where '@' is shown.
		String str = user.getMobile().replace("$","@");
		account.setText(str);
		nameET.setText(user.getNickName());
	}

	@Override
	@OnClick({ R.id.user_info_head_image, R.id.user_info_save })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_info_head_image:
			showPopupMenu();
			break;
		case R.id.user_info_save:
			name = nameET.getText().toString();
			// An empty name stops the save and shows the prompt under the field; no request is
			// sent.
			if (StringUtil.isEmpty(name)) {
				alertAccount.setVisibility(View.VISIBLE);
				alertAccount.setText(R.string.signInput);
			} else {
				ProgressHUD.showProgress(this, R.string.loading);
				// picPath is null unless a new picture was taken.
				SWHttpApi.updateUserInfo(this, user.getId(), picPath, name, user.getGender());
			}
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
		if (success) {
			// Closed for every successful API call, before the call type is checked.
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case UPDATE_USER_INFO:
				UpdateUserInfoBean bean = (UpdateUserInfoBean) result.getObject();
				String url = bean.getFileUrl();
				// When the server returns no file URL, the avatar keeps the URL it had on load.
				if (url != null) {
					fileUrl = url;
				}
				user.setAvatar(fileUrl);
				user.setNickName(name);
				user.setTel(mobile);
				// Storing the user here lets ActivityUser show the new name and avatar in its
				// onResume.
				App.setUser(this, user);
				finish();
				break;
			default:
				break;
			}
		} else {
			switch (apiInt) {
			case UPDATE_USER_INFO:
				ProgressHUD.dismissProgress(this, false, msg);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void handleTakePicture(final String picPath) {
		// Kept for the next save; the header shows the local file at once.
		this.picPath = picPath;
		ImageUtils.displayImage(this, headImage, picPath, 0);
		LogUtils.e("handleTakePicture");
	}

	class MyTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any edit hides the empty-name warning.
			alertAccount.setVisibility(View.GONE);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

}
