/*
 * Shows the logo layout for one second, then starts SplashActivity and finishes itself so back
 * navigation does not return to the logo.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alsalin.oceanfrontier.R;

public class LogoActivity extends Activity {
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		Runnable r = new Runnable() {
			public void run() {
				Intent intent = new Intent(LogoActivity.this,
						SplashActivity.class);
				LogoActivity.this.startActivity(intent);

				finish();
			}
		};
		mHandler.postDelayed(r, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending delayed start, so leaving the logo screen early does not launch
		// SplashActivity afterwards.
		mHandler.removeCallbacksAndMessages(null);
	}
}
