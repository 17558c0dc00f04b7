/*
 * Checks the first-run path with Robolectric. The launcher, with no saved login, finishes and
 * starts login. Login starts the splash only on its first creation in the process, and the splash
 * closes itself after its delay. A second test opens login on a device with no Wi-Fi MAC address.
 */
package Mobile.HJPO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherWithoutLoginOpensLoginWhichShowsTheSplashOnce() {
		// setup() drives create, start and resume, so the launcher's redirect has already happened
		// when it returns.
		HJPOActivity home = Robolectric.buildActivity(HJPOActivity.class).setup().get();
		assertTrue(home.isFinishing());
		Intent toLogin = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		// The login is built from the launcher's own intent, as the device would start it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		assertNotNull(login.findViewById(R.id.userID));
		assertNotNull(login.findViewById(R.id.userPWD));
		assertNotNull(login.findViewById(R.id.chkSaveID));
		assertNotNull(login.findViewById(R.id.BtnLogin));
		Intent toSplash = shadowOf(login).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
		// The splash content's first child is the image view; a non-null drawable shows the
		// layout's image was loaded.
		ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(image.getDrawable());
		assertFalse(splash.isFinishing());
		// Two seconds passes the splash's 1500 ms delay, letting its posted finish run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());

		// the second login screen of this run shows no splash
		shadowOf(splash.getApplication()).clearNextStartedActivities();
		// With the started queue just cleared, a null below means this second login started
		// nothing at all.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void loginOpensOnADeviceWithNeitherTelephonyIdNorWifiAddress() {
		WifiInfo noAddress = ShadowWifiInfo.newInstance();
		// A null MAC, together with Robolectric's default telephony state, leaves the login with
		// neither identifier, yet the device ID field must still be filled with something.
		shadowOf(noAddress).setMacAddress(null);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noAddress);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertFalse(((TextView) login.findViewById(R.id.deviceID)).getText().toString().isEmpty());
	}
}
