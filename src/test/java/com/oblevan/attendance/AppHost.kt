/*
 * Hosts the app under Robolectric: boot starts and resets BackendStandIn and aims the Constants
 * URLs at it, launch and next move through screens with ActivityController, and waitFor, settle
 * and quiet run the main looper and the AsyncTask pool. The shown and covered lists track
 * controllers as a device's back stack would. next pauses and stops the shown screens and moves
 * them to covered, back destroys the shown screens and restarts the newest covered one, and
 * closeFinished tears down only those that are finishing. boot must come first in each test,
 * because it also clears both lists left over in the shared sandbox.
 */
package com.oblevan.attendance

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.AsyncTask
import android.os.Looper
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.server.BackendStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/** Runs the app as Android would under Robolectric, against the backend stand-in. */
object AppHost {

    /**
     * Starts the backend stand-in with its seed state, points the fixed hosts at it and grants the
     * manifest's normal permissions. Every test class runs with native graphics, so that all share
     * one Robolectric sandbox and so one stand-in. Frames run only as the clock moves: the parent
     * home's animations repeat forever, and an idle looper would step them without end.
     */
    fun boot() {
        BackendStandIn.start()
        BackendStandIn.reset()
        ShadowChoreographer.setPaused(true)
        // Drops controllers left over from an earlier test in the same sandbox.
        shown.clear()
        covered.clear()
        Constants.URL_ATTENDANCE = BackendStandIn.url("attendance/")
        Constants.URL_GEOCODE = BackendStandIn.url("geocode/json")
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
        // Every permission the manifest requests, read with GET_PERMISSIONS, so runtime permission
        // checks pass.
        shadowOf(app).grantPermissions(*info.requestedPermissions)
    }

    /** The screens launched since boot that no later screen has covered yet. */
    private val shown = ArrayList<ActivityController<*>>()

    /** The screens that later ones covered, newest last. */
    private val covered = ArrayList<ActivityController<*>>()

    /** Launches the activity of the intent and runs it to resumed. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        // setup() runs create, start, post-create, resume and visible, so the screen is resumed
        // before the caller gets it.
        return Robolectric.buildActivity(cls, intent).setup().also { shown.add(it) }.get()
    }

    /** Runs the main looper a frame at a time and background work until cond holds, or fails after timeoutMs. */
    fun waitFor(timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each round idles one frame delay of clock. The wall-clock timeout is checked after
            // cond, so a condition that holds at the deadline still passes.
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** True while a background task runs or waits. */
    private fun busy() = (AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor).let { it.activeCount > 0 || it.queue.isNotEmpty() }

    /** Runs the main looper and the background tasks until both are quiet. */
    fun settle() {
        // Needs eight quiet rounds in a row, with no task and an idle looper. Any busy round
        // resets the count to 0, so a reply that posts more work keeps it waiting, up to 30 s.
        var quiet = 0
        waitFor(30000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            quiet = if (busy() || !shadowOf(Looper.getMainLooper()).isIdle) 0 else quiet + 1
            quiet >= 8
        }
    }

    /**
     * The next activity that the app started, launched over the shown ones, which pause and stop as on
     * a device; null when none was started. Their replies are let in first, as a device would have
     * handled them by then: a test runs the main thread only now and then.
     */
    fun next(): Activity? {
        // Returns before settle, so nothing runs when no screen was started.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        settle()
        // All shown screens go under the new one and are appended to covered, newest last.
        covered.addAll(shown.onEach { it.pause().stop() })
        shown.clear()
        return launch(intent)
    }

    /** The shown screens have finished: they are destroyed, and the screen they covered last comes back, as on a device. */
    fun back(): Activity {
        shown.onEach { it.pause().stop().destroy() }.clear()
        // Requires a covered screen: removeAt on an empty list throws.
        return covered.removeAt(covered.size - 1).restart().resume().also { shown.add(it) }.get()
    }

    /** The shown screens that have finished are paused, stopped and destroyed, as on a device. */
    fun closeFinished() = shown.removeAll { c -> c.get().isFinishing.also { if (it) c.pause().stop().destroy() } }

    /** Waits until the background tasks are quiet, without running the main thread. */
    fun quiet() {
        // Sleeps before the first check, so work queued just before the call is seen as busy.
        do Thread.sleep(100) while (busy())
    }

    /** Writes what the activity's window shows to target/screens/name.png. */
    fun shot(activity: Activity, name: String): File {
        val v = activity.window.decorView
        // A view that was never laid out has zero size, which createBitmap rejects, so each side
        // is at least 1 px.
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // The path is relative to the working directory of the test run.
        val f = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }
}
