/*
 * Tests the WebView wrapper against real inflated views. Initialise adds the web layout to the
 * activity, and the tests then drive visibility, loading, link handling and closing through the
 * wrapper and its client callbacks. The checks cover view state and the "Web.Method()" messages
 * the game receives, in order.
 */
package com.galvarex.web;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galvarex.GalvaRexUnityActivity;
import com.galvarex.GameHost;

import galvarex.com.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
    @Test
    public void webViewLoadsShowsReportsAndCloses() throws Exception
    {
        GalvaRexUnityActivity activity = GameHost.launch(null).get();
        WebView web = new WebView();

        // The arguments are the object name, the names of three callback methods, a hitbox flag,
        // two floats and the close text. The layout starts GONE.
        assertTrue(web.Initialise("Web", "OnClose", "OnLoaded", "OnError", false, 0.25f, 0.25f, "Close"));
        TextView closeText = activity.findViewById(R.id.closeText);
        View layout = (View) closeText.getParent();
        android.webkit.WebView view = activity.findViewById(R.id.webView);
        assertEquals("Close", closeText.getText().toString());
        assertEquals(View.GONE, layout.getVisibility());

        web.SetVisible(true);
        assertEquals(View.VISIBLE, layout.getVisibility());
        web.SetVisible(false);
        assertEquals(View.GONE, layout.getVisibility());
        web.SetJavaScriptEnabled(true);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        web.LoadWebsite("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(view).getLastLoadedUrl());

        // Until a page has finished loading, URL loads stay in the view. After onPageFinished,
        // links return true and open outside it through an ACTION_VIEW intent.
        assertFalse(web.shouldOverrideUrlLoading(view, "https://example.com/redirect"));
        web.onPageFinished(view, "https://example.com/news");
        assertTrue(web.shouldOverrideUrlLoading(view, "https://example.com/link"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/link", opened.getDataString());
        // checkActivities makes intents with no handler fail. A link with an unknown scheme still
        // returns true and is not loaded in the view.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(web.shouldOverrideUrlLoading(view, "noapp://link"));
        web.onReceivedError(view, -2, "Host not found", "https://example.com/link");

        // The close button removes the web view and sends OnClose after the load and error
        // messages.
        activity.findViewById(R.id.closeButton).performClick();
        assertNull(activity.findViewById(R.id.webView));
        assertEquals(asList("Web.OnLoaded()", "Web.OnError(Host not found)", "Web.OnClose()"), GameHost.sent());
    }

    @Test
    public void hitboxClosesWhenUsed() throws Exception
    {
        GalvaRexUnityActivity activity = GameHost.launch(null).get();
        WebView web = new WebView();
        // With the hitbox flag on, the close button leaves the view in place, and only the hitbox
        // closes it, sending OnClose once.
        web.Initialise("Web", "OnClose", "OnLoaded", "OnError", true, 0.25f, 0.25f, "Close");

        activity.findViewById(R.id.closeButton).performClick();
        assertNotNull(activity.findViewById(R.id.webView));
        activity.findViewById(R.id.hitboxButton).performClick();
        assertNull(activity.findViewById(R.id.webView));
        assertEquals(asList("Web.OnClose()"), GameHost.sent());
    }
}
