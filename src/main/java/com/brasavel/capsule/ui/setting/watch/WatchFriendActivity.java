/*
 * Shows the friends list of a watch holder and lets admin users edit or delete entries. onCreate
 * reads the holder from the intent and the member id from the logged-in user. onResume requests
 * the list, and onApiResult swaps in or patches friendList and refreshes MyFriendAdapter. A long
 * press opens a confirmation dialog whose button sends a delete request, and a tap opens
 * HolderAddFriendActivity. clickedPosition ties each click to the later server reply: the row
 * index saved on click is the one changed when the update or delete result arrives.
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
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ImageUtils;
import com.brasavel.widget.CircleImageView;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

public class WatchFriendActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * onActivityResult reacts only to the result code FRIEND_RESULT_CODE, which carries an edited
	 * friend under "back_friendbean".
	 */
	public static final int FRIEND_REQUEST_CODE = 113;
	public static final int FRIEND_RESULT_CODE = 114;
	@ViewInject(R.id.follow_member_list)
	private ListView mListView;
	private int[] HEAD_ICONS = { R.drawable.sos_family_head_4,
			R.drawable.sos_family_head_0, R.drawable.sos_family_head_1,
			R.drawable.sos_family_head_2, R.drawable.sos_family_head_3,
			R.drawable.user_default_image_g, R.drawable.user_default_image_m };
	/**
	 * Both stay 0 when no holder or no user is available, and the delete button sends a request
	 * only when memberId is non-zero.
	 */
	private long holderId = 0, memberId = 0;
	private HolderBean mHolder = null;
	private boolean isAdmin;
	private MyFriendAdapter mAdapter = null;
	private List<WatchFriendBean> friendList = new ArrayList<WatchFriendBean>();
	/**
	 * The friend long-pressed last; the reused delete dialog reads its ids when its button is
	 * pressed, not when it is shown.
	 */
	private WatchFriendBean mFriendLongClick;
	// 编辑点击状态下FriendBean
	private WatchFriendBean mFriendClick;
	// 上一个页面传过来的对象
	private WatchFriendBean backFriendBean;
	private CustomAlertDialog deleteDialog;
	/**
	 * Row index of the last tap or long press, which onApiResult uses to replace or remove that
	 * row once the server confirms.
	 */
	private int clickedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_follow_member, R.string.settingFriend, true);
		// Injection has to follow setContentView, because the annotated ids are looked up in the
		// layout just set.
		ViewUtils.inject(this);
		// If holderBean is absent, isAdmin stays false and holderId stays 0.
		mHolder = (HolderBean) getIntent().getSerializableExtra("holderBean");
		if (mHolder != null) {
			isAdmin = mHolder.isAdmin();
			holderId = mHolder.getHolderId();
		}
		User user = App.getUser(this);
		if (user != null) {
			memberId = user.getId();
		}
		initListView();

	}

	private void initListView() {
		mAdapter = new MyFriendAdapter();
		mListView.setAdapter(mAdapter);
		// Click and long-click listeners are attached only for admins, so other users get a
		// read-only list.
		if (mHolder.getIsAdmin()) {
			mListView.setOnItemClickListener(mAdapter);
			mListView.setOnItemLongClickListener(mAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the list is reloaded when returning from the edit screen
		// as well as on first start.
		SWHttpApi.getWatchFriendList(this, holderId, memberId, 1);
		ProgressHUD.showProgress(WatchFriendActivity.this, R.string.loading);
	}

	private void showDialog(final String mobile, final String imUserID,
			final String imFriendID, String name) {
		// The dialog is built on the first long press and then reused. Later calls only replace
		// its message text, so its button deletes the friend long-pressed last.
		if (deleteDialog == null) {
			deleteDialog = new CustomAlertDialog(this) {
				@Override
				public void onRightBtnClick() {
					if (memberId != 0) {
						SWHttpApi.deleteWatchFriend(WatchFriendActivity.this,
								mFriendLongClick.getImUserID(), mFriendLongClick.getImFriendID());
					}
					deleteDialog.dismiss();
					ProgressHUD.showProgress(WatchFriendActivity.this,
							R.string.loading);
				}
			};
		}
		String msgFormat = getResources().getString(
				R.string.inviteDeleteFriendConfirm);
		// The format string takes three arguments: the friend's name twice, then the holder's
		// name.
		String msg = String.format(msgFormat, name, name, mHolder.getName());
		deleteDialog.setMsg(msg).setTitleVisible(false)
				.setLeftBtnText(R.string.cancel).setRightBtnText(R.string.ok);
		deleteDialog.show();
	}

	class MyFriendAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return friendList != null ? friendList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns a boxed 0 instead of a friend when the list is null.
			return friendList != null ? friendList.get(position) : 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and their child views cached in a ViewHolder tag, so
			// findViewById runs once per row view.
			if(convertView == null){
				convertView = LayoutInflater.from(WatchFriendActivity.this).inflate(
						R.layout.act_watch_friend_item, parent, false);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if(holder == null){
				holder = new ViewHolder();
				holder.image = (CircleImageView) convertView
						.findViewById(R.id.watch_friend_image);
				holder.name=(TextView) convertView.findViewById(R.id.watch_friend_name);
				holder.gender=(ImageView) convertView.findViewById(R.id.watch_friend_gender);
				holder.arrow=(ImageView) convertView.findViewById(R.id.watch_friend_item_arrow);
				convertView.setTag(holder);
			}
			WatchFriendBean friend = friendList.get(position);
			ImageUtils.displayImage(WatchFriendActivity.this, holder.image, friend.getPhotoUrl());
			// Any gender other than the exact string "male" shows the female icon.
			holder.gender.setBackgroundResource(friend.getGender().equals("male")?R.drawable.icon_male:R.drawable.icon_female);
			holder.name.setText(friend.getNick());
			// The arrow marks rows as tappable for editing, matching the admin-only listeners.
			if (isAdmin) {
				holder.arrow.setVisibility(View.VISIBLE);
			} else {
				holder.arrow.setVisibility(View.GONE);
			}
			return convertView;
		}
		class ViewHolder{
			CircleImageView image;
			TextView name;
			ImageView gender;
			ImageView arrow;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (isAdmin) {
					mFriendLongClick = friendList.get(position);
					if (mFriendLongClick != null) {
						// clickedPosition is updated only when a holder id is known; otherwise it
						// keeps the index of the earlier click.
						if (holderId!=0) {
							clickedPosition=position;
						}
						if (isAdmin) {
							showDialog(mFriendLongClick.getMobile(),
									mFriendLongClick.getImUserID(),
									mFriendLongClick.getImFriendID(),
									mFriendLongClick.getNick());
						} 
					}
				
			}
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			mFriendClick = friendList.get(position);
			clickedPosition=position;
			if(isAdmin){
				Intent intent=new Intent(WatchFriendActivity.this,HolderAddFriendActivity.class);
				intent.putExtra("mWatchFriend", mFriendClick);
				startActivity(intent);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case FRIEND_RESULT_CODE:
			backFriendBean = (WatchFriendBean) data
					.getSerializableExtra("back_friendbean");
			Log.i("test", backFriendBean.getImUserID()
					+ "*******"
					+ backFriendBean.getImFriendID()
					+ "**************"
					+ backFriendBean.getNick()
					+ "*********"
					+ backFriendBean.getPhotoFlag());
			SWHttpApi.updateWatchFriend(this, backFriendBean.getImUserID(), backFriendBean
					.getImFriendID(), backFriendBean.getNick(), backFriendBean
					.getPhotoFlag());
			ProgressHUD.showProgress(WatchFriendActivity.this, R.string.loading);
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// Results that arrive after the activity starts finishing, or when there is no holder, are
		// dropped and the views are left untouched.
		if (!isFinishing() && mHolder != null) {
			if (success) {
				ProgressHUD.dismissProgress(WatchFriendActivity.this);
				switch (apiInt) {
				case GET_WATCH_FRIEND_LIST:
					// 获取好友列表
					friendList = (List<WatchFriendBean>) result.getObject();
					mAdapter.notifyDataSetChanged();
					break;
				case UPDATE_WATCH_FRIEND:
					// 编辑后更新
					friendList.set(clickedPosition, backFriendBean);
					mFriendClick=backFriendBean;
					mAdapter.notifyDataSetChanged();
					break;
				case DETELE_WATCH_FRIEND:
					// 删除后更新
					friendList.remove(clickedPosition);
					mAdapter.notifyDataSetChanged();
				default:
					break;
				}
			} else {
				// A failed delete shows a fixed message, and any other failure shows the server's
				// msg.
				if (apiInt == ApiEnum.DETELE_WATCH_FRIEND) {
					ProgressHUD.dismissProgress(WatchFriendActivity.this,
							false, R.string.deleteFailed);
				} else {
					ProgressHUD.dismissProgress(WatchFriendActivity.this,
							false, msg);
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
