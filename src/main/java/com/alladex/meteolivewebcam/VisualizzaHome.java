/*
 * Shows HTML handed over by intent in a WebView that fills the whole window.
 */
package com.alladex.meteolivewebcam;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * Full-screen page of a home screen map. Unlike Visualizza, its "url_webcam" extra holds a whole
 * HTML page, not an image address.
 */
public class VisualizzaHome extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title and full screen, as in Visualizza.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The view is created in code, after the window features are requested, because
        // requestWindowFeature must run before setContentView.
        WebView webView = new WebView(this);
        setContentView(webView);
        // The extra is loaded as page content with type text/html and UTF-8 encoding; the empty
        // base URL gives relative references in it nothing to resolve against.
        webView.loadDataWithBaseURL("", getIntent().getStringExtra("url_webcam"), "text/html", "utf-8", null);
    }
}
