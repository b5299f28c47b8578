/*
 * Tests the meter capture screen against the office server's meter data. CaptureScreenTest opens a
 * capture screen the way the app does: it logs in, fixes a last known GPS location, builds the
 * main menu, then starts the screen and waits until Save is enabled as the sign that the data has
 * loaded. MeterCaptureTest covers browsing villages and units, the unread and water/electricity
 * filters, the consumption arithmetic, the limits of previous/next, and saving with and without a
 * location.
 */
package com.lorrovia.valuetilitiesmobile

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lorrovia.valuetilitiesmobile.ui.CaptureMeterActivity
import com.lorrovia.valuetilitiesmobile.ui.VTMainMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Helpers of the capture screens' tests. */
abstract class CaptureScreenTest : AppTest() {
    /** Opens [screen] as the app does: logged in, device location known, main menu built first, then its intent. */
    fun <T : Activity> openCapture(screen: Class<T>): T {
        login()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val here = Location(GPS_PROVIDER).apply {
            latitude = -25.123456; longitude = 28.654321; accuracy = 7f; altitude = 1345.0; time = System.currentTimeMillis()
        }
        // This fix is what a save sends: -25.123456, 28.654321, accuracy 7 and altitude 1345 reach
        // the server as lat=-25.12346;lon=28.65432;acc=7;alt=1345.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(GPS_PROVIDER, here)
        val menu = Robolectric.buildActivity(VTMainMenuActivity::class.java).setup().get()
        // The Title extra becomes the action bar title, as the first test asserts.
        val intent = Intent(menu, screen).putExtra("Title", "Lakeside Estates Main (field1)")
            .putExtra("Description", "Capture").putExtra("Image", R.drawable.write).putExtra("Arg", "")
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // Save is enabled only once the data has arrived, so it serves as the ready signal; if it
        // never enables, the wait fails after its 15 s timeout.
        waitUntil("data loaded") { activity.findViewById<View>(R.id.saveButton).isEnabled }
        return activity
    }

    /**
     * Each helper below idles the main looper after acting, so spinner callbacks and text watchers
     * run before the next assertion.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.type(id: Int, text: String) { findViewById<EditText>(id).setText(text); idle() }
    fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    fun Activity.pick(id: Int, position: Int) { findViewById<Spinner>(id).setSelection(position); idle() }
    /**
     * Unlike LoginTest's version, this one throws if the spinner has no adapter yet.
     */
    fun Activity.items(id: Int) = findViewById<Spinner>(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    /**
     * The !! throws when the toolbar menu has no item with that id.
     */
    fun Activity.menuItem(id: Int) = findViewById<Toolbar>(R.id.my_toolbar).menu.findItem(id)!!
    /**
     * Runs the toolbar menu's action for the item id, as tapping the item would.
     */
    fun Activity.chooseMenu(id: Int) { findViewById<Toolbar>(R.id.my_toolbar).menu.performIdentifierAction(id, 0); idle() }
    /**
     * Presses the positive button of the newest alert dialog, such as the save confirmation.
     */
    fun confirmDialog() { ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick(); idle() }
}

class MeterCaptureTest : CaptureScreenTest() {
    /**
     * Ids of the two toolbar items the tests toggle: 0 for all versus unread meters, 2 for water
     * versus electricity.
     */
    private val allOrUnread = 0
    private val waterOrElectricity = 2
    /**
     * The resource the meter image was created from, which tells the water and electricity
     * pictures apart.
     */
    private fun CaptureMeterActivity.imageRes() = shadowOf(findViewById<ImageView>(R.id.meterImage).drawable).createdFromResId

