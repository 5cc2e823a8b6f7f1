// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a data
// message, built by the run from its data.
package com.google.firebase.messaging;

import java.util.Map;
import java.util.UUID;

public final class RemoteMessage {

    /**
     * A fresh random id for each message, while the real id comes with the delivered message.
     */
    private final String messageId = UUID.randomUUID().toString();
    private final Map<String, String> data;

    /** For runs and tests: the data message the servers would deliver. */
    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null: a data message has no message type (only deleted/send events have one). */
    public String getMessageType() {
        return null;
    }
}
