/*
 * Drives the map screen that Settings' "Location test" button opens, feeding it simulated GPS
 * fixes and comparing the map's markers and camera target with the expected pair. SettingsButtons
 * walks from the main menu through Settings to the button and returns a controller that is not yet
 * created, so each test chooses the lifecycle steps. One test follows updates through moves, a
 * pause and resume, and destruction. The other walks the permission flow: a denial, the rationale
 * dialog on return, a second request, and finally a grant.
 */
package com.lorrovia.valuetilitiesmobile

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.lorrovia.valuemobile.data.MY_PERMISSIONS_REQUEST_LOCATION
import com.lorrovia.valuemobile.ui.MapsActivity
import com.lorrovia.valuemobile.ui.SettingsActivity
import com.lorrovia.valuetilitiesmobile.ui.VTMainMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

object SettingsButtons {
    /** Main menu -> Settings (its menu item) -> the button showing [text]: the activity it starts, not yet created. */
    fun <T : Activity> open(cls: Class<T>, text: String): ActivityController<T> {
        val menu = Robolectric.buildActivity(VTMainMenuActivity::class.java).setup().get()
        shadowOf(menu).clickMenuItem(R.id.action_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        // findViewsWithText matches any view whose text contains the label, ignoring case, so
        // single() fails if another view's text also contains it.
        ArrayList<View>().also { settings.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        val intent = shadowOf(settings).nextStartedActivity
        // Fails with the class name if the button starts some other screen, before a controller of
        // the wrong type is built.
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent)
    }
}

class LocationTestTest : AppTest() {
    private val gps by lazy { shadowOf(app.getSystemService(LocationManager::class.java)) }

    private fun moveTo(lat: Double, lng: Double) {
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Idling the main looper delivers the fix to the registered callbacks before the caller
        // inspects the map.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MapsActivity.map(): GoogleMap {
        var map: GoogleMap? = null
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        return map!!
    }

    /**
     * Reduces the map to (title, position) pairs for its markers plus the camera target, so one
     * assertEquals covers all of them.
     */
    private fun GoogleMap.shown() = markers.map { it.title to it.position } to cameraPosition.target

    /**
     * Expected map: the fixed Johannesburg marker first, then "Me" at the fix, with the camera
     * centred on the fix.
     */
    private fun onMap(me: LatLng) =
        listOf("Marker in Johannesburg" to LatLng(-26.195246, 28.034088), "Me" to me) to me

    @Test
    fun locationUpdatesPutMarkersOnMapAndCameraOnDevice() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val maps = SettingsButtons.open(MapsActivity::class.java, "Location test").setup()
        val map = maps.get().map()
        moveTo(-33.9249, 18.4241)
        assertEquals(onMap(LatLng(-33.9249, 18.4241)), map.shown())
        // A later update replaces the pair instead of adding another (>= 1 s and 170 m on).
        SystemClock.sleep(1100)
        moveTo(-33.9349, 18.4341)
        assertEquals(onMap(LatLng(-33.9349, 18.4341)), map.shown())
        // Paused and resumed (e.g. under a translucent screen): updates still reach the map.
        maps.pause().resume()
        SystemClock.sleep(1100)
        moveTo(-25.7479, 28.2293)
        assertEquals(onMap(LatLng(-25.7479, 28.2293)), map.shown())
        // Closed: no more updates.
        maps.pause().stop().destroy()
        // No GPS requests remain, so destroying the screen removed every location request it had
        // registered.
        assertEquals(0, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun withoutPermissionAsksAndStartsOnlyOnceGranted() {
        val controller = SettingsButtons.open(MapsActivity::class.java, "Location test").setup()
        val maps = controller.get()
        // No permission was granted in this test, so the screen must have requested fine location
        // with the shared request code.
        val asked = shadowOf(maps).lastRequestedPermission
        assertEquals(MY_PERMISSIONS_REQUEST_LOCATION, asked.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        val map = maps.map()
        // The result is delivered by hand; a denial must keep updates off, so a later fix adds no
        // markers at all, not even the Johannesburg one.
        maps.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        moveTo(-33.9249, 18.4241)
        assertEquals(emptyList<Any>(), map.markers)
        // Back after a denial: Android has the app explain first, and OK asks again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        // Restarting the screen reruns its permission check; with the rationale flag set, it shows
        // the explanation dialog instead of asking again.
        controller.stop().start()
        val why = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("You need the location permission for some things to work",
            why.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The same request object proves that no new request was made while the dialog is up.
        assertSame(asked, shadowOf(maps).lastRequestedPermission)
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = shadowOf(maps).lastRequestedPermission
        // A new request object after pressing OK shows that the dialog's button asked again.
        assertNotSame(asked, again)
        assertEquals(MY_PERMISSIONS_REQUEST_LOCATION, again.requestCode)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The permission is granted in the package manager before the result is delivered; the map
        // fetched earlier then shows the new fix.
        maps.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        SystemClock.sleep(1100)
        moveTo(-33.9349, 18.4341)
        assertEquals(onMap(LatLng(-33.9349, 18.4341)), map.shown())
    }
}
