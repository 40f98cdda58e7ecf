// Stand-in for com.google.firebase.analytics (firebase-analytics): Firebase services cannot be
// reached here, so events are written to the log and kept in memory instead of being sent.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /** One logged event: its name and its parameters. */
    class Event(val name: String, val params: Bundle?)

    private val loggedEvents = mutableListOf<Event>()

    /** The events logged so far in this process, oldest first. */
    val events: List<Event>
        get() = synchronized(loggedEvents) { loggedEvents.toList() }

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name ${params?.keySet()?.associateWith { params.get(it) } ?: "{}"}")
        synchronized(loggedEvents) { loggedEvents.add(Event(name, params)) }
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
