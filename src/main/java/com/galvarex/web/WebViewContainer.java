/*
 * Builds the web page panel from the webview layout and adds it over the Unity activity's content.
 * It starts hidden and wires the close control, the page client and a progress bar. The
 * constructor touches views, so it must run on the UI thread, which is why WebView always creates
 * it there. The other methods assume the constructor succeeded and that remove has not yet been
 * called.
 */
package com.galvarex.web;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import galvarex.com.core.R;

//Create WebView
public class WebViewContainer
{
    private android.webkit.WebView m_webView;
    private ProgressBar m_progressBar;
    private RelativeLayout m_rootLayout;

    private static final String TAG = "WebViewContainer";

    public WebViewContainer( WebView webClient, boolean useOverlayHitbox, double widthFactor, double heightFactor, String closeBtnString )
    {
        Log.d(TAG, "Constructor");

        Activity activity = UnityPlayer.currentActivity;
        View decorView = activity.getWindow().getDecorView();
        // The root of the window's view tree serves as the parent for inflation and as the size
        // source for the hitbox.
        final View contentView = decorView.getRootView();

        if (contentView instanceof ViewGroup)
        {
            ViewGroup rootViewGroup = (ViewGroup)contentView;
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflating with the parent but without attaching lets the layout's own size
            // attributes resolve against it, while addContentView does the real attaching.
            m_rootLayout = (RelativeLayout)inflater.inflate(R.layout.webview, rootViewGroup, false);
        }
        else
        {
            LayoutInflater inflater = LayoutInflater.from(activity);
            m_rootLayout = (RelativeLayout)inflater.inflate(R.layout.webview, null);
        }

        // Stays hidden until WebView.SetVisible(true) is called.
        m_rootLayout.setVisibility(View.GONE); // Don't make visible straight away

        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Must run before the findViewById calls below, because the activity only finds views that
        // are attached to its window.
        activity.addContentView(m_rootLayout, layoutParams);

        m_webView = activity.findViewById(R.id.webView);
        m_progressBar = activity.findViewById(R.id.progressBar);
        ImageButton closeButton = activity.findViewById(R.id.closeButton);

        // Only one control gets the listener, either the hitbox button or the close button, so the
        // other one does nothing when clicked.
        if ( useOverlayHitbox )
        {
            Button hitboxButton = activity.findViewById(R.id.hitboxButton);

            // Bind the hitbox button to the click listener
            hitboxButton.setOnClickListener(webClient);

            // For example, a content width of 1080 and a widthFactor of 0.25 give a minimum width
            // of 270, and the int cast drops any fraction.
            hitboxButton.setMinimumWidth( (int) ( contentView.getWidth() * widthFactor ) );
            hitboxButton.setMinimumHeight( (int) ( contentView.getHeight() * heightFactor ) );
        }
        else
        {
            // Bind the close button to the click listener
            closeButton.setOnClickListener(webClient);
        }

        TextView closeText = activity.findViewById(R.id.closeText);
        closeText.setText(closeBtnString);


        // Set the web client passed to the constructor
        m_webView.setWebViewClient(webClient);

        // Show page load progress in the progress bar
        m_webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int progress)
            {
                // Progress runs from 0 to 100. At 45 the bar is shown at 45, and at 100 it is
                // hidden.
                if(progress < 100)
                {
                    m_progressBar.setVisibility(View.VISIBLE);
                    m_progressBar.setProgress(progress);
                }
                else
                {
                    m_progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Let the web view take focus
        m_webView.setFocusable(true);
        m_webView.setFocusableInTouchMode(true);
    }

    public void loadUrl( String siteUrl )
    {
        m_webView.loadUrl(siteUrl);
    }

    public void remove()
    {
        // After detaching and destroying, m_rootLayout is null and this object must not be used
        // again. WebView drops its reference right after this call.
        ViewGroup parentView = (ViewGroup) m_rootLayout.getParent();
        parentView.removeView(m_rootLayout);
        m_webView.destroy();
        m_rootLayout = null;
    }

    public void setJavaScriptEnabled( final boolean active )
    {
        m_webView.getSettings().setJavaScriptEnabled(active);
    }

    public void setVisible( boolean visible )
    {
        if ( visible )
        {
            m_rootLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            m_rootLayout.setVisibility(View.GONE);
        }
    }
}
