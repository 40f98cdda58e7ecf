/*
 * Shared helpers for the Robolectric tests. They start AppServer and point the app at it, poll the
 * main looper until a condition holds while other threads work, and load stores into Realm through
 * TopActivity's own reader.
 */
package jp.co.jaldevik.japanguide.tw

import android.os.Looper
import com.google.gson.stream.JsonReader
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.AppServer
import java.io.File

/** Starts the app-server stand-in and points the app at it (`api.base.url`). */
fun startServer(): AppServer {
    val server = AppServer()
    server.start()
    // Set after start(), so that baseUrl is known; the app reads its base URL from this property.
    System.setProperty("api.base.url", server.baseUrl)
    return server
}

/** Runs the main looper while background work (network, doAsync) goes on, until the condition holds. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // check throws IllegalStateException with "timed out waiting" once timeoutMs (10 s by
        // default) has passed without the condition holding.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives background threads time to progress; the next idle() runs the callbacks
        // they posted.
        Thread.sleep(10)
    }
}

/** Imports the server stand-in's stores into Realm the way the download does (TopActivity.readStoreArray). */
fun importServerStores(file: File = File("stubs/server/stores.json")) {
    // get() without setup gives a constructed but never created activity, which is used only for
    // its readStoreArray.
    val top = Robolectric.buildActivity(TopActivity::class.java).get()
    // use closes the reader even if parsing throws.
    JsonReader(file.reader()).use { top.readStoreArray(it) }
    // Marks the data as imported, as the download would, so code that checks KEY_DATA_IMPORTED
    // sees the stores as loaded.
    DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_DATA_IMPORTED, true)
}
