package com.lorrovia.valuetilitiesmobile

import com.google.gson.Gson
import com.lorrovia.valuemobile.data.AFCDateSet
import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.ValueMobileService
import com.lorrovia.valuetilitiesmobile.data.TMeterType
import com.lorrovia.valuetilitiesmobile.data.ValueTilitiesService
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ServiceCallsTest : AppTest() {
    private val gson = Gson()

    /** The service calls no screen makes, each with its own request code. */
    private val calls: List<suspend () -> Any?> = listOf(
        { ValueMobileService.getAFCDateSet() },
        { ValueMobileService.doFetchCompanyBranchList() },
        { ValueTilitiesService.getMeter("E-R02", TMeterType.Electricity) },
        { ValueTilitiesService.getVTPeriod() })

    private fun failure(call: suspend () -> Any?): String? =
        try { runBlocking { call() }; null } catch (e: Exception) { e.message }

    @Test
    fun callsReturnWhatTheServerComputesWithAndWithoutLauncher() {
        login()
        val today = LocalDate.now()
        val period = today.format(DateTimeFormatter.ofPattern("yyyyMM"))
        for (houston in listOf(true, false)) {
            app.vmUseHouston = houston
            runBlocking {
                val dates = ValueMobileService.getAFCDateSet()!!
                assertEquals(AFCDateSet("Month", "${today.monthValue}", "${today.year}", period, "${today.withDayOfMonth(1)}",
                    "${today.withDayOfMonth(today.lengthOfMonth())}", "${today.withDayOfYear(1)}",
                    "${today.withDayOfYear(today.lengthOfYear())}", dates.CurrentDateTime), dates)
                assertTrue(dates.CurrentDateTime!!.startsWith("$today "))
                assertEquals(gson.toJsonTree(server.data.Branches.filter { it.CompanyName == "Lakeside Estates" }),
                    gson.toJsonTree(ValueMobileService.doFetchCompanyBranchList("Lakeside Estates")))
                assertEquals(3, ValueMobileService.doFetchCompanyBranchList().size) // "%": every company's
                assertEquals(gson.toJsonTree(server.data.Meters.single { it.MeterNo == "E-R02" }),
                    gson.toJsonTree(ValueTilitiesService.getMeter("E-R02", TMeterType.Electricity)))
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
            ClientConnection.appName = "NoSuchApp"
            assertEquals(List(4) { "Houston Error: unknown app NoSuchApp" }, calls.map { failure(it) })
        } finally {
            ClientConnection.appName = appName
        }
        val launcherPort = app.vmHoustonPort
        app.vmHoustonPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        calls.forEach { assertTrue(failure(it)!!.startsWith("LAUNCH NETWORK ERROR:")) }
        app.vmHoustonPort = launcherPort

        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent -> // accepts, never answers: the call times out
            app.vmHostPort = silent.localPort
            assertTrue(CompletableFuture.supplyAsync { failure(calls[3]) }.get(20, TimeUnit.SECONDS)!!.startsWith("ERROR:"))
        }
        val failing = httpsServerAnswering(503)
        try {
            app.vmHostPort = failing.address.port
            assertEquals(List(4) { "Service Unavailable" }, calls.map { failure(it) })
        } finally {
            failing.stop(0)
        }
    }

    /** An HTTPS server with the stand-in's key that answers every request with [code]. */
    private fun httpsServerAnswering(code: Int): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("test.keystore")).inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { it.requestBody.readBytes(); it.sendResponseHeaders(code, -1); it.close() }
            start()
        }
    }
}
