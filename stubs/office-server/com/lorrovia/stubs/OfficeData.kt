// Stand-in for the office server (JSONSystemService / VTJSONEstateService and its launcher), for tests and the start command.
package com.lorrovia.stubs

import com.google.gson.Gson
import com.lorrovia.valuemobile.data.CompanyBranch
import com.lorrovia.valuetilitiesmobile.data.EstateUnit
import com.lorrovia.valuetilitiesmobile.data.Meter
import com.lorrovia.valuetilitiesmobile.data.Service
import com.lorrovia.valuetilitiesmobile.data.ServiceUse
import com.lorrovia.valuetilitiesmobile.data.Village
import java.io.File

/**
 * The stand-in's data, loaded from office-data.json. Records are the app's own data classes (the
 * wire format), so they go to the app as they are. Changes stay in memory.
 */
class OfficeData(
    var Users: MutableList<User> = mutableListOf(),
    var Branches: MutableList<CompanyBranch> = mutableListOf(),
    var Villages: MutableList<Village> = mutableListOf(),
    var Units: MutableList<EstateUnit> = mutableListOf(),
    var Meters: MutableList<Meter> = mutableListOf(),
    var Services: MutableList<Service> = mutableListOf(),
    var ServiceUses: MutableList<ServiceUse> = mutableListOf(),
    var Apps: MutableList<App> = mutableListOf()
) {
    /** A user's company: the branch names the user may log in to. */
    class UserCompany(
        var CompanyName: String? = null,
        var DefaultCo: Boolean = false,
        var Branches: MutableList<String> = mutableListOf()
    )

    /** Rights: service name -> the method names the user may call. */
    class User(
        var UserName: String? = null,
        var Pwd: String? = null,
        var Companies: MutableList<UserCompany> = mutableListOf(),
        var Rights: MutableMap<String, MutableList<String>> = mutableMapOf()
    )

    /** ApkFile is a file name next to the data file. */
    class App(
        var AppName: String? = null,
        var Version: String? = null,
        var ApkFile: String? = null
    )

    companion object {
        fun load(file: File): OfficeData = Gson().fromJson(file.readText(), OfficeData::class.java)
    }
}
