/*
 * Opens StoreDetailActivity under Robolectric over Realm stores that are reimported before each
 * test. It checks the title, category, coupon card colour, map button, bookmark toggling, and the
 * coupon list's filtering, order and period text. Each test builds the intent the way the app's
 * lists do, with a store code or an unmanaged StoreModel as DATA plus optional coupon extras. It
 * then idles the main looper and reads views, dialogs, fragments and Realm. Store codes such as
 * S001 and their dates come from stubs/server/stores.json through importServerStores.
 */
package jp.co.jaldevik.japanguide.tw

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.CardView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkStoreIdModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.InformationFragment
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StoreDetailActivity
import jp.co.jaldevik.japanguide.tw.ui.tabMap.MapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class StoreDetailTest {

    @Before
    fun importStores() {
        // Clearing Realm first keeps rows added by earlier tests, such as extra coupons or
        // bookmarks, from leaking into this one.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        // Constant.GPS_ON is global state, so it is reset here and a value left by another test
        // does not carry over.
        Constant.GPS_ON = false
        importServerStores()
    }

    /** Opens the store detail as the lists and the map do: SCREEN_NAME plus DATA (a code or a StoreModel). */
    private fun open(data: Serializable, extras: Bundle.() -> Unit = {}): StoreDetailActivity {
        val bundle = Bundle()
        bundle.putString("SCREEN_NAME", StoreDetailActivity.SCREEN_TOP_DETAIL)
        bundle.putSerializable("DATA", data)
        // Extras are applied after the two fixed keys, so a test can add coupon_name and
        // coupon_start_date or overwrite SCREEN_NAME or DATA.
        bundle.extras()
        val intent = Intent(Intent.ACTION_VIEW).putExtras(bundle)
        val activity = Robolectric.buildActivity(StoreDetailActivity::class.java, intent).setup().get()
        // Runs work posted while the activity started, so the views are filled before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * copyFromRealm yields an unmanaged copy, so tests can change its fields outside a transaction
     * and pass it as Serializable; the !! fails if no row has that code.
     */
    private fun store(code: String): StoreModel = Realm.getDefaultInstance().run {
        copyFromRealm(where(StoreModel::class.java).equalTo("storeCode", code).findFirst()!!)
    }

    private fun StoreDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun storeOpenedByCodeShowsNameCategoryAndCouponCardForToday() {
        val gray = R.color.colorGray
        val red = R.color.colorRed
        // Card colour today: S001 current, S005 starts in 2098; none for S002 (expired in 2021)
        for ((code, color) in listOf("S001" to red, "S005" to gray, "S002" to null)) {
            val s = store(code)
            val activity = open(code) {
                putString("coupon_name", s.couponLabel)
                putString("coupon_start_date", s.couponStartDate)
            }
            assertEquals(s.name, activity.text(R.id.tv_tittle))
            assertEquals(s.categorySmall, activity.text(R.id.tv_store_category))
            val card = activity.findViewById<CardView>(R.id.layout_benefit_description)
            // For a store whose coupon has expired, the whole frame_coupon is GONE, so the card
            // inside it is not checked.
            if (color == null) {
                assertEquals(code, View.GONE, activity.findViewById<View>(R.id.frame_coupon).visibility)
            } else {
                assertEquals(code, View.VISIBLE, card.visibility)
                assertEquals(s.couponLabel, activity.text(R.id.tv_benefit_description))
                // cardBackgroundColor is a ColorStateList; its default colour is compared with the
                // resolved resource colour.
                assertEquals(code, activity.getColor(color), card.cardBackgroundColor.defaultColor)
            }
        }
        // From a campaign card (a StoreModel): coupon from the model; the airport spot has no map button
        val airport = open(store("S005"))
        assertEquals(View.VISIBLE, airport.findViewById<View>(R.id.layout_benefit_description).visibility)
        assertEquals(View.GONE, airport.findViewById<View>(R.id.map_location).visibility)
        assertEquals(View.VISIBLE, open(store("S001")).findViewById<View>(R.id.map_location).visibility)
    }

    @Test
    fun mapButtonAsksOnceADayThenOpensTheMap() {
        // DateUtils.isToday reads Robolectric's clock, the app's saved time the real one: align them
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val activity = open(store("S001"))
        val map = activity.findViewById<View>(R.id.map_location)
        // The first tap asks a question; confirming it adds a MapFragment tagged MapStoreDetail.
        map.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("MapStoreDetail") is MapFragment)
        // Later the same day: no question, the map opens at once
        map.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // assertSame proves that the second tap created no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        // Each opening adds its own MapFragment, so two exist after the second tap.
        assertEquals(2, activity.supportFragmentManager.fragments.count { it is MapFragment })
    }

    @Test
    fun bookmarkToggleWritesAndRemovesTheBookmark() {
        val activity = open("S003")
        val bookmark = activity.findViewById<View>(R.id.img_bookmark)
        // The bookmark for S003 is expected under storeId "1003", not under its store code.
        fun saved() = Realm.getDefaultInstance().where(BookmarkStoreIdModel::class.java).equalTo("storeId", "1003").findFirst()

        bookmark.performClick()
        assertNotNull(saved())
        // The store row must still be present, with its name, after the bookmark is written.
        assertEquals("Asakusa Rickshaw Tours", store("S003").name)
        // Reopened, the store shows as bookmarked, and a tap there removes it
        val again = open("S003").findViewById<View>(R.id.img_bookmark)
        again.performClick()
        assertNull(saved())
        again.performClick()
        assertNotNull(saved())
    }

    @Test
    fun preferentialListKeepsRowsWithinTheirDatesInExpiryOrder() {
        // More coupon rows of store 1001 (S001 itself runs 2024-01-01..2099-12-31)
        val rows = listOf(
                // code, start..end of the row, coupon start, expiry
                arrayOf("S001B", "2020-01-01 00:00:00", "2099-12-31 23:59:59", "2024-01-01", "2098-06-30"),
                arrayOf("S001C", "2020-01-01 00:00:00", "2099-12-31 23:59:59", "2098-01-01", "2099-01-31"),
                arrayOf("S001D", "2020-01-01 00:00:00", "2021-12-31 23:59:59", "2020-01-01", "2099-06-30"),
                arrayOf("S001E", "2098-01-01 00:00:00", "2099-12-31 23:59:59", "2098-01-01", "2099-06-30"),
                arrayOf("S001F", "2020-01-01 00:00:00", "2099-12-31 23:59:59", "2020-01-01", "2021-03-31"))
        // Each row is a copy of S001 under a new code, so it belongs to the same store. Expected
        // shown rows are B, C and S001 itself. D's row ended in 2021 and E's row starts in 2098,
        // so both are dropped. F lies within its row dates, but its coupon expired in 2021, so it
        // is dropped too.
        Realm.getDefaultInstance().executeTransaction { realm ->
            for (r in rows) realm.copyToRealm(store("S001").apply {
                storeCode = r[0]; startDate = r[1]; endDate = r[2]; couponStartDate = r[3]; expireDate = r[4]
            })
        }
        val activity = open("S001") {
            putString("coupon_name", "10")
            putString("coupon_start_date", "2024-01-01")
        }
        // Tapping the benefit description opens the store's coupon list.
        activity.findViewById<View>(R.id.tv_benefit_description).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<ViewGroup>(R.id.layout_coupon)
        val periods = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_period).text.toString() }
        // Each period runs from couponStartDate to expireDate in dd/MM/yyyy, and rows are sorted
        // by expiry ascending. That puts 2098-06-30 first, then 2099-01-31, and S001's own
        // 2099-12-31 last.
        assertEquals(listOf("01/01/2024 - 30/06/2098", "01/01/2098 - 31/01/2099", "01/01/2024 - 31/12/2099"), periods)
        // The coupon not yet started is greyed, without its button
        val overlays = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.layout_overlap).visibility }
        // Only C, whose coupon starts in 2098, gets the grey overlay.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), overlays)
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.btn_show_coupon).visibility)

        // "show coupon" opens the coupon with its period
        list.getChildAt(2).findViewById<View>(R.id.btn_show_coupon).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val coupon = activity.findViewById<ViewGroup>(R.id.content_frame)
        // The opened coupon shows only the expiry date, here S001's 31/12/2099.
        assertEquals("31/12/2099", coupon.findViewById<TextView>(R.id.tv_period).text.toString())
    }

    @Test
    fun storeWithoutNamesOpensWithAnEmptyTitleAndItsInformation() {
        // A model with an empty name and a null nameEn must still open, with an empty title.
        val activity = open(store("S001").apply { name = ""; nameEn = null })
        assertEquals("", activity.text(R.id.tv_tittle))
        activity.findViewById<View>(R.id.layout_info).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one InformationFragment was added; that fragment's title
        // must also be empty.
        val info = activity.supportFragmentManager.fragments.filterIsInstance<InformationFragment>().single()
        assertEquals("", info.view!!.findViewById<TextView>(R.id.tv_tittle).text.toString())
    }

    @Test
    fun preferentialListShowsACouponWithoutStartDate() {
        Realm.getDefaultInstance().executeTransaction {
            // A second coupon row for the store, with no start date and an expiry before S001's
            // own.
            it.copyToRealm(store("S001").apply { storeCode = "S001B"; couponStartDate = null; expireDate = "2098-06-30" })
        }
        val activity = open("S001") {
            putString("coupon_name", "10")
            putString("coupon_start_date", "2024-01-01")
        }
        activity.findViewById<View>(R.id.tv_benefit_description).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val row = activity.findViewById<ViewGroup>(R.id.layout_coupon).getChildAt(0)
        // A missing start renders as empty text, which leaves " - 30/06/2098", and the row counts
        // as started, so it gets no overlay.
        assertEquals(" - 30/06/2098", row.findViewById<TextView>(R.id.tv_period).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.layout_overlap).visibility)
    }
}
