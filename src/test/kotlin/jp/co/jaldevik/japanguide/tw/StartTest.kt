/*
 * Checks that the manifest's launcher entry is SplashActivity. It also checks that, once started
 * from that launch intent, the first child of its layout root is an ImageView that is shown.
 */
package jp.co.jaldevik.japanguide.tw

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import jp.co.jaldevik.japanguide.tw.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherActivityStartsWithItsLayoutOnScreen() {
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage reads the manifest's launcher entry; the !! fails the test if
        // there is none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // The first child of android.R.id.content is the root view set by setContentView.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(root.getChildAt(0) is ImageView && root.getChildAt(0).isShown)
    }
}
