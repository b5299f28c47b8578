/*
 * Fetches the meter list for one village and unit from the remote service and returns it as
 * List<Meter>, or throws an Exception carrying the error text. When vmUseHouston is set, it first
 * POSTs an app-start request to the launcher over plain HTTP and stops if that fails. It then
 * builds a JSON request holding the service object, the optional session, the method name and the
 * arguments, and POSTs it over HTTPS. The reply is decoded according to its status code. Every
 * failure is recorded in the shared clientConnInst.lastConnectionError, and the final check on
 * that field decides between throwing and returning.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.io.readText

suspend fun meterListRequest(
    village: String,
    unitName: String): List<Meter> {

    // The argument names become bare JSON keys in this order, so village "North" and unit "A1"
    // give args {Village:"North",UnitName:"A1"}.
    val jsonArgs: List<JsonArg> = listOf(
        JsonArg("Village", village),
        JsonArg("UnitName", unitName),
    )

    val clientConnInst = ValueTilitiesService.clientConnInst
    val serviceName = ValueTilitiesService.serviceName
    val methodName = VTServiceMethods.JSONGetMeterList.name
    // The Type from MeterListType is passed to Gson so the result decodes as List<Meter> and not
    // as untyped maps.
    val returnTypeRef = MeterListType().type
    val userSession = MyApp.instance.userSession
    val vmHostName = MyApp.instance.vmHostName

    var fetchResult: List<Meter> = emptyList()

    if (MyApp.instance.vmUseHouston) {
        val appName = clientConnInst.appName
        //Tell launcher what application is to start
        var url =
            URL("http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName)
        val urlConnection = url.openConnection() as HttpURLConnection
        var launchSucceeded = false
        try {
            urlConnection.requestMethod = "POST"
            urlConnection.connect()

            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            val launcherReply = urlConnection.inputStream.bufferedReader().readText()
            // This is an empty string, not null, so a reply without the success prefix still
            // overwrites it with the reply text.
            clientConnInst.lastConnectionError = ""
            if (!launcherReply.startsWith("Houston Success: ")) {
                clientConnInst.lastConnectionError = launcherReply
            } else {
                launchSucceeded = true
            }
        } catch (e: Exception) {
            if (e.message == null) clientConnInst.lastConnectionError =
                "LAUNCH NETWORK ERROR:" + e.toString()
            else clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
        } finally {
            urlConnection.disconnect()
        }
        // A failed launch skips the service request
        if (!launchSucceeded) {
            // Each failed-launch path leaves a message here, either the launcher's reply or the
            // prefixed exception text, and that message is thrown.
            if (ValueTilitiesService.clientConnInst.lastConnectionError != null)
                throw Exception (ValueTilitiesService.clientConnInst.lastConnectionError)
            return emptyList()
        }
    }

    // The shared error starts as null, so null at the end means success, and any branch below that
    // sets it causes the final throw.
    clientConnInst.lastConnectionError = null
    try {
        val gson = Gson()
        val authToken: String
        val jsonString: String
        jsonString = if (userSession != null) {
            // The cached password is written into the session object before serialization, so the
            // session JSON that is sent carries it.
            userSession.Pwd = MyApp.instance.cachedPwd.toString()
            authToken = gson.toJson(userSession)
            ("{object:" + serviceName + ",session:" + authToken + ",method:" + methodName + ",args:{")
        } else {
            (("{object:" + serviceName) + ",method:" + methodName + ",args:{")
        }

        var argStr = ""
        for (ja in jsonArgs) {
            // Only the first argument goes without a leading comma. Values pass through Gson, so
            // strings get quotes and escaping while names stay bare.
            if (argStr.length == 0) argStr += ja.argName + ":" + gson.toJson(ja.argVal)
            else argStr += "," + ja.argName + ":" + gson.toJson(ja.argVal)
        }
        // The two closing braces close args and the outer object. Without a session this gives
        // {object:S,method:JSONGetMeterList,args:{...}}, which JSONObject parses despite the
        // unquoted keys.
        var sendStr = "$jsonString$argStr}}"
        val jsonObj = JSONObject(sendStr)
        val address: URL = URL("https://$vmHostName:" + MyApp.instance.vmHostPort.toString())
        val connection = address.openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            clientConnInst.setPostRequestContent(connection, jsonObj)

            // Each timeout is 5000 ms. When one runs out, the exception reaches the outer catch
            // and becomes an "ERROR:" message.
            connection.readTimeout = 5000
            connection.connectTimeout = 5000

            connection.connect()
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                if (connection.contentType == "application/vnd.android.package-archive") {
                    fetchResult = clientConnInst.doWriteAPKUpgradeFile(connection.content as InputStream) as List<Meter>
                } else {
                    val inputStream = connection.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                    val responseText = reader.readText()
                    reader.close()
                    inputStream.close()
                    val responseObject = gson.fromJson(responseText, JsonObject::class.java)
                    // Only status "ok" counts as success. If "result" is missing, the empty list
                    // is returned. Any other status is stored as "Server error: <status>".
                    if (responseObject.has("status") and
                        (responseObject.get ("status").asString == "ok")) {
                        if (responseObject.has("result")) {
                            // The result element is serialized back to text and then decoded with
                            // returnTypeRef.
                            fetchResult = gson.fromJson(gson.toJson(responseObject.get("result")), returnTypeRef)
                        }
                    } else {
                        clientConnInst.lastConnectionError = "Server error: " + (responseObject.get("status").asString)
                    }
                }
            } else if (connection.responseCode == HttpURLConnection.HTTP_CREATED) {
                // The response message is handed back as the result
                fetchResult = gson.fromJson(connection.responseMessage, returnTypeRef)
            } else if (connection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                // The response content is handed back as the result
                fetchResult = gson.fromJson(InputStreamReader(connection.inputStream, "UTF-8"), returnTypeRef)
            } else {
                // For any other code, the status-line message becomes the error, with literal
                // backslash-n pairs turned into real line breaks, so "Bad\nInput" shows on two
                // lines.
                if (connection.responseMessage != null) {
                    clientConnInst.lastConnectionError = connection.responseMessage.toString()
                    clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    clientConnInst.lastConnectionError = ("A network error has occurred. Please try again.")
                }
            }
        } finally {
            connection.disconnect()
        }
    } catch(e : Exception) {
        if (e.message == null)
            clientConnInst.lastConnectionError = "ERROR:" + e.toString()
        else
            clientConnInst.lastConnectionError = "ERROR:" + e.message
    }

    if (ValueTilitiesService.clientConnInst.lastConnectionError != null)
        throw Exception (ValueTilitiesService.clientConnInst.lastConnectionError)
    // orEmpty turns a null from Gson, for example a JSON null result, into an empty list.
    return fetchResult.orEmpty()
}
