/*
 * Checks the connection cycle against the player stub. A connect from the home action bar fills
 * SocketService's static now-playing fields, and a second tap sends QUIT. A stub that is not
 * running leads to an alert naming the address, and a close from the server side is reported by
 * toast. Each test waits on toasts or on stub traffic instead of asserting at once, because the
 * outcome appears only after the socket exchange.
 */
package velmeVan.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends StubTest {
	/**
	 * Goes through the shared connectHome flow and keeps only the activity, for tests that need no
	 * lifecycle control.
	 */
	private MainActivity connect() {
		return connectHome().get();
	}

	@Test
	public void connectReceivesTheNowPlayingState() {
		connect();
		// The success toast marks the end of the handshake, and the fields asserted below are read
		// only after it.
		waitFor(() -> "A connection has been established.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(SocketService.socketConnected);
		assertEquals(2, SocketService.m_Player);
		assertEquals("Polar Morning", SocketService.m_CurrentTitle);
		assertEquals("Aurora Lane", SocketService.m_CurrentArtist);
		assertEquals("Northern Lights", SocketService.m_CurrentAlbum);
		assertEquals("2009", SocketService.m_CurrentYear);
		assertEquals(200, SocketService.m_ClipRating);
		assertEquals("1/12", SocketService.m_ActiveTrackNumberFromTotal);
		assertEquals(200, SocketService.m_CurrentVolume);
		// The app must have asked which player it is talking to.
		assertTrue(stub.received.contains("GET_MUSIC_PLAYER"));
	}

	@Test
	public void disconnectSendsQuit() {
		MainActivity home = connect();
		shadowOf(home).clickMenuItem(R.id.actionbar_connection);
		waitFor(() -> stub.received.contains("QUIT"));
		waitFor(() -> "Connection closed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(SocketService.socketConnected);
	}

	@Test
	public void connectionItemShowsTheStateByItsIconAlone() {
		MainActivity home = connect();
		TextView item = (TextView) actionBar(home).getChildAt(0);
		assertEquals(R.id.actionbar_connection, item.getId());
		// The label is empty in both states, so only the icon tells connected from disconnected.
		assertEquals("", item.getText().toString());
		shadowOf(home).clickMenuItem(R.id.actionbar_connection);
		waitFor(() -> !SocketService.socketConnected);
		assertEquals("", ((TextView) actionBar(home).getChildAt(0)).getText().toString());
	}

	@Test
	public void alertWhenNothingListensAtTheSetAddress() throws Exception {
		// Stopping the stub first leaves nothing listening, so the connect attempt fails.
		stub.stop();
		// Built directly and not through connectHome, which would connect.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.actionbar_connection);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains("127.0.0.1"));
		assertFalse(SocketService.socketConnected);
	}

	@Test
	public void serverClosingTheConnection() throws Exception {
		connect();
		// quit makes the stub end the session itself, so the close comes from the server side.
		stub.quit();
		waitFor(() -> "Connection has been closed by Server!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(SocketService.socketConnected);
	}
}
