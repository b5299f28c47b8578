/*
 * Calls the app's service functions directly against the test server, with no screen involved.
 * Results must match what the server computes from its data, both through the launcher and without
 * it, and every failure must surface as the message of the exception the call throws. The answered
 * helper replaces the host with a local HTTPS socket that writes a fixed status line and body.
 * This lets the tests check replies the server's own handlers never send, such as 201, 202 and
 * 503. Note that answered leaves app.vmHostPort pointing at its closed socket.
 */
package com.lorrovia.valuetilitiesmobile

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lorrovia.valuemobile.data.AFCDateSet
import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.ValueMobileService
import com.lorrovia.valuetilitiesmobile.data.TMeterType
import com.lorrovia.valuetilitiesmobile.data.ValueTilitiesService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ServiceCallsTest : AppTest() {
    private val gson = Gson()

    /** The service calls no screen makes, each with its own request code. */
    private val calls: List<suspend () -> Any?> = listOf(
        { ValueMobileService.getAFCDateSet() },
        { ValueMobileService.doFetchCompanyBranchList() },
        { ValueTilitiesService.getMeter("E-R02", TMeterType.Electricity) },
        { ValueTilitiesService.getVTPeriod() })

    /**
     * Runs the call to completion and returns null if it succeeds, or the exception's message if
     * it throws. An exception without a message also gives null.
     */
    private fun failure(call: suspend () -> Any?): String? =
        try { runBlocking { call() }; null } catch (e: Exception) { e.message }

    @Test
    fun callsReturnWhatTheServerComputesWithAndWithoutLauncher() {
        login()
        val today = LocalDate.now()
        val period = today.format(DateTimeFormatter.ofPattern("yyyyMM"))
        // Every check runs twice, once with requests routed through the launcher and once straight
        // to the host, and both runs must give the same results.
        for (houston in listOf(true, false)) {
            app.vmUseHouston = houston
            runBlocking {
                val dates = ValueMobileService.getAFCDateSet()!!
                // The last field is copied from the reply itself because the server's clock has
                // moved on by then; the next assertion checks only its date part.
                assertEquals(AFCDateSet("Month", "${today.monthValue}", "${today.year}", period, "${today.withDayOfMonth(1)}",
                    "${today.withDayOfMonth(today.lengthOfMonth())}", "${today.withDayOfYear(1)}",
                    "${today.withDayOfYear(today.lengthOfYear())}", dates.CurrentDateTime), dates)
                assertTrue(dates.CurrentDateTime!!.startsWith("$today "))
                // The results are compared as JSON trees, so the check does not depend on the
                // record classes having equals.
                assertEquals(gson.toJsonTree(server.data.Branches.filter { it.CompanyName == "Lakeside Estates" }),
                    gson.toJsonTree(ValueMobileService.doFetchCompanyBranchList("Lakeside Estates")))
                // 3 is the total number of branches in the server's data.
                assertEquals(3, ValueMobileService.doFetchCompanyBranchList().size) // "%": every company's
                assertEquals(gson.toJsonTree(server.data.Meters.single { it.MeterNo == "E-R02" }),
                    gson.toJsonTree(ValueTilitiesService.getMeter("E-R02", TMeterType.Electricity)))
                // The same meter number with a type it lacks gives null rather than an error,
                // because the two-argument call does not ask the server to raise one.
                assertNull(ValueTilitiesService.getMeter("E-R02", TMeterType.Water))
                assertEquals(period, ValueTilitiesService.getVTPeriod())
            }
        }
    }

    @Test
    fun failedCallsReportTheLauncherServerOrHttpError() {
        // Server status other than ok: no session yet (the branch list needs none).
        assertEquals(List(3) { "Server error: Not logged in: please log in first" }, listOf(calls[0], calls[2], calls[3]).map { failure(it) })
        login()
        assertEquals("Server error: Meter X-1 not found", failure { ValueTilitiesService.getMeter("X-1", TMeterType.Water, true) })

        val appName = ClientConnection.appName
        try {
            // The launcher only knows the apps listed in its data, so every call fails before it
            // reaches the host, including the branch list. The finally block restores the name for
            // later tests.
            ClientConnection.appName = "NoSuchApp"
            assertEquals(List(4) { "Houston Error: unknown app NoSuchApp" }, calls.map { failure(it) })
        } finally {
            ClientConnection.appName = appName
        }
        val launcherPort = app.vmHoustonPort
        // Binds a free loopback port and closes it straight away, which leaves a port nothing
        // listens on, so connecting to the launcher fails.
        app.vmHoustonPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        calls.forEach { assertTrue(failure(it)!!.startsWith("LAUNCH NETWORK ERROR:")) }
        app.vmHoustonPort = launcherPort

        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent -> // accepts, never answers: the call times out
            app.vmHostPort = silent.localPort
            // The call runs on another thread with a 20-second limit, so a call that never ends
            // fails the test instead of hanging it.
            assertTrue(CompletableFuture.supplyAsync { failure(calls[3]) }.get(20, TimeUnit.SECONDS)!!.startsWith("ERROR:"))
        }
        // For a non-success status, only the reason phrase becomes the message.
        assertEquals(List(4) { "Service Unavailable" }, calls.map { answered("503 Service Unavailable") { failure(it) } })
    }

    @Test
    fun createdRepliesCarryTheResultInTheirMessageAndAcceptedOnesInTheirBody() {
        val companies = """[{"CompanyName":"Acme","DefaultCo":true,"BranchList":[]}]"""
        val branches = """[{"CompanyName":"Acme","BranchName":"East"}]"""
        val units = """[{"UnitName":"A1","Village":"Aspen"}]"""
        // For 201, the JSON is placed in the reason phrase and the body is empty. For 202, the
        // reason is fixed and the JSON is the body. For example, "201 %s" with the units JSON
        // gives the status line "201 [{...}]".
        for ((status, body) in listOf("201 %s" to "", "202 Accepted" to "%s")) {
            for ((json, call) in listOf<Pair<String, suspend () -> Any?>>(
                companies to { ValueMobileService.doFetchCompaniesPerUser("field1") },
                branches to { ValueMobileService.doFetchCompanyBranchList("Acme") },
                units to { ValueTilitiesService.getUnitList("Aspen") }))
                // Gson leaves null fields out of the tree, so each result must serialize to
                // exactly the fields in the given JSON.
                assertEquals(JsonParser.parseString(json), gson.toJsonTree(answered(status.format(json), body.format(json)) { call() }))
        }
        assertEquals("2.3", answered("202 Accepted", "2.3") { ValueMobileService.doCheckForAppUpdate(ClientConnection.appName, "2.2") })
        assertEquals("202412", answered("202 Accepted", "202412") { ValueTilitiesService.getVTPeriod() })
        // The plain 202 body returned by login becomes the session ID stored on the app.
        answered("202 Accepted", "S-42") { ValueMobileService.doLogin("field1", "secret1") }
        assertEquals("S-42", app.userSession!!.SessionID)
        // An ok reply of the update call gives its result as the update's location.
        assertEquals(Uri.parse("https://office.example/app.apk"), answered("200 OK", """{"status":"ok","result":"https://office.example/app.apk"}""") {
            ValueMobileService.getAppUpdateUri(app, ClientConnection.appName) })
    }

    /** Runs [call] against an HTTPS server with the stand-in's key that answers with the status line [status] and [body]. */
    private fun <T> answered(status: String, body: String = "", call: suspend () -> T): T {
        val socket = server.sslContext().serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Runs as a daemon thread and serves connections until the socket is closed. After that,
        // accept throws, the catch swallows the exception, and the loop condition ends the thread.
        thread(isDaemon = true) {
            while (!socket.isClosed) try {
                socket.accept().use { client ->
                    val input = client.getInputStream()
                    // Reads header lines byte by byte up to each '\n' and trims the '\r'. It stops
                    // at the first empty line or at end of stream. Each byte is taken as one
                    // character.
                    val head = generateSequence { generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
                        .map { it.toChar() }.joinToString("").trim() }.takeWhile { it.isNotEmpty() }.toList()
                    // The Content-Length header is matched in any case and defaults to 0. The
                    // request body is consumed before the reply is written.
                    input.readNBytes(head.firstOrNull { it.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0)
                    val bytes = body.toByteArray()
                    // The status is written exactly as given, for example "202 Accepted", followed
                    // by an exact Content-Length and Connection: close.
                    client.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray() + bytes)
                }
            } catch (e: IOException) {
            }
        }
        return try {
            // Points the app at this socket for the call. The setting is not restored afterwards.
            app.vmHostPort = socket.localPort
            runBlocking { call() }
        } finally {
            socket.close()
        }
    }
}
