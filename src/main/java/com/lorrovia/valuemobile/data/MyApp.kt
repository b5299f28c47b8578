package com.lorrovia.valuemobile.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.edit
import com.google.gson.Gson
import java.io.File

class MyApp : Application() {

    companion object {
        lateinit var instance: MyApp
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so other code can reach this object through instance as soon as startup
        // begins.
        instance = this

        // check for init data
        val iniFile = File(applicationContext.getExternalFilesDir(null), "myVMApp.ini")

        if (iniFile.exists()) {
            val initData = iniFile.readLines()
            for (line in initData) {
                // Lines that are blank, lack "=", or have a value containing "=" do not split into
                // exactly two parts and are ignored.
                val vals = line.split("=")
                if (!(vals.size == 2)) {
                    // ignore bad data
                } else {
                    // Keys match in any case; values are used untrimmed, but a port is trimmed and
                    // one that isn't a number is ignored like bad data.
                    if (vals[0].equals("vmUseHouston", ignoreCase = true)) {
                        // "1" or "true" in any case gives true; any other value gives false.
                        vmUseHouston = vals[1].matches("1|true".toRegex(RegexOption.IGNORE_CASE))
                    }
                    if (vals[0].equals("vmHoustonPort", ignoreCase = true)) {
                        vals[1].trim().toIntOrNull()?.let { vmHoustonPort = it }
                    }
                    if (vals[0].equals("vmHostName", ignoreCase = true)) {
                        vmHostName = vals[1]
                    }
                    if (vals[0].equals("vmHostPort", ignoreCase = true)) {
                        vals[1].trim().toIntOrNull()?.let { vmHostPort = it }
                    }
                }
            }

            // Deleted after reading so the settings apply once and then persist only in
            // preferences.
            iniFile.delete()
        }

    }

    /**
     * Lazy because the context needed for preferences is attached only after construction.
     */
    val sharedPref: SharedPreferences by lazy {
        applicationContext.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
    }

    private val USERSESSION = "UserSession"
    private val CACHEDPWD = "CACHEDPWD"
    private val PREF_NAME = "ValueMobilePreferences"
    private val VMHOSTNAME = "VMHOSTNAME"
    private val VMHOSTPORT = "VMHOSTPORT"
    private val VMUSEHOUSTON = "VMUSEHOUSTON"
    private val VMHOUSTONPORT = "VMHOUSTONPORT"

    private val gson = Gson()

    // The password is held in memory only: it is never written to the preferences, and one an
    // earlier version wrote there is removed.
    var cachedPwd: String? = null
        set(value) {
            field = value
            sharedPref.edit {
                remove(CACHEDPWD)
            }
        }

    /**
     * Each preference getter returns its built-in default while the key has never been written.
     */
    var vmUseHouston: Boolean
        get()  {
            return if (sharedPref.contains(VMUSEHOUSTON)) {
                sharedPref.getBoolean(VMUSEHOUSTON, true)
            } else {
                true
            }
        }
        set(value) {
            sharedPref.edit {
                putBoolean(VMUSEHOUSTON, value)
            }
        }

    var vmHoustonPort: Int
        get()  {
            return if (sharedPref.contains(VMHOUSTONPORT)) {
                sharedPref.getInt(VMHOUSTONPORT, 5200)
            } else {
                5200
            }
        }
        set(value) {
            sharedPref.edit {
                putInt(VMHOUSTONPORT, value)
            }
        }

    var vmHostName: String
        get()  {
            return if (sharedPref.contains(VMHOSTNAME)) {
                // A null stored string becomes "".
                sharedPref.getString(VMHOSTNAME, "server.example") ?: ""
            } else {
                "server.example"
            }
        }
        set(value) {
            sharedPref.edit {
                putString(VMHOSTNAME, value)
            }
        }

    var vmHostPort: Int
        get()  {
            return if (sharedPref.contains(VMHOSTPORT)) {
                sharedPref.getInt(VMHOSTPORT, 37109)
            } else {
                37109
            }
        }
        set(value) {
            sharedPref.edit {
                putInt(VMHOSTPORT, value)
            }
        }

    var userSession: UserSession?
        get()  {
            return gettheUserSession()
        }
        set(value) {
            saveUserSession(value)
        }



    /**
     * Logged in only when a stored session exists and has a non-null SessionID.
     */
    fun isLoggedIn() : Boolean {
        val user = this.userSession
        return user?.SessionID != null
    }

    fun getUserName() : String {
        val user = this.userSession
        // Throws when no session is stored.
        return user!!.UserName
    }

    fun getCompanyName() : String? {
        val user = this.userSession
        return user?.CompanyName
    }

    fun getBranchName() : String {
        val user = this.userSession
        return user?.BranchName ?: ""
    }

    private fun gettheUserSession(): UserSession? {
        return try {
            if (sharedPref.contains(USERSESSION)) {
                val userdata = sharedPref.getString(USERSESSION, null)
                gson.fromJson(userdata, UserSession::class.java)
            } else {
                null
            }

        } catch (e: Exception) {
            // Unparseable stored JSON shows an error and is treated as no session.
            showAppError("Session Error", e.message)
            null
        }
    }

    private fun saveUserSession(login: UserSession?) {

        try {
            sharedPref.edit {
                // Gson writes a null session as "null", which reads back as null. The password is
                // left out: requests take it from cachedPwd.
                putString(USERSESSION, gson.toJson(login?.copy(Pwd = "")))
            }
        } catch (e: Exception) {
            showAppError("Session Error", e.message)
        }

    }

    fun isLocationEnabled(): Boolean {
        return try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // True if either the GPS or the network provider is enabled.
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            showAppError("Location Error", e.message)
            false
        }
    }

    // The Application has no window for a dialog, so its errors are shown as a toast, posted to
    // the main thread because the callers may run on any thread.
    private fun showAppError(Title: String, Msg: String?) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(this, "$Title: $Msg", Toast.LENGTH_LONG).show() }
    }

}
