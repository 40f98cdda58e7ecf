// Stand-in for realm-android-library (RealmModel, RealmObject): the real library's native core cannot
// load on this JVM, so io.realm here is a small in-memory object store (see Realm.kt).
package io.realm

/** Marker for classes the store keeps. */
interface RealmModel

/**
 * Base of the model classes. An object returned by a query is the stored (managed) instance; objects
 * made by the caller or by copyFromRealm are unmanaged.
 */
abstract class RealmObject : RealmModel {
    /** The store holding this instance, or null while unmanaged. Not a model field. */
    @Transient
    internal var realmStore: RealmStore? = null

    /** Removes this managed object from its store; needs a write transaction. */
    fun deleteFromRealm() {
        // An unmanaged object gives IllegalStateException here, unlike Realm, which throws
        // IllegalArgumentException.
        val store = checkNotNull(realmStore) { "This object is not managed by Realm" }
        store.remove(this)
    }
}
