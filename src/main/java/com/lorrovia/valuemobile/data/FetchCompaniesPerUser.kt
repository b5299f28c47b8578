/*
 * Requests the server method CompaniesPerUser for one user name and returns the decoded list of
 * UserCompany objects. When vmUseHouston is set, a launcher POST over plain HTTP must succeed
 * before the HTTPS request is sent. The request body is a JSON command naming the service object,
 * the method, an optional serialized session and the arguments. Every outcome passes through the
 * shared ClientConnection.lastConnectionError, and the function throws whenever that field ends
 * non-null, so callers receive either a list or an exception.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ValueMobileService.fetchCompaniesPerUserRequest(userName: String): List<UserCompany> = withContext(Dispatchers.IO) {

    //these are the arguments for the function in the object/method on the server
    val jsonArgs: List<JsonArg> = listOf(
        JsonArg("UserName", userName)
    )

    var result: List<UserCompany>? = null
    // An anonymous subclass keeps List<UserCompany> as a type argument, so type hands Gson the
    // element type.
    val returnValueTypeReference =
        object : ClientConnection.TypeReference<List<UserCompany>>() {}
    val objectName = ValueMobileService.serviceName
    val methodName = "CompaniesPerUser"
    val typeToken = returnValueTypeReference.type

    // Append user selected URL
    val vmSession = MyApp.instance.userSession
    val vmHost = MyApp.instance.vmHostName

    // set to false when the launcher fails, so the request is skipped
    var launched = true
    if (MyApp.instance.vmUseHouston) {
        // Using Launcher
        val appName = ClientConnection.appName
        val httpCall = "http://" + vmHost + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName
        val httpConnection = URL(httpCall).openConnection() as HttpURLConnection
        try {
            httpConnection.requestMethod = "POST"
            httpConnection.connect()
            ClientConnection.lastConnectionError = "Unknown launcher error. Possible network error"
            val response = httpConnection.inputStream.bufferedReader().readText()
            // Only a body starting with this exact prefix counts as success; any other body
            // becomes the error text and blocks the request.
            if (response.startsWith("Houston Success: ")) {
                ClientConnection.lastConnectionError = ""
            } else {
                ClientConnection.lastConnectionError = response
                launched = false
            }
        } catch (e: Exception) {
            if (e.message == null) {
                ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.toString()
            } else {
                ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
            }
            launched = false
        } finally {
            httpConnection.disconnect()
        }
    }

    if (launched) {
        // Clearing to null matters: the final check throws on any non-null value, including the
        // empty success marker left by the launcher.
        ClientConnection.lastConnectionError = null

        try {
            //get a Gson instance
            val gson = Gson()

            // ser the session data as part of the json command
            var vmSessionData: String = ""
            // With a session present, its Pwd is overwritten with the cached password on the
            // shared session object before serialization.
            vmSession?.let {
                vmSession.Pwd = MyApp.instance.cachedPwd.toString()
                vmSessionData = ",session:" + gson.toJson(vmSession)
            }

            //construct the json command to send
            var jsonArgsObject = ""
            // Joins arguments with commas, the first without one; each value goes through Gson, so
            // strings are quoted and escaped, giving UserName:"u1" for user u1.
            for (arg in jsonArgs) {
                if (jsonArgsObject.isNullOrEmpty()) {
                    jsonArgsObject =
                        jsonArgsObject + arg.argName + ":" + gson.toJson(arg.argVal)
                } else {
                    jsonArgsObject =
                        jsonArgsObject + "," + arg.argName + ":" + gson.toJson(arg.argVal)
                }
            }
            val sJsonCommand: String =
                "{object:" + objectName + vmSessionData + ",method:" + methodName + ",args:{" + jsonArgsObject + "}}"
            // Parsing the hand-built string accepts its unquoted keys; a malformed command throws
            // here and is reported by the outer catch as an ERROR: message.
            val jsonData = JSONObject(sJsonCommand)

            // call the http https java connection
            val vmHostURL = "https://" + vmHost + ":" + MyApp.instance.vmHostPort
            val httpsConnection = URL(vmHostURL).openConnection() as HttpsURLConnection

            try {
                // set the method to POST
                httpsConnection.requestMethod = "POST"

                //setup the call parameters
                httpsConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                ClientConnection.setPostRequestContent(httpsConnection, jsonData)
                // Both limits are five seconds; exceeding either throws and is reported through
                // the outer catch.
                httpsConnection.readTimeout = 5000 // 5 seconds
                httpsConnection.connectTimeout = 5000 // 5 seconds

                //Send the command
                httpsConnection.connect()
                val responseCode = httpsConnection.responseCode
                if ((responseCode == HttpURLConnection.HTTP_OK)) {
                    if (httpsConnection.contentType == "application/vnd.android.package-archive") {

                        //Download APK
                        val responseFile = ClientConnection.doWriteAPKUpgradeFile(httpsConnection.content as InputStream)
                        result = responseFile as List<UserCompany>
                    } else {
                        //Get the json result
                        val httpResponse = httpsConnection.inputStream
                        val reader = BufferedReader(InputStreamReader(httpResponse, "UTF-8"))
                        val response = reader.readText()
                        reader.close()
                        httpResponse.close()

                        // deserialize the result json
                        val jObject = gson.fromJson<JsonObject>(response, JsonObject::class.java)
                        // Kotlin's and evaluates both sides, so a body without status throws on
                        // the missing element and lands in the outer catch.
                        if ((jObject.has("status") and (jObject.get("status").asString == "ok"))) {
                            // An ok reply without result leaves result null, so the caller gets an
                            // empty list and no error.
                            if (jObject.has("result")) {
                                // The result element is written back to JSON text and parsed again
                                // with typeToken to get typed UserCompany objects.
                                result = gson.fromJson<List<UserCompany>>(
                                    gson.toJson(jObject.get("result")),
                                    typeToken
                                )
                            }
                        } else {
                            // Any status other than ok becomes the error; a status of denied makes
                            // the function throw Server error: denied.
                            ClientConnection.lastConnectionError = "Server error: " + jObject.get("status").asString
                        }
                    }
                } else {
                    // Other codes: 201 decodes the status message text, 202 decodes the body, and
                    // anything else records the message as the error.
                    if (httpsConnection.responseCode == HttpURLConnection.HTTP_CREATED) {
                        result = gson.fromJson<List<UserCompany>>(httpsConnection.responseMessage, typeToken)
                    } else if (httpsConnection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                        result = gson.fromJson<List<UserCompany>>(InputStreamReader(httpsConnection.inputStream, "UTF-8"), typeToken)
                    } else {
                        if (httpsConnection.responseMessage != null) {
                            ClientConnection.lastConnectionError = httpsConnection.responseMessage
                            ClientConnection.lastConnectionError = ClientConnection.lastConnectionError!!.replace("\\n", "\n")
                        } else {
                            ClientConnection.lastConnectionError = "A network error has occurred. Please try again."
                        }
                    }
                }
            } finally {
                httpsConnection.disconnect()
            }
        } catch (e: Exception) {
            // Covers command building, connecting and parsing; each failure here becomes an ERROR:
            // message and therefore a thrown exception.
            if (e.message == null) {
                ClientConnection.lastConnectionError = "ERROR:" + e.toString()
            } else {
                ClientConnection.lastConnectionError = "ERROR:" + e.message
            }
        }
    }

    if (result == null) {
        result = emptyList<UserCompany>()
    }

    // Launcher failures, non-ok statuses, unhandled HTTP codes and caught exceptions all leave
    // this non-null, and the computed result is then discarded.
    if (ClientConnection.lastConnectionError != null) {
        throw Exception(ClientConnection.lastConnectionError ?: "")
    }
    result
}
