// Stand-in for the office server (JSONSystemService / VTJSONEstateService and its launcher), for tests and the start command.
package com.lorrovia.stubs

import com.google.gson.GsonBuilder
import com.lorrovia.valuemobile.data.UserCompany
import com.lorrovia.valuetilitiesmobile.data.Meter
import com.lorrovia.valuetilitiesmobile.data.ServiceUse
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Answers the app's JSON requests over HTTPS (POST /) and its launcher calls over plain HTTP
 * (POST /DSLaunch/launch?app=<name>), both on free localhost ports. Every answer is computed from
 * [data] (a fresh copy of the data file per instance) and the request; changes stay in memory.
 * The TLS key comes from the PKCS12 keystore named by the system property "test.keystore"
 * (password "changeit").
 */
class OfficeServer(private val dataFile: File = File("stubs/office-server/office-data.json")) {
    /** The loaded data; tests may read or change it while the server runs. */
    val data: OfficeData = OfficeData.load(dataFile)

    private class Session(val userName: String, val companyName: String?, val branchName: String?)
    private class Fail(message: String) : Exception(message)
    private class Call(val args: JsonObject, val session: Session?)

    private val sessions = mutableMapOf<String, Session>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var https: HttpsServer? = null
    private var launcher: HttpServer? = null

    val httpsPort: Int get() = https!!.address.port
    val launcherPort: Int get() = launcher!!.address.port

