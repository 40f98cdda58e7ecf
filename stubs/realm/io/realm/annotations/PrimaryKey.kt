// Stand-in for realm-android-library (io.realm.annotations.PrimaryKey): the real library's native core
// cannot load on this JVM, so io.realm here is a small in-memory object store (see io/realm/Realm.kt).
package io.realm.annotations

/** Marks the field whose value identifies a row; copyToRealmOrUpdate/insertOrUpdate replace by it. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
