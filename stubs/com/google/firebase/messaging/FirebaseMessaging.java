// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): topic
// subscriptions are only remembered in memory for the process; members as the app calls them.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
    }

    public void unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
    }

    /** The topics subscribed to now, in the order they were first subscribed (for tests). */
    public static Set<String> getSubscribedTopics() {
        synchronized (INSTANCE.topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(INSTANCE.topics));
        }
    }
}
