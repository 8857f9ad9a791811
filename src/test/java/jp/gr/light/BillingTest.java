/*
 * Checks the activity's billing calls against StandInBillingService, which is bound in the
 * market's place. The @Before maps the market's bind intent to that service, so the bindService
 * the activity makes during launch connects to it. Item and ownership queries complete on worker
 * threads and are awaited through status getters. Purchases go out through
 * startIntentSenderForResult with request code 1234 and return through onActivityResult. In these
 * tests the response is -1 while pending, 0 on success and 1 when the buyer cancels.
 */
package jp.gr.light;

import static jp.gr.light.AppTest.await;
import static jp.gr.light.AppTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import jp.co.rakuten.appmarket.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private StandInBillingService market;

	// The host's part: the app's bindService intent reaches the market's stand-in.
	@Before
	public void connectMarket() {
		market = new StandInBillingService(RuntimeEnvironment.getApplication());
		market.addItem("complete", "¥1,800");
		market.addItem("marie", "¥500");
		Intent bind = new Intent("jp.co.rakuten.appmarket.billing.InAppBillingService.BIND")
				.setPackage("jp.co.rakuten.appmarket");
		// This shadow mapping makes an intent with this action and package bind to the given
		// binder. Without it the bind finds no service, as in AppTest.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("jp.co.rakuten.appmarket", "BillingService"), market);
	}

	@Test
	public void items() throws Exception {
		MalieActivity activity = launch().get();
		activity.getItems();
		// 1 is the busy value of the items state. The test expects 2 once the answer is in.
		await(() -> activity.getItemsState() != 1);
		assertEquals(2, activity.getItemsState());
		assertEquals(0, activity.getResponse());
		assertEquals(2, activity.getItemCount());
		assertEquals("¥1,800", activity.getItemPrice("complete"));
		assertEquals("¥500", activity.getItemPrice("marie"));
		// An id missing from the catalogue is expected to give an empty string, not null.
		assertEquals("", activity.getItemPrice("kei"));
	}

	@Test
	public void ownedItems() throws Exception {
		MalieActivity activity = launch().get();
		activity.getOwnedItems();
		// The wait ends on the response leaving -1. The second query at the next await therefore
		// relies on getOwnedItems setting the response back to -1, or the wait would pass at once
		// on the earlier 0.
		await(() -> activity.getResponse() != -1);
		assertEquals(0, activity.getOwnedItemCount());

		// getPurchases copies the owned list on each call, so only queries made after this line
		// see marie.
		market.markOwned("marie");
		activity.getOwnedItems();
		await(() -> activity.getResponse() != -1);
		assertEquals(1, activity.getOwnedItemCount());
		assertEquals("marie", activity.getOwnedItem(0));
	}

	@Test
	public void purchase() throws Exception {
		ActivityController<? extends MalieActivity> controller = AppTest.build();
		MalieActivity activity = controller.get();
		// Before setup no activity callbacks have run, so there is no connection yet. setup runs
		// create, start and resume and idles the looper, which delivers onServiceConnected.
		assertFalse(activity.isBillingConnected());
		controller.setup();
		assertTrue(activity.isBillingConnected());
		assertTrue(activity.isEnableCheckout());

		activity.buyItem("complete");
		// Robolectric records both the intent-sender request with its code and the activity intent
		// wrapped in the PendingIntent, which is read next.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(1234, request.requestCode);
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals(StandInBillingService.PURCHASE_ACTION, screen.getAction());
		assertEquals("complete", screen.getStringExtra("ITEM_ID"));
		// No result has come back yet, so the response stays at the pending -1.
		assertEquals(-1, activity.getResponse());

		// A successful result carries the response code, the purchase JSON and its signature, as
		// the market returns them.
		Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"complete\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, bought);
		assertEquals(0, activity.getResponse());

		activity.buyItem("marie");
		// A cancelled result with no data is expected to set the response to 1.
		shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_CANCELED, null);
		assertEquals(1, activity.getResponse());

		controller.destroy();
		// Destroying the activity is expected to release the market connection exactly once.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
