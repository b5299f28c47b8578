/*
 * Saves one meter reading by sending a JSON command over HTTPS and returns the Meter that the
 * server sends back. When vmUseHouston is set, a launcher POST must first reply with the "Houston
 * Success: " prefix, or the service call is skipped. Errors from both stages are written to
 * clientConnInst.lastConnectionError, which also serves as the success flag. A null value after
 * the run means success, and any other value is thrown as an Exception at the end.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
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

/**
 * Returns null when the server answers status "ok" without a "result" field. A recorded error
 * surfaces as a thrown Exception, not as a null return.
 */
internal fun meterReadingSaveRequest(meterReading: MeterReading): Meter? {
    // The arg name "MeterReading" becomes the key under "args" in the request, so it has to match
    // what the server method expects.
    val jsonArgs       = listOf(JsonArg("MeterReading", meterReading))
    val clientConnInst = ValueTilitiesService.clientConnInst
    val objName        = ValueTilitiesService.serviceName
    val methodName     = VTServiceMethods.JSONSaveMeterReading.name
    // An anonymous subclass keeps the generic type, so Gson can build a Meter from the "result"
    // node.
    val resultType     = object : ClientConnection.TypeReference<Meter>() {}.type
    val session        = MyApp.instance.userSession
    val vmhostname     = MyApp.instance.vmHostName

    var result: Meter? = null
    var bRunRequest = true
    if (MyApp.instance.vmUseHouston) {
        val houstonConn = URL("http://" + vmhostname + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + clientConnInst.appName).openConnection() as HttpURLConnection
        bRunRequest = try {
            houstonConn.requestMethod = "POST"
            houstonConn.connect()
            // Preset an error in case reading the launcher reply fails
            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"

            val launcherReturn = houstonConn.inputStream.bufferedReader().readText()
            clientConnInst.lastConnectionError = ""
            // Only a reply beginning with "Houston Success: " lets the request run; any other
            // reply text is kept word for word as the error and is later thrown.
            if (!launcherReturn.startsWith("Houston Success: ")) {
                clientConnInst.lastConnectionError = launcherReturn
                false
            } else
                true
        } catch (e: Exception) {
            // An exception without a message falls back to toString(), so the error text is never
            // the prefix followed by "null".
            if(e.message == null) clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:"+e.toString() else  clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:"+e.message
            false
        } finally {
            // Runs on success and on failure, so the launcher connection is released before the
            // service request opens its own.
            houstonConn.disconnect()
        }
    }

    // If the launcher failed, don't run the service request
    if (bRunRequest)
    {
        // Resetting to null here is what lets a successful run pass the check at the end; each
        // failing branch below writes a new message.
        clientConnInst.lastConnectionError = null
        try {
            // This one Gson instance serializes the session and the arguments and later parses the
            // reply. The session block below writes cachedPwd into the session's Pwd before
            // serializing, so that object keeps the value after the call.
            val gson = Gson()

            // Add the user session credential
            val sessionTxt = if(null != session)
            {
                // Override password with the currently cached pwd
                session.Pwd = MyApp.instance.cachedPwd.toString()
                ",session:" + gson.toJson(session)
            }else {""}

            // Add the parameter arguments
            val argsTxt = StringBuilder()
            // Joins args as name:json pairs, with commas only between them; a single arg yields
            // MeterReading:{...}.
            jsonArgs.forEach {
                if(argsTxt.isEmpty()) {
                    argsTxt.append(it.argName).append(":").append(gson.toJson(it.argVal))
                } else {
                    argsTxt.append(",").append(it.argName).append(":").append(gson.toJson(it.argVal))
                }
            }

            // Final JSON string to send
            val requestStr = "{object:" + objName + sessionTxt + ",method:" + methodName + ",args:{" + argsTxt + "}}"
            // Example text: {object:S,session:{...},method:M,args:{MeterReading:{...}}}. org.json
            // accepts the unquoted keys and names, and a parse failure lands in the outer catch.
            val requestJson = JSONObject(requestStr)
            try {
                // The service is posted to the host root on vmHostPort over HTTPS, unlike the
                // launcher's plain-http path.
                val url = URL("https://" + vmhostname + ":" + MyApp.instance.vmHostPort)
                val httpsConn = url.openConnection() as HttpsURLConnection
                try {
                    httpsConn.requestMethod = "POST"
                    httpsConn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

                    clientConnInst.setPostRequestContent(httpsConn, requestJson)

                    // Timeouts are in milliseconds, so a stalled connect or read fails after five
                    // seconds and is reported through the inner catch.
                    httpsConn.readTimeout = 5000//5 secs
                    httpsConn.connectTimeout = 5000//5 secs
                    httpsConn.connect()

                    // 200 = success (normal response)
                    // For the APK download the response code is 200 as well
                    if (httpsConn.responseCode == HttpURLConnection.HTTP_OK) {
                        // A package-archive content type means the 200 body is an upgrade package,
                        // which is handed to doWriteAPKUpgradeFile instead of being parsed as
                        // JSON.
                        if (httpsConn.contentType == "application/vnd.android.package-archive") {
                            result = clientConnInst.doWriteAPKUpgradeFile(httpsConn.content as InputStream) as Meter
                        } else {
                            val responseStream = httpsConn.inputStream
                            val bReader = BufferedReader(InputStreamReader(responseStream, "UTF-8"))
                            val responseStr = bReader.readText()
                            bReader.close()
                            responseStream.close()

                            val jsonObj = gson.fromJson(responseStr, JsonObject::class.java)

                            // Check if the response indicates success or not
                            if (jsonObj.has("status") and (jsonObj.get("status").asString == "ok")) {
                                // Get the result
                                if (jsonObj.has("result")) {
                                    // Round-trips the result node through JSON text so that the
                                    // typed Gson overload can build the Meter.
                                    result = gson.fromJson(gson.toJson(jsonObj.get("result")), resultType)
                                }
                            } else {
                                // The server reported an error status
                                clientConnInst.lastConnectionError = "Server error: " + jsonObj.get("status").asString
                            }
                        }
                    }
                    // 201 = created
                    else if (httpsConn.responseCode == HttpURLConnection.HTTP_CREATED) result = gson.fromJson(httpsConn.responseMessage, resultType)
                    // 202 = accepted
                    else if (httpsConn.responseCode == HttpURLConnection.HTTP_ACCEPTED)
                        // A 202 body is read straight into the result type, without the status
                        // envelope that a 200 reply uses.
                        result = gson.fromJson(InputStreamReader(httpsConn.inputStream, "UTF-8"), resultType)
                    else if (httpsConn.responseMessage != null) {
                        // Any other code that has a reason phrase makes that phrase the error.
                        clientConnInst.lastConnectionError = httpsConn.responseMessage
                        // Turns two-character backslash-n sequences into real newlines, so a
                        // message sent as Line1\nLine2 shows as two lines.
                        clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                    } else
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                } finally {
                    // Sits in finally so the connection closes even when reading or parsing
                    // throws.
                    httpsConn.disconnect()
                }
            } catch (e: Exception) {
                // The inner catch covers connecting, reading and parsing the reply. Forcing result
                // to null means a partial value never comes back alongside an error.
                if(e.message == null) clientConnInst.lastConnectionError = "ERROR:"+e.toString() else clientConnInst.lastConnectionError = "ERROR:"+e.message
                result = null
            }
        } catch (e: Exception) {
            // The outer catch covers building the request, such as serializing the arguments or
            // parsing the text with JSONObject.
            if(e.message == null) clientConnInst.lastConnectionError = "ERROR:"+e.toString() else clientConnInst.lastConnectionError = "ERROR:"+e.message
            result = null
        }
    }

    // If there were any errors raise an exception
    if (ValueTilitiesService.clientConnInst.lastConnectionError != null) {
        // A launcher failure, a status other than "ok", an unexpected HTTP code or any caught
        // exception all leave a message here. Callers therefore receive errors only as this
        // exception.
        throw java.lang.Exception(ValueTilitiesService.clientConnInst.lastConnectionError)
    }
    // Null only when the call succeeded but the reply carried no usable result, e.g. status "ok"
    // with no "result" field.
    return result
}
