/*
 * A Realm.Transaction that empties the Realm it runs in, inside the write transaction that Realm
 * supplies.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import io.realm.Realm

object DeleteAllTransaction : Realm.Transaction {
    override fun execute(resource: Realm) {
        // Removes every object in this Realm, not one model only.
        resource.deleteAll()
    }


}
