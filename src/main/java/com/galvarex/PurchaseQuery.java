package com.galvarex;

import com.android.billingclient.api.c_2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for making large purchase query (encompassing IAP and subscriptions)
 * Query InApp and Subs individually and keep track of results.
 */
public class PurchaseQuery
{
	private boolean m_gotIap = false;
	private boolean m_gotSubs = false;
	private boolean m_iapSupported = false;
	private boolean m_subsSupported = false;
	private boolean m_logEnabled = false;
	private c_2 m_billingClient = null;

	ArrayList<String> m_purchasedItems = new ArrayList<String>();
	ArrayList<String> m_purchasedData = new ArrayList<String>();
	ArrayList<String> m_purchasedSignature = new ArrayList<String>();

	ArrayList<String> m_pendingItems = new ArrayList<String>();
	ArrayList<String> m_pendingData = new ArrayList<String>();
	ArrayList<String> m_pendingSignature = new ArrayList<String>();
	
	
	public PurchaseQuery( c_2 billingClient, boolean iapSupported, boolean subsSupported, boolean logEnabled )
	{
		m_billingClient = billingClient;
		m_gotIap = false;
		m_gotSubs = false;
		m_iapSupported = iapSupported;
		m_subsSupported = subsSupported;
		m_logEnabled = logEnabled;
	}
	
	
	/**
	 * Runs once, when the last outstanding query has reported. In every list, inapp results are
	 * appended before subs results, which keeps the lists index-aligned. A failed query
	 * contributes nothing.
	 */
	private void Complete( final PurchaseInformationQuery iap, final PurchaseInformationQuery subs, final AsyncResult onQueryEnd )
	{
		if ( m_gotIap )
		{
			m_purchasedItems.addAll( iap.GetOwnedPurchasedItemsArray() );
			m_purchasedData.addAll( iap.GetOwnedPurchasedDataArray() );
			m_purchasedSignature.addAll( iap.GetOwnedDataSignatureArray() );
			
			m_pendingItems.addAll( iap.GetPendingPurchasedItemsArray() );
			m_pendingData.addAll( iap.GetPendingPurchasedDataArray() );
			m_pendingSignature.addAll( iap.GetPendingDataSignatureArray() );
		}
		if ( m_gotSubs )
		{
			m_purchasedItems.addAll( subs.GetOwnedPurchasedItemsArray() );
			m_purchasedData.addAll( subs.GetOwnedPurchasedDataArray() );
			m_purchasedSignature.addAll( subs.GetOwnedDataSignatureArray() );
			
			m_pendingItems.addAll( subs.GetPendingPurchasedItemsArray() );
			m_pendingData.addAll( subs.GetPendingPurchasedDataArray() );
			m_pendingSignature.addAll( subs.GetPendingDataSignatureArray() );
		}

		// True when either query succeeded, even if it found no purchases.
		onQueryEnd.OnResult( m_gotIap || m_gotSubs );
	}

	
	// onQueryEnd will be called when the query request is complete. Callback returns boolean which will be true if any purchase data was retrieved.
	// Data retrieved will be available in the individual query results.
	public void BeginQuery( final AsyncResult onQueryEnd )
	{
		// New lists are created on each call so a previous query's results are not mixed in. Lists
		// already returned by the getters keep their old data.
		m_purchasedItems = new ArrayList<String>();
		m_purchasedData = new ArrayList<String>();
		m_purchasedSignature = new ArrayList<String>();
		
		m_pendingItems = new ArrayList<String>();
		m_pendingData = new ArrayList<String>();
		m_pendingSignature = new ArrayList<String>();
		
		final PurchaseInformationQuery iapQuery = new PurchaseInformationQuery( "inapp", m_billingClient, m_logEnabled );
		final PurchaseInformationQuery subsQuery = new PurchaseInformationQuery( "subs", m_billingClient, m_logEnabled );
		
		// array[0] to allow use in inner class
		final int[] toAwait = { 0 };

		// Both expected callbacks are counted before either request starts. RequestPurchaseInfo
		// can call back before it returns, so counting one at a time would let the first callback
		// see zero and complete early.
		if ( m_iapSupported )
		{
			toAwait[ 0 ]++;
		}
		
		if ( m_subsSupported )
		{
			toAwait[ 0 ]++;
		}
		
		// When neither type is supported, no request starts and the query completes at once.
		if ( toAwait[ 0 ] == 0 )
		{
			Complete( iapQuery, subsQuery, onQueryEnd );
		}
		
		if ( m_iapSupported )
		{
			iapQuery.RequestPurchaseInfo( new AsyncResult() {
				@Override
				public void OnResult( boolean success )
				{
					toAwait[ 0 ]--;
					m_gotIap = success;
					if ( toAwait[ 0 ] == 0 )
					{
						Complete( iapQuery, subsQuery, onQueryEnd );
					}
				}
			} );
		}
		
		if ( m_subsSupported )
		{
			subsQuery.RequestPurchaseInfo( new AsyncResult() {
				@Override
				public void OnResult( boolean success )
				{
					toAwait[ 0 ]--;
					
					m_gotSubs = success;
					if ( toAwait[ 0 ] == 0 )
					{
						Complete( iapQuery, subsQuery, onQueryEnd );
					}
				}
			} );
		}
	}
	
	
	// JSON formatted array of data objects for the pending transactions
	public ArrayList<String> GetPendingData()
	{
		return m_pendingData;
	}
	
	
	// List of product ids
	public ArrayList<String> GetPendingItems()
	{
		return m_pendingItems;
	}
	
	
	// One signature string per item object
	public ArrayList<String> GetPendingSignatures()
	{
		return m_pendingSignature;
	}
	
	
	/**
	 * Returns the first purchase whose productId matches, or an empty string if none does. An
	 * entry that is not valid JSON ends the search and also returns an empty string.
	 */
	public String GetPurchaseDataForProduct( String productId )
	{
		for ( String purchaseData : m_purchasedData )
		{
			JSONObject jsonObject;
			try
			{
				jsonObject = new JSONObject( purchaseData );
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
				return "";
			}
			String currentProductId = jsonObject.optString( "productId", "" );
			if ( currentProductId.equals( productId ) )
			{
				return purchaseData;
			}
		}
	
		return "";
	}
	
	
	// JSON formatted array of data objects for the transactions
	public ArrayList<String> GetPurchasedData()
	{
		return m_purchasedData;
	}
	
	
	// List of product ids
	public ArrayList<String> GetPurchasedItems()
	{
		return m_purchasedItems;
	}
	
	
	// One signature string per item object
	public ArrayList<String> GetPurchasedSignatures()
	{
		return m_purchasedSignature;
	}
	

	// Whether or not we recieved Iap
	public boolean GotIap()
	{
		return m_gotIap;
	}
	
	
	// Whether or not we recieved subs
	public boolean GotSubs()
	{
		return m_gotSubs;
	}
	
}
