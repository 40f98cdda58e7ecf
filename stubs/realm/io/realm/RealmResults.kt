// Stand-in for realm-android-library (RealmResults): the real library's native core cannot load on
// this JVM, so io.realm here is a small in-memory object store (see Realm.kt).
package io.realm

/** The rows a query matched when it ran: the stored (managed) instances, in insertion order. */
class RealmResults<E> internal constructor(private val rows: List<E>) : AbstractList<E>() {
    override val size: Int get() = rows.size
    override fun get(index: Int): E = rows[index]
}
