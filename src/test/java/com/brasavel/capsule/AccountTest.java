/*
 * Drives the account screens under Robolectric: it builds each activity, types into its fields and
 * clicks its views, then checks the next started activity, the shown texts and dialogs, and the
 * stored user from App.getUser. Values issued or recorded on the server side are read back through
 * stub paths. Timed steps such as the guide, the code countdown and closing dialogs are reached by
 * idle, which advances the main looper. Results of network calls are awaited with waitUntil.
 * Network failures are produced by stopping server partway through a test, so each step after that
 * runs without it.
 */
package com.brasavel.capsule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.ui.CropperImageActivity;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.launch.ForgotPasswordActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.capsule.ui.launch.RegisterActivity;
import com.brasavel.capsule.ui.launch.ResetPasswordActivity;
import com.brasavel.capsule.ui.launch.WelcomeActivity;
import com.brasavel.capsule.ui.setting.FeedBackActivity;
import com.brasavel.capsule.ui.user.ActivityAbout;
import com.brasavel.capsule.ui.user.ActivityUser;
import com.brasavel.capsule.ui.user.ActivityUserImage;
import com.brasavel.capsule.ui.user.ActivityUserInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** The account jobs: start, login, register, password reset, the user hub and its screens, logout. */
public class AccountTest extends ScreenTest {
	/**
	 * Stands for an account the server does not know. Login with it reports the wrong-account
	 * text, register accepts it, and the forgot screen gets "account not found".
	 */
	private static final String NEW_MOBILE = "13811112222";