    @Test
    fun savesATypedReadingWithTheDeviceLocationAndUpdatesTheCounts() {
        val a = openCapture(CaptureMeterActivity::class.java)
        assertEquals("Lakeside Estates Main (field1)", a.supportActionBar!!.title)
        assertEquals(listOf("Hilltop", "Riverside"), a.items(R.id.villageSpinner))
        assertEquals(listOf("H01", "H02"), a.items(R.id.unitSpinner))
        assertEquals("UNIT METER\nOwner: K. White\nLocation: Hill Close 1\nDescription: Apartment\nWater Meter: W-H01\n" +
            "Last meter from: 610 to 700 -> Total: 90 Kl", a.text(R.id.viewStatus))
        // H01 already holds a reading of 745, so consumption shows 745 - 700 = 45 Kl; Hilltop has
        // 1 of its 2 meters read, and 2 of 6 are read in all.
        assertEquals(listOf("from: 700", "745", "45 Kl", "2025-01-04 11:05:00", "(1/2 read)", " Showing all meters - (2 of 6) read"),
            listOf(R.id.previousReadingView, R.id.currentReadingText, R.id.currentClicksView, R.id.readingDateText,
                R.id.villageCountViewText, R.id.countStatusView).map { a.text(it) })

        a.pick(R.id.villageSpinner, 1)
        // Riverside lists its units followed by the village meter, which is named after the
        // village.
        assertEquals(listOf("R01", "R02", "R03", "Riverside"), a.items(R.id.unitSpinner))
        a.pick(R.id.unitSpinner, 1)
        assertEquals("from: 905", a.text(R.id.previousReadingView))
        // Next and Prev move the unit selection by one step: from R02 (from 905) to R03 (from 342)
        // and back.
        a.click(R.id.nextButton)
        assertEquals("from: 342", a.text(R.id.previousReadingView))
        a.click(R.id.prevButton)
        assertEquals("from: 905", a.text(R.id.previousReadingView))

        a.chooseMenu(waterOrElectricity)
        // Switching to electricity drops the Riverside village meter and shows R01's electricity
        // meter: 5310 previous and 5400 typed give 90 KWh.
        assertEquals(listOf("R01", "R02", "R03"), a.items(R.id.unitSpinner))
        assertEquals("from: 5310", a.text(R.id.previousReadingView))
        assertEquals("(1/3 read)", a.text(R.id.villageCountViewText))
        a.type(R.id.currentReadingText, "5400")
        assertEquals("90 KWh", a.text(R.id.currentClicksView))

        a.click(R.id.saveButton)
        // Save first asks for confirmation, naming the meter type and the unit, before anything is
        // sent.
        assertEquals("Add a new Electricity meter reading for R01", latestDialogMessage())
        confirmDialog()
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "Reading successfully saved." }
        val meter = server.data.Meters.first { it.MeterNo == "E-R01" }
        assertEquals(5400, meter.CurrentReading)
        assertEquals("lat=-25.12346;lon=28.65432;acc=7;alt=1345", meter.CurrentReadingGcsLoc)
        assertEquals("field1", meter.CurrentReadingBy)
        // After the save, the village count goes from 1/3 to 2/3, and the overall line counts
        // electricity meters: 2 of 5.
        assertEquals("(2/3 read)", a.text(R.id.villageCountViewText))
        assertEquals(" Showing all meters - (2 of 5) read", a.text(R.id.countStatusView))
    }

    @Test
    fun menuFiltersPickUnreadMetersAndTheMeterType() {
        val a = openCapture(CaptureMeterActivity::class.java)
        a.chooseMenu(allOrUnread)
        // Under the unread filter, H01 is dropped as already read, and the menu title flips to
        // offer the opposite view.
        assertEquals(listOf("H02"), a.items(R.id.unitSpinner))
        assertEquals("Show all meters", a.menuItem(allOrUnread).title)
        assertEquals(" Showing unread meters - (2 of 6) read", a.text(R.id.countStatusView))
        a.pick(R.id.villageSpinner, 1)
        assertEquals(listOf("R02", "R03", "Riverside"), a.items(R.id.unitSpinner))

        a.chooseMenu(waterOrElectricity)
        // Read status belongs to each meter: R01's water meter is read but its electricity meter
        // is not, while R02's electricity meter is read.
        assertEquals(listOf("R01", "R03"), a.items(R.id.unitSpinner))
        assertEquals("Show water", a.menuItem(waterOrElectricity).title)
        assertEquals(R.drawable.electricity, a.imageRes())
        assertEquals("UNIT METER\nOwner: J. Smith\nLocation: River Road 1\nDescription: Two-bedroom house\n" +
            "Electricity Meter: E-R01\nLast meter from: 5020 to 5310 -> Total: 290 KWh", a.text(R.id.viewStatus))

        a.chooseMenu(allOrUnread)
        // Turning each filter off again restores the full lists: first all electricity units, then
        // all water units with the village meter.
        assertEquals(listOf("R01", "R02", "R03"), a.items(R.id.unitSpinner))
        assertEquals("Show unread meters", a.menuItem(allOrUnread).title)
        a.chooseMenu(waterOrElectricity)
        assertEquals(listOf("R01", "R02", "R03", "Riverside"), a.items(R.id.unitSpinner))
        assertEquals("Show electricity", a.menuItem(waterOrElectricity).title)
        assertEquals(R.drawable.water, a.imageRes())
    }

