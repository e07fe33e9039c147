/*
 * Drives GooglePlayHelper from end to end in Robolectric. A StandInBillingService is registered as
 * the service IabHelper binds, an RSA pair made once per class signs its purchases, and Lua's
 * callbacks are read back from the log lines the bridge stub writes. Each test starts a fresh
 * Worldship and may first seed the "purchases" preferences the way an earlier run would. It then
 * checks what reached Lua, what Play still owns and what stays stored. settle lets billing threads
 * finish, and beats drives the heartbeat queue.
 */
package com.alsalin.games.worldship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alsalin.games.worldship.util.Base64;
import com.android.vending.billing.StandInBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/** Lua's callback handles here: 1 pay success, 2 loading show, 3 loading hide, 4 order message. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static KeyPair keys;
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInBillingService play;
	private ActivityController<Worldship> game;
	private SharedPreferences purchases;

	@BeforeClass
	public static void makeKeys() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	@Before
	public void startGame() {
		play = new StandInBillingService(app);
		// Binding to the exact intent IabHelper.startSetup builds now connects to play instead of
		// failing.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		game = Robolectric.buildActivity(Worldship.class).setup();
		// Tests seed and read order state here under keys such as purchasenum, orderidN,
		// signatureN, originalsN and typeN.
		purchases = app.getSharedPreferences("purchases", 0);
	}

	private void initWithTestKey() {
		// Handles 1 to 4 as listed in the class comment; the key is the pair's public half in
		// X.509 form, as Base64 without line breaks.
		GooglePlayHelper.initWithKey(game.get(), Base64.encode(keys.getPublic().getEncoded()), 1, 2, 3, 4);
		settle();
	}

	/** Lets the billing threads finish and the main looper run what they post. */
	private static void settle() {
		// Fifty rounds of a 10 ms sleep and a looper drain, about half a second; a billing thread
		// slower than that would leave its listener unrun.
		for (int i = 0; i < 50; ++i) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Worker threads post listeners to the main looper, which Robolectric keeps paused, so
			// they run only here.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lua buys the product, and Play's purchase screen ends as the stand-in plays it. */
	private void buy(String sku) throws Exception {
		GooglePlayHelper.pay(sku);
		// launchPurchaseFlow opens Play's screen with startIntentSenderForResult, which
		// Robolectric records without running; this reads it back.
		IntentSenderRequest request = shadowOf(game.get()).getLastIntentSenderRequest();
		assertEquals(GooglePlayHelper.RC_REQUEST, request.requestCode);
		Intent result = play.playPurchaseScreen();
		// The result goes in through Worldship.onActivityResult, the same way Android would
		// deliver it after Play's screen closes.
		game.get().onActivityResult(request.requestCode, StandInBillingService.resultCode(result), result);
		settle();
	}

	/** The strings Lua got through the callback with this handle. */
	private static List<String> lua(int handle) {
		List<String> got = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
			// Example: "callLuaFunctionWithString 4 {...}" gives "{...}" for handle 4. The
			// trailing space keeps handle 1 from matching 10.
			if (item.msg.startsWith("callLuaFunctionWithString " + handle + " ")) {
				got.add(item.msg.substring(("callLuaFunctionWithString " + handle + " ").length()));
			}
		}
		return got;
	}

	private static void beats(int n) {
		for (int i = 0; i < n; ++i) {
			GooglePlayHelper.onHeatBeat();
			// 300 ms of looper time after each beat lets anything the beat schedules within that
			// window run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
	}

	/** A product Play owns, bought outside this run: its purchase screen result. */
	private Intent own(String sku) throws Exception {
		// A paid purchase is signed and recorded as owned. Nothing consumes it here, so Play still
		// holds it when the game sets up.
		play.setPaid(keys.getPrivate());
		play.getBuyIntent(3, app.getPackageName(), sku, "inapp", "");
		return play.playPurchaseScreen();
	}

	private static String orderId(Intent owned) throws Exception {
		return new JSONObject(owned.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
	}

	/** An order granted in an earlier run and not yet confirmed by the game's server. */
	private void storeUnconfirmed(int slot, String orderId) throws Exception {
		// purchasenum counts the slots in use, so slot 2 sets it to 3. The signature is plain
		// text, yet the tests still expect these orders to be resent.
		purchases.edit().putInt("purchasenum", slot + 1).putString("orderid" + slot, orderId)
				.putString("signature" + slot, "signature of " + orderId)
				.putString("originals" + slot, new JSONObject().put("orderId", orderId).toString())
				.putString("type" + slot, "inapp").commit();
	}

	private static int ownedCount(StandInBillingService play) {
		return play.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
	}

	@Test
	public void paidPurchaseIsGrantedAndResentUntilConfirmed() throws Exception {
		initWithTestKey();
		play.setPaid(keys.getPrivate());
		buy(Config.SKU_IT1);

		// Handle 2, the loading show, fired once for the one purchase.
		assertEquals(1, lua(2).size());
		// 0 means the purchase was consumed after it was granted.
		assertEquals(0, ownedCount(play));
		String orderId = purchases.getString("orderid0", "");
		// Handle 4 got a JSON message naming the stored order and its product.
		JSONObject message = new JSONObject(lua(4).get(0));
		assertEquals(orderId, message.getString("orderid"));
		assertEquals(Config.SKU_IT1, message.getString("productid"));

		// Eleven beats give exactly one send and the twelfth a second, so an unconfirmed order is
		// resent while it waits.
		beats(11);
		assertEquals(1, lua(1).size());
		JSONObject sent = new JSONObject(lua(1).get(0));
		// The sent signature is Base64 of the stored signature string's bytes, a second encoding
		// on top of the one the purchase already had.
		assertEquals(Base64.encode(purchases.getString("signature0", "").getBytes()), sent.getString("signature"));
		assertEquals(purchases.getString("originals0", ""), sent.getString("originals"));
		beats(1);
		assertEquals(2, lua(1).size());

		// Confirmation goes by order id: twelve more beats send nothing, and the stored slot is
		// gone.
		GooglePlayHelper.payWebSuccess(orderId);
		beats(12);
		assertEquals(2, lua(1).size());
		assertFalse(purchases.contains("orderid0"));
	}

	@Test
	public void unpaidPurchaseGrantsNothing() throws Exception {
		initWithTestKey();
		// setPaid is never called here, so the screen ends cancelled.
		buy(Config.SKU_IT2);
		assertTrue(lua(2).isEmpty());
		assertTrue(lua(4).isEmpty());
		assertEquals(0, purchases.getInt("purchasenum", 0));
	}

	@Test
	public void placeholderKeyVerifiesNoPurchaseAndTheProductStaysOwned() throws Exception {
		// Goes through Worldship with Config.appkey_google, a key that cannot verify the test
		// pair's signatures, so the paid purchase is rejected and never consumed.
		Worldship.initGooglePlay(1, 2, 3, 4);
		settle();
		play.setPaid(keys.getPrivate());
		buy(Config.SKU_IT3);
		assertTrue(lua(2).isEmpty());
		assertEquals(0, purchases.getInt("purchasenum", 0));
		assertEquals(1, ownedCount(play));

		// The product is still owned, so Play answers 7 and the helper shows the dialog checked
		// below.
		GooglePlayHelper.pay(Config.SKU_IT3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Item Already Owned", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void setupRetriesConsumesQueuesStoredOrdersAndDisposesOnDestroy() throws Exception {
		// A purchase Play still holds plus a record under purchase0* keys, as if an earlier
		// consume had failed. Setup is expected to consume it and tell Lua.
		Intent failedConsume = own(Config.SKU_MIN);
		purchases.edit().putInt("purchase_consume_num", 1)
				.putString("purchase0type", "inapp")
				.putString("purchase0orderid", orderId(failedConsume))
				.putString("purchase0signature", failedConsume.getStringExtra("INAPP_DATA_SIGNATURE"))
				.putString("purchase0jsoninfo", failedConsume.getStringExtra("INAPP_PURCHASE_DATA")).commit();
		Intent stillOwned = own(Config.SKU_MAX);
		// Slot 0 of the unconfirmed list, which is separate from the purchase_consume_num list
		// above.
		storeUnconfirmed(0, "GPA.STORED");

		initWithTestKey();
		// Both owned products were consumed during setup.
		assertEquals(0, ownedCount(play));
		String granted = lua(4).toString();
		assertTrue(granted, granted.contains(orderId(failedConsume)) && granted.contains(orderId(stillOwned)));

		// A single beat resends both the recovered order and the stored one.
		beats(1);
		String sent = lua(1).toString();
		assertTrue(sent, sent.contains(orderId(failedConsume)) && sent.contains("GPA.STORED"));

		game.destroy();
		// Destroying the activity disposes the helper, which unbinds its one billing connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void confirmingOrDroppingLaterOrdersKeepsAnEarlierOneUnconfirmed() throws Exception {
		storeUnconfirmed(0, "GPA.A");
		storeUnconfirmed(1, "GPA.B");
		storeUnconfirmed(2, "GPA.C");
		initWithTestKey();
		// Confirming C and dropping B both act on slots after A's, so A must survive them.
		GooglePlayHelper.payWebSuccess("GPA.C");
		GooglePlayHelper.payWebFailedWithOpt("GPA.B");

		// Clears the bridge log so that lua(1) sees only what follows the second init.
		ShadowLog.clear();
		// A second init reads the stored slots again, showing what the removals left behind.
		initWithTestKey();
		beats(1);
		String sent = lua(1).toString();
		assertTrue(sent, sent.contains("GPA.A") && !sent.contains("GPA.B") && !sent.contains("GPA.C"));
	}
}
