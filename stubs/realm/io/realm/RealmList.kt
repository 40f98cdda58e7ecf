// Stand-in for realm-android-library (RealmList): the real library's native core cannot load on this
// JVM, so io.realm here is a small in-memory object store (see Realm.kt).
package io.realm

/** A plain list; as a model field it is copied element by element with its object. */
open class RealmList<E> : ArrayList<E>()
