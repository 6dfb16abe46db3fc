/*
 * Connects a Unity game to the Android billing client. Init, Cleanup and each store request post a
 * matching *UIThread method to the Unity activity's UI thread, and results return to Unity through
 * AndroidStoreInterface callbacks. Init must run first, because it creates the interface, captures
 * the activity and starts the billing connection. When setup finishes, the support flags are set,
 * and purchases are checked against them. RequestProductInfo fills productDetails, which Purchase,
 * Acknowledge and Consume look up by id. Purchase outcomes arrive later through
 * onPurchasesUpdated, and Verify checks a SHA1withRSA signature against a Base64 public key.
 */
package com.galvarex;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidStore implements k {
    private static final String TAG = "AndroidStore";

    private static final int REQUEST_CODE_IAP = 1001;

    private e billingListener;
    /**
     * Stays null until InitUIThread runs on the UI thread, so the query, purchase, acknowledge and
     * consume paths test for null before using it.
     */
    private c_2 billingClient;
    private Activity unityActivity;

    /**
     * Set by Init; it gates Log and is handed to each query helper so that they log the same way.
     */
    private boolean logEnabled = false;

    /**
     * Both flags stay false until billing setup finishes and queryBillingSupported runs. Until
     * then PurchaseUIThread rejects every purchase, and PurchaseQuery is built with these values.
     */
    private boolean iapSupported = false;
    private boolean subsSupported = false;

    /**
     * Null before Init, so every result-forwarding method checks it and only logs when it is
     * missing.
     */
    private AndroidStoreInterface storeInterface = null;
    /**
     * Filled by AddProducts with entries keyed by details.b(), and read by the purchase,
     * acknowledge and consume paths. Entries are never removed, and a later product request
     * overwrites entries that share a key. The synchronized wrapper makes each single get or put
     * atomic.
     */
    private Map<String, l> productDetails = Collections.synchronizedMap(new HashMap<String, l>());

    /**
     * Package-private and empty: nothing works until Init is called.
     */
    AndroidStore() {
    }

    // Public interface used by Unity
    public void Init(boolean logEnabled, String productSuffix) {
        // The interface is created before the connection starts, so the support callbacks that
        // follow setup have somewhere to go.
        storeInterface = new AndroidStoreInterface(productSuffix, this);
        this.logEnabled = logEnabled;
        // Every later public call posts to this activity, so calling any of them before Init
        // throws a NullPointerException here.
        unityActivity = UnityPlayer.currentActivity;

        // Init returns as soon as the work is posted, and the connection completes later.
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitUIThread();
            }
        });
    }

    public void Cleanup() {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CleanupUIThread();
            }
        });
    }

    /**
     * The arrays are captured for the posted runnable. The outcome comes back as a single
     * ProductInfoReceived or ProductInfoFailed.
     */
    public void RequestProductInfo(final String[] iapItems, final String[] subsItems) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RequestProductInfoUIThread(iapItems, subsItems);
            }
        });
    }

    public void QueryPurchases() {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesUIThread();
            }
        });
    }

    public void Purchase(final String id, final boolean subscription) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseUIThread(id, subscription);
            }
        });
    }

    /**
     * transactionId is not used by the billing call; it is passed back unchanged with the success
     * callback so the caller can match the reply.
     */
    public void Acknowledge(final String purchaseToken, final String productId, final String transactionId) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcknowledgeUIThread(purchaseToken, productId, transactionId);
            }
        });
    }

    public void Consume(final String purchaseToken, final String productId, final String transactionId)
    {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConsumeUIThread(purchaseToken, productId, transactionId);
            }
        });
    }

    /**
     * Returns null if Init has not run.
     */
    public AndroidStoreInterface GetInterface() {
        return storeInterface;
    }

    public void Log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    //-------------------------------------------------------------------------------------------------
    // Private methods

    private void InitUIThread() {
        // The builder receives this object through a(this) before the client is built.
        c_2.a_2 clientBuilder = c_2.a(unityActivity);
        clientBuilder.a(this);
        clientBuilder.b();
        billingClient = clientBuilder.a();

        // Start connecting to Google Play
        billingClient.a(new e() {
            @Override
            public void onBillingServiceDisconnected() {
                Log("Billing service disconnected");
            }

            @Override
            public void onBillingSetupFinished(g billingResult) {
                Log("Billing service connected");
                queryBillingSupported();
            }
        });

        Log("Initialising store");
    }

    private void CleanupUIThread() {
        if (billingClient != null) {
            Log("Unbinding service");
            billingClient.a();
        }
    }

    /**
     * Starts the "inapp" and "subs" lookups together and joins them on a shared countdown. The
     * single-element arrays let the anonymous callbacks change the state they share.
     */
    private void RequestProductInfoUIThread(String[] iapItems, String[] subsItems) {
        Log("Requesting Iap info");

        final ProductInformationQuery iapQuery = new ProductInformationQuery("inapp", billingClient, iapItems, logEnabled);
        final ProductInformationQuery subsQuery = new ProductInformationQuery("subs", billingClient, subsItems, logEnabled);

        final boolean[] gotIap = new boolean[]{false};
        final boolean[] gotSubs = new boolean[]{false};
        // Starts at 2. Each callback decrements it, so only the callback that finishes second sees
        // 0 and calls CompleteProductInfo. Example: inapp returns true first (count 1, nothing
        // happens), then subs returns false (count 0, CompleteProductInfo(true, false, ...)).
        final int[] awaiting = new int[]{2};

        iapQuery.RequestProductInfo(new AsyncResult() {
            @Override
            public void OnResult(boolean result) {
                --awaiting[0];

                gotIap[0] = result;

                if (awaiting[0] == 0) {
                    CompleteProductInfo(gotIap[0], gotSubs[0], iapQuery, subsQuery);
                }
            }
        });
        subsQuery.RequestProductInfo(new AsyncResult() {
            @Override
            public void OnResult(boolean result) {
                --awaiting[0];

                gotSubs[0] = result;

                if (awaiting[0] == 0) {
                    CompleteProductInfo(gotIap[0], gotSubs[0], iapQuery, subsQuery);
                }
            }
        });
    }

    /**
     * Without a client, the caller gets the same failure text as a failed query.
     */
    private void QueryPurchasesUIThread() {
        if (billingClient == null) {
            Log("No billing service");
            PurchaseInfoFailed("Could not get any purchase information");
            return;
        }

        final PurchaseQuery query = new PurchaseQuery(billingClient, iapSupported, subsSupported, logEnabled);
        query.BeginQuery(new AsyncResult() {
            @Override
            public void OnResult(boolean result) {

                boolean gotIap = query.GotIap();
                boolean gotSubs = query.GotSubs();

                // The overall result must be true and at least one purchase type must have been
                // fetched. Any other combination produces one generic failure.
                if ((gotIap || gotSubs) && result) {

                    ArrayList<String> purchaseItem = query.GetPurchasedItems();
                    ArrayList<String> purchaseData = query.GetPurchasedData();
                    ArrayList<String> purchaseSig = query.GetPurchasedSignatures();
                    ArrayList<String> pendingItem = query.GetPendingItems();
                    ArrayList<String> pendingData = query.GetPendingData();
                    ArrayList<String> pendingSig = query.GetPendingSignatures();

                    // The six lists are sent as arrays, purchased first, then pending, each
                    // wrapped in an ArrayHolder by PurchaseInfoReceived.
                    PurchaseInfoReceived(purchaseItem.toArray(new String[purchaseItem.size()]),
                            purchaseData.toArray(new String[purchaseData.size()]),
                            purchaseSig.toArray(new String[purchaseSig.size()]),
                            pendingItem.toArray(new String[pendingItem.size()]),
                            pendingData.toArray(new String[pendingData.size()]),
                            pendingSig.toArray(new String[pendingSig.size()]));
                } else {
                    PurchaseInfoFailed("Could not get any purchase information");
                }
            }
        });
    }

    /**
     * Checks run in order: client present, purchase type supported, details known.
     */
    private void PurchaseUIThread(final String id, final boolean subscription) {
        if (billingClient == null) {
            PurchaseFailed("No billing client");
            return;
        }

        // Example: a subscription purchase with subsSupported false fails with "Iap type not
        // supported", even when iapSupported is true.
        if ((!iapSupported && !subscription) || (!subsSupported && subscription)) {
            PurchaseFailed("Iap type not supported");
            return;
        }

        // Present only if an earlier RequestProductInfo stored an entry under this id.
        l details = productDetails.get(id);

        if (details == null) {
            PurchaseFailed("Null sku details for product id" + id);
            return;
        }

        f.a_2 billingFlowParamsBuilder = f.e();
        billingFlowParamsBuilder.a(details);
        f purchaseParams = billingFlowParamsBuilder.a();

        // A non-zero code is reported as a failure immediately. With code 0 nothing is sent here:
        // PurchaseSuccess and PurchasePending are reached only from onPurchasesUpdated.
        g responseCode = billingClient.a(unityActivity, purchaseParams);

        if(responseCode.b() != 0) {
            PurchaseFailed("Error " + responseCode.b() + " for product id" + id);
            Log( responseCode.a() );
        }
    }

    /**
     * Guards run in order: token, client, client readiness from b(), known product. Each guard
     * reports its own message through AcknowledgeFailed, which prefixes "Acknowledge failed ".
     */
    private void AcknowledgeUIThread(final String purchaseToken, final String productId, final String transactionId) {

        if (purchaseToken == null || purchaseToken.isEmpty()) {
            AcknowledgeFailed("No or empty purchase token");
            return;
        }

        if (billingClient == null) {
            AcknowledgeFailed("Billing client null");
            return;
        }

        if (!billingClient.b()) {
            AcknowledgeFailed("Billing Client not ready");
            return;
        }

        // get the product details object
        l details = productDetails.get(productId);

        if (details == null) {
            AcknowledgeFailed("Unknown product " + productId);
            return;
        }

        a_2.a_3 billingFlowParamsBuilder = a_2.b();
        billingFlowParamsBuilder.a(purchaseToken);
        a_2 acknowledgePurchaseParams = billingFlowParamsBuilder.a();
        // Code 0 echoes the caller's token, productId and transactionId back as a success. Any
        // other code appends the result's a() text to the failure.
        billingClient.a(acknowledgePurchaseParams, new b_2() {
            @Override
            public void onAcknowledgePurchaseResponse(com.android.billingclient.api.g billingResult) {
                if (billingResult.b() == 0) {
                    AcknowledgeSuccess(purchaseToken, productId, transactionId);
                } else {
                    AcknowledgeFailed("Error response code: " + billingResult.a());
                }
            }
        });
    }

    /**
     * Follows the same guards and callback pattern as AcknowledgeUIThread, so the product must
     * also be present in productDetails.
     */
    private void ConsumeUIThread(final String purchaseToken, final String productId, final String transactionId) {

        if (purchaseToken == null || purchaseToken.isEmpty()) {
            ConsumeFailed("No or empty purchase token");
            return;
        }

        if (billingClient == null) {
            ConsumeFailed("Billing client null");
            return;
        }

        if (!billingClient.b()) {
            ConsumeFailed("Billing Client not ready");
            return;
        }

        // get the product details object
        l details = productDetails.get(productId);

        if (details == null) {
            ConsumeFailed("Unknown product " + productId);
            return;
        }

        h.a_2 consumeParamsBuilder = h.b();
        consumeParamsBuilder.a(purchaseToken);
        h consumeParams = consumeParamsBuilder.a();
        // The string passed to onConsumeResponse is ignored; success echoes the token the caller
        // supplied.
        billingClient.a(consumeParams, new i() {
            @Override
            public void onConsumeResponse(com.android.billingclient.api.g billingResult, String s) {
                if (billingResult.b() == 0) {
                    ConsumeSuccess(purchaseToken, productId, transactionId);
                } else {
                    ConsumeFailed("Error response code: " + billingResult.a());
                }
            }
        });
    }

    /**
     * The flag is stored before the null check, so purchase gating still follows the setup result
     * when no interface exists.
     */
    private void OnIAPSupported(boolean supported) {
        iapSupported = supported;

        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        if (supported)
        {
            storeInterface.OnIAPSupported();
        }
        else
        {
            storeInterface.OnIAPNotSupported();
        }
    }

    private void OnSubsSupported(boolean supported) {
        subsSupported = supported;

        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        if (supported)
        {
            storeInterface.OnSubsSupported();
        }
        else
        {
            storeInterface.OnSubsNotSupported();
        }
    }

    /**
     * Wraps each array in an ArrayHolder before handing them to the interface.
     */
    private void ProductInfoReceived(String[] iapInfo, String[] subsInfo) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        Log("Sending product info to Unity");
        storeInterface.ProductInfoReceived(new ArrayHolder(iapInfo), new ArrayHolder(subsInfo));
    }

    private void ProductInfoFailed(String text) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        Log("Product info failed: " + text);
        storeInterface.ProductInfoFailed(text);
    }

    private void PurchaseInfoReceived(String[] purchasedItems, String[] purchasedData, String[] purchasedSignatures,
                                      String[] pendingItems, String[] pendingData, String[] pendingSignatures) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        storeInterface.PurchaseInfoReceived(new ArrayHolder(purchasedItems), new ArrayHolder(purchasedData), new ArrayHolder(purchasedSignatures),
                new ArrayHolder(pendingItems), new ArrayHolder(pendingData), new ArrayHolder(pendingSignatures));
    }

    private void PurchaseInfoFailed(String text) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        // This message and the one passed on carry only the caller's text, with no separator
        // added.
        Log("Purchase info failed" + text);
        storeInterface.PurchaseInfoFailed(text);
    }

    private void PurchaseFailed(String text) {
        if (storeInterface == null) {
            Log("Purchase failed, null store interface");
            return;
        }

        Log("Purchase failed: " + text);
        storeInterface.PurchaseFailed(text);
    }

    private void PurchaseSuccess(String receipt, String signature) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        Log("Purchase success");
        storeInterface.PurchaseSuccess(receipt, signature);
    }

    /**
     * Unlike most of the other forwarders, this one does not log the failure; it only adds the
     * prefix for the interface.
     */
    private void AcknowledgeFailed(String text) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        storeInterface.AcknowledgeFailed("Acknowledge failed " + text);
    }

    private void AcknowledgeSuccess(String receipt, String productId, String transactionId) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        storeInterface.AcknowledgeSuccess(receipt, productId, transactionId);
    }

    private void ConsumeFailed(String text) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        storeInterface.ConsumeFailed("Consume failed " + text);
    }

    private void ConsumeSuccess(String receipt, String productId, String transactionId) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        storeInterface.ConsumeSuccess(receipt, productId, transactionId);
    }

    private void PurchasePending(String receipt, String signature) {
        if (storeInterface == null) {
            Log("Null store interface");
            return;
        }

        Log("Purchase pending");
        storeInterface.PurchasePending(receipt, signature);
    }

    /**
     * One-off purchases are reported as supported with no check. Subscriptions count as supported
     * only when the "subscriptions" query returns code 0. IAP support is always reported before
     * subscription support.
     */
    private void queryBillingSupported() {
        g responseCode = billingClient.a("subscriptions");

        OnIAPSupported(true);
        OnSubsSupported(responseCode.b() == 0);

        Log("Subs support error code : " + responseCode);
    }

    private void CompleteProductInfo(boolean gotIap, boolean gotSubs, ProductInformationQuery iapQuery, ProductInformationQuery subsQuery) {

        // Empty defaults mean a side that failed is sent as a zero-length array rather than null.
        // Example: gotIap true and gotSubs false gives filled iaps, empty subs, and
        // ProductInfoReceived.
        String iaps[] = new String[0];
        String subs[] = new String[0];

        if (gotIap) {
            iaps = iapQuery.GetProductInfoArray();
            AddProducts(iapQuery);
        }

        if (gotSubs) {
            subs = subsQuery.GetProductInfoArray();
            AddProducts(subsQuery);
        }

        // Only when both lookups fail does the caller get "Failed Iap".
        if (gotIap || gotSubs) {
            ProductInfoReceived(iaps, subs);
        } else {
            ProductInfoFailed("Failed Iap");
        }
    }

    /**
     * Null entries are skipped. Details that share a b() key replace the earlier entry.
     */
    private void AddProducts(ProductInformationQuery query) {
        List<l> products = query.GetSkuDetails();

        for (int i = 0; i < products.size(); ++i) {
            l details = products.get(i);

            if (null == details) {
                continue;
            }

            productDetails.put(details.b(), details);
        }
    }

    //-------------------------------------------------------------------------------------------------
    // IAP Verification

    public PublicKey GetPublicKey(String publickey) {
        // The Base64 text decodes to X.509 key bytes. Algorithm and key-spec errors are printed
        // and give null. Input that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException, which is not caught here.
        byte[] publicKeyBytes = Base64.decode(publickey, Base64.DEFAULT);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(publicKeySpec);
            return pubKey;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns false on a signature mismatch, a null key, or any caught exception, so false alone
     * does not say which happened. The data is signed as its bytes in the platform default
     * charset.
     */
    public boolean Verify(String data, String signature,String publickey)
    {
        byte[] signedData = data.getBytes();
        byte[] signatureBytes = Base64.decode(signature.getBytes(), Base64.DEFAULT);

        try {
            PublicKey key = GetPublicKey(publickey);

            if (key == null) {
                return false;
            }

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData);
            return sig.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.g billingResult, List<j> list) {

        // Purchases are dispatched only when the code is 0 and the list is non-empty. States other
        // than the two handled are skipped without any callback.
        if(billingResult.b() == 0 && list != null && list.size() > 0)
        {
            for(int i = 0 ; i < list.size() ; ++i){

                j purchase = list.get(i);

                String data = purchase.a();
                String signature = purchase.d();

                // 1 = purchased, 2 = pending
                switch(purchase.b())
                {
                    case 1:
                        PurchaseSuccess(data, signature);
                        break;
                    case 2:
                        PurchasePending(data,signature);
                        break;
                }
            }
        }
        else{

            // Example: code 0 with an empty list sends "Purchase updated code is 0. Empty list". A
            // non-zero code with a non-empty list keeps "Data Exists".
            String dataExists = "Data Exists";
            String extraInfo = dataExists;
            if(list == null)
            {
                extraInfo = "Data Does not Exist";
            }

            if(list != null && list.size() == 0)
            {
                extraInfo = "Empty list";
            }

            PurchaseFailed("Purchase updated code is " + billingResult.b() + ". " + extraInfo);
        }
    }
}
