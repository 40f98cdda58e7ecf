/*
 * Drives SplashActivity under Robolectric against an AppServer that is started fresh before each
 * test and stopped after it. Each test sets up some state: granted permissions, a stored token,
 * the network, or the server's minimumVersion and credentials. It then builds the activity and
 * advances the main looper past the splash delay. Finally it reads the next started intent, the
 * latest dialog and what the server recorded: requests, credentials, push tokens, languages and
 * positions. Because the server is new for every test, its request log and credentials never carry
 * over between tests.
 */
package jp.co.jaldevik.japanguide.tw

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.arch.lifecycle.ProcessLifecycleOwner
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import jp.co.jaldevik.japanguide.tw.ui.splash.SplashActivity
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.server.AppServer
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The four permissions the splash asks for, in two requests of two. Granting all of them
     * before the splash opens means no permission request is made and the flow goes straight to
     * the server calls.
     */
    private val all = arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    private lateinit var server: AppServer

    @Before
    fun start() {
        // startServer also sets the api.base.url system property, so the activity under test talks
        // to this server.
        server = startServer()
    }

    @After
    fun stop() = server.stop()

    /**
     * Returns the stored token, or "" when none is saved; the !! throws if getPreferences returns
     * null.
     */
    private fun token() = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_TOKEN, "")!!

    /** Opens the splash screen and lets its 3 s delay pass. */
    private fun splash(): SplashActivity {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // splash delay starts here.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // idleFor advances the main looper's clock and runs every task that falls due in that
        // time, including work the splash posted with a delay of up to 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return splash
    }

    private fun nextStarted(): String {
        var intent: Intent? = null
        // Permission requests also appear as started activities, with ACTION_REQUEST_PERMISSIONS;
        // these are skipped so the loop waits for a real navigation. nextStartedActivity removes
        // each intent from the queue as it reads it, so a skipped request is consumed.
        waitUntil { intent = shadowOf(app).nextStartedActivity?.takeUnless { it.action == ACTION_REQUEST_PERMISSIONS }; intent != null }
        return intent!!.component?.className ?: intent!!.dataString!!
    }

    private fun assertAsked(splash: SplashActivity, requestCode: Int, vararg permissions: String) {
        // lastRequestedPermission holds only the latest requestPermissions call, so this checks
        // the most recent request and not an earlier one.
        assertEquals(requestCode, shadowOf(splash).lastRequestedPermission.requestCode)
        assertArrayEquals(permissions, shadowOf(splash).lastRequestedPermission.requestedPermissions)
    }

    /**
     * Presses OK on the latest dialog, which is the explanation shown before a repeated permission
     * request. idle() then runs what the click posted, such as the new request.
     */
    private fun okOnExplanation() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartWithGrantedPermissionsEndsOnTopWithAKnownCredential() {
        shadowOf(app).grantPermissions(*all)
        val splash = splash()
        assertEquals(TopActivity::class.java.name, nextStarted())
        assertTrue(splash.isFinishing)
        assertTrue(token() in server.credentials)
        // The push token the server stored for this credential must equal the token that the
        // Firebase instance id yields in the test.
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result!!.token, server.getPushToken(token()))
        assertTrue("/topics/message_android" in FirebaseMessaging.getInstance().subscribedTopics)
        // The language arrives in its own request, which may land after the navigation, so the
        // test polls instead of asserting at once.
        waitUntil { server.getLanguage(token()) in server.languages }   // the language PUT carried it
    }

    @Test
    fun oldVersionGetsTheUpdatePromptAndNoCredentialUntilItReturnsFromTheStore() {
        // The version-check request elsewhere shows the app as 1.0.0, so a minimum of 1.0.1 makes
        // the check demand an update.
        server.minimumVersion = "1.0.1"
        shadowOf(app).grantPermissions(*all)
        // The controller is kept so the activity can later be paused and resumed, as on coming
        // back from the store app.
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        // The prompt cannot be cancelled, so its positive button is the only way on.
        assertFalse(shadowOf(prompt).isCancelable)
        assertEquals("", token())
        // While the update is pending, no credential request may reach the server.
        assertFalse(server.requests.any { it.contains("credential") })
        prompt.getButton(BUTTON_POSITIVE).performClick()
        assertEquals("market://details?id=${app.packageName}", nextStarted())
        // Pausing and resuming the activity stands for returning from the store app. The test
        // expects the flow to go on to TopActivity with a new credential, even though
        // minimumVersion is still 1.0.1.
        controller.pause().resume()
        assertEquals(TopActivity::class.java.name, nextStarted())
        assertTrue(token() in server.credentials)
    }

    @Test
    fun storedCredentialSkipsTheCredentialCallAndOfflineOnlyItLeadsOn() {
        // The server already knows c1, so the only request expected is the version check, with no
        // credential call.
        server.addCredential("c1")
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_TOKEN, "c1")
        shadowOf(app).grantPermissions(*all)
        splash()
        assertEquals(TopActivity::class.java.name, nextStarted())
        assertTrue(server.requests.single().startsWith("GET /api/1/version/check?os=android&version=1.0.0"))

        // With no active network the device is offline; the stored token still leads to
        // TopActivity.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        splash()
        assertEquals(TopActivity::class.java.name, nextStarted())
        // Offline and without a token, the splash stays open: nothing is started, it is not
        // finishing, and the server still counts only the one request from the first, online run.
        DGSharedPreferences.removePreferences(DGSharedPreferences.KEY_TOKEN)
        val stays = splash()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(stays.isFinishing)
        assertEquals(1, server.requests.size)
    }

    @Test
    fun failedVersionCheckGoesOnWithTheStoredCredentialElseTellsTheUser() {
        // With the server stopped, the version check fails with a connection error.
        server.stop()
        shadowOf(app).grantPermissions(*all)
        splash()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.no_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals("", token())
        // The same failure with a stored token lets the flow continue to TopActivity.
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_TOKEN, "c1")
        splash()
        assertEquals(TopActivity::class.java.name, nextStarted())
    }

    @Test
    fun deniedBackgroundLocationIsExplainedAndAskedAgainAndDeniedStorageClosesTheApp() {
        val splash = splash()
        // With nothing granted, the first ask uses code 100 and requests fine and background
        // location together.
        assertAsked(splash, 100, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Fine location is granted and background is denied, so the app shows an explanation and,
        // after OK, asks again under code 101.
        splash.onRequestPermissionsResult(100, arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        okOnExplanation()
        assertAsked(splash, 101, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        // A second background denial is accepted, and the flow moves on to storage under code 103.
        splash.onRequestPermissionsResult(101, arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertAsked(splash, 103, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        assertFalse(splash.isFinishing)
        // Denying storage finishes the activity, and it does so before any server call is made.
        splash.onRequestPermissionsResult(103, arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertTrue(splash.isFinishing)
        assertTrue(server.requests.isEmpty())

        // Only background location missing, with a rationale due: explained first, then asked with fine location.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // With a rationale due for background location, the explanation comes before any request
        // is made.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true)
        val again = splash()
        // Nothing has been requested yet; the request only follows OK on the explanation.
        assertNull(shadowOf(again).lastRequestedPermission)
        okOnExplanation()
        // A request made after the explanation uses code 102, not the 100 of a first ask.
        assertAsked(again, 102, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        again.onRequestPermissionsResult(102, arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(TopActivity::class.java.name, nextStarted())
    }

    @Test
    fun appResumeReportsThePositionOnlyWithACredentialAndGrantedLocation() {
        // As a new process does: the manifest's lifecycle provider starts the process-wide lifecycle owner
        // (Robolectric creates no providers by itself), which tests share, with no activity counted.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // The owner is a process-wide singleton that survives across tests. Its private counters
        // and flags are reset by reflection so that the first resume below counts as the app
        // coming to the foreground.
        val owner = ProcessLifecycleOwner.get()
        for ((field, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true)) {
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
        }
        // A fix stamped with the current time is fed to the shadowed LocationManager; it is the
        // position the app is expected to report.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.6581; longitude = 139.7017; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        server.addCredential("c1")
        // Counts the server positions whose first two entries exactly equal the fix's latitude and
        // longitude.
        fun reported() = server.positions.count { it[0] == fix.latitude && it[1] == fix.longitude }

        val controller = Robolectric.buildActivity(SplashActivity::class.java)
        // Each round applies one change, then resumes and pauses the activity. It then lets the
        // process-wide owner register the pause, so the next round's resume is a new foreground
        // event.
        fun resumeAfter(change: () -> Unit) {
            change()
            controller.resume()
            shadowOf(Looper.getMainLooper()).idle()
            controller.pause()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))   // the process pauses after 700 ms
        }
        // Only create and start here; each round does its own resume.
        controller.create().start()
        // The three rounds are: location granted with no token, a token with location denied, and
        // both together. Only the third round should report a position.
        resumeAfter { shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION) }                       // no credential
        resumeAfter { DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_TOKEN, "c1"); shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION) }
        resumeAfter { shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION) }
        waitUntil { reported() > 0 }
        // Exactly one report, which proves the first two rounds sent nothing.
        assertEquals(1, reported())
    }

    @Test
    @Config(shadows = [FailingInstanceId::class], instrumentedPackages = ["com.google.firebase.iid"])
    fun instanceIdThatCannotBeHadTellsTheUser() {
        shadowOf(app).grantPermissions(*all)
        val splash = splash()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.no_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The failed instance id leaves the splash open behind the alert.
        assertFalse(splash.isFinishing)
    }
}

/** The instance-id service failing, as with a service error or a timeout. */
@Implements(FirebaseInstanceId::class)
class FailingInstanceId {
    /**
     * Returns a Task that is already completed with an IOException, so any listener on it sees a
     * failure.
     */
    @Implementation
    fun getInstanceId(): Task<InstanceIdResult> = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
}
