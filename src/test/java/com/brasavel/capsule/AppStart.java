/*
 * Drives a new user's first run under Robolectric: the welcome screen, the guide pager, login and
 * the home screen, saving a PNG of each step. The test advances the main looper so timed screen
 * changes run, taps the start button on whichever guide page shows it, enters the credentials and
 * waits until login finishes and the home title shows the watch holder's name. Before each
 * capture, shot idles the looper so pending layout and drawing have run.
 */
package com.brasavel.capsule;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.capsule.ui.launch.WelcomeActivity;

/**
 * The app's start (mvn -Pstart test): the server stand-in with its seed, then the app from its launcher as a
 * new user would go, a PNG of each screen under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends ScreenTest {

	@Test
	public void start() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shot(welcome, "1-welcome");
		// Moves the main looper's clock on 4 s so delayed work posted by the welcome screen runs
		// before the guide is looked up and captured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcom_guide_pager);
		shot(welcome, "2-guide");
		// Passing false skips the scroll animation, so page index 4 is current once the looper
		// idles.
		pager.setCurrentItem(4, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Several pages can be attached at once, so every attached page is searched and only the
		// start button that is visible gets clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.btn_startuse);
			if (button.getVisibility() == View.VISIBLE) {
				button.performClick();
			}
		}
		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.login_edit_username, MOBILE);
		type(login, R.id.login_edit_password, PASSWORD);
		shot(login, "3-login");
		click(login, R.id.act_login_btn_login);
		// The login screen finishing is what marks a successful login; only then is the home
		// screen taken.
		waitUntil(() -> login.isFinishing());
		MainActivity main = next(MainActivity.class);
		final TextView title = (TextView) main.findViewById(R.id.act_abs_tv_title);
		// contentEquals compares the title's CharSequence by content, so a styled title still
		// matches.
		waitUntil(() -> "Lily".contentEquals(title.getText()));
		shot(main, "4-home");
	}

	/**
	 * Idles the looper first so pending layout has run, then draws the decor view into a bitmap of
	 * its own size and writes it to target/screens/<name>.png.
	 */
	private static void shot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + new File(dir, name + ".png").getPath());
	}
}
