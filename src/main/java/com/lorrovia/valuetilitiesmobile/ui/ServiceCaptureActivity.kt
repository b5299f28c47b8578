/*
 * An Android screen that records one service use for an estate unit. On creation it wires three
 * spinners and starts a load that fetches villages, units and services from ValueTilitiesService
 * and caches them in the three list fields. Choosing a village rebuilds the unit spinner from the
 * cached units, and choosing a unit writes that unit's details into the status text. The options
 * menu reloads the data or lists the selected unit's past service uses. Saving asks for
 * confirmation, then requests the last known location, and once that succeeds posts one ServiceUse
 * built from the current spinner selections and comment.
 */
package com.lorrovia.valuetilitiesmobile.ui

import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import com.lorrovia.valuemobile.data.showConfirmationDialog
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valuetilitiesmobile.R
import com.lorrovia.valuetilitiesmobile.data.EstateUnit
import com.lorrovia.valuetilitiesmobile.data.Meter
import com.lorrovia.valuetilitiesmobile.data.Service
import com.lorrovia.valuetilitiesmobile.data.ServiceUse
import com.lorrovia.valuetilitiesmobile.data.ValueTilitiesService
import com.lorrovia.valuetilitiesmobile.data.Village
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class ServiceCaptureActivity : AppCompatActivity() {

    private var captureMeter: Meter? = null
    /**
     * Replaced as a whole by each doLoadData run and empty until the first load finishes, so the
     * spinner handlers and the save path see whatever the latest successful load returned.
     */
    private var villageList: List<Village> = listOf()
    private var unitList: List<EstateUnit> = listOf()
    private var serviceList: List<Service> = listOf()

    /**
     * The ordinal of viewServicesToday, which is 0, is the id of the menu item added in
     * onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private enum class MenuOptionList {
        viewServicesToday
    }

    /**
     * Assigned only in onCreateOptionsMenu, so reading it before the menu is created throws an
     * uninitialized-property exception.
     */
    lateinit var viewServicesToday: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_service_capture)
            setSupportActionBar(findViewById(R.id.my_toolbar))
            // getIntExtra falls back to 0 when the starting intent carries no "Image" extra.
            supportActionBar?.setIcon(intent.getIntExtra("Image", 0));
            supportActionBar?.setTitle(intent.getStringExtra("Title"));
            supportActionBar?.setSubtitle(intent.getStringExtra("Description"));
            // The comment field and save button start disabled and are enabled only at the end of
            // a successful doLoadData.
            val commentText: EditText = findViewById<EditText>(R.id.commentText)
            commentText.isEnabled = false
            val saveButton: Button = findViewById<Button>(R.id.saveButton)
            saveButton.isEnabled = false
            val villageSpinner: AppCompatSpinner = findViewById<AppCompatSpinner>(R.id.villageSpinner)
            villageSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // selectedItem is null when the adapter is empty, so an empty village list
                    // never triggers a unit reload.
                    if (parent!!.selectedItem != null) {
                        // The displayed village text is the exact key that loadUnitList matches
                        // against each unit's Village.
                        this@ServiceCaptureActivity.loadUnitList(parent.selectedItem.toString())
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            val unitSpinner: AppCompatSpinner = findViewById<AppCompatSpinner>(R.id.unitSpinner)
            unitSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (parent!!.selectedItem != null) {
                        // Matching is by display name only; if two units share a UnitName, find
                        // returns the first in unitList.
                        val unit = unitList.find { it.UnitName == findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItem.toString() }
                        if (unit != null) {
                            val viewUnitStatus = findViewById<TextView>(R.id.viewStatus)
                            // For a unit with owner "Ann" and a blank location and description,
                            // the status reads "UNIT \nOwner: Ann\n".
                            viewUnitStatus.setText("UNIT \n")
                            // The ?: "" turns null into an empty string, so null and empty fields
                            // are both left out.
                            if ((unit.OwnerName ?: "") != "") viewUnitStatus.append("Owner: ${unit.OwnerName}\n")
                            if ((unit.UnitLocation ?: "") != "") viewUnitStatus.append("Location: ${unit.UnitLocation}\n")
                            if ((unit.UnitDescr ?: "") != "") viewUnitStatus.append("Description: ${unit.UnitDescr}\n")
                        } else {
                            // A name with no matching unit clears the status instead of leaving
                            // the previous unit's details.
                            findViewById<TextView>(R.id.viewStatus).setText("")
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            val serviceSpinner: AppCompatSpinner = findViewById<AppCompatSpinner>(R.id.serviceSpinner)
            // Nothing happens on selection; the chosen service is read from this spinner only when
            // saving.
            serviceSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {}

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            // Keeps the soft keyboard hidden when the screen opens, even though the comment field
            // could take focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            // doLoadData only launches a coroutine and returns at once, so load errors are
            // reported inside it rather than by the catch below.
            doLoadData()
        } catch (exception: Exception) {
            showErrorDialog(this, "Create Error", exception.message)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_load, menu)
        // Added after inflation with order 100, alongside the inflated menu's action_load item
        // handled below.
        viewServicesToday = menu.add(Menu.NONE, MenuOptionList.viewServicesToday.ordinal, 100, R.string.ViewServicesToday)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_load -> {
                doLoadData()
                return true
            }
            MenuOptionList.viewServicesToday.ordinal -> {
                doViewServices()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Filters the cached units by exact Village match, sorts them by UnitName and shows only the
     * names; for units (North, "B2"), (North, "A1"), (South, "C1") and village "North" the spinner
     * lists "A1", "B2".
     */
    fun loadUnitList(village: String) {
        val unitSpinner: AppCompatSpinner = findViewById<AppCompatSpinner>(R.id.unitSpinner)
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            unitList.filter { it.Village == village }.sortedBy { it.UnitName }.map { it.UnitName })
        unitSpinner.adapter = adapter
    }

    fun doLoadData() {
        // Runs on the main dispatcher so the view updates need no thread switch; the service calls
        // are made from inside this coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            val pb = CustomProgressBar()
            try {
                pb.show(this@ServiceCaptureActivity, "Loading data")
                // Inputs are disabled and the comment cleared first so nothing can be saved
                // against lists that are being replaced.
                findViewById<EditText>(R.id.commentText).isEnabled = false
                findViewById<Button>(R.id.saveButton).isEnabled = false
                findViewById<AppCompatSpinner>(R.id.villageSpinner).isEnabled = false
                findViewById<AppCompatSpinner>(R.id.unitSpinner).isEnabled = false
                findViewById<AppCompatSpinner>(R.id.serviceSpinner).isEnabled = false
                findViewById<EditText>(R.id.commentText).text.clear()
                val viewStatus = findViewById<TextView>(R.id.viewStatus)
                viewStatus.setText("Loading villages")
                villageList = ValueTilitiesService.getVillageList()
                findViewById<TextView>(R.id.viewStatus).append(" - ${villageList.size} loaded\n")
                findViewById<TextView>(R.id.viewStatus).append("Loading units")
                // Passes "%" rather than a village name; the units are filtered per village
                // locally in loadUnitList.
                unitList = ValueTilitiesService.getUnitList("%")
                findViewById<TextView>(R.id.viewStatus).append(" - ${unitList.size} loaded\n")
                findViewById<TextView>(R.id.viewStatus).append("Loading services")
                serviceList = ValueTilitiesService.getServiceList()
                findViewById<TextView>(R.id.viewStatus).append(" - ${serviceList.size} loaded\n")
                val villageSpinner = findViewById<AppCompatSpinner>(R.id.villageSpinner)
                val adapter = ArrayAdapter(this@ServiceCaptureActivity, android.R.layout.simple_spinner_item,
                    villageList.sortedBy { it.Village }.map { it.Village }.distinct())
                villageSpinner.adapter = adapter
                // With no villages the unit and service spinners are not refreshed, and
                // selectedItem would be null here.
                if (villageList.size > 0) {
                    val villageSpinner = findViewById<AppCompatSpinner>(R.id.villageSpinner)
                    // Fills the unit spinner for the village the spinner shows by default, the
                    // first name in sorted order.
                    this@ServiceCaptureActivity.loadUnitList(villageSpinner.selectedItem.toString())
                    val adapter = ArrayAdapter(this@ServiceCaptureActivity, android.R.layout.simple_spinner_item,
                        serviceList.sortedBy { it.ServiceName }.map { it.ServiceName }.distinct())
                    val serviceSpinner = findViewById<AppCompatSpinner>(R.id.serviceSpinner)
                    serviceSpinner.adapter = adapter
                }
                // The inputs are re-enabled only on this success path; after a failed load they
                // stay disabled until a reload succeeds.
                findViewById<TextView>(R.id.viewStatus).append("Loading complete.\n")
                findViewById<EditText>(R.id.commentText).isEnabled = true
                findViewById<Button>(R.id.saveButton).isEnabled = true
                findViewById<AppCompatSpinner>(R.id.villageSpinner).isEnabled = true
                findViewById<AppCompatSpinner>(R.id.unitSpinner).isEnabled = true
                findViewById<AppCompatSpinner>(R.id.serviceSpinner).isEnabled = true
            } catch (exception: Exception) {
                this@ServiceCaptureActivity?.let {
                    // The progress bar is closed before the error dialog is shown so the dialog is
                    // not left behind it.
                    pb.close()
                    showErrorDialog(it, "Load Error", exception.message)
                }
            } finally {
                pb.close()
            }
        }
    }

    /**
     * Requires both a village and a unit to be selected; otherwise it shows a toast and starts no
     * request.
     */
    fun doViewServices () {
        val villageSpinner = findViewById<AppCompatSpinner>(R.id.villageSpinner)
        val unitSpinner = findViewById<AppCompatSpinner>(R.id.unitSpinner)
        if (villageSpinner.selectedItem == null || unitSpinner.selectedItem == null) {
            val toast = Toast.makeText(this, "Select a village and unit", Toast.LENGTH_LONG)
            toast.show()
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            val pb = CustomProgressBar()
            try {
                pb.show(this@ServiceCaptureActivity, "Loading service usage for unit ${findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItem.toString()}")
                // The usage query is keyed by the unit name alone, not by village.
                val usageList = ValueTilitiesService.getServiceUseList((findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItem ?: "").toString())
                if (usageList.size > 0) {
                    findViewById<TextView>(R.id.viewStatus).setText("Village ${findViewById<AppCompatSpinner>(R.id.villageSpinner).selectedItem.toString()} Unit ${findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItem.toString()}")
                    // Each entry rebuilds the text from its current value plus a dashed separator,
                    // the date and the service name, adding the comment only when it is not blank;
                    // one entry with no comment yields "Village V Unit
                    // U\n---------------------\nDATE\nNAME".
                    for (serviceUse in usageList) findViewById<TextView>(R.id.viewStatus).setText("${findViewById<TextView>(R.id.viewStatus).text.toString()}\n---------------------\n${serviceUse.ServiceDate}\n${serviceUse.ServiceName}" + if (serviceUse.Comment.isNullOrBlank()) "" else "\n${serviceUse.Comment}")
                } else {
                    // Closes the progress bar before the "None found" dialog so the dialog is not
                    // hidden behind it.
                    pb.close()
                    showMsgDialog(this@ServiceCaptureActivity, "View Services", "None found")
                }
            } catch (exception: Exception) {
                this@ServiceCaptureActivity?.let {
                    pb.close()
                    showErrorDialog(it, "View Services", exception.message)
                }
            } finally {
                pb.close()
            }
        }
    }

    /**
     * The View parameter fits a layout onClick handler; the save runs only on confirmation, and
     * DoFail does nothing, so cancelling leaves the screen as it was.
     */
    fun doAddService(view: View) {
        showConfirmationDialog(this@ServiceCaptureActivity, "Add service",
            "Add a new service for ${findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItem ?: ""}",
            DoSuccess = { doAddServiceSave() },
            DoFail = { })
    }

    fun doAddServiceSave() {
        val activity = this@ServiceCaptureActivity
        val client = FusedLocationProviderClient(activity)
        try {
            val villageSpinner = findViewById<AppCompatSpinner>(R.id.villageSpinner)
            val unitSpinner = findViewById<AppCompatSpinner>(R.id.unitSpinner)
            // Repeats the selection check because the confirmation prompt can be confirmed with no
            // unit selected.
            if (villageSpinner.selectedItem == null || unitSpinner.selectedItem == null) {
                val toast = Toast.makeText(this, "Select a village and unit", Toast.LENGTH_LONG)
                toast.show()
                return
            }
            // lastLocation throws SecurityException when location permission is missing, which the
            // outer catch reports; the success callback can also receive a null location.
            client.lastLocation
                .addOnSuccessListener { currentLoc: Location? ->
                    try {
                        CoroutineScope(Dispatchers.Main).launch {
                            val pb = CustomProgressBar()
                            try {
                                pb.show(activity, "Saving service")
                                // LocalDateTime has no offset, so the ISO string is local time
                                // without a zone.
                                val captureDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME)
                                val village = findViewById<AppCompatSpinner>(R.id.villageSpinner).selectedItem.toString()
                                // If no cached unit or service matches the selected name, the
                                // lookup yields null and a null name is passed into ServiceUse.
                                val unit = unitList.find { it.UnitName == findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItem.toString() }
                                val service = serviceList.find { it.ServiceName == findViewById<AppCompatSpinner>(R.id.serviceSpinner).selectedItem.toString() }
                                // One service use of quantity 1 for the unit, dated at capture time.
                                ValueTilitiesService.serviceUseAdd(ServiceUse(
                                    unit?.UnitName,
                                    service?.ServiceName,
                                    findViewById<EditText>(R.id.commentText).text.toString(),
                                    1,
                                    captureDate
                                ))
                                // After a successful save the comment and status are cleared,
                                // while the spinners keep their selections for the next capture.
                                showMsgDialog(activity, "Save Service", "Saved successfully")
                                findViewById<EditText>(R.id.commentText).text.clear()
                                findViewById<TextView>(R.id.viewStatus).text = ""
                            } catch (exception: Exception) {
                                showErrorDialog(activity, "Save", exception.message ?: "")
                            } finally {
                                pb.close()
                            }
                        }
                    } catch (exception: SecurityException) {
                        showErrorDialog(activity, "Save Error", exception.message)
                    }
                }
                .addOnFailureListener { exception: Exception ->
                    showErrorDialog(this@ServiceCaptureActivity, "Location Error", exception.message)
                }
        } catch (exception: Exception) {
            showErrorDialog(activity, "Save Error", exception.message)
        }
    }

    fun doPreviousClick(view: View) {
        // Closes this activity and returns to the previous screen in the back stack.
        finish()
    }

}
