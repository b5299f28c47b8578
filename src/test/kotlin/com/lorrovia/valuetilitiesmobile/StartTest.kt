/*
 * Covers app start: the launch intent opens the main menu logged out, and a stored session that
 * cannot be parsed is reported in a toast while the menu still opens logged out. Settings fall
 * back to built-in defaults when nothing is stored. An ini file in the external files folder
 * overrides the stored settings on the next onCreate and is then deleted.
 */
package com.lorrovia.valuetilitiesmobile

import android.app.Activity
import android.widget.TextView
import com.lorrovia.valuetilitiesmobile.ui.VTMainMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.io.File

class StartTest : AppTest() {
    @Test
    fun launcherOpensLoggedOutMainMenuWithVersionTitle() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(VTMainMenuActivity::class.java.name, launch.component!!.className)
        val menu = Robolectric.buildActivity(VTMainMenuActivity::class.java, launch).setup().get()
        assertEquals("ValueTilities Mobile (ver 2.2)", menu.supportActionBar!!.title)
        assertEquals("Login", menu.findViewById<TextView>(R.id.logoutButton).text.toString())
        assertEquals("Please log in to continue", menu.findViewById<TextView>(R.id.mainMenuTitleView).text.toString())
    }

    @Test
    fun storedSessionThatDoesNotParseShowsAnErrorAndOpensLoggedOut() {
        app.sharedPref.edit().putString("UserSession", "{not json").commit()
        val menu = Robolectric.buildActivity(VTMainMenuActivity::class.java).setup().get()
        assertEquals("Login", menu.findViewById<TextView>(R.id.logoutButton).text.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Session Error: "))
    }

    @Test
    fun settingsDefaultWhenNothingIsStored() {
        // Clearing every preference makes each getter return its built-in default.
        app.sharedPref.edit().clear().commit()
        assertEquals("server.example", app.vmHostName)
        assertEquals(37109, app.vmHostPort)
        assertTrue(app.vmUseHouston)
        assertEquals(5200, app.vmHoustonPort)
    }

    @Test
    fun iniFileIsAppliedOnceThenDeleted() {
        val ini = File(app.getExternalFilesDir(null), "myVMApp.ini")
        // keys in any case; a blank line, one without "=" and a value holding "=" are ignored
        ini.writeText("VMHOSTNAME=ini.host\nvmhostport=4444\nvmUseHouston=no\nVmHoustonPort=6000\n\nvmHostPort\nvmHostName=a=b\n")
        // Calling onCreate again on the running app reads the file, applies it and deletes it.
        app.onCreate()
        assertFalse(ini.exists())
        assertEquals("ini.host", app.vmHostName)
        assertEquals(4444, app.vmHostPort)
        assertFalse(app.vmUseHouston)
        assertEquals(6000, app.vmHoustonPort)
        // a port is trimmed, and one that is no number is ignored
        ini.writeText("vmHostPort=4445 \nvmHoustonPort=x\n")
        app.onCreate()
        assertEquals(4445, app.vmHostPort)
        // "vmHoustonPort=x" is ignored, so the 6000 from the previous file stays.
        assertEquals(6000, app.vmHoustonPort)
        app.vmHostName = "changed"
        // With no file present, onCreate leaves a changed setting as it is.
        app.onCreate()
        assertEquals("changed", app.vmHostName)
        // vmUseHouston: "1" or "true" in any case is true, anything else false
        for ((value, on) in listOf("1" to true, "0" to false, "tRuE" to true, "yes" to false)) {
            ini.writeText("vmUseHouston=$value")
            app.onCreate()
            // The value string is passed as the assertion message, so a failure names the case
            // that failed.
            assertEquals(value, on, app.vmUseHouston)
        }
    }
}
