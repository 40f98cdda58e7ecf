// Stand-in for realm-android-library: its native core cannot load on this JVM, so io.realm here is a
// small in-memory object store. This file holds the store behind one configuration name, and the
// reflection over model fields (Kotlin models: their backing fields) that copies and queries use.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/** The tables of one configuration name: per model class, its stored instances. */
internal class RealmStore private constructor() {
    private val tables = HashMap<Class<*>, MutableList<RealmModel>>()
    private val writeLock = ReentrantLock()
    // Rows and their field values as the open write transaction found them, for cancel.
    private var snapshot: Map<Class<*>, List<Pair<RealmModel, Array<Any?>>>>? = null

    fun rows(clazz: Class<*>): List<RealmModel> = synchronized(tables) { ArrayList(tables[clazz].orEmpty()) }

    /** Starts a write transaction; one writer at a time, others wait. */
    fun begin() {
        check(!writeLock.isHeldByCurrentThread) { "The Realm is already in a write transaction" }
        writeLock.lock()
        snapshot = synchronized(tables) {
            tables.mapValues { (_, rows) -> rows.map { it to ModelFields.values(it) } }
        }
    }

    fun commit() {
        snapshot = null
        writeLock.unlock()
    }

    /** Puts back the rows and their field values as they were at begin. */
    fun cancel() {
        val saved = checkNotNull(snapshot)
        synchronized(tables) {
            tables.values.flatten().forEach { detach(it) }
            tables.clear()
            for ((clazz, rows) in saved) {
                tables[clazz] = rows.mapTo(ArrayList()) { (row, values) ->
                    ModelFields.of(row.javaClass).forEachIndexed { i, field -> field.set(row, values[i]) }
                    row.also { attach(it) }
                }
            }
        }
        commit()
    }

    /**
     * Only calls into the store are checked: assigning a field of a stored object outside a
     * transaction succeeds, unlike Realm, whose managed objects throw IllegalStateException for
     * it.
     */
    private fun checkWrite() =
        check(writeLock.isHeldByCurrentThread) { "Cannot modify managed objects outside of a write transaction." }

    /** Stores a copy of obj, or with update copies its values into the row with the same primary key. */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> insert(obj: E, update: Boolean): E {
        checkWrite()
        if (obj is RealmObject && obj.realmStore === this) return obj
        val key = ModelFields.primaryKey(obj.javaClass)
        require(!update || key != null) { "${obj.javaClass.simpleName} has no primary key defined" }
        synchronized(tables) {
            val rows = tables.getOrPut(obj.javaClass) { ArrayList() }
            val existing = key?.let { k -> rows.firstOrNull { ModelFields.sameValue(k.get(it), k.get(obj)) } }
            if (existing != null) {
                // A taken primary key throws IllegalArgumentException, unlike Realm, which throws
                // RealmPrimaryKeyConstraintException.
                require(update) { "Primary key value already exists: ${key?.get(obj)}" }
                ModelFields.copyInto(obj, existing)
                return existing as E
            }
            // Linked model objects inside obj become copies held only by this row, neither added
            // to their own class's table nor managed, unlike Realm, whose copyToRealm stores
            // linked objects too; queries on their class find them only if they were inserted
            // directly.
            return ModelFields.copy(obj).also { rows.add(it); attach(it) }
        }
    }

    fun remove(obj: RealmModel) {
        checkWrite()
        synchronized(tables) { tables[obj.javaClass]?.removeAll { it === obj } }
        detach(obj)
    }

    fun clear(clazz: Class<*>?) {
        checkWrite()
        synchronized(tables) {
            val cleared = if (clazz == null) tables.values.toList() else listOfNotNull(tables[clazz])
            cleared.forEach { rows -> rows.forEach { detach(it) }; rows.clear() }
        }
    }

    private fun attach(obj: RealmModel) { (obj as? RealmObject)?.realmStore = this }
    private fun detach(obj: RealmModel) { (obj as? RealmObject)?.realmStore = null }

    companion object {
        private val stores = HashMap<String, RealmStore>()
        fun named(name: String): RealmStore = synchronized(stores) { stores.getOrPut(name) { RealmStore() } }
    }
}

/** The persisted fields of a model class: non-static, non-transient, below RealmObject. */
internal object ModelFields {
    private val cache = ConcurrentHashMap<Class<*>, List<Field>>()

    fun of(clazz: Class<*>): List<Field> = cache.getOrPut(clazz) {
        generateSequence<Class<*>>(clazz) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun find(clazz: Class<*>, name: String): Field = of(clazz).firstOrNull { it.name == name }
        ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${clazz.simpleName}'")

    fun primaryKey(clazz: Class<*>): Field? = of(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    fun values(obj: Any): Array<Any?> = of(obj.javaClass).map { it.get(obj) }.toTypedArray()

    /** A detached deep copy: model-typed fields and RealmList fields are copied too. */
    fun <T : Any> copy(source: T): T = newInstance(source.javaClass).also { copyInto(source, it) }

    fun copyInto(source: Any, target: Any) {
        for (field in of(source.javaClass)) field.set(target, detached(field.get(source)))
    }

    private fun detached(value: Any?): Any? = when (value) {
        is RealmModel -> copy(value)
        is RealmList<*> -> RealmList<Any?>().apply { value.forEach { add(detached(it)) } }
        else -> value
    }

    /** By the no-argument constructor; a class without one is allocated bare (all fields get set after). */
    @Suppress("UNCHECKED_CAST")
    fun <T> newInstance(clazz: Class<T>): T = try {
        clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    } catch (e: NoSuchMethodException) {
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, clazz) as T
    }

    /** "string", "boolean", "number" or the type's name: what a query value must match. */
    fun kindOf(type: Class<*>): String = when {
        type == String::class.java -> "string"
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> "boolean"
        type.isPrimitive || Number::class.java.isAssignableFrom(type) -> "number"
        else -> type.name
    }

    /** Equality with numbers compared by value, whatever their boxed types. */
    fun sameValue(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) compare(a, b) == 0 else a == b

    fun compare(a: Number, b: Number): Int =
        if (integral(a) && integral(b)) a.toLong().compareTo(b.toLong()) else a.toDouble().compareTo(b.toDouble())

    fun integral(n: Number) = n is Int || n is Long || n is Short || n is Byte
}
