/*
 * Robolectric tests of the start screen's store-data flow, driven by clicking views and answering
 * the latest alert dialog in TopActivity, SettingLanguageActivity and AboutActivity. Each test
 * starts from an empty Realm, an AppServer that holds credential c1, a saved token c1, the policy
 * flag set and isFromBackground false. Results are read from the next started activity, Realm row
 * counts, shared preferences, the zip file written under APP_DIR and the server's request and
 * language logs. Steps that must happen mid-download run inside downloadHeldBack. After each
 * dialog answer the main looper is idled so that what the click posted has run before the next
 * check.
 */
package jp.co.jaldevik.japanguide.tw

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import io.realm.Realm
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.ui.about.AboutActivity
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.settingLanguage.SettingLanguageActivity
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.ui.webview.WebviewActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.localizationactivity.core.LocalizationApplicationDelegate
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.AppServer
import java.io.File
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TopScreenTest {
    /**
     * Created in setUp before every test and stopped in tearDown; tests assert on its request log
     * and the languages it was told.
     */
    private lateinit var server: AppServer

    @Before
    fun setUp() {
        // Emptying every Realm table first means the row counts asserted later come only from the
        // test's own import.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        server = startServer()
        // The server gets credential c1 and the app's saved token is c1;
        // aRefusedMapRequestShowsTheFailureAlert overwrites the token with one the server was not
        // given.
        server.addCredential("c1")
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_TOKEN, "c1")
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_SHOW_POLICY, true)
        // The flag is shared by the whole process, and
        // aPendingLanguageMetOnALaterStartIsOfferedOnceAndCanBeDeclined sets it to true, so every
        // test resets it.
        MotenaishiDGApplication.isFromBackground = false
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Null when no dialog has been shown; tests compare the result by identity to tell whether a
     * new alert appeared.
     */
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()

    private fun answer(button: Int) {
        alert().getButton(button).performClick()
        // Without idling, work the button's listener posted to the main looper (a dismiss, an
        // activity start) would not have run when the test checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call removes the intent it returns, so a test that needs it twice keeps it in a
     * variable (next, back, site, help).
     */
    private fun opened() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * A missing view id gives a null view here and the click throws.
     */
    private fun click(top: android.app.Activity, id: Int) = top.findViewById<View>(id).performClick()

    private fun count(clazz: Class<out io.realm.RealmModel>) = Realm.getDefaultInstance().where(clazz).findAll().size

    /**
     * The English archive the app writes; tests compare its length and bytes with what the server
     * serves.
     */
    private fun zip() = File(MotenaishiDGApplication.APP_DIR, "store_en.zip")

    /** Answers Yes to the download question and runs [whileHeld] while the server holds back the zip. */
    private fun downloadHeldBack(top: TopActivity, whileHeld: () -> Unit) {
        // The answer and the wait for DOWNLOADING happen inside the lock, so whileHeld always runs
        // with the download already started; leaving the block lets the server send the zip.
        synchronized(server.zipGate) {
            answer(DialogInterface.BUTTON_POSITIVE)
            waitUntil { top.mStatus == TopActivity.DOWNLOADING }
            whileHeld()
        }
    }

    @Test
    fun firstStartDownloadsAndImportsTheStoresThenOpensMain() {
        // setup() takes the activity through create, start and resume, so its views and first
        // dialogs exist before the click.
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        click(top, R.id.btn_start)
        answer(DialogInterface.BUTTON_POSITIVE)
        var next: Intent? = null
        // opened() consumes the intent, so it is kept in next for the assertions that follow.
        waitUntil(20000) { opened()?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals(8, count(StoreModel::class.java))
        assertEquals(8, count(StoreShotageModel::class.java))
        val store = Realm.getDefaultInstance().where(StoreModel::class.java).equalTo("storeCode", "S001").findFirst()!!
        assertEquals("Shinjuku Soba House", store.name)
        // 1e-9 is the tolerance for the double comparison.
        assertEquals(35.69, store.latitude!!, 1e-9)
        assertEquals("en", store.language)
        assertTrue(DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_DATA_IMPORTED, false))
        assertTrue(File(MotenaishiDGApplication.APP_DIR, "image/web/s001_1.png").exists())
        assertEquals(listOf("GET /api/1/map?lang=en", "GET /data/en/store_en.zip"), server.requests)
    }

    @Test
    fun withDataImportedStartOpensMainWithoutADownload() {
        importServerStores()
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        click(top, R.id.btn_start)
        assertEquals(MainActivity::class.java.name, opened().component!!.className)
        // An empty request log shows the start went to MainActivity without contacting the server.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun pauseAndResumeGiveTheSameFileAsOneDownload() {
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        click(top, R.id.btn_start)
        // The pause is clicked while the zip is still held back, so the first zip request has
        // started when the app is paused.
        downloadHeldBack(top) { click(top, R.id.btn_pause) }
        waitUntil { server.requests.size == 2 && zip().length() > 0 }
        val part = zip().length()
        // A second click on btn_pause resumes the download.
        click(top, R.id.btn_pause)
        waitUntil(20000) { opened() != null }
        // The full archive, fetched directly, is the reference the resumed file must equal.
        val whole = URL(server.baseUrl + "data/en/store_en.zip").readBytes()
        // A part shorter than the whole file, followed by byte equality, shows the resume
        // completed the same file rather than starting a different one.
        assertTrue(part < whole.size)
        assertArrayEquals(whole, zip().readBytes())
        // The exact number of zip requests for one pause and one resume is pinned, so a change in
        // how resume re-requests the file fails here.
        assertEquals(3, server.requests.count { it == "GET /data/en/store_en.zip" })
        assertEquals(8, count(StoreModel::class.java))
    }

    @Test
    fun afterAStopAPausedAndResumedDownloadGivesTheWholeFile() {
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        click(top, R.id.btn_start)
        downloadHeldBack(top) { click(top, R.id.btn_stop) }
        waitUntil { zip().length() > 0 }   // the stopped run leaves a part behind
        click(top, R.id.btn_start)
        downloadHeldBack(top) { click(top, R.id.btn_pause) }   // paused before the server answers
        // Two zip requests: one from the stopped run and one from the restarted run.
        waitUntil { server.requests.count { it == "GET /data/en/store_en.zip" } == 2 }
        click(top, R.id.btn_pause)
        var next: Intent? = null
        waitUntil(20000) { opened()?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertArrayEquals(URL(server.baseUrl + "data/en/store_en.zip").readBytes(), zip().readBytes())
        assertEquals(8, count(StoreModel::class.java))
    }

    @Test
    fun aLostDownloadShowsTheFailureAlert() {
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        click(top, R.id.btn_start)
        val question = alert()
        downloadHeldBack(top) { server.stop() }   // the connection goes while the zip is on its way
        // A dialog object other than the download question means the app raised a new alert after
        // the connection was lost.
        waitUntil { alert() !== question }
        assertEquals(top.getString(R.string.downloading_fail), shadowOf(alert()).message.toString())
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.layout_top).visibility)
        assertFalse(DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_DATA_IMPORTED, false))
    }

    @Test
    fun aRefusedMapRequestShowsTheFailureAlert() {
        // A token the server was not given, so the map request is refused.
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_TOKEN, "unknown")
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        click(top, R.id.btn_start)
        val question = alert()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil { alert() !== question }
        assertEquals(top.getString(R.string.downloading_fail), shadowOf(alert()).message.toString())
        // The zip is never requested after the refused map call.
        assertEquals(listOf("GET /api/1/map?lang=en"), server.requests)
    }

    @Test
    fun aStoreRecordThatCannotBeReadFailsTheDownloadAndKeepsTheOldStores() {
        importServerStores()
        // S009 gets the latitude "north", which cannot be read as a number, so importing this
        // record fails.
        server.putStore("S009", mapOf("store_id" to "1009", "latitude" to "north"))
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, "en")
        // KEY_LANG en with KEY_LANG_TEMP ko makes TopActivity offer the ko data as soon as it is
        // created, before any click.
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG_TEMP, "ko")
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        answer(DialogInterface.BUTTON_POSITIVE)   // the new language's data is offered
        val question = alert()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil(20000) { alert() !== question }
        assertEquals(top.getString(R.string.downloading_fail), shadowOf(alert()).message.toString())
        assertNull(opened())
        // Still 8 stores and KEY_LANG still en: the failed import replaced neither the old stores
        // nor the language.
        assertEquals(8, count(StoreModel::class.java))
        assertEquals("en", DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, ""))
    }

    @Test
    fun aLanguageChangeEndsWithTheLanguageSetAndTheServerTold() {
        importServerStores()
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, "en")
        val settings = Robolectric.buildActivity(SettingLanguageActivity::class.java).setup().get()
        click(settings, R.id.layout_th)
        // Choosing Thai and btn_next saves th as the pending language and starts TopActivity with
        // CHANGE_LANGUAGE set.
        click(settings, R.id.btn_next)
        assertEquals("th", DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, ""))
        val back = opened()
        assertTrue(back.getBooleanExtra("CHANGE_LANGUAGE", false))
        // The test expects the server to be told tl for the Thai choice right away, before any
        // download.
        waitUntil { server.languages == listOf("tl") }

        // The intent from the settings screen is reused, so this TopActivity sees CHANGE_LANGUAGE.
        val top = Robolectric.buildActivity(TopActivity::class.java, back).setup().get()
        assertNull(alert())
        click(top, R.id.btn_start)   // the new language's data is offered
        answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil(20000) { opened() != null }
        assertEquals("th", DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, ""))
        // After the download the pending language has moved into KEY_LANG and KEY_LANG_TEMP is
        // emptied.
        assertEquals("", DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, ""))
        // A second tl report follows the finished download.
        waitUntil { server.languages == listOf("tl", "tl") }
        assertEquals("tl", server.getLanguage("c1"))
        assertTrue(server.requests.contains("GET /api/1/map?lang=tl"))
    }

    @Test
    fun aPendingLanguageMetOnALaterStartIsOfferedOnceAndCanBeDeclined() {
        importServerStores()
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, "en")
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG_TEMP, "ko")
        val app = RuntimeEnvironment.getApplication()
        // The locale is set to Korean to match the pending language, so the next assertion shows
        // No put it back to en_US.
        LocalizationApplicationDelegate.setLanguage(app, Locale("ko", "KR"))
        Robolectric.buildActivity(TopActivity::class.java).setup()
        answer(DialogInterface.BUTTON_NEGATIVE)   // No keeps English
        assertEquals("", DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, ""))
        assertEquals(Locale("en", "US"), LocalizationApplicationDelegate.getLanguage(app))
        // Declining restarts TopActivity.
        assertEquals(TopActivity::class.java.name, opened().component!!.className)

        // The same pending state again, this time to test the Yes path.
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG_TEMP, "ko")
        LocalizationApplicationDelegate.setLanguage(app, Locale("ko", "KR"))
        val controller = Robolectric.buildActivity(TopActivity::class.java).setup()
        answer(DialogInterface.BUTTON_POSITIVE)   // the offer, then the download question
        val question = alert()
        downloadHeldBack(controller.get()) {
            // back from the background during the download: not offered again
            controller.pause()
            MotenaishiDGApplication.isFromBackground = true
            controller.resume()
            // The same dialog object means resuming with isFromBackground true raised neither a
            // new offer nor a new question.
            assertTrue(alert() === question)
        }
        waitUntil(20000) { opened() != null }
        assertEquals("ko", DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, ""))
        waitUntil { server.languages == listOf("ko") }
        // The log shows the ko map request, the ko zip and then one PUT of the user language, in
        // that order.
        assertEquals(listOf("GET /api/1/map?lang=ko", "GET /data/ko/store_ko.zip", "PUT /api/1/user/language"), server.requests)
    }

    @Test
    fun thaiLinksOpenTheThaiPages() {
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, "th")
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        click(about, R.id.layout_website)
        // The website row asks first; Yes opens a browser VIEW intent.
        answer(DialogInterface.BUTTON_POSITIVE)
        val site = opened()
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("http://www.card-th.example/th/consumers/travel/welcome-to-japan/japan-guide/", site.dataString)

        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        // btn_delete_realm is expected to open the local trouble page in WebviewActivity, the Thai
        // one being the file named with tl.
        click(top, R.id.btn_delete_realm)
        val help = opened()
        assertEquals(WebviewActivity::class.java.name, help.component!!.className)
        assertEquals("file:///android_asset/trouble_page/index_tl.html", help.getStringExtra(Constant.KEY_URL))
    }
}
