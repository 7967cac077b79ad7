/*
 * Drives the chat screen end to end under Robolectric against the HTTP server at HOST. Messages
 * are planted as if the watch LILY sent them (watchSays, upload), and the screen is opened from
 * the home grid the way a user would open it. Each test then touches, clicks or idles the main
 * looper, and checks the list rows, the app's chat database and what the server kept. Voice is
 * faked: amr builds AMR bytes, and the test writes them to the recorder's own file between
 * pressing and lifting the talk button. Rows are read by building fresh views from the list
 * adapter, so checks see the adapter's data rather than what is laid out.
 */
package com.brasavel.capsule;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.chat.AmrRecorder;
import com.brasavel.capsule.ui.chat.ChatActivity;
import com.brasavel.capsule.ui.chat.ChatDbFactory;
import com.brasavel.capsule.ui.chat.ViewLagerImage;
import com.brasavel.capsule.ui.map.MapActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ChatTest extends ScreenTest {
	/**
	 * Base address for HTTP calls made outside the app, such as upload; it has to point at the
	 * same server the app talks to.
	 */
	private static final String HOST = "http://localhost:8080/";
	/**
	 * IMEI of the watch bound to the logged-in member; every message watchSays plants is sent from
	 * it.
	 */
	private static final String LILY = "860000000000001";
	/**
	 * Filled by the first openChat and reused by later openings within the same test.
	 */
	private MainActivity home;

	@Test
	public void openChatFetchesMessagesAndFiles() throws Exception {
		// amr(100) is 100 frames of 20 ms, i.e. 2 s, which is why the wait below expects the
		// length label 2"; type 1 carries the uploaded file's address.
		watchSays("1", "url", upload("hi.amr", amr(100)));
		// Type 7 carries face codes joined by a comma, and row 2 expects them shown as bracketed
		// codes.
		watchSays("7", "text", "101,102");
		// Type 5 carries one big-expression code; 203 is expected to show chat_expression_big3.
		watchSays("5", "text", "203");
		ListView list = openChat().findViewById(R.id.msg_list);
		// Four rows are the seed message plus the three planted ones; waiting for the voice label
		// as well means the file was fetched and measured.
		waitUntil(() -> list.getAdapter().getCount() == 4 && text(row(list, 1), R.id.item_chat_tv_amr_length).equals("2\""));
		assertEquals("Hello, I am at school", text(row(list, 0), R.id.tv_chat_message_text));
		assertEquals("[101][102]", text(row(list, 2), R.id.tv_chat_message_text));
		assertEquals(R.drawable.chat_expression_big3, icon(row(list, 3)));
	}

	@Test
	public void notificationSwitchesTheOpenChatToAnotherWatch() throws Exception {
		// A temporary seed file lets server.load replay one request that binds the second watch to
		// MOBILE, so the member owns two watches.
		Path bindTom = Files.createTempFile("seed", ".json");
		Files.writeString(bindTom, "{\"requests\":[{\"path\":\"holder/bind2.json\",\"as\":\"" + MOBILE
				+ "\",\"params\":{\"bindCode\":\"a1b2c3d4e5f60002\"}}]}");
		server.load(bindTom.toString());
		ChatActivity chat = openChat();
		// Sent from the second watch's IMEI, so the message belongs to a chat other than the one
		// open.
		api("stub/watch/message", "imei", "860000000000002", "type", "0", "text", "Hi from Tom");
		ShadowNotificationManager notices = shadowOf(chat.getSystemService(NotificationManager.class));
		waitUntil(() -> notices.size() == 1);
		// The saved intent is what tapping the notification would deliver.
		Intent tap = shadowOf(notices.getAllNotifications().get(0).contentIntent).getSavedIntent();
		// the chat is on top and single-top: the tap reaches it as a new intent
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(chat, tap);
		ListView list = chat.findViewById(R.id.msg_list);
		// Exactly one row means the list was rebuilt for the second watch rather than the message
		// being appended to the first chat.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Hi from Tom", text(row(list, 0), R.id.tv_chat_message_text));
		// turned, the screen is made again from its intent and stays with Tom
		ListView again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get().findViewById(R.id.msg_list);
		assertEquals("Hi from Tom", text(row(again, 0), R.id.tv_chat_message_text));
	}

	@Test
	public void holdToTalkSendsVoice() throws Exception {
		ChatActivity chat = openChat();
		// Switches the input bar from text to voice, which shows the hold-to-talk button.
		click(chat, R.id.cb_text_voice);
		View button = chat.findViewById(R.id.tv_chat_voice);
		assertEquals(View.VISIBLE, button.getVisibility());
		// recordPath is read only after the press, because each press may record to its own file.
		touch(button, MotionEvent.ACTION_DOWN, true);
		// 60 frames are 1.2 s of sound; the label checked at the end is 1".
		byte[] voice = amr(60);
		Files.write(Paths.get(recordPath(chat)), voice);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_layout_record).getVisibility());
		// 1100 ms passes the short-recording cut that drops 0.2 s in the next test, so the lift
		// below sends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Moving to (-5,-5), outside the button, shows the cancel hint; moving back inside hides
		// it, so the lift still sends.
		touch(button, MotionEvent.ACTION_MOVE, false);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.AudioRecord_Cancel).getVisibility());
		touch(button, MotionEvent.ACTION_MOVE, true);
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.AudioRecord_Cancel).getVisibility());
		touch(button, MotionEvent.ACTION_UP, true);
		ListView list = chat.findViewById(R.id.msg_list);
		// Two server entries: the seed message and this voice.
		waitUntil(() -> serverChat().size() == 2);
		JsonObject sent = serverChat().get(1).getAsJsonObject();
		assertEquals(1, sent.get("msgType").getAsInt());
		// The downloaded upload must equal the written bytes, so the recorder's file is what was
		// sent.
		assertArrayEquals(voice, new URL(sent.get("url").getAsString()).openStream().readAllBytes());
		// The progress spinner disappears once the upload is done; only then is the length label
		// checked.
		waitUntil(() -> row(list, 1).findViewById(R.id.item_chat_progress).getVisibility() == View.GONE);
		assertEquals("1\"", text(row(list, 1), R.id.item_chat_tv_amr_length));
	}

	@Test
	public void voiceTooShortOrOutsideIsDroppedAndSixtySecondsSendsItself() throws Exception {
		ChatActivity chat = openChat();
		click(chat, R.id.cb_text_voice);
		View button = chat.findViewById(R.id.tv_chat_voice);
		touch(button, MotionEvent.ACTION_DOWN, true);
		File file = new File(recordPath(chat));
		// 10 frames are 0.2 s; lifting at once is rejected as too short and the file is deleted.
		Files.write(file.toPath(), amr(10));
		touch(button, MotionEvent.ACTION_UP, true);
		assertEquals(chat.getString(R.string.chatTimeShort), ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
		touch(button, MotionEvent.ACTION_DOWN, true);
		file = new File(recordPath(chat));
		Files.write(file.toPath(), amr(100));
		// 2.1 s is long enough, but lifting outside the button cancels instead of sending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		touch(button, MotionEvent.ACTION_UP, false);
		assertEquals(chat.getString(R.string.chatRelease), ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
		touch(button, MotionEvent.ACTION_DOWN, true);
		// 3000 frames are 60 s; idling 61 s passes the limit, so the recording ends and sends
		// itself while the finger is still down.
		Files.write(Paths.get(recordPath(chat)), amr(3000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		ListView list = chat.findViewById(R.id.msg_list);
		waitUntil(() -> list.getAdapter().getCount() == 2 && row(list, 1).findViewById(R.id.item_chat_progress).getVisibility() == View.GONE);
		// The late lift must not send again: sent() still holds one voice, labelled 60".
		touch(button, MotionEvent.ACTION_UP, true);
		assertEquals("60\"", text(row(list, 1), R.id.item_chat_tv_amr_length));
		assertEquals(1, sent().size());
	}

	@Test
	public void leavingWhileRecordingDropsTheVoice() throws Exception {
		ChatActivity chat = openChat();
		click(chat, R.id.cb_text_voice);
		touch(chat.findViewById(R.id.tv_chat_voice), MotionEvent.ACTION_DOWN, true);
		File file = new File(recordPath(chat));
		Files.write(file.toPath(), amr(3000));
		// Pausing mid-recording must drop it; the 61 s idle would otherwise reach the self-send
		// limit seen in the previous test.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(chat);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// No stored row has direction = 1, and the recorded file is gone.
		assertEquals(0, stored(chat, "direction = 1"));
		assertFalse(file.exists());
	}

	@Test
	public void sendTextButNoEmoji() throws Exception {
		ChatActivity chat = openChat();
		TextView input = chat.findViewById(R.id.text_edit_content);
		// The escape pair is one supplementary character, which the send action refuses with a
		// toast.
		input.setText("Hi \uD83D\uDE00");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(chat.getString(R.string.chatContainsEmoji), ShadowToast.getTextOfLatestToast());
		input.setText("Time for dinner");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The field is cleared as soon as the send is accepted, before the server answers.
		assertEquals("", input.getText().toString());
		waitUntil(() -> sent().size() == 1);
		// Type 0 is plain text; Map.of also proves the member sent no other type.
		assertEquals(Map.of(0, "Time for dinner"), sent());
		ListView list = chat.findViewById(R.id.msg_list);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("Time for dinner", text(row(list, 1), R.id.tv_chat_message_text));
	}

	@Test
	public void sendFacesAndBigExpressions() throws Exception {
		ChatActivity chat = openChat();
		click(chat, R.id.cb_express);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_express).getVisibility());
		// The face pages are private, so they are read by reflection; page 0 holds the small-face
		// grid and its own send button.
		List<?> pages = (List<?>) field(ChatActivity.class, "mGridViewList").get(chat);
		View page0 = (View) pages.get(0);
		GridView small = page0.findViewById(R.id.gv_chat_small_face);
		// Of these four clicks only two leave a code in the field, as the next assertion shows.
		for (int face : new int[] { 0, 1, 2, 18 }) {
			small.performItemClick(null, face, face);
		}
		TextView input = chat.findViewById(R.id.text_edit_content);
		assertEquals("[101][102]", input.getText().toString());
		// "[101][102]" is 10 characters, so the range 0..10 covers all of it; each code is drawn
		// by one ImageSpan.
		assertEquals(2, ((Spanned) input.getText()).getSpans(0, 10, ImageSpan.class).length);
		// While faces are composed the field is disabled, so it can't be typed into.
		assertFalse(input.isEnabled());
		// Page 0's send button sends the composed faces; page 2 is itself a GridView of big
		// expressions, and item 3 sends at once without any button.
		page0.findViewById(R.id.tv_chat_send).performClick();
		((GridView) pages.get(2)).performItemClick(null, 3, 3);
		waitUntil(() -> sent().size() == 2);
		// Faces go as type 7 with their codes joined by a comma; the big expression goes as type 5
		// with its code.
		assertEquals(Map.of(7, "101,102", 5, "212"), sent());
		assertEquals("", input.getText().toString());
		ListView list = chat.findViewById(R.id.msg_list);
		waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals(R.drawable.chat_expression_big12, icon(row(list, 2)));
	}

	@Test
	public void playVoiceMarksItRead() throws Exception {
		// Every media source reports 2000 ms with no preparation delay, so playback ends after 2 s
		// of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		watchSays("1", "url", upload("hi.amr", amr(100)));
		ChatActivity chat = openChat();
		ListView list = chat.findViewById(R.id.msg_list);
		// Waits for the voice file to be fetched: 100 frames, labelled 2".
		waitUntil(() -> list.getAdapter().getCount() == 2 && text(row(list, 1), R.id.item_chat_tv_amr_length).equals("2\""));
		View voice = row(list, 1);
		assertEquals(View.VISIBLE, voice.findViewById(R.id.item_chat_not_read).getVisibility());
		// tap: plays and is read; tap again: stops; a third tap plays to the end
		for (int tap = 1; tap <= 3; tap++) {
			voice.findViewById(R.id.iv_chat_play_and_message_icon).performClick();
			// 500 ms is inside the 2000 ms length, so the playback started by taps 1 and 3 is
			// still running at the check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(tap == 2 ? R.drawable.chat_play_button : R.drawable.chat_stop_button, icon(row(list, 1)));
		}
		// The unread dot is cleared on the very view that was tapped.
		assertEquals(View.GONE, voice.findViewById(R.id.item_chat_not_read).getVisibility());
		// Two more seconds let the third playback reach its end, which restores the play icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.chat_play_button, icon(row(list, 1)));
		chat.finish();
		// Reopening reads the rows afresh, so the cleared dot proves the read state was stored.
		ListView again = openChat().findViewById(R.id.msg_list);
		assertEquals(View.GONE, row(again, 1).findViewById(R.id.item_chat_not_read).getVisibility());
	}

	@Test
	public void imageOpensFullScreen() throws Exception {
		// The PNG is made with AWT on the JVM because it only travels through the server; its 40
		// px width is checked on the full view.
		BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		watchSays("6", "url", upload("photo.png", png.toByteArray()));
		ChatActivity chat = openChat();
		ListView list = chat.findViewById(R.id.msg_list);
		waitUntil(() -> stored(chat, "type = 6 AND state = 2") == 1);
		row(list, 1).findViewById(R.id.item_chat_img_bg).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ViewLagerImage && dialog.isShowing());
		// The dialog's content view holds the image view as its first child; a width of 40 matches
		// the uploaded picture.
		ImageView full = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(40, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
		// Tapping the image closes the dialog.
		full.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void failedMessageIsResent() throws Exception {
		ChatActivity chat = openChat();
		// With the server stopped the send fails, and the row's unread marker serves as the retry
		// handle.
		server.stop();
		TextView input = chat.findViewById(R.id.text_edit_content);
		input.setText("Are you there?");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		ListView list = chat.findViewById(R.id.msg_list);
		waitUntil(() -> list.getAdapter().getCount() == 2 && row(list, 1).findViewById(R.id.item_chat_not_read).getVisibility() == View.VISIBLE);
		server.restart();
		// Nothing reached the server while it was down.
		assertEquals(Map.of(), sent());
		// Clicking the marker resends the stored text once; the marker hides after success.
		row(list, 1).findViewById(R.id.item_chat_not_read).performClick();
		waitUntil(() -> sent().size() == 1);
		assertEquals(Map.of(0, "Are you there?"), sent());
		waitUntil(() -> row(list, 1).findViewById(R.id.item_chat_not_read).getVisibility() == View.GONE);
	}

	@Test
	public void longPressDeletesMessageAndFile() throws Exception {
		watchSays("1", "url", upload("hi.amr", amr(100)));
		ChatActivity chat = openChat();
		ListView list = chat.findViewById(R.id.msg_list);
		waitUntil(() -> list.getAdapter().getCount() == 2 && text(row(list, 1), R.id.item_chat_tv_amr_length).equals("2\""));
		// The chat's files live in a folder derived from the user id and the watch's holder id;
		// the fetched voice is its only file.
		File[] files = new File(ChatDbFactory.generateFilePath(String.valueOf(App.getUser(chat).getId()), String.valueOf(lilyId()))).listFiles();
		assertEquals(1, files.length);
		row(list, 1).findViewById(R.id.item_chat_img_bg).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(chat.getString(R.string.chatDelete), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		// The right button confirms; the list then keeps only the seed message, and the file is
		// removed from disk.
		dialog.findViewById(R.id.btn_alert_right).performClick();
		assertEquals(chat.getString(R.string.deleteSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(files[0].exists());
	}

	@Test
	public void pullDownLoadsOlderMessages() throws Exception {
		for (int i = 1; i <= 12; i++) {
			watchSays("0", "text", "Message " + i);
		}
		ChatActivity chat = openChat();
		// 12 planted messages plus the seed make 13 stored rows.
		waitUntil(() -> stored(chat, "state = 2") == 13);
		// Reopening loads from the database, which shows only the newest 10.
		chat.finish();
		ChatActivity again = openChat();
		ListView list = again.findViewById(R.id.msg_list);
		assertEquals(10, list.getAdapter().getCount());
		// 13 - 10 = 3 oldest rows are held back (the seed, Message 1 and Message 2), so Message 3
		// comes first.
		assertEquals("Message 3", text(row(list, 0), R.id.tv_chat_message_text));
		View pull = again.findViewById(R.id.refresh_view);
		// Scrolling to the top, then idling so the list settles, lets the refresh view take the
		// pull.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A finger at x = 50 goes down at y = 10 and is dragged to y = 400 before lifting.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 50, step[1], 0));
		}
		// The three held-back rows are put in front, so the seed is at position 0 again.
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("Hello, I am at school", text(row(list, 0), R.id.tv_chat_message_text));
	}

	@Test
	public void alertMessagesOpenTheMap() throws Exception {
		// An SOS, then alerts of type 8 and 10, make three alert rows after the seed.
		api("stub/watch/sos", "imei", LILY);
		watchSays("8", "text", "Left School");
		watchSays("10", "text", "Battery empty");
		ListView list = openChat().findViewById(R.id.msg_list);
		waitUntil(() -> list.getAdapter().getCount() == 4);
		int[] icons = { R.drawable.chat_sos, R.drawable.chat_out_safe_zone, R.drawable.chat_power_off };
		// Drains the queue of started screens, so the loop below sees only the map screens its
		// taps open.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens that the pushes of these alerts opened
		}
		for (int i = 0; i < 3; i++) {
			View alert = row(list, i + 1);
			assertEquals(icons[i], icon(alert));
			// Each alert row shows the place as its text, not the text the watch sent.
			assertEquals("Sunshine Primary School, Futian", text(alert, R.id.tv_chat_message_text));
			alert.findViewById(R.id.item_chat_img_bg).performClick();
			Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
			// The map opens on the watch that raised the alert.
			assertEquals(lilyId(), ((HolderBean) map.getSerializableExtra("holderBean")).getHolderId());
		}
	}

	// ---- helpers

	/** Logs in once, then opens the chat from the home grid, as the user does. */
	private ChatActivity openChat() throws Exception {
		// JUnit makes a new instance per test, so this logs in once per test.
		if (home == null) {
			home = login();
		}
		GridView grid = home.findViewById(R.id.gv_main_icon);
		// Cell 1 of the home grid is the chat; a fresh cell is built from the adapter and its
		// click handler fired.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.menu_item_bg).performClick();
		ChatActivity chat = next(ChatActivity.class);
		// the fetch that opening sends has brought the seed message, so later rows come after it
		ListView list = chat.findViewById(R.id.msg_list);
		waitUntil(() -> list.getAdapter().getCount() >= 1);
		return chat;
	}

	/** Presses, moves or lifts a finger on the view, inside or outside its bounds. */
	private static void touch(View view, int action, boolean inside) {
		// (0,0) is the view's top-left corner and counts as inside; (-5,-5) lies above and to the
		// left of it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, inside ? 0 : -5, inside ? 0 : -5, 0));
	}

	/** The file the recorder writes; the shadowed MediaRecorder writes nothing, so the test fills it. */
	private static String recordPath(ChatActivity chat) throws Exception {
		return ((AmrRecorder) field(ChatActivity.class, "mRecorder").get(chat)).getRecordPath();
	}

	/** How many rows of Lily's table in the app's chat database match the condition. */
	private int stored(ChatActivity chat, String where) {
		String user = String.valueOf(App.getUser(chat).getId());
		// The table is per user and per watch; where goes in as a raw condition with no arguments,
		// and try-with-resources closes the cursor.
		try (Cursor c = ChatDbFactory.createDbWrapper(chat, user, String.valueOf(lilyId())).query(null, where, null, null, null)) {
			return c.getCount();
		}
	}

	/** The messages the member sent to Lily, by type, as the server keeps them. */
	private Map<Integer, String> sent() throws Exception {
		Map<Integer, String> out = new HashMap<>();
		for (JsonElement e : serverChat()) {
			// Entries with memberId 0 are skipped, leaving only what the member sent.
			if (e.getAsJsonObject().get("memberId").getAsLong() != 0) {
				// Keyed by type, so a second message of the same type replaces the first; the
				// tests compare against Map.of with one entry per type.
				out.put(e.getAsJsonObject().get("msgType").getAsInt(), e.getAsJsonObject().get("msg").getAsString());
			}
		}
		return out;
	}

	private static int icon(View row) {
		// Reads the resource id the icon drawable was created from, so it can be compared with
		// R.drawable values.
		return shadowOf(((ImageView) row.findViewById(R.id.iv_chat_play_and_message_icon)).getDrawable()).getCreatedFromResId();
	}

	/** The row that the list shows at the position (0 = oldest shown). */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new view each time, so the row reflects
		// current data but is not the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** An AMR-NB file of 12.2 kbit/s frames, 20 ms each. */
	private static byte[] amr(int frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 6-byte header, then 32 bytes per frame: amr(100) is 6 + 3200 = 3206 bytes and lasts
		// 2 s.
		out.writeBytes("#!AMR\n".getBytes(ISO_8859_1));
		for (int i = 0; i < frames; i++) {
			// Each frame is one header byte followed by 31 zero bytes.
			out.write(0x3C);
			out.writeBytes(new byte[31]);
		}
		return out.toByteArray();
	}

	private void watchSays(String type, String key, String value) throws Exception {
		// getAsJsonObject fails the call if the answer is not a JSON object; the value itself is
		// not used.
		api("stub/watch/message", "imei", LILY, "type", type, key, value).getAsJsonObject();
	}

	/** The chat messages the server keeps for Lily, as the logged-in app may read them. */
	private JsonArray serverChat() throws Exception {
		// Asked as the logged-in member; index 0 holds the seed message, so new messages start at
		// index 1.
		return api("chat/getInfo", "friendId", String.valueOf(lilyId())).getAsJsonArray();
	}

	private long lilyId() {
		// The holder id of the watch the app has stored as current.
		return DBAdapter.getCurrentHolder(RuntimeEnvironment.getApplication()).getHolderId();
	}

	/** Uploads a file as the watch does; answers its address. */
	private static String upload(String name, byte[] data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(HOST + "stub/upload").openConnection();
		c.setDoOutput(true);
		// A single multipart part named file, framed by boundary b; the raw bytes go between its
		// headers and the closing boundary.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		try (OutputStream o = c.getOutputStream()) {
			o.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(ISO_8859_1));
			o.write(data);
			o.write("\r\n--b--\r\n".getBytes(ISO_8859_1));
		}
		// The answer's file field is the download address that type 1 and type 6 messages carry.
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), UTF_8)).getAsJsonObject().get("file").getAsString();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// setAccessible lifts the access check, so private fields of the screen can be read.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
