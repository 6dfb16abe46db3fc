/*
 * Reads the purchases for one product type from the billing client in a single call and sorts them
 * by state into purchased and pending. Each purchase is flattened into three parallel string lists
 * filled in the same order, so index i refers to the same purchase in each list. onQueryEnd is
 * called before RequestPurchaseInfo returns. The getters hand back the internal lists themselves,
 * not copies.
 */
package com.galvarex;

import android.util.Log;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.g;
import com.android.billingclient.api.j;

import java.util.ArrayList;
import java.util.List;

public class PurchaseInformationQuery
{
	private static final String TAG = "PurchaseInformationQ";

	private boolean m_logEnabled = false;
	private String m_productType = "";
	c_2 m_billingClient = null;

	/**
	 * Filled by RequestPurchaseInfo and never cleared, so each call adds to what an earlier call
	 * left. PurchaseQuery creates a fresh instance for every query.
	 */
	private List<j> m_purchasedItems = new ArrayList<j>();
	private List<j> m_pendingItems = new ArrayList<j>();
	
	/**
	 * Parallel to the signature and item lists, with the same index for the same purchase.
	 */
	private ArrayList<String> m_ownedPurchaseDataList = new ArrayList<String>();
	private ArrayList<String> m_ownedPurchaseSignatureList = new ArrayList<String>();
	private ArrayList<String> m_ownedPurchasedItemList = new ArrayList<String>();
	private ArrayList<String> m_pendingPurchaseDataList = new ArrayList<String>();
	private ArrayList<String> m_pendingPurchaseSignatureList = new ArrayList<String>();
	private ArrayList<String> m_pendingPurchasedItemList = new ArrayList<String>();
	

	private void Log( String logMessage )
	{
		if ( m_logEnabled )
		{
			Log.d( TAG, logMessage );
		}
	}


	PurchaseInformationQuery( String productType, c_2 billingClient, boolean logEnabled )
	{
		m_logEnabled = logEnabled;
		m_productType = productType;
		m_billingClient = billingClient;
	}


	public ArrayList<String> GetOwnedDataSignatureArray()
	{
		return m_ownedPurchaseSignatureList;
	}


	public ArrayList<String> GetOwnedPurchasedDataArray()
	{
		return m_ownedPurchaseDataList;
	}

	
	public ArrayList<String> GetOwnedPurchasedItemsArray()
	{
		return m_ownedPurchasedItemList;
	}


	public ArrayList<String> GetPendingDataSignatureArray()
	{
		return m_pendingPurchaseSignatureList;
	}


	public ArrayList<String> GetPendingPurchasedDataArray()
	{
		return m_pendingPurchaseDataList;
	}

	
	public ArrayList<String> GetPendingPurchasedItemsArray()
	{
		return m_pendingPurchasedItemList;
	}


	public void RequestPurchaseInfo( final AsyncResult onQueryEnd )
	{
		Log( "Requesting " + m_productType + " owned and pending items" );

		j.a_2 result = m_billingClient.b( m_productType );
		g responseCode = result.a();
		List<j> gotPurchasedList = result.b();

		// 0 is the OK response code
		if( responseCode.b() == 0 )
		{
			if( gotPurchasedList != null )
			{
				if( gotPurchasedList.size() > 0 )
				{
					// Null entries and states other than 1 or 2 are skipped.
					for( int i = 0; i < gotPurchasedList.size(); i++ )
					{
						j purchase = gotPurchasedList.get( i );
						if( purchase != null )
						{
							// Purchase state 1 is purchased, 2 is pending
							if( purchase.b() == 1 )
							{
								m_purchasedItems.add( purchase );
							}
							else if( purchase.b() == 2 )
							{
								m_pendingItems.add( purchase );
							}
						}
					}
				}
			}
		}
		else
		{
			// A non-zero code logs the message and reports false with every list left unchanged.
			Log( responseCode.a() );
			onQueryEnd.OnResult( false );
			return;
		}

		if( m_purchasedItems == null && m_pendingItems == null )
		{
			onQueryEnd.OnResult( false );
			return;
		}
		
		// One string field per item object
		for ( int i = 0; i < m_purchasedItems.size(); i++ )
		{
			j current = m_purchasedItems.get( i );
			m_ownedPurchaseDataList.add( current.a() );
			m_ownedPurchaseSignatureList.add( current.d() );
			m_ownedPurchasedItemList.add( current.e() );
		}

		for ( int i = 0; i < m_pendingItems.size(); i++ )
		{
			j current = m_pendingItems.get( i );
			m_pendingPurchaseDataList.add( current.a() );
			m_pendingPurchaseSignatureList.add( current.d() );
			m_pendingPurchasedItemList.add( current.e() );
		}

		// Reports true whenever the response was OK, even if no purchases were found.
		onQueryEnd.OnResult( true );
	}

}
