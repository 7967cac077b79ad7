/*
 * Shows the family members of one holder, passed in the intent extra "holderBean", as a list, and
 * lets admin users open an invite screen or one member's settings screen. onCreate reads the
 * holder, picks a title bar with an add button only for admins, injects the views and attaches the
 * adapter. Each onResume requests the member list and shows a spinner. onApiResult swaps in the
 * returned list and refreshes the adapter, which reads the shared memberList field on every call.
 * Because the fetch runs on every resume, coming back from either child screen reloads the list.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.FamilyMemberBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.InviteFamilyActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CircleImageView;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

public class FamilyManageActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.follow_member_list)
	private ListView mListView;

	/**
	 * Stays 0 when no holder extra was passed; the request in onResume is still sent, but its
	 * result is dropped because mHolder is null.
	 */
	private long holderId = 0;
	private HolderBean mHolder = null;
	private MyMemberAdapter mAdapter = null;
	/**
	 * Replaced as a whole by each successful fetch rather than edited in place; the adapter reads
	 * this field directly, so a new list must be followed by notifyDataSetChanged.
	 */
	private List<FamilyMemberBean> memberList = new ArrayList<FamilyMemberBean>();
	/**
	 * Shared by the invite and member-edit launches; onActivityResult does not tell them apart,
	 * and the refresh comes from onResume instead.
	 */
	public static final int ADD_SET_REQUEST_CODE = 107;
	private FamilyMemberBean mMemberClick;
	/**
	 * Decides three things together: whether the title bar has an add button, whether rows show an
	 * arrow, and whether row taps do anything.
	 */
	private boolean isAdmin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHolder = (HolderBean) this.getIntent().getSerializableExtra("holderBean");
		if (mHolder != null) {
			isAdmin = mHolder.getIsAdmin();
			holderId = mHolder.getHolderId();
		}
		// Passing this as listener sends the add button's clicks to onClick, which matches them by
		// act_abs_btn_right.
		if (isAdmin) {
			setContentViewWithRightImg(R.layout.act_follow_member,
					R.string.settingFamily, R.drawable.security_zone_add_icon,
					this);
		} else {
			setContentView(R.layout.act_follow_member, R.string.settingFamily);
		}
		// Must run after the content view is set, because mListView is injected from that layout
		// and initListView uses it next.
		ViewUtils.inject(this);
		initListView();
	}

	private void initListView() {
		mAdapter = new MyMemberAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
	}

	/**
	 * Builds a footer row labeled with the invite text whose container forwards its clicks to this
	 * activity's onClick.
	 */
	private void addFooterView() {
		View view = LayoutInflater.from(this).inflate(R.layout.list_footer,
				null);
		RelativeLayout add = (RelativeLayout) view
				.findViewById(R.id.list_footer_add);
		TextView addText = (TextView) view.findViewById(R.id.footer_text);
		addText.setText(R.string.inviteFamily);
		add.setOnClickListener(this);
		mListView.addFooterView(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the spinner below; onApiResult dismisses it on every path, including the
		// early return.
		SWHttpApi.getFollowMemberForBaby2(this, holderId);
		ProgressHUD.showProgress(this, R.string.loading);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			Intent addIntent = new Intent(this, InviteFamilyActivity.class);
			startActivityForResult(addIntent, ADD_SET_REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// Results that arrive once the activity is finishing, or when no holder was passed in, are
		// dropped once the loading spinner is closed, so no other view is touched.
		if (isFinishing() || mHolder == null) {
			ProgressHUD.dismissProgress(this);
			return;
		}
		if (success) {
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case GET_FOLLOW_MEMBER_FOR_BABY2:
				Log.i("FamilyManageActivity", "成功获取列表");
				// The result object is cast straight to a member list.
				memberList = (List<FamilyMemberBean>) result.getObject();
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		} else {
			// Delete failures show a fixed message, add failures show the server's msg, and every
			// other failure shows a generic network error.
			if (apiInt == ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2) {
				ProgressHUD.dismissProgress(this, false, R.string.deleteFailed);
			} else if (apiInt == ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2) {
				ProgressHUD.dismissProgress(this, false, msg);
			} else {
				ProgressHUD
						.dismissProgress(this, false, R.string.unknownNetworkError);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Acts as both data source and click handler, so list positions always index the current
	 * memberList.
	 */
	class MyMemberAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return memberList.size();
		}

		@Override
		public Object getItem(int position) {
			return memberList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, since members have no id used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(FamilyManageActivity.this)
						.inflate(R.layout.act_follow_member_item, parent, false);
			}
			// The ViewHolder is cached in the row's tag, so the child views are looked up only
			// once per inflated row and reused rows skip it.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.email = (TextView) convertView
						.findViewById(R.id.item_phone);
				holder.admin = (ImageView) convertView
						.findViewById(R.id.iv_admin_bg);
				holder.head = (CircleImageView) convertView
						.findViewById(R.id.user_head_image);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.family_member_item_arrow);
				convertView.setTag(holder);
			}
			FamilyMemberBean item = memberList.get(position);
			holder.name.setText(item.getName());
			if (isAdmin) {
				holder.arrow.setVisibility(View.VISIBLE);
			} else {
				holder.arrow.setVisibility(View.GONE);
			}
			// An email is shown when present; otherwise the mobile number is shown, both passed
			// through respaceJtoA.
			if (!StringUtil.isEmpty(item.getEmail())) {
				holder.email.setText(CommonUtils.respaceJtoA(item.getEmail()));
			} else {
				holder.email.setText(CommonUtils.respaceJtoA(item.getMobile()));
			}

			// Only members whose origin equals 1 show the iv_admin_bg badge; the else branch hides
			// it so recycled rows don't keep an old badge.
			if (item.getOrigin() == 1) {
				holder.admin.setVisibility(View.VISIBLE);
			} else {
				holder.admin.setVisibility(View.GONE);
			}

			ImageUtils.displayImage(FamilyManageActivity.this, holder.head,
					item.getPhotoUrl());
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Taps by non-admins are ignored; admins get the tapped member and the holder id sent
			// to AddAndSetMemberActivity.
			if (isAdmin) {
				mMemberClick = memberList.get(position);
				Intent intent = new Intent(FamilyManageActivity.this,
						AddAndSetMemberActivity.class);
				intent.putExtra("mHolderMember", mMemberClick);
				intent.putExtra("holderId", holderId);
				startActivityForResult(intent, ADD_SET_REQUEST_CODE);
			}

		}

		/**
		 * Holds one row's child views.
		 */
		class ViewHolder {
			public TextView name = null;
			public CircleImageView head = null;
			public TextView email = null;
			public ImageView arrow;
			public ImageView admin;
		}

	}

}
