/*
 * Keeps the running activity in a static field so that the static methods Lua calls can reach it.
 * It starts Adjust in onCreate and forwards resume and pause to it. Billing activity results and
 * teardown go to GooglePlayHelper. initGooglePlay must come after onCreate, since it passes
 * instance on.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game screen. The cocos2d-x engine runs the game in it, and Lua calls its static methods.
 */
public class Worldship extends Activity {
	public static Worldship instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else runs; until the first onCreate it is null, and initGooglePlay
		// would pass null to the helper.
		instance = this;
		AdjustHelper.init(getApplication());
	}

	/**
	 * Called from Lua with the handles of its callbacks: pay success, loading show, loading hide
	 * and the order message.
	 */
	public static void initGooglePlay(int func, int showfunc, int hidefunc, int hufunc) {
		GooglePlayHelper.initWithKey(instance, Config.appkey_google, func, showfunc, hidefunc, hufunc);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdjustHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdjustHelper.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results GooglePlayHelper does not claim get the default handling; before billing is
		// initialised, every result does.
		if (GooglePlayHelper.sHelper == null
				|| !GooglePlayHelper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check lets an activity that never initialised billing be destroyed without touching
		// the helper.
		if (GooglePlayHelper.sHelper != null) {
			GooglePlayHelper.dispose();
		}
	}
}
