/*
 * Drives the alarm, watch-settings, class-mode, family, watch-friend and sport screens from the
 * home grid. After ScreenTest.login it taps through the real activities, then checks the views
 * and, through the private api(path), the state stored on the StubServer. Extra members and
 * watches are added before login with seed(), whose arguments are requests in the server's seed
 * format; they run in the order given, so a member or watch must be added before any request that
 * binds it. open() finds a grid cell by its label, and next() starts the screen the app last asked
 * for, so each next() must follow the click that causes it. Screens built this way get a finished
 * child's result only through back().
 */
package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.InviteFamilyActivity;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.clock.ClockListActivity;
import com.brasavel.capsule.ui.clock.ClockRingActivity;
import com.brasavel.capsule.ui.clock.ClockSettingActivity;
import com.brasavel.capsule.ui.setting.HolderQRCodeActivity;
import com.brasavel.capsule.ui.setting.SettingActivity;
import com.brasavel.capsule.ui.setting.watch.AddAndSetMemberActivity;
import com.brasavel.capsule.ui.setting.watch.ClassModeActivity;
import com.brasavel.capsule.ui.setting.watch.FamilyManageActivity;
import com.brasavel.capsule.ui.setting.watch.HolderAddFriendActivity;
import com.brasavel.capsule.ui.setting.watch.WatchFriendActivity;
import com.brasavel.capsule.ui.sport.SportActivity;
import com.brasavel.capsule.ui.sport.SportShareActivity;
import com.brasavel.widget.wheel.WheelView;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Alarms, watch settings, class mode, family, watch friends and sport, from the home grid as the seed parent. */
public class WatchSettingsTest extends ScreenTest {
	/**
	 * Mobile number of the second member, who is the follower or contact in several tests.
	 */
	private static final String GRANDMA = "13800000001";
	/**
	 * Creates the second member with the same password as ScreenTest.PASSWORD, so that
	 * login(GRANDMA) works.
	 */
	private static final String ADD_GRANDMA = "{path:'stub/member/add',params:{mobile:'" + GRANDMA + "',password:'123456',nickName:'Grandma'}}";
	/** Grandma follows Lily with the bind code on the watch. */
	private static final String GRANDMA_FOLLOWS = "{path:'holder/bind2.json',as:'" + GRANDMA + "',params:{bindCode:'a1b2c3d4e5f60001'}}";
	/** A new watch with a SIM to verify and no steps, of which Grandma is the admin. */
	private static final String ANN = "{path:'stub/watch/add',params:{imei:'860000000000003',name:'Ann',flag:'1'}}";
	/**
	 * Binds the new watch by its IMEI as the bind code; ADD_GRANDMA and ANN must run before it.
	 */
	private static final String GRANDMA_BINDS_ANN = "{path:'holder/bind2.json',as:'" + GRANDMA + "',params:{bindCode:'860000000000003'}}";

	// ---- alarms

	@Test
	public void alarmListShowsTheWatchAlarms() throws Exception {
		// The seed watch has one alarm, with the time, name and weekday text checked below.
		ListView rows = alarms(login()).findViewById(R.id.clock_list);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		View row = row(rows, 0);
		assertEquals("07:00", text(row, R.id.clock_list_tv_time));
		assertEquals("Wake up", text(row, R.id.clock_list_tv_detail));
		assertEquals("Mon Tue Wed Thu Fri", text(row, R.id.clock_list_exp));
		assertTrue(((CheckBox) row.findViewById(R.id.clock_list_item_switch)).isChecked());
	}

	@Test
	public void alarmListOfAFollowerIsReadOnlyAndShowsNetworkFailure() throws Exception {
		// The second member follows the seed watch and is not its admin.
		seed(ADD_GRANDMA, GRANDMA_FOLLOWS);
		MainActivity main = login(GRANDMA);
		ClockListActivity list = alarms(main);
		ListView rows = list.findViewById(R.id.clock_list);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		// A follower gets no add button and no on/off switch, and tapping a row starts nothing.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.act_abs_btn_right).getVisibility());
		assertEquals(View.GONE, row(rows, 0).findViewById(R.id.clock_list_item_switch).getVisibility());
		rows.performItemClick(row(rows, 0), 0, 0);
		assertNull(shadowOf(list).getNextStartedActivity());
		// Stops the server before opening the list again, so its load fails and shows the network
		// error dialog.
		server.stop();
		alarms(main);
		waitUntil(() -> dialogText().contains(main.getString(R.string.unknownNetworkError)));
	}

