/*
 * Runs a foreground service that logs into an XMPP account from the saved preferences and sends
 * automatic replies to incoming chats. onStartCommand reads the settings, builds the connection
 * and starts XmppThread. That thread connects, logs in and registers a chat listener, which
 * attaches a MyListener to each chat the other side opens. If the thread fails, it records an
 * error code in MainActivity.errors and stops the service. onDestroy sends a closing message to
 * every tracked chat, disconnects and shows a toast for the outcome.
 */
package org.evtafen.bloodybusy;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class AutoReplyService extends Service{

    private String login;
    private String password;
    private String service;
    private String host;
    private int port;
    private String message;
    /**
     * Closing text, built in XmppThread.cancel from the EOBB string followed by the auto-reply in
     * quotes.
     */
    private String eomessage;
    /**
     * Passed to every MyListener: when false a chat gets one reply, when true every incoming
     * message gets one.
     */
    private boolean repeat;

    private XMPPTCPConnectionConfiguration.Builder myConnConfig;
    private XMPPTCPConnection myConnection;
    public XmppThread xmppThread;

    private int ONGOING_NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showToast(getString(R.string.service_up));

        // These static flags are shared with MainActivity, SettingsFragment and mReceiver.
        // Clearing serviceFubared here means onDestroy reports an error only if this run's thread
        // fails.
        MainActivity.serviceIsRunning = true;
        MainActivity.serviceFubared = false;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_service).setContentTitle(getString(R.string.service_name)).setContentText(getString(R.string.service_hint)).setContentIntent(pendingIntent);

        Notification mNotification = mBuilder.build();
        // Gives the service foreground status with an ongoing notification; tapping it opens
        // MainActivity.
        startForeground(ONGOING_NOTIFICATION_ID, mNotification);


        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);

        login = settings.getString("pref_key_login", "");
        password = settings.getString("pref_key_password", "");
        service = settings.getString("pref_key_service", "");
        host = settings.getString("pref_key_host", "");
        // An empty or non-numeric port preference becomes port 0, where connect fails, so the
        // service stops with the connection error.
        try {
            port = Integer.parseInt(settings.getString("pref_key_port", ""));
        } catch (NumberFormatException e) {
            port = 0;
        }
        message = settings.getString("pref_key_message", "");
        repeat = settings.getBoolean("pref_key_repeat",false);


        // Each call builds a new connection and thread from the current preferences, so stopping
        // and starting the service is how changed settings take effect.
        myConnConfig = XMPPTCPConnectionConfiguration.builder();
        myConnConfig.setServiceName(service);
        myConnConfig.setHost(host);
        myConnConfig.setPort(port);
        myConnection = new XMPPTCPConnection(myConnConfig.build());

        // a failure in the XMPP thread marks the service as broken and stops it
        Thread.UncaughtExceptionHandler etHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException (Thread thread, Throwable ex) {
                // The flag must be set before stopService so that onDestroy shows the error toast
                // instead of the normal stop toast.
                MainActivity.serviceFubared = true;
                Intent intent = new Intent(getApplicationContext(), AutoReplyService.class);
                stopService(intent);
            }
        };

        // Connecting and logging in run on their own thread, because Android does not allow
        // network calls on the main thread.
        xmppThread = new XmppThread();
        xmppThread.setUncaughtExceptionHandler(etHandler);
        xmppThread.start();

        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onStartCommand again and reconnects.
        return Service.START_STICKY;
    }


    /**
     * run ends once the chat listener is registered; replies come later from the connection's
     * listener callbacks. chatContainer outlives run so that cancel can reach every chat.
     */
    public class XmppThread extends Thread{

        /**
         * Copy-on-write, so cancel can iterate while the listener adds chats from another thread.
         */
        private CopyOnWriteArrayList<Chat> chatContainer = new CopyOnWriteArrayList<Chat>();

        /**
         * Sends the closing message to each tracked chat, whether it was opened locally or
         * remotely. A send that fails because the connection is gone is only logged.
         */
        public void cancel(){
            for (Chat chat : chatContainer){
                Message msg = new Message();
                eomessage = getResources().getString(R.string.EOBB)+" \""+message+"\"";
                msg.setBody(eomessage);
                try {
                    chat.sendMessage(msg);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public void run () {

            try {
                myConnection.connect();
            } catch (SmackException | IOException | XMPPException | RuntimeException e) {
                // Code 1 marks a connect failure and code 2 a login failure, and onDestroy maps
                // them to the connection and credential toasts. The rethrown exception reaches
                // etHandler, which stops the service.
                MainActivity.errors[0]="1";
                MainActivity.errors[1]=e.toString();
                throw new RuntimeException();
            }
            try {
                myConnection.login(login, password);
            } catch (XMPPException | SmackException | RuntimeException | IOException e) {
                MainActivity.errors[0]="2";
                MainActivity.errors[1]=e.toString();
                throw new RuntimeException();
            }

            ChatManager chatManager = ChatManager.getInstanceFor(myConnection);

            chatManager.addChatListener(
                    new ChatManagerListener() {
                        @Override
                        public void chatCreated(Chat chat, boolean createdLocally) {
                            // Only chats started by the other side get an auto-reply listener, but
                            // every chat is kept so it receives the closing message.
                            if (!createdLocally)
                                chat.addMessageListener(new MyListener(chat, message,repeat));
                            chatContainer.add(chat);
                        }
                    }
            );
        }
    }

    @Override
    public void onDestroy() {

        // The closing messages must go out before disconnect, or each send would fail as not
        // connected.
        xmppThread.cancel();
        myConnection.disconnect();



        if (MainActivity.serviceFubared){
            if (MainActivity.errors[0].equals("1")){
                showToast(getString(R.string.conn_error),Toast.LENGTH_LONG);
            }
            if (MainActivity.errors[0].equals("2")){
                showToast(getString(R.string.cred_error),Toast.LENGTH_LONG);
            }

        } else {
            showToast(getString(R.string.service_down));
        }

        // Both flags are reset at the end, so the next start begins with no failure marked.
        MainActivity.serviceIsRunning = false;
        MainActivity.serviceFubared = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Short toast on the service context, used for the start and normal stop notices.
     */
    public void showToast(String text){
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }
    public void showToast(String text, int duration){
        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }
}
