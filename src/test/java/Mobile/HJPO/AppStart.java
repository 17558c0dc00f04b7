/*
 * Walks the app's start-up chain from the launcher. Each started activity is built, given two
 * seconds of main-looper time, and its next started intent is followed until none is left. The
 * last screen that did not finish itself is the one whose texts are printed.
 */
package Mobile.HJPO;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the device would (README: mvn -B -q test -Dtest=AppStart): the head-office
 * stand-in on 127.0.0.1, the launcher HJPOActivity, then each activity that it starts in turn;
 * prints which screen shows, with the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void start() throws ClassNotFoundException {
		System.out.println("head-office stand-in on 127.0.0.1:" + standIn.port);
		Intent next = new Intent(RuntimeEnvironment.getApplication(), HJPOActivity.class);
		Activity shown = null;
		while (next != null) {
			Activity activity = StandIn.open(next);
			// Two seconds covers delayed callbacks such as the splash's 1500 ms finish, so
			// isFinishing reflects whether the screen closes itself.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			System.out.println("started " + activity.getClass().getSimpleName() + (activity.isFinishing() ? ", closed" : ""));
			if (!activity.isFinishing()) {
				shown = activity;
			}
			// Null when the activity started nothing, which ends the loop.
			next = shadowOf(activity).getNextStartedActivity();
		}
		// Assumes at least one screen in the chain stayed open; otherwise shown is still null
		// here.
		System.out.println("showing " + shown.getClass().getSimpleName() + ":");
		print(shown.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets instead, so empty input fields still show
			// up in the listing.
			System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
