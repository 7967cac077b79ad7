package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.call.AgoraVideoActivity;
import com.brasavel.capsule.ui.call.CallActivity;
import com.brasavel.capsule.ui.call.MediaManager;
import com.brasavel.capsule.ui.charge.ChargeHistoryActivity;
import com.brasavel.capsule.ui.charge.ChargeOptionActivity;
import com.brasavel.capsule.ui.charge.ChargeQueryActivity;
import com.brasavel.capsule.ui.charge.ChargeResultActivity;
import com.brasavel.capsule.ui.map.MapActivity;
import com.brasavel.capsule.ui.setting.SettingActivity;
import com.brasavel.widget.ProgressHUD;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.agora.AgoraAPIOnlySignal;
import io.agora.AgoraAPIOnlySignal.Answer;
import server.Payments;

/** Phone call, video call and SIM recharge (J60-J64) against the server, Agora and payment stand-ins. */
public class CallChargeTest extends ScreenTest {

	/**
	 * The home screen from login(); later used as the Context for intents and string lookups.
	 */
	private MainActivity main;
	/**
	 * Kept as a String because the API calls take their parameters as strings; parsed back to a
	 * long for intent extras.
	 */
	private String holderId;
	/** How often the shared media channel was left while media listens. */
	private int mediaLeft;
	/**
	 * Only media event 4 is counted; all other events leave the count unchanged.
	 */
	private final MediaManager.MediaCallback media = (event, args) -> mediaLeft += event == 4 ? 1 : 0;

	@After
	public void watchAnswersAgain() {
		// peerAnswer is static, so a test that sets REFUSE or NONE would otherwise make later
		// tests' calls go unanswered.
		AgoraAPIOnlySignal.peerAnswer = Answer.ACCEPT;
		App.getMediaManager().unRegisterMediaListener(media);
	}

	/**
	 * Home cell 2 opens the call screen; its call button must start an ACTION_CALL intent whose
	 * tel: URI is the watch's SIM number.
	 */
	@Test
	public void homeCallPhonesTheWatchSim() throws Exception {
		home();
		CallActivity call = open(2, CallActivity.class);
		assertEquals("Lily", text(call, R.id.call_tv_name));
		assertEquals("13900000001", text(call, R.id.call_tv_sim));
		click(call, R.id.call_btn_call);
		// getNextStartedActivity removes the intent it returns, so each started activity is read
		// once.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13900000001", dial.getDataString());
	}

	/**
	 * Starts from home cell 0 (the map): the call shows the dialing text until answered, then the
	 * clock runs, a second first-frame must not disturb it, and hanging up saves exactly one
	 * record of at least a second before the screen closes.
	 */
	@Test
	public void videoCallFromMapIsAnsweredTimedAndRecorded() throws Exception {
		home();
		MapActivity map = open(0, MapActivity.class);
		click(map, R.id.iv_map_video_icon);
		AgoraVideoActivity video = next(AgoraVideoActivity.class);
		assertEquals("Lily", text(video, R.id.video_user_name));
		assertEquals(main.getString(R.string.callDialing), text(video, R.id.video_time));
		// signalling login, video/notifyJoinChannel, 3 s later the joins, the invitation and the watch's first frame
		ring(() -> video.findViewById(R.id.video_dial_dot).getVisibility() == View.GONE);
		waitUntil(() -> "00:01".equals(text(video, R.id.video_time)));
		// the watch's video restarts: its first frame is decoded once more
		App.getMediaManager().onFirstRemoteVideoDecoded(2, 640, 480, 0);
		click(video, R.id.video_end_call);
		Dialog hud = ShadowDialog.getLatestDialog();
		// The progress dialog must show while the call record is being saved.
		assertTrue(hud instanceof ProgressHUD && hud.isShowing());
		waitUntil(() -> api("callRecords/list", "holderId", holderId).getAsJsonArray().size() == 1);
		JsonObject record = api("callRecords/list", "holderId", holderId).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals(App.getUser(main).getId(), record.get("memberId").getAsLong());
		// The clock had reached 00:01, so the recorded end minus start must be at least 1000 ms.
		assertTrue(record.get("endTime").getAsLong() - record.get("startTime").getAsLong() >= 1000);
		ring(video::isFinishing);
		// The progress dialog must be gone once the screen has finished.
		assertFalse(hud.isShowing());
	}

