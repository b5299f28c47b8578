/*
 * Runs the login screen: the user types a name, and leaving that field fetches the companies the
 * user belongs to. Picking a company fills the branch spinner from the cached company list. The
 * login button sends user, password, company and branch to the service, then closes with
 * RESULT_OK. loadCompanies writes userCompanyList and loadBranchList reads it, so branches can
 * only be shown after a successful company fetch. Returning from the settings screen refreshes the
 * connection status text.
 */
package com.lorrovia.valuemobile.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.CompanyBranch
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.UserCompany
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.validate
import com.lorrovia.valuemobile.data.ValueMobileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    /**
     * Null until loadCompanies assigns it. loadBranchList dereferences it with !!, so a branch
     * load before any fetch throws and ends in its error dialog.
     */
    var userCompanyList: List<UserCompany>? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // SDK_INT is above GINGERBREAD on every newer device, so this branch runs there and allows
        // every thread operation, including the service calls made from the Dispatchers.Main
        // coroutines below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }

        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)

        // With no "Image" extra the icon id defaults to 0; missing "Title" or "Description" extras
        // give null.
        supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
        supportActionBar?.title = intent.getStringExtra("Title")
        supportActionBar?.subtitle = intent.getStringExtra("Description")


        findViewById<EditText>(R.id.userNameText).isEnabled = true
        findViewById<EditText>(R.id.passwordText).isEnabled = true
        // The company spinner stays disabled until loadCompanies has filled and enabled it.
        findViewById<Spinner>(R.id.companyNameSpinner).isEnabled = false

        setActivityLoginStatus()

        // Any edit to the user name drops the company list and switches the button back to the
        // "next" prompt, so doLoginClick fetches companies again. The lambda returns true, so no
        // text is rejected.
        findViewById<EditText>(R.id.userNameText).validate(
            {text ->   // Validator lambda
                findViewById<Spinner>(R.id.companyNameSpinner).adapter = null
                findViewById<Button>(R.id.loginButton).text =  getString(R.string.prompt_next)
                true
            },
            "")

        // Leaving the user name field is what triggers the company fetch.
        findViewById<EditText>(R.id.userNameText).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                loadCompanies(view)
            }
        }

        val spinnerCompanies = findViewById<Spinner>(R.id.companyNameSpinner)
        spinnerCompanies.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // An item was selected: show the branches of the selected company
                if (parent.selectedItem != null) {
                    loadBranchList(this@LoginActivity, parent.selectedItem.toString())
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
                // Another interface callback
            }
        }

    }
    /**
     * No menu items are inflated here. Returning true still lets the options menu be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            // Request code 0 is the one onActivityResult checks. The status is refreshed whatever
            // result the settings screen returns.
            startActivityForResult(Intent(this, SettingsActivity::class.java),0)
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            setActivityLoginStatus()
        }
    }
    /**
     * Shows the target server from MyApp settings, for example "Connect to: host:8080", and adds a
     * line when vmUseHouston is set.
     */
    private fun setActivityLoginStatus() {
        val vmHost:String = MyApp.instance.vmHostName
        val vmPort:Int = MyApp.instance.vmHostPort
        findViewById<TextView>(R.id.loginStatusView).text = "Connect to: " + vmHost + ":" + vmPort
        if (MyApp.instance.vmUseHouston) {
            findViewById<TextView>(R.id.loginStatusView).append( "\nUsing remote launcher")
        }
    }

    /**
     * One button does two jobs. With no company selected, for example after the list was cleared,
     * it fetches companies; otherwise it logs in.
     */
    fun doLoginClick(view: View) {
        if (findViewById<Spinner>(R.id.companyNameSpinner).selectedItem == null) {
            loadCompanies(view)
        } else {
            doLogin(view)
        }
    }

    /**
     * Uses the first company whose name matches. If none matches, the spinner gets an empty list
     * but is still enabled. Branch names are sorted descending, so "North", "East", "Central" show
     * in that order. The context is used only for the error dialog.
     */
    private fun loadBranchList( context : Context, compName : String) {
        try {
            val branches = userCompanyList!!.find { it.CompanyName == compName }?.BranchList ?: listOf<CompanyBranch>()
            val branchNames = branches.sortedByDescending { it.BranchName }.map { it.BranchName }
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, branchNames)
            findViewById<Spinner>(R.id.branchNameSpinner).adapter = adapter
            findViewById<Spinner>(R.id.branchNameSpinner).isEnabled = true
        } catch (e: Exception) {
            showErrorDialog(context, "Load branches", e.message)
        }
    }

    /**
     * The coroutine runs on the main thread and updates views directly. The progress dialog is
     * closed in both catch and finally, so on failure close runs twice.
     */
    private fun loadCompanies( view : View ) {
        // Start new Coroutine on main thread
        CoroutineScope(Dispatchers.Main).launch {
            val customProgressDialog = CustomProgressBar()
            try {
                customProgressDialog.show(
                    this@LoginActivity,
                    getString(R.string.loadingcompaniesprogressmsg)
                )

                val userName = findViewById<EditText>(R.id.userNameText).text.toString()
                userCompanyList = ValueMobileService.doFetchCompaniesPerUser(userName)
                // Shows the last error recorded by ClientConnection, which may be from an earlier
                // call.
                findViewById<TextView>(R.id.statusView).text = ClientConnection.lastConnectionError
                val adapter = ArrayAdapter(
                    this@LoginActivity,
                    android.R.layout.simple_spinner_item,
                    userCompanyList!!.sortedByDescending { it.DefaultCo }.map { it.CompanyName }
                )
                findViewById<Spinner>(R.id.companyNameSpinner).adapter = adapter
                findViewById<Spinner>(R.id.companyNameSpinner).isEnabled = true
                // The login button is enabled and relabelled only when the count is not one. Zero
                // or two companies change it; exactly one leaves the button as it was.
                if (findViewById<Spinner>(R.id.companyNameSpinner).count != 1) {
                    findViewById<Button>(R.id.loginButton).isEnabled = true
                    findViewById<Button>(R.id.loginButton).text = getString(R.string.login)
                }
            } catch (e: Exception) {
                customProgressDialog.close()
                showErrorDialog(view.context, "Load companies", e.message)
                findViewById<TextView>(R.id.statusView).text = "Failed to fetch user companies: " + e.message
            } finally {
                customProgressDialog.close()
            }
        }
    }

    /**
     * Missing spinner selections are sent as empty strings. Any exception from the service call
     * skips setResult and finish, and its message appears in the dialog and status line.
     */
    private fun doLogin( view : View ) {
        CoroutineScope(Dispatchers.Main).launch {
            val customProgressDialog = CustomProgressBar();
            try {
                customProgressDialog.show(
                    this@LoginActivity,
                    getString(R.string.loginprogressmsg)
                );

                val userName = findViewById<EditText>(R.id.userNameText).text.toString()
                val password = findViewById<EditText>(R.id.passwordText).text.toString()
                val companyName = findViewById<Spinner>(R.id.companyNameSpinner).selectedItem?.toString() ?: ""
                val branchName = findViewById<Spinner>(R.id.branchNameSpinner).selectedItem?.toString() ?: ""

                ValueMobileService.doLogin(userName, password, companyName , branchName )

                findViewById<TextView>(R.id.statusView).text = getString(R.string.loginprogressmsg)

                setResult(RESULT_OK)
                // finish does not stop this coroutine, so the status line is still cleared
                // afterwards.
                finish()
                findViewById<TextView>(R.id.statusView).text = ""
            } catch (e: Exception) {
                customProgressDialog.close()
                showErrorDialog(view.context, getString(R.string.login), e.message)
                findViewById<TextView>(R.id.statusView).text = getString(R.string.login) + " error: " + e.message
            } finally {
                customProgressDialog.close()
            }
        }
    }

}
