package com.syrodex.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.MainActivity;
import com.syrodex.StubTest;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** What the account tests share: a user's shell, typing, picked pictures and opening the next screen. */
public abstract class AccountStubTest extends StubTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Logs a seeded user in and opens the shell on the home page, as the login screen does. */
	protected static MainActivity openShellAs(String username, String password) {
		logIn(username, password);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}



	/** What PhotoTakingDialog hands back: a real picture of this size, with its time. */
	protected Intent picture(int width, int height) throws Exception {
		File file = tmp.newFile();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return new Intent().setData(Uri.fromFile(file)).putExtra("lastModified", file.lastModified());
	}

	/** Clicks the view and starts the screen it opens. */
	protected static <T extends Activity> T open(Activity from, View clicked, Class<T> screen) {
		clicked.performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}
}
