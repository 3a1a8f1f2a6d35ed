/*
 * Starts or stops AutoReplyService in response to Bluetooth broadcasts about the device chosen in
 * settings. onReceive compares the saved device address with the address of the device in the
 * broadcast. A found or connected device starts the service. A pending or completed disconnect
 * stops it, but only if MainActivity reports it running.
 */
package org.evtafen.bloodybusy;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class mReceiver extends BroadcastReceiver {

    public void StartService(Context context){
        Intent intent = new Intent(context, AutoReplyService.class);
        context.startService(intent);
    }

    public void StopService(Context context){
        Intent intent = new Intent(context, AutoReplyService.class);
        context.stopService(intent);
    }

    public String getCurrentBtDevice (SharedPreferences settings) {
        // Returns the fallback string when no device is saved; this is the same lookup as
        // MainActivity.getCurrentBtDevice, but it takes the preferences as an argument.
        return settings.getString("pref_key_device", "ololo");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            // Starting is not guarded by the running flag, so each match calls startService and
            // runs onStartCommand again.
            if (getCurrentBtDevice(settings).equals(device.getAddress())) {
                StartService(context);
            }

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // selected device connected: start the service
            if (getCurrentBtDevice(settings).equals(device.getAddress())) {
                StartService(context);
            }

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
                .equals(action)) {

            // selected device is about to disconnect: stop the running service
            if (getCurrentBtDevice(settings).equals(device.getAddress())
                    && MainActivity.serviceIsRunning) {
                StopService(context);
            }

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

            // selected device disconnected: stop the running service
            if (getCurrentBtDevice(settings).equals(device.getAddress())
                    && MainActivity.serviceIsRunning) {
                StopService(context);
            }
        }
    }
}
