/*
 * Shows the privacy policy page bundled in the app's assets inside a WebView, below a toolbar used
 * as the action bar; nothing is fetched from the network.
 */
package com.alladex.meteolivewebcam;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Policy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final WebView webView = findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/MeteoWebCamLivePolicy.html");
    }
}
