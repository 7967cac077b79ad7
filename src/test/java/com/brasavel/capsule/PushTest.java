/*
 * Runs push scenarios end to end. Each test logs in, asks the StubServer on port 8080 to emit a
 * watch or account event, and waits in awaitPush until one more JPush MESSAGE_RECEIVED broadcast
 * has gone out. It then checks the screens, notifications, broadcasts and stored rows that the app
 * produced. The pushes field counts broadcasts already consumed, so a test that expects several
 * pushes must call awaitPush once per event, in order. Siren is registered through @Config so the
 * SOS test can see which sound played. The migration test builds old database files and a
 * preferences store by hand before calling app.onCreate, instead of pushing.
 */
package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.chat.ChatActivity;
import com.brasavel.capsule.ui.chat.ChatDbFactory;
import com.brasavel.capsule.ui.map.MapActivity;
import com.brasavel.utils.AES;

import cn.jpush.android.api.JPushInterface;

/** Watch events queue pushes on the server stand-in; the JPush stand-in hands them to MyPushReceiver. */
@Config(shadows = PushTest.Siren.class)
public class PushTest extends ScreenTest {
	/**
	 * IMEI of the seed watch; every stub watch event targets it except in the test whose watch is
	 * missing from the phone's list.
	 */
	private static final String LILY = "860000000000001";

	/** Keeps the last sound pool that loaded a sound, so a test can ask what it played. */
	@Implements(SoundPool.class)
	public static class Siren extends ShadowSoundPool {
		/**
		 * Static, so a test can read it without holding the SoundPool; the SOS test clears it
		 * before the push so that an earlier load cannot satisfy its wait.
		 */
		static Siren last;

