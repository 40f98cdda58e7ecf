/*
 * Realm table of bookmarked store ids, one row per distinct storeId.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BookmarkStoreIdModel : RealmObject() {
    @PrimaryKey
    var storeId = ""

}
