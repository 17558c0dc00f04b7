/*
 * Shows the splash layout and posts a main-thread callback that finishes the activity 1.5 seconds
 * after creation, exposing the screen beneath it.
 */
package Mobile.HJPO;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * 시작 화면. 잠시 보여준 뒤 스스로 닫혀 로그인 화면이 남는다.
 */
public class SplashActivity extends Activity {

	public static SplashActivity SplashActivityAct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SplashActivityAct = this;
		setContentView(R.layout.splash);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 1500);
	}
}