    fun start(): OfficeServer {
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        https = HttpsServer.create(address, 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext())
            createContext("/") { handleRequest(it) }
            start()
        }
        launcher = HttpServer.create(address, 0).apply {
            createContext("/DSLaunch/launch") { handleLaunch(it) }
            start()
        }
        return this
    }

    fun stop() {
        https?.stop(0)
        launcher?.stop(0)
    }

    /** TLS with the stand-in's key; tests use it for HTTPS servers of their own. */
    fun sslContext(): SSLContext {
        val path = System.getProperty("test.keystore") ?: throw IllegalStateException("system property test.keystore is not set")
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(path).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    }

    // ---------------------------------------------------------------- launcher ("Houston")

    private fun handleLaunch(exchange: HttpExchange) {
        val app = exchange.requestURI.rawQuery?.split("&")
            ?.map { it.split("=", limit = 2) }
            ?.firstOrNull { it[0] == "app" && it.size == 2 }
            ?.let { URLDecoder.decode(it[1], "UTF-8") }
        val text = synchronized(data) {
            when {
                exchange.requestMethod != "POST" -> "Houston Error: POST expected"
                app.isNullOrEmpty() -> "Houston Error: no app named"
                data.Apps.any { it.AppName == app } -> "Houston Success: $app started"
                else -> "Houston Error: unknown app $app"
            }
        }
        reply(exchange, "text/plain; charset=utf-8", text.toByteArray(Charsets.UTF_8))
    }

    // ---------------------------------------------------------------- JSON services

    private fun handleRequest(exchange: HttpExchange) {
        val answer = JsonObject()
        try {
            if (exchange.requestMethod != "POST") throw Fail("POST expected")
            val request = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
            val result = synchronized(data) { dispatch(request) }
            if (result is ByteArray) {
                reply(exchange, "application/vnd.android.package-archive", result)
                return
            }
            answer.addProperty("status", "ok")
            if (result != null) answer.add("result", gson.toJsonTree(result))
        } catch (e: Fail) {
            answer.addProperty("status", e.message)
        } catch (e: Exception) {
            answer.addProperty("status", "Bad request: " + (e.message ?: e.toString()))
        }
        reply(exchange, "application/json", gson.toJson(answer).toByteArray(Charsets.UTF_8))
    }

    private fun dispatch(request: JsonObject): Any? {
        val service = request.str("object")
        val method = request.str("method")
        val methods = when (service) {
            SYSTEM_SERVICE -> systemMethods
            ESTATE_SERVICE -> estateMethods
            else -> throw Fail("Unknown service $service")
        }
        val handler = methods[method] ?: throw Fail("Unknown method $service.$method")
        val session = if (service == SYSTEM_SERVICE && method in NO_SESSION_METHODS) null else session(request)
        return Call(request.get("args") as? JsonObject ?: JsonObject(), session).handler()
    }

    private fun session(request: JsonObject): Session {
        val session = request.get("session") as? JsonObject ?: throw Fail("Not logged in: please log in first")
        val id = session.str("SessionID") ?: throw Fail("Not logged in: please log in first")
        return sessions[id] ?: throw Fail("Session $id is not valid: please log in again")
    }

    private val systemMethods: Map<String, Call.() -> Any?> = mapOf(
        "DoLogin" to {
            val login = args.obj("LoginSession")
            val user = user(login.str("UserName"))
            if (login.str("Pwd") != user.Pwd) throw Fail("Wrong password for user ${user.UserName}")
            val companyName = login.str("CompanyName")
            val company = if (companyName.isNullOrEmpty()) user.Companies.firstOrNull { it.DefaultCo }
                else user.Companies.firstOrNull { it.CompanyName == companyName }
                    ?: throw Fail("Company $companyName is not open to user ${user.UserName}")
            val branchName = login.str("BranchName")
            if (!branchName.isNullOrEmpty() && company?.Branches?.contains(branchName) != true)
                throw Fail("Branch $branchName of ${company?.CompanyName} is not open to user ${user.UserName}")
            val id = UUID.randomUUID().toString()
            sessions[id] = Session(user.UserName!!, company?.CompanyName, branchName)
            id
        },
        "DoLogout" to {
            val id = (args.get("UserLogin") as? JsonObject)?.str("SessionID")
            sessions.remove(id) ?: throw Fail("Session $id is not valid")
            true
        },
        "CompaniesPerUser" to {
            user(args.str("UserName")).Companies.map { company ->
                UserCompany(company.CompanyName, company.DefaultCo,
                    data.Branches.filter { it.CompanyName == company.CompanyName && it.BranchName in company.Branches })
            }
        },
        "GetCompanyBranchList" to {
            val companyName = args.str("CompanyName") ?: "%"
            data.Branches.filter { matches(companyName, it.CompanyName) }
        },
        "CheckSecurity" to {
            val user = user(args.str("UserName"))
            user.Rights[args.str("ServiceName")]?.contains(args.str("MethodName")) == true
        },
        "GetDateSet" to {
            val today = LocalDate.now()
            val date = DateTimeFormatter.ISO_LOCAL_DATE
            mapOf(
                "PeriodType" to "Month",
                "CurrentPeriod" to today.monthValue.toString(),
                "CurrentYear" to today.year.toString(),
                "CurrentFullPeriod" to period(today),
                "PeriodStartDate" to today.withDayOfMonth(1).format(date),
                "PeriodEndDate" to today.withDayOfMonth(today.lengthOfMonth()).format(date),
                "YearStartDate" to today.withDayOfYear(1).format(date),
                "YearEndDate" to today.withDayOfYear(today.lengthOfYear()).format(date),
                "CurrentDateTime" to LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            )
        },
        "GETANDROIDCLIENTVERSION" to {
            app(args.str("AppName")).Version ?: ""
        },
        "GETANDROIDCLIENTAPPLICATION" to {
            val app = app(args.str("AppName"))
            val apk = File(dataFile.absoluteFile.parentFile, app.ApkFile ?: "")
            if (app.ApkFile.isNullOrEmpty() || !apk.isFile) throw Fail("No application file for ${app.AppName}")
            apk.readBytes()
        }
    )

    private val estateMethods: Map<String, Call.() -> Any?> = mapOf(
        "JSONGetVillageList" to {
            data.Villages
        },
        "JSONGetUnitList" to {
            val village = args.str("Village") ?: "%"
            data.Units.filter { matches(village, it.Village) }
        },
        "JSONGetMeter" to {
            val meterNo = args.str("MeterNo")
            val meterType = meterType(args.get("MeterType"))
            val raiseIfNotFound = args.get("RaiseIfNotFound")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
            meter(meterNo, meterType)
                ?: if (raiseIfNotFound) throw Fail("Meter $meterNo not found") else null
        },
        "JSONGetMeterList" to {
            val village = args.str("Village") ?: "%"
            val unitName = args.str("UnitName") ?: "%"
            data.Meters.filter { matches(village, it.Village) && matches(unitName, it.VillageOrUnit) }
        },
        "JSONGetServiceList" to {
            data.Services
        },
        "JSONGetServiceUseAddList" to {
            val unitName = args.str("UnitName") ?: "%"
            val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
            data.ServiceUses.filter { matches(unitName, it.UnitName) && (it.ServiceDate ?: "").startsWith(today) }
        },
        "JSONDoAddServiceUse" to {
            val use = gson.fromJson(args.obj("ServiceUseAdd"), ServiceUse::class.java)
            if (data.Units.none { it.UnitName == use.UnitName }) throw Fail("Unknown unit ${use.UnitName}")
            if (data.Services.none { it.ServiceName == use.ServiceName }) throw Fail("Unknown service ${use.ServiceName}")
            if (use.ServiceDate.isNullOrEmpty())
                use.ServiceDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
            data.ServiceUses.add(use)
            use
        },
        "JSONGetVTPeriod" to {
            period(LocalDate.now())
        },
        "JSONSaveMeterReading" to {
            val reading = args.obj("MeterReading")
            val meterNo = reading.str("MeterNo")
            val meter = meter(meterNo, meterType(reading.get("MeterType"))) ?: throw Fail("Meter $meterNo not found")
            meter.CurrentReading = reading.get("CurrentReading")?.takeUnless { it.isJsonNull }?.asInt
                ?: throw Fail("No reading given for meter $meterNo")
            meter.CurrentReadingDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
            meter.CurrentReadingBy = session!!.userName
            meter.CurrentReadingGcsLoc = reading.str("CurrentReadingGcsLoc")
            meter.EstimatedReading = false
            meter
        }
    )

    // ---------------------------------------------------------------- look-ups

    private fun user(userName: String?): OfficeData.User =
        data.Users.firstOrNull { it.UserName == userName } ?: throw Fail("Unknown user $userName")

    private fun app(appName: String?): OfficeData.App =
        data.Apps.firstOrNull { it.AppName == appName } ?: throw Fail("Unknown application $appName")

    private fun meter(meterNo: String?, meterType: Int?): Meter? =
        data.Meters.firstOrNull { it.MeterNo == meterNo && (meterType == null || it.MeterType == meterType) }

    /** The app sends a meter type as its ordinal (MeterReading) or its name (getMeter's TMeterType). */
    private fun meterType(value: JsonElement?): Int? {
        if (value == null || value.isJsonNull) return null
        val text = value.asString
        return METER_TYPES.indexOf(text).takeIf { it >= 0 } ?: text.toIntOrNull() ?: throw Fail("Unknown meter type $text")
    }

    private fun matches(pattern: String, value: String?) = pattern == "%" || pattern == value

    private fun period(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("yyyyMM"))

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.obj(name: String): JsonObject = get(name) as? JsonObject ?: throw Fail("Missing argument $name")

    private fun reply(exchange: HttpExchange, contentType: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val SYSTEM_SERVICE = "JSONSystemService"
        const val ESTATE_SERVICE = "VTJSONEstateService"
        private val NO_SESSION_METHODS = setOf("DoLogin", "CompaniesPerUser", "GetCompanyBranchList",
            "GETANDROIDCLIENTVERSION", "GETANDROIDCLIENTAPPLICATION")
        private val METER_TYPES = listOf("Water", "Electricity")
    }
}

/** Starts the stand-in (optional argument: the data file) and prints its ports. */
fun main(args: Array<String>) {
    val server = (if (args.isNotEmpty()) OfficeServer(File(args[0])) else OfficeServer()).start()
    println("Office server stand-in: https://localhost:${server.httpsPort}/ launcher http://localhost:${server.launcherPort}/DSLaunch/launch")
}
