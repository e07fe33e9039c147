/*
 * Follows the chain of activity starts from LogoActivity, giving each step one second of
 * main-looper time, and stops at the first Worldship.
 */
package com.alsalin.games.worldship;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric, its host: mvn -q test -Dtest=Launch. It launches LogoActivity as
 * Android would, and starts each activity the app asks for until Worldship runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// Sends Robolectric's log output to the console, so the app's logs show during the run.
		ShadowLog.stream = System.out;
		Intent next = new Intent(RuntimeEnvironment.getApplication(), LogoActivity.class);
		Activity activity = null;
		// If a step starts no activity, next is null and the following round throws, which ends
		// the run.
		while (!(activity instanceof Worldship)) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
			System.out.println("started " + type.getSimpleName());
			// One second lets LogoActivity's delayed start fire; AppTest shows it starts nothing
			// sooner.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
	}
}
