/*
 * Shows SettingsFragment as the activity's whole content; all preference loading and listening is
 * left to the fragment.
 */
package org.evtafen.bloodybusy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts SettingsFragment, opened from MainActivity's menu and on first run.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses replace rather than add, so the content view holds only the newest fragment.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
