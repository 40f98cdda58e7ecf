/*
 * Drives MainActivity under Robolectric through its tabs, drawer, dialogs and data update, and
 * checks what each screen shows, starts and stores. Before each test, clean wipes Realm and the
 * store cache, aligns Robolectric's clock with real time and reseeds the stores. Most tests then
 * call start, which waits until the loading dialog has closed and the campaign dialog is up. Small
 * helpers click views and drain the main looper, read the content fragment's lists and lay them
 * out so every row is bound, and take started intents and the latest alert. Update tests start an
 * AppServer, prepare credentials and a new store with updateReady, trigger the update from the
 * first tile and always stop the server in finally.
 */
package jp.co.jaldevik.japanguide.tw

import android.app.ProgressDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import io.realm.Realm
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkStoreIdModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.ui.about.AboutActivity
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StoreDetailActivity
import jp.co.jaldevik.japanguide.tw.ui.tabMap.MapFragment
import jp.co.jaldevik.japanguide.tw.ui.tabSearch.SearchFragment
import jp.co.jaldevik.japanguide.tw.ui.tabTop.TopFragment
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.ui.tutorial.TutorialActivity
import jp.co.jaldevik.japanguide.tw.ui.webview.WebviewActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.DialogCampain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.server.AppServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    /**
     * Set by start, or directly by tests that need the activity controller.
     */
    private lateinit var activity: MainActivity

    @Before
    fun clean() {
        // Every test starts with no stores, bookmarks or other Realm rows before reseeding.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        MotenaishiDGApplication.instance.setStores(null)
        // DateUtils.isToday reads Robolectric's clock, the app's saved times the real one: align them
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Seeds the stores the tests refer to by code and name, such as S001, "Shinjuku Soba
        // House".
        importServerStores()
    }

    private fun start() {
        // setup() leaves the activity resumed, but its store loading finishes later, hence the
        // wait below.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the loading dialog closes once the store cache is filled; then the campaign dialog opens
        waitUntil(20000) { !ShadowDialog.getShownDialogs()[0].isShowing && ShadowDialog.getLatestDialog() is DialogCampain }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Clicks the view found in the activity by id, then drains the main looper so the click's
     * effects are visible to the next assertion.
     */
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    private fun content() = activity.supportFragmentManager.findFragmentById(R.id.frame_layout_content)
    private fun list(id: Int) = content()!!.view!!.findViewById<RecyclerView>(id)
    /**
     * Each call takes the next started intent off Robolectric's queue, so a second call returns a
     * different intent or null.
     */
    private fun started() = shadowOf(activity).nextStartedActivity
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Presses the positive button of the latest alert, then drains the looper.
     */
    private fun yes() = alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }

    private fun rowAt(list: RecyclerView, position: Int): View {
        // measure(0, 0) passes UNSPECIFIED specs. Laying the list out 8000 px tall binds every row
        // of these short lists, so the holder lookup below finds the row.
        list.measure(0, 0); list.layout(0, 0, 480, 8000)
        // The !! throws if the position has no bound row.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns every row's store name, in adapter order.
     */
    private fun names(list: RecyclerView) =
            (0 until list.adapter!!.itemCount).map { rowAt(list, it).findViewById<TextView>(R.id.tv_store_name).text.toString() }

    /**
     * Tile 1 filters the search tab to type D. Back returns to the top tab, and a second back
     * finishes the activity.
     */
    @Test
    fun tileOpensSearchWithItsFilterAndBackReturnsToTopThenLeaves() {
        start()
        rowAt(list(R.id.rv_list_store_type), 1).performClick()   // campaign tile (D)
        idle()
        assertEquals("D", (content() as SearchFragment).mSelectedType.code)
        assertTrue(activity.isActiveTab(MainActivity.TAB.SEARCH.value))
        waitUntil { list(R.id.rv_list_store).adapter != null }   // its list has loaded
        activity.onBackPressed()
        idle()
        // The first back lands on TopFragment with the top tab active, without finishing.
        assertTrue(content() is TopFragment && activity.isActiveTab(MainActivity.TAB.TOP.value) && !activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Each drawer item is tapped and its started intent checked right away, because started()
     * consumes the intent.
     */
    @Test
    fun drawerItemsOpenWhatTheyName() {
        start()
        tap(R.id.nav_using_guide)
        assertEquals(TutorialActivity::class.java.name, started().component!!.className)
        tap(R.id.nav_intro)
        assertEquals(AboutActivity::class.java.name, started().component!!.className)
        tap(R.id.nav_emergency)
        // The emergency item opens a bundled English asset page, passed as the KEY_URL extra.
        assertEquals("file:///android_asset/trouble_page/index_en.html", started().getStringExtra(Constant.KEY_URL))
        tap(R.id.nav_notice)
        assertNull(started())   // asks first
        yes()
        assertEquals(WebviewActivity::class.java.name, started().component!!.className)
        // The top item starts TopActivity and finishes MainActivity.
        tap(R.id.nav_top)
        assertEquals(TopActivity::class.java.name, started().component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * With the count preset to 10, the eleventh opening of the top tab shows the rating prompt and
     * resets the count.
     */
    @Test
    fun ratingPromptOnTheEleventhOpeningUntilNever() {
        DGSharedPreferences.setPreferences(DGSharedPreferences.TAB_TOP_CLICK_COUNT, 10)
        start()
        // Collects the shown dialogs that hold the rating view. Robolectric keeps every dialog
        // ever shown in that list, so it only grows.
        fun ratings() = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.dialog_review) != null }
        // Sets the count back to 10, then leaves and re-enters the top tab, which counts as
        // another opening.
        fun openTopAgain() {
            DGSharedPreferences.setPreferences(DGSharedPreferences.TAB_TOP_CLICK_COUNT, 10)
            tap(R.id.layout_tab_recommend)
            tap(R.id.layout_tab_top)
        }
        // The prompt shown during start reset the count to 0.
        assertEquals(0, DGSharedPreferences.getPreferences(DGSharedPreferences.TAB_TOP_CLICK_COUNT, -1))
        ratings()[0].findViewById<View>(R.id.dialog_review).performClick()
        // Review opens the app's store listing through a market URI.
        assertEquals("market://details?id=jp.co.jaldevik.japanguide.tw", started().dataString)
        openTopAgain()
        // Picks "do not show" on the second prompt.
        ratings()[1].findViewById<View>(R.id.dialog_not_show).performClick()
        openTopAgain()
        // Still two prompts: the third opening shows no new one.
        assertEquals(2, ratings().size)
        // With the prompt turned off, the count is no longer reset and goes from 10 to 11.
        assertEquals(11, DGSharedPreferences.getPreferences(DGSharedPreferences.TAB_TOP_CLICK_COUNT, -1))
    }

    /**
     * Runs a full update against the server with S009 added and S003 deleted. The test then checks
     * the database, the cache, the image folder and the last-update date.
     */
    @Test
    fun updateAddsNewStoreAndRemovesDeletedOne() {
        val server = startServer()
        try {
            // The image folder must exist for the downloaded image to be written, as it does after
            // the first data download.
            File(MotenaishiDGApplication.APP_DIR, "image/web").mkdirs()   // as the data zip leaves it
            server.addCredential("token-1")
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_TOKEN, "token-1")
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, "en")
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_CDS_PATH, server.baseUrl + "cds/")
            // The app's last-update date is taken from the server before putStore and deleteStore
            // change its data.
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_UPDATE, server.lastUpdate)
            server.putStore("S009", mapOf("store_id" to "1009", "name" to "Ueno Tea Room", "store_type" to "P",
                    "start_date" to "2020-01-01 00:00:00", "end_date" to "2099-12-31 23:59:59", "image_1" to "s009_1.png",
                    "delete_flg" to 0, "storeHiddenFlg" to 0))
            server.deleteStore("S003")
            start()
            // The update button sits in tile 0 of the top list.
            rowAt(list(R.id.rv_list_store_type), 0).findViewById<View>(R.id.btn_update_data).performClick()
            // The app asks first, showing when it last updated.
            assertTrue(shadowOf(alert()).message.startsWith("Last updated:"))
            yes()
            waitUntil(20000) { shadowOf(alert()).message.startsWith("Data updated") }

            val realm = Realm.getDefaultInstance()
            assertEquals("Ueno Tea Room", realm.where(StoreModel::class.java).equalTo("storeCode", "S009").findFirst()!!.name)
            assertEquals("1009", realm.where(StoreShotageModel::class.java).equalTo("storeCode", "S009").findFirst()!!.storeId)
            // The deleted store stays as a row with deleteFlg 1 rather than being removed.
            assertEquals(1, realm.where(StoreShotageModel::class.java).equalTo("storeCode", "S003").findFirst()!!.deleteFlg)
            realm.close()
            val cached = MotenaishiDGApplication.instance.storesList.map { it.storeCode }
            // The cache is refreshed as well: it gains S009 and drops S003.
            assertTrue("S009" in cached && "S003" !in cached)
            assertTrue(File(MotenaishiDGApplication.APP_DIR, "image/web/s009_1.png").length() > 0)
            // On success the stored last-update date becomes the server's.
            assertEquals(server.lastUpdate, DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LAST_UPDATE, ""))
        } finally {
            server.stop()
        }
    }

    @Test
    fun campaignDialogListsOnlyValidTypeDStoresAndClosingChecksForUpdates() {
        // Builds a type D store that is valid by default. Each variant below breaks one rule: it
        // has ended, has expired, has no expiry date, is deleted or is hidden.
        fun d(code: String, end: String = "2099-12-31 23:59:59", expire: String? = "2099-12-31", deleted: Int = 0, hidden: Int = 0) =
                StoreModel(storeId = code, storeCode = code, name = code, storeType = "D", startDate = "2020-01-01 00:00:00",
                        endDate = end, expireDate = expire, deleteFlg = deleted).apply { storeHiddenFlg = hidden }
        Realm.getDefaultInstance().executeTransaction { realm ->
            listOf(d("ended", end = "2021-01-01 00:00:00"), d("expired", expire = "2021-01-01"), d("noExpiry", expire = null),
                    d("deleted", deleted = 1), d("hidden", hidden = 1)).forEach { realm.copyToRealmOrUpdate(it) }
        }
        // 31 days in milliseconds is 31 × 24 × 3600 × 1000 = 2,678,400,000, above Int.MAX_VALUE,
        // hence the 31L.
        val monthAgo = System.currentTimeMillis() - 31L * 24 * 3600 * 1000
        // The update check was last shown a month ago, so it is due again once the campaign dialog
        // closes.
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_SHOW_UPDATE, monthAgo)
        start()
        val dialog = ShadowDialog.getLatestDialog() as DialogCampain
        val cards = dialog.findViewById<RecyclerView>(R.id.rv_store_type_d)
        // None of the five variants is listed; only the two seeded valid type D stores appear.
        assertEquals(setOf("Shinjuku Soba House", "Shibuya Lucky Draw"), names(cards).toSet())
        // Tapping a card opens that store's detail activity.
        rowAt(cards, 0).performClick()
        assertEquals(StoreDetailActivity::class.java.name, started().component!!.className)

        dialog.findViewById<View>(R.id.cbx_not_show).performClick()   // not today
        dialog.findViewById<View>(R.id.btn_close).performClick()
        assertFalse(dialog.isShowing)
        // Closing with the box ticked stores the time of today's showing.
        assertTrue(DateUtils.isToday(DGSharedPreferences.getPreferences(DGSharedPreferences.LAST_SHOW_CAMPAIN, 0L)))
        assertEquals("Data update", shadowOf(alert()).title)   // the update check after closing

        // Makes the update check due again for the second start.
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_SHOW_UPDATE, monthAgo)
        // Kept so the new prompt can be told apart from this one.
        val prompt = alert()
        // A second MainActivity on the same day.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { alert() !== prompt }   // today the update check comes without the campaign
        // Still only the campaign dialog from the first start: the second start skipped it.
        assertEquals(1, ShadowDialog.getShownDialogs().filterIsInstance<DialogCampain>().toSet().size)
    }

    @Test
    fun bookmarkedStoreAppearsInFavoriteTabAndUnbookmarkedOneLeaves() {
        // Bookmarks 1001 and 1005. Store 1001 now has two rows, S001 and the S001B inserted here.
        Realm.getDefaultInstance().executeTransaction { realm ->
            // a second row of store 1001 that expires first: its coupon is the one the badge shows
            realm.copyToRealmOrUpdate(StoreShotageModel(store_id = "1001", store_code = "S001B", name = "Shinjuku Soba House",
                    name_en = "Shinjuku Soba House", store_type = "D", start_date = "2019-06-01 00:00:00",
                    end_date = "2099-12-31 23:59:59", expire_date = "2098-12-31", coupon_label = "20", coupon_start_date = "2024-01-01"))
            listOf("1001", "1005").forEach { id -> realm.copyToRealmOrUpdate(BookmarkStoreIdModel().apply { storeId = id }) }
        }
        start()
        tap(R.id.layout_tab_recommend)
        assertEquals(listOf("Haneda Lounge", "Shinjuku Soba House"), names(list(R.id.rv_list_bookmark)))   // newest first
        // Row 1 is the soba house, showing coupon label 20 from the S001B row.
        assertEquals("20", rowAt(list(R.id.rv_list_bookmark), 1).findViewById<TextView>(R.id.tv_benefit_description).text)

        rowAt(list(R.id.rv_list_bookmark), 1).performClick()   // the store's page, where the bookmark comes off
        idle()
        // Removes the bookmark from the store's page.
        tap(R.id.img_bookmark)
        activity.onBackPressed()
        tap(R.id.layout_tab_recommend)
        // Only store 1005 remains, so the blank view stays hidden.
        assertEquals(listOf("Haneda Lounge"), names(list(R.id.rv_list_bookmark)))
        assertEquals(View.GONE, content()!!.view!!.findViewById<View>(R.id.bg_no_bookmark).visibility)
        // The map button shows the bookmarks' map in the main frame.
        tap(R.id.imv_show_map)   // the map of bookmarks
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frame_main_content) is MapFragment)
    }

    /**
     * Every screen's toolbar must show its own title once and never the app name.
     */
    @Test
    fun toolbarsShowTheScreensOwnTitleWithoutTheAppName() {
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(BookmarkStoreIdModel().apply { storeId = "1001" }) }
        start()
        // Finds visible views whose text contains the given text, ignoring case, and whose direct
        // parent is the toolbar.
        fun shown(text: String) = ArrayList<View>().also {
            activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
        }.filter { it.isShown && it.parent.let { parent -> parent is View && parent.id == R.id.toolbar } }
        val appName = activity.getString(R.string.app_name)
        tap(R.id.layout_tab_recommend)
        assertEquals(1, shown("Favorites").size)
        assertTrue(shown(appName).isEmpty())
        rowAt(list(R.id.rv_list_bookmark), 0).performClick()   // the store's page
        idle()
        assertEquals(1, shown("Shinjuku Soba House").size)
        assertTrue(shown(appName).isEmpty())
        tap(R.id.layout_tab_map)
        // The map tab asks first; answering yes lets it open.
        yes()
        assertEquals(1, shown(activity.getString(R.string.text_tab_map)).size)
        assertTrue(shown(appName).isEmpty())
    }

    @Test
    fun favoriteTabWithoutValidBookmarkShowsItsBlankView() {
        // A bookmark whose id matches no store.
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(BookmarkStoreIdModel().apply { storeId = "gone" }) }
        start()
        tap(R.id.layout_tab_recommend)
        // With nothing valid to list, the blank view shows and the map button is hidden.
        assertEquals(View.VISIBLE, content()!!.view!!.findViewById<View>(R.id.bg_no_bookmark).visibility)
        assertEquals(View.GONE, content()!!.view!!.findViewById<View>(R.id.imv_show_map).visibility)
    }

    /**
     * Declining keeps the top tab. One yes covers the rest of the day, and with no network the tab
     * does not change.
     */
    @Test
    fun mapTabAsksOnceADay() {
        start()
        tap(R.id.layout_tab_map)
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isActiveTab(MainActivity.TAB.TOP.value))
        tap(R.id.layout_tab_map)
        // Kept to show that no new alert appears later that day.
        val asked = alert()
        yes()
        assertTrue(activity.isActiveTab(MainActivity.TAB.MAP.value))

        tap(R.id.layout_tab_top)
        tap(R.id.layout_tab_map)   // the same day: no second question
        assertTrue(activity.isActiveTab(MainActivity.TAB.MAP.value))
        tap(R.id.layout_tab_top)
        // Tile 3 opens the map in the content frame without asking again.
        rowAt(list(R.id.rv_list_store_type), 3).performClick()   // the map tile
        idle()
        assertSame(asked, alert())
        assertTrue(content() is MapFragment)
        // Clearing the active network makes the app offline.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tap(R.id.layout_tab_top)
        tap(R.id.layout_tab_map)   // offline: the tab stays
        assertTrue(activity.isActiveTab(MainActivity.TAB.TOP.value))
    }

    /**
     * Removing the only bookmark from the store's page, then pausing and resuming, must bring up
     * the blank view.
     */
    @Test
    fun favoriteTabShowsItsBlankViewOnceTheLastBookmarkComesOff() {
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(BookmarkStoreIdModel().apply { storeId = "1001" }) }
        // The controller is needed later for pause and resume, so start() is not used and its wait
        // is repeated below.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        waitUntil(20000) { !ShadowDialog.getShownDialogs()[0].isShowing && ShadowDialog.getLatestDialog() is DialogCampain }
        tap(R.id.layout_tab_recommend)
        rowAt(list(R.id.rv_list_bookmark), 0).performClick()   // the store's page, where the bookmark comes off
        idle()
        tap(R.id.img_bookmark)
        activity.onBackPressed()
        controller.pause().resume()   // the user leaves the app and comes back to the tab
        idle()
        assertEquals(View.VISIBLE, content()!!.view!!.findViewById<View>(R.id.bg_no_bookmark).visibility)
        assertEquals(View.GONE, content()!!.view!!.findViewById<View>(R.id.imv_show_map).visibility)
    }

    /** A known credential, English, the server's data date and its image host, as the first download leaves them. */
    private fun updateReady(server: AppServer) {
        server.addCredential("token-1")
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_TOKEN, "token-1")
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, "en")
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_CDS_PATH, server.baseUrl + "cds/")
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_UPDATE, server.lastUpdate)
        // Adds S009 with the image s009_1.png to the server's data.
        server.putStore("S009", mapOf("store_id" to "1009", "name" to "Ueno Tea Room", "store_type" to "P",
                "start_date" to "2020-01-01 00:00:00", "end_date" to "2099-12-31 23:59:59", "image_1" to "s009_1.png"))
    }

    private fun updateFromTheTile() {
        // Presses the update button in tile 0 and confirms.
        rowAt(list(R.id.rv_list_store_type), 0).findViewById<View>(R.id.btn_update_data).performClick()
        yes()
    }

    /**
     * With an unknown token the update fails with downloading_fail, and the progress dialog is
     * closed.
     */
    @Test
    fun updateRefusedByTheServerClosesTheProgressAndSaysSo() {
        val server = startServer()
        try {
            updateReady(server)
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_TOKEN, "expired")   // a credential the server no longer knows
            start()
            updateFromTheTile()
            waitUntil { shadowOf(alert()).message == activity.getString(R.string.downloading_fail) }
            // Exactly one progress dialog was shown, and it is no longer showing.
            assertFalse(ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single().isShowing)
        } finally {
            server.stop()
        }
    }

    /**
     * Destroying MainActivity while the update check waits for the server must not bring the app
     * down.
     */
    @Test
    fun leavingWhileTheUpdateCheckIsPendingKeepsTheAppUp() {
        val server = startServer()
        try {
            updateReady(server)
            // The date matches the server's, so the check finds nothing new.
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_UPDATE, server.lastUpdate)   // nothing new
            // The update check was shown 31 days ago, so it is due.
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_SHOW_UPDATE, System.currentTimeMillis() - 31L * 24 * 3600 * 1000)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            activity = main.get()
            // start() is not used: the activity comes from a controller that is kept so it can be
            // destroyed.
            waitUntil(20000) { ShadowDialog.getLatestDialog() is DialogCampain }
            (ShadowDialog.getLatestDialog() as DialogCampain).findViewById<View>(R.id.btn_close).performClick()
            synchronized(server) {   // the server answers only once the user has left
                yes()
                main.pause().stop().destroy()
            }
            // Waits until the position request has reached the server.
            waitUntil { server.requests.any { it.startsWith("GET /api/1/position") } }
            // Then lets one more second of real time pass, so the late answer reaches the app
            // while the test is still running.
            val end = System.currentTimeMillis() + 1000
            waitUntil { System.currentTimeMillis() > end }
        } finally {
            server.stop()
        }
    }

    @Test
    fun imageThatFailsIsReportedAndTheNextUpdateAsksForItAgain() {
        val server = startServer()
        // Starting a second server and stopping it at once leaves an image host URL with nothing
        // behind it.
        val deadHost = AppServer().run { start(); (baseUrl + "cds/").also { stop() } }
        try {
            File(MotenaishiDGApplication.APP_DIR, "image/web").mkdirs()
            // Deleted first, so finding the file at the end proves the retry downloaded it.
            File(MotenaishiDGApplication.APP_DIR, "image/web/s009_1.png").delete()
            // The server's date before updateReady adds S009; updateReady also stores this date as
            // the app's last update.
            val before = server.lastUpdate
            updateReady(server)
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_CDS_PATH, deadHost)   // the image host is down
            start()
            updateFromTheTile()
            waitUntil(20000) { shadowOf(alert()).message == activity.getString(R.string.downloading_fail) }
            // The failed image leaves the old date in place, so the next update asks for the same
            // data again.
            assertEquals(before, DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LAST_UPDATE, ""))
            // The image host is reachable again.
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_CDS_PATH, server.baseUrl + "cds/")
            updateFromTheTile()
            waitUntil(20000) { shadowOf(alert()).message.startsWith("Data updated") }
            assertTrue(File(MotenaishiDGApplication.APP_DIR, "image/web/s009_1.png").length() > 0)
            assertEquals(server.lastUpdate, DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LAST_UPDATE, ""))
        } finally {
            server.stop()
        }
    }

    /**
     * With no image folder at all, the update creates image/web and stores the image there.
     */
    @Test
    fun firstUpdateWithoutImageFoldersCreatesThem() {
        val server = startServer()
        try {
            // Removes the whole image tree, web folder included.
            File(MotenaishiDGApplication.APP_DIR, "image").deleteRecursively()
            updateReady(server)
            start()
            updateFromTheTile()
            waitUntil(20000) { shadowOf(alert()).message.startsWith("Data updated") }
            assertTrue(File(MotenaishiDGApplication.APP_DIR, "image/web/s009_1.png").length() > 0)
        } finally {
            server.stop()
        }
    }

    /**
     * A type D store with topDisplay 1 and no priority must sort after the two seeded campaign
     * stores.
     */
    @Test
    fun campaignStoresWithoutPriorityComeAfterTheOthers() {
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(StoreModel(storeId = "1099", storeCode = "S099", name = "Ueno Stand", storeType = "D", topDisplay = 1,
                    startDate = "2020-01-01 00:00:00", endDate = "2099-12-31 23:59:59", expireDate = "2099-12-31"))
        }
        start()
        val cards = (ShadowDialog.getLatestDialog() as DialogCampain).findViewById<RecyclerView>(R.id.rv_store_type_d)
        // The order is exact: the seeded stores first, then S099.
        assertEquals(listOf("Shibuya Lucky Draw", "Shinjuku Soba House", "Ueno Stand"), names(cards))
    }
}
