/*
 * Info screen that fills one text view with the app name, a space and the installed version name,
 * read from the package manager at creation.
 */
package com.alladex.meteolivewebcam;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version as the manifest declares them.
 */
public class App extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        setSupportActionBar(findViewById(R.id.toolbar));
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the text is the name followed by a lone space.
            version = "";
        }
        ((TextView) findViewById(R.id.app_info)).setText(getString(R.string.app_name) + " " + version);
    }
}
