/*
 * Replies to incoming chat messages with a fixed text taken from the settings. With repeat false,
 * isAnswered is set on the first message, so each chat gets the reply once. With repeat true,
 * every incoming message gets the reply. Send failures caused by a lost connection are only
 * logged.
 */
package org.evtafen.bloodybusy;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;

class MyListener implements ChatMessageListener {

    private String message;
    private Chat chat;
    private boolean isAnswered = false;
    private boolean repeat;

    public MyListener (Chat chat,String msg,boolean repeat) {
        message=msg;
        this.chat=chat;
        this.repeat=repeat;
    }

    @Override
    public void processMessage(Chat chat, Message msg) {
        if (!isAnswered) {
            if (!repeat)
                isAnswered = true;
            Message msg1 = new Message();
            msg1.setBody(message);
            try {
                chat.sendMessage(msg1);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reply logic as the two-argument callback, but it sends on the chat given to the
     * constructor.
     */
    public void processMessage(Message msg) {
            if (!isAnswered) {
                if (!repeat)
                    isAnswered = true;
                Message msg1 = new Message();
                msg1.setBody(message);
                try {
                    chat.sendMessage(msg1);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
    }


}
