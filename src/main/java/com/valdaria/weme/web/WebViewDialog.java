/*
 * Shows one URL full screen in a translucent, untitled dialog, using a WebView set up by a new
 * WebViewContainer. The page loads in onCreate, when the dialog is first shown, not at
 * construction.
 */
package com.valdaria.weme.web;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewDialog extends Dialog {
    private final WebView webView;

    private final String webUrl;
    
    public WebViewDialog(Activity activity, String url) {

        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        
        setOwnerActivity(activity);
        
        // Only the view is kept, but its installed clients still route callbacks into this
        // container.
        WebViewContainer webViewContainer = new WebViewContainer(activity);
        webView = webViewContainer.getWebView();
        
        webUrl = url;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);

    	setContentView(webView);

        webView.loadUrl(webUrl);
    }
}