	/**
	 * The application's shadow records started activities, and the started and next checks read
	 * them in order.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// J1, J2
	@Test
	public void startShowsTheGuideOnceThenLoginAndHomeAndAStoredUserGoesHome() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idle(4);
		ViewPager pager = welcome.findViewById(R.id.welcom_guide_pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// Item 4 is moved to as the last guide page. The loop then clicks the start button on
		// every pager child that shows it visible, so it does not depend on which child holds the
		// current page.
		pager.setCurrentItem(4);
		idle(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.btn_startuse);
			if (start.getVisibility() == View.VISIBLE) {
				start.performClick();
			}
		}
		started(LoginActivity.class);
		// a second start of the same version skips the guide
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		idle(4);
		// This time the guide is skipped, so the next started activity is the login screen itself.
		// Logging in with the shared account must then store a user named Parent.
		logIn(next(LoginActivity.class), MOBILE, PASSWORD);
		waitUntil(() -> App.getUser(app) != null);
		next(MainActivity.class);
		assertEquals("Parent", App.getUser(app).getNickName());
		// with a stored user the start goes straight home
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		idle(2);
		started(MainActivity.class);
	}

	// J2
	@Test
	public void logsInWithAnEmailAddress() throws Exception {
		// The query names the e-mail account, password and nickname that the login and the
		// nickname check below rely on.
		stub("stub/member/add?mobile=ann@example.com&password=secret1&nickName=Ann");
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "ann@example.com", "secret1");
		waitUntil(() -> App.getUser(app) != null);
		next(MainActivity.class);
		assertEquals("Ann", App.getUser(app).getNickName());
		// the login screen offers the last name; its clear icon goes when the password takes the focus
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("ann@example.com", shown(again, R.id.login_edit_username));
		TextView name = again.findViewById(R.id.login_edit_username);
		name.requestFocus();
		// Moving focus from the name field to the password field removes the name field's clear
		// icon. Index 2 of getCompoundDrawables is the right-hand drawable.
		again.findViewById(R.id.login_edit_password).requestFocus();
		assertNull(name.getCompoundDrawables()[2]);
	}

	@Test
	public void loginRejectsEmptyFieldsUnknownAccountsWrongPasswordsAndNoNetwork() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Empty fields are refused on the screen itself, so the inline alerts are read at once
		// with no wait. The server's answers further down arrive as dialogs instead.
		logIn(login, "", "");
		assertEquals(text(R.string.loginWrongEmail), shown(login, R.id.account_alert_tv));
		logIn(login, MOBILE, "");
		assertEquals(text(R.string.loginWrongPassword), shown(login, R.id.password_alert_tv));
		logIn(login, NEW_MOBILE, PASSWORD);
		waitForDialog(text(R.string.loginWrongEmail));
		// A known number with a wrong password gets the password text in a dialog, separate from
		// the inline alert checked above.
		logIn(login, MOBILE, "654321");
		waitForDialog(text(R.string.loginWrongPassword));
		// With the server stopped, the correct credentials get only the generic network error, and
		// no user is stored.
		server.stop();
		logIn(login, MOBILE, PASSWORD);
		waitForDialog(text(R.string.unknownNetworkError));
		assertNull(App.getUser(app));
	}

	// J3
	@Test
	public void registersWithAnSmsCodeThenLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.act_login_btn_register);
		RegisterActivity register = next(RegisterActivity.class);
		type(register, R.id.et_register_phonenumber, NEW_MOBILE);
		click(register, R.id.ActRegister_VerifyBtn);
		// The number field being disabled shows that the code request went out, so the countdown
		// can be read one idle second later.
		waitUntil(() -> !register.findViewById(R.id.et_register_phonenumber).isEnabled());
		idle(1);
		// One second in, the button shows a countdown between 50s and 59s. Sixty more seconds
		// later it offers to send the code again.
		assertTrue(shown(register, R.id.ActRegister_VerifyBtn).matches("5\\ds"));
		idle(60);
		assertEquals(text(R.string.forgetGetAgain), shown(register, R.id.ActRegister_VerifyBtn));
		type(register, R.id.et_register_nickname, "Mia");
		// The code typed here is the one issued for this number, read back through the stub's code
		// path.
		type(register, R.id.et_register_verify_code, stub("stub/code?to=" + NEW_MOBILE).getAsString());
		type(register, R.id.et_register_password, "secret1");
		click(register, R.id.ActRegister_RegisterBtn);
		waitUntil(register::isFinishing);
		// Both activities were built separately, so the register screen's result code and intent
		// are handed to the login screen by hand. The login screen then logs the new account in.
		shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(),
				shadowOf(register).getResultIntent());
		waitUntil(() -> App.getUser(app) != null);
		next(MainActivity.class);
		assertEquals(NEW_MOBILE, App.getUser(app).getMobile());
		assertEquals("Mia", App.getUser(app).getNickName());
	}

	@Test
	public void registerChecksItsFieldsTheCodeAndKnownNumbers() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The steps follow the order in which the screen checks its fields: phone number, known
		// number, nickname, code, password length, and finally the server's verdict on the code.
		click(register, R.id.ActRegister_VerifyBtn);
		assertEquals(text(R.string.signWrongNo), shown(register, R.id.register_alert_phone));
		type(register, R.id.et_register_phonenumber, MOBILE);
		click(register, R.id.ActRegister_VerifyBtn);
		// MOBILE is already registered, so asking for a code for it brings up the already-signed
		// dialog.
		waitForDialog(text(R.string.signHasSigned));
		click(register, R.id.ActRegister_RegisterBtn);
		assertEquals(text(R.string.inputNickName), shown(register, R.id.register_alert_name));
		type(register, R.id.et_register_nickname, "Mia");
		click(register, R.id.ActRegister_RegisterBtn);
		assertEquals(text(R.string.forgetWrongCode), shown(register, R.id.register_alert_code));
		type(register, R.id.et_register_verify_code, "123456");
		// 123456 passes the screen's code check, but a five-character password is refused as too
		// short. The secret1 used later is accepted.
		type(register, R.id.et_register_password, "12345");
		click(register, R.id.ActRegister_RegisterBtn);
		assertEquals(text(R.string.forgetTooShort), shown(register, R.id.register_alert_password));
		type(register, R.id.et_register_phonenumber, NEW_MOBILE);
		type(register, R.id.et_register_password, "secret1");
		click(register, R.id.ActRegister_RegisterBtn);
		// Every field now passes the screen's checks, so the request reaches the server. The
		// server rejects 123456 with its own message, and the screen stays open.
		waitForDialog("wrong verification code");
		assertFalse(register.isFinishing());
	}

	@Test
	public void registerClosesOnASwipeRightPastAThirdOfTheWidth() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		View decor = register.getWindow().getDecorView();
		// A drag of a sixth of the width leaves the screen open, and one of half the width closes
		// it, which brackets the third-of-width threshold.
		swipe(decor, decor.getWidth() / 6);
		assertFalse(register.isFinishing());
		swipe(decor, decor.getWidth() / 2);
		assertTrue(register.isFinishing());
	}

	// J4
	@Test
	public void opensTheAgreementAndWebsitePages() throws Exception {
		login();
		// showsPage checks the web screen started by this click and the page it loaded.
		click(Robolectric.buildActivity(RegisterActivity.class).setup().get(), R.id.tv_register_agree);
		showsPage(text(R.string.myAgreement), "Service terms");
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		click(about, R.id.user_about_website);
		// The website and agreement pages opened from About must both mention the logged-in
		// holder's id, which is why the test logs in first.
		String watch = "<p>Watch " + App.getHolder(app).getHolderId() + "</p>";
		assertTrue(showsPage(text(R.string.myWeb), "Website").contains(watch));
		click(about, R.id.user_about_agreement);
		assertTrue(showsPage(text(R.string.myAgreement), "User agreement").contains(watch));
	}

	// J5, J6
	@Test
	public void resetsThePasswordWithAnSmsCodeThenLogsInWithIt() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edit_username, MOBILE);
		// The number typed on the login screen is carried into the forgot screen's field, as the
		// next assertion checks.
		click(login, R.id.act_login_btn_forget);
		ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
		assertEquals(MOBILE, shown(forgot, R.id.act_for_pass_input_email));
		click(forgot, R.id.tv_get_yzm);
		waitUntil(() -> !forgot.findViewById(R.id.tv_get_yzm).isEnabled());
		type(forgot, R.id.et_input_yzm, stub("stub/code?to=" + MOBILE).getAsString());
		click(forgot, R.id.forget_password_next);
		ResetPasswordActivity reset = next(ResetPasswordActivity.class);
		type(reset, R.id.et_reset_password, "newpass1");
		type(reset, R.id.et_reset_repassword, "newpass1");
		// Submitting the reset shows a success toast and starts the welcome screen. A fresh login
		// screen then offers the number again and accepts the new password.
		click(reset, R.id.act_abs_btn_right);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(text(R.string.forgetResetSuccess), ShadowToast.getTextOfLatestToast());
		started(WelcomeActivity.class);
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(MOBILE, shown(login, R.id.login_edit_username));
		logIn(login, MOBILE, "newpass1");
		waitUntil(() -> App.getUser(app) != null);
		next(MainActivity.class);
	}

	@Test
	public void forgotAndResetCheckTheAccountTheCodeAndThePasswords() throws Exception {
		stub("stub/member/add?mobile=ann@example.com&password=secret1");
		// ann#example is refused as an account, so both the code request and the next step stop at
		// the inline alert.
		ForgotPasswordActivity forgot = forgot("ann#example");
		click(forgot, R.id.tv_get_yzm);
		assertEquals(text(R.string.loginWrongEmail), shown(forgot, R.id.tv_alert));
		click(forgot, R.id.forget_password_next);
		assertEquals(text(R.string.forgetWrongCode), shown(forgot, R.id.tv_alert));
		// an e-mail address gets its code by e-mail
		type(forgot, R.id.act_for_pass_input_email, "ann@example.com");
		click(forgot, R.id.tv_get_yzm);
		waitUntil(() -> !forgot.findViewById(R.id.tv_get_yzm).isEnabled());
		// The code issued for the e-mail address is six characters long.
		assertEquals(6, stub("stub/code?to=ann@example.com").getAsString().length());
		// an unknown account: the server's message, and the screen closes
		ForgotPasswordActivity unknown = forgot(NEW_MOBILE);
		click(unknown, R.id.tv_get_yzm);
		waitForDialog("account not found");
		// For an unknown account, the server's message is shown and the forgot screen finishes.
		assertTrue(unknown.isFinishing());

		// The reset screen gets its account and code from the username and checkcode extras, so it
		// is tested without going through the forgot screen. The final step shows that the server
		// refuses this code.
		Intent intent = new Intent(app, ResetPasswordActivity.class).putExtra("username", MOBILE)
				.putExtra("checkcode", "000000");
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
		// Each pair of passwords meets the alert at the same index: empty fields, five characters,
		// and two entries that differ.
		String[][] cases = { { "", "" }, { "12345", "12345" }, { "secret2", "secret3" } };
		int[] alerts = { R.string.forgetInputPw, R.string.forgetTooShort, R.string.forgetNotMatch };
		for (int i = 0; i < alerts.length; i++) {
			type(reset, R.id.et_reset_password, cases[i][0]);
			type(reset, R.id.et_reset_repassword, cases[i][1]);
			click(reset, R.id.act_abs_btn_right);
			assertEquals(text(alerts[i]), shown(reset, R.id.tv_password_alert));
		}
		// Setting the second field to secret2 makes it match the first, so the request reaches the
		// server and fails on the code instead.
		type(reset, R.id.et_reset_repassword, "secret2");
		click(reset, R.id.act_abs_btn_right);
		waitForDialog("wrong verification code");
	}

	// J65
	@Test
	public void userHubShowsTheUserAndOpensItsScreens() throws Exception {
		MainActivity main = login();
		click(main, R.id.act_abs_user_img);
		ActivityUser hub = next(ActivityUser.class);
		assertEquals("Parent", shown(hub, R.id.user_main_name));
		// Rows and the screens they open are paired by index. Each click's screen must be the next
		// one started, because started consumes intents in order.
		int[] rows = { R.id.user_main_info, R.id.user_main_head_image, R.id.user_main_feedback, R.id.user_main_about };
		Class<?>[] screens = { ActivityUserInfo.class, ActivityUserImage.class, FeedBackActivity.class,
				ActivityAbout.class };
		for (int i = 0; i < rows.length; i++) {
			click(hub, rows[i]);
			started(screens[i]);
		}
	}

	// J66 (with J68 by camera)
	@Test
	public void editsTheNicknameAndUploadsATakenPhoto() throws Exception {
		login();
		ActivityController<ActivityUser> hub = Robolectric.buildActivity(ActivityUser.class).setup();
		click(hub.get(), R.id.user_main_info);
		ActivityUserInfo info = next(ActivityUserInfo.class);
		assertEquals(MOBILE, shown(info, R.id.user_info_account));
		// An empty nickname is refused on the screen before anything is sent.
		type(info, R.id.user_info_name, "");
		click(info, R.id.user_info_save);
		assertEquals(text(R.string.signInput), shown(info, R.id.user_alert_account_tv));
		type(info, R.id.user_info_name, "Mum");
		// Item 0 of the picture dialog is the camera. photo returns the cropped file, which the
		// save below uploads.
		String photo = photo(info, 0, MediaStore.ACTION_IMAGE_CAPTURE);
		click(info, R.id.user_info_save);
		waitUntil(info::isFinishing);
		User user = App.getUser(app);
		assertEquals("Mum", user.getNickName());
		assertEquals(MOBILE, user.getTel());
		// The avatar URL stored for the user serves exactly the bytes of the cropped file.
		assertArrayEquals(Files.readAllBytes(Paths.get(photo)), fetch(user.getAvatar()));
		// The hub shows the new nickname after a pause and resume.
		hub.pause().resume();
		assertEquals("Mum", shown(hub.get(), R.id.user_main_name));
		// a save without network shows the error
		server.stop();
		click(Robolectric.buildActivity(ActivityUserInfo.class).setup().get(), R.id.user_info_save);
		waitForDialog(text(R.string.unknownNetworkError));
	}

	// J67
	@Test
	public void showsThePhotoFullScreenUntilATap() throws Exception {
		// Before login there is no user, and the full-screen photo screen finishes at once. After
		// login it stays open until its image is tapped.
		assertTrue(Robolectric.buildActivity(ActivityUserImage.class).setup().get().isFinishing());
		login();
		ActivityUserImage image = Robolectric.buildActivity(ActivityUserImage.class).setup().get();
		assertFalse(image.isFinishing());
		click(image, R.id.user_head_image_big);
		assertTrue(image.isFinishing());
	}

	// J68
	@Test
	public void picksAPhotoFromTheGalleryAndCropsItSquare() throws Exception {
		ActivityUserInfo info = Robolectric.buildActivity(ActivityUserInfo.class).setup().get();
		// Item 1 is the gallery. The 800x600 picture from photo must come back as a square of at
		// most 400 pixels a side.
		String photo = photo(info, 1, Intent.ACTION_PICK);
		BitmapFactory.Options size = new BitmapFactory.Options();
		// inJustDecodeBounds fills in only outWidth and outHeight, without decoding the pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo, size);
		assertTrue(size.outWidth > 0 && size.outWidth <= 400);
		assertEquals(size.outWidth, size.outHeight);
		// the copy of the picked picture is gone once cropped
		assertEquals(0, new File(App.getSdCardPath(app)).list((dir, name) -> name.startsWith("src_")).length);
		ImageView head = info.findViewById(R.id.user_info_head_image);
		// The head image gets a bitmap drawable once the crop is applied.
		waitUntil(() -> head.getDrawable() instanceof BitmapDrawable);
	}

	// J69
	@Test
	public void sendsFeedbackWithItsType() throws Exception {
		login();
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// A submit with no content comes first. Then 251 characters trip the too-much toast.
		click(feedback, R.id.btn_submit);
		type(feedback, R.id.et_content, "x".repeat(251));
		click(feedback, R.id.btn_submit);
		assertEquals(text(R.string.inputTooMuch), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.et_content, " The map is slow ");
		// Picking the chat topic makes the type sent as suggestType 7, and the content is sent
		// with its surrounding spaces trimmed.
		click(feedback, R.id.feedback_about_chat);
		click(feedback, R.id.btn_submit);
		waitForDialog(text(R.string.submitSuccess));
		idle(1);
		assertTrue(feedback.isFinishing());
		// The stub's feedback path returns the items received, so exactly one item means one
		// submission.
		JsonArray sent = stub("stub/feedback").getAsJsonArray();
		assertEquals(1, sent.size());
		JsonObject item = sent.get(0).getAsJsonObject();
		assertEquals("7", item.get("suggestType").getAsString());
		assertEquals("The map is slow", item.get("suggestContext").getAsString());
		assertEquals("860000000000001", item.get("imei").getAsString());
		assertEquals(MOBILE, item.get("mobile").getAsString());
		// network failure
		FeedBackActivity again = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		type(again, R.id.et_content, "Again");
		server.stop();
		click(again, R.id.btn_submit);
		waitUntil(() -> text(R.string.unknownNetworkError).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, which is reported by a toast, the progress dialog is no longer
		// showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sendsFeedbackWithoutAWatch() throws Exception {
		// This e-mail account has no watch bound to it. Feedback is still sent, with the address
		// in its mobile field.
		stub("stub/member/add?mobile=ann@example.com&password=secret1&nickName=Ann");
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "ann@example.com", "secret1");
		waitUntil(() -> App.getUser(app) != null);
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		type(feedback, R.id.et_content, "How do I add a watch?");
		click(feedback, R.id.btn_submit);
		waitForDialog(text(R.string.submitSuccess));
		JsonObject item = stub("stub/feedback").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("ann@example.com", item.get("mobile").getAsString());
	}

	// J70
	@Test
	public void aboutShowsTheVersionAndChecksForUpdates() throws Exception {
		login();
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		assertEquals("v1.0", shown(about, R.id.user_about_version));
		click(about, R.id.user_about_rate);
		Intent rate = shadowOf(app).getNextStartedActivity();
		// Rate opens this package's store page through a market Uri.
		assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
		click(about, R.id.user_about_check_update);
		waitForDialog(text(R.string.myNewest));
		// From here the stub reports version 99 with the notes Faster maps, which makes the app's
		// version out of date.
		stub("stub/version?version=99&content=Faster%20maps");
		// opening checks too, but only switches the labels
		ActivityAbout again = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		waitUntil(() -> again.findViewById(R.id.check_update_need).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, again.findViewById(R.id.check_update_newest).getVisibility());
		click(again, R.id.user_about_check_update);
		waitForDialog("Faster maps");
		// App.isHasVersion holds the download URL of the update that was found.
		assertEquals("http://localhost:8080/stub/files/update.apk", App.isHasVersion);
		// a failed check ends its spinner with the error
		server.stop();
		click(again, R.id.user_about_check_update);
		waitForDialog(text(R.string.unknownNetworkError));
		// Two more seconds let the spinner close before the latest dialog is checked.
		idle(2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// J71
	@Test
	public void logsOutBackToLogin() throws Exception {
		login();
		ActivityUser hub = Robolectric.buildActivity(ActivityUser.class).setup().get();
		click(hub, R.id.user_about_logout);
		// Logout asks first. The dialog's right button confirms, which clears the stored user,
		// finishes the hub and opens login.
		assertTrue(dialogText().contains(text(R.string.quitLogin)));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_right).performClick();
		next(LoginActivity.class);
		assertNull(App.getUser(app));
		assertTrue(hub.isFinishing());
	}

	/** Takes (0) or picks (1) a picture on the info screen, then crops it; returns the cropped file. */
	private String photo(ActivityUserInfo info, int item, String action) throws Exception {
		click(info, R.id.user_info_head_image);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(action, request.getAction());
		// An 800 by 600 landscape picture, so a square crop has to cut its width.
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Intent data = null;
		if (item == 0) { // the camera writes where it is told
			// The JPEG is written to the path of the camera intent's output Uri before the result
			// is delivered.
			Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Files.write(Paths.get(output.getPath()), jpeg.toByteArray());
		} else { // the gallery answers a content Uri
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
			// The gallery answer points at a content Uri, and the shadowed resolver serves the
			// JPEG for it.
			shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
			data = new Intent().setData(uri);
		}
		// The camera or gallery answer is handed back by hand, and so is the cropper's result
		// after its crop button.
		shadowOf(info).receiveResult(request, Activity.RESULT_OK, data);
		CropperImageActivity crop = next(CropperImageActivity.class);
		click(crop, R.id.btn_crop);
		Intent result = shadowOf(crop).getResultIntent();
		shadowOf(info).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), result);
		// The cropped file's path comes back in the IMAGE_PATH extra.
		return result.getStringExtra(CropperImageActivity.IMAGE_PATH);
	}

	private String showsPage(String title, String heading) throws Exception {
		WebViewActivity web = next(WebViewActivity.class);
		assertEquals(title, shown(web, R.id.act_abs_tv_title));
		// The page is fetched again from the web view's last loaded URL and must contain the
		// heading as an h1.
		String page = new String(fetch(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl()));
		assertTrue(page, page.contains("<h1>" + heading + "</h1>"));
		return page;
	}

	private ForgotPasswordActivity forgot(String username) {
		// The account reaches the forgot screen through LoginActivity.EXTRA_USERNAME.
		Intent intent = new Intent(app, ForgotPasswordActivity.class).putExtra(LoginActivity.EXTRA_USERNAME, username);
		return Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
	}

	private static void logIn(LoginActivity login, String name, String password) {
		type(login, R.id.login_edit_username, name);
		type(login, R.id.login_edit_password, password);
		click(login, R.id.act_login_btn_login);
	}

	/** Drags from the left edge to the right by dx over a second, then lets the page settle. */
	private static void swipe(View view, int dx) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// All three events share the down time. The move and up come 500 and 1000 ms later at
			// x = 10 + dx on the vertical middle; for example, dx 360 drags from 10 to 370.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 500, actions[i], 10 + (i == 0 ? 0 : dx), y, 0));
		}
		idle(1);
	}

	private void waitForDialog(String text) throws Exception {
		// The wait ends once the latest dialog's text contains the given text.
		waitUntil(() -> dialogText().contains(text));
	}

	private Intent started(Class<?> type) {
		// getNextStartedActivity removes the intent it returns, so successive calls walk the
		// started activities in order.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private String text(int res) {
		return app.getString(res);
	}

	private static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static byte[] fetch(String url) throws Exception {
		// try-with-resources closes the stream, and readAllBytes reads it to the end.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock by the given seconds, running the tasks that fall due
		// in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
