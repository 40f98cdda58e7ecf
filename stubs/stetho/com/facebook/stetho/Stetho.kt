// Stand-in for com.facebook.stetho (Stetho): not served, and it is a debugging bridge to a desktop
// browser, which has no use here. The builder keeps what it is given; initialize starts nothing.
package com.facebook.stetho

import android.content.Context

interface DumperPluginsProvider

interface InspectorModulesProvider

object Stetho {

    class Initializer(val dumperPlugins: DumperPluginsProvider?, val inspectorModules: InspectorModulesProvider?)

    class InitializerBuilder(val context: Context) {
        private var dumperPlugins: DumperPluginsProvider? = null
        private var inspectorModules: InspectorModulesProvider? = null

        fun enableDumpapp(provider: DumperPluginsProvider): InitializerBuilder {
            dumperPlugins = provider
            return this
        }

        fun enableWebKitInspector(provider: InspectorModulesProvider): InitializerBuilder {
            inspectorModules = provider
            return this
        }

        fun build(): Initializer = Initializer(dumperPlugins, inspectorModules)
    }

    /**
     * Here initialize starts nothing, whereas Stetho's own initialize starts the dumpapp and
     * inspector servers that the initializer enables.
     */
    @JvmStatic
    fun initialize(initializer: Initializer) {
    }

    @JvmStatic
    fun newInitializerBuilder(context: Context): InitializerBuilder = InitializerBuilder(context)

    @JvmStatic
    fun defaultDumperPluginsProvider(context: Context): DumperPluginsProvider = object : DumperPluginsProvider {}
}
