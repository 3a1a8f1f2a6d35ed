/*
 * Robolectric tests that drive MainActivity, SettingsActivity and the Bluetooth broadcast path
 * together, and check the results through the shadow application. The shadow application records
 * service start and stop intents, and the tests read that queue. Each test first writes the
 * default SharedPreferences, then builds activities or sends broadcasts. It then asserts either on
 * MainActivity's static fields (devices, devValues, textView_control, serviceIsRunning) or on the
 * intents that were recorded. Those statics outlive each activity, so every test resets them
 * before it runs.
 */
package org.evtafen.bloodybusy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The screens, the toggle and the Bluetooth receiver, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The shadow keeps queues of started and stopped service intents; each getNext call removes
     * one, or returns null when the queue is empty.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * MainActivity's flags are static and would carry over between tests in the same JVM, so both
     * are cleared before each test.
     */
    @Before
    public void resetFlags() {
        MainActivity.serviceIsRunning = false;
        MainActivity.serviceFubared = false;
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Sets the first-run flag and the bonded device set before setup(), because the activity reads
     * both while it is created.
     */
    private MainActivity launch(boolean inited, BluetoothDevice... paired) {
        prefs.edit().putBoolean("inited", inited).commit();
        // Replaces the bonded set on every call; with no arguments the set is empty rather than
        // left from an earlier launch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Turns a recorded intent into its target class name, so an empty queue compares as null
     * instead of throwing.
     */
    private static String started(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Follows the real path to settings: the menu is inflated, the settings item is tapped, and
     * the intent MainActivity starts is built into SettingsActivity.
     */
    private PreferenceFragment openSettings(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started(intent));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void mainScreenCollectsPairedDevices() {
        // The two devices are looked up by name, not by position, because the bonded set is a
        // HashSet with no fixed order.
        MainActivity main = launch(true, device("00:11:22:33:44:55", "Car"), device("66:77:88:99:AA:BB", "Watch"));
        assertEquals(main.getString(R.string.textView_up), MainActivity.textView_control.getText().toString());
        List<CharSequence> names = Arrays.asList(MainActivity.devices);
        assertEquals(2, names.size());
        assertEquals("00:11:22:33:44:55", MainActivity.devValues[names.indexOf("Car")]);
        assertEquals("66:77:88:99:AA:BB", MainActivity.devValues[names.indexOf("Watch")]);

        // With no paired devices the arrays are expected to hold one placeholder pair, "NULL" and
        // "0", rather than being empty.
        launch(true);
        assertEquals(Arrays.asList("NULL"), Arrays.asList(MainActivity.devices));
        assertEquals(Arrays.asList("0"), Arrays.asList(MainActivity.devValues));

        // Bluetooth support is turned off so there is no adapter. devices is nulled first, so the
        // assertion proves the activity refilled the array rather than keeping the previous one.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity.devices = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList("NULL"), Arrays.asList(MainActivity.devices));
    }

    @Test
    public void firstRunOpensSettingsUntilTheyAreVisited() {
        Intent intent = shadowOf(launch(false)).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started(intent));
        Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // This launch skips launch(), so nothing here resets first-run state; what the first run
        // and the settings visit recorded must stop a second settings screen.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void settingsListDevicesAndShowSummaries() {
        prefs.edit().putString("pref_key_login", "alice").putString("pref_key_password", "abc")
                .putString("pref_key_host", "").commit();
        PreferenceFragment settings = openSettings(launch(true, device("00:11:22:33:44:55", "Car")));

        ListPreference list = (ListPreference) settings.findPreference("pref_key_device");
        assertEquals(Arrays.asList("Car"), Arrays.asList(list.getEntries()));
        assertEquals(Arrays.asList("00:11:22:33:44:55"), Arrays.asList(list.getEntryValues()));
        assertEquals("alice", settings.findPreference("pref_key_login").getSummary());
        // The password is three characters long, and its summary must be three asterisks, never
        // the text.
        assertEquals("***", settings.findPreference("pref_key_password").getSummary().toString());
        assertNull(settings.findPreference("pref_key_host").getSummary());

        // These writes happen after the fragment is open, so summaries must follow live changes.
        // The empty login must keep the old summary "alice".
        prefs.edit().putString("pref_key_service", "localhost").putString("pref_key_login", "").commit();
        assertEquals("localhost", settings.findPreference("pref_key_service").getSummary());
        assertEquals("alice", settings.findPreference("pref_key_login").getSummary());
    }

    @Test
    public void leavingChangedSettingsRestartsOnlyARunningService() {
        // Runs the same steps with the service off and then on; only the second pass may stop and
        // restart it.
        for (boolean running : new boolean[] {false, true}) {
            prefs.edit().putBoolean("inited", true).commit();
            MainActivity.serviceIsRunning = running;
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            // Each pass writes a different port, because SharedPreferences notifies listeners only
            // when a value actually changes.
            prefs.edit().putString("pref_key_port", running ? "5222" : "5223").commit();
            // Leaving the screen is what triggers the restart; changing the preference alone is
            // not asserted to do anything.
            settings.pause().stop().destroy();
            String expected = running ? AutoReplyService.class.getName() : null;
            // A restart is expected as one stop followed by one start. When the service is not
            // running, both queues stay empty.
            assertEquals(expected, started(app.getNextStoppedService()));
            assertEquals(expected, started(app.getNextStartedService()));
        }
    }

    @Test
    public void tapTogglesService() {
        launch(true);
        // Starting from the not-running state, a click must start the service and switch the label
        // to the stop text.
        MainActivity.textView_control.performClick();
        assertEquals(AutoReplyService.class.getName(), started(app.getNextStartedService()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.textView_stop),
                MainActivity.textView_control.getText().toString());

        // The flag is set before launch, so the activity shows the stop label from creation and a
        // click stops the service.
        MainActivity.serviceIsRunning = true;
        MainActivity main = launch(true);
        assertEquals(main.getString(R.string.textView_stop), MainActivity.textView_control.getText().toString());
        MainActivity.textView_control.performClick();
        assertEquals(AutoReplyService.class.getName(), started(app.getNextStoppedService()));
        assertEquals(main.getString(R.string.textView_up), MainActivity.textView_control.getText().toString());
    }

    /**
     * The broadcast goes to receivers registered for the application. Idling the main looper
     * delivers it before the caller asserts.
     */
    private void broadcast(String action, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenBluetoothDeviceStartsAndStopsService() {
        BluetoothDevice chosen = device("00:11:22:33:44:55", "Car"), other = device("66:77:88:99:AA:BB", "Watch");
        // The preference holds the chosen device's address, and receivers match against it; the
        // other device's address is not stored.
        prefs.edit().putString("pref_key_device", chosen.getAddress()).commit();

        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, other);
        assertNull(app.getNextStartedService());
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, chosen);
        assertEquals(AutoReplyService.class.getName(), started(app.getNextStartedService()));

        // No service object is created in this test, so the running flag that a real start would
        // set is set by hand.
        MainActivity.serviceIsRunning = true;
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, other);
        assertNull(app.getNextStoppedService());
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, chosen);
        assertEquals(AutoReplyService.class.getName(), started(app.getNextStoppedService()));
    }
}