	@Test
	public void addAlarmWithTimeNameAndDays() throws Exception {
		MainActivity main = login();
		ClockListActivity list = alarms(main);
		ListView rows = list.findViewById(R.id.clock_list);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		// The right title button opens the alarm editor for a new alarm.
		click(list, R.id.act_abs_btn_right);
		ClockSettingActivity set = next(ClockSettingActivity.class);
		((WheelView) set.findViewById(R.id.clock_set_wheel_hour)).setCurrentItem(18);
		((WheelView) set.findViewById(R.id.clock_set_wheel_minute)).setCurrentItem(30, true);
		// The minute wheel was moved with animation, so the looper runs a second ahead to let the
		// scroll settle before saving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		rename(set, "Swim");
		// Ticks only Sunday (0) and Saturday (6), whatever day the test runs on.
		days(set, 0, 6);
		assertEquals("Sun Sat", text(set, R.id.clock_setting_repeat_tv));
		click(set, R.id.act_abs_btn_right);
		// Delivers the editor's result to the list, which then reloads and shows the second alarm.
		back(list, set);
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		assertEquals("Swim", text(row(rows, 1), R.id.clock_list_tv_detail));
		// The server stores the days as seven digits starting with Sunday: days 0 and 6 give
		// 1000001, and hour item 18 with minute item 30 gives 18:30.
		assertTrue(api("holderAlarm/list?holderId=" + lily(main)).matches(
				".*\"alarmName\":\"Swim\",\"alarmTimeStr\":\"18:30\",\"repeatExpression\":\"1000001\",\"repeatFlag\":1,\"ringType\":0,\"status\":true.*"));
	}