	/**
	 * A hang-up reported by the watch must leave the media channel once, save the call record,
	 * close the screen and, after destroy, stop the clock's timer thread.
	 */
	@Test
	public void videoCallEndsWhenTheWatchHangsUp() throws Exception {
		home();
		ActivityController<AgoraVideoActivity> call = call();
		AgoraVideoActivity video = call.get();
		// Taken before the clock starts so that the one Timer thread new afterwards can be singled
		// out as the call clock; findFirst().get() throws if there is none.
		Set<Thread> timers = timers();
		ring(() -> "00:01".equals(text(video, R.id.video_time)));
		Thread clock = timers().stream().filter(t -> !timers.contains(t)).findFirst().get();
		App.getMediaManager().registerMediaListener(media);
		// the signalling SDK reports on its own thread that the watch left the channel
		Thread watch = new Thread(() -> App.getSignalManager().onChannelUserLeaved("860000000000001", 2));
		watch.start();
		// Joining makes sure the callback has returned before the test waits on its effects.
		watch.join();
		waitUntil(() -> mediaLeft == 1);
		waitUntil(() -> api("callRecords/list", "holderId", holderId).getAsJsonArray().size() == 1);
		ring(video::isFinishing);
		call.destroy();
		// Destroying the screen must cancel the clock's timer, which ends its thread.
		waitUntil(() -> !clock.isAlive());
	}

	/**
	 * A refused call must show the busy toast, close, drop its headset receiver and stop its
	 * dialing dots; an unanswered call must keep the media channel for 55 s and close at 60 s with
	 * no call record saved.
	 */
	@Test
	public void videoCallRefusedOrUnansweredEndsWithoutRecord() throws Exception {
		home();
		AgoraAPIOnlySignal.peerAnswer = Answer.REFUSE;
		ActivityController<AgoraVideoActivity> refused = call();
		ring(() -> main.getString(R.string.callBusy).equals(ShadowToast.getTextOfLatestToast()));
		ring(refused.get()::isFinishing);
		refused.destroy();
		shadowOf(RuntimeEnvironment.getApplication()).assertNoBroadcastListenersOfActionRegistered(refused.get(),
				Intent.ACTION_HEADSET_PLUG);
		String dots = text(refused.get(), R.id.video_dial_dot);
		// The dot text is read, 1 s passes, and it must be unchanged, showing the dot animation
		// stopped with the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(dots, text(refused.get(), R.id.video_dial_dot));

		AgoraAPIOnlySignal.peerAnswer = Answer.NONE;
		AgoraVideoActivity unanswered = call().get();
		// A local preview view attached means the unanswered call is up and dialing.
		ring(() -> ((ViewGroup) unanswered.findViewById(R.id.local_view)).getChildCount() > 0);
		assertFalse(unanswered.isFinishing());
		// the refused call's hang-up time passes: the new call keeps the media channel
		App.getMediaManager().registerMediaListener(media);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
		assertEquals(0, mediaLeft);
		assertFalse(unanswered.isFinishing());
		// 55 s plus these 5 s make the 60 s after which an unanswered call closes, still showing
		// the dialing text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(unanswered.isFinishing());
		assertEquals(main.getString(R.string.callDialing), text(unanswered, R.id.video_time));
		assertEquals(0, api("callRecords/list", "holderId", holderId).getAsJsonArray().size());
	}

	/**
	 * Holder 999 is not on this phone's account: the name stays empty and the call closes after 60
	 * s.
	 */
	@Test
	public void videoCallToWatchNotOnThePhoneRingsOut() throws Exception {
		home();
		// Signalling is logged in here directly, before the call screen is built.
		App.getSignalManager().login(MOBILE);
		Intent intent = new Intent(main, AgoraVideoActivity.class).putExtra("holderId", 999L);
		AgoraVideoActivity video = Robolectric.buildActivity(AgoraVideoActivity.class, intent).setup().get();
		assertEquals("", text(video, R.id.video_user_name));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(video.isFinishing());
	}

