// Stand-in for the office server (JSONSystemService / VTJSONEstateService and its launcher), for tests and the start command.
package com.lorrovia.stubs

import com.google.gson.Gson
import java.io.File

/**
 * The stand-in's data, loaded from office-data.json. Property names are the wire names of the
 * app's data classes, so records go to the app as they are. Changes stay in memory.
 */
class OfficeData(
    var Users: MutableList<User> = mutableListOf(),
    var Branches: MutableList<Branch> = mutableListOf(),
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

    class Branch(
        var CompanyName: String? = null,
        var BranchName: String? = null,
        var BranchDescription: String? = null,
        var Address1: String? = null,
        var Address2: String? = null,
        var Region: String? = null,
        var PostalCode: String? = null,
        var Country: String? = null,
        var Telephone: String? = null,
        var Fax: String? = null,
        var ContactName: String? = null
    )

    class Village(
        var Village: String? = null,
        var VillageDescr: String? = null
    )

    class EstateUnit(
        var UnitName: String? = null,
        var UnitDescr: String? = null,
        var UnitLocation: String? = null,
        var OwnerName: String? = null,
        var Village: String? = null
    )

    /** MeterType 0 water, 1 electricity; MeterGroup 0 unit meter, 1 village meter. */
    class Meter(
        var MeterNo: String? = null,
        var MeterType: Int? = null,
        var MeterGroup: Int? = null,
        var VillageOrUnit: String? = null,
        var Village: String? = null,
        var MeterLocation: String? = null,
        var LastInvFromReading: Int? = null,
        var LastInvToReading: Int? = null,
        var CurrentReading: Int? = null,
        var CurrentReadingDate: String? = null,
        var CurrentReadingGcsLoc: String? = null,
        var CurrentReadingBy: String? = null,
        var EstimatedReading: Boolean? = null,
        var PreviousReading: Int? = null
    )

    class Service(
        var ServiceName: String? = null,
        var Description: String? = null
    )

    class ServiceUse(
        var UnitName: String? = null,
        var ServiceName: String? = null,
        var Comment: String? = null,
        var Quantity: Int? = null,
        var ServiceDate: String? = null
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
