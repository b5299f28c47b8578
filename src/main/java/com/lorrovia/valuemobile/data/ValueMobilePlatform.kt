/*
 * Top-level Android helpers for this app. They attach text-change callbacks and validation to
 * EditText fields, show alert dialogs, round and format a location fix, and show or hide the soft
 * keyboard. They also drive fused location updates through one module-level request and callback,
 * so configLocationUpdates must run before startLocationUpdates or stopLocationUpdates. That
 * callback keeps g_myLocation current for other code to read. checkForUpdate is a suspending call
 * that asks the service for a newer version, downloads it and hands it to the system package
 * installer, and mLastClickTime rejects repeated calls that come too close together.
 */
package com.lorrovia.valuemobile.data

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

/**
 * Minimum gap in milliseconds between accepted checkForUpdate calls; a call 1500 ms after the last
 * accepted one returns false.
 */
private const val CLICK_TIME_INTERVAL:Long = 2000
/**
 * Timestamp of the last accepted checkForUpdate call; starting at 0 lets the first call through.
 */
private var mLastClickTime=0L
const val MY_PERMISSIONS_REQUEST_LOCATION=100
/**
 * Latest fix written by the location callback; stays null until a non-empty result arrives.
 */
var g_myLocation: Location?=null
/**
 * Both lateinit values are assigned only in configLocationUpdates; the default arguments of
 * start/stop read them and throw UninitializedPropertyAccessException if it has not run.
 */
private lateinit var locationCallback:LocationCallback
private lateinit var locationRequest:LocationRequest

/**
 * Wraps a full TextWatcher so callers supply only a lambda that receives the text after each
 * change; the other two callbacks do nothing.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Runs the validator on every later change and once right away, so the error indicator matches the
 * current text before the user edits; a null error clears it.
 */
fun EditText.validate(validator: (String) -> Boolean, message: String) {
    afterTextChanged {
        error = if (validator(it)) null else message
    }
    error = if (validator(text.toString())) null else message
}

/**
 * YES runs DoSuccess and NO runs DoFail; cancelling the dialog any other way runs neither.
 */
fun showConfirmationDialog(context: Context, Title:String, Msg: String, DoSuccess:()->Unit, DoFail:()->Unit)
{
    val builder = AlertDialog.Builder(context)
    builder.setTitle(Title)
    builder.setMessage(Msg)
    val onClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, which ->
        when(which)
        {
            DialogInterface.BUTTON_POSITIVE->DoSuccess()
            DialogInterface.BUTTON_NEGATIVE->DoFail()
        }
    }
    builder.setPositiveButton("YES", onClickListener)
    builder.setNegativeButton("NO", onClickListener)
    val dialog = builder.create()
    dialog.show()
}

fun showErrorDialog(context: Context, Title:String, Msg: String?)
{
    // lateinit because the listener captures dialog before create assigns it; the listener can
    // only fire after show, when it is set.
    lateinit var dialog: AlertDialog
    val builder = AlertDialog.Builder(context)
    builder.setIcon(R.drawable.error_foreground)
    builder.setTitle(Title)
    builder.setMessage(Msg)
    val onClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, which ->
        when(which)
        {
            DialogInterface.BUTTON_POSITIVE->dialog.dismiss()
        }
    }
    builder.setPositiveButton("Close", onClickListener)
    dialog = builder.create()
    dialog.show()
    // Looked up after show, when the dialog's content views exist; sets the message text to 12 sp.
    dialog.findViewById<TextView>(android.R.id.message).setTextSize(12.0f)
}

fun showMsgDialog(context: Context, Title:String, Msg: String?)
{
    lateinit var dialog: AlertDialog
    val builder = AlertDialog.Builder(context)
    builder.setIcon(R.drawable.information_foreground)
    builder.setTitle(Title)
    builder.setMessage(Msg)
    val onClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, which ->
        when(which)
        {
            DialogInterface.BUTTON_POSITIVE->dialog.dismiss()
        }
    }
    builder.setPositiveButton("Close", onClickListener)
    dialog = builder.create()
    dialog.show()
}

/**
 * Scales by 10^decimals, rounds with rint (ties go to even), then scales back; with 0 or negative
 * decimals temp stays 1, so 2.5.round(0) gives 2.0.
 */
fun Double.round(decimals: Int): Double {

    var temp:Double=1.0
    for(i in 0 until decimals)
        temp*=10.0

    return Math.rint(this * temp)/temp
}

/**
 * Gives text such as "lat=51.50735;lon=-0.12776;acc=12;alt=35"; accuracy and altitude are
 * truncated toward zero by toInt.
 */
