// Stand-in for realm-android-library (RealmConfiguration): the real library's native core cannot load
// on this JVM, so io.realm here is a small in-memory object store (see Realm.kt). The name selects the
// store; all instances opened with the same name share its objects.
package io.realm

class RealmConfiguration private constructor(
    val realmFileName: String,
    val schemaVersion: Long,
    val migration: RealmMigration?
) {
    /**
     * Can be built before Realm.init has run, unlike Realm, whose Builder throws
     * IllegalStateException until init has been called.
     */
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String): Builder = apply {
            require(name.isNotEmpty()) { "A non-empty filename must be provided" }
            this.name = name
        }

        fun schemaVersion(schemaVersion: Long): Builder = apply {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher" }
            this.schemaVersion = schemaVersion
        }

        fun migration(migration: RealmMigration): Builder = apply { this.migration = migration }

        fun build(): RealmConfiguration = RealmConfiguration(name, schemaVersion, migration)
    }
}
