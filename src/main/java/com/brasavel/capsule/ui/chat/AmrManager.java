/*
 * Keeps the chat messages between a user and one friend in sync with the server, using a per-pair
 * ChatDatabase from ChatDbFactory as local store. getChatMsgList asks the server for messages
 * newer than the last stored msg_id, and GetChatListCallback passes each one to download.
 * Text-like messages are stored at once, while voice and image messages get a row plus a
 * DownloadTask on a thread pool. Outgoing voice is uploaded as a file first, then sent as a chat
 * message, and SendChatMsgCallback records the result. Row changes are reported to one static
 * SendMessageListener.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.chat.ChatDatabase.ChatConstants;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AmrManager {
	public static final int MSG_TYPE_AMR = 1;
	public static final int MSG_TYPE_EXPRE = 2;
	public static final int MSG_TYPE_TEXT = 0;
	/**
	 * Single shared instance, created lazily by getManager.
	 */
	private static AmrManager sManager;
	/**
	 * One static listener for the whole process; onGetMessage follows stored or downloaded
	 * incoming messages and onSendMessage follows send results.
	 */
	private static SendMessageListener sml;

	public void setSendMessageListener(SendMessageListener sml) {
		AmrManager.sml = sml;
	}

	HttpUtils http = new HttpUtils();
	RequestParams params = new RequestParams();
	/**
	 * Holds the last token returned by the token request.
	 */
	private static String token = "";
	/**
	 * Set from the context of the first getManager call; the static methods use it, so getManager
	 * must run before any of them.
	 */
	private static Context mContext;
	/**
	 * Running downloads keyed by file url, so a second request for the same url does not start a
	 * second task.
	 */
	private HashMap<String, DownloadTask> mTaskMap = new HashMap<String, DownloadTask>();
	private ExecutorService mExecutor;
	/**
	 * Bound to the main looper in both constructor branches and handed to each DownloadTask.
	 */
	private Handler mHandler;

	interface SendMessageListener {
		public void onSendMessage();

		public void onGetMessage();
	}

	/**
	 * NotExist means no row for the msg_id; DbNoFile means a row exists but there is no file on
	 * disk or the message is not a file type; DbAndFile means both the row and the file exist.
	 */
	enum MsgState {
		NotExist, DbNoFile, DbAndFile
	}

	private AmrManager(Context mCtx) {
		mContext = mCtx;
		mExecutor = Executors.newCachedThreadPool();
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			mHandler = new Handler();
		} else {
			mHandler = new Handler(Looper.getMainLooper());
		}
	}

	public static AmrManager getManager(Context mCtx) {
		// Double-checked creation; once the instance exists, later contexts are ignored.
		if (sManager == null) {
			synchronized (AmrManager.class) {
				if (sManager == null)
					sManager = new AmrManager(mCtx);
			}
		}
		return sManager;
	}

	/** 获取聊天列表 **/
	public void getChatMsgList(String holderId) {
		User user = App.getUser(mContext);
		if (user == null || "0".equals(holderId)) {
			return;
		}
		// Passes the newest stored msg_id, or an empty string when the pair has no rows, to the
		// chat-list request.
		String msgId = queryFriendLastMsgId(String.valueOf(user.getId()),
				String.valueOf(holderId));
		SWHttpApi.getChatList(new GetChatListCallback(this,
				String.valueOf(user.getId()), holderId), user.getId(),
				StringUtil.toLong(holderId, 0L), msgId);
	}

	private String queryFriendLastMsgId(String user, String friend) {
		String msgId = "";
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		// Sorted by _id descending, so the first row is the most recently inserted one.
		Cursor cursor = db.query(new String[] { "msg_id" }, null,
				null, "_id DESC", null);
		if (cursor.moveToNext()) {
			msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
			Log.i("test", "msgId:" + msgId);
		}
		cursor.close();
		return msgId == null ? "" : msgId;
	}

	/** 启动下载 **/
	public void download(String user, String friend, ChatMsgBean bean,
			boolean isReDown) {
		String msgId = String.valueOf(bean.getMessageId());
		String url = bean.getUrl();
		long time = bean.getMsgTime();
		int type = bean.getMsgType();
		boolean isFile = false;

		// Voice, static image and SOS voice carry a file to fetch; every other type is stored from
		// the message text alone.
		if (type == ChatConstants.MSG_TYPE_AMR || type == ChatConstants.MSG_TYPE_STATIC_IMAGE
				|| type == ChatConstants.MSG_TYPE_SOS_AMR) {
			isFile = true;
		} else {
			isFile = false;
		}

		MsgState state = checkIncomeMsgState(user, friend, msgId, isFile);

		/******* 非文件消息直接存入数据库并通知 *********/
		if (state == MsgState.NotExist && !isFile && !isReDown && saveInMessageToDb(user, friend, bean)) {
			if (sml != null) {
				sml.onGetMessage();
			}
		} else if (state == MsgState.DbAndFile) {
		} else {
			// Reached for file types that are new or lack their file, and also for non-file
			// messages already stored, which fall through and do nothing.
			if (isFile) {
				if (TextUtils.isEmpty(url)) {
					Log.i("test", "走到这一步");
					return;
				}
				DownloadTask task = mTaskMap.get(url);

				if (task != null) {
					// 下载中
				} else {
					// 创建下载任务
					task = new DownloadTask(user, friend, url, msgId, time,
							type, mHandler, sManager);
					// A first download inserts the row first and submits the task only if that
					// worked; a re-download reuses the existing row. For example, a new voice
					// message with id "42" gets a row in the downloading state, then a task keyed
					// by its url.
					if (!isReDown) {
						if (saveInMessageToDb(user, friend, bean)) {
							mExecutor.submit(task);
							mTaskMap.put(url, task);
						}
					} else {
						mExecutor.submit(task);
						mTaskMap.put(url, task);
					}
				}
			}
		}
	}

	private MsgState checkIncomeMsgState(String user, String friend,
			String msgId, boolean isFile) {
		MsgState exists = MsgState.NotExist;

		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db == null) {
			return MsgState.NotExist;
		}

		// Only the first matching row is checked, because the loop breaks after one pass.
		Cursor c = db.query(new String[] { "_id", "path" },
				"msg_id = ?", new String[] { msgId }, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				exists = MsgState.DbNoFile;
				String path = c.getString(c
						.getColumnIndex("path"));
				if (!TextUtils.isEmpty(path)
						&& new File(path).exists()
						&& isFile) {
					exists = MsgState.DbAndFile;
				}
				break;
			}
			c.close();
		}

		LogUtils.d("" + exists);
		return exists;
	}

	/** 发送语音通知 **/
	public void uploadAmr(String user, String friend, String path, long time,
			String amrName, int voiceLength, boolean isReUpload) {
		// A first send inserts a row in the sending state before uploading; a resend reuses the
		// row, which is later found by its path.
		if (!isReUpload) {
			/******* 发送录音 保存数据库 *********/
			if (saveOutMessageToDb(user, friend, path, time, voiceLength,
					amrName)) {
				sendFilePost(user, friend, time, path);
			}
		} else {
			sendFilePost(user, friend, time, path);
		}
	}

	/** 发送表情消息 **/
	public void uploadExpre(String user, String friend, long time,
			String msg, int msgType, boolean isReUpload) {

		if (StringUtil.isEmpty(msg))
			return;

		if (msgType == ChatConstants.MSG_TYPE_SMALL_FACE) {
			// Turns bracketed face codes into a comma list: "[a][b]" becomes "[a,b]", then "[a,b",
			// then "a,b".
			msg = msg.replace("][", ",").replace("]", "").replace("[", "");
		}

		if (!isReUpload) {
			/******* 发送消息 保存数据库 *********/
			if (saveOutExpreToDb(user, friend, msg, time, msgType)) {
				SWHttpApi.sendChatMsg(new SendChatMsgCallback(sManager, user,
						friend, "", msgType, time, msg), user, friend, msgType,
						msg, time);
			}
		} else {
			Log.i("test", "发送消息:" + msg);
			SWHttpApi.sendChatMsg(new SendChatMsgCallback(sManager, user,
					friend, "", msgType, time, msg), user, friend, msgType,
					msg, time);
		}
	}

	private boolean saveOutMessageToDb(String user, String friend,
			String path, long time, int voiceLength, String amrName) {
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db == null) {
			return false;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("direction", ChatConstants.DIRECTION_OUT);
			cv.put("time", time);
			cv.put("path", path);
			cv.put("state", ChatConstants.STATE_SENDING);
			cv.put("length", voiceLength);
			cv.put("type", ChatConstants.MSG_TYPE_AMR);
			cv.put("msg", amrName);
			db.insert(cv);
			return true;
		}
	}

	private boolean saveOutExpreToDb(String user, String friend, String msg,
			long time, int msgType) {
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db == null) {
			Log.i("test", "db为空");
			return false;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("direction", ChatConstants.DIRECTION_OUT);
			cv.put("time", time);
			cv.put("msg", msg);
			cv.put("state", ChatConstants.STATE_SENDING);
			cv.put("type", msgType);
			db.insert(cv);
			Log.i("test", "放置入数据库里参数,user:" + user + "****friend:" + friend
					+ "*****msg:" + msg);
		}
		return true;
	}

	/**
	 * Inserts an incoming voice row in the downloading state from separate fields instead of a
	 * bean.
	 */
	private boolean saveInMessageToDb(String user, String friend,
			String msgId, String url, long time) {
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db == null) {
			return false;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("msg_id", msgId);
			cv.put("direction", ChatConstants.DIRECTION_IN);
			cv.put("time", time);
			cv.put("url", url);
			cv.put("type", ChatConstants.MSG_TYPE_AMR);
			cv.put("state", ChatConstants.STATE_DOWNLOADING);
			db.insert(cv);
		}
		return true;
	}

	private boolean saveInMessageToDb(String user, String friend,
			ChatMsgBean bean) {
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db == null) {
			return false;
		} else {

			String msgText = bean.getMsg();
			// When the message text parses as JSON, its location and notice fields are copied into
			// the row; the casts expect string values, and "target" becomes 1 only for the string
			// "true".
			Map<String, Object> map = JsonUtil.json2Object(msgText);

			ContentValues cv = new ContentValues();
			cv.put("msg_id", bean.getMessageId());
			cv.put("direction", ChatConstants.DIRECTION_IN);
			cv.put("time", bean.getMsgTime());
			cv.put("msg", bean.getMsg());
			cv.put("type", bean.getMsgType());
			cv.put("url", bean.getUrl());
			cv.put("state", ChatConstants.STATE_DOWNLOADING);

			if (map != null) {
				cv.put("latitude", (String) map.get("latitude"));
				cv.put("longitude", (String) map.get("longitude"));
				cv.put("report_time", (String) map.get("report_time"));
				cv.put("address", (String) map.get("address"));
				cv.put("title", (String) map.get("title"));
				cv.put("content", (String) map.get("content"));
				if ("true".equals(map.get("target"))) {
					cv.put("target", 1);
				} else {
					cv.put("target", 0);
				}
			}

			// 语音和图片需等待下载完成
			if (bean.getMsgType() == ChatConstants.MSG_TYPE_AMR
					|| bean.getMsgType() == ChatConstants.MSG_TYPE_STATIC_IMAGE) {

			} else {
				cv.put("state", ChatConstants.STATE_DOWNLOAD);
			}
			db.insert(cv);
			Log.i("test", "接收到的文件存入数据库++msgId=" + bean.getMessageId());
		}
		return true;
	}

	void handleDownloadFinish(String user, String friend, String msgId,
			String path, int type, int length) {
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db != null) {
			ContentValues cv = new ContentValues();
			// A null path marks the download failed; otherwise the row gets the file path,
			// downloaded state and a length scaled down by 1000 with integer division, for example
			// 4500 becomes 4.
			if (path == null) {
				cv.put("state", ChatConstants.STATE_DOWNLOAD_FAILED);
			} else {
				if (ChatConstants.MSG_TYPE_AMR == type
						|| ChatConstants.MSG_TYPE_SOS_AMR == type) {
					cv.put("read", ChatConstants.UNREAD);
				}
				cv.put("state", ChatConstants.STATE_DOWNLOAD);
				cv.put("path", path);
				cv.put("length", length / 1000);
			}
			db.update(cv, "msg_id = ?", new String[] { msgId });
			// Exceptions from the listener are swallowed so a failing listener does not stop the
			// caller.
			try {
				if (sml != null) {
					sml.onGetMessage();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void handleAmrRead(String user, String friend, int id) {
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db != null) {
			ContentValues cv = new ContentValues();
			cv.put("read", ChatConstants.HASREAD);
			db.update(cv, "_id = ?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * Finds the outgoing row by file path; on success it stores the server's message id, so result
	 * must not be null when suc is true.
	 */
	public static void handleUploadResult(String user, String friend,
			String path, boolean suc, ChatMsgBean result) {
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db != null) {
			ContentValues cv = new ContentValues();
			if (suc) {
				cv.put("msg_id",
						String.valueOf(result.getMessageId()));
				cv.put("state", ChatConstants.STATE_SENDED);
				Log.i("test", "发送语音状态更新至数据库");
			} else {
				cv.put("state", ChatConstants.STATE_SEND_FAILED);
			}
			db.update(cv, "path = ?", new String[] { path });
			sml.onSendMessage();
		}
	}
	
	public static boolean deleteMessage(String user, String friend, long id) {
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		int result = 0;
		if (db != null) {
			result = db.delete("_id = ?", new String[] { String.valueOf(id)});
		}
		// Reports true only when at least one row was deleted; with no database the result stays 0
		// and false is returned.
		if (result <= 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/** 删除某个表记录 **/
	public static void deleteTable(String user, String friend){
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db != null) {
			db.deleteAllMessage();
		}
	}
	
	/** 发送消息结果回调 **/
	public void handleUploadResult(String user, String friend, String msg,
			long time, boolean suc, long msgId) {
		ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
		if (db != null) {
			ContentValues cv = new ContentValues();
			if (suc) {
				cv.put("msg_id", String.valueOf(msgId));
				cv.put("state", ChatConstants.STATE_SENDED);
			} else {
				cv.put("state", ChatConstants.STATE_SEND_FAILED);
			}
			Log.i("test", "语聊发送成功,存入数据库");
			// Matches rows by their time value, so every row of the pair with that time gets the
			// new state.
			db.update(cv, "time = ? ", new String[] { time + "" });
			sml.onSendMessage();
		}
	}

	/**
	 * Builds a name of the user, an underscore and a name generated from the message time, ending
	 * in .jpg for static images and .amr for everything else.
	 */
	static String createFilePath(String user, long msgTime, int type) {
		String filePath;
		if (type == ChatConstants.MSG_TYPE_STATIC_IMAGE) {
			filePath = String.format("%s_%s.jpg", user,
					new AmrRecorder.DefaultAmrNameGenerator()
							.generateName(msgTime));
		} else {
			filePath = String.format("%s_%s.amr", user,
					new AmrRecorder.DefaultAmrNameGenerator()
							.generateName(msgTime));
		}
		return filePath;
	}

	public void removeDownloadTask(String user) {
		// Entries are keyed by url in download, so the argument must be the url to remove
		// anything.
		mTaskMap.remove(user);
	}

	/** 上传文件并发送消息 **/
	public void sendFilePost(final String user, final String friend,
			final long time, final String path) {
		// A fresh params object per upload, so files from earlier uploads are not sent again.
		params = new RequestParams();
		params.addBodyParameter("token", "YOUR_UPLOAD_TOKEN");// 上传认证
		params.addBodyParameter("file", new File(path));
		
		SharedPreferences sharedPf = App.getSharedPrefs(mContext);
		// The upload address comes from the "fileurl" preference, with a built-in default when it
		// is unset.
		String fileUrl = sharedPf.getString("fileurl", "http://203.0.113.10:7878");
		http.send(HttpRequest.HttpMethod.POST, fileUrl,
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.e(",result:" + responseInfo.result);
						
						Map map = JsonUtil.json2Object(responseInfo.result);
						String msg = "";
						if (map != null) {
							// The "file" field of the JSON reply becomes the chat message text;
							// when the reply does not parse, an empty text is sent.
							msg = (String) map.get("file");
						}
						LogUtils.e("file:" + msg);
						SWHttpApi.sendChatMsg(new SendChatMsgCallback(sManager, user,
								friend, path, ChatConstants.MSG_TYPE_AMR, time, msg),
								user, friend, ChatConstants.MSG_TYPE_AMR, msg,
								time);

					}

					@Override
					public void onFailure(HttpException error, String msgStr) {

						// A 401 reply starts a token request whose callback marks the row failed;
						// any other failure marks it failed by path at once.
						if (error.getExceptionCode() == 401) {
							// 认证失败，重新请求获取服务器token
							SWHttpApi.getQiNiuToken(new SendChatMsgCallback(
									sManager, user, friend, path, ChatConstants.MSG_TYPE_AMR,
									time, ""));
						} else {
							handleUploadResult(user, friend, path, false, null);
						}

					}
				});
	}

	/**
	 * Turns one chat-list reply into a download call for each message, for the user and friend
	 * given at construction.
	 */
	public static class GetChatListCallback extends BaseApi.SampleCallback {
		private String user;
		private String friend;
		private AmrManager manager;

		public GetChatListCallback(AmrManager manager, String user,
				String friend) {
			this.manager = manager;
			this.user = user;
			this.friend = friend;
		}

		@Override
		public void onApiResult(boolean success, String msg, ApiEnum apiInt,
				ReturnBean<?> result, Object tag) {
			if (this.manager != null) {
				AmrManager manager = this.manager;
				if (success) {
					List<ChatMsgBean> list = (List<ChatMsgBean>) result
							.getObject();
					if (list != null && list.size() > 0) {
						for (ChatMsgBean chatMsg : list) {
							manager.download(user, friend, chatMsg, false);
						}
					}
				}
				if (this.manager != null) {
					// Clearing the manager makes any later call on this callback do nothing.
					this.manager = null;
				}
			}
		}

	}

	/**
	 * Handles both the send-message reply and the token reply for one outgoing message, keeping
	 * the fields needed to find its row again.
	 */
	public static class SendChatMsgCallback extends BaseApi.SampleCallback {
		private AmrManager manager;
		private String user;
		private String friend;
		private String path;
		private int currentMsgType;
		private long time;
		private String msg;

		public SendChatMsgCallback(AmrManager manager, String user,
				String friend, String path, int type, long time, String msg) {
			this.manager = manager;
			this.user = user;
			this.friend = friend;
			this.path = path;
			this.currentMsgType = type;
			this.time = time;
			this.msg = msg;
		}

		@Override
		public void onApiResult(boolean success, String back_msg,
				ApiEnum apiInt, ReturnBean<?> result, Object tag) {
			if (this.manager != null) {
				AmrManager manager = this.manager;
				switch (apiInt) {
				case SEND_CHAT_MSG:
					// On success the server's message id is stored; on failure 0 is passed and
					// only the failed state is written.
					manager.handleUploadResult(user, friend, msg, time,
							success,
							success ? ((ChatMsgBean) result.getObject())
									.getMessageId() : 0L);
					if (this.manager != null) {
						this.manager = null;
					}
					break;
				case GET_QINIU_TOKEN:
					if (success) {
						// The new token is kept in the static field and in the "uptoken"
						// preference.
						token = (String) result.getObject();
						App.getSharedPrefs(mContext).edit()
								.putString("uptoken", token).commit();
						// 上传本身已失败，标记为发送失败，可点击重发
						handleUploadResult(user, friend, path, false, null);
					} else {
						handleUploadResult(user, friend, path, success,
								success ? (ChatMsgBean) result.getObject()
										: null);
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
