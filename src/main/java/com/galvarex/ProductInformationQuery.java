/*
 * Fetches details for a set of product ids of one product type from the billing client, in batches
 * of at most 20 ids that are sent one after another. RequestProductInfo splits the ids into the
 * m_idsListToCheck queue. DoRequest takes the first batch off the queue and hands it to Query, and
 * Query's callback appends the results to m_skuInfoList and calls DoRequest again until the queue
 * is empty. GetProductInfoArray and GetSkuDetails read the collected list, which is complete only
 * once the final callback has fired.
 */
package com.galvarex;

import android.util.Log;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.g;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;

import java.util.ArrayList;
import java.util.List;

public class ProductInformationQuery
{

	private static final String TAG = "ProductInformationQuery";

	// max number that will be checked in a single request. Larger groups are split in to multiple requests
	private static final int MAX_ITEMS_PER_REQUEST = 20;

	/**
	 * Gates both Log and LogSKUList, so nothing is written when it is false.
	 */
	private boolean m_logEnabled = false;
	private String m_productType = "";
	c_2 m_billingClient = null;
	private String[] m_productIds = null;
	private ArrayList<l> m_skuInfoList;
	/**
	 * Queue of id batches, consumed from the front by DoRequest.
	 */
	private ArrayList<ArrayList<String> > m_idsListToCheck = new ArrayList<ArrayList<String>>();

	public static final String DETAILS_LIST_KEY = "DETAILS_LIST";
	public static final String RESPONSE_CODE_KEY = "RESPONSE_CODE";


	private void Log( String logMessage )
	{
		if ( m_logEnabled )
		{
			Log.d( TAG, logMessage );
		}
	}

	private void LogSKUList( List<l> skuDetailList )
	{
		if ( !m_logEnabled )
		{
			return;
		}

		Log( "skuDetails contents: " );

		if ( skuDetailList == null )
		{
			Log( "Null skuDetails" );
		}
		else
		{
			for ( int i = 0; i < skuDetailList.size(); i++ )
			{
				Log( skuDetailList.get( i ).a() );
			}
		}
	}

	private void DoRequest( final AsyncResult onResult )
	{
		// An empty queue reports failure without sending any request.
		if ( m_idsListToCheck.size() < 1 )
		{
			// something is broken. Should be at least one request even if only a single group to check.
			onResult.OnResult( false );
			return;
		}

		ArrayList<String> idsToCheck = m_idsListToCheck.get( 0 );
		// remove the current request from the list
		m_idsListToCheck.remove( 0 );

		Query( m_productType, idsToCheck, new AsyncResultType<List<l>>()
		{
			public void OnResult( List<l> skuDetailList )
			{
				if ( skuDetailList != null )
				{
					// A failed or empty batch adds nothing but does not stop later batches.
					m_skuInfoList.addAll( skuDetailList );
				}

				if ( m_idsListToCheck.size() == 0 )
				{
					LogSKUList( m_skuInfoList );

					// We've made our last request
					boolean success = m_skuInfoList != null && m_skuInfoList.size() > 0;
					onResult.OnResult( success );
				}
				else
				{
					// Make our next request
					DoRequest( onResult );
				}
			}
		} );
	}


	ProductInformationQuery( String productType, c_2 billingClient, String[] ids, boolean logEnabled )
	{
		m_logEnabled = logEnabled;
		m_productType = productType;
		m_billingClient = billingClient;
		m_productIds = ids;
		m_skuInfoList = new ArrayList<l>();
	}

	private void Query( String productTypeConst, ArrayList<String> idsToCheck, final AsyncResultType<List<l>> onResult )
	{
		if ( idsToCheck != null )
		{
			for ( int i = 0; i < idsToCheck.size(); i++ )
			{
				Log( idsToCheck.get( i ) );
			}

			m.a_2 params =
					m.c()
							.a( idsToCheck )
							.a( productTypeConst );

			m_billingClient.a( params.a(), new n() {
				@Override
				public void onSkuDetailsResponse( g billingResult, java.util.List<l> skuDetailsList )
				{
					// Always passes a list, empty on a failed response or a null list, so
					// DoRequest's chain keeps going.
					List<l> result = new ArrayList<>();

					// 0 is the OK response code
					if( billingResult.b() == 0 )
					{
						if( skuDetailsList != null )
						{
							result.addAll( skuDetailsList );
						}
					}

					onResult.OnResult( result );
				}
			} );
		}
	}


	public String[] GetProductInfoArray()
	{
		// Returns an empty array when nothing was fetched, never null.
		if ( m_skuInfoList == null || m_skuInfoList.size() == 0 )
		{
			return new String[ 0 ];
		}
		else
		{
			ArrayList<String> plsFormattedData = new ArrayList<String>();
			for ( int i = 0; i < m_skuInfoList.size(); i++ )
			{
				// One string per collected entry, in the order the batches returned them.
				plsFormattedData.add( m_skuInfoList.get( i ).a() );
			}

			if ( plsFormattedData.size() <= 0 )
			{
				return new String[ 0 ];
			}
			else
			{
				String[] plsFormattedValues = new String[ plsFormattedData.size() ];
				for ( int i = 0; i < plsFormattedData.size(); i++ )
				{
					plsFormattedValues[ i ] = plsFormattedData.get( i );
				}
				return plsFormattedValues;
			}
		}
	}


	public ArrayList<l> GetSkuDetails()
	{
		return m_skuInfoList;
	}


	public void RequestProductInfo( final AsyncResult onResult )
	{
		if ( m_productIds == null )
		{
			onResult.OnResult( false );
			return;
		}

		if ( m_productIds.length < 1 )
		{
			onResult.OnResult( false );
			return;
		}

		Log( "Requesting " + m_productType + " info for " + m_productIds.length + " items" );

		// Cleared so that a repeated call does not append to earlier results.
		m_skuInfoList.clear();

		// Split the current id list in to manageable sizes
		ArrayList<String> currentList = new ArrayList<String>();
		m_idsListToCheck = new ArrayList<ArrayList<String>>();

		for ( int i = 0; i < m_productIds.length; i++ )
		{
			currentList.add( m_productIds[ i ] );

			// If current list is full or we're out of items
			if ( currentList.size() >= MAX_ITEMS_PER_REQUEST || i >= m_productIds.length - 1 )
			{
				if ( currentList.size() > 0 )
				{
					// Add current list to the list of items to search
					ArrayList<String> addList = new ArrayList<String>();
					addList.addAll( currentList );
					m_idsListToCheck.add( addList );
					currentList = new ArrayList<String>();
				}
			}
		}

		Log( "Request split into " + m_idsListToCheck.size() + " requests" );

		DoRequest( onResult );
	}
}
