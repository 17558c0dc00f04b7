/*
 * Covers the login session against the head-office server. It tests the server settings dialog,
 * logging in and the preferences that saves, refusals and failed answers, the forced update
 * download, home's notice, and each screen's restart, home, logout and quit menus. Screens are
 * made through StandIn, so they read the saved server address at creation and are destroyed after
 * the test. The prefs field reads the same default preferences the app writes.
 */
package Mobile.HJPO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static Mobile.HJPO.StandIn.loginScreen;
import static Mobile.HJPO.StandIn.open;
import static Mobile.HJPO.StandIn.openFrom;
import static Mobile.HJPO.StandIn.press;
import static Mobile.HJPO.StandIn.start;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Rule
	public StandIn standIn = new StandIn();

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static String startedClass(Activity activity) {
		// Consumes the next started intent, so two calls in a row read two different starts.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void enterServer(String ip, String port) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The settings dialog's view holds the IP field first and the port field second.
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText(ip);
		((EditText) fields.getChildAt(1)).setText(port);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void serverSettingsRefuseABadIpOrPortAndSaveAGoodOne() {
		LoginActivity login = loginScreen("", "");
		// A long press on the login button opens the same settings dialog as menu item 1.
		login.findViewById(R.id.BtnLogin).performLongClick();
		// An octet above 255 is refused.
		enterServer("300.1.2.3", "2012");
		assertEquals("서버 IP주소가 올바르지 않습니다. : 300.1.2.3", ShadowToast.getTextOfLatestToast());
		// every screen reads the saved port as a number
		for (String port : new String[] {"20.12", "70000"}) {
			shadowOf(login).clickMenuItem(1);
			enterServer("127.0.0.2", port);
			assertEquals("서버 Port가 올바르지 않습니다. : " + port, ShadowToast.getTextOfLatestToast());
		}
		// Refused entries leave the saved port untouched and the login screen open.
		assertEquals(String.valueOf(standIn.port), prefs.getString("SERVERPORT", ""));
		assertFalse(login.isFinishing());

		shadowOf(login).clickMenuItem(1);
		enterServer("127.0.0.2", "2013");
		assertEquals("127.0.0.2", prefs.getString("SERVERIP", ""));
		assertEquals("2013", prefs.getString("SERVERPORT", ""));
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginSavesTheSessionOpensHomeAndBringsTheSavedIdBack() {
		LoginActivity login = loginScreen("shop01", "1234");
		((CheckBox) login.findViewById(R.id.chkSaveID)).setChecked(true);
		// With save-ID checked, a good login finishes the screen, starts home and shows a toast
		// with the user's name from the data file.
		login.findViewById(R.id.BtnLogin).performClick();

		assertEquals(HJPOActivity.class.getName(), startedClass(login));
		assertTrue(login.isFinishing());
		assertEquals("김매장", ShadowToast.getTextOfLatestToast());
		String[] keys = {"LOGINYN", "COMPANYCD", "USERID", "SHOPCD", "SHOPNM", "SERVERIP", "SERVERPORT"};
		String[] saved = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			saved[i] = prefs.getString(keys[i], null);
		}
		// The session keys hold the data file's company, user and shop values and the server in
		// use; the device ID shown on the login is saved too.
		assertArrayEquals(new String[] {"Y", "C01", "shop01", "S001", "강남점", "127.0.0.1", String.valueOf(standIn.port)}, saved);
		assertEquals(((TextView) login.findViewById(R.id.deviceID)).getText().toString(), prefs.getString("DEVICEID", null));

		// A later login screen brings back the saved ID and resets LOGINYN to N on creation.
		LoginActivity next = start(LoginActivity.class, null);
		assertEquals("shop01", ((EditText) next.findViewById(R.id.userID)).getText().toString());
		assertEquals("N", prefs.getString("LOGINYN", null));
	}

	@Test
	public void refusedLoginShowsWhyAndStaysLoggedOut() {
		LoginActivity login = loginScreen("shop01", "wrong");
		login.findViewById(R.id.BtnLogin).performClick();
		// A refused password shows the server's message and keeps LOGINYN at N.
		assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("N", prefs.getString("LOGINYN", null));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.userPWD)).setText("");
		// Each empty field gets its own toast, and nothing is started.
		login.findViewById(R.id.BtnLogin).performClick();
		assertEquals("비밀번호를 확인해주세요", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.userID)).setText("");
		((EditText) login.findViewById(R.id.userPWD)).setText("1234");
		login.findViewById(R.id.BtnLogin).performClick();
		assertEquals("아이디를 확인해주세요", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginWithoutAValidAnswerStaysLoggedOut() throws Exception {
		// A host name such as localhost is refused as an IP address.
		prefs.edit().putString("SERVERIP", "localhost").commit();
		LoginActivity login = loginScreen("shop01", "1234");
		login.findViewById(R.id.BtnLogin).performClick();
		assertEquals("서버 IP주소가 올바르지 않습니다. : localhost", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		prefs.edit().putString("SERVERIP", "127.0.0.1").commit();
		// An answer that is not JSON starts nothing.
		standIn.answerOnce("not json", 0);
		login = loginScreen("shop01", "1234");
		login.findViewById(R.id.BtnLogin).performClick();
		assertNull(shadowOf(login).getNextStartedActivity());

		// the stand-in's welcome, after the app has given up waiting
		standIn.answerOnce(null, 10);
		login = loginScreen("shop01", "1234");
		login.findViewById(R.id.BtnLogin).performClick();
		assertEquals("서버연결에 실패 하였습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("N", prefs.getString("LOGINYN", null));
	}

	@Test
	public void anotherVersionDownloadsTheUpdateAndOpensTheInstaller() throws Exception {
		// A version name other than the server's 1.0 makes login demand an update and stay logged
		// out.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("Mobile.HJPO").versionName = "0.9";
		LoginActivity login = loginScreen("shop01", "1234");
		login.findViewById(R.id.BtnLogin).performClick();
		assertEquals("새 버전(1.0)으로 업데이트해야 합니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("N", prefs.getString("LOGINYN", null));

		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.alert_msg_app_update), shadowOf(update).getMessage());
		// Confirming downloads the server's APK byte for byte to external storage and starts the
		// package installer on it.
		press(update, DialogInterface.BUTTON_POSITIVE);

		File downloaded = new File(Environment.getExternalStorageDirectory(), "HJPO.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/HJPO.apk")), Files.readAllBytes(downloaded.toPath()));
		Intent installer = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("/sdcard/HJPO.apk", installer.getData().getPath());
	}

	@Test
	public void homeShowsTheNoticeOrTheConnectionFailure() throws Exception {
		HJPOActivity home = open(standIn.login());
		// The notice text comes from the server's data file.
		assertEquals("12월 반품은 20일까지 등록해 주세요.", ((TextView) home.findViewById(R.id.Edt_infomation)).getText().toString());

		standIn.answerOnce(null, 10);
		// A late answer leaves the notice empty and toasts the connection failure.
		HJPOActivity late = start(HJPOActivity.class, null);
		assertEquals("서버연결에 실패 하였습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) late.findViewById(R.id.Edt_infomation)).getText().toString());
		ShadowToast.reset();

		// The socket is closed on leaving the block, so nothing listens on the saved port and the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			prefs.edit().putString("SERVERPORT", String.valueOf(closed.getLocalPort())).commit();
		}
		HJPOActivity offline = start(HJPOActivity.class, null);
		assertEquals("서버연결에 실패 하였습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) offline.findViewById(R.id.Edt_infomation)).getText().toString());
	}

	@Test
	public void homeButtonsOpenTheScreensWhoseMenusRestartOrGoHome() throws Exception {
		HJPOActivity home = open(standIn.login());
		Activity returns = openFrom(home, R.id.btn_return);
		assertTrue(returns instanceof ReturnActivity);
		Activity report = openFrom(home, R.id.btn_returnReport1);
		assertTrue(report instanceof ReturnReport1Activity);

		for (Activity screen : new Activity[] {returns, report}) {
			// Menu item 1 restarts the screen by finishing it and starting its own class; item 2
			// starts home.
			shadowOf(screen).clickMenuItem(1);
			assertTrue(screen.isFinishing());
			assertEquals(screen.getClass().getName(), startedClass(screen));
			shadowOf(screen).clickMenuItem(2);
			assertEquals(HJPOActivity.class.getName(), startedClass(screen));
		}
	}

	@Test
	public void logoutOnHomeReturnAndReportOpensLogin() throws Exception {
		Intent toHome = standIn.login();
		Activity[] screens = {open(toHome), start(ReturnActivity.class, null),
				start(ReturnReport1Activity.class, null)};
		// The logout item is 1 on home and 3 on both the return and report screens.
		int[] logoutItem = {1, 3, 3};
		for (int i = 0; i < screens.length; i++) {
			// LOGINYN is set to Y before each press, so the N read afterwards comes from this
			// logout. The queue is cleared so the next started intent is this press's.
			prefs.edit().putString("LOGINYN", "Y").commit();
			shadowOf(screens[i].getApplication()).clearNextStartedActivities();
			shadowOf(screens[i]).clickMenuItem(logoutItem[i]);
			assertEquals("N", prefs.getString("LOGINYN", null));
			assertTrue(screens[i].isFinishing());
			assertEquals(LoginActivity.class.getName(), startedClass(screens[i]));
		}
	}

	@Test
	public void backOnEveryScreenAsksToQuit() throws Exception {
		Activity[] screens = {start(LoginActivity.class, null), open(standIn.login()),
				start(ReturnActivity.class, null),
				start(ReturnReport1Activity.class, null)};
		for (Activity screen : screens) {
			// Back is consumed and asks to quit; the negative button dismisses the dialog and
			// keeps the screen open.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(screen.getString(R.string.button_Quit), shadowOf(ask).getTitle().toString());
			assertEquals(screen.getString(R.string.alert_msg_exit), shadowOf(ask).getMessage().toString());
			press(ask, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(ask.isShowing());
			assertFalse(screen.isFinishing());
		}
	}
}
