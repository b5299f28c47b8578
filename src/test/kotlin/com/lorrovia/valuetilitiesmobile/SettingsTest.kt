/*
 * Opens the settings screen from the main menu's settings item, edits its fields and presses Save.
 * It then checks the app's stored connection settings and that the login screen shows the new host
 * and port. Saving must finish the screen with RESULT_OK, and blank fields must leave the stored
 * values unchanged.
 */
package com.lorrovia.valuetilitiesmobile

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import com.lorrovia.valuemobile.ui.LoginActivity
import com.lorrovia.valuemobile.ui.SettingsActivity
import com.lorrovia.valuetilitiesmobile.ui.VTMainMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun openMenu() = Robolectric.buildActivity(VTMainMenuActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun openSettings(menu: VTMainMenuActivity): SettingsActivity {
        // Clicking the item only queues an intent. The test checks that it targets the settings
        // screen and then builds the screen from that intent.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.action_settings))
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    private fun pressSave(settings: SettingsActivity) {
        val found = ArrayList<View>()
        // Save is found by its text, so exactly one view may carry that string; otherwise single
        // throws.
        settings.window.decorView.findViewsWithText(found, app.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
    }

    @Test
    fun savedSettingsAreStoredAndShownOnLoginScreen() {
        val menu = openMenu()
        val settings = openSettings(menu)
        // The fields start with the currently stored settings, which point at the test server.
        assertEquals("localhost", settings.field(R.id.hostNameEdit).text.toString())
        assertEquals(server.httpsPort.toString(), settings.field(R.id.portNumberEdit).text.toString())
        assertTrue(settings.findViewById<ToggleButton>(R.id.useLauncherButton).isChecked)
        assertEquals(server.launcherPort.toString(), settings.field(R.id.launcherPortEdit).text.toString())

        settings.field(R.id.hostNameEdit).setText("office.example")
        settings.field(R.id.portNumberEdit).setText("4443")
        // The launcher toggle starts checked, so this click turns it off.
        settings.findViewById<ToggleButton>(R.id.useLauncherButton).performClick()
        // The launcher port is saved even while the launcher is off.
        settings.field(R.id.launcherPortEdit).setText("5300")
        pressSave(settings)
        assertEquals("office.example", app.vmHostName)
        assertEquals(4443, app.vmHostPort)
        assertFalse(app.vmUseHouston)
        assertEquals(5300, app.vmHoustonPort)

        menu.findViewById<TextView>(R.id.logoutButton).performClick()
        // The login screen is built from the intent the button queued, and its status line shows
        // the saved host and port.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        assertEquals("Connect to: office.example:4443", login.findViewById<TextView>(R.id.loginStatusView).text.toString())
    }

    @Test
    fun emptyFieldsKeepStoredValues() {
        val settings = openSettings(openMenu())
        // Empty text keeps each stored value. The toggle is not touched, so it stays on.
        settings.field(R.id.hostNameEdit).setText("")
        settings.field(R.id.portNumberEdit).setText("")
        settings.field(R.id.launcherPortEdit).setText("")
        pressSave(settings)
        assertEquals("localhost", app.vmHostName)
        assertEquals(server.httpsPort, app.vmHostPort)
        assertEquals(server.launcherPort, app.vmHoustonPort)
        assertTrue(app.vmUseHouston)
    }
}
