/*
 * Drives the service capture screen against the test server's data. Picking a unit shows its
 * details, and saving asks for confirmation, then records a service use on the server and clears
 * the comment. The first menu entry lists today's uses for the unit, reload picks up changes made
 * on the server, and Previous closes the screen. The other cases check that nothing is sent
 * without a unit, and that an empty list or a server refusal appears as a dialog.
 */
package com.lorrovia.valuetilitiesmobile

import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lorrovia.valuetilitiesmobile.data.Service
import com.lorrovia.valuetilitiesmobile.data.Village
import com.lorrovia.valuetilitiesmobile.ui.ServiceCaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ServiceCaptureTest : CaptureScreenTest() {
    private val viewServicesToday = 0

    @Test
    fun addsAServiceWithACommentAndShowsItUnderServicesToday() {
        val a = openCapture(ServiceCaptureActivity::class.java)
        assertEquals(listOf("Hilltop", "Riverside"), a.items(R.id.villageSpinner))
        assertEquals(listOf("H01", "H02"), a.items(R.id.unitSpinner))
        assertEquals(listOf("Garden", "Plumbing", "Refuse"), a.items(R.id.serviceSpinner))
        // Index 1 is H02, so the status view then shows that unit's details.
        a.pick(R.id.unitSpinner, 1)
        assertEquals("UNIT \nOwner: L. Green\nLocation: Hill Close 2\nDescription: Villa\n", a.text(R.id.viewStatus))
        a.pick(R.id.serviceSpinner, 1)
        a.type(R.id.commentText, "Leaking tap")
        // with no cached device location the service is still recorded
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(GPS_PROVIDER, null)
        a.click(R.id.saveButton)
        assertEquals("Add a new service for H02", latestDialogMessage())
        confirmDialog()
        // The save runs in the background, so the test waits for the success dialog before it
        // reads the server's data.
        waitUntil("saved") { latestDialogMessage() == "Saved successfully" }
        val use = server.data.ServiceUses.single()
        // A quantity of 1 is recorded even though the test never sets one.
        assertEquals(listOf("H02", "Plumbing", "Leaking tap", 1), listOf(use.UnitName, use.ServiceName, use.Comment, use.Quantity))
        assertEquals("", a.text(R.id.commentText))

        a.chooseMenu(viewServicesToday)
        waitUntil("services today") { a.text(R.id.viewStatus).startsWith("Village") }
        // The expected text uses the date the server stamped on the use, so the check holds
        // whenever the test runs.
        assertEquals("Village Hilltop Unit H02\n---------------------\n${use.ServiceDate}\nPlumbing\nLeaking tap", a.text(R.id.viewStatus))

        // This service is added on the server only, so the spinner keeps showing three services
        // until the reload menu entry runs.
        server.data.Services.add(Service("Security", "Night guard"))
        a.chooseMenu(R.id.action_load)
        waitUntil("reloaded") { a.items(R.id.serviceSpinner).size == 4 }
        assertEquals("Security", a.items(R.id.serviceSpinner)[3])

        // Previous has no id here, so it is found as the first child of the save button's parent,
        // and the next line checks its text.
        val previous = (a.findViewById<View>(R.id.saveButton).parent as ViewGroup).getChildAt(0) as Button
        assertEquals("Previous", previous.text.toString())
        previous.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun withNoUnitChosenNothingIsAddedOrListed() {
        // A village with no units appears first in the spinner, so the unit spinner starts empty.
        server.data.Villages.add(Village("Aspen", "No units yet"))
        val a = openCapture(ServiceCaptureActivity::class.java)
        assertEquals("Aspen", a.items(R.id.villageSpinner)[0])
        assertEquals(emptyList<String>(), a.items(R.id.unitSpinner))
        a.click(R.id.saveButton)
        // The confirmation dialog still appears, with an empty unit name; the missing unit is only
        // reported after confirming.
        assertEquals("Add a new service for ", latestDialogMessage())
        confirmDialog()
        assertEquals("Select a village and unit", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        a.chooseMenu(viewServicesToday)
        assertEquals("Select a village and unit", ShadowToast.getTextOfLatestToast())
        // Lets pending work finish, so the empty-list check is not passed merely because a save is
        // still in flight.
        idle()
        assertTrue(server.data.ServiceUses.isEmpty())
    }

    @Test
    fun showsNoneFoundAndTheServerRefusal() {
        val a = openCapture(ServiceCaptureActivity::class.java)
        a.chooseMenu(viewServicesToday)
        waitUntil("none found") { latestDialogMessage() == "None found" }
        // Garden is the service selected by default, so removing it on the server makes the save
        // fail.
        server.data.Services.removeIf { it.ServiceName == "Garden" }
        a.click(R.id.saveButton)
        confirmDialog()
        waitUntil("refusal") { latestDialogMessage() == "Server error: Unknown service Garden" }
        assertTrue(server.data.ServiceUses.isEmpty())
    }
}
