/*
 * Integration tests for AutoReplyService against a real prosody server, which is registered,
 * started and killed once for the whole class. Each test follows the app's own path. start()
 * writes the settings, taps MainActivity's toggle, builds the service from the intent that was
 * recorded, and waits for its xmppThread. bobSays() then logs in as a second account and chats
 * with the service, collecting every chat body it gets back. await() polls that list, then waits a
 * little longer so that surplus messages show up as well. Shared static flags on MainActivity are
 * reset before each test, and the service and bob's connection are torn down after it.
 */
package org.evtafen.bloodybusy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The service as MainActivity's toggle starts it, against the prosody server that
 * this class starts from src/test/prosody (accounts alice, the service's, and bob, who chats).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyServiceTest {

    /**
     * The path is relative, so the tests must run from the project root, where target/prosody is
     * created too.
     */
    private static final String CONFIG = "src/test/prosody/prosody.cfg.lua";
    private static final String REPLY = "Busy now";

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<AutoReplyService> service;
    private XMPPTCPConnection bob;
    private Chat chat;

    private static void run(String... command) throws Exception {
        new ProcessBuilder(command).start().waitFor();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Files.createDirectories(Paths.get("target/prosody"));
        // Both accounts get the password "secret"; start() and bobSays() log in with it.
        for (String user : new String[] {"alice", "bob"})
            run("prosodyctl", "--config", CONFIG, "register", user, "localhost", "secret");
        run("prosody", "-D", "--config", CONFIG);
        // prosody -D returns once it has gone to the background, so a one-second pause gives it
        // time to listen before the first test.
        Thread.sleep(1000);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Kills the server through the pid file it writes under target/prosody; a shell is needed
        // for the command substitution.
        run("sh", "-c", "kill $(cat target/prosody/prosody.pid)");
    }

    @Before
    public void resetFlags() {
        MainActivity.serviceIsRunning = false;
        MainActivity.serviceFubared = false;
        // errors is replaced with two empty slots, so a message left by an earlier test cannot
        // satisfy or break the null check.
        MainActivity.errors = new String[2];
    }

    /**
     * Clears the field after destroying, so stop() does not destroy a second time a service that a
     * test already destroyed.
     */
    private void destroy() {
        service.destroy();
        service = null;
    }

    @After
    public void stop() {
        // Also runs between passes of the looping tests, so each pass starts with no service and
        // no open chat connection.
        if (service != null)
            destroy();
        if (bob != null)
            bob.disconnect();
    }

    /** Saves the settings, taps the toggle and runs the service from the intent it records. */
    private AutoReplyService start(String password, String port, boolean repeat) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("inited", true)
                .putString("pref_key_login", "alice").putString("pref_key_password", password)
                .putString("pref_key_service", "localhost").putString("pref_key_host", "localhost")
                .putString("pref_key_port", port).putString("pref_key_message", REPLY)
                .putBoolean("pref_key_repeat", repeat).commit();
        // The activity must be set up first, because textView_control is only assigned when it is
        // created.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.textView_control.performClick();
        // Robolectric only records the start intent, so the service is built from it by hand;
        // startCommand gets flags 0 and start id 1.
        service = Robolectric.buildService(AutoReplyService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1);
        // Joining the thread makes the login, or its failure, finish before any assertion reads
        // toasts or flags.
        service.get().xmppThread.join();
        return service.get();
    }

    /** Bob opens a chat to the service's account; the list fills with what he gets back. */
    private List<String> bobSays(String... texts) throws Exception {
        // Smack's async listener adds from its own thread while the test thread reads, hence a
        // thread-safe list.
        List<String> received = new CopyOnWriteArrayList<>();
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost")
                .setHost("localhost").setPort(5222).setUsernameAndPassword("bob", "secret").build());
        bob.addAsyncStanzaListener(stanza -> received.add(((Message) stanza).getBody()), MessageTypeFilter.CHAT);
        bob.connect().login();
        // alice is the login start() stored, so these messages reach the service's own account.
        chat = ChatManager.getInstanceFor(bob).createChat("alice@localhost");
        for (String text : texts)
            chat.sendMessage(text);
        return received;
    }

    /** Waits for count messages, then a little longer for any that should not come. */
    private static List<String> await(List<String> received, int count) throws InterruptedException {
        // Polls every 50 ms for at most 60 rounds, which is 3 s. A further 500 ms then lets
        // unwanted extra replies arrive, so they fail the comparison.
        for (int i = 0; i < 60 && received.size() < count; i++)
            Thread.sleep(50);
        Thread.sleep(500);
        return received;
    }

    @Test
    public void startShowsToastAndNotificationAndLogsIn() throws Exception {
        AutoReplyService running = start("secret", "5222", false);
        assertEquals(context.getString(R.string.service_up), ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_service, notification.getSmallIcon().getResId());
        assertEquals(context.getString(R.string.service_name), shadowOf(notification).getContentTitle());
        assertEquals(context.getString(R.string.service_hint), shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(MainActivity.serviceIsRunning);
        assertNull(MainActivity.errors[0]);
        assertFalse(MainActivity.serviceFubared);
    }

    @Test
    public void repliesOnceAChatOrToEveryMessageWithRepeat() throws Exception {
        for (boolean repeat : new boolean[] {false, true}) {
            start("secret", "5222", repeat);
            List<String> received = bobSays("Hi", "Are you there?");
            // Two messages get one reply without repeat, and two replies with it.
            assertEquals(repeat ? Arrays.asList(REPLY, REPLY) : Arrays.asList(REPLY), await(received, 2));
            stop();
        }
    }

    @Test
    public void stopSaysFarewellAndDisconnects() throws Exception {
        start("secret", "5222", true);
        List<String> received = bobSays("Hi");
        await(received, 1);
        destroy();
        assertEquals(context.getString(R.string.service_down), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.serviceIsRunning);
        // After destroy, bob sends one more message. await waits for a third message that must not
        // come, so exactly two bodies are expected in total.
        chat.sendMessage("Still there?");
        // The farewell is the EOBB string, a space and the reply in double quotes, for example
        // EOBB's text followed by " \"Busy now\"".
        String farewell = context.getString(R.string.EOBB) + " \"" + REPLY + "\"";
        assertEquals(Arrays.asList(REPLY, farewell), await(received, 3));
    }

    private void assertStopsWithError(String password, String port, int toast) throws Exception {
        start(password, port, false);
        // The service must have stopped itself before destroy; the error toast is only checked
        // after destroy.
        assertEquals(AutoReplyService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
        destroy();
        assertEquals(context.getString(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.serviceIsRunning);
    }

    @Test
    public void unreachableServerOrWrongPasswordStopsTheService() throws Exception {
        // 70000 is above the highest TCP port (65535), the test server listens on neither 1 nor an
        // empty port, and all three must give conn_error. The reachable server with a wrong
        // password gives cred_error instead.
        assertStopsWithError("secret", "70000", R.string.conn_error);
        assertStopsWithError("secret", "1", R.string.conn_error);
        assertStopsWithError("secret", "", R.string.conn_error);
        assertStopsWithError("wrong", "5222", R.string.cred_error);
    }
}
