// Stand-in for realm-android-library (io.realm.Realm): the real library's native core is built for
// Android devices only and cannot load on this JVM. This io.realm is a small in-memory object store:
// one store per configuration name, shared by every instance opened with that configuration, for the
// life of the process. Queries return the stored (managed) instances, so writes to them inside a
// write transaction persist; copyFromRealm returns detached deep copies.
package io.realm

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.InputStream

class Realm private constructor(val configuration: RealmConfiguration) : Closeable {
    internal val store = RealmStore.named(configuration.realmFileName)
    private var closed = false

    /** Whether this instance has an open write transaction. */
    var isInTransaction = false
        private set

    /** A block run inside a write transaction by executeTransaction. */
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun beginTransaction() {
        checkOpen()
        store.begin()
        isInTransaction = true
    }

    fun commitTransaction() {
        checkInTransaction()
        isInTransaction = false
        store.commit()
    }

    /** Undoes this transaction's inserts, deletes and field writes to stored objects. */
    fun cancelTransaction() {
        checkInTransaction()
        isInTransaction = false
        store.cancel()
    }

    /** Runs the block in a write transaction: committed when it returns, cancelled when it throws. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            if (isInTransaction) cancelTransaction()
            throw e
        }
        if (isInTransaction) commitTransaction()
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    /** Stores a copy of the object and returns the stored one; a taken primary key is an error. */
    fun <E : RealmModel> copyToRealm(obj: E): E = checkWrite { store.insert(obj, update = false) }

    /** Like copyToRealm, but a row with the same primary key gets the object's values. */
    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E = checkWrite { store.insert(obj, update = true) }

    fun insertOrUpdate(obj: RealmModel) {
        copyToRealmOrUpdate(obj)
    }

    fun insertOrUpdate(objects: Collection<RealmModel>) {
        objects.forEach { copyToRealmOrUpdate(it) }
    }

    /** Creates one object per element of a JSON array; keys are the model's field names. */
    fun <E : RealmModel> createAllFromJson(clazz: Class<E>, inputStream: InputStream) {
        val array = JSONArray(inputStream.bufferedReader().readText())
        checkWrite { (0 until array.length()).forEach { store.insert(fromJson(clazz, array.getJSONObject(it)), false) } }
    }

    /** A detached deep copy of a stored object. */
    fun <E : RealmModel> copyFromRealm(obj: E): E {
        checkOpen()
        // An unmanaged object is copied as well, unlike Realm, which throws
        // IllegalArgumentException for an object it does not manage.
        return ModelFields.copy(obj)
    }

    fun <E : RealmModel> copyFromRealm(objects: Iterable<E>): List<E> {
        checkOpen()
        return objects.map { ModelFields.copy(it) }
    }

    fun delete(clazz: Class<out RealmModel>) = checkWrite { store.clear(clazz) }

    fun deleteAll() = checkWrite { store.clear(null) }

    /** Closes this instance; an open transaction is cancelled. The store's objects stay. */
    override fun close() {
        if (isInTransaction) cancelTransaction()
        closed = true
    }

    internal fun checkOpen() = check(!closed) { "This Realm instance has already been closed" }

    private fun checkInTransaction() = check(isInTransaction) { "The Realm is not in a write transaction" }

    private fun <T> checkWrite(block: () -> T): T {
        checkOpen()
        check(isInTransaction) { "Cannot modify managed objects outside of a write transaction." }
        return block()
    }

    private fun <E : RealmModel> fromJson(clazz: Class<E>, json: JSONObject): E {
        val obj = ModelFields.newInstance(clazz)
        for (key in json.keys()) {
            val field = ModelFields.of(clazz).firstOrNull { it.name == key } ?: continue
            val value = json.get(key)
            val type = field.type
            if (value == JSONObject.NULL) {
                require(!type.isPrimitive) { "Field '$key' of ${clazz.simpleName} is required, but the JSON has null" }
                field.set(obj, null)
                continue
            }
            val number = { value as? Number ?: throw IllegalArgumentException("Field '$key' needs a number: $value") }
            // Only strings, numbers and booleans can be filled here; a model, RealmList or other
            // field type throws IllegalArgumentException, unlike Realm, which also reads nested
            // JSON objects and arrays into linked objects and lists.
            field.set(obj, when (type) {
                String::class.java -> value.toString()
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> number().toInt()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> number().toLong()
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> number().toDouble()
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> number().toFloat()
                Short::class.javaPrimitiveType, Short::class.javaObjectType -> number().toShort()
                Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> number().toByte()
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as Boolean
                else -> throw IllegalArgumentException("Field '$key' of type ${type.simpleName} cannot be read from JSON")
            })
        }
        return obj
    }

    companion object {
        private var initialized = false
        private var defaultConfiguration: RealmConfiguration? = null

        @JvmStatic
        fun init(context: Context) {
            // The context is neither kept nor checked for null, unlike Realm, which keeps the
            // application context and throws IllegalArgumentException for null.
            initialized = true
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm =
            getInstance(defaultConfiguration ?: RealmConfiguration.Builder().build())

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm {
            check(initialized) { "Call `Realm.init(Context)` before calling this method." }
            // A new instance on every call, without Realm's per-thread cache and reference count,
            // and no instance checks which thread uses it, whereas Realm throws
            // IllegalStateException for access from another thread.
            return Realm(configuration)
        }
    }
}
