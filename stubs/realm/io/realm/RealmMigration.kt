// Stand-in for realm-android-library (RealmMigration, DynamicRealm): the real library's native core
// cannot load on this JVM, so io.realm here is a small in-memory object store (see Realm.kt). Nothing
// outlives the process, so there is never an older schema and migrate is never called.
package io.realm

/** Schema migration hook kept by RealmConfiguration. */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

/** The untyped Realm a migration would get; only its type is needed. */
class DynamicRealm private constructor()
