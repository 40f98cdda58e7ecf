// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging): the push server
// cannot be reached here; a message is built from an intent's extras.
package com.google.firebase.messaging

import android.os.Bundle

/**
 * data keeps google. and gcm. keys, which the SDK leaves out.
 */
class RemoteMessage(bundle: Bundle) {

    /** The string values of the bundle, by key. */
    val data: Map<String, String> =
        bundle.keySet().mapNotNull { key -> (bundle.get(key) as? String)?.let { key to it } }.toMap()
}
