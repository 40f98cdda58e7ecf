// Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid): Firebase services cannot be
// reached here; this holds the generated instance id and token of FirebaseInstanceId.
package com.google.firebase.iid

/**
 * An interface in firebase-iid, a class here.
 */
class InstanceIdResult(val id: String, val token: String)
