package com.landaria.global;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler that buffers its messages while paused (e.g. while its activity is paused) and
 * delivers them on resume. Subclasses decide which messages are kept while paused
 * (storeMessage) and handle them (processMessage).
 */
public abstract class PauseHandler extends Handler {

    /**
     * Messages received while paused, in arrival order.
     */
    private final List<Message> messageQueueBuffer = new ArrayList<>();

    private boolean paused;

    /**
     * Resumes the handler and sends the buffered messages again, in order.
     */
    public final void resume() {
        paused = false;
        while (!messageQueueBuffer.isEmpty()) {
            // Buffered messages go behind any already queued. If pause runs again before they
            // arrive, storeMessage decides afresh whether to keep each one.
            sendMessage(messageQueueBuffer.remove(0));
        }
    }

    /**
     * Pauses the handler: messages are buffered from now on instead of processed.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * Tells whether a message received while paused is kept for resume; false drops it.
     */
    protected abstract boolean storeMessage(Message message);

    /**
     * Handles a message while not paused.
     */
    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                // The message is recycled once handled, so a copy is kept.
                Message msgCopy = new Message();
                msgCopy.copyFrom(msg);
                messageQueueBuffer.add(msgCopy);
            }
        } else {
            processMessage(msg);
        }
    }
}