	/**
	 * The three failures run in this order because after server.stop() no API call can work; class
	 * mode is first switched off again so the offline case is reached.
	 */
	@Test
	public void videoCallToWatchInClassModeOfflineOrUnreachableEnds() throws Exception {
		home();
		// class mode all day, every day
		api("holderSchedule/setClassTime", "holderId", holderId, "amSec", "00:00-12:00", "pmSec", "00:00-12:00",
				"repeatExpression", "1111111", "status", "true");
		expectCallEnds(R.string.callInClassMode);
		api("holderSchedule/setClassTime", "holderId", holderId, "amSec", "00:00-12:00", "pmSec", "00:00-12:00",
				"repeatExpression", "1111111", "status", "false");
		api("stub/watch/online", "imei", "860000000000001", "online", "false");
		expectCallEnds(R.string.locationDeviceOffline);
		server.stop();
		expectCallEnds(R.string.callSendRequestFail);
	}

	/**
	 * One paid package order plus the seeded balance of 30 must show as a header row and one order
	 * row, and the recharge screen must be opened with that balance.
	 */
	@Test
	public void chargeHistoryShowsBalanceUsageAndOrders() throws Exception {
		home();
		// a package 1 (500 MB, 100 min) bought and paid for outside the app
		String tradeNo = api("app/api/mobileRecharge/createTrade", "holderId", holderId, "tariffType", "1", "payType", "0",
				"balance", "0.0", "rechargePrice", "120.0").getAsJsonObject().get("outTradeNo").getAsString();
		Payments.markPaid(server, tradeNo);
		SettingActivity setting = open(5, SettingActivity.class);
		click(setting, R.id.setting_layout_charge);
		ChargeHistoryActivity history = next(ChargeHistoryActivity.class);
		assertEquals("13900000001", text(history, R.id.charge_history_user_number));
		ListView list = history.findViewById(R.id.charge_history_order_list);
		// Two items: the header at index 0 with balance and usage, then the single order at index
		// 1.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("30.0" + main.getString(R.string.chargeRMBUnit), text(header, R.id.charge_history_account_balance));
		assertEquals("500.0" + main.getString(R.string.chargeGPRSUnit), text(header, R.id.charge_history_month_left_GPRS));
		assertEquals("100" + main.getString(R.string.chargeVoiceUnit), text(header, R.id.charge_history_month_left_voice));
		View order = list.getAdapter().getView(1, null, list);
		assertEquals("Package 1", text(order, R.id.charge_history_item_detail));
		assertEquals(main.getString(R.string.chargeOrderPaid), text(order, R.id.charge_history_item_state));
		click(history, R.id.charge_history_charge_btn);
		ChargeOptionActivity option = next(ChargeOptionActivity.class);
		assertEquals("Balance: 30.0 yuan", text(option, R.id.charge_balance));
	}

	/**
	 * The confirm button checks, in this order, the terms box, an amount, a pay type and then the
	 * balance; 720 cannot come from a balance of 30, so no order may exist afterwards.
	 */
	@Test
	public void rechargeAsksForTermsAmountAndPayType() throws Exception {
		home();
		ChargeOptionActivity option = option(30.0);
		click(option, R.id.charge_pay_confirm_btn);
		assertEquals(main.getString(R.string.chargeReadAssignmentTip), ShadowToast.getTextOfLatestToast());
		((CheckBox) option.findViewById(R.id.charge_option_check_box)).setChecked(true);
		click(option, R.id.charge_pay_confirm_btn);
		assertEquals(main.getString(R.string.chargeChoosePriceTip), ShadowToast.getTextOfLatestToast());
		click(option, R.id.charge_package_year2);
		// The total updates after the prices load, hence the wait; year 2 of the first package
		// gives 240.
		waitUntil(() -> "240.0 yuan".equals(text(option, R.id.charge_package_info_total_price)));
		click(option, R.id.charge_package3);
		// Package 3 with year 2 still selected gives 720.
		waitUntil(() -> "720.0 yuan".equals(text(option, R.id.charge_package_info_total_price)));
		click(option, R.id.charge_pay_confirm_btn);
		assertEquals(main.getString(R.string.chargeChoosePayType), ShadowToast.getTextOfLatestToast());
		click(option, R.id.charge_pay_by_account);
		click(option, R.id.charge_pay_confirm_btn);
		assertEquals(main.getString(R.string.chargeBalanceNotEnough), ShadowToast.getTextOfLatestToast());
		assertEquals(0, orders().size());
	}

