// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging): the push server
// cannot be reached here, so topic subscriptions are only recorded.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {

    private val topics = linkedSetOf<String>()

    /** The topics subscribed to so far, as given. */
    val subscribedTopics: Set<String>
        get() = synchronized(topics) { topics.toSet() }

    /**
     * Any name is kept; the SDK throws on invalid topic names.
     */
    fun subscribeToTopic(topic: String): Task<Void> {
        synchronized(topics) { topics.add(topic) }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
