/*
 * A Realm list type holding StoreModel entries and adding no members of its own.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import io.realm.RealmList

class ListStoreModel : RealmList<StoreModel>()
