/*
 * Builds its whole screen from the preferences XML resource; the values persist in the default
 * shared preferences, where OptionsMenuTest reads the switch back.
 */
package com.alladex.meteolivewebcam;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the "applicationNotify" switch that MyFirebaseMessagingService reads.
 */
public class MyPreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
