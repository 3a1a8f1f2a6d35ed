/*
 * Shows the preference screen, fills its device list from MainActivity's arrays, and writes each
 * text setting into its summary, with the password masked. It listens for preference changes while
 * it exists. If it is destroyed after a change while the service runs, it stops and starts
 * AutoReplyService so the new values are read.
 */
package org.evtafen.bloodybusy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean settingsWereChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs);

        // add paired devices to devices list
        ListPreference devices_list = (ListPreference) findPreference
                ("pref_key_device");
        // Relies on MainActivity.onCreate having built these arrays earlier in the same process.
        devices_list.setEntries(MainActivity.devices);
        devices_list.setEntryValues(MainActivity.devValues);

        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        // Setting inited stops MainActivity from opening settings on later launches; commit writes
        // it synchronously.
        prefs.edit().putBoolean("inited",true).commit();
        Map<String,?> keys = prefs.getAll();

        if(keys!=null){
            for(Map.Entry<String,?> entry : keys.entrySet()){
                // Keys with no preference on this screen, such as inited, give null, which
                // parsePref ignores through its instanceof check.
                Preference pref = findPreference(entry.getKey());
                parsePref(entry.getKey(),pref,prefs);
            }
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        settingsWereChanged = true;

        Preference pref = findPreference(key);
        parsePref(key,pref,sharedPreferences);

    }

    /**
     * Only text preferences with a non-empty value get a summary; an empty value leaves the
     * earlier summary in place. The password shows one asterisk per character, so a six-letter
     * password reads as ******.
     */
    public void parsePref (String key, Preference pref,SharedPreferences sharedPreferences){
        // print values in preference summary
        if (pref instanceof EditTextPreference) {

            if (!sharedPreferences.getString(key,"").equals("")){
                // hide password
                if (key.equals("pref_key_password")){
                    int len = sharedPreferences.getString(key,"").length();
                    StringBuffer mBuf = new StringBuffer(len);
                    for(int i = 0; i < len ; i++)
                    {
                        mBuf.append("*");
                    }
                    pref.setSummary(mBuf);
                } else {
                    pref.setSummary(sharedPreferences.getString(key,""));
                }
            }
        }

    }

    @Override
    public void onDestroy() {

        // restart service if settings were changed and service is running
        if (settingsWereChanged && MainActivity.serviceIsRunning) {
            getActivity().stopService(new Intent(getActivity(),
                    AutoReplyService.class));
            getActivity().startService(new Intent(getActivity(),
                    AutoReplyService.class));
        }
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