fun createLocationString(it:Location):String
{
    return "lat="+ it.latitude.round(5)+
            ";lon=" +it.longitude.round(5)+
            ";acc=" +it.accuracy.toInt()+
            ";alt=" +it.altitude.toInt()
}

fun configLocationUpdates(context: Context,activity: Activity)
{
    // The result is ignored, so the request is built whether or not permission is granted yet.
    checkLocationPermission(context,activity)
    // Updates come every 2 s, or as often as every 1 s, but only after 170 m of movement, at
    // balanced power accuracy.
    locationRequest = LocationRequest()
    locationRequest.interval = 1000 * 2
    locationRequest.fastestInterval = 1000
    locationRequest.smallestDisplacement = 170f
    locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

    locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // lastLocation is stored only when the batch holds at least one fix.
            if (locationResult.locations.isNotEmpty()) {
                g_myLocation = locationResult.lastLocation
            }
        }
    }
}
/**
 * Callbacks run on the calling thread's looper.
 */
fun startLocationUpdates(
    fusedLocationClient: FusedLocationProviderClient, callback: LocationCallback = locationCallback) {

    fusedLocationClient.requestLocationUpdates(
        locationRequest,
        callback,
        Looper.myLooper()

    )
}
/**
 * Must get the same callback instance that was started, which the shared default gives.
 */
fun stopLocationUpdates(fusedLocationClient: FusedLocationProviderClient, callback: LocationCallback = locationCallback) {
    fusedLocationClient.removeLocationUpdates(callback)
}

/**
 * Returns true only when fine location is already granted. Otherwise it starts an asynchronous
 * request and returns false, and the outcome reaches the activity with request code 100. On the
 * rationale path the request waits until OK is tapped.
 */
fun checkLocationPermission(context : Context,activity: Activity):Boolean
{
    if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
    {
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.ACCESS_FINE_LOCATION))
        {
            //show alert
            androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("Location permission")
                .setMessage("You need the location permission for some things to work")
                .setPositiveButton("OK"){_, _ ->
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_LOCATION)
                }
                .create()
                .show()
        }
        else
        {
            //request perm
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                MY_PERMISSIONS_REQUEST_LOCATION)
        }
        return false
    }
    else
    {
        return true
    }

}

fun hideKeyboard(activity: Activity)
{
    val imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    val view = activity.getCurrentFocus()
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    val token = (view ?: View(activity)).getWindowToken()

    // A flags value of 0 hides with no extra conditions.
    imm.hideSoftInputFromWindow(token, 0)

}

fun showKeyboard(activity: Activity)
{
    val imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    val view = activity.getCurrentFocus()
    //If no view currently has focus, create a new one to pass instead
    imm.showSoftInput(view ?: View(activity),0)

}

/**
 * Returns false when debounced or when no update is found, and true once the installer activity is
 * started. Failures are wrapped and rethrown to the caller.
 */
suspend fun checkForUpdate(context: Context,versionName: String,appName: String,showUpdateStatusMsg: Boolean=false): Boolean
{
    //ignore repeated requests within the click interval
    if((System.currentTimeMillis() - mLastClickTime) < CLICK_TIME_INTERVAL)
        return false

    // Stamped before the network work, so a second call within 2 s of the first is rejected even
    // while the first is still running.
    mLastClickTime = System.currentTimeMillis()

    val progressBar=CustomProgressBar()
    try{
        try{
            //check for update to download new version
            progressBar.show(context,"Checking for update")
            val newVersion=ValueMobileService.doCheckForAppUpdate(appName,versionName)
            // An empty result closes the progress bar, shows the optional message and returns
            // false.
            if(newVersion=="")
            {
                progressBar.close()
                if(showUpdateStatusMsg)
                    showMsgDialog(context, "Update", "No update available")
                return  false
            }
            try{
                progressBar.show(context,"Downloading new version "+newVersion)
                val uri = ValueMobileService.getAppUpdateUri(context,appName)
                progressBar.close()
                //show native installer
                val installIntent = Intent(Intent.ACTION_VIEW)
                // The APK MIME type routes the intent to the package installer, and the read grant
                // lets that installer open the uri.
                installIntent.setDataAndType(uri,"application/vnd.android.package-archive")
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                installIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                // NEW_TASK is needed because the activity is started from the application context
                // rather than an activity.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val appContext=MyApp.instance.applicationContext
                appContext.startActivity(installIntent)
                return true
            }catch(e: Exception)
            {
                // The outer catch wraps this again, so a download failure reads "Update Check
                // Error Upgrade Error <message>".
                throw Exception("Upgrade Error "+e.message)
            }

        }catch(e: Exception)
        {
            throw Exception("Update Check Error "+e.message)
        }
    }finally{
        // Runs on every exit, including exceptions and the paths that already closed the bar.
        progressBar.close()
    }

}
