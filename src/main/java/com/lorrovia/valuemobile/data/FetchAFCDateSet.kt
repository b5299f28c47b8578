/*
 * Fetches an AFCDateSet from the ValueMobile service by calling its GetDateSet method over HTTPS.
 * When vmUseHouston is set, a launcher request must succeed first, or the function throws before
 * the service is contacted. The request body is a JSON object with the service name, the optional
 * user session, the method and an empty args block, sent through setPostRequestContent. The HTTP
 * status decides whether the reply is deserialized or recorded as an error. The receiver's
 * lastConnectionError is shared state: it is reset to null before the request, and any non-null
 * value at the end is thrown as an Exception.
 */
package com.lorrovia.valuemobile.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

fun ClientConnection.fetchAFCDateSet(): AFCDateSet? {
    val args: List<JsonArg> = emptyList()
    val serviceName = ValueMobileService.serviceName
    val responseType = object : ClientConnection.TypeReference<AFCDateSet?>() {}.type
    val uSession = MyApp.instance.userSession
    var result: AFCDateSet? = null
    val vmHostName = MyApp.instance.vmHostName

    val app = MyApp.instance
    if (app.vmUseHouston) {
        val urlFirstHalf =
            "http://" + vmHostName + ":" + app.vmHoustonPort + "/DSLaunch/launch?app="
        val launchUrl = URL(urlFirstHalf + appName)
        val launchHttpConnection = launchUrl.openConnection() as HttpURLConnection
        var launchResult = false
        try {
            launchHttpConnection.requestMethod = "POST"
            launchHttpConnection.connect()

            lastConnectionError = "Unknown launcher error. Possible network error"

            val inputStream = launchHttpConnection.inputStream
            val launchReply = inputStream.bufferedReader().readText()

            lastConnectionError = ""
            // Only a reply that starts with this exact prefix counts as a launch; any other reply
            // text becomes the error message.
            launchResult = launchReply.startsWith("Houston Success: ")
            if (!launchResult) {
                lastConnectionError = launchReply
            }
        } catch (e: Exception) {
            if (e.message == null) {
                lastConnectionError = "LAUNCH NETWORK ERROR:" + e.toString()
            } else {
                lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
            }
        } finally {
            launchHttpConnection.disconnect()
        }

        // A failed launch ends the whole fetch, so the service request below is never sent.
        if (!launchResult) {
            throw Exception(lastConnectionError)
        }
    }

    // Null marks success; every failure path below sets a message, which the final check turns
    // into a thrown exception.
    lastConnectionError = null

    try {
        val gson = Gson()
        var sessionString = ""
        if (uSession != null) {
            // The cached password is copied onto the shared session object before serialization,
            // so it travels inside the session field of the request.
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
        // Keys are left unquoted, which org.json's JSONObject accepts; with no session and the
        // empty args list this reads {object:<serviceName>,method:GetDateSet,args:{}}.
        val jsonStr = "{object:" + serviceName + sessionString + ",method:GetDateSet,args:{" + argsString + "}}"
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

            when (urlConnection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // An APK content type sends the body to doWriteAPKUpgradeFile instead of the
                    // JSON parsing below.
                    if (urlConnection.contentType == "application/vnd.android.package-archive") {
                        result = doWriteAPKUpgradeFile(urlConnection.content as InputStream) as AFCDateSet
                    } else {
                        val inputStream = urlConnection.inputStream
                        val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                        val responseString = bufferedReader.readText()
                        bufferedReader.close()
                        inputStream.close() // Important: Close the input stream
                        val apiResult = gson.fromJson(responseString, JsonObject::class.java)
                        if (apiResult.has("status") and (apiResult["status"].asString == "ok")) {
                            if (apiResult.has("result")) {
                                // The result element is serialized and parsed again so that Gson
                                // can bind it to the generic responseType; an ok status with no
                                // result field leaves result null.
                                result = gson.fromJson(gson.toJson(apiResult["result"]), responseType)
                            }
                        } else {
                            lastConnectionError = "Server error: " + apiResult["status"].asString
                        }
                    }
                }
                HttpURLConnection.HTTP_CREATED -> {
                    // For 201 the HTTP reason phrase, not the body, is parsed as the JSON result.
                    result = gson.fromJson(urlConnection.responseMessage, responseType)
                }
                HttpURLConnection.HTTP_ACCEPTED -> {
                    result = gson.fromJson(InputStreamReader(urlConnection.inputStream, "UTF-8"), responseType)
                }
                else -> {
                    // Handle error responses
                    if (urlConnection.responseMessage != null) {
                        lastConnectionError = urlConnection.responseMessage
                        // Turns literal backslash-n sequences in the reason phrase into real line
                        // breaks.
                        lastConnectionError = lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        lastConnectionError = "A network error has occurred. Please try again."
                    }
                }
            }
        } finally {
            urlConnection.disconnect()
        }
    } catch (e: Exception) {
        // Any exception in the request, including malformed JSON, is stored in lastConnectionError
        // rather than propagated directly.
        if (e.message == null) {
            lastConnectionError = "ERROR:" + e.toString()
        } else {
            lastConnectionError = "ERROR:" + e.message
        }
    }

    // The caller therefore gets either an exception with the recorded message or result, which can
    // still be null after an ok reply with no result field.
    if (lastConnectionError != null) {
        throw Exception(lastConnectionError)
    }

    return result
}
