/*
 * Sends one add-service-use call to the backend as a JSON command over HTTPS and returns the
 * decoded ServiceUse. When the Houston launcher is enabled, it first POSTs to the launcher URL and
 * goes on only if the reply starts with "Houston Success: ". Both steps record failures in the
 * shared clientConnInst.lastConnectionError. That field is reset to null before the service call
 * and, if still set at the end, is thrown as an Exception. A null return from the end means the
 * call raised no error but gave no result.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

suspend fun serviceUseAddRequest(serviceUseAdd: ServiceUse
): ServiceUse?
{
    val argsList = mutableListOf<JsonArg>()
    argsList.add(JsonArg("ServiceUseAdd", serviceUseAdd))

    val clientConnInst = ValueTilitiesService.clientConnInst
    val objectName = ValueTilitiesService.getServiceName()
    val methodName = VTServiceMethods.JSONDoAddServiceUse.name
    // The TypeToken keeps the ServiceUse type so that Gson can decode the result into it.
    val resultType = object : TypeToken<ServiceUse>() {}.type
    val userSession = MyApp.instance.userSession
    val hostname = MyApp.instance.vmHostName
    var resp: ServiceUse? = null

    if (MyApp.instance.vmUseHouston) {
        val houstonAppName = clientConnInst.appName
        val url =
            "http://$hostname:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=" +
                    houstonAppName
        val urlConnection = URL(url).openConnection() as HttpURLConnection
        var launched = false
        try {
            urlConnection.requestMethod = "POST"
            urlConnection.connect()

            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"

            val reqResult = urlConnection.inputStream.bufferedReader().readText()
            clientConnInst.lastConnectionError = ""
            // Success is judged only by this prefix, and any other reply body becomes the error
            // text.
            if (reqResult.startsWith("Houston Success: ")) {
                launched = true
            } else {
                clientConnInst.lastConnectionError = reqResult
            }
        } catch (e: Exception) {
            if (e.message == null)
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.toString()
            else
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
        } finally {
            urlConnection.disconnect()
        }

        // The service request is only sent once the launcher reported success
        if (!launched) {
            if (ValueTilitiesService.clientConnInst.lastConnectionError != null)
                throw Exception(ValueTilitiesService.clientConnInst.lastConnectionError)
            return null
        }
    }

    // The field is cleared here so that only failures of the service call below reach the final
    // throw.
    clientConnInst.lastConnectionError = null
    try {
        val gson = Gson()
        var strSession = ""
        val sessionObj = userSession
        if (sessionObj != null) {
            // The cached password is written into the session before it is serialized, so the
            // password travels inside the command.
            sessionObj.Pwd = MyApp.instance.cachedPwd.toString()
            strSession = ",session:${gson.toJson(sessionObj)}"
        }

        var strCmd = "{object:${objectName}$strSession,method:$methodName,args:{"
        var args = ""

        for (arg in argsList) {
            // A comma goes only between arguments, never before the first one.
            if (args.isEmpty()) {
                args = args + "${arg.argName}:${gson.toJson(arg.argVal)}"
            } else {
                args = args + ",${arg.argName}:${gson.toJson(arg.argVal)}"
            }
        }
        strCmd += args
        strCmd += "}}"

        val jsonCmd = JSONObject(strCmd)

        val connRequestURL =
            "https://$hostname:${MyApp.instance.vmHostPort}"
        val conn = URL(connRequestURL).openConnection() as HttpsURLConnection
        try {
            var responseCode = 0
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            clientConnInst.setPostRequestContent(conn, jsonCmd)
            // Reading and connecting each give up after 5 seconds, and the exception then lands in
            // the outer catch.
            conn.readTimeout = 5000
            conn.connectTimeout = 5000
            conn.connect()

            responseCode = conn.responseCode
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // This content type means the server sent an upgrade package instead of JSON, and
                // the result of writing it is cast to ServiceUse.
                if (conn.contentType == "application/vnd.android.package-archive") {
                    val inFileStream = conn.content as InputStream
                    resp = clientConnInst.doWriteAPKUpgradeFile(inFileStream) as ServiceUse
                } else {
                    val inputStream = conn.inputStream
                    val streamReader = inputStream.bufferedReader(Charsets.UTF_8)
                    val content = streamReader.readText()
                    streamReader.close()
                    inputStream.close()
                    val respJson = gson.fromJson(content, JsonObject::class.java)
                    // The result is decoded only when status is "ok". It is re-serialized and then
                    // decoded with resultType. A missing "result" leaves resp null without setting
                    // an error.
                    if (respJson.has("status") and (respJson["status"].asString == "ok")) {
                        if (respJson.has("result")) {
                            resp = gson.fromJson(gson.toJson(respJson.get("result")), resultType)
                        }
                    } else {
                        clientConnInst.lastConnectionError = "Server error: " + respJson["status"].asString
                    }
                }
            } else if (conn.responseCode == HttpsURLConnection.HTTP_CREATED) {
                // On 201 the status message line, not the body, is decoded as JSON.
                resp = gson.fromJson(conn.responseMessage, resultType)
            } else if (conn.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                // On 202 the body is decoded straight from the stream.
                resp = gson.fromJson(InputStreamReader(conn.inputStream, "UTF-8"), resultType)
            } else if (conn.responseMessage != null) {
                clientConnInst.lastConnectionError = conn.responseMessage
                // Literal backslash-n sequences in the server message become real line breaks.
                clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
            } else {
                clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        // When the exception has no message, its toString text is used.
        if (e.message == null)
            clientConnInst.lastConnectionError = "ERROR:" + e.toString()
        else
            clientConnInst.lastConnectionError = "ERROR:" + e.message
    }

    if (ValueTilitiesService.clientConnInst.lastConnectionError != null)
        throw Exception(ValueTilitiesService.clientConnInst.lastConnectionError)

    return resp
}
