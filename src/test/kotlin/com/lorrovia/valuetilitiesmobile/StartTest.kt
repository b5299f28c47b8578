package com.lorrovia.valuetilitiesmobile

import android.app.Activity
import android.widget.TextView
import com.lorrovia.valuetilitiesmobile.ui.VTMainMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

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
}
