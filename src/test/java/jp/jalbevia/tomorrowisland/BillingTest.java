/*
 * Drives billing through BillingUnityPlayerActivity's static calls against StandInBillingStore,
 * then checks the messages Unity receives, what checkTransaction answers and what
 * restoreTransaction resends. Messages read as GameObject.Method(args), with fields joined by
 * ##TF##. A purchase runs from startBuy to the store's purchase screen, and then to
 * onActivityResult under REQUEST_BUY_INTENT. A completed purchase becomes a stored row, which
 * checkTransaction sees, restore resends and clearTransaction removes.
 */
package jp.jalbevia.tomorrowisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;

import com.android.vending.billing.StandInBillingStore;
import com.unity3d.player.BillingUnityPlayerActivity;

import java.util.Arrays;
import java.util.Collections;

import jp.co.brisarex.android.billing.IInAppBillingWrapper;
import jp.jalbevia.common.android.plugin.gamecenter.activity.GamecenterUnityPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BillingTest extends UnityHostTestBase {

	/** startBuy, then the purchase screen that it started. */
	private Intent buy(String product, String orderId) {
		// The listener must be set first; without it startBuy starts nothing and sends nothing, as
		// callsWithoutListenerOrActivityGiveError1000 shows.
		BillingUnityPlayerActivity.setListenerGameObject("Billing");
		BillingUnityPlayerActivity.startBuy(product, orderId);
		idle();
		// The screen is started as an IntentSender for a result, so its request code is read from
		// the activity, while the Intent itself comes from the app's queue of started activities.
		assertEquals(IInAppBillingWrapper.REQUEST_BUY_INTENT, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		return shadowOf(app).getNextStartedActivity();
	}

	private void screenResult(int resultCode, Intent data) {
		// Hands the activity a result as if the purchase screen had closed, under the same request
		// code that startBuy used.
		shadowOf(activity).callOnActivityResult(IInAppBillingWrapper.REQUEST_BUY_INTENT, resultCode, data);
		idle();
	}

	@Test
	public void startBuyStartsTheStoresPurchaseScreen() {
		Intent screen = buy("coin_100", "order-1");
		assertEquals(StandInBillingStore.PURCHASE_ACTION, screen.getAction());
		// The screen carries purchase data JSON for the product asked for, and Unity hears nothing
		// until the screen returns.
		assertTrue(screen.getStringExtra("INAPP_PURCHASE_DATA").contains("\"productId\":\"coin_100\""));
		assertEquals(Collections.emptyList(), unityMessages());
	}

	@Test
	public void completedPurchaseIsStoredAndReported() {
		Intent screen = buy("coin_100", "order-1");
		// The screen's own intent is passed back as the result data, so its INAPP_PURCHASE_DATA
		// becomes the reported purchase.
		screenResult(Activity.RESULT_OK, screen);
		String json = screen.getStringExtra("INAPP_PURCHASE_DATA");
		// The fields are the order ID given to startBuy, then the purchase JSON, then an empty
		// last field.
		assertEquals(Arrays.asList("Billing.OnCompletePurchase(order-1##TF##" + json + "##TF##)"), unityMessages());
		assertTrue(BillingUnityPlayerActivity.checkTransaction());
	}

	@Test
	public void cancelledPurchaseScreenSendsTheLastOrderId() {
		buy("coin_100", "order-7");
		// A cancel carries no data, so the order ID reported is the one given to the latest
		// startBuy.
		screenResult(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("Billing.OnCancelPurchase(order-7)"), unityMessages());
	}

	@Test
	public void purchaseScreenErrorIsReportedAs1099() {
		buy("coin_100", "order-1");
		// RESPONSE_CODE 7 with no purchase data is reported under 1099, with the code and its name
		// in the text. No row is stored, so checkTransaction stays false.
		screenResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		assertEquals(Arrays.asList("Billing.OnErrorPurchase(1099##TF## parsePurchase() RESPONSE_CODE:7 7:Item Already Owned)"),
				unityMessages());
		assertFalse(BillingUnityPlayerActivity.checkTransaction());
	}

	@Test
	public void checkTransactionAsksTheStoreWhenNothingIsStored() {
		assertFalse(BillingUnityPlayerActivity.checkTransaction());
		// With no stored row, checkTransaction asks the store, so a purchase the store owns makes
		// it true even though no row exists.
		store.addOwnedPurchase(app.getPackageName(), "coin_100", "order-2");
		assertTrue(BillingUnityPlayerActivity.checkTransaction());
	}

	@Test
	public void restoreResendsStoredRowsThenReportsAndConsumesTheStoresPurchases() {
		Intent screen = buy("coin_100", "order-1");
		screenResult(Activity.RESULT_OK, screen);
		store.addOwnedPurchase(app.getPackageName(), "gem_5", "order-2");

		BillingUnityPlayerActivity.restoreTransaction();
		// Message 0 is the purchase itself. Restore resends the stored order-1 row unchanged as
		// message 1, then reports the store's order-2 as message 2.
		assertEquals(3, unityMessages().size());
		assertEquals(unityMessages().get(0), unityMessages().get(1));
		assertTrue(unityMessages().get(2).startsWith("Billing.OnCompletePurchase(order-2##TF##{"));

		// The store's purchase was stored and consumed: a second restore sends the two rows only.
		BillingUnityPlayerActivity.restoreTransaction();
		// The second restore must repeat messages 1 and 2 in the same order: the order-1 row
		// first, then order-2, which now comes from its own row.
		assertEquals(unityMessages().subList(1, 3), unityMessages().subList(3, 5));
	}

	@Test
	public void clearTransactionStopsRestoreFromSendingIt() {
		screenResult(Activity.RESULT_OK, buy("coin_100", "order-1"));
		BillingUnityPlayerActivity.clearTransaction("order-1");
		BillingUnityPlayerActivity.restoreTransaction();
		// Only the purchase's own message remains: restore finds no row, and the store owns
		// nothing.
		assertEquals(1, unityMessages().size());
		assertFalse(BillingUnityPlayerActivity.checkTransaction());
	}

	@Test
	public void purchaseNotPurchasedIsConsumedWithoutMessageOrRow() {
		buy("coin_100", "order-1");
		// purchaseState 1 is CANCELED in Consts.PurchaseState's order, not PURCHASED.
		screenResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coin_100\",\"purchaseState\":1,\"developerPayload\":\"order-1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "sig"));
		assertEquals(Collections.emptyList(), unityMessages());
		assertFalse(BillingUnityPlayerActivity.checkTransaction());
	}

	@Test
	public void secondWriteOfOneHistoryIdUpdatesTheRow() {
		screenResult(Activity.RESULT_OK, buy("coin_100", "order-1"));
		Intent again = buy("coin_500", "order-1");
		screenResult(Activity.RESULT_OK, again);
		BillingUnityPlayerActivity.restoreTransaction();
		// Same order ID with a different product: the second write replaces the order-1 row.
		// Messages 0 and 1 come from the two purchases, and restore's message 2 holds coin_500's
		// JSON.
		assertEquals(3, unityMessages().size());
		assertTrue(unityMessages().get(2).contains(again.getStringExtra("INAPP_PURCHASE_DATA")));
	}

	@Test
	public void callsWithoutListenerOrActivityGiveError1000() {
		BillingUnityPlayerActivity.startBuy("coin_100", "order-1");
		BillingUnityPlayerActivity.restoreTransaction();
		// Before any listener is set, neither call starts a screen or sends a message.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(Collections.emptyList(), unityMessages());

		BillingUnityPlayerActivity.setListenerGameObject("Billing");
		// With the listener set, an activity that has been set up and then destroyed leads
		// startBuy to report 1000.
		Robolectric.buildActivity(GamecenterUnityPlayerActivity.class).setup().destroy();
		BillingUnityPlayerActivity.startBuy("coin_100", "order-1");
		assertEquals(Arrays.asList("Billing.OnErrorPurchase(1000##TF##No Initialize BillingWarraper)"), unityMessages());
	}

	@Test
	public void startBuyWithoutBillingServiceGivesError1001() {
		// Binding the billing service is made to fail before the activity is set up, so startBuy
		// reports 1001.
		shadowOf(app).declareActionUnbindable(StandInBillingStore.BIND_ACTION);
		Robolectric.buildActivity(GamecenterUnityPlayerActivity.class).setup();
		BillingUnityPlayerActivity.setListenerGameObject("Billing");
		BillingUnityPlayerActivity.startBuy("coin_100", "order-1");
		assertEquals(Arrays.asList("Billing.OnErrorPurchase(1001##TF##No Supported In App Billing)"), unityMessages());
	}

	@Test
	public void storeWithoutBillingSupportIsReportedAndRestoreFindsNothing() {
		bindStore(new StandInBillingStore(app) {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// Because isBillingSupported answers 3 here, setup and restore together produce
				// one message only: the 1099 BillingUnSupported! error.
				return 3;
			}
		});
		BillingUnityPlayerActivity.setListenerGameObject("Billing");
		Robolectric.buildActivity(GamecenterUnityPlayerActivity.class).setup();
		idle();
		BillingUnityPlayerActivity.restoreTransaction();
		assertEquals(Arrays.asList("Billing.OnErrorPurchase(1099##TF##BillingUnSupported!)"), unityMessages());
	}

	@Test
	public void callsWhileTheServiceIsDisconnectedGiveErrors() {
		// Each bound connection is told the service went away. After that, startBuy,
		// checkTransaction and restoreTransaction each send the same 1099 error once, three
		// messages in all, and checkTransaction also answers false.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceDisconnected(null);
		}
		BillingUnityPlayerActivity.setListenerGameObject("Billing");
		BillingUnityPlayerActivity.startBuy("coin_100", "order-1");
		assertFalse(BillingUnityPlayerActivity.checkTransaction());
		BillingUnityPlayerActivity.restoreTransaction();
		assertEquals(Collections.nCopies(3, "Billing.OnErrorPurchase(1099##TF##IInAppBillingService is not connected)"),
				unityMessages());
	}
}
