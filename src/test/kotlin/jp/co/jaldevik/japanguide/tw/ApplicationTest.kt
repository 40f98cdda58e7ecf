/*
 * Robolectric tests that start the real application from the manifest and use its default Realm.
 * They check the application singleton and app directory, lookups of stores by code, the filtering
 * of deleted and hidden shortage rows, and the haversine distance.
 */
package jp.co.jaldevik.japanguide.tw

import io.realm.Realm
import jp.co.dalrilor.taskis.data.local.BaseLocal
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShortageLocal
import jp.co.jaldevik.japanguide.tw.utility.LocationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    @Test
    fun applicationFromManifestRunsOnCreateToTheEnd() {
        // Robolectric has already created the manifest's application and run onCreate; the asserts
        // show onCreate ran to the end, setting instance and APP_DIR.
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MotenaishiDGApplication)
        assertSame(app, MotenaishiDGApplication.instance)
        assertEquals(app.filesDir.absolutePath, MotenaishiDGApplication.APP_DIR)
        val realm = Realm.getDefaultInstance()
        // Works only if onCreate configured a default Realm; because this instance is closed
        // before the lookup, BaseLocal must open its own.
        realm.executeTransaction { it.copyToRealmOrUpdate(StoreModel(storeCode = "S1", name = "Shop")) }
        realm.close()
        assertEquals("Shop", BaseLocal.findStoreByStoreCode("S1")!!.name)
    }

    @Test
    fun shortageStoresKeepOnlyShownRowsAndAreFoundByCode() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            // Starts from an empty Realm, so rows from other tests, such as S1 above, cannot
            // change the list.
            it.deleteAll()
            it.copyToRealmOrUpdate(StoreShotageModel(store_id = "1", store_code = "A"))
            it.copyToRealmOrUpdate(StoreShotageModel(store_id = "2", store_code = "B", delete_flg = 1))
            it.copyToRealmOrUpdate(StoreShotageModel(store_id = "3", store_code = "C", store_hidden_flg = 1))
        }
        realm.close()
        // Rows with delete_flg or store_hidden_flg set to 1 drop out, leaving only A.
        assertEquals(listOf("A"), BaseLocal.loadListShortageStore().map { it.storeCode })
        // Lookup by code still finds B, so that path does not apply the delete filter.
        assertEquals("B", StoreShortageLocal.findStoreByStoreCode("B")!!.storeCode)
        assertNull(StoreShortageLocal.findStoreByStoreCode("unknown"))
    }

    @Test
    fun distanceIsGreatCircleInKm() {
        // Tokyo station to Osaka station: about 403 km.
        val d = LocationHelper.getDistanceFromLatLonInKm(35.681236, 139.767125, 34.702485, 135.495951)
        // The tolerance is 2 km; the second check shows that identical points give 0.
        assertEquals(403.0, d, 2.0)
        assertEquals(0.0, LocationHelper.getDistanceFromLatLonInKm(35.0, 139.0, 35.0, 139.0), 1e-9)
    }
}
