/*
 * Offers two ways to invite someone to follow the current holder. The message option shows a
 * progress dialog and requests an attention code for the holder id. When that call returns,
 * onApiResult fills the inviteMessage template and opens the SMS composer. The contact option
 * starts the add-member screen for a result and closes this screen when it returns OK. The user
 * and holder read in onCreate are used by both paths, so they must be set before any click.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.AttentionCodeBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.setting.watch.AddAndSetMemberActivity;
import com.brasavel.widget.ProgressHUD;

/**
 * 邀请亲友
 * 该模块有如下功能：
 *  1，通信录导入第三者建立关注关系.
 *  2，通过短信方式发送邀请密码，
 */
public class InviteFamilyActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code for the add-member screen; it is public, static and not final.
	 */
	public static int INVITE_REQUEST_CODE = 10023;
	private String inviteCode;
	private String url;
	private User user;
	private HolderBean holder;
	private int expires;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_invite_family, R.string.inviteFamily);
		ViewUtils.inject(this);
		user = App.getUser(this);
		holder = App.getHolder(InviteFamilyActivity.this);
	}

	@Override
	@OnClick({ R.id.invite_family_by_message, R.id.invite_family_by_contact })
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.invite_family_by_message:
				// Assumes holder is not null.
				long id = holder.getHolderId();
				ProgressHUD.showProgress(this, R.string.loading);
				SWHttpApi.getAttentionCode(InviteFamilyActivity.this, id);
				break;
			case R.id.invite_family_by_contact:
				Intent intent = new Intent(this, AddAndSetMemberActivity.class);
				intent.putExtra("holderId", holder.getHolderId());
				startActivityForResult(intent, INVITE_REQUEST_CODE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onApiResult(boolean result, String errMsg, ApiEnum caller, ReturnBean<?> returnObject, Object tag) {
		if (result) {
			switch (caller) {
				// Dismisses the progress dialog before composing the message; the server response
				// supplies the code, the download link and the expiry.
				case GET_ATTENTION_CODE:
					ProgressHUD.dismissProgress(this);
					AttentionCodeBean bean = (AttentionCodeBean) returnObject.getObject();
					inviteCode = bean.getAttentionCode();
					url = bean.getDownloadUrl();
					expires = bean.getExpires();
					String msgFormat = getResources().getString(R.string.inviteMessage);
					// Argument order must match the placeholders in the inviteMessage resource:
					// nickname, holder name, code, expiry and URL; expires is passed as a String.
					String message = String.format(msgFormat, user.getNickName(),holder.getName(), inviteCode, "" + expires, url);
					sendMessage(message);
					break;
				default:
					break;
			}
		} else {
			switch (caller) {
				case GET_ATTENTION_CODE:
					// On failure the progress dialog is dismissed with a fixed message and no SMS
					// is sent.
					ProgressHUD.dismissProgress(this, false, "\u9080\u8bf7\u5931\u8d25");
					break;
				default:
					break;
			}
		}
	}
	
	private void sendMessage(String message) {
		// The smsto URI has no number, so the user picks the recipient in the SMS app.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", message);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result closes this screen whatever the requestCode; only the add-member screen is
		// started for a result here.
		if (RESULT_OK == resultCode) {
			finish();
		}
	}
}
