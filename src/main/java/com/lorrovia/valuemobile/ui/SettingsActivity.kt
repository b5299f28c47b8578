/*
 * Shows the stored connection settings for editing and writes them back to the shared
 * `MyApp.instance` on save. `onCreate` copies the stored host name, port, toggle state and
 * launcher port into the fields. It also fills the action bar from the launching intent's extras.
 * `doSaveClick` checks both port fields before storing anything, then sets `RESULT_OK` and
 * finishes. The remaining click handlers start an update check or open the scan and location test
 * screens.
 */
package com.lorrovia.valuemobile.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.checkForUpdate
import com.lorrovia.valuemobile.data.showErrorDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Get a reference of the stored values
        val hostName = MyApp.instance.vmHostName
        val portNumber = MyApp.instance.vmHostPort
        val vmHoustonEnabled = MyApp.instance.vmUseHouston
        val houstonPort = MyApp.instance.vmHoustonPort

        // Update the UI elements
        findViewById<EditText>(R.id.hostNameEdit).setText(hostName)
        // Ports are stored as numbers and turned into text here, so a field is never blank on
        // opening.
        findViewById<EditText>(R.id.portNumberEdit).setText(portNumber.toString())
        findViewById<ToggleButton>(R.id.useLauncherButton).isChecked = vmHoustonEnabled
        findViewById<EditText>(R.id.launcherPortEdit).setText(houstonPort.toString())

        // Set up the action bar.
        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))
        // With no "Image" extra the icon id is 0; with no "Title" or "Description" extra those
        // values are null.
        supportActionBar?.setIcon(this.intent.getIntExtra("Image", 0))
        supportActionBar?.title = this.intent.getStringExtra("Title")
        supportActionBar?.subtitle = this.intent.getStringExtra("Description")

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
    }

    fun doCheckForUpdate(view: View) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Missing "versionName" or "appName" extras become empty strings. The coroutine
                // runs on the main dispatcher, and any exception from the check is shown in an
                // error dialog.
                checkForUpdate(view.context,
                        intent.getStringExtra("versionName") ?: "",
                        intent.getStringExtra("appName") ?: "", true)
            } catch (e: Exception) {
                showErrorDialog(this@SettingsActivity,"Update check", e.message)
            }
        }
    }

    /**
     * Nothing is written unless both port fields pass the check, so a bad launcher port also
     * blocks saving the host name.
     */
    fun doSaveClick(view: View) {
        // A port that doesn't parse as an Int is refused before anything is saved.
        for (portEdit in listOf(R.id.portNumberEdit, R.id.launcherPortEdit))
            // The check is only Int parsing: "8080" passes, "80a" gives null and stops the save,
            // and an empty field is skipped.
            if (!findViewById<EditText>(portEdit).getText().isNullOrEmpty() && findViewById<EditText>(portEdit).getText().toString().toIntOrNull() == null)
                return showErrorDialog(this, "Settings", "Invalid port number")
        // An empty host name field keeps the stored host name.
        if (!findViewById<EditText>(R.id.hostNameEdit).getText().isNullOrEmpty())
            MyApp.instance.vmHostName = findViewById<EditText>(R.id.hostNameEdit).getText().toString()

        if (!findViewById<EditText>(R.id.portNumberEdit).getText().isNullOrEmpty())
            // An empty field keeps the stored port. Otherwise the text parses as an Int, as
            // checked above.
            MyApp.instance.vmHostPort = findViewById<EditText>(R.id.portNumberEdit).getText().toString().toInt()

        // The toggle has no empty state, so its value is always stored.
        MyApp.instance.vmUseHouston = findViewById<ToggleButton>(R.id.useLauncherButton).isChecked

        if (!findViewById<EditText>(R.id.launcherPortEdit).getText().isNullOrEmpty())
            // Same rule as the host port: an empty field keeps the stored launcher port.
            MyApp.instance.vmHoustonPort = findViewById<EditText>(R.id.launcherPortEdit).getText().toString().toInt()

        // `RESULT_OK` is set only on this path, after every valid value has been stored.
        setResult(Activity.RESULT_OK)
        finish()
    }
    fun doScanTestClick(view: View) {
        val switchActivityIntent = Intent(this, ScanTestActivity::class.java)
        startActivity(switchActivityIntent)
    }
    fun doLocationTestClick(view: View) {
        val switchActivityIntent = Intent(this, MapsActivity::class.java)
        startActivity(switchActivityIntent)
    }
}
