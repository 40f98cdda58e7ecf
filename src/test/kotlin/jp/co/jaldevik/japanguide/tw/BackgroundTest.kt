/*
 * Runs the app's location and push handling under Robolectric and checks the notifications and
 * saved notification dates they produce. The app's JobIntentServices put their work on the
 * JobScheduler, which keeps the job but never runs it. WorkKeepingJobScheduler records each
 * enqueue, and runJobs then plays the system's side: it binds each recorded job's service and
 * feeds it the work through a proxied callback. Every test starts from setUp, which wipes Realm,
 * the store cache, the recorded jobs, the JobIntentService enqueuer cache and the process-wide
 * geofences, then reseeds the stores. A test starts MainActivity and calls fix, which advances the
 * clock, delivers a GPS fix and drains the jobs it caused.
 */
package jp.co.jaldevik.japanguide.tw

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobWorkItem
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.JobIntentService
import android.util.Log
import com.appsflyer.AppsFlyerLib
import io.realm.Realm
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.service.DGMessagingService
import jp.co.jaldevik.japanguide.tw.service.GeofenceTransitionsJobIntentService
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.tabSearch.SearchFragment
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Robolectric's JobScheduler drops enqueued work; this one keeps it for runJobs. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkKeepingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    /**
     * Passes the job and work to Robolectric's implementation and returns its result unchanged,
     * then records the pair so runJobs can hand the work to the job's service later.
     */
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem) = super.enqueue(job, work).also { enqueued.add(job to work) }

    /**
     * One queue shared by every shadow instance and kept for the whole process, which is why setUp
     * clears it; it is a concurrent queue, so adds and polls need no extra locking.
     */
    companion object { val enqueued = ConcurrentLinkedQueue<Pair<JobInfo, JobWorkItem>>() }
}

