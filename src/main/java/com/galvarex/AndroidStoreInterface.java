/*
 * Hands store results over to a Unity game object. Each result method stores its payload in its
 * own LockedQueue, then sends the game object a Unity message with an empty argument. The
 * receiving script pulls the payload back by calling the matching getter. Because results wait in
 * arrival order, several results of one kind can pile up until read, and each getter returns null
 * once its queue is drained. Support notifications carry no payload and only send a message, while
 * the holder classes bundle payloads that have more than one part.
 */
package com.galvarex;

import com.unity3d.player.UnityPlayer;

public class AndroidStoreInterface
{
    /**
     * Payload for both consume and acknowledge results. As a non-static inner class it can only be
     * built through an AndroidStoreInterface instance, which is how the result methods here create
     * it.
     */
    public class ConsumeHolder
    {
        private String m_purchaseToken = "";
        private String m_productId = "";
        private String m_transactionId = "";

        public ConsumeHolder(String purchaseToken, String productId, String transactionId)
        {
            m_purchaseToken = purchaseToken;
            m_productId = productId;
            m_transactionId = transactionId;
        }

        public String GetPurchaseToken()
        {
            return m_purchaseToken;
        }

        public String GetProductId()
        {
            return m_productId;
        }

        public String GetTransactionId()
        {
            return m_transactionId;
        }
    };

    /**
     * Pairs the in-app product list with the subscription product list from one product info
     * result. Either may be null if the caller passed null, since nothing here checks them.
     */
    public class ProductInfoHolder
    {
        private ArrayHolder m_iap = null;
        private ArrayHolder m_subs = null;

        public ProductInfoHolder(ArrayHolder iap, ArrayHolder subs)
        {
            m_iap = iap;
            m_subs = subs;
        }

        public ArrayHolder GetIap()
        {
            return m_iap;
        }

        public ArrayHolder GetSubs()
        {
            return m_subs;
        }
    };

    /**
     * Keeps the purchase data text and its signature together, so the receiver gets both from one
     * queue entry instead of matching two queues.
     */
    public class SinglePurchaseDataHolder
    {
        private String m_purchaseData = "";
        private String m_dataSignature = "";

        public SinglePurchaseDataHolder(String purchaseData, String dataSignature)
        {
            m_purchaseData = purchaseData;
            m_dataSignature = dataSignature;
        }

        public String GetPurchaseData()
        {
            return m_purchaseData;
        }

        public String GetDataSignature()
        {
            return m_dataSignature;
        }
    };

    /**
     * Three parallel lists describing a set of purchases. Entries are matched only by the caller's
     * ordering, and nothing here checks that the lengths agree.
     */
    public class PurchasesInfoHolder
    {
        private ArrayHolder m_purchaseItemList = null;
        private ArrayHolder m_purchaseDataList = null;
        private ArrayHolder m_purchaseSignatureList = null;

        public PurchasesInfoHolder(ArrayHolder purchaseItemList, ArrayHolder purchaseDataList, ArrayHolder purchaseSignatureList)
        {
            m_purchaseItemList = purchaseItemList;
            m_purchaseDataList = purchaseDataList;
            m_purchaseSignatureList = purchaseSignatureList;
        }

        public ArrayHolder GetPurchaseItemList()
        {
            return m_purchaseItemList;
        }

        public ArrayHolder GetPurchaseDataList()
        {
            return m_purchaseDataList;
        }

        public ArrayHolder GetPurchaseSignatureList()
        {
            return m_purchaseSignatureList;
        }
    };

    /**
     * One queue per result kind, all created in the constructor. Each result method fills its own
     * queue, except purchase info, which fills two.
     */
    private LockedQueue<PurchasesInfoHolder> m_purchasesInfo = null;
    private LockedQueue<PurchasesInfoHolder> m_pendingInfo = null;
    private LockedQueue<ProductInfoHolder> m_productInfo = null;
    private LockedQueue<String> m_productInfoFailedMessages = null;
    private LockedQueue<String> m_purchaseFailedMessages = null;
    private LockedQueue<SinglePurchaseDataHolder> m_singlePurchases = null;
    private LockedQueue<SinglePurchaseDataHolder> m_pendingPurchases = null;
    private LockedQueue<String> m_purchaseInfoFailedMessages = null;
    private LockedQueue<String> m_consumeFailedMessages = null;
    private LockedQueue<String> m_acknowledgeFailedMessages = null;
    private LockedQueue<ConsumeHolder> m_consumeData = null;
    private LockedQueue<ConsumeHolder> m_acknowledgeData = null;

