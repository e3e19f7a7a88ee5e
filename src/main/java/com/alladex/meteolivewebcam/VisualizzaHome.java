package com.alladex.meteolivewebcam;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Full-screen page of a home screen map. Unlike Visualizza, its "url_webcam" extra holds a whole
 * HTML page, not an image address.
 */
public class VisualizzaHome extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE (1) and FLAG_FULLSCREEN (1024), as in Visualizza.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadDataWithBaseURL("", getIntent().getStringExtra("url_webcam"), "text/html", "utf-8", null);
    }
}
