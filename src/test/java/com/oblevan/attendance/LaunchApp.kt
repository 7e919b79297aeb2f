/*
 * Walks the app from its launcher intent as a smoke run. It takes a screenshot of each activity it
 * reaches, prints where the image went and follows the next started activity. It stops when
 * nothing more is started or after 10 screens.
 */
package com.oblevan.attendance

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: launches the manifest's LAUNCHER activity as Android would, follows each
 * activity the app starts, prints each screen's class and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        AppHost.boot()
        val app = RuntimeEnvironment.getApplication()
        var activity: android.app.Activity? = AppHost.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var n = 0
        // The cap of 10 ends the walk even if screens keep starting one another.
        while (activity != null && n < 10) {
            AppHost.waitFor(3000) { true }
            // ++n numbers the file before the class name, so the shots sort in visiting order, as
            // in 1-<class>, 2-<class>.
            val png = AppHost.shot(activity, "${++n}-${activity.javaClass.simpleName}")
            println("screen $n: ${activity.javaClass.name} -> $png")
            activity = AppHost.next()
        }
    }
}
