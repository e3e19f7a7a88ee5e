package com.alladex.meteolivewebcam;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Policy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427360);
        Toolbar toolbar = (Toolbar) findViewById(2131231203);
        setSupportActionBar(toolbar);
        final WebView webView = (WebView) findViewById(2131231237);
        // The policy page comes from the app's bundled assets, so it shows without a network
        // connection.
        webView.loadUrl("file:///android_asset/MeteoWebCamLivePolicy.html");
    }
}
