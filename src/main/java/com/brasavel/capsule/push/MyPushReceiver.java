/*
 * Receives JPush broadcasts and turns their payloads into app actions. Any intent whose extras
 * hold the JPush extra key goes to handleChatMsg; the action checks that follow only log.
 * handleChatMsg reads cmd and holderId and dispatches: SOS plays an alarm and opens a dialog, some
 * commands refresh the device list, a location message sends a broadcast and a notification, and
 * anything else becomes a chat notification. Notifications come from build, which uses channel
 * "push" on Android 8 and later. The alarm sound is played on a worker thread, and the static
 * lastSoundPool is shared between successive plays.
 */
package com.brasavel.capsule.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageBean;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.capsule.ui.chat.ChatActivity;
import com.brasavel.capsule.ui.map.MapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.Utility;

import java.util.Calendar;

import org.json.JSONObject;

public class MyPushReceiver extends BroadcastReceiver {
	private static final String TAG = "test";
	/**
	 * Action of the broadcast sent for every cmd 12 message.
	 */
	public final static String CURRENT_LOC = "current_position";
	private NotificationManager nm;
	/**
	 * The five-argument showNotification posts under this id, so each new chat or location
	 * notification replaces the previous one.
	 */
	public static int notifyId = 10;// 消息id
	private Intent broadcastIntent;
	/** The pool of the SOS sound that played last; the next SOS releases it. */
	private static SoundPool lastSoundPool;

	/**
	 * If MainActivity is in front, a broadcast is enough; otherwise it is brought forward first,
	 * reusing an existing instance through CLEAR_TOP and SINGLE_TOP.
	 */
	private void refreshList(Context context) {
		if (MainActivity.class.getName().equals(Utility.getRunningActivityName(context))) {
			context.sendBroadcast(new Intent(MainActivity.REFRESH_DEVICE_LIST));
		} else {
			Intent mapintent = new Intent(context, MainActivity.class);
			mapintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(mapintent);
			context.sendBroadcast(new Intent(MainActivity.REFRESH_DEVICE_LIST));
		}
	}

	// 语聊消息通知
	private void startMainChat(Context context, String title, String msg, long holderId) {
		Intent chatIntent = new Intent(context, ChatActivity.class);
		chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		chatIntent.putExtra("holderId", holderId);
		// A flag of 0 selects the default auto-cancel, alert-once and lights flags.
		showNotification(context, title, msg, 0, chatIntent);
		Log.i("test", "接收到语聊消息,在通知栏里显示");
	}

	/**
	 * 收到一条或者多条位置消息的话就只弹一条
	 * 
	 * @param context
	 */
	private void startMapActivity(Context context, long holderId) {
		String title = context.getResources().getString(R.string.msgCurrentLocationTitle);
		String msg = context.getResources().getString(R.string.msgCurrentLocationContent);
		Intent mapintent = new Intent(context, MapActivity.class);
		mapintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no stored holder for the id, no notification is shown.
		HolderBean holder = DBAdapter.getHolderById(context, holderId);
		if (holder != null) {
			mapintent.putExtra("holderBean", holder);
			showNotification(context, title, msg, 0, mapintent);
		}
	}

	/**
	 * Offsets the base id; for example, s = 3 with notifyId 10 gives 13.
	 */
	private int createNotifyId(int s) {
		return notifyId + s;
	}

	/**
	 * Inside the do-not-disturb window nothing plays; with forced ring, media volume is raised if
	 * the ring volume is 0 and the sound plays; otherwise it plays only if the phone is not muted.
	 */
	private static void playVoice(Context context) {
		if (!isNotPlayVoice(context)) {
			if (isVoice(context)) {
				LogUtils.d("静音播放SOS通知音");
				setVoice(context);
				playSOS(context);
			} else {
				LogUtils.d("播放SOS通知音");
				if (!CommonUtils.isPhoneMute(context)) {
					playSOS(context);
				}
			}
		}
	}

