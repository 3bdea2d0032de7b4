package velmeVan.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import playerstub.PlayerStub;

/**
 * Runs the app against the player stand-in from stubs/, reached through the app's own settings
 * (IP and Port in MediaMonkeyRemoteControl_Preferences) set to this machine.
 */
public abstract class StubTest {
	protected PlayerStub stub;
	protected SocketService service;

	protected boolean mediaMonkey() {
		return true;
	}

	@Before
	public void startStub() throws Exception {
		stub = new PlayerStub(mediaMonkey(), new File("stubs/playerstub/library.txt"));
		int port = stub.start(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE)
				.edit().putString("IP", "127.0.0.1").putString("Port", String.valueOf(port)).commit();
		service = AppHost.startService();
	}

	@After
	public void stopStub() throws Exception {
		service.closeSocket(false);
		stub.stop();
		SocketService.m_PlaylistModified = true;
		SocketService.m_PlaybackState = false;
	}

	/** Runs the main looper until the condition holds, as the app's main thread would. */
	protected static void waitFor(BooleanSupplier a_Condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (a_Condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", a_Condition.getAsBoolean());
	}
}
