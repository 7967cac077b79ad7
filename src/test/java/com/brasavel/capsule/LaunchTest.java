package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.os.Looper;
import android.view.View;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.capsule.ui.launch.WelcomeActivity;

public class LaunchTest extends ScreenTest {

	@Test
	public void newUserSeesGuideThenLogsInToHome() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcom_guide_pager).getVisibility());
		// a second start of the same version skips the guide
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.login_edit_username, MOBILE);
		type(login, R.id.login_edit_password, PASSWORD);
		click(login, R.id.act_login_btn_login);
		waitUntil(() -> App.getUser(login) != null);
		MainActivity main = next(MainActivity.class);
		assertNotNull(main);
		assertEquals(MOBILE, App.getUser(main).getMobile());
	}
}
