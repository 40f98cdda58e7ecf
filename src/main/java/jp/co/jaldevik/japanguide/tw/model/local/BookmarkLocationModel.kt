/*
 * Stores a named map point in the default Realm: create inserts a copy under a new id, save
 * rewrites the stored row with the same id, delete removes it, and all returns copies of every
 * row. Each call opens and closes its own Realm instance.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class BookmarkLocationModel(@PrimaryKey var id: Int = 0, var lat: Double = 0.toDouble(), var lon: Double = 0.toDouble(), var name: String = "") : RealmObject(), Serializable {
    companion object {

        val all: List<BookmarkLocationModel>
            get() {
                val realm = Realm.getDefaultInstance()
                // The copies are detached from Realm, so they stay readable after the close below.
                val data = realm.copyFromRealm(realm.where(BookmarkLocationModel::class.java).findAll())
                realm.close()
                return data
            }
    }


    fun save() {
        val realm = Realm.getDefaultInstance()
        val old = realm.where(BookmarkLocationModel::class.java).equalTo("id", id).findFirst()
        realm.beginTransaction()
        // If no row has this id, old is null and nothing changes.
        old?.name = name
        old?.lat = lat
        old?.lon = lon
        realm.commitTransaction()
        realm.close()
    }


    fun create() {
        val realm = Realm.getDefaultInstance()
        // Next id follows the highest stored one
        val maxId = realm.where(BookmarkLocationModel::class.java).max("id")
        // An empty table gives null, so the id already set is kept; stored ids 2 and 5 give a new
        // id of 6.
        if (maxId != null) {
            id = maxId.toInt() + 1
        }
        realm.beginTransaction()
        realm.copyToRealm(this)
        realm.commitTransaction()
        realm.close()
    }


    fun delete() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        val old = realm.where(BookmarkLocationModel::class.java).equalTo("id", id).findFirst()
        old?.deleteFromRealm()
        realm.commitTransaction()
        realm.close()
    }
}
