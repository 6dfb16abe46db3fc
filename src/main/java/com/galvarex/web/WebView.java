/*
 * Bridges Unity scripts and an Android web view shown over the game. Unity calls Initialise first,
 * then LoadWebsite, SetVisible, SetJavaScriptEnabled and remove, and each posts its work to the UI
 * thread, where the WebViewContainer is built, changed or torn down. The same object is the
 * container's WebViewClient and click listener, so page finished, error and close events come back
 * here and go to a Unity object through UnitySendMessage, using the message names given to
 * Initialise. hasLoaded tracks whether the current page has finished, and once it has, link clicks
 * open in an external app instead of in the view.
 */
package com.galvarex.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class WebView extends WebViewClient implements View.OnClickListener
{
    private WebViewContainer m_webViewContainer;

    private String m_messageObject;
    private String m_onCloseMessage;
    private String m_onErrorMessage;
    private String m_onLoadedMessage;

    /**
     * Cleared in onPageStarted and set in onPageFinished, so it is true only between the end of
     * one load and the start of the next; shouldOverrideUrlLoading reads it.
     */
    private boolean hasLoaded = false;

    static final String TAG = "WebView";

    public boolean HasSiteLoaded()
    {
        return hasLoaded;
    }

    /**
     * widthFactor and heightFactor scale the content view's size into the overlay hitbox's minimum
     * size, and they are only used when useOverlayHitbox is true.
     */
    public boolean Initialise( final String receiveMessageHandler, final String onCloseMessage, final String onLoadedMessage, final String onErrorMessage,
                            final boolean useOverlayHitbox, final float widthFactor, final float heightFactor, final String closeBtnString )
    {
        Log.d(TAG, "Initialise");

        // The message names are stored before the container is built, so every later callback has
        // a target object and method names to send to.
        m_messageObject = receiveMessageHandler;
        m_onCloseMessage = onCloseMessage;
        m_onLoadedMessage = onLoadedMessage;
        m_onErrorMessage = onErrorMessage;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
              try
              {
                m_webViewContainer = new WebViewContainer(WebView.this, useOverlayHitbox, widthFactor, heightFactor, closeBtnString);
              }
              catch (Exception e)
              {
                  // If construction throws, the exception is only logged and m_webViewContainer
                  // stays null, so every later call is silently skipped.
                  Log.d(TAG, Log.getStackTraceString(e));
              }
            }
        });

        // Always returns true, even when construction fails, because the container is built later
        // on the UI thread.
        return true;
    }

    public void LoadWebsite( final String siteUrl )
    {
        Log.d(TAG, "LoadWebsite");

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
              try
              {
                // Null before Initialise's queued work has run or after remove, in which case the
                // URL is dropped without notice.
                if(m_webViewContainer != null)
                {
                    m_webViewContainer.loadUrl(siteUrl);
                }
              }
              catch (Exception e)
              {
                  Log.d(TAG, Log.getStackTraceString(e));
              }
            }
        });
    }

    public void SetJavaScriptEnabled( final boolean active )
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_webViewContainer != null)
                {
                    m_webViewContainer.setJavaScriptEnabled(active);
                }
            }
        });
    }

    public void SetVisible( final boolean visible)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_webViewContainer != null)
                {
                    m_webViewContainer.setVisible(visible);
                }
            }
        });
    }

    //Handle the Button clicking
    @Override
    public void onClick(View v)
    {
        // onClick runs on the UI thread, so runOnUiThread inside remove runs at once and the view
        // is gone before Unity gets the close message, whose payload is empty.
        remove();
        UnityPlayer.UnitySendMessage(m_messageObject, m_onCloseMessage, "");
    }

    @Override
    public void onLoadResource(android.webkit.WebView view, String url)
    {
        Log.d(TAG, "onLoadResource");
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url)
    {
        Log.d(TAG, "onPageFinished");
        super.onPageFinished(view, url);

        // Set before notifying Unity, so a HasSiteLoaded call made in response to the loaded
        // message already sees true.
        hasLoaded = true;

        UnityPlayer.UnitySendMessage(m_messageObject, m_onLoadedMessage, "");
    }


    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon)
    {
        Log.d(TAG, "onPageStarted");
        super.onPageStarted(view, url, favicon);
        
        // Reset on every page start, so navigations during a load, such as redirects, stay inside
        // the view.
        hasLoaded = false;
    }

    @Override
    public void onReceivedError( android.webkit.WebView view, int errorCode, String description, String failingUrl )
    {
        Log.d(TAG, "onReceivedError: " + description );

        super.onReceivedError(view, errorCode,description,failingUrl );

        // The error description becomes the message payload sent to Unity.
        UnityPlayer.UnitySendMessage(m_messageObject, m_onErrorMessage, description);
    }

    public void remove()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_webViewContainer != null)
                {
                    m_webViewContainer.remove();
                    // Clearing the reference makes a second remove a no-op and turns the other
                    // calls into no-ops.
                    m_webViewContainer = null;
                }
            }
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
    {
        // Returning false lets the web view load the URL itself, which is what happens for
        // anything requested before the first page finishes.
        if( !HasSiteLoaded() )
        {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try
        {
            UnityPlayer.currentActivity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Log.d(TAG, Log.getStackTraceString(e));
        }
        // Returns true even when no app can handle the intent, so the web view never loads the
        // link itself and the failure is only logged.
        return true;
    }
}
