/*
 * Shows the app's start screen: a toolbar titled with the app label and version, login status
 * labels and, once the user is logged in, a list of two capture menu entries. Login, settings and
 * logout all end in setActivityLoginStatus, which rebuilds the screen from MyApp's login state.
 * Login and settings reach it through onActivityResult with request code 0, and logout reaches it
 * from the finally block of its coroutine. The adapter holds the same mutable list as the
 * activity, so the rows can be filled after the adapter is attached and then shown with
 * notifyDataSetChanged. Tapping a row checks for an update, then asks the service for permission
 * before starting the next screen.
 */
package com.lorrovia.valuetilitiesmobile.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.VMMenuItem
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.checkForUpdate
import com.lorrovia.valuemobile.data.ValueMobileService
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valuemobile.ui.LoginActivity
import com.lorrovia.valuemobile.ui.SettingsActivity
import com.lorrovia.valuetilitiesmobile.R
import com.lorrovia.valuetilitiesmobile.data.ValueTilitiesService
import com.lorrovia.valuetilitiesmobile.data.VTServiceMethods
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VTMainMenuActivity : AppCompatActivity() {
    private val clientConnInst = ClientConnection
    /**
     * Shared by reference with MenuListAdapter. loadMenuItems refills it in place, so the adapter
     * sees the new rows once notified.
     */
    val mMenuItems: MutableList<VMMenuItem> = mutableListOf()
    /**
     * Built once per activity instance and reattached to the RecyclerView on each logged-in
     * refresh.
     */
    private val linearLayoutManager = LinearLayoutManager(this)

    /**
     * Clears first because setActivityLoginStatus calls this on every refresh while logged in.
     * Without the clear, each return from login or settings would append another two rows.
     */
    private fun loadMenuItems() {
        mMenuItems.clear()
        mMenuItems.add(
            VMMenuItem(
                "Meters", "Capture readings", R.drawable.write, true,
                VTServiceMethods.JSONSaveMeterReading.name, VTServiceMethods.JSONSaveMeterReading.toString(),
                CaptureMeterActivity::class.java, getAppTitle())
        )
        mMenuItems.add(
            VMMenuItem(
                "Services", "Capture services", R.drawable.house, true,
                VTServiceMethods.JSONDoAddServiceUse.name, VTServiceMethods.JSONDoAddServiceUse.toString(),
                    ServiceCaptureActivity::class.java, getAppTitle())
        )
    }

    /**
     * Joins the label string with the installed package's versionName. For example, label
     * "Utilities" and version "3.1" give "Utilities (ver 3.1)". The result is used for the
     * toolbar, the login screen and each menu item.
     */
    fun getAppTitle() : String {
        val label = getString(R.string.vmapp_label)
        val context: Context = applicationContext
        val version = context.packageManager.getPackageInfo(packageName, 0).versionName

        return "$label (ver $version)"
    }

    /**
     * Any exception during setup, including one from super.onCreate or from location
     * configuration, is caught and shown in an error dialog titled "Start Menu".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_main_menu)
            setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))

            supportActionBar?.setIcon(R.drawable.ic_launcher_foreground)
            supportActionBar?.title = getAppTitle()
            supportActionBar?.subtitle = getString(R.string.vmapp_description)
            configLocationUpdates(this@VTMainMenuActivity, this)

            // Sets the app name on the shared ClientConnection object before the login status is
            // applied.
            clientConnInst.appName = getString(R.string.vmapp_name)

            setActivityLoginStatus()
        } catch (e: Exception) {
            showErrorDialog(this@VTMainMenuActivity, "Start Menu", e.message)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
            // Request code 0 makes onActivityResult re-apply the login status when the settings
            // screen closes, whatever its result.
            R.id.action_settings -> {
                val callSettingsActivity = Intent(this, SettingsActivity::class.java)
                // The settings screen's update check reads these two extras.
                callSettingsActivity.putExtra("versionName", packageManager.getPackageInfo(packageName, 0).versionName)
                callSettingsActivity.putExtra("appName", getString(R.string.vmapp_name))
                startActivityForResult(callSettingsActivity, 0)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Rewrites every status view for the current login state. Both branches set the same views, so
     * switching either way leaves no stale text. When logged out, the menu list is hidden but its
     * rows are kept.
     */
    private fun setActivityLoginStatus() {
        try {
            if (MyApp.instance.isLoggedIn()) {
                val rv = findViewById<RecyclerView>(R.id.menuRecyclerView)
                rv.visibility = View.VISIBLE
                rv.layoutManager = linearLayoutManager
                // A new adapter is made on each call, wrapping the same mMenuItems list.
                val adapter = MenuListAdapter(this, mMenuItems)
                rv.adapter = adapter

                val imageView = findViewById<ImageView>(R.id.activityimageView)
                imageView.setImageDrawable(this.let { ContextCompat.getDrawable(it, R.drawable.user) })
                val s = findViewById<TextView>(R.id.statusView)
                s.text = getString(R.string.loggedin)
                val t = findViewById<TextView>(R.id.mainMenuTitleView)
                t.text = getString(R.string.loggedin)

                val b = findViewById<Button>(R.id.logoutButton)
                b.text = getString(R.string.logout)

                val u = findViewById<TextView>(R.id.userNameView)
                u.text = getString(R.string.user) + ": " + MyApp.instance.getUserName()
                val c = findViewById<TextView>(R.id.companyNameView)
                c.text = getString(R.string.company) + ": " + MyApp.instance.getCompanyName()
                // Filled after the adapter is set; the notifyDataSetChanged call below makes the
                // list show the new rows.
                loadMenuItems()
            } else {
                val b = findViewById<Button>(R.id.logoutButton)
                b.text = getString(R.string.login)

                val s = findViewById<TextView>(R.id.statusView)
                s.text = ""
                val t = findViewById<TextView>(R.id.mainMenuTitleView)
                t.text = getString(R.string.loginmsg)

                val u = findViewById<TextView>(R.id.userNameView)
                u.text = ""
                val c = findViewById<TextView>(R.id.companyNameView)
                c.text = ""
                val rv = findViewById<RecyclerView>(R.id.menuRecyclerView)
                rv.visibility = View.INVISIBLE
                val imageView = findViewById<ImageView>(R.id.activityimageView)
                imageView.setImageDrawable(this.let { ContextCompat.getDrawable(it, R.drawable.atomlogo) })
            }
            // Runs for both branches. The ?. call does nothing when no adapter has ever been set,
            // as on a first start while logged out.
            val rv = findViewById<RecyclerView>(R.id.menuRecyclerView)
            rv.adapter?.notifyDataSetChanged()
        }
        catch (e: Exception) {
            showErrorDialog(this@VTMainMenuActivity, getString(R.string.login), e.message)
        }
    }

    /**
     * Request code 0 is shared by the login and settings screens. resultCode and data are ignored,
     * so any return refreshes the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0 -> setActivityLoginStatus()
        }
    }

    /**
     * Takes a View so it matches the signature Android requires of a layout onClick handler; the
     * view itself is not used. The current login state decides whether this logs in or out.
     */
    fun doLoginLogoutClick(view: View) {
        if (MyApp.instance.isLoggedIn())
            doLogoutClick(this)
        else
            doLoginClick()
    }

    /**
     * Starts the login screen with request code 0, so closing it triggers a status refresh in
     * onActivityResult.
     */
    private fun doLoginClick() {
        val s = findViewById<TextView>(R.id.statusView)
        s.text = ""

        val callLoginActivity = Intent(this, LoginActivity::class.java)
        callLoginActivity.putExtra("Title", getAppTitle())
        callLoginActivity.putExtra("Description", getString(R.string.loginmsg))
        callLoginActivity.putExtra("Image", R.drawable.user)

        startActivityForResult(callLoginActivity, 0)
    }

    /**
     * Disables the button for the whole logout call so it cannot be pressed twice. The coroutine
     * is launched on Dispatchers.Main, so it updates the views directly, and its finally block
     * re-enables the button and refreshes the screen on success or failure.
     */
    private fun doLogoutClick(context: AppCompatActivity) {
        val b = findViewById<Button>(R.id.logoutButton)
        b.isEnabled = false

        val s = findViewById<TextView>(R.id.statusView)
        s.text =  getString(R.string.logoutmsg)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                ValueMobileService.doLogout()
                s.text =  getString(R.string.logoutsuccessmsg)
            }
            catch (e: Exception){
                // On failure the dialog is shown and the status line keeps the error message. The
                // finally block still runs afterwards.
                showErrorDialog(context, getString(R.string.logout), e.message)
                s.text = "${getString(R.string.logoutfailedmsg)}: ${e.message}"
            }
            finally {
                b.isEnabled = true
                setActivityLoginStatus()
            }
        }
    }

    /**
     * Binds each VMMenuItem to a row with its name, description and image. The list is the
     * activity's mutable list, so getItemCount reads its current size on each call.
     */
    class MenuListAdapter(private val context: AppCompatActivity, private val menuItemList: List<VMMenuItem>) : RecyclerView.Adapter<MenuListAdapter.ViewHolder>() {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemName = itemView.findViewById<TextView>(R.id.itemName)
            val itemDescription = itemView.findViewById<TextView>(R.id.itemDescription)
            val itemImageView = itemView.findViewById<ImageView>(R.id.itemImageView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.recyclerview_item_row, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try {
                val rowItem = menuItemList[position]
                holder.itemName?.text = rowItem.ItemName
                holder.itemDescription?.text = rowItem.Description
                holder.itemImageView.setImageDrawable(context.let { ContextCompat.getDrawable(it, rowItem.Image) })
                // Each click launches a main-thread coroutine in GlobalScope, so the work is not
                // tied to the activity's lifecycle.
                holder.itemView.setOnClickListener {
                    GlobalScope.launch(Dispatchers.Main) {
                        val bar = CustomProgressBar()
                        try {
                            // When checkForUpdate returns true, the click stops here, before the
                            // progress bar is shown or permission is checked.
                            if (checkForUpdate(context, "2.2", context.getString(R.string.vmapp_name)))
                                return@launch

                            bar.show(context, "Checking item permission")

                            // Permission is checked with the service name and the row's callName.
                            // The progress bar is closed on each path after it is shown, including
                            // the catch block below.
                            if (ValueMobileService.getJSONSecurityCheck(context, ValueTilitiesService.getServiceName(), menuItemList[position].callName)) {
                                bar.close()

                                val intent = Intent(context, menuItemList[position].javaClass)
                                // The title passed on combines company, branch and user name from
                                // MyApp, unlike the menu's own title, which comes from
                                // getAppTitle.
                                intent.putExtra("Title", "${MyApp.instance.getCompanyName()} ${MyApp.instance.getBranchName()} (${MyApp.instance.getUserName()})")
                                intent.putExtra("Description", menuItemList[position].Description)
                                intent.putExtra("Image", menuItemList[position].Image)
                                intent.putExtra("Arg", menuItemList[position].Arg)
                                context.startActivity(intent)
                            } else {
                                bar.close()
                                showErrorDialog(context, "Menu Item Permission Error", "No permission for this menu item (${menuItemList[position].callName})")
                            }
                        }
                        catch (e: Exception) {
                            bar.close()
                            showErrorDialog(context, "Menu Item Select Error", e.message)
                        }
                    }
                }
            }
            catch (e: Exception) {
                // An error while binding a row is shown in a dialog instead of being passed on to
                // the RecyclerView.
                showErrorDialog(context, "Menu Item Error", e.message)
            }
        }

        override fun getItemCount() = menuItemList.size
    }
}
