package com.RenmeVex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shown at start when settings are stored; closes itself after two seconds.
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		}, 2000);
	}
}
