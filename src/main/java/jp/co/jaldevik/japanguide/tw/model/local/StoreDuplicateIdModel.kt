/*
 * A Realm object that stores one store id, which defaults to an empty string.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import io.realm.RealmObject

open class StoreDuplicateIdModel : RealmObject() {
    var mStoreId: String = ""
}
