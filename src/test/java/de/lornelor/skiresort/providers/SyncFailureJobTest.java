/*
 * Drives a sync through the main screen while the HTTPS layer refuses to connect, and checks that
 * the app ends the sync with the no-current-data warning. The JVM-wide default socket factory is
 * replaced by FailingSocketFactory before the activity starts, but the flag that makes it fail is
 * raised only after the start's hint has shown, so the check the start makes still gets through.
 * The sync is then started from the hint's positive button, and the test waits for the next
 * dialog, which must be the warning.
 */
package de.lornelor.skiresort.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.view.SkiresortMainActivity;

/**
 * J16 with a failing server: the start's force-sync check works, then the server's HTTPS services (core data) fail while the
 * user syncs. Own class: the HTTP client keeps the default TLS socket factory for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncFailureJobTest {

	/**
	 * Volatile because the test thread sets it while the sync's network calls read it on other
	 * threads.
	 */
	static volatile boolean serverFails = false;

	/** The JVM's TLS sockets, which fail to open while serverFails is set. */
	static class FailingSocketFactory extends SSLSocketFactory {
		/**
		 * Initialised at construction, before setDefaultSSLSocketFactory installs this wrapper, so
		 * it holds the factory that was in place before; every call is delegated to it.
		 */
		final SSLSocketFactory real = HttpsURLConnection.getDefaultSSLSocketFactory();

		/**
		 * Only this unconnected overload checks the flag; all other overloads always delegate.
		 */
		public Socket createSocket() throws IOException {
			if (serverFails)
				throw new IOException("server fails");
			return real.createSocket();
		}

		/**
		 * Layers TLS over an existing socket and is delegated unchanged, whatever serverFails
		 * says.
		 */
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return real.createSocket(s, host, port, autoClose);
		}

		public Socket createSocket(String host, int port) throws IOException {
			return real.createSocket(host, port);
		}

		public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
			return real.createSocket(host, port, local, localPort);
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			return real.createSocket(host, port);
		}

		public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
			return real.createSocket(host, port, local, localPort);
		}

		/**
		 * Cipher suites come from the real factory, so sockets that do open behave as before.
		 */
		public String[] getDefaultCipherSuites() {
			return real.getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return real.getSupportedCipherSuites();
		}
	}

	@Test
	public void failingServerEndsTheSyncWithTheWarning() throws Exception {
		// Installed before the activity is built, so every HTTPS connection the app opens
		// afterwards goes through the wrapper; the setting is JVM-wide and is not undone in this
		// test.
		HttpsURLConnection.setDefaultSSLSocketFactory(new FailingSocketFactory());

		SkiresortMainActivity main = Robolectric.buildActivity(SkiresortMainActivity.class).setup().get();
		// Waits up to 20 s for the hint, which shows once the start's force-sync check has
		// answered.
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();

		// "update now" while the server fails
		serverFails = true;
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Any dialog other than the hint means the failed sync has reported back.
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != hint, 20000));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// The new dialog must carry exactly the text getNoCurrentDataWarning(null) returns.
		assertEquals(ResortHelper.getNoCurrentDataWarning(null), shadowOf(warning).getMessage().toString());
		// After the failure the running flag is cleared, so a later sync is not blocked by it.
		assertFalse(DataProvider.getInstance().syncIsRunning);
		// The header's sync indicator is hidden again when the sync ends in failure.
		assertEquals(View.GONE, main.findViewById(R.id.header_sync_indicator).getVisibility());
		// Nothing was stored: resort 501, which a successful full sync brings, is absent.
		assertNull(DataProvider.getInstance().getResortById(501));
	}
}
