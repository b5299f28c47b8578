package com.lorrovia.valuetilitiesmobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.lorrovia.stubs.OfficeServer
import com.lorrovia.valuemobile.data.MyApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): does the host's part and no more. Starts the office server stand-in
 * on free localhost ports, points the app's settings at it, lets Robolectric create MyApp and the
 * manifest's launcher activity, and saves a PNG of the screen under target/.
 * Run only on demand (-Dtest=AppStart); its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
class AppStart {
    @Test
    fun start() {
        val server = OfficeServer().start()
        try {
            val app = RuntimeEnvironment.getApplication() as MyApp
            app.vmHostName = "localhost"
            app.vmHostPort = server.httpsPort
            app.vmHoustonPort = server.launcherPort
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File(System.getProperty("buildDir", "target"), "start-screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Start screen: $png")
        } finally {
            server.stop()
        }
    }
}