	@Test
	public void alarmNeedsANameAndADay() throws Exception {
		ClockListActivity list = alarms(login());
		click(list, R.id.act_abs_btn_right);
		ClockSettingActivity set = next(ClockSettingActivity.class);
		// An empty name must be refused with the no-tag toast before anything else is checked.
		rename(set, "");
		click(set, R.id.act_abs_btn_right);
		assertEquals(set.getString(R.string.alarmNoTag), ShadowToast.getTextOfLatestToast());
		rename(set, "Nap");
		// With no day given, days() unticks today, so saving is refused with the repeat toast and
		// the editor stays open.
		days(set);
		click(set, R.id.act_abs_btn_right);
		assertEquals(set.getString(R.string.alarmSetRepeat), ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
	}

	@Test
	public void editAlarmTime() throws Exception {
		MainActivity main = login();
		ClockListActivity list = alarms(main);
		// editFirstAlarm waits for the single seed alarm and opens it in the editor.
		ClockSettingActivity set = editFirstAlarm(list);
		assertEquals("Wake up", text(set, R.id.clock_setting_name_tv));
		assertEquals("Chime", text(set, R.id.clock_setting_ring_tv));
		((WheelView) set.findViewById(R.id.clock_set_wheel_hour)).setCurrentItem(6);
		// Hour item 6 gives 06:00; the stored days stay 0111110, Monday to Friday counted from
		// Sunday.
		click(set, R.id.act_abs_btn_right);
		back(list, set);
		ListView rows = list.findViewById(R.id.clock_list);
		waitUntil(() -> "06:00".equals(text(row(rows, 0), R.id.clock_list_tv_time)));
		assertTrue(api("holderAlarm/list?holderId=" + lily(main)).contains("\"alarmTimeStr\":\"06:00\",\"repeatExpression\":\"0111110\""));
	}

	@Test
	public void deleteAlarmByLongPress() throws Exception {
		MainActivity main = login();
		ListView rows = alarms(main).findViewById(R.id.clock_list);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		// The long-click listener is called directly, then the right button of the confirm dialog
		// deletes the alarm.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
		waitUntil(() -> rows.getAdapter().getCount() == 0);
		assertEquals("[]", api("holderAlarm/list?holderId=" + lily(main)));
	}

	@Test
	public void switchAlarmOff() throws Exception {
		MainActivity main = login();
		ListView rows = alarms(main).findViewById(R.id.clock_list);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		// Clicking the switch turns the alarm off on the server; the list view itself is not
		// checked.
		row(rows, 0).findViewById(R.id.clock_list_item_switch).performClick();
		waitUntil(() -> api("holderAlarm/list?holderId=" + lily(main)).contains("\"status\":false"));
	}

	@Test
	public void chooseAndPreviewTheRing() throws Exception {
		MainActivity main = login();
		ClockListActivity list = alarms(main);
		ClockSettingActivity set = editFirstAlarm(list);
		click(set, R.id.clock_setting_ring_rl);
		ClockRingActivity ring = next(ClockRingActivity.class);
		ListView rings = ring.findViewById(R.id.clock_ring_list);
		// Row 1 is ticked because the alarm's current ring, Chime, is in that row.
		assertEquals(View.VISIBLE, row(rings, 1).findViewById(R.id.ring_type_choose_icon).getVisibility());
		rings.performItemClick(row(rings, 2), 2, 2);
		// Reads the activity's private soundPool field to check that tapping row 2 played its
		// sound.
		SoundPool pool = ReflectionHelpers.getField(ring, "soundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.alarm_02));
		assertEquals(View.GONE, row(rings, 1).findViewById(R.id.ring_type_choose_icon).getVisibility());
		// The left title button returns, and back() hands the chosen ring to the editor.
		click(ring, R.id.act_abs_btn_left);
		back(set, ring);
		assertEquals("Bell", text(set, R.id.clock_setting_ring_tv));
		click(set, R.id.act_abs_btn_right);
		back(list, set);
		// The ring is stored as the index of the row tapped, 2.
		waitUntil(() -> api("holderAlarm/list?holderId=" + lily(main)).contains("\"ringType\":2"));
	}

	// ---- settings

	@Test
	public void settingsOverview() throws Exception {
		SettingActivity set = open(login(), R.string.settingForSetting, SettingActivity.class);
		// The class-mode text is filled by an asynchronous load, so the test waits until it is not
		// empty.
		waitUntil(() -> text(set, R.id.tv_class_mode).length() > 0);
		assertEquals(set.getString(R.string.settingNotActivated), text(set, R.id.tv_class_mode));
		assertEquals(set.getResources().getStringArray(R.array.locate_mode)[0], text(set, R.id.tv_location_time_content));
		// The settings screen writes 300000 under location_frequency in the app's shared
		// preferences, next to the first locate_mode label.
		assertEquals(300000, App.getSharedPrefs(set).getLong("location_frequency", 0));
		assertEquals("Lily", text(set, R.id.tv_set_holder_name));
		assertEquals("80%", text(set, R.id.tv_power_state));
		assertTrue(text(set, R.id.tv_bind_time).startsWith(set.getString(R.string.settingPairDate)));
		assertEquals(set.getString(R.string.settingConfirmed), text(set, R.id.tv_identify_confirm_state));
		// The admin sees all five of these rows; a follower does not see the QR row.
		for (int id : new int[] {R.id.setting_layout_qr_code, R.id.setting_layout_class_mode, R.id.setting_layout_track_mode,
				R.id.setting_layout_identify_confirm, R.id.setting_layout_charge}) {
			assertEquals(View.VISIBLE, set.findViewById(id).getVisibility());
		}
	}

	@Test
	public void adminUnbindsTheWatch() throws Exception {
		SettingActivity set = open(login(), R.string.settingForSetting, SettingActivity.class);
		click(set, R.id.btn_remove_bind);
		// btn_add is the confirm button of the unbind dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_add).performClick();
		waitUntil(() -> set.isFinishing());
		next(MainActivity.class);
		// After unbinding, the member's watch list on the server is empty.
		assertEquals("[]", api("holder/v3/list"));
	}

	@Test
	public void followerStopsFollowing() throws Exception {
		seed(ADD_GRANDMA, GRANDMA_FOLLOWS);
		SettingActivity set = open(login(GRANDMA), R.string.settingForSetting, SettingActivity.class);
		assertEquals(set.getString(R.string.settingCancelFollow), text(set, R.id.btn_remove_bind));
		// A follower gets a cancel-follow button and no QR code row.
		assertEquals(View.GONE, set.findViewById(R.id.setting_layout_qr_code).getVisibility());
		click(set, R.id.btn_remove_bind);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_add).performClick();
		waitUntil(() -> set.isFinishing());
		assertEquals("[]", api("holder/v3/list"));
	}

	@Test
	public void identityConfirmationOpensThePage() throws Exception {
		// The new watch has a SIM still to verify and is administered by the second member, so its
		// identity is shown as not confirmed.
		seed(ADD_GRANDMA, ANN, GRANDMA_BINDS_ANN);
		SettingActivity set = open(login(GRANDMA), R.string.settingForSetting, SettingActivity.class);
		assertEquals(set.getString(R.string.settingNotConfirm), text(set, R.id.tv_identify_confirm_state));
		click(set, R.id.setting_layout_identify_confirm);
		waitUntil(() -> set.isFinishing());
		next(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// the home screen's own list reload may start a screen too; the page is among the started ones
		Intent page;
		// Takes started activities one at a time until a WebViewActivity appears or none are left.
		do {
			page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (page != null && !WebViewActivity.class.getName().equals(page.getComponent().getClassName()));
		assertNotNull(page);
		// The page must open with type=6 in its URL, and the server must still report the watch as
		// unconfirmed.
		assertTrue(page.getStringExtra("web_url").contains("type=6"));
		assertTrue(api("holder/v3/list").contains("\"realnameStatus\":0"));
	}

	@Test
	public void qrCodeCarriesTheBindCode() throws Exception {
		SettingActivity set = open(login(), R.string.settingForSetting, SettingActivity.class);
		click(set, R.id.setting_layout_qr_code);
		HolderQRCodeActivity qr = next(HolderQRCodeActivity.class);
		assertEquals(qr.getString(R.string.settingScanCode, "Lily"), text(qr, R.id.scan_code_title));
		assertEquals("a1b2c3d4e5f60001", text(qr, R.id.holder_bind_code));
		assertEquals("860000000000001", text(qr, R.id.holder_imei_code));
		// Reads the pixels of the shown QR image and decodes them with ZXing, to check that the
		// code really encodes the bind code.
		Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.holder_qr_code)).getDrawable()).getBitmap();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		assertEquals("a1b2c3d4e5f60001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
	}

	@Test
	public void classModeHoursAndDays() throws Exception {
		MainActivity main = login();
		SettingActivity set = open(main, R.string.settingForSetting, SettingActivity.class);
		waitUntil(() -> text(set, R.id.tv_class_mode).length() > 0);
		click(set, R.id.setting_layout_class_mode);
		ClassModeActivity mode = next(ClassModeActivity.class);
		click(mode, R.id.cb_class_mode_open);
		assertEquals(View.VISIBLE, mode.findViewById(R.id.ll_class_open_content).getVisibility());
		// The wheels count half-hour slots from 00:00: slots 16 and 23 give 08:00-11:30, and slots
		// 4 and 10 give 02:00-05:00.
		range(mode, R.id.tv_class_am_time_choose, 16, 23);
		range(mode, R.id.tv_class_pm_time_choose, 4, 10);
		// Looks up cb_week1 to cb_week5 by name and ticks Monday to Friday, stored as 0111110.
		for (int i = 1; i <= 5; i++) {
			click(mode, mode.getResources().getIdentifier("cb_week" + i, "id", mode.getPackageName()));
		}
		click(mode, R.id.act_abs_btn_right);
		waitUntil(() -> mode.isFinishing());
		assertEquals("{\"status\":true,\"amSec\":\"08:00-11:30\",\"pmSec\":\"02:00-05:00\",\"repeatExpression\":\"0111110\"}",
				api("holderSchedule/getClassTime?holderId=" + lily(main)));
		// Opens settings again and waits until the reload reports class mode as activated.
		SettingActivity again = open(main, R.string.settingForSetting, SettingActivity.class);
		waitUntil(() -> text(again, R.id.tv_class_mode).equals(set.getString(R.string.settingActivated)));
		click(again, R.id.setting_layout_class_mode);
		ClassModeActivity off = next(ClassModeActivity.class);
		// The stored afternoon range 02:00-05:00 is shown as 14:00-17:00 when the screen is opened
		// again.
		assertEquals("14:00-17:00", text(off, R.id.tv_class_pm_time_choose));
		assertTrue(((CheckBox) off.findViewById(R.id.cb_week5)).isChecked());
		// Turning the mode off and saving stores status false and keeps the hours that were saved
		// before.
		click(off, R.id.cb_class_mode_open);
		click(off, R.id.act_abs_btn_right);
		waitUntil(() -> off.isFinishing());
		assertTrue(api("holderSchedule/getClassTime?holderId=" + lily(main)).startsWith("{\"status\":false,\"amSec\":\"08:00-11:30\""));
	}

	@Test
	public void classModeNeedsADayAndReportsFailure() throws Exception {
		SettingActivity set = open(login(), R.string.settingForSetting, SettingActivity.class);
		waitUntil(() -> text(set, R.id.tv_class_mode).length() > 0);
		click(set, R.id.setting_layout_class_mode);
		ClassModeActivity mode = next(ClassModeActivity.class);
		click(mode, R.id.cb_class_mode_open);
		// Saving with the mode on and no day ticked is refused with a toast.
		click(mode, R.id.act_abs_btn_right);
		assertEquals(mode.getString(R.string.setRepeatDay), ShadowToast.getTextOfLatestToast());
		click(mode, R.id.cb_week1);
		// With a day ticked, the only reason left for failure is the stopped server, so the error
		// dialog must show and the screen must stay open.
		server.stop();
		click(mode, R.id.act_abs_btn_right);
		waitUntil(() -> dialogText().contains(mode.getString(R.string.unknownNetworkError)));
		assertFalse(mode.isFinishing());
	}

	// ---- family

	@Test
	public void familyListShowsAdminAndFollower() throws Exception {
		seed(ADD_GRANDMA, GRANDMA_FOLLOWS);
		ListView rows = family(login()).findViewById(R.id.follow_member_list);
		// Two rows: the admin first, with the admin mark, then the follower without it.
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		assertEquals("Parent", text(row(rows, 0), R.id.item_name));
		assertEquals(MOBILE, text(row(rows, 0), R.id.item_phone));
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.iv_admin_bg).getVisibility());
		assertEquals("Grandma", text(row(rows, 1), R.id.item_name));
		assertEquals(View.GONE, row(rows, 1).findViewById(R.id.iv_admin_bg).getVisibility());
	}

	@Test
	public void inviteBySmsWithAFollowCode() throws Exception {
		seed(ADD_GRANDMA);
		MainActivity main = login();
		FamilyManageActivity family = family(main);
		click(family, R.id.act_abs_btn_right);
		InviteFamilyActivity invite = next(InviteFamilyActivity.class);
		click(invite, R.id.invite_family_by_message);
		// The SMS intent is started after a request returns, so the test waits for it before
		// taking it.
		waitUntil(() -> shadowOf(invite).peekNextStartedActivity() != null);
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// Captures the follow code as the word characters between the fixed text and the space
		// after it.
		Matcher code = Pattern.compile("Parent invites you to follow Lily\\. Follow code: (\\w+) ").matcher(sms.getStringExtra("sms_body"));
		assertTrue(code.find());
		// Binding with the captured code as the second member must put that member into the
		// watch's family numbers.
		seed("{path:'holder/bind2.json',as:'" + GRANDMA + "',params:{bindCode:'" + code.group(1) + "'}}");
		assertTrue(api("familyNumber/v2/list?holderId=" + lily(main)).contains("\"name\":\"Grandma\",\"mobile\":\"" + GRANDMA + "\""));
	}

	@Test
	public void addFamilyContact() throws Exception {
		seed(ADD_GRANDMA);
		MainActivity main = login();
		AddAndSetMemberActivity add = addContact(main);
		// The right title button is hidden on the add-contact screen.
		assertEquals(View.INVISIBLE, add.findViewById(R.id.act_abs_btn_right).getVisibility());
		type(add, R.id.et_family_name, "Grandma");
		type(add, R.id.et_family_phone_number, GRANDMA);
		click(add, R.id.tv_family_manage_save);
		waitUntil(() -> add.isFinishing());
		assertEquals(add.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		// Fields the screen does not ask for are stored as empty strings, with origin 0.
		assertTrue(api("familyNumber/v2/list?holderId=" + lily(main)).contains("\"name\":\"Grandma\",\"mobile\":\"" + GRANDMA + "\",\"email\":\"\",\"photoUrl\":\"\",\"origin\":0"));
	}

	@Test
	public void addFamilyContactChecks() throws Exception {
		AddAndSetMemberActivity add = addContact(login());
		// Each click checks one rule in turn: a missing name, then a bad number, then a number
		// with no account, then a number already on the list.
		click(add, R.id.tv_family_manage_save);
		assertEquals(add.getString(R.string.familyNoNickName), text(add, R.id.alert_family_member_name));
		type(add, R.id.et_family_name, "Uncle");
		click(add, R.id.tv_family_manage_save);
		assertEquals(add.getString(R.string.signWrongNo), text(add, R.id.alert_family_member_phone));
		type(add, R.id.et_family_phone_number, "13899999999");
		click(add, R.id.tv_family_manage_save);
		// The unregistered number is refused by the server, so the toast comes asynchronously and
		// must be waited for.
		waitUntil(() -> add.getString(R.string.userNotRegister).equals(ShadowToast.getTextOfLatestToast()));
		type(add, R.id.et_family_phone_number, MOBILE);
		click(add, R.id.tv_family_manage_save);
		waitUntil(() -> add.getString(R.string.userAlreadyAdd).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
	}

	@Test
	public void editFamilyContact() throws Exception {
		// withContact has already added the second member as a contact before login.
		MainActivity main = withContact();
		AddAndSetMemberActivity edit = editContact(main);
		assertEquals(edit.getString(R.string.invitePhoneNum), text(edit, R.id.act_abs_tv_title));
		assertEquals("Grandma", text(edit, R.id.et_family_name));
		type(edit, R.id.et_family_name, "Granny");
		click(edit, R.id.tv_family_manage_save);
		waitUntil(() -> edit.isFinishing());
		assertTrue(api("familyNumber/v2/list?holderId=" + lily(main)).contains("\"name\":\"Granny\""));
	}

	@Test
	public void deleteFamilyContact() throws Exception {
		MainActivity main = withContact();
		AddAndSetMemberActivity edit = editContact(main);
		// On the edit screen the right title button deletes, after confirmation with the dialog's
		// right button.
		click(edit, R.id.act_abs_btn_right);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
		waitUntil(() -> dialogText().contains(edit.getString(R.string.deleteSuccess)));
		// The screen closes only after the success dialog, so the looper runs a second ahead
		// before the finishing check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(edit.isFinishing());
		assertFalse(api("familyNumber/v2/list?holderId=" + lily(main)).contains("Grandma"));
	}

	// ---- watch friends

	@Test
	public void watchFriendList() throws Exception {
		ListView rows = friends(login()).findViewById(R.id.follow_member_list);
		// The seed watch has exactly one friend.
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		assertEquals("Amy", text(row(rows, 0), R.id.watch_friend_name));
	}

	@Test
	public void renameWatchFriend() throws Exception {
		MainActivity main = login();
		ListView rows = friends(main).findViewById(R.id.follow_member_list);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		rows.performItemClick(row(rows, 0), 0, 0);
		HolderAddFriendActivity edit = next(HolderAddFriendActivity.class);
		assertEquals(edit.getString(R.string.female), text(edit, R.id.holder_friend_gender_tv));
		// An empty name must show the inline error and send nothing.
		type(edit, R.id.holder_friend_modify_name, "");
		click(edit, R.id.holder_friend_modify_save);
		assertEquals(edit.getString(R.string.signInput), text(edit, R.id.alert_holder_add_name));
		type(edit, R.id.holder_friend_modify_name, "Amy Lee");
		click(edit, R.id.holder_friend_modify_save);
		waitUntil(() -> dialogText().contains(edit.getString(R.string.updateSuccess)));
		assertTrue(api("im/friend/list?holderId=" + lily(main)).contains("\"nick\":\"Amy Lee\""));
	}

	@Test
	public void deleteWatchFriendByLongPress() throws Exception {
		MainActivity main = login();
		ListView rows = friends(main).findViewById(R.id.follow_member_list);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		// Long-pressing the only friend and confirming deletes it on the server too.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
		waitUntil(() -> rows.getAdapter().getCount() == 0);
		assertEquals("[]", api("im/friend/list?holderId=" + lily(main)));
	}

	@Test
	public void deleteTheFriendLongPressedLast() throws Exception {
		// Adds a second friend to the seed watch, so that there are two rows.
		seed("{path:'stub/watch/friend',params:{imei:'860000000000001',friendId:'860000000000010',nick:'Ben'}}");
		MainActivity main = login();
		ListView rows = friends(main).findViewById(R.id.follow_member_list);
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		// The first long press is cancelled with the left button, so only the second long press
		// may be acted on.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_left).performClick();
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 1), 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		assertEquals("Amy", text(row(rows, 0), R.id.watch_friend_name));
		String left = api("im/friend/list?holderId=" + lily(main));
		// The row long-pressed last is the one deleted; the first remains.
		assertTrue(left, left.contains("\"nick\":\"Amy\"") && !left.contains("Ben"));
	}

	// ---- sport

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar is drawn to pixels
	public void sportShowsTheDayOfTheWatch() throws Exception {
		SportActivity sport = open(login(), R.string.sportSport, SportActivity.class);
		// The step text only has to start with 4200; the rows below are built from the same day's
		// data.
		waitUntil(() -> text(sport, R.id.sport_step_today_count).startsWith("4200"));
		assertEquals(sport.getResources().getStringArray(R.array.sport_level)[2], text(sport, R.id.sport_level));
		assertEquals("10000 steps", text(sport, R.id.sport_step_total_count));
		assertEquals("2520 m", text(sport, R.id.sport_step_meters));
		assertEquals("168 kcal", text(sport, R.id.sport_calorie));
		// the bar draws the day's 42% filled, however often it is measured
		shadowOf(Looper.getMainLooper()).idle();
		View bar = sport.findViewById(R.id.sport_progress);
		Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		// A fifth of the width is inside the 42% fill, so that pixel must have the solid progress
		// colour.
		assertEquals(sport.getColor(R.color.progress_solid), drawn.getPixel(bar.getWidth() / 5, bar.getHeight() / 2));
	}

	@Test
	public void sportWithoutStepsShowsZeros() throws Exception {
		// The new watch has no steps, so every figure is 0 and the level is the first entry of the
		// list.
		seed(ADD_GRANDMA, ANN, GRANDMA_BINDS_ANN);
		SportActivity sport = open(login(GRANDMA), R.string.sportSport, SportActivity.class);
		// The calorie text is the last one to be set, so the test waits on it.
		waitUntil(() -> text(sport, R.id.sport_calorie).equals("0"));
		assertEquals(sport.getResources().getStringArray(R.array.sport_level)[0], text(sport, R.id.sport_level));
		assertEquals("0", text(sport, R.id.sport_step_today_count));
		assertEquals("0", text(sport, R.id.sport_step_meters));
	}

	@Test
	public void sportShareOpensTheShareScreen() throws Exception {
		SportActivity sport = open(login(), R.string.sportSport, SportActivity.class);
		click(sport, R.id.sport_share_btn);
		next(SportShareActivity.class);
	}

	// ---- helpers

	/** Taps the home grid cell with this label and opens the screen that it starts. */
	private <T extends Activity> T open(MainActivity main, int label, Class<T> type) {
		// Every cell is built fresh through the adapter, and every cell whose label matches is
		// clicked; if none matches, next fails with no screen started.
		GridView grid = main.findViewById(R.id.gv_main_icon);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (main.getString(label).equals(text(cell, R.id.tv_main_item))) {
				cell.findViewById(R.id.menu_item_bg).performClick();
			}
		}
		// Needs the cell's click to have started the screen; otherwise next fails.
		return next(type);
	}

	private ClockListActivity alarms(MainActivity main) {
		// The grid cell labelled with the alarm string opens the alarm list.
		return open(main, R.string.alarmForAlarm, ClockListActivity.class);
	}

	/**
	 * Expects exactly one alarm and opens it in the editor.
	 */
	private ClockSettingActivity editFirstAlarm(ClockListActivity list) throws Exception {
		ListView rows = list.findViewById(R.id.clock_list);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		rows.performItemClick(row(rows, 0), 0, 0);
		return next(ClockSettingActivity.class);
	}

	private static void rename(ClockSettingActivity set, String name) {
		// Opens the name dialog, sets the text and confirms with its right button.
		click(set, R.id.clock_setting_name_rl);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.dialog_modify_name_et)).setText(name);
		dialog.findViewById(R.id.dialog_modify_btn_right).performClick();
	}

	/** Ticks exactly these days (0 = Sunday) in the repeat dialog, which starts with today ticked. */
	private static void days(ClockSettingActivity set, int... days) {
		click(set, R.id.clock_setting_repeat_rl);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.dialog_week_list);
		// Sunday gives 0 here, matching the order of the dialog's rows.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		for (int i = 0; i < 7; i++) {
			boolean wanted = false;
			for (int d : days) {
				wanted |= d == i;
			}
			// Clicks a row only when its wanted state differs from its starting state, where only
			// today is ticked. On a Wednesday (3), days(0, 6) clicks rows 0, 3 and 6, and days()
			// clicks only row 3.
			if (wanted != (i == today)) {
				list.performItemClick(null, i, i);
			}
		}
		dialog.findViewById(R.id.dialog_week_btn_right).performClick();
	}

	/** Picks the slots start..end in the time range dialog that the text view opens. */
	private static void range(Activity screen, int view, int start, int end) {
		// Sets both wheels of the time-range dialog that the view opens, then confirms.
		click(screen, view);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.start_time)).setCurrentItem(start);
		((WheelView) dialog.findViewById(R.id.end_time)).setCurrentItem(end);
		dialog.findViewById(R.id.btn_confirm).performClick();
	}

	private FamilyManageActivity family(MainActivity main) {
		// Family members are reached through the settings screen.
		SettingActivity set = open(main, R.string.settingForSetting, SettingActivity.class);
		click(set, R.id.setting_layout_family_member);
		return next(FamilyManageActivity.class);
	}

	private AddAndSetMemberActivity addContact(MainActivity main) {
		// The right title button of the family screen opens the invite screen, and its contact
		// option opens the add form.
		click(family(main), R.id.act_abs_btn_right);
		InviteFamilyActivity invite = next(InviteFamilyActivity.class);
		click(invite, R.id.invite_family_by_contact);
		return next(AddAndSetMemberActivity.class);
	}

	/** Logs in with Grandma's number added to Lily's family list as a contact. */
	private MainActivity withContact() throws Exception {
		// Adds the contact to the seed watch, whose IMEI is given, as the seed member, before that
		// member logs in.
		seed(ADD_GRANDMA, "{path:'familyNumber/v2/add',as:'" + MOBILE + "',holder:'860000000000001',params:{name:'Grandma',mobile:'"
				+ GRANDMA + "'}}");
		return login();
	}

	private AddAndSetMemberActivity editContact(MainActivity main) throws Exception {
		ListView rows = family(main).findViewById(R.id.follow_member_list);
		// The contact is the second of the two rows; the first is the admin.
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		rows.performItemClick(row(rows, 1), 1, 1);
		return next(AddAndSetMemberActivity.class);
	}

	private WatchFriendActivity friends(MainActivity main) {
		SettingActivity set = open(main, R.string.settingForSetting, SettingActivity.class);
		click(set, R.id.setting_layout_friend);
		return next(WatchFriendActivity.class);
	}

	/** Hands the result that child finished with to the screen that started it. */
	private static void back(Activity parent, Activity child) {
		// Fails unless the child finished before its result is handed over.
		assertTrue(child.isFinishing());
		// Passes the child's own intent and its result code and data, as the framework would on
		// return.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static long lily(Activity screen) {
		// Id of the watch that the app currently holds as selected.
		return App.getHolder(screen).getHolderId();
	}

	/** Runs requests through the server stand-in as its seed file would. */
	private void seed(String... requests) throws Exception {
		// load reads the temporary file before it returns, since the file is deleted right after.
		Path file = Files.createTempFile("seed", ".json");
		// Wraps the given requests in the requests array of the seed file format, in the same
		// order.
		Files.writeString(file, "{requests:[" + String.join(",", requests) + "]}");
		server.load(file.toString());
		Files.delete(file);
	}

	/** The object of the app's API answer to a GET with the logged-in token, as JSON text. */
	private static String api(String path) throws Exception {
		// One-argument calls use this method, not ScreenTest's varargs api; it does not check the
		// answer's code, and it returns the object as compact JSON text for string matching.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/" + path).openConnection();
		// Reads App.Authorization directly, so a member must be logged in for the call to pass as
		// that member.
		c.setRequestProperty("Authorization", App.Authorization);
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("object").toString();
		}
	}

	private static View row(ListView list, int i) {
		// With no view to reuse, the adapter builds a new row from its current data, not the row
		// that is on screen.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
