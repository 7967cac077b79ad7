/*
 * Tests the home screen and watch binding under Robolectric. Each test logs in and waits for the
 * home title to show the seeded watch. It then clicks through screens while changing the server
 * with stub or api calls and idling the main looper to run timers. poll idles five minutes so the
 * periodic refresh runs, and cell, title, text and marker read what the home screen shows. Other
 * parents' phones are played by bearer and call, which talk to the server over HTTP with their own
 * token.
 */
package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.CropperImageActivity;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.call.CallActivity;
import com.brasavel.capsule.ui.chat.ChatActivity;
import com.brasavel.capsule.ui.clock.ClockListActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.friend.AddNextActivity;
import com.brasavel.capsule.ui.friend.CodeScanActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.capsule.ui.map.MapActivity;
import com.brasavel.capsule.ui.setting.SettingActivity;
import com.brasavel.capsule.ui.setting.watch.HolderBaseInfoActivity;
import com.brasavel.capsule.ui.sport.SportActivity;
import com.brasavel.capsule.ui.user.ActivityUser;
import com.brasavel.widget.CameraPreview;
import com.brasavel.widget.DateWindow;
import com.brasavel.widget.wheel.WheelView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import server.StubServer;

/** Home screen and binding a watch (J7-J15). */
public class HomeTest extends ScreenTest {
	/**
	 * Bind codes of the two seeded watches, 16 characters each; TOM_IMEI is the second watch's
	 * 15-digit IMEI, used to switch it on or off line.
	 */
	private static final String LILY_CODE = "a1b2c3d4e5f60001", TOM_IMEI = "860000000000002", TOM_CODE = "a1b2c3d4e5f60002";