    /**
     * Every Unity message goes to this game object, so the receiving script there must handle each
     * Request... name sent below.
     */
    private String m_gameObjectName = null;
    private AndroidStore m_store = null;

    /**
     * Both arguments are stored as given. SendRequest calls Log on the store, so a null store
     * makes every result method throw after its data is queued.
     */
    public AndroidStoreInterface(String gameObjectName, AndroidStore inStore)
    {
        m_gameObjectName = gameObjectName;
        m_store = inStore;
        m_purchasesInfo = new LockedQueue<PurchasesInfoHolder>();
        m_pendingInfo = new LockedQueue<PurchasesInfoHolder>();
        m_productInfo = new LockedQueue<ProductInfoHolder>();
        m_productInfoFailedMessages = new LockedQueue<String>();
        m_purchaseFailedMessages = new LockedQueue<String>();
        m_singlePurchases = new LockedQueue<SinglePurchaseDataHolder>();
        m_pendingPurchases = new LockedQueue<SinglePurchaseDataHolder>();
        m_purchaseInfoFailedMessages = new LockedQueue<String>();
        m_consumeFailedMessages = new LockedQueue<String>();
        m_acknowledgeFailedMessages = new LockedQueue<String>();
        m_consumeData = new LockedQueue<ConsumeHolder>();
        m_acknowledgeData = new LockedQueue<ConsumeHolder>();
    }

    /**
     * Unity gets only the request name, with an empty argument, and any payload must already be
     * queued by the caller. The log line is written after the send.
     */
    private void SendRequest(String request)
    {
        UnityPlayer.UnitySendMessage(m_gameObjectName, request, "");
        m_store.Log("Sent Unity Message \"" + request + "\" to game object \"" + m_gameObjectName);
    }

    /**
     * The error text is queued before the message is sent, so it is already waiting when the
     * receiver calls GetAcknowledgeFailedMessage. Every result method below follows the same
     * queue-then-send order.
     */
    public void AcknowledgeFailed(String errorString)
    {
        m_acknowledgeFailedMessages.Put(errorString);
        SendRequest("RequestAcknowledgeFailed");
    }

    /**
     * Wraps the three identifiers in a ConsumeHolder for GetAcknowledgeData. It uses the same
     * holder type as consume results but a separate queue, so the two never mix.
     */
    public void AcknowledgeSuccess(String purchaseToken, String productId, String transactionId)
    {
        ConsumeHolder holder = new ConsumeHolder(purchaseToken, productId, transactionId);
        m_acknowledgeData.Put(holder);
        SendRequest("RequestAcknowledgeSuccess");
    }

    public void ConsumeFailed(String errorString)
    {
        m_consumeFailedMessages.Put(errorString);
        SendRequest("RequestConsumeFailed");
    }

    public void ConsumeSuccess(String purchaseToken, String productId, String transactionId)
    {
        ConsumeHolder holder = new ConsumeHolder(purchaseToken, productId, transactionId);
        m_consumeData.Put(holder);
        SendRequest("RequestConsumeSuccess");
    }

    /**
     * Returns the oldest waiting acknowledge result, or null if none is queued. All getters work
     * this way, so calling a getter twice for one message gives null the second time.
     */
    public ConsumeHolder GetAcknowledgeData()
    {
        return m_acknowledgeData.Get();
    }

    public String GetAcknowledgeFailedMessage()
    {
        return m_acknowledgeFailedMessages.Get();
    }

    public ConsumeHolder GetConsumeData()
    {
        return m_consumeData.Get();
    }

