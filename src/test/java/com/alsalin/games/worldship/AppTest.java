/*
 * Robolectric tests of the start-up chain, the install-referrer receiver and AdjustHelper's event
 * calls. Before each test a proxy logger captures Adjust's formatted messages into adjustLog.
 * Adjust rejects the configured app token and logs an error on each call that reaches it, so
 * counting that line counts the calls. The looper is driven by hand, so delayed starts happen only
 * when a test advances time.
 */
package com.alsalin.games.worldship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.ILogger;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/** What Adjust logs, seen through its logger. */
	private final List<String> adjustLog = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void recordAdjust() {
		// Replaces Adjust's logger before each test, so every message Adjust logs during the test
		// lands in adjustLog.
		AdjustFactory.setLogger((ILogger) Proxy.newProxyInstance(ILogger.class.getClassLoader(),
				new Class<?>[] { ILogger.class }, (proxy, method, args) -> {
					// Logging methods take a format string and a varargs array; calls of another
					// shape, such as setting the log level, are ignored.
					if (args != null && args[0] instanceof String) {
						adjustLog.add(String.format((String) args[0], (Object[]) args[1]));
					}
					return null;
				}));
	}

	@Test
	public void launcherOpensSplashThenGameAndFinishes() {
		// Left within the first second, the logo screen opens nothing.
		Robolectric.buildActivity(LogoActivity.class).setup().pause().stop().destroy();
		// Advances the paused main looper by one second, running anything posted within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// getNextStartedActivity also removes the intent it returns, so later checks see only new
		// starts.
		assertNull(shadowOf(app).getNextStartedActivity());

		LogoActivity logo = Robolectric.setupActivity(LogoActivity.class);
		assertFalse(logo.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(logo.isFinishing());
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

		// Built with the intent LogoActivity sent, as Android would; setup runs onCreate through
		// onResume.
		SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		assertTrue(splashActivity.isFinishing());
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals(Worldship.class.getName(), game.getComponent().getClassName());

		ActivityController<Worldship> controller = Robolectric.buildActivity(Worldship.class, game).setup();
		// instance is static and holds the most recently created Worldship, so this shows onCreate
		// set it.
		assertSame(controller.get(), Worldship.instance);
		// Adjust refuses the placeholder app token, then the resume and the pause reach it.
		assertTrue(adjustLog.contains("Malformed App Token 'YOUR_ADJUST_APP_TOKEN'"));
		assertEquals(1, Collections.frequency(adjustLog, "Adjust not initialized correctly"));
		controller.pause();
		// Worked count: setup's onResume gave the first refusal, and this onPause gives the
		// second.
		assertEquals(2, Collections.frequency(adjustLog, "Adjust not initialized correctly"));
	}

	@Test
	public void installReferrerReachesCustomReceiver() {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()));
		// The broadcast is delivered through the main looper, so the looper must run before the
		// log is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowLog.getLogsForTag("google analyzer").size());
	}

	@Test
	public void eventsReachAdjustAndABadAmountThrows() {
		// Each tracked event reaches Adjust and is refused, adding one error line: 1 after this
		// call, 2 after the purchase event.
		AdjustHelper.traceEvent("abc123");
		assertEquals(1, Collections.frequency(adjustLog, "Adjust not initialized correctly"));
		AdjustHelper.tracePurchaseEvent("4.99", "GPA.1");
		assertEquals(2, Collections.frequency(adjustLog, "Adjust not initialized correctly"));
		try {
			// The comma form fails to parse, and the exception comes before Adjust is reached, so
			// the count stays at 2.
			AdjustHelper.tracePurchaseEvent("4,99", "GPA.2");
			// Reached only if nothing was thrown; the catch below takes only
			// NumberFormatException, so this error fails the test.
			throw new AssertionError("a non-numeric amount is tracked");
		} catch (NumberFormatException expected) {
			assertEquals(2, Collections.frequency(adjustLog, "Adjust not initialized correctly"));
		}
	}
}
