/*
 * Checks the app-update path against the office server. When the server records a newer version of
 * the app, clicking a menu row downloads the APK into filesDir and starts the package installer
 * through the app's file provider, and the row's own screen does not open. When the versions are
 * equal, Settings' update check reports that there is no update and starts nothing.
 */
package com.lorrovia.valuetilitiesmobile

import android.content.Intent
import android.widget.Button
import com.lorrovia.valuemobile.ui.SettingsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class AppUpdateTest : AppTest() {
    @Test
    fun newerServerVersionDownloadsApkAndStartsInstaller() {
        // Raising the version the server records for this app is what makes the menu row download
        // instead of opening.
        server.data.Apps.single { it.AppName == "ValueTilitiesMobile" }.Version = "2.3"
        login()
        val menu = openMainMenu()
        menu.clickRow("Meters")
        // The installer is started from the application context, so it is looked for on the app's
        // shadow, not the menu's.
        waitUntil("installer started") { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        assertEquals("myVMApp.apk", install.data!!.lastPathSegment)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The saved file must match the served APK byte for byte; this path is relative to the
        // test run's working directory.
        val served = File("stubs/office-server/update.apk").readBytes()
        assertArrayEquals(served, File(app.filesDir, "myVMApp.apk").readBytes())
        assertNull(shadowOf(menu).nextStartedActivity) // the item itself does not open
    }

    @Test
    fun settingsCheckForUpdateSaysNoUpdateWhenVersionsAreEqual() {
        val menu = openMainMenu()
        shadowOf(menu).clickMenuItem(R.id.action_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        val check = app.getString(R.string.check_for_update)
        // The button is found by its label among the touchable views, so single() fails if no
        // button, or more than one, carries that label.
        settings.window.decorView.touchables.filterIsInstance<Button>().single { it.text.toString() == check }.performClick()
        waitUntil("update status") { latestDialogMessage() == "No update available" }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
