package com.lorrovia.valuetilitiesmobile

import android.app.AlertDialog
import android.os.Looper
import com.lorrovia.stubs.OfficeServer
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.ValueMobileService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Base of the app's tests: each test gets a fresh office server stand-in on free localhost
 * ports, and the app's own settings point at it (launcher on), as the start command does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: OfficeServer
    lateinit var app: MyApp

    @Before
    fun startServer() {
        server = OfficeServer().start()
        app = RuntimeEnvironment.getApplication() as MyApp
        app.vmHostName = "localhost"
        app.vmHostPort = server.httpsPort
        app.vmHoustonPort = server.launcherPort
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper (and so Dispatchers.Main) until [done] holds; the service calls run on IO threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The message of the newest dialog showErrorDialog/showInfoDialog put up, or null. */
    fun latestDialogMessage(): String? {
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog() ?: return null
        return shadowOf(dialog).message?.toString()
    }

    /** Logs in through the service object, as the login screen does. */
    fun login(user: String = "field1", pwd: String = "secret1", company: String = "Lakeside Estates", branch: String = "Main") =
        runBlocking { ValueMobileService.doLogin(user, pwd, company, branch) }
}