    @Test
    fun withEveryMeterOfTheVillageReadNothingIsLeftToSave() {
        // Setting H02's water reading leaves both Hilltop meters read, so the unread filter
        // empties the list and Save turns disabled.
        server.data.Meters.first { it.MeterNo == "W-H02" }.CurrentReading = 1700
        val a = openCapture(CaptureMeterActivity::class.java)
        a.chooseMenu(allOrUnread)
        assertEquals(emptyList<String>(), a.items(R.id.unitSpinner))
        assertFalse(a.findViewById<View>(R.id.saveButton).isEnabled)
    }

    @Test
    fun consumptionIsTheTypedReadingLessThePreviousOne() {
        // With H02 having no previous reading, consumption counts from zero: 30 typed gives 30 Kl,
        // and the previous line shows only "from: ".
        server.data.Meters.first { it.MeterNo == "W-H02" }.PreviousReading = null
        val a = openCapture(CaptureMeterActivity::class.java)
        a.type(R.id.currentReadingText, "702")
        assertEquals("2 Kl", a.text(R.id.currentClicksView))
        // Blank input clears the consumption instead of computing it.
        a.type(R.id.currentReadingText, " ")
        assertEquals("", a.text(R.id.currentClicksView))
        a.click(R.id.nextButton)
        assertEquals(listOf("from: ", ""), listOf(a.text(R.id.previousReadingView), a.text(R.id.currentClicksView)))
        a.type(R.id.currentReadingText, "30")
        assertEquals("30 Kl", a.text(R.id.currentClicksView))
    }

    @Test
    fun previousAndNextStopAtTheFirstAndLastMeter() {
        val a = openCapture(CaptureMeterActivity::class.java)
        a.pick(R.id.villageSpinner, 1)
        a.pick(R.id.unitSpinner, 1)
        // Two Prev clicks from R02 stop at R01 without wrapping; after one Next back to R02, three
        // Next clicks stop at the village meter, the last entry.
        repeat(2) { a.click(R.id.prevButton) }
        assertEquals("R01", a.findViewById<Spinner>(R.id.unitSpinner).selectedItem)
        assertEquals("from: 1350", a.text(R.id.previousReadingView))
        a.click(R.id.nextButton)
        assertEquals("from: 905", a.text(R.id.previousReadingView))
        repeat(3) { a.click(R.id.nextButton) }
        assertEquals("Riverside", a.findViewById<Spinner>(R.id.unitSpinner).selectedItem)
        assertEquals("VILLAGE METER\nVillage: Riverside Village\nWater Meter: W-RIV\n" +
            "Last meter from: 45000 to 46200 -> Total: 1200 Kl", a.text(R.id.viewStatus))
        assertEquals("from: 46200", a.text(R.id.previousReadingView))
    }

    @Test
    fun saveIsRefusedWithoutLocationAndShowsTheServerError() {
        val a = openCapture(CaptureMeterActivity::class.java)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(NETWORK_PROVIDER, false)
        a.click(R.id.nextButton)
        a.type(R.id.currentReadingText, "1700")
        // With both providers off, the save is refused on the device and no confirmation dialog
        // appears.
        a.click(R.id.saveButton)
        assertEquals("Location must be enabled", latestDialogMessage())

        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true)
        // With GPS back on the save goes ahead, but H02 is gone on the server, so the error text
        // comes from the server.
        server.data.Meters.removeIf { it.MeterNo == "W-H02" }
        a.click(R.id.saveButton)
        confirmDialog()
        waitUntil("save error") { latestDialogMessage() == "Server error: Meter W-H02 not found" }
        // The failed save leaves the village count at 1/2 and stores 1700 on no meter.
        assertEquals("(1/2 read)", a.text(R.id.villageCountViewText))
        assertNull(server.data.Meters.firstOrNull { it.CurrentReading == 1700 })
    }
}
