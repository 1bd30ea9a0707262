/*
 * Runs callbacks registered under message ids when a matching message is processed, built on
 * PauseHandler. getMessageId hands out ids from one counter shared by all handlers; the first call
 * returns 1, the next returns 2.
 */
package com.landaria.global;

import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class BaseHandler extends PauseHandler {

    private static int msgId = 1;
    private Map<Integer,Action> actions;

    public BaseHandler(Integer msgID, Action action) {
        actions = new HashMap<Integer,Action>();
        actions.put(msgID, action);
    }

    public static int getMessageId() {
        int id = msgId;
        msgId++;
        return id;
    }

    @Override
    protected void processMessage(Message msg) {
        int msgId = msg.what;
        Action action = actions.get(msgId);
        if (action != null) {
            // The action is removed before it runs, so each registration fires at most once, and
            // messages with unregistered ids are ignored.
            actions.remove(msg.what);
            action.onAction();
        }
    }

    public interface Action {
        public void onAction();
    }

    public void addAction(Integer msgId, Action action) {
        actions.put(msgId, action);
    }

    @Override
    protected boolean storeMessage(Message message) {
        return true;
    }
}
