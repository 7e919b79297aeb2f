package com.oblevan.attendance

import com.oblevan.attendance.activity.LoginWithMobileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun splashWithNoSessionOpensTheMobileLogin() {
        AppHost.boot()
        val app = RuntimeEnvironment.getApplication()
        AppHost.launch<android.app.Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertEquals(LoginWithMobileActivity::class.java, AppHost.next()!!.javaClass)
    }
}
