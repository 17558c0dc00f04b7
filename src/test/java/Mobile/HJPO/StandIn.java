/*
 * A JUnit rule that runs the head-office server for each test and gives the tests their
 * Robolectric entry points. before() starts the server on a free port and saves its address, so
 * any screen created afterwards connects to it. start records every screen in a static list that
 * endScreens, called from after(), destroys; after() also dismisses leftover dialogs and stops the
 * server. answerOnce swaps the saved port for a one-request socket to delay or replace an answer.
 * press idles the main looper so dialog clicks take effect.
 */
package Mobile.HJPO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import headoffice.HeadOfficeServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The head-office stand-in (stubs/) started on 127.0.0.1 for one test, with the saved
 * SERVERIP/SERVERPORT pointing at it, and the device's media info for the app's sounds.
 */
public class StandIn extends ExternalResource {

	HeadOfficeServer server;
	int port;

	/** The screens that the test opened: the device ends them, and their resources with them. */
	private static final List<ActivityController<?>> opened = new ArrayList<>();

	@Override
	protected void before() throws IOException {
		// Every media source gets default info, so the shadow media player accepts the app's sound
		// files instead of failing on an unknown source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		server = new HeadOfficeServer(Paths.get("stubs/headoffice.txt"));
		// Port 0 lets the server take any free port, and that port is kept for the preferences and
		// for answerOnce.
		port = server.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SERVERIP", "127.0.0.1").putString("SERVERPORT", String.valueOf(port)).commit();
	}

	/**
	 * Dismisses the dialogs still showing: the screens' progress dialogs are also dismissed from a
	 * background thread seconds later, which must then find them closed, not in the next test.
	 */
	@Override
	protected void after() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		endScreens();
		try {
			server.stop();
		} catch (IOException e) {
			// after() cannot throw a checked exception, so a failed stop is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Points the saved port at a server on 127.0.0.1 that answers one request after the given
	 * seconds: with reply, or, where reply is null, with the stand-in's own answer to it. The
	 * screens read the port when they are created.
	 */
	void answerOnce(String reply, int seconds) throws IOException {
		// Bound to loopback with a backlog of 1 right away, so the app can connect even before the
		// thread reaches accept.
		ServerSocket once = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (ServerSocket listening = once; Socket app = listening.accept()) {
				// Only the first line of the request is read and forwarded.
				String request = new BufferedReader(new InputStreamReader(app.getInputStream(), "EUC-KR")).readLine();
				Thread.sleep(seconds * 1000L);
				String answer = reply;
				if (answer == null) {
					// With a null reply, the request goes to the head-office server on its own
					// port, and its one-line answer is returned after the delay.
					try (Socket standIn = new Socket(InetAddress.getLoopbackAddress(), port)) {
						new PrintWriter(new OutputStreamWriter(standIn.getOutputStream(), "EUC-KR"), true).println(request);
						answer = new BufferedReader(new InputStreamReader(standIn.getInputStream(), "EUC-KR")).readLine();
					}
				}
				new PrintWriter(new OutputStreamWriter(app.getOutputStream(), "EUC-KR"), true).println(answer);
			} catch (IOException | InterruptedException e) {
				// the app gave up first, and the stand-in may be gone with its test
			}
		});
		// Daemon, so a thread still sleeping does not keep the test JVM alive.
		thread.setDaemon(true);
		thread.start();
		// Saved after the thread starts. Screens created from now on read this port, while screens
		// already open keep theirs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SERVERPORT", String.valueOf(once.getLocalPort())).commit();
	}

	/** Destroys the screens still open, as the device does once they are left or the app ends. */
	static void endScreens() {
		// Destroying each controller runs the screen's onDestroy.
		for (ActivityController<?> screen : opened) {
			screen.destroy();
		}
		opened.clear();
	}

	/** Logs in on the login screen as the data file's user; returns the intent that opens home. */
	Intent login() {
		LoginActivity login = loginScreen("shop01", "1234");
		login.findViewById(R.id.BtnLogin).performClick();
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HJPOActivity.class.getName(), home.getComponent().getClassName());
		return home;
	}

	/** A new login screen with the ID and password typed in, the activities it started cleared. */
	static LoginActivity loginScreen(String id, String password) {
		LoginActivity login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.userID)).setText(id);
		((EditText) login.findViewById(R.id.userPWD)).setText(password);
		// Clears what the new login started, such as the splash on the first login of a run, so
		// later checks see only what the test's clicks start.
		shadowOf(login.getApplication()).clearNextStartedActivities();
		return login;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		// The activity class is taken from the intent's component. The cast is unchecked, so the
		// caller's expected type must match it.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Creates, starts and resumes a screen; endScreens destroys it. */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		// The list is static, so it holds screens until endScreens empties it, which after() does
		// once per test.
		opened.add(screen);
		return screen.get();
	}

	/** Presses one of home's buttons and opens the screen that it starts. */
	static <T extends Activity> T openFrom(HJPOActivity home, int button) throws ClassNotFoundException {
		home.findViewById(button).performClick();
		return open(shadowOf(home).getNextStartedActivity());
	}

	/** Presses a dialog's button; the dialog hands the click on through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the posted click on the main looper, so its handler has finished when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
