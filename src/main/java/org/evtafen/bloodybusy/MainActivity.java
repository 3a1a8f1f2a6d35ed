/*
 * Shows a single toggle to start or stop AutoReplyService, lists paired Bluetooth devices for the
 * settings screen, and opens the settings on first launch. Its static fields act as shared state:
 * the service writes the running flag, the failure flag and the error codes, and SettingsFragment
 * reads the device arrays. onCreate must run before SettingsFragment or getCurrentBtDevice use
 * these fields.
 */
package org.evtafen.bloodybusy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity{

    public static TextView textView_control;
    /**
     * errors[0] holds the failure code (1 for connect, 2 for login) and errors[1] holds the
     * exception text. The XMPP thread writes them and the service's onDestroy reads them.
     */
    public static volatile String[] errors=new String[2];
    /**
     * Parallel arrays: device names shown in the list and the addresses stored as its values, at
     * the same index for the same device.
     */
    public static CharSequence[] devices;
    public static CharSequence[] devValues;
    static SharedPreferences settings;
    public static boolean serviceFubared = false;
    public static boolean serviceIsRunning = false;
    public static volatile boolean stopthread = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        textView_control = (TextView) findViewById(R.id.textView_control);

        // The label names the next action and is chosen from the static running flag.
        if (serviceIsRunning) {
            textView_control.setText(R.string.textView_stop);
        } else {
            textView_control.setText(R.string.textView_up);
        }

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // collect the paired bluetooth devices, none on a device without bluetooth

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter == null
                ? new HashSet<BluetoothDevice>() : mBluetoothAdapter.getBondedDevices();

        List<String> deviceList = new ArrayList<String>();
        List<String> deviceValueList = new ArrayList<String>();

        // With no paired device, a single placeholder entry keeps the device list from being
        // empty.
        if (pairedDevices.size()!=0) {
            for (BluetoothDevice bt : pairedDevices) {
                deviceList.add(bt.getName());
                deviceValueList.add(bt.getAddress());
            }
        } else {
            deviceList.add("NULL");
            deviceValueList.add("0");
        }

        devices = deviceList.toArray(new CharSequence[deviceList.size()]);
        devValues = deviceValueList.toArray(new CharSequence[deviceValueList.size()]);


        // start settings panel on first run
        boolean isInited = settings.getBoolean("inited", false);
        // SettingsFragment stores inited as true, so settings open on their own only until that
        // screen has been shown once.
        if (!isInited)
            startSettings();

    }

    public static String getCurrentBtDevice () {
        // Returns the saved device address, or the fallback string when no device has been chosen.
        return settings.getString("pref_key_device", "ololo");
    }

    public void startSettings () {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    /**
     * Click handler for the label: it switches the text to the opposite action, then stops or
     * starts the service. serviceIsRunning itself is changed only by the service.
     */
    public void textView_control(View v) {
        textView_control = (TextView) findViewById(R.id.textView_control);
        if (serviceIsRunning) {
            textView_control.setText(R.string.textView_up);
            StopService(v);
        } else {
            textView_control.setText(R.string.textView_stop);
            StartService(v);
        }
    }

    public void StartService(View v) {
        Intent intent = new Intent(this, AutoReplyService.class);
        startService(intent);
    }

    public void StopService(View v) {
        Intent intent = new Intent(this, AutoReplyService.class);
        stopthread = true;
        stopService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_settings:
                // start settings on menu click
                startSettings();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }


}
