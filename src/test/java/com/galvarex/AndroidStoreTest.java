/*
 * Tests the in-app store bridge under Robolectric. Before each test, start launches the game
 * activity through GameHost, sets up two products, creates an AndroidStore and keeps the
 * AndroidStoreInterface it fills. Each test then calls store methods as the game's scripts would
 * and checks two things together: the "Store.Method()" messages read back with GameHost.sent, and
 * the data the interface hands out afterwards. Order matters within a test: product info must be
 * requested before a purchase can succeed, and Cleanup turns later calls into failures.
 */
package com.galvarex;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.util.Base64;

import com.android.billingclient.api.c_2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidStoreTest
{
    /**
     * Rebuilt in start for every test; game is the interface the store writes results into for the
     * game to fetch.
     */
    private AndroidStore store;
    private AndroidStoreInterface game;

    @Before
    public void start() throws Exception
    {
        // The returned controller is dropped; only the launch's effect on the running app is
        // needed, since the activity test shows it sets UnityPlayer.currentActivity.
        GameHost.launch(null);
        // Reset comes before the two AddProduct calls, and all three come before the store is
        // created. gem gets type "inapp" and vip gets "subs", matching how the tests later pass
        // them as iap and subscription ids.
        c_2.Reset();
        c_2.AddProduct("gem", "inapp");
        c_2.AddProduct("vip", "subs");
        store = new AndroidStore();
        // The second argument is the object name that prefixes every message, which is why the
        // expected strings all start with "Store.".
        store.Init(false, "Store");
        game = store.GetInterface();
    }

    /**
     * Returns the newest message. It throws IndexOutOfBoundsException when nothing was sent,
     * because size() - 1 is then -1.
     */
    private String lastSent()
    {
        List<String> sent = GameHost.sent();
        return sent.get(sent.size() - 1);
    }

    /** Buys a loaded product, the test setting how the purchase ends, and returns its purchase JSON. */
    private JSONObject buy(String id, boolean subscription, int state) throws Exception
    {
        // The state must be set before Purchase, since it decides how that one purchase ends. With
        // state 1 the data is read from the single-purchase holder; with any other state (2 in
        // these tests) it is read from the pending holder.
        c_2.SetNextPurchaseState(state);
        store.Purchase(id, subscription);
        AndroidStoreInterface.SinglePurchaseDataHolder bought = state == 1 ? game.GetSinglePurchaseData() : game.GetPendingPurchaseData();
        return new JSONObject(bought.GetPurchaseData());
    }

    @Test
    public void initReportsSupportAndCleanupDisconnects()
    {
        // Init alone sends exactly these two support requests, in this order.
        assertEquals(asList("Store.RequestOnIAPSupported()", "Store.RequestOnSubsSupported()"), GameHost.sent());

        // After Cleanup, Acknowledge fails at once with "Billing Client not ready" rather than
        // reaching the token or product checks.
        store.Cleanup();
        store.Acknowledge("token", "gem", "order");
        assertEquals("Store.RequestAcknowledgeFailed()", lastSent());
        assertEquals("Acknowledge failed Billing Client not ready", game.GetAcknowledgeFailedMessage());
    }

    @Test
    public void productInfoComesBackInBatches() throws Exception
    {
        // 45 ids are all registered as "inapp". The checks below confirm that every id comes back
        // and that coins44 sits at index 44, so the last item keeps its place.
        String[] ids = new String[45];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = "coins" + i;
            c_2.AddProduct(ids[i], "inapp");
        }

        // "unknown" was never added, so the subscription array holds only vip.
        store.RequestProductInfo(ids, new String[] { "vip", "unknown" });

        assertEquals("Store.RequestProductInfoReceived()", lastSent());
        AndroidStoreInterface.ProductInfoHolder info = game.GetProductInfo();
        String[] iaps = info.GetIap().GetArray();
        assertEquals(45, iaps.length);
        assertEquals("coins44", new JSONObject(iaps[44]).getString("productId"));
        assertEquals(1, info.GetSubs().GetArray().length);
        assertEquals("vip", new JSONObject(info.GetSubs().GetArray()[0]).getString("productId"));
    }

    @Test
    public void productInfoFailsWithNoKnownProduct()
    {
        // Neither list names a product of its own type: "unknown" does not exist, and gem is an
        // inapp product asked for as a subscription. The failure message names the iap side.
        store.RequestProductInfo(new String[] { "unknown" }, new String[] { "gem" });

        assertEquals("Store.RequestProductInfoFailed()", lastSent());
        assertEquals("Failed Iap", game.GetProductInfoFailedMessage());
    }

    @Test
    public void purchaseFailsUnpaidAndCompletesOrPendsWhenSet() throws Exception
    {
        // Before any product info is loaded the purchase fails at once. The message runs the
        // product id straight onto "id" with no space.
        store.Purchase("gem", false);
        assertEquals("Null sku details for product idgem", game.GetPurchaseFailedMessage());

        store.RequestProductInfo(new String[] { "gem" }, new String[] { "vip" });
        // No next purchase state has been set since Reset, so the purchase ends with code 1 and no
        // data.
        store.Purchase("gem", false);
        assertEquals("Store.RequestPurchaseFailed()", lastSent());
        assertEquals("Purchase updated code is 1. Data Does not Exist", game.GetPurchaseFailedMessage());

        // State 1 completes the purchase and gives it a non-empty purchase token.
        JSONObject bought = buy("gem", false, 1);
        assertEquals("Store.RequestPurchaseSuccess()", lastSent());
        assertEquals("gem", bought.getString("productId"));
        assertFalse(bought.getString("purchaseToken").isEmpty());

        // State 2 on a subscription leaves it pending, and the game reads it from the pending
        // holder.
        assertEquals("vip", buy("vip", true, 2).getString("productId"));
        assertEquals("Store.RequestPurchasePending()", lastSent());
    }

    @Test
    public void queryPurchasesListsOwnedAndPendingOfBothTypes() throws Exception
    {
        store.RequestProductInfo(new String[] { "gem" }, new String[] { "vip" });
        buy("gem", false, 1);
        buy("vip", true, 1);
        // After these calls there are two owned purchases (gem and vip) and one pending gem
        // purchase.
        JSONObject pending = buy("gem", false, 2);

        // Owned items of both types come back in one list, in buying order. The pending gem is
        // reported separately, and its data compares equal once both sides are normalised through
        // JSONObject.toString.
        store.QueryPurchases();
        assertEquals("Store.RequestPurchaseInfoReceived()", lastSent());
        assertArrayEquals(new String[] { "gem", "vip" }, game.GetPurchasesInfo().GetPurchaseItemList().GetArray());
        AndroidStoreInterface.PurchasesInfoHolder pendingInfo = game.GetPendingInfo();
        assertArrayEquals(new String[] { "gem" }, pendingInfo.GetPurchaseItemList().GetArray());
        assertEquals(pending.toString(), new JSONObject(pendingInfo.GetPurchaseDataList().GetArray()[0]).toString());

        // After Cleanup the same query fails instead of listing purchases.
        store.Cleanup();
        store.QueryPurchases();
        assertEquals("Store.RequestPurchaseInfoFailed()", lastSent());
    }

    @Test
    public void acknowledgeAndConsumeAnswerWithTheFirstFailedCheck() throws Exception
    {
        // An empty subscription array is accepted, and gem still loads as an iap.
        store.RequestProductInfo(new String[] { "gem" }, new String[0]);
        String token = buy("gem", false, 1).getString("purchaseToken");

        // On success the acknowledge data echoes the token, the product id and the order id that
        // were passed in.
        store.Acknowledge(token, "gem", "order1");
        AndroidStoreInterface.ConsumeHolder acknowledged = game.GetAcknowledgeData();
        assertEquals(asList(token, "gem", "order1"),
                asList(acknowledged.GetPurchaseToken(), acknowledged.GetProductId(), acknowledged.GetTransactionId()));
        // These three failures are queued and then read back one by one in the same order, so each
        // read takes the oldest message. The empty-token call shows the token check runs before
        // the product check.
        store.Acknowledge("", "gem", "order1");
        store.Acknowledge(token, "vip", "order1");
        store.Acknowledge("not-owned", "gem", "order1");
        assertEquals("Acknowledge failed No or empty purchase token", game.GetAcknowledgeFailedMessage());
        assertEquals("Acknowledge failed Unknown product vip", game.GetAcknowledgeFailedMessage());
        assertEquals("Acknowledge failed Error response code: Item not owned", game.GetAcknowledgeFailedMessage());

        // Consuming the acknowledged token succeeds. The second consume of the same token then
        // fails as "Item not owned", so consuming ends ownership.
        store.Consume(token, "gem", "order2");
        assertEquals("Store.RequestConsumeSuccess()", lastSent());
        assertEquals("order2", game.GetConsumeData().GetTransactionId());
        store.Consume(token, "gem", "order2");
        assertEquals("Consume failed Error response code: Item not owned", game.GetConsumeFailedMessage());
        // A null token gets the same message as an empty one.
        store.Consume(null, "gem", "order2");
        assertEquals("Consume failed No or empty purchase token", game.GetConsumeFailedMessage());
    }

    @Test
    public void verifyAcceptsOnlyTheKeysSignatureOfTheData() throws Exception
    {
        // A fresh 1024-bit RSA key pair is made on every run, and the exact JSON text is signed
        // with SHA1withRSA. Verify receives the signature and the public key as Base64 DEFAULT
        // strings.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"gem\"}".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(store.Verify("{\"productId\":\"gem\"}", signature, publicKey));
        // Verify must return false, without throwing, when the data differs, when the signature is
        // 128 zero bytes (the signature length for a 1024-bit key), and when the key bytes are not
        // a key at all.
        assertFalse(store.Verify("{\"productId\":\"vip\"}", signature, publicKey));
        assertFalse(store.Verify("{\"productId\":\"gem\"}", Base64.encodeToString(new byte[128], Base64.DEFAULT), publicKey));
        assertFalse(store.Verify("{\"productId\":\"gem\"}", signature, Base64.encodeToString("no key".getBytes(), Base64.DEFAULT)));
    }
}
