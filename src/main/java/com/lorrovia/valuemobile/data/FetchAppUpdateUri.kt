/*
 * Fetches a Uri for the Android client application named myAppName by calling the service method
 * GETANDROIDCLIENTAPPLICATION over HTTPS. The call runs in a fixed order. First comes an optional
 * Houston launcher request that must succeed. Next, a JSON body is built from the session and one
 * argument and posted through setPostRequestContent. Last, the reply is handled by HTTP status.
 * Failures are recorded in the receiver's lastConnectionError, which is reset to null before the
 * request and thrown as an Exception if set at the end; otherwise the result is never null.
 */
package com.lorrovia.valuemobile.data

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

fun ClientConnection.fetchAppUpdateUri(myAppName: String): Uri? {
    // The single argument serializes as AppName:"<name>", so for Stock the args block reads
    // args:{AppName:"Stock"}.
    val args: List<JsonArg> = listOf(JsonArg("AppName", myAppName))

    val serviceName = ValueMobileService.serviceName
    val responseType = object : ClientConnection.TypeReference<Uri?>() {}.type
    val uSession = MyApp.instance.userSession
    var result: Uri? = null
    val vmHostName = MyApp.instance.vmHostName

    val app = MyApp.instance
    if (app.vmUseHouston) {
        val urlFirstHalf =
            "http://" + vmHostName + ":" + app.vmHoustonPort + "/DSLaunch/launch?app="
        // The launcher is addressed with the receiver's appName, while the service request below
        // uses myAppName.
        val launchUrl = URL(urlFirstHalf + appName)
        val launchHttpConnection = launchUrl.openConnection() as HttpURLConnection
        var launchResult: Boolean

        // The try expression's value is the launch outcome: the prefix check on success, or false
        // on any exception; the finally block only disconnects and does not change it.
        launchResult = try {
            launchHttpConnection.requestMethod = "POST"
            launchHttpConnection.connect()

            lastConnectionError = "Unknown launcher error. Possible network error"

            val inputStream = launchHttpConnection.inputStream
            val launchReply = inputStream.bufferedReader().readText()

            lastConnectionError = ""
            val success = launchReply.startsWith("Houston Success: ")
            if (!success) {
                lastConnectionError = launchReply
            }
            success
        } catch (e: Exception) {
            if (e.message == null) {
                lastConnectionError = "LAUNCH NETWORK ERROR:" + e.toString()
            } else {
                lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
            }
            false
        } finally {
            launchHttpConnection.disconnect()
        }

        if (!launchResult) {
            throw Exception(lastConnectionError)
        }
    }

    // Null marks success; each failure path below sets a message, which the final check throws.
    lastConnectionError = null

    try {
        val gson = Gson()
        var sessionString = ""
        if (uSession != null) {
            // The cached password is copied onto the shared session object before it is serialized
            // into the session field.
            uSession.Pwd = MyApp.instance.cachedPwd.toString()
            sessionString = ",session:" + gson.toJson(uSession)
        }
        var argsString = ""
        for (arg in args) {
            if (argsString.isEmpty()) {
                argsString += arg.argName + ":" + gson.toJson(arg.argVal)
            } else {
                argsString += "," + arg.argName + ":" + gson.toJson(arg.argVal)
            }
        }
        // With no session the body reads
        // {object:<serviceName>,method:GETANDROIDCLIENTAPPLICATION,args:{AppName:"Stock"}}, which
        // JSONObject parses despite the unquoted keys.
        val jsonStr = "{object:" + serviceName + sessionString + ",method:GETANDROIDCLIENTAPPLICATION,args:{" + argsString + "}}"
        val jsonObj = JSONObject(jsonStr)
        val url = URL("https://$vmHostName:${MyApp.instance.vmHostPort}")
        val urlConnection = url.openConnection() as HttpsURLConnection
        try {
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            setPostRequestContent(urlConnection, jsonObj)

            urlConnection.readTimeout = 5000
            urlConnection.connectTimeout = 5000
            urlConnection.connect()

            var inputStream: InputStream
            var bufferedReader: BufferedReader
            var responseString: String?
            var apiResult: JsonObject
            var status: Boolean

            when (urlConnection.responseCode) {
                // An APK content type sends the body to doWriteAPKUpgradeFile, and its return
                // value becomes the result.
                HttpURLConnection.HTTP_OK -> if (urlConnection.contentType == "application/vnd.android.package-archive") {
                    result = doWriteAPKUpgradeFile(urlConnection.content as InputStream)
                } else {
                    inputStream = urlConnection.inputStream
                    bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                    responseString = bufferedReader.readText()
                    bufferedReader.close()
                    inputStream.close() // Important: Close the input stream
                    apiResult = gson.fromJson(responseString, JsonObject::class.java)
                    status = (apiResult.has("status")
                            and (apiResult["status"].asString == "ok"))
                    if (status) {
                        if (apiResult.has("result")) {
                            // The result field is read as a plain string and parsed into a Uri; an
                            // ok status without that field leaves result null until the Uri.EMPTY
                            // fallback.
                            result = Uri.parse(apiResult["result"].asString)
                        }
                    } else {
                        lastConnectionError = "Server error: " + apiResult["status"].asString
                    }
                }

                // A 201 reply parses the reason phrase as the Uri; a 202 reply parses the full
                // response body text.
                HttpURLConnection.HTTP_CREATED -> result = Uri.parse(urlConnection.responseMessage)
                HttpURLConnection.HTTP_ACCEPTED -> result = Uri.parse(InputStreamReader(urlConnection.inputStream, "UTF-8").readText())

                else -> if (urlConnection.responseMessage != null) {
                    lastConnectionError = urlConnection.responseMessage
                    // Turns literal backslash-n sequences in the reason phrase into real line
                    // breaks.
                    lastConnectionError = lastConnectionError!!.replace("\\n", "\n")
                } else {
                    lastConnectionError = "A network error has occurred. Please try again."
                }
            }
        } finally {
            urlConnection.disconnect()
        }
    } catch (e: Exception) {
        // Any exception in the request, including malformed JSON, is stored in lastConnectionError
        // instead of propagating directly.
        if (e.message == null) {
            lastConnectionError = "ERROR:" + e.toString()
        } else {
            lastConnectionError = "ERROR:" + e.message
        }
    }

    // A missing result becomes Uri.EMPTY, so a successful call never returns null even though the
    // declared type allows it.
    if (result == null) {
        result = Uri.EMPTY
    }

    // The Uri.EMPTY fallback above is discarded whenever an error message was recorded.
    if (lastConnectionError != null) {
        throw Exception(lastConnectionError)
    }

    return result
}
