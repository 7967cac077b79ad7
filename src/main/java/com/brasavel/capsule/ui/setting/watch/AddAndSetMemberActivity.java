/*
 * Lets the user add a new family member for the current holder, or edit or delete an existing one.
 * onCreate injects the views, then initData reads an optional serialized member from the
 * "mHolderMember" extra along with the holder and user ids. initView then picks add mode or one of
 * the edit layouts. Save and delete issue SWHttpApi calls whose outcomes arrive in onApiResult,
 * which dismisses the progress HUD and either finishes the screen or shows an error. A picture
 * picked through handleTakePicture is kept in filePath and sent with the next save.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.FamilyMemberBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CircleImageView;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.EditTextWithBorder;
import com.brasavel.widget.ProgressHUD;

/**
 * 家庭成员管理
 */
public class AddAndSetMemberActivity extends PictureActivity implements
		View.OnClickListener {

	/**
	 * Server result codes compared with result.getCode() after a failed add to pick a specific
	 * toast; any other code shows nothing.
	 */
	private static final String ALREADY_ADD = "30006";
	private static final String NOT_REGISTER = "20002";
	public static final String BACK_MEMBER = "back_member";
	public static final String BACK_TYPE = "back_type";

	private int back_type = 0;

	@ViewInject(R.id.tv_member_email)
	private TextView memberEmail;
	@ViewInject(R.id.et_family_phone_number)
	private EditTextWithBorder phoneEt;
	@ViewInject(R.id.et_family_name)
	private EditTextWithBorder nameEt;
	@ViewInject(R.id.family_member_set_image_btn)
	private ImageView setImage;
	@ViewInject(R.id.rl_member_img)
	private View memberImg;
	@ViewInject(R.id.iv_member_img)
	private CircleImageView headImage;
	@ViewInject(R.id.act_abs_tv_title)
	private TextView title;
	@ViewInject(R.id.act_abs_btn_right)
	private RelativeLayout headRightView;
	@ViewInject(R.id.alert_family_member_name)
	private TextView alertName;
	@ViewInject(R.id.alert_family_member_phone)
	private TextView alertPhone;
	/**
	 * True only when no member came in the intent; on save it decides between the add and the
	 * update call.
	 */
	private boolean isAdd;
	private HolderBean holder;
	/**
	 * Stays 0 when App.getHolder returns null, and that 0 is then what add and update send.
	 */
	private long holderId = 0;
	private FamilyMemberBean memberBean;
	private CustomAlertDialog deleteDialog;
	/**
	 * Holds the logged-in user's id from App.getUser, not the edited member's id; the member
	 * itself is identified by memberBean.getFamilyNumberId().
	 */
	private int memberId;

	/**
	 * Empty until a picture is picked, and passed as-is to add or update either way.
	 */
	private String filePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightImg(R.layout.act_family_addandset,
				R.string.inviteAdd, R.drawable.icon_del_right, this);
		// Injection must come before anything touches the @ViewInject fields, and initData must
		// run before initView because initView branches on memberBean.
		ViewUtils.inject(this);
		activateHideInputMethod(phoneEt, nameEt);
		initData();
		initView();
		initAlertView();
	}

	/**
	 * Both alerts start hidden; one watcher per field hides them again on any edit, so an error
	 * set by save lasts only until the user types.
	 */
	private void initAlertView() {
		alertName.setVisibility(View.GONE);
		alertPhone.setVisibility(View.GONE);
		phoneEt.addTextChangedListener(new MyTextWatcher());
		nameEt.addTextChangedListener(new MyTextWatcher());

	}

	private void initData() {
		Intent intent = getIntent();
		if (intent.hasExtra("mHolderMember")) {
			memberBean = (FamilyMemberBean) intent
					.getSerializableExtra("mHolderMember");
		}
		holder = App.getHolder(this);
		if (holder != null) {
			holderId = holder.getHolderId();
		}
		memberId = App.getUser(this).getId();
	}

	private void initView() {
		// In add mode a blank FamilyMemberBean replaces null so later getters have an object, and
		// the delete button is hidden.
		if (memberBean == null) {
			isAdd = true;
			headRightView.setVisibility(View.INVISIBLE);
			memberBean = new FamilyMemberBean();
		} else {
			// The origin value picks the layout: case 0 keeps the picture button, delete button
			// and phone field; case 1 hides all three; case 2 hides the picture button and phone
			// field but keeps delete. Any other value leaves the layout as inflated.
			switch (memberBean.getOrigin()) {
			case 0:
				title.setText(R.string.invitePhoneNum);
				setImage.setVisibility(View.VISIBLE);
				headRightView.setVisibility(View.VISIBLE);
				memberEmail.setVisibility(View.INVISIBLE);
				phoneEt.setVisibility(View.VISIBLE);
				break;
			case 1:
				title.setText(R.string.familyMyInfo);
				setImage.setVisibility(View.GONE);
				headRightView.setVisibility(View.INVISIBLE);
				memberEmail.setVisibility(View.INVISIBLE);
				phoneEt.setVisibility(View.GONE);
				break;
			case 2:
				title.setText(R.string.familyEditInfo);
				setImage.setVisibility(View.GONE);
				headRightView.setVisibility(View.VISIBLE);
				memberEmail.setVisibility(View.INVISIBLE);
				phoneEt.setVisibility(View.GONE);
				break;

			default:
				break;
			}
			nameEt.setText(memberBean.getName());
			phoneEt.setText(memberBean.getMobile());
			memberBean.showHeadOnImageView(this, headImage);
		}
	}

	private void showDialog() {
		// The dialog is built once and reused; its right button starts the progress HUD and the
		// delete call, whose result is handled in the DELETE branch of onApiResult.
		if (deleteDialog == null) {
			deleteDialog = new CustomAlertDialog(this) {

				@Override
				public void onRightBtnClick() {
					ProgressHUD.showProgress(AddAndSetMemberActivity.this,
							R.string.deleting);
					SWHttpApi.deleteFollowMemberForBaby2(
							AddAndSetMemberActivity.this,
							memberBean.getFamilyNumberId());
				}
			};
		}
		String format = getResources().getString(
				R.string.inviteDeleteContactConfirm);
		// The member name fills the first two placeholders of the format string and the holder
		// name fills the third.
		String msg = String.format(format, memberBean.getName(),
				memberBean.getName(), holder.getName());
		deleteDialog.setMsg(msg).setTitleVisible(false).setLeftBtnText(
				R.string.cancel).setRightBtnText(R.string.ok);
		deleteDialog.show();
	}

	@Override
	@OnClick({ R.id.act_abs_btn_right, R.id.family_member_set_image_btn,
			R.id.tv_family_manage_save })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			showDialog();
			break;
		case R.id.family_member_set_image_btn:
			showPopupMenu();
			break;
		case R.id.tv_family_manage_save:
			String name = nameEt.getText().toString();
			String phone = phoneEt.getText().toString();
			// Only visible fields are checked, so with the phone field hidden (origin 1 or 2) an
			// empty phone passes. Name is checked first, and the first failure returns before any
			// request.
			if (nameEt.getVisibility() == View.VISIBLE
					&& StringUtil.isEmpty(name)) {
				alertName.setVisibility(View.VISIBLE);
				alertName.setText(R.string.familyNoNickName);
				return;
			}
			if (phoneEt.getVisibility() == View.VISIBLE
					&& StringUtil.isEmpty(phone)) {
				alertPhone.setVisibility(View.VISIBLE);
				alertPhone.setText(R.string.signWrongNo);
				return;
			}
			// Add sends holderId, phone, name, the fixed values 0, 1 and "", then filePath. Update
			// also sends memberId and the member's familyNumberId. The HUD is shown after the
			// request is issued and dismissed in onApiResult.
			if (isAdd) {
				SWHttpApi.addFollowMemberForBaby2(this, holderId, phone, name,
						0, 1, "", filePath);
			} else {
				SWHttpApi.updateFollowMemberForBaby2(this, holderId, memberId,
						memberBean.getFamilyNumberId(), name, 0, phone,
						filePath);
			}
			ProgressHUD.showProgress(this, R.string.submitting);
			break;

		default:
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// Add and update both end with RESULT_OK so the caller can refresh. Delete finishes only
		// from the HUD's dismiss callback and sets no result.
		if (success) {
			switch (apiInt) {
			case ADD_FOLLOW_MEMBER_FOR_BABY2:
				ProgressHUD.dismissProgress(this);
				ToastUtil.show(this, R.string.saved);
				Intent intent1 = new Intent();
				setResult(RESULT_OK, intent1);
				finish();
				break;
			case UPDATE_FOLLOW_MEMBER_FOR_BABY2:
				ProgressHUD.dismissProgress(this);
				ToastUtil.show(this, R.string.saved);
				Intent intent2 = new Intent();
				setResult(RESULT_OK, intent2);
				finish();
				break;
			case DELETE_FOLLOW_MEMBER_FOR_BABY2:
				ProgressHUD.dismissProgress(this, true, R.string.deleteSuccess,
						new ProgressHUD.OnProgressDismissListener() {

							@Override
							public void onProgressDismiss(ProgressHUD dialog) {
								finish();
							}
						});

			default:
				break;
			}
		} else {
			switch (apiInt) {
			case ADD_FOLLOW_MEMBER_FOR_BABY2:
				ProgressHUD.dismissProgress(this);
				// Only the two known codes produce a toast; for any other code the HUD is
				// dismissed silently. Update and delete failures show the server's msg instead.
				switch (result.getCode()) {
				case ALREADY_ADD:
					Toast.makeText(this, R.string.userAlreadyAdd,
							Toast.LENGTH_SHORT).show();
					break;
				case NOT_REGISTER:
					Toast.makeText(this, R.string.userNotRegister,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				break;
			case UPDATE_FOLLOW_MEMBER_FOR_BABY2:
				ProgressHUD.dismissProgress(this);
				ToastUtil.show(this, msg);
				break;
			case DELETE_FOLLOW_MEMBER_FOR_BABY2:
				ProgressHUD.dismissProgress(this);
				ToastUtil.show(this, msg);
			default:
				break;
			}
		}
	}

	@Override
	public void handleTakePicture(String picPath) {
		// Previews the picked picture in the head image right away, but it is uploaded only on the
		// next save.
		filePath = picPath;
		ImageUtils.displayImage(this, headImage, picPath);
	}

	/**
	 * Only onTextChanged does anything; the other two callbacks are required by TextWatcher.
	 */
	class MyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			alertName.setVisibility(View.GONE);
			alertPhone.setVisibility(View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
}