	@Test
	public void homeListsWatchesRefreshesAndSwitches() throws Exception {
		MainActivity main = login();
		waitUntil(() -> "Lily".equals(title(main)));
		// 80% goes with the charge_8 background drawable.
		assertEquals("80%", text(main, R.id.home_battery_text));
		assertEquals(R.drawable.charge_8, shadowOf(main.findViewById(R.id.home_battery_icon).getBackground()).getCreatedFromResId());
		ViewGroup heads = main.findViewById(R.id.ll_holder_num);
		assertEquals(1, heads.getChildCount());
		long lily = DBAdapter.getHolders(main).get(0).getHolderId();
		// The marker appears asynchronously, hence the wait; its extras carry the watch id and
		// coordinates.
		waitUntil(() -> marker(main) != null);
		assertEquals(lily, marker(main).getExtraInfo().getLong("holderId"));
		assertEquals(22.5431, marker(main).getExtraInfo().getDouble("latitude"), 1e-6);
		// bound on another phone: the next poll (every 5 minutes) shows them
		stub("stub/watch/add?imei=860000000000003&name=Kim");
		// Tom is bound by his code and Kim by an IMEI passed as the bind code; both changes exist
		// only on the server until the poll.
		api("holder/bind2.json", "bindCode", TOM_CODE);
		api("holder/bind2.json", "bindCode", "860000000000003");
		poll();
		waitUntil(() -> heads.getChildCount() == 3);
		assertEquals(3, DBAdapter.getHolders(main).size());
		// a watch without a SIM number asks for its profile, which can't be left
		heads.getChildAt(2).performClick();
		assertEquals("Kim", title(main));
		// Choosing Kim starts the profile screen at once, carrying Kim as holderBean.
		Intent kim = nextIntent();
		assertEquals("Kim", ((HolderBean) kim.getSerializableExtra("holderBean")).getName());
		// Building that screen from Kim's intent shows the back button hidden.
		HolderBaseInfoActivity info = Robolectric.buildActivity(HolderBaseInfoActivity.class, kim).setup().get();
		assertEquals(View.GONE, info.findViewById(R.id.act_abs_btn_left).getVisibility());
		// Choosing Tom starts no screen, as the assertNull below checks.
		heads.getChildAt(1).performClick();
		assertEquals("Tom", title(main));
		// Lily's profile is saved elsewhere: the list reloads and Tom stays chosen
		DBAdapter.updateHolder(main, DBAdapter.getHolders(main).get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tom", title(main));
		// 60% is Tom's battery, so the reload kept the chosen watch's data.
		assertEquals("60%", text(main, R.id.home_battery_text));
		assertNull(nextIntent());
		click(main, R.id.act_abs_user_img);
		assertEquals(ActivityUser.class.getName(), nextIntent().getComponent().getClassName());
		// The first back press only warns with a toast; a second press finishes the home screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.exit_program), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeWithoutWatchNetworkErrorAndExpiredLogin() throws Exception {
		MainActivity main = login();
		waitUntil(() -> "Lily".equals(title(main)));
		// The unbinding is seen only at the next poll, after which the title falls back to the app
		// name.
		api("holder/unbound.json", "holderId", "" + DBAdapter.getHolders(main).get(0).getHolderId());
		poll();
		waitUntil(() -> main.getString(R.string.app_name).equals(title(main)));
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.ll_holder_num)).getChildCount());
		assertTrue(DBAdapter.getHolders(main).isEmpty());
		// Cell 0 needs a watch; with none bound it shows a toast instead of opening a screen.
		cell(main, 0).performClick();
		assertEquals(main.getString(R.string.homeNoDevice), ShadowToast.getTextOfLatestToast());
		// Polling a stopped server shows the network error dialog.
		server.stop();
		poll();
		waitUntil(() -> dialogText().contains(main.getString(R.string.unknownNetworkError)));
		// a restarted server has forgotten the session: 40102
		server = StubServer.start(8080, 8083);
		// Reassigning server makes later uses of the field reach the new instance, which has only
		// the seed reloaded.
		server.load("stubs/server/seed.json");
		poll();
		waitUntil(() -> main.getString(R.string.invalidToken).equals(ShadowToast.getTextOfLatestToast()));
		// The rejected token logs the user out and starts the login screen.
		assertNull(App.getUser(main));
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void gridOpensFeaturesOfChosenWatch() throws Exception {
		MainActivity main = login();
		waitUntil(() -> "Lily".equals(title(main)));
		// The six grid cells in order, positions 0 to 5.
		Class<?>[] screens = {MapActivity.class, ChatActivity.class, CallActivity.class, SportActivity.class,
				ClockListActivity.class, SettingActivity.class};
		for (int i = 0; i < screens.length; i++) {
			cell(main, i).performClick();
			Intent intent = nextIntent();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Each screen is handed the chosen watch as holderBean.
			assertEquals("Lily", ((HolderBean) intent.getSerializableExtra("holderBean")).getName());
		}
		// Opening the screens leaves the current watch unchanged.
		assertEquals("Lily", DBAdapter.getCurrentHolder(main).getName());
	}

	@Test
	public void newVersionShowsUpdateDialog() throws Exception {
		// Version 99 with force=true marks the update as forced; %20 is the space in the release
		// note.
		stub("stub/version?version=99&content=Faster%20maps&force=true");
		MainActivity main = login();
		waitUntil(() -> dialogText().contains("Faster maps"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A forced update has no left button, can't be cancelled and leaves the home screen open;
		// App.isHasVersion holds the download address.
		assertEquals(View.GONE, dialog.findViewById(R.id.update_alert_left).getVisibility());
		assertTrue(App.isHasVersion.endsWith("stub/files/update.apk"));
		assertFalse(shadowOf(dialog).isCancelable() || main.isFinishing());
	}

	@Test
	public void pushAliasIsTheAccountWithoutDotsAndAt() throws Exception {
		// Registers a member whose account is an e-mail address.
		stub("stub/member/add?mobile=kid.mum@mail.com&password=" + PASSWORD);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edit_username, "kid.mum@mail.com");
		type(login, R.id.login_edit_password, PASSWORD);
		click(login, R.id.act_login_btn_login);
		waitUntil(() -> App.getUser(login) != null);
		next(MainActivity.class);
		// The alias the app registered for push is read from the push interface class's private
		// static field.
		Field alias = JPushInterface.class.getDeclaredField("alias");
		alias.setAccessible(true);
		// Each dot and the @ of the account become underscores in the alias.
		waitUntil(() -> "kid_mum_mail_com".equals(alias.get(null)));
		// Push is still running after login.
		assertFalse(JPushInterface.isPushStopped(login));
	}

	@Test
	public void chatBadgeShowsUntilChatIsOpened() throws Exception {
		MainActivity main = login();
		waitUntil(() -> "Lily".equals(title(main)));
		View badge = cell(main, 1).findViewById(R.id.message_unread_icon);
		assertEquals(View.GONE, badge.getVisibility());
		// Marks a new chat message for Lily's watch; the badge updates only once the main looper
		// has run.
		NotificationCenter.setTabNew(main, NotificationCenter.TYPE_CHAT, true, DBAdapter.getHolders(main).get(0).getHolderId());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		// Opening the chat clears the badge on the laid-out grid cell.
		cell(main, 1).performClick();
		next(ChatActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void bindByTypedCode() throws Exception {
		AddNextActivity add = addNext();
		// An empty input is rejected before any request.
		click(add, R.id.AddNext_NextBtn);
		assertEquals(add.getString(R.string.addDeviceWrong), ShadowToast.getTextOfLatestToast());
		// The IMEI of the watch this member already has is refused as already applied.
		type(add, R.id.AddNext_Input, "860000000000001");
		click(add, R.id.AddNext_NextBtn);
		assertEquals(add.getString(R.string.addDeviceHasApply), ShadowToast.getTextOfLatestToast());
		// 16 characters that match no watch reach the server, and its error text is shown in a
		// dialog.
		type(add, R.id.AddNext_Input, "zzzzzzzzzzzzzzzz");
		click(add, R.id.AddNext_NextBtn);
		waitUntil(() -> dialogText().contains("unknown bind code"));
		// With Tom offline, a valid code fails with the power-off toast.
		stub("stub/watch/online?imei=" + TOM_IMEI + "&online=false");
		type(add, R.id.AddNext_Input, TOM_CODE);
		click(add, R.id.AddNext_NextBtn);
		waitUntil(() -> add.getString(R.string.addDevicePowerOff).equals(ShadowToast.getTextOfLatestToast()));
		// another parent is Tom's admin already: this phone follows Tom
		stub("stub/watch/online?imei=" + TOM_IMEI + "&online=true");
		stub("stub/member/add?mobile=13800000001&password=" + PASSWORD);
		// A second member binds Tom first and becomes his admin, so this phone binds as a
		// follower.
		call(bearer("13800000001"), "holder/bind2.json", "bindCode", TOM_CODE);
		// The input still holds TOM_CODE, so pressing the button again retries it.
		click(add, R.id.AddNext_NextBtn);
		waitUntil(() -> dialogText().contains(add.getString(R.string.addSucceed)));
		// One second after the success dialog the screen closes and the home screen is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(add.isFinishing());
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		// The member now has two watches on the server.
		assertEquals(2, api("holder/v3/list").getAsJsonArray().size());
	}

	@Test
	public void bindByScanningQrCode() throws Exception {
		MainActivity main = login();
		click(main, R.id.act_abs_btn_right);
		AddCapsuleActivity addCapsule = next(AddCapsuleActivity.class);
		click(addCapsule, R.id.AddBtn_scan);
		CodeScanActivity scan = next(CodeScanActivity.class);
		// The camera preview is the first child of the frame; scan feeds frames to it directly.
		CameraPreview preview = (CameraPreview) ((FrameLayout) scan.findViewById(R.id.cameraPreview)).getChildAt(0);
		// A QR code without a bind code is decoded (true) but starts nothing.
		assertTrue(scan(preview, "http://example.com/welcome"));
		assertNull(nextIntent());
		// The code is sent in upper case inside a CODE parameter; the input below shows it in
		// lower case.
		assertTrue(scan(preview, "http://example.com/bind?CODE=" + TOM_CODE.toUpperCase()));
		assertTrue(scan.isFinishing());
		// a 16-character code is bound at once: the first member of Tom becomes its admin
		AddNextActivity add = next(AddNextActivity.class);
		assertEquals(TOM_CODE, text(add, R.id.AddNext_Input));
		waitUntil(add::isFinishing);
		Intent profile = nextIntent();
		assertEquals(HolderBaseInfoActivity.class.getName(), profile.getComponent().getClassName());
		// flag 0 and a positive HolderId are what the profile screen receives after this first
		// binding.
		assertEquals(0, profile.getIntExtra("flag", -1));
		assertTrue(profile.getLongExtra("HolderId", 0) > 0);
	}

	@Test
	public void firstProfileAfterBindingAsksForIdentityCheck() throws Exception {
		// A third watch with its own bind code, a SIM number and flag=1.
		stub("stub/watch/add?imei=860000000000003&bindCode=c3c3c3c3c3c3c3c3&sim=13900000003&flag=1");
		AddNextActivity add = addNext();
		type(add, R.id.AddNext_Input, "c3c3c3c3c3c3c3c3");
		click(add, R.id.AddNext_NextBtn);
		waitUntil(add::isFinishing);
		HolderBaseInfoActivity info = next(HolderBaseInfoActivity.class);
		assertEquals(View.GONE, info.findViewById(R.id.act_abs_btn_left).getVisibility());
		// The SIM number is filled in and locked.
		assertEquals("13900000003", text(info, R.id.et_base_info_phone));
		assertFalse(info.findViewById(R.id.et_base_info_phone).isEnabled());
		// Saving without a name shows the name alert instead of sending.
		click(info, R.id.tv_base_info_save);
		assertEquals(View.VISIBLE, info.findViewById(R.id.alert_holder_info_name).getVisibility());
		type(info, R.id.et_base_info_nickname, "Max");
		click(info, R.id.iv_gender_boy);
		pickBirthday(info, "2017-03-09");
		// Wheel indexes are offsets: height index 70 is saved as 130 and weight index 15 as 25, as
		// the server record below shows.
		pick(info, R.id.tv_base_info_height, 70);
		pick(info, R.id.tv_base_info_weight, 15);
		click(info, R.id.tv_base_info_save);
		waitUntil(info::isFinishing);
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		// 200 ms after the home screen starts, the identity-check page opens with type=6 in its
		// address.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent web = nextIntent();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("web_url").contains("type=6"));
		// Index 1 of the list is the new watch, after the seeded one.
		JsonObject max = api("holder/v3/list").getAsJsonArray().get(1).getAsJsonObject();
		assertEquals("Max|male|2017-03-09|130|25", max.get("name").getAsString() + "|" + max.get("gender").getAsString() + "|"
				+ max.get("birthday").getAsString() + "|" + max.get("height").getAsString() + "|" + max.get("weight").getAsString());
	}

	@Test
	public void editChildProfile() throws Exception {
		MainActivity main = login();
		HolderBaseInfoActivity info = profile(main);
		// 120cm shows once the profile has loaded from the server.
		waitUntil(() -> "120cm".equals(text(info, R.id.tv_base_info_height)));
		assertEquals("Lily", text(info, R.id.et_base_info_nickname));
		assertEquals("2016-05-01", text(info, R.id.tv_base_info_birthday));
		assertFalse(info.findViewById(R.id.et_base_info_phone).isEnabled());
		// nothing changed: nothing is sent
		click(info, R.id.tv_base_info_save);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Now plus 86,400,000 ms (24 h) gives tomorrow's date in the default time zone; that
		// birthday is refused and the old one kept.
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + 86400000L);
		pickBirthday(info, tomorrow);
		assertEquals(info.getString(R.string.infoBirthdayAfterToday), ShadowToast.getTextOfLatestToast());
		assertEquals("2016-05-01", text(info, R.id.tv_base_info_birthday));
		type(info, R.id.et_base_info_nickname, "Lily Rose");
		click(info, R.id.iv_gender_boy);
		// Height index 65 becomes 125 cm, the same offset of 60 as in the first-profile test.
		pick(info, R.id.tv_base_info_height, 65);
		// photo: from the album, then the cropper's answer
		click(info, R.id.iv_base_info_choose_pic);
		// Item 1 of the picture menu is the album; its result is answered with a file Uri.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(info).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("album.png"))));
		Intent crop = nextIntent();
		assertEquals(CropperImageActivity.class.getName(), crop.getComponent().getClassName());
		// The cropper answers with its own result code and the cropped file's path.
		shadowOf(info).receiveResult(crop, CropperImageActivity.RESULT_CODE_IMG_URI,
				new Intent().putExtra(CropperImageActivity.IMAGE_PATH, png("cropped.png").getPath()));
		click(info, R.id.tv_base_info_save);
		waitUntil(info::isFinishing);
		// Index 0 on the server is Lily, now with the new name, gender and height and an uploaded
		// PNG avatar.
		JsonObject lily = api("holder/v3/list").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("Lily Rose|male|125", lily.get("name").getAsString() + "|" + lily.get("gender").getAsString() + "|"
				+ lily.get("height").getAsString());
		assertTrue(lily.get("avatar").getAsString().endsWith(".png"));
		assertEquals("Lily Rose", DBAdapter.getHolders(info).get(0).getName());
		// The home title follows the new name.
		waitUntil(() -> "Lily Rose".equals(title(main)));
		// saving without the server fails
		HolderBaseInfoActivity again = profile(main);
		// The second opening waits for 125cm, the height saved above.
		waitUntil(() -> "125cm".equals(text(again, R.id.tv_base_info_height)));
		pick(again, R.id.tv_base_info_weight, 30);
		// Saving while the server is down shows the failure dialog and keeps the screen open.
		server.stop();
		click(again, R.id.tv_base_info_save);
		waitUntil(() -> dialogText().contains(again.getString(R.string.infoSubmitFailed)));
		assertFalse(again.isFinishing());
	}

	@Test
	public void profileThatCannotLoadClosesItsSpinner() throws Exception {
		MainActivity main = login();
		server.stop();
		HolderBaseInfoActivity info = profile(main);
		// Matches a dialog that the profile screen showed and that is no longer showing, so its
		// spinner was closed after the failed load.
		waitUntil(() -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> ((ContextWrapper) d.getContext()).getBaseContext() == info && !d.isShowing()));
		// The name comes from the locally stored watch, although the server was down.
		assertEquals("Lily", text(info, R.id.et_base_info_nickname));
	}

	@Test
	public void leapDayBirthdayIsKept() throws Exception {
		HolderBaseInfoActivity info = profile(login());
		waitUntil(() -> "120cm".equals(text(info, R.id.tv_base_info_height)));
		// the wheels stand on a common year first, whatever year it is now
		pickBirthday(info, "2015-03-01", "2016-02-29");
		// opened again on the leap day and confirmed as it shows
		click(info, R.id.tv_base_info_birthday);
		// Confirming without turning the wheels has to keep 29 February as shown.
		ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
		assertEquals("2016-02-29", text(info, R.id.tv_base_info_birthday));
		click(info, R.id.tv_base_info_save);
		waitUntil(info::isFinishing);
		// the watch has no photo: the stored holder keeps none, for the default image
		assertEquals("", DBAdapter.getHolders(info).get(0).getAvatar());
		// The server stores the leap day as well.
		assertEquals("2016-02-29", api("holder/v3/list").getAsJsonArray().get(0).getAsJsonObject().get("birthday").getAsString());
	}

	@Test
	public void followerSeesProfileReadOnly() throws Exception {
		stub("stub/member/add?mobile=13800000001&password=" + PASSWORD);
		// Member 13800000001 binds Lily by code and logs in on this phone, so it follows a watch
		// that another member administers.
		call(bearer("13800000001"), "holder/bind2.json", "bindCode", LILY_CODE);
		HolderBaseInfoActivity info = profile(login("13800000001"));
		waitUntil(() -> "120cm".equals(text(info, R.id.tv_base_info_height)));
		assertEquals("Lily", text(info, R.id.et_base_info_nickname));
		// A follower gets no save button, no editable name, no photo picker and no gender choice.
		assertEquals(View.GONE, info.findViewById(R.id.tv_base_info_save).getVisibility());
		assertFalse(info.findViewById(R.id.et_base_info_nickname).isFocusable());
		assertEquals(View.GONE, info.findViewById(R.id.iv_base_info_choose_pic).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.boy_layout).getVisibility());
		// Tapping the height opens no wheel for a follower.
		click(info, R.id.tv_base_info_height);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- helpers

	/** Home → add (right button) → type a code. */
	private AddNextActivity addNext() throws Exception {
		MainActivity main = login();
		// Waits for the home screen to load the watch before using the title bar's add button.
		waitUntil(() -> "Lily".equals(title(main)));
		click(main, R.id.act_abs_btn_right);
		AddCapsuleActivity addCapsule = next(AddCapsuleActivity.class);
		click(addCapsule, R.id.AddBtn_input_imei);
		return next(AddNextActivity.class);
	}

	/** Home → settings of the chosen watch → its profile. */
	private HolderBaseInfoActivity profile(MainActivity main) throws Exception {
		// startsWith still matches after Lily is renamed Lily Rose.
		waitUntil(() -> title(main).startsWith("Lily"));
		// Cell 5 opens the settings of the chosen watch.
		cell(main, 5).performClick();
		SettingActivity setting = next(SettingActivity.class);
		click(setting, R.id.setting_layout_base_info);
		return next(HolderBaseInfoActivity.class);
	}

	/** Opens the height or weight wheel, turns it to the index and confirms. */
	private static void pick(Activity activity, int field, int index) {
		click(activity, field);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.wv_choose)).setCurrentItem(index);
		// The index is not the value: height index 70 is saved as 130.
		dialog.findViewById(R.id.setting_ok).performClick();
	}

	/**
	 * Sets each date in turn before confirming, so a later date starts from the wheels an earlier
	 * one left; only the last is confirmed.
	 */
	private static void pickBirthday(Activity activity, String... dates) {
		click(activity, R.id.tv_base_info_birthday);
		DateWindow window = (DateWindow) ShadowDialog.getLatestDialog();
		for (String date : dates) {
			window.setDate(date);
		}
		window.findViewById(R.id.okbtn).performClick();
	}

	/** Shows the camera preview a frame (NV21, luminance first) with a QR code of text. */
	private static boolean scan(CameraPreview preview, String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		// NV21 holds 240*240 luminance bytes plus half as many chroma bytes: 57,600 + 28,800 =
		// 86,400; the chroma bytes stay zero.
		byte[] yuv = new byte[240 * 240 * 3 / 2];
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				// Dark modules become luminance 0 and light ones 255; BitMatrix.get takes x before
				// y.
				yuv[y * 240 + x] = (byte) (m.get(x, y) ? 0 : 255);
			}
		}
		boolean found = preview.decode(yuv, 240, 240);
		// Runs what the decode posted, such as starting the next screen.
		shadowOf(Looper.getMainLooper()).idle();
		return found;
	}

	private static File png(String name) throws Exception {
		// An 8x8 PNG in the app cache; only a real image file is needed.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private void poll() {
		// Five minutes of looper time fires the home screen's periodic refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
	}

	private static View cell(MainActivity main, int i) {
		GridView grid = main.findViewById(R.id.gv_main_icon);
		// Uses the laid-out child rather than a fresh adapter view, so badges and clicks act on
		// what the screen shows; getChildAt gives null for a position not laid out.
		return grid.getChildAt(i).findViewById(R.id.menu_item_bg);
	}

	private static Marker marker(MainActivity main) {
		ViewGroup map = main.findViewById(R.id.rl_main_map);
		// The MapView sits two levels down in the map container.
		MapView view = (MapView) ((ViewGroup) map.getChildAt(0)).getChildAt(0);
		for (Overlay o : view.getMap().getOverlays()) {
			if (o instanceof Marker) {
				return (Marker) o;
			}
		}
		// No marker has been drawn yet.
		return null;
	}

	private static String title(Activity activity) {
		return text(activity, R.id.act_abs_tv_title);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent nextIntent() {
		// Pops the next started screen's intent, or null if none is pending; each call consumes
		// one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Logs a member in at the server (another parent's phone) and answers its Authorization header. */
	private static String bearer(String account) throws Exception {
		// Logs in with no Authorization header and puts "Bearer " in front of the access token.
		return "Bearer " + call(null, "oauth2/accessToken", "username", account, "password", "e14fcd72fc01736928c70c08a0328de5")
				.getAsJsonObject().get("access_token").getAsString();
	}

	/** POSTs to the server stand-in with the given Authorization (another parent's phone) and answers the envelope's object. */
	private static JsonElement call(String auth, String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// Only values are URL-encoded, and kv must hold key-value pairs, so an odd count fails
			// on kv[i + 1]; ("a", "1", "b", "x y") gives a=1&b=x+y.
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/" + path).openConnection();
		c.setDoOutput(true);
		if (auth != null) {
			c.setRequestProperty("Authorization", auth);
		}
		// With doOutput set, writing the body makes the request a POST.
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		JsonObject answer = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), "UTF-8")).getAsJsonObject();
		// Any code other than 1 fails the test, with the whole answer as the message.
		assertEquals(answer.toString(), "1", answer.get("code").getAsString());
		// The payload under object, or null when the answer has none.
		return answer.get("object");
	}
}
