package de.jalrebex.contatto.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.jalrebex.contatto.R;

/**
 * The settings screen over res/xml/preferences.xml. MainActivity re-initialises SIP and reloads
 * the contacts when it returns.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
