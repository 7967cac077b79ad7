/*
 * Turns rows of a chat-message Cursor into list rows, reading the cursor back to front so list
 * position 0 shows the cursor's last row, and building a fresh left or right bubble per call from
 * the direction column. getView copies each row's values into a ViewHolder, whose click handlers
 * play voice clips, open images or the map, resend failed messages, or delete after a confirmation
 * dialog. One MediaPlayer is shared by all rows: mPlayMsgId names the clip in progress and idIvMap
 * keeps that row's on-screen icon, so stop and completion can flip it back to the play image.
 * Emoji codes and large expressions are turned into drawables through lookups prepared in the
 * constructor.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.ui.chat.ChatDatabase.ChatConstants;
import com.brasavel.capsule.ui.map.MapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CircleImageView;
import com.brasavel.widget.CustomAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatListAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener, Runnable,
		MediaPlayer.OnPreparedListener {

	/**
	 * Holds the ViewHolder of the row most recently built by getView; each row's clicks are
	 * handled by its own holder instance, not through this field.
	 */
	ViewHolder holder;
	
	/**
	 * Matches one bracketed run of non-space characters, shortest first, so "[101][105]" yields
	 * two separate matches.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

	/**
	 * Maps the codes "[101]" to "[118]" to drawable ids found by name; filled by initFaceMap.
	 */
	private Map<String, Integer> faceMap;
	
	/**
	 * Indexed by parseExpressionIndex: message text "201" selects the first entry and "216" the
	 * last.
	 */
	int[] expression_big = {
		R.drawable.chat_expression_big1,  R.drawable.chat_expression_big2,  R.drawable.chat_expression_big3,
			R.drawable.chat_expression_big4,  R.drawable.chat_expression_big5,  R.drawable.chat_expression_big6,
			R.drawable.chat_expression_big7,  R.drawable.chat_expression_big8,  R.drawable.chat_expression_big9,
			R.drawable.chat_expression_big10, R.drawable.chat_expression_big11, R.drawable.chat_expression_big12,
			R.drawable.chat_expression_big13, R.drawable.chat_expression_big14, R.drawable.chat_expression_big15,
			R.drawable.chat_expression_big16
};

	private Cursor cursor;
	private Context mContext;
	private MediaPlayer mPlayer;
	private String mUserId;
	private String mFriendId;
	private String mMobile;
	private HolderBean mHolderbean;
	/**
	 * Read from shared preferences; the min and max widths derived from it in the constructor are
	 * overwritten by resetMsgLayoutByLength.
	 */
	private int mWidthFactor;
	private int mMinViewWidth;
	private int mMaxViewWidth;
	/**
	 * Row _id of the clip now selected for playback; set to -1 after stop or completion, and 0
	 * counts as no clip in isNotNullEqual.
	 */
	private int mPlayMsgId;
	private static final String WIDTH_FACTOR = "wight_factor";
	/**
	 * Bound to the main looper, so the runnable posted in onPrepared runs on the UI thread.
	 */
	private Handler mHandler;
	private PlayerState mPlayState;
	private ImageView mPlayImg;

	/**
	 * Message id to the play icon currently on screen for it. Rows are re-inflated on every
	 * getView, so getView re-registers the new icon of the playing row, letting stop or completion
	 * reset the visible image rather than a discarded one.
	 */
	private Map<Integer, ImageView> idIvMap;

	public ChatListAdapter(Context context, String user, String friend, String mobile, Cursor cursor,
			HolderBean holderBean) {
		this.cursor = cursor;
		mContext = context;
		mUserId = user;
		mFriendId = friend;
		mMobile = mobile;
		mHolderbean = holderBean;
		// Must run before the two widths below, which are multiples of it.
		mWidthFactor = getWidthFactor();
		mMinViewWidth = mWidthFactor * 20;
		mMaxViewWidth = mWidthFactor * 55;
		mHandler = new Handler(Looper.getMainLooper());
		mPlayState = PlayerState.IDLE;
		idIvMap = new HashMap<Integer, ImageView>();
		// The player is created here; playVoice calls initPlayer again so a player cleared by
		// release is rebuilt.
		initPlayer();
		initFaceMap();
		AmrManager.getManager(context).getChatMsgList(friend);
	}

	private void initFaceMap() {
		faceMap = new HashMap<String, Integer>();
		// Builds keys with a two-digit suffix: i = 7 gives "[107]", mapped to the drawable named
		// small_express7; getIdentifier yields 0 when no drawable has that name.
		for (int i = 1; i <= 18; i++) {
			faceMap.put("[1" + String.format("%02d", i) + "]", mContext.getResources().getIdentifier(
					String.format("small_express%d", i), "drawable", mContext.getPackageName()));
		}
	}

	/**
	 * getView reads rows straight from this cursor, so swapping it and notifying is all a refresh
	 * needs.
	 */
	public void refreshList(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	/**
	 * Also switches the friend id used for read marking, deletion and resend to the new holder's
	 * id.
	 */
	public void refreshHolder(HolderBean bean) {
		mHolderbean = bean;
		mFriendId = String.valueOf(bean.getHolderId());
	}

	/**
	 * Rebuilds the text from a comma-separated code list, wrapping each part in brackets:
	 * "101,105" becomes "[101][105]". Each bracketed match that is short enough and is a faceMap
	 * key gets an ImageSpan of its drawable scaled to 40%; any other part stays as plain bracketed
	 * text.
	 */
	private CharSequence convertNormalStringToSpannableString(String message) {
		String[] msgArray = message.split(",");
		StringBuilder builder = new StringBuilder();
		for (String str : msgArray) {
			str = "[" + str + "]";
			builder.append(str);
		}
		String hackTxt = builder.toString();
		SpannableString value = SpannableString.valueOf(hackTxt);
		Matcher localMatcher = EMOTION_URL.matcher(value);
		while (localMatcher.find()) {
			String str = localMatcher.group(0);
			int start = localMatcher.start();
			int end = localMatcher.end();
			// The length includes both brackets, so "[101]" is 5 characters and passes, while
			// tokens of 8 or more characters are left as text.
			if (end - start < 8) {
				if (faceMap.containsKey(str)) {
					int face = faceMap.get(str);
					Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), face);
					if (bitmap != null) {
						Matrix matrix = new Matrix();
				        matrix.postScale(0.4f, 0.4f);
						// Applies the 0.4 scale while copying, so a 100x100 drawable becomes a
						// 40x40 span.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						ImageSpan localImageSpan = new ImageSpan(mContext, bitmap, ImageSpan.ALIGN_BASELINE);
						value.setSpan(localImageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return value;
	}

	/**
	 * Turns "205" into index 4; text outside 201 to 216, or text that is not a number, gives -1 so
	 * the caller hides the icon.
	 */
	private int parseExpressionIndex(String msg) {
		try {
			int index = Integer.parseInt(msg.trim()) - 201;
			return index >= 0 && index < expression_big.length ? index : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private boolean isOut(int direction) {
		return direction == ChatConstants.DIRECTION_OUT;
	}

	/**
	 * Zero is treated as no value, so two zero ids never count as equal.
	 */
	private boolean isNotNullEqual(int one, int two) {
		return one != 0 && one == two;
	}

	@Override
	public int getCount() {
		return cursor != null ? cursor.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Rows are read from the cursor inside getView, so no item object or id is exposed.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reverses the order: with 10 rows, position 0 reads row 9 and position 9 reads row 0. The
		// cursor stays on this row for the reads below and for the time check at the end.
		int cursorLength = cursor.getCount();
		cursor.moveToPosition(cursorLength - position - 1);
		int direction = cursor.getInt(cursor.getColumnIndex("direction"));
		int msgType = cursor.getInt(cursor.getColumnIndex("type"));
		int status = cursor.getInt(cursor.getColumnIndex("state"));
		int length = cursor.getInt(cursor.getColumnIndex("length"));
		String path = cursor.getString(cursor.getColumnIndex("path"));
		long msgTime = cursor.getLong(cursor.getColumnIndex("time"));
		long msgId = cursor.getLong(cursor.getColumnIndex("msg_id"));
		final int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String url = cursor.getString(cursor.getColumnIndex("url"));
		String msg = cursor.getString(cursor.getColumnIndex("msg"));
		String address = cursor.getString(cursor.getColumnIndex("address"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String content = cursor.getString(cursor.getColumnIndex("content"));
		cursor.getInt(cursor.getColumnIndex("target"));

		String userUrl = App.getUser(mContext).getAvatar();
		final boolean unRead = cursor.getInt(cursor.getColumnIndex("read")) == ChatConstants.UNREAD ? true : false;
		boolean needTime = false;
		// A new view is inflated on every call and convertView is never reused, so each row gets a
		// fresh ViewHolder bound to current data.
		View view = View.inflate(mContext,
				isOut(direction) ? R.layout.listitem_chat_right : R.layout.listitem_chat_left, null);
		holder = new ViewHolder(view, direction, msgType);
		view.setTag(holder);
		// For outgoing rows mReadIv is later reused as the failed-send marker; for incoming rows
		// it shows the unread state.
		if (isOut(direction)) {
			ImageUtils.displayImage(mContext, holder.mHeadIv, userUrl);
			holder.mReadIv.setVisibility(View.GONE);
		} else {
			holder.mReadIv.setVisibility(unRead ? View.VISIBLE : View.GONE);
			mHolderbean.showHeadOnImageView(mContext, holder.mHeadIv);
		}

		// A null msg is replaced by an empty string before it is stored in the holder or shown.
		if (msg == null)
			msg = "";
		holder.bindData(path, msgId, msgTime, length, url, msg, msgType, id, unRead);
		holder.mAmrLengthTv.setVisibility((msgType == ChatConstants.MSG_TYPE_AMR || msgType == ChatConstants.MSG_TYPE_SOS_AMR)
				? View.VISIBLE : View.GONE);

		// Static and animated image messages get a 100x100 dp icon; every other type gets 50x50
		// dp.
		resetMsgLayoutForImg(holder.mPlayOrMessageIcon,
				msgType != ChatConstants.MSG_TYPE_STATIC_IMAGE && msgType != ChatConstants.MSG_TYPE_ANIMAL_IMAGE);

		// Width follows the length column for any message type whose length is positive, not only
		// voice clips.
		resetMsgLayoutByLength(holder.mContentView, length);

		// Types 4, 8 and 10 are alert messages shown on a red background
		if (msgType == ChatConstants.MSG_TYPE_SOS_ADDRESS || msgType == ChatConstants.MSG_TYPE_OUT_SAFE_ZONE
				|| msgType == ChatConstants.MSG_TYPE_POWER_OFF_LOCATION) {
			 holder.mContentView.setBackgroundResource(R.drawable.bg_chat_in_red_sos);
		}else if(msgType == ChatConstants.MSG_TYPE_STATIC_IMAGE || msgType == ChatConstants.MSG_TYPE_SMALL_FACE
				|| msgType == ChatConstants.MSG_TYPE_ANIMAL_IMAGE){
			holder.mContentView.setBackgroundResource(isOut(direction) ? R.drawable.bg_chat_out_write_image
					: R.drawable.bg_chat_in_white_image);
		}else if(msgType == ChatConstants.MSG_TYPE_SYSTEM_MSG){
			holder.mContentView.setBackgroundResource(R.drawable.bg_chat_in_yellow);
		}else{
			holder.mContentView.setBackgroundResource((isOut(direction) ? R.drawable.bg_chat_out_zihong_text
					: R.drawable.bg_chat_in_green_text));
		}

		switch (msgType) {
		case ChatConstants.MSG_TYPE_TEXT:
			holder.mContentTv.setText(msg);
			holder.mContentTv.setVisibility(View.VISIBLE);
			holder.mPlayOrMessageIcon.setVisibility(View.GONE);
			break;
		case ChatConstants.MSG_TYPE_AMR:
		case ChatConstants.MSG_TYPE_SOS_AMR:
			// When this row is the clip in progress, its freshly inflated icon replaces the stale
			// one in idIvMap and shows the stop image.
			if (isNotNullEqual(mPlayMsgId, id)) {
				idIvMap.put(id,holder.mPlayOrMessageIcon);
			}
			// Shows the length column followed by a double quote, so 12 reads as 12".
			holder.mAmrLengthTv.setText(length + "\"");
			holder.mPlayOrMessageIcon.setVisibility(View.VISIBLE);
			holder.mPlayOrMessageIcon.setImageResource(isNotNullEqual(mPlayMsgId, id) ? R.drawable.chat_stop_button
					: R.drawable.chat_play_button);
			holder.mContentTv.setVisibility(View.GONE);
			break;
		case ChatConstants.MSG_TYPE_SMALL_FACE:
			holder.mContentTv.setText(convertNormalStringToSpannableString(msg),
					TextView.BufferType.SPANNABLE);
			holder.mContentTv.setVisibility(View.VISIBLE);
			holder.mPlayOrMessageIcon.setVisibility(View.GONE);
			break;
		case ChatConstants.MSG_TYPE_ANIMAL_IMAGE:
			// An index of -1 means the text did not name a known expression, so the icon is
			// hidden.
			int msgNum = parseExpressionIndex(msg);
			if (msgNum >= 0) {
				holder.mPlayOrMessageIcon.setImageResource(expression_big[msgNum]);
				holder.mPlayOrMessageIcon.setVisibility(View.VISIBLE);
			} else {
				holder.mPlayOrMessageIcon.setVisibility(View.GONE);
			}
			holder.mContentTv.setVisibility(View.GONE);
			break;
		case ChatConstants.MSG_TYPE_STATIC_IMAGE:
			ImageUtils.displayImage(mContext, holder.mPlayOrMessageIcon, path);
			holder.mPlayOrMessageIcon.setVisibility(View.VISIBLE);
			holder.mContentTv.setVisibility(View.GONE);
			break;
		case ChatConstants.MSG_TYPE_SOS_ADDRESS:
			holder.mPlayOrMessageIcon.setVisibility(View.VISIBLE);
			holder.mContentTv.setVisibility(View.VISIBLE);
			holder.mPlayOrMessageIcon.setImageResource(R.drawable.chat_sos);
			holder.mContentTv.setText(address);
			break;
		case ChatConstants.MSG_TYPE_OUT_SAFE_ZONE:
			holder.mPlayOrMessageIcon.setVisibility(View.VISIBLE);
			holder.mContentTv.setVisibility(View.VISIBLE);
			holder.mPlayOrMessageIcon.setImageResource(R.drawable.chat_out_safe_zone);
			holder.mContentTv.setText(address);
			break;
		case ChatConstants.MSG_TYPE_POWER_OFF_LOCATION:
			holder.mPlayOrMessageIcon.setVisibility(View.VISIBLE);
			holder.mContentTv.setVisibility(View.VISIBLE);
			holder.mPlayOrMessageIcon.setImageResource(R.drawable.chat_power_off);
			holder.mContentTv.setText(address);
			break;
		case ChatConstants.MSG_TYPE_LITTLE_POWER:
		case ChatConstants.MSG_TYPE_NEW_FOLLOWER:
		case ChatConstants.MSG_TYPE_WATCH_FRIEND:
			holder.mContentTv.setText(msg);
			holder.mContentTv.setVisibility(View.VISIBLE);
			holder.mPlayOrMessageIcon.setVisibility(View.GONE);
			break;
		case ChatConstants.MSG_TYPE_SYSTEM_MSG:
			// Title and content joined by a line break when both are present, else content alone,
			// else the raw msg.
			if (!StringUtil.isEmpty(title) && !StringUtil.isEmpty(content)) {
				holder.mContentTv.setText(title + "\n" +content);
			} else if (!StringUtil.isEmpty(content)) {
				holder.mContentTv.setText(content);
			} else {
				holder.mContentTv.setText(msg);
			}
			holder.mContentTv.setVisibility(View.VISIBLE);
			holder.mPlayOrMessageIcon.setVisibility(View.GONE);
			break;
		}
		// State 6 marks a failed send, state 4 a send in progress
		if (isOut(direction)) {
			holder.mReadIv.setVisibility(status == ChatConstants.STATE_SEND_FAILED
					? View.VISIBLE
					: View.GONE);
		}
		holder.mProgress.setVisibility(isOut(direction) && status == ChatConstants.STATE_SENDING
				? View.VISIBLE
				: View.GONE);
		// Alert and notice types, and the row with _id 1, always show their time. Other rows look
		// at the next cursor row, which is the item shown just above, and show the time only after
		// a gap of at least two hours; moveToPrevious puts the cursor back. At position 0 there is
		// no next row, so needTime stays false.
		if (id != 1 && msgType != ChatConstants.MSG_TYPE_SOS_ADDRESS && msgType != ChatConstants.MSG_TYPE_OUT_SAFE_ZONE
				&& msgType != ChatConstants.MSG_TYPE_POWER_OFF_LOCATION && msgType != ChatConstants.MSG_TYPE_NEW_FOLLOWER
				&& msgType != ChatConstants.MSG_TYPE_WATCH_FRIEND && msgType != ChatConstants.MSG_TYPE_LITTLE_POWER) {
			if (cursor.moveToNext()) {
				long prevTime = cursor.getLong(cursor.getColumnIndex("time"));
				needTime = isShowTime(msgTime, prevTime);
				cursor.moveToPrevious();
			}
		} else {
			needTime = true;
		}
		if (needTime) {
			holder.mTimeTv.setVisibility(View.VISIBLE);
			holder.mTimeTv.setText(CommonUtils.formatDate(mContext, msgTime));
		} else {
			holder.mTimeTv.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		// Uses the direction column as the view type; 0 when there is no cursor or the position
		// cannot be reached.
		return cursor != null && cursor.moveToPosition(position) ? cursor.getInt(cursor.getColumnIndex("direction")) : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Holds one row's views plus a copy of its cursor values, since the cursor moves on after
	 * getView; the same object handles clicks and long clicks on the bubble, the icon and the
	 * marker.
	 */
	class ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		final LinearLayout mContentView;
		final CircleImageView mHeadIv;
		final ImageView mPlayOrMessageIcon;
		final ProgressBar mProgress;
		final TextView mContentTv;
		final TextView mAmrLengthTv;
		final TextView mTimeTv;
		final ImageView mReadIv;
		String path;
		long msgId;
		String url;
		String msg;
		long msgTime;
		int length;
		int msgTypeVH;
		final int direction;
		int id;
		boolean unRead;

		public ViewHolder(View view, int direction, int msgType) {
			mTimeTv = (TextView) view.findViewById(R.id.item_chat_tv_time);
			mContentView = (LinearLayout) view.findViewById(R.id.item_chat_img_bg);
			mHeadIv = (CircleImageView) view.findViewById(R.id.item_chat_img_head);
			mPlayOrMessageIcon = (ImageView) view.findViewById(R.id.iv_chat_play_and_message_icon);
			mProgress = (ProgressBar) view.findViewById(R.id.item_chat_progress);
			mContentTv = (TextView) view.findViewById(R.id.tv_chat_message_text);
			mAmrLengthTv = (TextView) view.findViewById(R.id.item_chat_tv_amr_length);
			mReadIv = (ImageView) view.findViewById(R.id.item_chat_not_read);
			mContentView.setOnClickListener(this);
			mReadIv.setOnClickListener(this);
			mPlayOrMessageIcon.setOnClickListener(this);
			mContentView.setOnLongClickListener(this);
			mPlayOrMessageIcon.setOnLongClickListener(this);
			this.direction = direction;
			msgTypeVH = msgType;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.item_chat_img_bg:
			case R.id.iv_chat_play_and_message_icon:
				switch (msgTypeVH) {
				case ChatConstants.MSG_TYPE_AMR:
				case ChatConstants.MSG_TYPE_SOS_AMR:
					// Tapping the clip already selected toggles between stop and replay; tapping
					// another clip stops any current one, hides this row's unread marker and
					// reports it read, then starts it.
					if (isNotNullEqual(id, mPlayMsgId)) {
						if (mPlayer.isPlaying())
							stopPlayVoice();
						else
							playVoice(path,id,mPlayOrMessageIcon);
					} else {
						if (mPlayMsgId > 0)
							stopPlayVoice();
						if (unRead) {
							mReadIv.setVisibility(View.GONE);
							AmrManager.handleAmrRead(mUserId, mFriendId, id);
						}
						playVoice(path,id,mPlayOrMessageIcon);
					}
					break;
				case ChatConstants.MSG_TYPE_STATIC_IMAGE:
					ViewLagerImage dialog = new ViewLagerImage(mContext, R.style.Dialog_Fullscreen, path);
					dialog.show();
					break;
				case ChatConstants.MSG_TYPE_SOS_ADDRESS:
				case ChatConstants.MSG_TYPE_OUT_SAFE_ZONE:
				case ChatConstants.MSG_TYPE_POWER_OFF_LOCATION:
					Intent intent = new Intent(mContext, MapActivity.class);
					intent.putExtra("holderBean", mHolderbean);
					mContext.startActivity(intent);
					break;
				default:
					break;
				}
				break;
			case R.id.item_chat_not_read:
				// Only outgoing rows resend: the marker is hidden and the spinner shown at once,
				// before the upload is handed to AmrManager.
				if(direction == ChatConstants.DIRECTION_OUT){
					Log.e("test","重新发送");
					mReadIv.setVisibility(View.GONE);
					mProgress.setVisibility(View.VISIBLE);
					reSendMsg();					
				}
				break;
			default:
				break;
			}

		}

		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.item_chat_img_bg:
			case R.id.iv_chat_play_and_message_icon:
				showDeleteDialog(msgId);
				break;
			default:
				break;
			}
			return false;
		}

		/**
		 * The confirm button deletes by the row _id. On success the local media file at path is
		 * removed too, updateListener is told to reload, and the list redraws; updateListener must
		 * be set via setUpdateListListener before a delete is confirmed.
		 */
		private void showDeleteDialog(long msgId) {
			CustomAlertDialog deleteDialog = new CustomAlertDialog(mContext) {

				@Override
				public void onRightBtnClick() {
					AmrManager.getManager(mContext);
					boolean suc = AmrManager.deleteMessage(mUserId, mFriendId, id);
					if (suc) {
						if (!TextUtils.isEmpty(path)) {
							deleteFile(path);
						}
						updateListener.onUpdateList();
						notifyDataSetChanged();
						Toast.makeText(mContext, R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
					}
				}

			};
			deleteDialog.setCusTitle(R.string.chatDelete).setLeftBtnText(R.string.cancel)
					.setRightBtnText(R.string.ok);
			deleteDialog.show();
		}

		/**
		 * Returns false when the path is empty or no file exists there, otherwise the result of
		 * File.delete.
		 */
		private boolean deleteFile(String path) {
			if (!TextUtils.isEmpty(path)) {
				File file = new File(path);
				if (file.exists()) {
					return file.delete();
				}
			}
			return false;
		}

		/**
		 * Only MSG_TYPE_AMR re-uploads the audio file; every other type, including SOS voice, goes
		 * through uploadExpre with its type and text.
		 */
		private void reSendMsg() {
			if(msgTypeVH == ChatConstants.MSG_TYPE_AMR){
				AmrManager.getManager(mContext).uploadAmr(mUserId, mFriendId, path, msgTime, msg, length, true);		
			}else{
				AmrManager.getManager(mContext).uploadExpre(mUserId, mFriendId,msgTime, msg,msgTypeVH, true);
			}
		}
		
		/**
		 * Called by getView right after construction, so the click handlers act on the values of
		 * the row this holder was built for.
		 */
		public void bindData(String path, long msgId, long msgTime, int length, String url, String msg, int msgTypeVH,
				int id, boolean unRead) {

			this.path = path;
			this.msgId = msgId;
			this.msgTime = msgTime;
			this.length = length;
			this.url = url;
			this.msg = msg;
			this.msgTypeVH = msgTypeVH;
			this.id = id;
			this.unRead = unRead;
		}
	}

	enum PlayerState {
		IDLE, PLAYING, ERROR
	}

	/**
	 * Empty paths are ignored. The player is reset before reuse. The state becomes PLAYING before
	 * setDataSource so that an IOException goes through stopPlayVoice, which acts only in that
	 * state and restores the icon. Sound starts in onPrepared once prepareAsync finishes.
	 */
	private void playVoice(String path,int id, ImageView mVoiceIv) {
		if (!StringUtil.isEmpty(path)) {
			initPlayer();
			mPlayer.reset();
			mPlayImg = mVoiceIv;
			mPlayMsgId = id;
			idIvMap.put(mPlayMsgId, mVoiceIv);
			mPlayImg.setImageResource(R.drawable.chat_stop_button);
			try {
				mPlayState = PlayerState.PLAYING;
				mPlayer.setDataSource(path);
				mPlayer.prepareAsync();
			} catch (IOException e) {
				LogUtils.e("play error:" + e.getMessage());
				stopPlayVoice();
			}
		}
	}

	/**
	 * Changes nothing unless a clip is PLAYING; then stops, switches the icon registered for the
	 * clip back to play, drops the mapping, sets mPlayMsgId to -1 and resets the player for the
	 * next setDataSource.
	 */
	public void stopPlayVoice() {
		mHandler.removeCallbacks(this);
		if (mPlayer != null && mPlayState == PlayerState.PLAYING) {
			mPlayer.stop();
			Log.i("test",mPlayMsgId + "----" + (idIvMap.get(mPlayMsgId) == null));
			if (idIvMap.get(mPlayMsgId) != null) {
				idIvMap.get(mPlayMsgId)
						.setImageResource(R.drawable.chat_play_button);
				idIvMap.remove(mPlayMsgId);
			}
			mPlayMsgId = -1;
			mPlayer.reset();
			mPlayState = PlayerState.IDLE;
		}
	}
	
	/**
	 * Frees the player and clears the field; a later playVoice builds a new one through
	 * initPlayer.
	 */
	public void release ()
	{
		stopPlayVoice();
		if (mPlayer != null)
		{
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		mPlayState = PlayerState.IDLE;
		mp.reset();
		mHandler.removeCallbacks(this);
		if (idIvMap.get(mPlayMsgId) != null) {
			idIvMap.get(mPlayMsgId)
					.setImageResource(R.drawable.chat_play_button);
			idIvMap.remove(mPlayMsgId);
		}
		mPlayMsgId = -1;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playback and posts this runnable on the main handler; stop and completion remove
		// it again.
		mp.start();
		mHandler.post(this);
	}

	@Override
	public void run() {
	}

	/**
	 * 75 seconds gives "1′15″"; 60 or less keeps seconds only, so 60 gives "60″".
	 */
	private String convertAmrLength(int voiceLength) {
		String formatString;
		if (voiceLength > 60) {
			formatString = String.format("%s′%s″", voiceLength / 60, voiceLength % 60);
		} else {
			formatString = String.format("%s″", voiceLength);
		}
		return formatString;
	}

	/**
	 * Listeners are attached once, when the player is created, so reuse after reset keeps them.
	 */
	private void initPlayer() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnPreparedListener(this);
		}
	}

	/**
	 * Treats both times as milliseconds: a gap of 7,200,000 ms is 120 minutes and shows the
	 * header, while integer division drops partial minutes, so 7,199,999 ms does not.
	 */
	private boolean isShowTime(long currentTime, long preTime) {
		 return (currentTime - preTime) / 1000L / 60L >= 120L;
	}

	/**
	 * Width is 150 dp plus 8 dp per unit beyond 3, clamped to 150 to 250 dp: length 10 gives 206
	 * dp, length 1 gives 134 raised to 150, length 16 gives 254 cut to 250. Zero or negative
	 * length falls back to wrap_content. The cast needs the view to sit in a RelativeLayout.
	 */
	private void resetMsgLayoutByLength(View view, int length) {
		if(length>0){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			int width = CommonUtils.dip2px(mContext, 150 + 8 * (length - 3));
			mMinViewWidth = CommonUtils.dip2px(mContext, 150);
			mMaxViewWidth = CommonUtils.dip2px(mContext, 250);		
			if(width < mMinViewWidth){
				params.width = mMinViewWidth;
			}else if(width > mMaxViewWidth){
				params.width = mMaxViewWidth;
			}else{
				params.width = width;
			}
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(params);
		}else{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(params);
		}
	}
	
	/**
	 * The cast needs the view to sit in a LinearLayout; width and height always match, either 50
	 * or 100 dp.
	 */
	private void resetMsgLayoutForImg(View view, Boolean isNormal) {
		LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();
		
		params.width = CommonUtils.dip2px(mContext,isNormal ? 50 : 100);
		params.height = CommonUtils.dip2px(mContext, !isNormal ? 100 : 50);
		view.setLayoutParams(params);
	}

	/**
	 * A stored 0 means not yet computed, so a factor that computes to 0 is recalculated on every
	 * construction.
	 */
	private int getWidthFactor() {
		int factor = App.getSharedPrefs(mContext).getInt(WIDTH_FACTOR, 0);

		if (factor == 0) {
			factor = calculateWidthFactor();
			App.getSharedPrefs(mContext).edit().putInt(WIDTH_FACTOR, factor).apply();
		}

		return factor;
	}

	/**
	 * Screen width less 105 dp of margin and views, split into 60 units: a 1080 px screen at 3x
	 * density gives (1080 - 105 - 210) / 60 = 12 px.
	 */
	private int calculateWidthFactor() {
		int screenWidth = ScreenUtils.getScreenWidth(mContext);
		int space = ScreenUtils.dpToPxInt(mContext, 35);
		int viewWidth = ScreenUtils.dpToPxInt(mContext, 70);
		return (screenWidth - space - viewWidth) / 60;
	}
	
	/**
	 * Notified after a successful delete; set through setUpdateListListener.
	 */
	private UpdateListListener updateListener;
	
	public interface UpdateListListener{
		void onUpdateList();
	}
	
	public void setUpdateListListener(UpdateListListener listener){
		this.updateListener = listener;
	}

}