	/**
	 * Posts under the given id instead of the shared notifyId.
	 */
	private static void showNotification(Context context, int notifyId, String title, String msg, int flag, Intent intent) {
		Notification messageNotification = build(context, title, title, msg, intent);
		// A nonzero flag replaces the default flags entirely rather than adding to them.
		if (flag == 0) {
			messageNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE
					| Notification.FLAG_SHOW_LIGHTS;
		} else {
			messageNotification.flags = flag;
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Set after build, so this overrides any defaults the builder chose.
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		nm.notify(notifyId, messageNotification);
	}

	/**
	 * Uses the shared notifyId, so each call replaces the last notification posted this way.
	 */
	private static void showNotification(Context context, String title, String msg, int flag, Intent intent) {
		Notification messageNotification = build(context, title, title, msg, intent);
		if (flag == 0) {
			messageNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE
					| Notification.FLAG_SHOW_LIGHTS;
		} else {
			messageNotification.flags = flag;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		nm.notify(notifyId, messageNotification);
	}

	/** A notification that opens intent, on the channel that Android 8 and later need. */
	private static Notification build(Context context, CharSequence ticker, CharSequence title, CharSequence text,
			Intent intent) {
		Notification.Builder builder;
		// Channels exist only from Android 8, so older versions use the channel-less builder;
		// creating an existing channel again keeps the user's settings for it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context);
		} else {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("push", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "push");
		}
		// FLAG_CANCEL_CURRENT with request code 0 makes the newest extras win for that activity;
		// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
		return builder.setSmallIcon(R.drawable.logo_notification).setTicker(ticker).setContentTitle(title)
				.setContentText(text).setContentIntent(PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
	}

	/**
	 * The stored window has the form "HH:mm-HH:mm"; a missing or malformed window gives false, so
	 * the sound plays.
	 */
	private static boolean isNotPlayVoice(Context context) {
		if (AppSetDB.isAppDisturb(context)) {// 开启勿扰模式
			Calendar c = Calendar.getInstance();
			// Adding a day changes only the date; the hour and minute read below stay the same.
			c.add(Calendar.DATE, 1);
			String str = AppSetDB.getDisturbTime(context);
			String[] array = str.split("-");
			if (array.length == 2) {
				int[] start = createTimeArray(array[0]);
				int[] end = createTimeArray(array[1]);
				if (start != null && end != null) {
					// Equal start and end, such as "08:00-08:00", mutes the whole day.
					if (intEquals(start, end)) {
						return true; // 全天禁播报
					} else {
						int[] today = { c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) };

						// 开始时间不早于结束时间时为跨天禁播报
						boolean isToNextDay = compareTimeArray(start, end);
						// Over midnight, "22:00-07:00" at 23:30 is muted because 23:30 ≥ 22:00; at
						// 12:00 neither test holds, so the sound plays. On the same day,
						// "09:00-17:00" at 12:00 meets both tests and is muted.
						if (isToNextDay) {
							if (compareTimeArray(today, start) || compareTimeArray(end, today)) {
								return true;
							} else {
								return false;
							}
						} else {
							if (compareTimeArray(today, start) && compareTimeArray(end, today)) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Arrays are compared element by element; both must be non-null unless they are the same
	 * reference.
	 */
	public static boolean intEquals(int[] o1, int[] o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1.length == o2.length) {
			for (int i = 0; i < o1.length; i++) {
				if (o1[i] != o2[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Anything without exactly one ":" gives null; for example, "08:05" gives {8, 5}.
	 */
	public static int[] createTimeArray(String time) {
		String[] array = time.split(":");
		if (array.length != 2) {
			return null;
		}
		int[] times = new int[2];
		// Only one leading zero is removed, so "00" becomes "0".
		if (array[0].startsWith("0")) {
			times[0] = StringUtil.toInt(array[0].substring(1, array[0].length()), 0);
		} else {
			times[0] = StringUtil.toInt(array[0], 0);
		}
		if (array[1].startsWith("0")) {
			times[1] = StringUtil.toInt(array[1].substring(1, array[1].length()), 0);
		} else {
			times[1] = StringUtil.toInt(array[1], 0);
		}
		return times;
	}

	/**
	 * True when the first time is at or after the second, comparing hours and then minutes; for
	 * example, {9,30} vs {9,15} is true and {8,59} vs {9,0} is false. Null gives false.
	 */
	public static boolean compareTimeArray(int[] otherTime, int[] nowTimer) {
		if (otherTime == null || nowTimer == null) {
			return false;
		}
		boolean isAfterD = (otherTime[0] > nowTimer[0]);
		boolean isAfterM = otherTime[0] == nowTimer[0] && otherTime[1] >= nowTimer[1];
		if (isAfterD || isAfterM) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @param s
	 * @param s1设置的开始时间
	 * @param s2设置的结束时间
	 * @return
	 */
	public static boolean between(String s, String s1, String s2) {
		// Dashes, spaces and colons are removed and the digits compared as numbers; for example,
		// "12:30" gives 1230, which lies between 900 and 1700. All three strings need the same
		// format, and any other leftover character makes Long.valueOf throw.
		long current = Long.valueOf(s.replaceAll("[-\\s:]", ""));
		long hourMinute1 = Long.valueOf(s1.replaceAll("[-\\s:]", ""));
		long hourMinute2 = Long.valueOf(s2.replaceAll("[-\\s:]", ""));
		return current >= hourMinute1 && hourMinute2 >= current;
	}

	/**
	 * 判断是否设置为强制响铃
	 * 
	 * @param context
	 * @return
	 */
	private static boolean isVoice(Context context) {
		return AppSetDB.isForeRing(context);
	}

	/**
	 * 铃声音量为0时把媒体音量调到铃声最大值
	 * 
	 * @param context
	 */
	private static void setVoice(Context context) {
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		LogUtils.d("当前声音：" + current + "最大声音：" + max);
		// STREAM_MUSIC is the stream the SOS pool plays on; flag 0 changes the volume without
		// showing any UI.
		if (current == 0) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		}
	}

	/**
	 * 播放SOS语音
	 * 
	 * @param context
	 */
	private static void playSOS(final Context context) {
		// The work runs off the receiver's main thread because of the sleep below.
		new Thread(new Runnable() {
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public void run() {
				// Each call builds a new pool and releases the one of the call before. Loading is
				// asynchronous, so the 500 ms sleep gives the sample time to load before play.
				SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
				soundPool.load(context, R.raw.sos, 1);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A loop value of 2 repeats the sample twice, so it sounds three times at full
				// volume on both channels.
				soundPool.play(1, 1, 1, 1, 2, 1);
				// Two SOS threads could finish together, so the swap is locked on the class;
				// releasing the previous pool stops its playback.
				synchronized (MyPushReceiver.class) {
					if (lastSoundPool != null) {
						lastSoundPool.release();
					}
					lastSoundPool = soundPool;
				}
				Log.i("test", "播放sos");
			}
		}).start();

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (nm == null) {
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		final Bundle bundle = intent.getExtras();
		Log.i("test", intent.getAction());
		// Payload handling runs for any action that carries this extra, before the action checks
		// below.
		if (bundle.get("cn.jpush.android.EXTRA") != null) {
			handleChatMsg(context, bundle);
		}
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.i("test", "JPush用户注册成功");

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.i("test", "接受到推送下来的自定义消息");
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.i("test", "接受到推送下来的通知");

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.i("test", "用户点击打开了通知");

		} else {
			Log.i(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	private void receivingNotification(Context context, Bundle bundle) {
		String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		Log.i("test", " title : " + title);
		String message = bundle.getString(JPushInterface.EXTRA_ALERT);
		Log.i("test", "message : " + message);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Log.i("test", "extras : " + extras);
	}

	private void openNotification(Context context, Bundle bundle) {
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			JSONObject extrasJson = new JSONObject(extras);
			extrasJson.optString("myKey");
		} catch (Exception e) {
			Log.i("test", "Unexpected: extras is not a valid json", e);
			return;
		}
	}

	/**
	 * Logs every extra, then acts once, based on the cmd and holder in the payload.
	 */
	private void handleChatMsg(Context context, Bundle bundle) {
		for (String key : bundle.keySet()) {
			Log.e(TAG, "Key=" + key + ", content=" + bundle.getString(key));
		}

		PushMessageBean msg = PushMessageBean.fromBundle(bundle);
		// A cmd that is missing or doesn't parse is given 0 as its fallback, which matches no case
		// and lands in the chat branch.
		int cmd = StringUtil.toInt(msg.getMapContent("cmd"), 0); // 指令
		long holderId = StringUtil.toLong(msg.getMapContent("holderId"), 0);
		// Messages without holderId name the holder in "from" instead.
		if (holderId == 0) {
			holderId = StringUtil.toLong(msg.getMapContent("from"), 0);
		}

		Intent sosMsgIntent = null;

		switch (cmd) {
		// The alarm plays whatever the holderId is, even 0.
		case 14:
			// SOS报警
			playVoice(context);// 尖叫响起来
			sosMsgIntent = new Intent(context, SOSDialogActivity.class);
			sosMsgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sosMsgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			sosMsgIntent.putExtra("holderId", holderId);
			context.startActivity(sosMsgIntent);
			// Fetches the holder's chat messages after the dialog is opened.
			AmrManager.getManager(context).getChatMsgList(holderId + "");
			break;

		case 19:
		case 29:
		case 35:
			// These three commands only refresh the device list.
			refreshList(context);
			break;
		case 12:
			// 定位信息，弹出对话框，点击跳转至地图页
			// The location broadcast is sent even when holderId is 0.
			context.sendBroadcast(new Intent(CURRENT_LOC));
			// A notification is shown only for a real holder.
			if (holderId > 0) {
				startMapActivity(context, holderId);// 弹通知
			}
			break;
		default:
			if (holderId > 0) {
				AmrManager.getManager(context).getChatMsgList(holderId + "");
				// The id of the chat currently open; messages for that holder get no badge or
				// notification.
				long activityHolderId = App.getChatHolderId();

				if (holderId != activityHolderId) {
					NotificationCenter.setTabNew(context, NotificationCenter.TYPE_CHAT, true, holderId);
					startMainChat(context, msg.getNoticeTitle(), msg.getNoticeContent(), holderId);// 弹通知

				}
			}
			break;
		}
	}

}
