/*
 * Collects free-text feedback, with a category from a radio group, and sends it to the server. A
 * submit click checks the text, reads the signed-in user and the current holder, sends the request
 * through SWHttpApi and shows a progress overlay. The later onApiResult callback removes that
 * overlay. On success it closes the screen; on failure it shows the server's message, or a generic
 * network error when no result came back.
 */
package com.brasavel.capsule.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

public class FeedBackActivity extends BaseActivity {

	@ViewInject(R.id.et_content)
	private EditText et_content;

	@ViewInject(R.id.radiogroup)
	private RadioGroup mRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_feedback, R.string.myFeedback, true);
		super.onCreate(savedInstanceState);
		// Sets the annotated fields and the btn_submit click handler, so the views stay null until
		// this call.
		ViewUtils.inject(this);

	}

	@OnClick(R.id.btn_submit)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			String str_content = et_content.getText().toString();
			// Only an exactly empty string is skipped here. Text made only of spaces passes this
			// check and is trimmed before it is sent.
			if (!str_content.equals("")) {

				// feedback is limited to 250 characters
				if (str_content.length() > 250) {
					Toast.makeText(this, R.string.inputTooMuch,
							Toast.LENGTH_SHORT).show();
					break;
				}

				User user = App.getUser(this);
				// Without a signed-in user nothing is sent and no progress is shown. A missing
				// holder still sends, with an empty IMEI.
				if (user != null) {

					HolderBean holder = App.getHolder(this);
					String imei = holder != null ? holder.getImei() : "";
					String type = getFeedbackType();
					SWHttpApi.sendFeedBack(this, user.getMobile(), imei, type,
							et_content.getText().toString().trim(), "Android", ""
									+ android.os.Build.VERSION.RELEASE, ""
									+ android.os.Build.MODEL);

					// The overlay shown here stays up until onApiResult dismisses it.
					ProgressHUD.showProgress(this, R.string.submitting);
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the checked radio button to a category code string. With nothing checked,
	 * getCheckedRadioButtonId returns -1, which matches no case and keeps the default "6".
	 */
	private String getFeedbackType() {
		String feedbackType = "6";
		int checkId = mRadioGroup.getCheckedRadioButtonId();
		switch (checkId) {
		case R.id.feedback_about_locate:
			feedbackType = "2";
			break;
		case R.id.feedback_about_sport:
			feedbackType = "9";
			break;
		case R.id.feedback_about_chat:
			feedbackType = "7";
			break;
		case R.id.feedback_about_alarm:
			feedbackType = "10";
			break;
		case R.id.feedback_about_phone:
			feedbackType = "8";
			break;
		case R.id.feedback_about_other:
			feedbackType = "4";
			break;
		}
		return feedbackType;
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// On success the screen finishes only after the success overlay is dismissed, through its
		// listener.
		if (success) {
			ProgressHUD.dismissProgress(this, true, R.string.submitSuccess,
					new ProgressHUD.OnProgressDismissListener() {

						@Override
						public void onProgressDismiss(ProgressHUD dialog) {
							finish();
						}
					});
		} else {
			ProgressHUD.dismissProgress(this);
			if (result != null) {
				ToastUtil.show(FeedBackActivity.this, result.getMessage());
			} else {
				ToastUtil.show(FeedBackActivity.this,
						R.string.unknownNetworkError);
			}
		}
	}
}
