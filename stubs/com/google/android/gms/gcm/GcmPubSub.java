// Stand-in for GCM's GcmPubSub: keeps the topics subscribed (in memory, for this process).
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();
    final Set<String> topics = new LinkedHashSet<>();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Any topic string is stored without the real client's check for the /topics/ form, and
        // nothing reaches a server.
        topics.add(topic);
    }
}