    public String GetConsumeFailedMessage()
    {
        return m_consumeFailedMessages.Get();
    }

    public PurchasesInfoHolder GetPendingInfo()
    {
        return m_pendingInfo.Get();
    }

    public SinglePurchaseDataHolder GetPendingPurchaseData()
    {
        return m_pendingPurchases.Get();
    }

    public ProductInfoHolder GetProductInfo()
    {
        return m_productInfo.Get();
    }

    public String GetProductInfoFailedMessage()
    {
        return m_productInfoFailedMessages.Get();
    }

    public String GetPurchaseFailedMessage()
    {
        return m_purchaseFailedMessages.Get();
    }

    public String GetPurchaseInfoFailedMessage()
    {
        return m_purchaseInfoFailedMessages.Get();
    }

    public PurchasesInfoHolder GetPurchasesInfo()
    {
        return m_purchasesInfo.Get();
    }

    public SinglePurchaseDataHolder GetSinglePurchaseData()
    {
        return m_singlePurchases.Get();
    }

    /**
     * Support notifications carry no data, so nothing is queued and only the message is sent.
     */
    public void OnIAPNotSupported()
    {
        SendRequest("RequestOnIAPNotSupported");
    }

    public void OnIAPSupported()
    {
        SendRequest("RequestOnIAPSupported");
    }

    public void OnSubsNotSupported()
    {
        SendRequest("RequestOnSubsNotSupported");
    }

    public void OnSubsSupported()
    {
        SendRequest("RequestOnSubsSupported");
    }

    public void ProductInfoFailed(String errorString)
    {
        m_productInfoFailedMessages.Put(errorString);
        SendRequest("RequestProductInfoFailed");
    }

    public void ProductInfoReceived(ArrayHolder iapProductInfo, ArrayHolder subsProductInfo)
    {
        ProductInfoHolder holder = new ProductInfoHolder(iapProductInfo, subsProductInfo);
        m_productInfo.Put(holder);
        SendRequest("RequestProductInfoReceived");
    }

    public void PurchaseFailed(String errorString)
    {
        m_purchaseFailedMessages.Put(errorString);
        SendRequest("RequestPurchaseFailed");
    }

    public void PurchaseInfoFailed(String errorString)
    {
        m_purchaseInfoFailedMessages.Put(errorString);
        SendRequest("RequestPurchaseInfoFailed");
    }

    /**
     * Builds two holders, one for owned purchases and one for pending ones, and queues them
     * separately under a single message. The receiver must call GetPurchasesInfo and
     * GetPendingInfo once each per message. Reading only one lets the other queue fall out of step
     * with later results.
     */
    public void PurchaseInfoReceived(ArrayHolder purchaseItemList, ArrayHolder purchaseDataList, ArrayHolder purchaseSignatureList, ArrayHolder pendingItemList, ArrayHolder pendingDataList, ArrayHolder pendingSignatureList)
    {
        PurchasesInfoHolder purchase = new PurchasesInfoHolder(purchaseItemList, purchaseDataList, purchaseSignatureList);
        PurchasesInfoHolder pending = new PurchasesInfoHolder(pendingItemList, pendingDataList, pendingSignatureList);

        m_purchasesInfo.Put(purchase);
        m_pendingInfo.Put(pending);

        SendRequest("RequestPurchaseInfoReceived");
    }

    /**
     * Pending purchases go to their own queue, apart from completed ones, so the receiver tells
     * them apart by which getter it calls.
     */
    public void PurchasePending(String purchaseData, String dataSignature)
    {
        SinglePurchaseDataHolder holder = new SinglePurchaseDataHolder(purchaseData, dataSignature);
        m_pendingPurchases.Put(holder);

        SendRequest("RequestPurchasePending");
    }

    public void PurchaseSuccess(String purchaseData, String dataSignature)
    {
        SinglePurchaseDataHolder holder = new SinglePurchaseDataHolder(purchaseData, dataSignature);
        m_singlePurchases.Put(holder);
        SendRequest("RequestPurchaseSuccess");
    }
}