/**
 * Installs the work-keeping scheduler shadow, so every enqueue the app makes is recorded for
 * runJobs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkKeepingJobScheduler::class])
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the notifications posted so far rather than a snapshot.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Today's date in the app's own format, the form the assertions expect a store's
     * notificationDate to take.
     */
    private val today = Constant.appSDF.format(Date())
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() {
        // Removes every Realm object, including any notificationDate an earlier test wrote.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        // Empties the app's in-memory store cache as well; otherwise it would still hold the rows
        // deleted above.
        MotenaishiDGApplication.instance.setStores(null)
        // Without this, jobs left over from an earlier test would run in this test's first
        // runJobs.
        WorkKeepingJobScheduler.enqueued.clear()
        // JobIntentService keeps the JobScheduler of the first app it met; each test has a new one
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // geofences are kept per process, as the real service keeps them: drop the earlier tests' ones
        Class.forName("com.google.android.gms.location.GeofenceStore").run {
            // Calls the store's remove with a predicate that is true for every geofence, so the
            // store ends up empty.
            getMethod("remove", Function1::class.java).apply { isAccessible = true }
                .invoke(getField("INSTANCE").apply { isAccessible = true }.get(null), { _: Any -> true })
        }
        // Reseeds the stores. The tests edit S001, S006 and S008 through findFirst()!!, so those
        // rows must exist after this call.
        importServerStores()
        // Granted before MainActivity starts, so the app's location code is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // GPS is the provider each fix reports from; a later test turns providers off to cause a
        // geofence error.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Applies the change inside a write transaction to the first row with the given store code;
     * the !! throws when no row has that code.
     */
    private fun editStore(code: String, change: (StoreShotageModel) -> Unit) = Realm.getDefaultInstance().executeTransaction {
        change(it.where(StoreShotageModel::class.java).equalTo("storeCode", code).findFirst()!!)
    }

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A GPS fix at the point, some time after the last one; then the enqueued jobs run. */
    private fun fix(lat: Double, lon: Double, after: Duration = Duration.ofSeconds(10)) {
        // Advancing the main looper's clock first puts each fix at least `after` later than the
        // one before it; the default is ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(after)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Both timestamps come from the current clocks, so the fix carries the advanced time
            // in wall-clock and elapsed-realtime form.
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the listener and broadcast work the fix queued on the main thread; that work is
        // what may enqueue jobs.
        shadowOf(Looper.getMainLooper()).idle()
        runJobs()
    }

    /** The system's part of JobScheduler: binds each job's service and hands it the work until none is left. */
    private fun runJobs() {
        // Keeps looping until the queue is empty, so jobs enqueued while an earlier job was
        // running are also run.
        while (true) {
            val (job, work) = WorkKeepingJobScheduler.enqueued.poll() ?: return
            // The service class comes from the job's component name; create() runs onCreate before
            // the bind below.
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<Service>).create()
            // Holds only the one recorded item, so dequeueWork hands it out once.
            val items = ConcurrentLinkedQueue(listOf(work))
            val done = AtomicBoolean()
            // Implements the system side of IJobCallback. dequeueWork returns the next item; once
            // none is left it returns null and sets done. completeWork reports success, and every
            // other call returns null.
            val callback = Proxy.newProxyInstance(IJobCallback::class.java.classLoader, arrayOf(IJobCallback::class.java)) { _, method, _ ->
                when (method.name) {
                    "dequeueWork" -> items.poll().also { if (it == null) done.set(true) }
                    "completeWork" -> true
                    else -> null
                }
            } as IJobCallback
            // Because queryLocalInterface returns the proxy, the service's
            // IJobCallback.Stub.asInterface uses it directly with no parceling.
            val binder = object : Binder() { override fun queryLocalInterface(descriptor: String) = callback }
            // onBind returns the service's job binder. startJob receives the binder plus the job's
            // id and extras, and the service starts pulling work through the callback.
            IJobService.Stub.asInterface(service.get().onBind(Intent())).startJob(
                JobParameters(binder, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
            // Done is set only after the service has asked for more work and got none, so the item
            // has been processed.
            waitUntil(30000) { done.get() }
            // Destroyed so that the next job gets a fresh service instance.
            service.destroy()
        }
    }

    /**
     * Reads the title the notification was built with from its extras; text() does the same for
     * the body.
     */
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun fixNearStoresRegistersGeofencesOfTheNearestValidStoresInRange() {
        // S008 is moved far from the first fix, so it gets no geofence and the Osaka fix below
        // posts nothing.
        editStore("S008") { it.latitude = 34.7025; it.longitude = 135.4959 }    // Osaka, out of range
        // S006 counts as already notified today, so it must be missing from the final titles even
        // with a 200 m circle.
        editStore("S006") { it.geoRadius = 200; it.geoMessage = "Draw today"; it.notificationDate = today }
        // Adds twenty more valid stores, G1 to G20, on one meridian at latitude 35.70 + k/1000. G1
        // sits at 35.701 and G20 at 35.720, each with a 50 m circle.
        Realm.getDefaultInstance().executeTransaction { realm ->
            for (k in 1..20) realm.copyToRealm(StoreShotageModel(store_id = "9$k", store_code = "G$k", name = "G$k", store_type = "C",
                start_date = "2020-01-01 00:00:00", end_date = "2099-12-31 23:59:59", latitude = 35.70 + k / 1000.0, longitude = 139.7004,
                geo_radius = 50, geo_message = "m"))
        }
        startMain()
        fix(35.6930, 139.7004)    // 330 m north of S001: this fix reaches the location-update receiver
        // the next fixes come sooner than the requested fastest interval: only the geofences see them
        fix(34.7025, 135.4959)
        fix(35.6595, 139.7005)
        fix(35.72, 139.7004)    // G20, the 21st nearest
        // No fix so far has notified. G20 sits exactly at 35.72 and still posts nothing, so it was
        // not given a geofence.
        assertTrue(notifications.isEmpty())
        // 35.719 is G19's point; G19 is among the registered stores, so this fix notifies.
        fix(35.719, 139.7004)
        fix(35.69, 139.7004)
        // Only G19 and S001 notify. G19's title has the "<name> is nearby." form because its row
        // was inserted without a geo title.
        assertEquals(listOf("G19 is nearby.", "Shinjuku Soba House"), notifications.map { it.title() }.sorted())
    }

    @Test
    fun fixInsideStorePostsItsNotificationAndRecordsTheDay() {
        // S008 loses its geo title before MainActivity loads the stores.
        editStore("S008") { it.geoTitle = null }
        startMain()
        fix(35.69, 139.7004)
        // single() fails unless the fix inside S001's circle produced exactly one notification.
        val soba = notifications.single()
        assertEquals("Shinjuku Soba House" to "A 10% coupon is waiting nearby.", soba.title() to soba.text())
        // The day is recorded in Realm and in the app's cache; each is read separately.
        assertEquals(today, Realm.getDefaultInstance().where(StoreShotageModel::class.java).equalTo("storeCode", "S001").findFirst()!!.notificationDate)
        assertEquals(today, MotenaishiDGApplication.instance.getStore("S001")!!.notificationDate)
        // A fix three minutes on and far from S001, which notifies a second store.
        fix(35.6297, 139.775, Duration.ofMinutes(3))
        // single() throws unless exactly one notification differs from the soba one, so the first
        // was neither duplicated nor lost.
        val park = notifications.single { it != soba }
        assertEquals("Odaiba Seaside Park is nearby." to "The seaside park is close by.", park.title() to park.text())
        // location turned off: the geofencing service reports the error to the receiver
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { locations.setProviderEnabled(it, false) }
        // Lets the provider change reach the geofencing code, then runs the job it enqueues, and
        // that job logs the error.
        shadowOf(Looper.getMainLooper()).idle()
        runJobs()
        assertEquals(listOf("geofence_not_available"), ShadowLog.getLogsForTag("GeofenceTransitionsIS").filter { it.type == Log.ERROR }.map { it.msg })
    }

    @Test
    fun tappingStoreNotificationOpensScreenOfItsGeoType() {
        startMain()
        // Loops geoType through 1..5 and records where tapping S001's notification leads each
        // time.
        val seen = (1..5).map { type ->
            editStore("S001") { it.geoType = type }
            fix(35.6930, 139.7004)
            fix(35.69, 139.7004)    // out of S001's circle and in again
            // Sending the content intent starts an activity; that started intent is then used to
            // build the MainActivity that handles it.
            notifications.single().contentIntent.send()
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            // Opening the notification removes it.
            assertTrue(notifications.isEmpty())
            // MainActivity either forwards to another screen or stays. A forward is recorded by
            // class, SCREEN_NAME and the store code in DATA. A stay is recorded by its one active
            // tab and the type SearchFragment has selected, null when the content is another
            // fragment.
            shadowOf(main).nextStartedActivity?.let {
                "${it.component!!.shortClassName} ${it.getStringExtra("SCREEN_NAME")} ${(it.getSerializableExtra("DATA") as StoreModel).storeCode}"
            } ?: "tab ${(1..4).single { main.isActiveTab(it) }} " +
                (main.supportFragmentManager.findFragmentById(R.id.frame_layout_content) as? SearchFragment)?.mSelectedType?.code
        }
        val detail = ".ui.storeDetail.StoreDetailActivity"
        // In order: geoType 1 opens the store's top detail, 2 tab 1, 3 and 4 the store's map, and
        // 5 tab 2 filtered to type D.
        assertEquals(listOf("$detail screen_top_detail S001", "tab 1 null", "$detail screen_map S001", "$detail screen_map S001", "tab 2 D"), seen)
    }

    @Test
    fun pushMessageWithTitleAndBodyPostsNotification() {
        // Each push builds a fresh DGMessagingService with the intent and delivers it as start id
        // 1.
        val push = { intent: Intent -> Robolectric.buildService(DGMessagingService::class.java, intent).create().startCommand(0, 1) }
        push(Intent().putExtra("title", "Sale").putExtra("body", "Today only"))
        push(Intent().putExtra("title", "No body"))
        // The title-only message posted nothing; only the one with both title and body shows.
        assertEquals(listOf("Sale" to "Today only"), notifications.map { it.title() to it.text() })
        // A token-only message posts nothing and is passed on as the analytics SDK's uninstall
        // token.
        push(Intent().putExtra("token", "t-1"))
        assertEquals("t-1", AppsFlyerLib.getInstance().uninstallToken)
    }

    @Test
    fun storeEnteredAfterAProcessRestartKeepsTheNotificationOfAnEarlierStore() {
        // The service's static notification id counter, reached by reflection.
        val counter = GeofenceTransitionsJobIntentService::class.java.getDeclaredField("notificationIdCounter").apply { isAccessible = true }
        (counter.get(null) as AtomicInteger).set(0)   // a new process
        startMain()
        fix(35.69, 139.7004)
        (counter.get(null) as AtomicInteger).set(0)   // the process restarts; the soba house's notification stays
        // After the reset, this notification is numbered from the same counter value as the soba
        // house's was.
        fix(35.6297, 139.775, Duration.ofMinutes(3))
        // Both titles remain, so the second notification did not replace the first.
        assertEquals(listOf("Odaiba Seaside Park", "Shinjuku Soba House"), notifications.map { it.title() }.sorted())
    }
}