	/**
	 * With 30 of balance toward 120, the Alipay order keeps balance 30.0 and charges 90.0 (120 -
	 * 30), unpaid, and opens the status query; switching to WeChat creates a new unpaid trade with
	 * pay type 1, opens no query screen and leaves the balance at 30.
	 */
	@Test
	public void rechargePackageWithBalanceByAlipayOrWechatStaysUnpaid() throws Exception {
		home();
		ChargeOptionActivity option = packageByBalanceAndAlipay(30.0);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(ChargeQueryActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		JsonObject alipay = orders().get(0).getAsJsonObject();
		assertEquals(ChargeOptionActivity.tradeNo, alipay.get("outTradeNo").getAsString());
		assertEquals("1 0 30.0 90.0 0", alipay.get("tariffType") + " " + alipay.get("payType") + " "
				+ alipay.get("balance") + " " + alipay.get("rechargePrice") + " " + alipay.get("tradeStatus"));

		click(option, R.id.charge_pay_by_wechat);
		click(option, R.id.charge_pay_confirm_btn);
		// tradeNo is static and is replaced when a new trade is made, while alipay still holds the
		// old number, so the wait ends once the WeChat trade exists.
		waitUntil(() -> !alipay.get("outTradeNo").getAsString().equals(ChargeOptionActivity.tradeNo));
		JsonObject wechat = orders().get(0).getAsJsonObject();
		assertEquals(ChargeOptionActivity.tradeNo, wechat.get("outTradeNo").getAsString());
		assertEquals("1 0", wechat.get("payType") + " " + wechat.get("tradeStatus"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(30.0, usage().get("balance").getAsDouble(), 0);
	}

	/**
	 * A top-up of 100 raises the balance to 130, so the 120 package comes wholly from it and is
	 * paid at once: 130 - 120 leaves 10.
	 */
	@Test
	public void rechargePackageFromBalanceIsPaidAtOnce() throws Exception {
		home();
		// a top-up of 100 paid outside the app raises the balance to 130
		Payments.markPaid(server, api("app/api/mobileRecharge/createTrade", "holderId", holderId, "tariffType", "0",
				"payType", "0", "balance", "0.0", "rechargePrice", "100.0").getAsJsonObject().get("outTradeNo").getAsString());
		packageByBalanceAndAlipay(130.0);
		assertEquals(main.getString(R.string.chargeSuccess), text(result(), R.id.charge_result_text));
		assertEquals(10.0, usage().get("balance").getAsDouble(), 0);
	}

	@Test
	public void paymentResultShowsUnpaidThenPaid() throws Exception {
		home();
		ChargeOptionActivity option = option(30.0);
		// the amount wheel appears once the amounts have loaded; its first amount is 20
		waitUntil(() -> {
			click(option, R.id.layout_charge_more_option);
			return ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.setting_ok) != null;
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_ok).performClick();
		assertEquals("Top up 20.0 yuan", text(option, R.id.charge_option_textView));
		click(option, R.id.charge_pay_by_alipay);
		((CheckBox) option.findViewById(R.id.charge_option_check_box)).setChecked(true);
		click(option, R.id.charge_pay_confirm_btn);
		// the payment answers unpaid: six status queries 3 s apart, then the failure
		ChargeResultActivity failed = result();
		assertEquals(main.getString(R.string.chargeNetworkError), text(failed, R.id.charge_result_text));
		assertEquals("20.0 yuan", text(failed, R.id.charge_result_detail));
		// A failed payment leaves the result screen's confirm button disabled.
		assertFalse(failed.findViewById(R.id.charge_result_confirm).isEnabled());

		String unpaid = ChargeOptionActivity.tradeNo;
		click(option, R.id.charge_pay_confirm_btn);
		// Waits for the new trade number so that markPaid hits the new order, not the unpaid one.
		waitUntil(() -> !unpaid.equals(ChargeOptionActivity.tradeNo));
		Payments.markPaid(server, ChargeOptionActivity.tradeNo);
		ChargeResultActivity paid = result();
		assertEquals(main.getString(R.string.chargeSuccess), text(paid, R.id.charge_result_text));
		assertFalse(text(paid, R.id.charge_result_time).isEmpty());
		click(paid, R.id.charge_result_confirm);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(option.isFinishing());
		// The seeded 30 plus the paid top-up of 20 gives 50.
		assertEquals(50.0, usage().get("balance").getAsDouble(), 0);
	}

	/**
	 * A status query screen that is finished and destroyed must start no result screen, even after
	 * far longer than its six queries 3 s apart (18 s).
	 */
	@Test
	public void leavingThePaymentQueryStopsItsQueries() throws Exception {
		home();
		packageByBalanceAndAlipay(30.0);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		ActivityController<ChargeQueryActivity> query = Robolectric.buildActivity(ChargeQueryActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		query.get().finish();
		query.pause().stop().destroy();
		// longer than its six queries 3 s apart
		long end = SystemClock.uptimeMillis() + 30000;
		ring(() -> SystemClock.uptimeMillis() > end);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Logs in and waits on the home screen until the watch list is stored. */
	private void home() throws Exception {
		main = login();
		// holderId comes from the stored holder, so the watch list must be stored by the time
		// login() returns.
		holderId = String.valueOf(App.getHolder(main).getHolderId());
	}

	/** Taps a cell of the home grid. */
	private <T extends Activity> T open(int cell, Class<T> type) {
		GridView grid = main.findViewById(R.id.gv_main_icon);
		// Running 100 ms of the looper lets the grid lay out its cells before one is picked by
		// child index.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		grid.getChildAt(cell).findViewById(R.id.menu_item_bg).performClick();
		return next(type);
	}

	/** The video call screen as the map opens it. */
	private ActivityController<AgoraVideoActivity> call() {
		// Sends the holder id as a long extra, as the map does.
		Intent intent = new Intent(main, AgoraVideoActivity.class).putExtra("holderId", Long.parseLong(holderId));
		return Robolectric.buildActivity(AgoraVideoActivity.class, intent).setup();
	}

	/**
	 * Starts a call to the current holder, lets time pass until the screen finishes, then checks
	 * that the latest toast is the expected message.
	 */
	private void expectCallEnds(int toast) throws Exception {
		AgoraVideoActivity video = call().get();
		ring(video::isFinishing);
		assertEquals(main.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	/** The recharge screen as the charge history opens it, with the watch's balance (30 in the seed). */
	private ChargeOptionActivity option(double balance) {
		// The balance extra becomes the balance the recharge screen shows and spends from.
		Intent intent = new Intent(main, ChargeOptionActivity.class).putExtra("balance", balance);
		return Robolectric.buildActivity(ChargeOptionActivity.class, intent).setup().get();
	}

	/** Pays package A for a year (120) with the balance first, the rest by Alipay. */
	private ChargeOptionActivity packageByBalanceAndAlipay(double balance) throws Exception {
		ChargeOptionActivity option = option(balance);
		// Year 1 of the first package costs 120.
		click(option, R.id.charge_package_year1);
		waitUntil(() -> "120.0 yuan".equals(text(option, R.id.charge_package_info_total_price)));
		// Both the balance and Alipay are selected, so the balance is used first and the rest goes
		// to Alipay.
		click(option, R.id.charge_pay_by_account);
		click(option, R.id.charge_pay_by_alipay);
		((CheckBox) option.findViewById(R.id.charge_option_check_box)).setChecked(true);
		click(option, R.id.charge_pay_confirm_btn);
		return option;
	}

	/** Lets the payment's status queries run until the result screen is started, and starts it. */
	private ChargeResultActivity result() throws Exception {
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		next(ChargeQueryActivity.class);
		ring(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next(ChargeResultActivity.class);
	}

	/** The live threads of java.util.Timer, such as a call's clock. */
	private static Set<Thread> timers() {
		// Unnamed java.util.Timer threads are named Timer-<n>, so the name prefix finds them.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	private JsonArray orders() throws Exception {
		// The tests read index 0 of the order list as the newest trade.
		return api("app/api/mobileRecharge/getUsageAndOrderInfo", "holderId", holderId).getAsJsonObject().getAsJsonArray("orderList");
	}

	private JsonObject usage() throws Exception {
		// Usage and orders come from the same endpoint; this reads its usageInfo part, which holds
		// the balance.
		return api("app/api/mobileRecharge/getUsageAndOrderInfo", "holderId", holderId).getAsJsonObject().getAsJsonObject("usageInfo");
	}

	/** Lets time pass on the main looper, 200 ms a step, until the condition holds. */
	private void ring(Callable<Boolean> condition) throws Exception {
		waitUntil(() -> {
			// The clock moves 200 ms before each check, so delayed callbacks due by then have run
			// when the condition is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.call();
		});
	}

	/**
	 * Reads a TextView's text from an activity; the View overload does the same for a list row
	 * built outside any activity.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
