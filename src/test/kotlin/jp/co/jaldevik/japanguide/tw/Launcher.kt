/*
 * Starts the app inside Robolectric against a local AppServer and follows it from screen to screen
 * until a time limit runs out. start owns the loop: it builds an activity for each intent the app
 * starts in its own package and advances the main looper in 100 ms steps. Before each new screen
 * replaces the old one, start calls shoot, which lays out the showing dialog or the activity
 * window at 480×800 and saves it as a PNG.
 */
package jp.co.jaldevik.japanguide.tw

import android.app.Activity
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.server.AppServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The README's start command (not part of the test run): runs the app in its host, Robolectric.
 * It does the host's part only: starts the app-server stand-in and points the app at it, opens the
 * manifest's launcher activity with the manifest's Application, grants the permissions the app asks
 * for as a user tapping Allow would, and runs the main looper as time passes. Each screen the app
 * reaches is printed and written as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun start() {
        val server = AppServer()
        server.start()
        // Set before any activity is built, so the app's requests go to this server.
        System.setProperty("api.base.url", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        // GET_PERMISSIONS fills requestedPermissions, which is spread into the grant below.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions)
        // the device clock reads real time, as the app's saved times do
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // the manifest's provider, which Robolectric does not create by itself
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val screens = File("target/screens")
        screens.mkdirs()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var count = 0
        var activity: Activity? = null
        // Run length comes from the launcher.seconds property in seconds; the default of 20 gives
        // 20000 ms of wall time.
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("launcher.seconds", 20)
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                // The outgoing activity is drawn before it is replaced. count numbers the files,
                // so the first screen becomes 01-MainActivity.png.
                activity?.let { shoot(it, File(screens, "%02d-%s.png".format(count, it.javaClass.simpleName))) }
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                count++
                println("screen $count: ${type.name}")
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A short real sleep gives the app's background threads time to run between looper
            // steps.
            Thread.sleep(20)
            // Only activities in the app's own package are followed; any other started intent is
            // dropped.
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }
        }
        // Draws the last screen reached once the time is up.
        activity?.let { shoot(it, File(screens, "%02d-%s.png".format(count, it.javaClass.simpleName))) }
        server.stop()
    }

    private fun shoot(activity: Activity, file: File) {
        val dialog = ShadowDialog.getLatestDialog()
        // A showing dialog covers the activity, so its window is drawn instead.
        val root = if (dialog != null && dialog.isShowing) dialog.window!!.decorView else activity.window.decorView
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // EXACTLY specs force a 480×800 layout whatever the content asks for.
        root.measure(spec(480), spec(800))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        // Filling with white first keeps areas the views leave undrawn from staying transparent in
        // the PNG.
        bitmap.eraseColor(android.graphics.Color.WHITE)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  written $file")
    }
}
