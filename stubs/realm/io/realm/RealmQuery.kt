// Stand-in for realm-android-library (RealmQuery): the real library's native core cannot load on this
// JVM, so io.realm here is a small in-memory object store (see Realm.kt). Conditions are ANDed and
// compare field values read by reflection; numbers compare by value whatever their boxed type.
package io.realm

class RealmQuery<E : RealmModel> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val conditions = ArrayList<(Any) -> Boolean>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = equal(fieldName, value)
    fun equalTo(fieldName: String, value: Int): RealmQuery<E> = equal(fieldName, value)
    fun equalTo(fieldName: String, value: Boolean): RealmQuery<E> = equal(fieldName, value)

    /** Rows whose field equals one of the values. */
    fun `in`(fieldName: String, values: Array<out String?>): RealmQuery<E> {
        val field = checkedField(fieldName, "string")
        conditions.add { row -> values.any { it == field.get(row) } }
        return this
    }

    /**
     * The set of matches is fixed when this runs, so rows inserted or deleted later neither appear
     * nor leave, unlike Realm, whose RealmResults update live.
     */
    fun findAll(): RealmResults<E> = RealmResults(matches())

    fun findFirst(): E? = matches().firstOrNull()

    /** The largest value of a numeric field among the matches (Long or Double), or null if none. */
    fun max(fieldName: String): Number? {
        val field = checkedField(fieldName, "number")
        val top = matches().mapNotNull { field.get(it) as Number? }
            .maxWithOrNull(Comparator { a, b -> ModelFields.compare(a, b) }) ?: return null
        return if (ModelFields.integral(top)) top.toLong() else top.toDouble()
    }

    private fun equal(fieldName: String, value: Any?): RealmQuery<E> {
        val field = checkedField(fieldName, value?.let { ModelFields.kindOf(it.javaClass) })
        conditions.add { row -> ModelFields.sameValue(field.get(row), value) }
        return this
    }

    private fun checkedField(fieldName: String, kind: String?) = ModelFields.find(clazz, fieldName).also {
        val fieldKind = ModelFields.kindOf(it.type)
        require(kind == null || kind == fieldKind) {
            "Field '$fieldName' of ${clazz.simpleName} is a $fieldKind, not a $kind"
        }
    }

    private fun matches(): List<E> {
        realm.checkOpen()
        return realm.store.rows(clazz).map { clazz.cast(it) }.filter { row -> conditions.all { it(row) } }
    }
}
