/*
 * Runs one session against a local PlayerStub. Settings receives the stub's address, the home
 * screen's connection item connects, and the test waits for the service's static cover and title
 * before the first screenshot. Native graphics mode makes view.draw produce real pixels, so the
 * PNGs show the actual screens. The stub is stopped in finally, so its socket closes even when a
 * step fails.
 */
package velmeVan.com;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import playerstub.PlayerStub;

/**
 * The app's start under its host, Robolectric: starts the player stand-in from stubs/ on this
 * machine, launches MainActivity as the launcher would, types the stand-in's IP and port into
 * Settings, taps Connect, opens the remote control and saves screenshots of the home and remote
 * screens under target/screenshots/. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The player property chooses the stub's behaviour; any value other than MediaMonkey
		// passes false as the stub's first argument.
		String player = System.getProperty("player", "MediaMonkey");
		PlayerStub stub = new PlayerStub(player.equals("MediaMonkey"), new File("stubs/playerstub/library.txt"));
		// The stub is asked for port 0, and the port it returns is the one typed into Settings
		// below.
		int port = stub.start(0);
		System.out.println("Player stand-in (" + player + ") listening on 127.0.0.1:" + port);
		try {
			// Registering the service binder before MainActivity is built lets the activity's bind
			// reach a live service.
			AppHost.startService();
			ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();

			shadowOf(home.get()).clickMenuItem(R.id.actionbar_preferences);
			ActivityController<SettingsActivity> settings = AppHost.open(home, SettingsActivity.class);
			type(settings.get().findViewById(R.id.editText_IP), "127.0.0.1");
			type(settings.get().findViewById(R.id.editText_Port), String.valueOf(port));
			// Returning to home through the full lifecycle lets its onResume run, as after a real
			// back press.
			AppHost.back(settings, home);

			shadowOf(home.get()).clickMenuItem(R.id.actionbar_connection);
			// Waiting for both cover and title makes the screenshot show the now-playing state and
			// not an empty screen.
			StubTest.waitFor(() -> SocketService.cover != null && !SocketService.m_CurrentTitle.isEmpty());
			screenshot(home.get().getWindow().getDecorView(), "home");

			home.get().findViewById(R.id.ImageButtonConnection).performClick();
			VelmeVanActivity remote = AppHost.open(home, VelmeVanActivity.class).get();
			shadowOf(Looper.getMainLooper()).idle();
			screenshot(remote.getWindow().getDecorView(), "remote");
			System.out.println("Remote control shows: " + ((TextView) remote.findViewById(R.id.textViewCurrentTrack)).getText()
					+ " - " + ((TextView) remote.findViewById(R.id.textViewCurrentArtist)).getText());
		} finally {
			stub.stop();
		}
	}

	/**
	 * Sets the text, then sends Enter as a key-down event, so a key listener on the field acts on
	 * the text as it would after typing.
	 */
	private static void type(View a_Field, String a_Text) {
		((EditText) a_Field).setText(a_Text);
		a_Field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static void screenshot(View view, String name) throws Exception {
		// The bitmap takes the view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		// PNG is lossless, so the quality value 100 has no effect. The stream is closed even if
		// compress fails.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of the " + name + " screen: " + file.getAbsolutePath());
	}
}
