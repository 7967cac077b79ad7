/*
 * Lets the user rename or delete one contact of a watch, passed in as a WatchFriendBean Intent
 * extra; without that extra the screen finishes at once. The save button checks the nickname and
 * sends SWHttpApi.updateWatchFriend. The top-right delete icon asks for confirmation before it
 * sends SWHttpApi.deleteWatchFriend, and both requests show a ProgressHUD. onApiResult closes that
 * dialog with a success or failure message, and on success it finishes the activity once the
 * message is dismissed.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CircleImageView;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.EditTextWithBorder;
import com.brasavel.widget.ProgressHUD;

/**
 * Title:手表通讯录成员
 *
 * Description:查看设备的成员，并可进行删除等操作
 *
 */
public class HolderAddFriendActivity extends BaseActivity implements View.OnClickListener{

	@ViewInject(R.id.alert_holder_add_name)
	private TextView alertName;
	
	@ViewInject(R.id.holder_friend_image)
	private CircleImageView friendImage;
	
	@ViewInject(R.id.holder_friend_gender_image)
	private ImageView friendGenderImage;
	
	@ViewInject(R.id.holder_friend_gender_tv)
	private TextView friendGenderTv;
	
	@ViewInject(R.id.holder_friend_modify_name)
	private EditTextWithBorder nameET;
	
    private static final String MALE = "male";
    private static final String FEMALE = "woman";
    
	/**
	 * Contact being edited; its ids and photo flag go into both requests.
	 */
	private WatchFriendBean friend;
	
	private CustomAlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The delete icon's listener only opens the confirmation dialog; nothing is sent until the
		// user confirms.
		setContentViewWithRightImg(R.layout.act_holder_add_friend, R.string.modifyFriendName, R.drawable.icon_del_right,
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showDeleteDialog();
					}
				});
		// Runs after the content view is set, so the @ViewInject fields can be resolved.
		ViewUtils.inject(this);	
		if(getIntent().hasExtra("mWatchFriend")) {
			friend = (WatchFriendBean) getIntent().getSerializableExtra("mWatchFriend");

			// 更新数据
			nameET.setText(friend.getNick());
			ImageUtils.displayImage(this, friendImage, friend.getPhotoUrl());
			
            String gender = friend.getGender();
            // A switch on a String compares with equals; any value other than MALE or FEMALE shows
            // the male icon and text.
            switch (gender) {
            case MALE:
                friendGenderImage.setBackgroundResource(R.drawable.icon_male);
                friendGenderTv.setText(R.string.male);
                break;
            case FEMALE:
                friendGenderImage.setBackgroundResource(R.drawable.icon_female);
                friendGenderTv.setText(R.string.female);
                break;
            default:
                friendGenderImage.setBackgroundResource(R.drawable.icon_male);
                friendGenderTv.setText(R.string.male);
                break;
            }
		} else {
			// finish only schedules closing, so initAlertView below still runs.
			finish();
		}
		
		initAlertView();
	}

	/**
	 * 初始化提示内容
	 */
	private void initAlertView() {
		// The warning starts hidden. Only a save with an empty name shows it, and the watcher
		// hides it again on any edit.
		alertName.setVisibility(View.GONE);
		nameET.addTextChangedListener(new MyTextWatcher());
	}

	@Override
	@OnClick({R.id.holder_friend_modify_save})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.holder_friend_modify_save:
			String nickName = nameET.getText().toString();
			// An empty nickname, as StringUtil.isEmpty judges it, shows the warning instead of
			// sending a request; any other text is sent as typed.
			if(StringUtil.isEmpty(nickName)) {
                alertName.setVisibility(View.VISIBLE);
                alertName.setText(R.string.signInput);
			} else {
				ProgressHUD.showProgress(this, R.string.loading);
				// The bean's photo flag is sent back unchanged.
				SWHttpApi.updateWatchFriend(this, friend.getImUserID(), friend.getImFriendID(), nickName, friend.getPhotoFlag());
			}
			break;
		}
	}
	
	/**
	 * 文本框监听器
	 *
	 */
	class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any change to the text hides the empty-name warning.
			alertName.setVisibility(View.GONE);
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
	}

	private void showDeleteDialog() {
		// A new dialog is built on each tap, and only its right button sends the delete request.
		dialog = new CustomAlertDialog(this) {
			
			@Override
			public void onRightBtnClick() {
				ProgressHUD.showProgress(HolderAddFriendActivity.this, R.string.loading);
				SWHttpApi.deleteWatchFriend(HolderAddFriendActivity.this, friend.getImUserID(), friend.getImFriendID());
			}
		};
		dialog.setCusTitle(R.string.inviteDeleteContactConfirm)
				.setLeftBtnText(R.string.cancel)
				.setRightBtnText(R.string.ok);
		dialog.show();
	}
	
	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		if(success) {
			switch (apiInt) {
			case UPDATE_WATCH_FRIEND:
				// The activity finishes only after the success message is dismissed, so the user
				// sees the message first.
				ProgressHUD.dismissProgress(this, true, R.string.updateSuccess, new ProgressHUD.OnProgressDismissListener() {
                    @Override
                    public void onProgressDismiss(ProgressHUD dialog) {
                    	HolderAddFriendActivity.this.finish();
                    }
                });
				break;
			case DETELE_WATCH_FRIEND:
				ProgressHUD.dismissProgress(this, true, R.string.deleteSuccess, new ProgressHUD.OnProgressDismissListener() {
                    @Override
                    public void onProgressDismiss(ProgressHUD dialog) {
                    	HolderAddFriendActivity.this.finish();
                    }
                });
				break;
			}
		} else {
			switch (apiInt) {
			case UPDATE_WATCH_FRIEND:
				// On failure the screen stays open with the typed name, so the user can try again.
				ProgressHUD.dismissProgress(this, false, R.string.updateFailed);
				break;
			case DETELE_WATCH_FRIEND:
				ProgressHUD.dismissProgress(this, false, R.string.deleteFailed);
				break;
			}
		}
	}
}
