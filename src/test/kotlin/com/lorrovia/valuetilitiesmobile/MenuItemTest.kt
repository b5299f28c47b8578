package com.lorrovia.valuetilitiesmobile

import android.Manifest
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.valuetilitiesmobile.ui.CaptureMeterActivity
import com.lorrovia.valuetilitiesmobile.ui.VTMainMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The update check ignores calls within 2 s of the last one (a process-wide stamp): each test starts as a fresh process would. */
fun allowNextUpdateCheck() =
    Class.forName("com.lorrovia.valuemobile.data.ValueMobilePlatformKt").getDeclaredField("mLastClickTime")
        .apply { isAccessible = true }.setLong(null, 0L)

/** The main menu as the launcher opens it (location permission granted). */
fun AppTest.openMainMenu(): VTMainMenuActivity {
    allowNextUpdateCheck()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    return Robolectric.buildActivity(VTMainMenuActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
}

/** Scrolls the main menu's list to the row named [name] and clicks it. */
fun VTMainMenuActivity.clickRow(name: String) {
    val rv = findViewById<RecyclerView>(R.id.menuRecyclerView)
    for (pos in 0 until rv.adapter!!.itemCount) {
        rv.scrollToPosition(pos)
        shadowOf(Looper.getMainLooper()).idle()
        val row = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        if (row.findViewById<TextView>(R.id.itemName).text.toString() == name) return row.performClick().let {}
    }
    throw AssertionError("no menu row $name")
}

class MenuItemTest : AppTest() {
    @Before
    fun fresh() = allowNextUpdateCheck()

    @Test
    fun metersItemChecksVersionAndPermissionThenOpensMeterCapture() {
        login()
        val menu = openMainMenu()
        menu.clickRow("Meters")
        waitUntil("meter capture started") { shadowOf(menu).peekNextStartedActivity() != null }
        val started = shadowOf(menu).nextStartedActivity
        assertEquals(CaptureMeterActivity::class.java.name, started.component!!.className)
        assertEquals("Lakeside Estates Main (field1)", started.getStringExtra("Title"))
        assertEquals("Capture readings", started.getStringExtra("Description"))
        assertEquals(R.drawable.write, started.getIntExtra("Image", 0))
        assertNull(shadowOf(app).nextStartedActivity) // no installer: the server's version is the app's
    }

    @Test
    fun itemWithoutRightOrFailingCheckShowsErrorAndOpensNothing() {
        login("reader", "secret2", branch = "Main")
        val menu = openMainMenu()
        menu.clickRow("Services")
        waitUntil("permission error") { latestDialogMessage() == "No permission for this menu item (JSONDoAddServiceUse)" }
        assertNull(shadowOf(menu).nextStartedActivity)

        // The version check fails: the launcher no longer knows the app.
        server.data.Apps.removeIf { it.AppName == "ValueTilitiesMobile" }
        allowNextUpdateCheck()
        menu.clickRow("Meters")
        waitUntil("check error") { latestDialogMessage() == "Update Check Error Houston Error: unknown app ValueTilitiesMobile" }
        assertNull(shadowOf(menu).nextStartedActivity)
    }
}