		@Implementation
		@Override
		protected int load(Context context, int resId, int priority) {
			// Recorded before delegating, so super.load still does the shadow's own bookkeeping
			// that wasResourcePlayed later reads.
			last = this;
			return super.load(context, resId, priority);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Home screen from the last home() call; the badge and title checks read views from it.
	 */
	private MainActivity main;
	/**
	 * MESSAGE_RECEIVED broadcasts already matched by awaitPush; JUnit makes a new instance for
	 * each test, so this starts at 0 every time.
	 */
	private int pushes;

	@Test
	public void sosOpensDialogSoundsSirenAndLeadsToChat() throws Exception {
		// Holder id of the seed watch, compared with the extras of the chat intent further down.
		long lily = home();
		Siren.last = null;
		stub("stub/watch/sos?imei=" + LILY);
		awaitPush();
		// next asserts that the screen the app last started is the SOS dialog and builds it
		// through its full lifecycle.
		SOSDialogActivity sos = next(SOSDialogActivity.class);
		assertEquals("Lily sent an SOS alert!", ((TextView) sos.findViewById(R.id.tv_message)).getText().toString());
		waitUntil(() -> chatRows(lily) == 2); // the seeded message and the SOS card were fetched
		// Checked inside waitUntil, because the pool only loads and plays the sound after looper
		// and background work have run.
		waitUntil(() -> Siren.last != null && Siren.last.wasResourcePlayed(R.raw.sos));
		// The look button must start the chat for the same holder and close the dialog.
		click(sos, R.id.btn_look);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(lily, chat.getLongExtra("holderId", 0));
		assertTrue(sos.isFinishing());
	}

	@Test
	public void pushesArriveFromTheAppsStartBeforeTheHomeScreen() throws Exception {
		home();
		// a restart with the stored user: the push client is gone until the application starts it
		JPushInterface.stopPush(app);
		// onCreate is called on the same Application object and no home screen is created
		// afterwards, so only the application start can bring the push client back.
		app.onCreate();
		stub("stub/watch/sos?imei=" + LILY);
		awaitPush();
		// Only the launch of the SOS dialog is checked; the SOS test covers its content.
		next(SOSDialogActivity.class);
	}

	@Test
	public void locationPushRefreshesMapAndNotifiesToOpenIt() throws Exception {
		long lily = home();
		// The query parameters become the position the watch reports; the address is not checked
		// until the second push.
		stub("stub/watch/position?imei=" + LILY + "&lat=22.55&lon=114.06&address=Library");
		awaitPush();
		assertTrue(broadcast("current_position"));
		// Reads the notification posted under id 10, the same id the chat test reads.
		Notification n = shadowOf(notifications()).getNotification(10);
		assertEquals("New location", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The watch reported its current location", n.extras.getString(Notification.EXTRA_TEXT));
		// getSavedIntent gives the Intent wrapped in the PendingIntent, so the test can start the
		// map exactly as a tap on the notification would.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(lily, ((HolderBean) open.getSerializableExtra("holderBean")).getHolderId());
		// the map opened from the notification reloads the position on the next push
		Robolectric.buildActivity(MapActivity.class, open).setup();
		stub("stub/watch/position?imei=" + LILY + "&lat=22.56&lon=114.07&address=Park");
		awaitPush();
		// Waits on the database rather than on the map's views, since the stored address changes
		// only after the reload that the second push triggers.
		waitUntil(() -> "Park".equals(DBAdapter.getHolderById(app, lily).getAddress()));
	}

	@Test
	public void bindingChangeOpensOrRefreshesHome() throws Exception {
		long lily = home();
		// a second parent binds the watch: the home screen, not on top, is brought forward
		stub("stub/member/add?mobile=13800000001&password=654321");
		// Logs that member in with the password string the server expects and takes access_token
		// from the answer's object.
		String token = stub("oauth2/accessToken?username=13800000001&password=c3a5d5e3db1f84500ea96e43e1d80fe1")
				.getAsJsonObject().get("access_token").getAsString();
		// The bind request is sent with the second member's token, so the server pushes the
		// binding change to the phone's logged-in member.
		asParent("holder/bind2.json?bindCode=a1b2c3d4e5f60001", token);
		awaitPush();
		// No task list has been set yet, so the app does not see the home screen on top and starts
		// MainActivity itself.
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		// Starting from a receiver context requires FLAG_ACTIVITY_NEW_TASK; the bit test passes
		// whatever other flags are set.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(broadcast(MainActivity.REFRESH_DEVICE_LIST));
		// with the home screen on top, the rename by that parent only refreshes it
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, MainActivity.class);
		// From here the ActivityManager reports MainActivity as the top task, which turns the next
		// push into a refresh only.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
		asParent("holder/setInfo.json?holderId=" + lily + "&name=Lily2", token);
		awaitPush();
		TextView title = main.findViewById(R.id.act_abs_tv_title);
		// The title is set asynchronously after the refresh, so the test waits for it before
		// checking the stored name.
		waitUntil(() -> "Lily2".equals(title.getText().toString()));
		assertEquals("Lily2", DBAdapter.getHolderById(app, lily).getName());
		// Null means the rename push started no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void chatPushFetchesBadgesAndNotifiesUnlessThatChatIsOpen() throws Exception {
		long lily = home();
		stub("stub/watch/message?imei=" + LILY + "&type=0&text=Come%20get%20me");
		awaitPush();
		// Two rows: the message already stored in the seed and the pushed text fetched after the
		// push.
		waitUntil(() -> chatRows(lily) == 2);
		assertTrue(NotificationCenter.isTabNew(app, NotificationCenter.TYPE_CHAT, lily));
		assertTrue(broadcast(NotificationCenter.ACTION_NEW_CHAT_MESSAGE));
		// Child 1 of the home grid is the chat cell in this layout; its unread dot must be visible
		// after the push.
		View chatCell = ((ViewGroup) main.findViewById(R.id.gv_main_icon)).getChildAt(1);
		assertEquals(View.VISIBLE, chatCell.findViewById(R.id.message_unread_icon).getVisibility());
		Notification n = shadowOf(notifications()).getNotification(10);
		assertEquals("Lily", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come get me", n.extras.getString(Notification.EXTRA_TEXT));
		// The notification's tap target must be the chat screen; the same intent opens it further
		// down.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		// with that chat open, the next message is fetched without a badge or a notification
		Robolectric.buildActivity(ChatActivity.class, open).setup();
		// Clears the first notification so that the final null check can only fail on a new one.
		notifications().cancelAll();
		stub("stub/watch/message?imei=" + LILY + "&type=0&text=Thanks");
		awaitPush();
		// The third row shows the second message was still fetched while that chat was open.
		waitUntil(() -> chatRows(lily) == 3);
		assertFalse(NotificationCenter.isTabNew(app, NotificationCenter.TYPE_CHAT, lily));
		assertNull(shadowOf(notifications()).getNotification(10));
	}

	@Test
	public void appStartMovesOldDatabaseAndUser() throws Exception {
		// Encrypts the stored user with the app's own AES helper, as the old preferences file held
		// it.
		AES aes = new AES(app);
		// Creates the old database file under its old name, with the old schemas of the five
		// tables, before the app has started.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("com.brasavel.capsule.db"), null);
		old.execSQL("CREATE TABLE capsule (_id INTEGER PRIMARY KEY AUTOINCREMENT, holderId TEXT, frequency INTEGER, name TEXT,"
				+ " avatar TEXT, monitorId TEXT, choose INTEGER, sim TEXT, admin INTEGER, bindCode TEXT, gender TEXT, latitude TEXT,"
				+ " height TEXT, weight TEXT, longitude TEXT, birthday TEXT, staticopen TEXT, starthours TEXT, endhours TEXT)");
		old.execSQL("CREATE TABLE position (_id TEXT, holderId TEXT, longitude TEXT, latitude TEXT, date TEXT, station TEXT,"
				+ " electric INTEGER, outrange INTEGER, address TEXT, locationMode TEXT, nearPositionCount INTEGER, quantum TEXT)");
		old.execSQL("CREATE TABLE system_msg (_id INTEGER PRIMARY KEY, type INTEGER, remark TEXT, address TEXT, longitude TEXT,"
				+ " latitude TEXT, radius TEXT, barrierId TEXT, memberId TEXT, date TEXT, state INTEGER, imei TEXT, messageId TEXT,"
				+ " adminId TEXT, adminMobile TEXT, memberMobile TEXT)");
		old.execSQL("CREATE TABLE app_set (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_isdisturb TEXT, app_disturb_time TEXT,"
				+ " forced_ring TEXT, remark TEXT)");
		old.execSQL("CREATE TABLE message_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, holderId TEXT, sim TEXT, name TEXT,"
				+ " longitude TEXT, latitude TEXT, date TEXT, timelong TEXT, flag TEXT, isRead INTEGER, address TEXT, ispush TEXT,"
				+ " url TEXT, type TEXT, messageId TEXT, remark TEXT)");
		// One watch, holderId 7, whose name and IMEI must come through the move.
		old.execSQL("INSERT INTO capsule (holderId, frequency, name, monitorId, choose, sim, admin, bindCode, gender)"
				+ " VALUES (?, 1, ?, ?, 1, ?, 1, ?, ?)", new Object[] {"7", "Old watch", "70", "13900000007", "860000000000007", "male"});
		old.execSQL("INSERT INTO position (holderId, longitude, latitude, date, electric, outrange, address, locationMode,"
				+ " nearPositionCount) VALUES (?, ?, ?, ?, 50, 0, ?, ?, 0)",
				new Object[] {"7", "114.05", "22.54", "2016-05-01 08:00:00", "School", "1"});
		// a row without a fix is left out, and the rest still moves
		old.execSQL("INSERT INTO position (holderId, date, address) VALUES (?, ?, ?)",
				new Object[] {"7", "2016-05-01 09:00:00", "No fix"});
		// Chat message 31 and the system message 32 below must both end up in readPushDatas, in
		// that order.
		old.execSQL("INSERT INTO message_list (holderId, date, flag, isRead, ispush, type, messageId, remark)"
				+ " VALUES (?, ?, ?, 0, ?, ?, ?, ?)", new Object[] {"7", "2016-05-01 08:01:00", "1", "1", "0", "31", "Hello"});
		old.execSQL("INSERT INTO system_msg (type, remark, date, state, imei, messageId) VALUES (8, ?, ?, 0, ?, ?)",
				new Object[] {"Left the school zone", "2016-05-01 09:00:00", "860000000000007", "32"});
		// Do-not-disturb on, its time range and forced ring; each comes back through AppSetDB.
		old.execSQL("INSERT INTO app_set (app_isdisturb, app_disturb_time, forced_ring) VALUES (?, ?, ?)",
				new Object[] {"1", "22:00-07:00", "1"});
		// Records schema version 16 in the file, so the file reads as an existing database of that
		// version rather than as a new one.
		old.setVersion(16);
		old.close();
		// Old key/value preferences store whose single row holds the encrypted user JSON under its
		// key.
		SQLiteDatabase prefs = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("com.brasavel.capsule.preferences.db"), null);
		prefs.execSQL("CREATE TABLE profile (`key` TEXT PRIMARY KEY, `value` TEXT)");
		prefs.execSQL("INSERT INTO profile VALUES (?, ?)",
				new Object[] {"jiod23", aes.encrypt("{\"id\":101,\"mobile\":\"13800000000\",\"nickName\":\"Parent\"}")});
		prefs.setVersion(1);
		prefs.close();
		// The old isline flag, expected back through AppSetDB.isHisLine.
		app.getSharedPreferences("capsuleset", Context.MODE_PRIVATE).edit().putBoolean("isline", true).commit();

		app.onCreate(); // the first start of the new version over the old files

		HolderBean holder = DBAdapter.getHolderById(app, 7);
		assertEquals("Old watch", holder.getName());
		assertEquals("860000000000007", holder.getImei());
		// The last position is the row with a fix; the row without one was skipped and did not
		// stop the move.
		HolderPositionDto position = DBAdapter.getLastPosition(app, 7);
		assertEquals("School", position.getAddress());
		List<PushMessageData> messages = DBAdapter.readPushDatas(app);
		assertEquals(2, messages.size());
		assertEquals(31, messages.get(0).getMessageId());
		assertEquals(7, messages.get(0).getHolderId());
		assertEquals(32, messages.get(1).getMessageId());
		assertEquals("860000000000007", messages.get(1).getImei());
		assertTrue(AppSetDB.isAppDisturb(app));
		assertEquals("22:00-07:00", AppSetDB.getDisturbTime(app));
		assertTrue(AppSetDB.isForeRing(app));
		assertTrue(AppSetDB.isHisLine(app));
		// The user is decrypted from the old store: id 101 and its mobile number.
		User user = App.getUser(app);
		assertEquals("13800000000", user.getMobile());
		assertEquals(101, user.getId());
		// a later start leaves the moved rows alone
		app.onCreate();
		// Exactly one holder after the second start, so the move does not run again or duplicate
		// rows.
		assertEquals(1, DBAdapter.getHolders(app).size());
	}

	@Test
	public void chatNotificationOfAWatchTheListLacksClosesTheChat() throws Exception {
		home();
		// bound to the account on the server after this phone loaded its list
		stub("stub/watch/add?imei=860000000000099&name=Max");
		// Binds it as the logged-in member through ScreenTest.api, which also asserts the request
		// succeeded.
		api("holder/bind2.json", "bindCode", "860000000000099");
		stub("stub/watch/message?imei=860000000000099&type=0&text=Hi");
		awaitPush();
		Intent open = shadowOf(shadowOf(notifications()).getNotification(10).contentIntent).getSavedIntent();
		// Only create() runs, not setup(): the chat must finish itself in onCreate because its
		// holder is unknown locally.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).create();
		assertTrue(chat.get().isFinishing());
		// Destroys the half-started activity so that it does not outlive the test.
		chat.destroy();
	}

	/** Logs in; gives the seed watch's holderId. */
	private long home() throws Exception {
		// Also stores the home screen in main, which the badge and title checks read.
		main = login();
		return App.getHolder(main).getHolderId();
	}

	/** Waits (the stand-in polls every 3 s) until one more push has reached MyPushReceiver. */
	private void awaitPush() throws Exception {
		// Counts every MESSAGE_RECEIVED broadcast recorded so far and waits until there is one
		// more than already consumed. For example, with pushes at 1 it waits for a second
		// broadcast.
		waitUntil(() -> {
			int n = 0;
			for (Intent i : shadowOf(app).getBroadcastIntents()) {
				n += "cn.jpush.android.intent.MESSAGE_RECEIVED".equals(i.getAction()) ? 1 : 0;
			}
			return n > pushes;
		});
		// Advances by exactly one even if two broadcasts arrived, so the next call consumes the
		// extra one instead of skipping it.
		pushes++;
		// Runs whatever the receiver posted to the main looper before the test inspects the
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True if any broadcast sent in this test had the action, so it cannot tell which push caused
	 * it.
	 */
	private boolean broadcast(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The chat rows stored for the holder. */
	private int chatRows(long holderId) {
		// Opens the chat store kept per user id and holder id, so a user must be logged in:
		// getUser must not return null here.
		Cursor c = ChatDbFactory.createDbWrapper(app, String.valueOf(App.getUser(app).getId()), String.valueOf(holderId))
				.query(new String[] {"_id"}, null, null, null, null);
		try {
			return c.getCount();
		} finally {
			// Closed in finally so the cursor is released even when getCount throws.
			c.close();
		}
	}

	/** A request to the server stand-in as another parent, who holds the token. */
	private static void asParent(String path, String token) throws Exception {
		// Unlike ScreenTest.api, sends the given member's bearer token instead of the app's own
		// authorization.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8080/" + path).openConnection();
		conn.setRequestProperty("Authorization", "Bearer " + token);
		try (InputStream in = conn.getInputStream()) {
			// Passes only when the body begins with code "1", the server's success code.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("{\"code\":\"1\""));
		}
	}
}
