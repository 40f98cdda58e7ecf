// Stand-in for com.uphyca.stetho_realm (stetho-realm): not served, and it shows Realm data in
// Stetho's desktop inspector, which has no use here. It provides nothing.
package com.uphyca.stetho_realm

import android.content.Context
import com.facebook.stetho.InspectorModulesProvider

class RealmInspectorModulesProvider private constructor() : InspectorModulesProvider {

    class Builder(val context: Context) {
        /**
         * Build gives a provider with no modules, unlike stetho-realm, which exposes Realm
         * databases to the inspector.
         */
        fun build(): RealmInspectorModulesProvider = RealmInspectorModulesProvider()
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
