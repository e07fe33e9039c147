/*
 * Shows nothing itself: onCreate starts Worldship and finishes at once, so this activity never
 * becomes visible, as AppTest checks through isFinishing.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the game screen, Worldship, and finishes so Back does not return here.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, Worldship.class));
		finish();
	}
}
