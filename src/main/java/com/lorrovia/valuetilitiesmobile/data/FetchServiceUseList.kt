/*
 * Fetches the ServiceUse records for one unit from a remote JSON service, doing all network work
 * on the IO dispatcher. When launcher mode is on, it first POSTs to a launch endpoint and stops if
 * that reply is not a success. It then builds a JSON request naming the service object, the
 * session, the method and its arguments, POSTs it over HTTPS, and decodes the reply's result into
 * a List<ServiceUse>. Failures are recorded in the shared clientConnInst.lastConnectionError
 * instead of being returned. After the IO block any non-null error there is rethrown as an
 * Exception, so a caller gets either a list or an exception.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * unitName is sent as the only argument, UnitName; an empty list is returned when the server gave
 * no result and no error was recorded.
 */
internal suspend fun fetchServiceUseList(unitName:String): List<ServiceUse> {
    val method = VTServiceMethods.JSONGetServiceUseAddList
    val arrArgs = arrayListOf(
            JsonArg("UnitName",unitName)
    )
    val serviceArgs:List<JsonArg> = arrArgs

    val clientConnInst = ValueTilitiesService.clientConnInst
    var vResult:List<ServiceUse>?
    // run the call NOT on the UI thread - and wait for results
    vResult = withContext(Dispatchers.IO) {
        val app = MyApp.instance
        val serviceName = ValueTilitiesService.serviceName
        val targetType = ServiceUseListTypeReference().type
        val session = app.userSession
        val hostName = app.vmHostName
        var response: List<ServiceUse>?
        response = null
        // Launcher mode POSTs to the launch endpoint on vmHoustonPort before the real call; only a
        // reply starting with "Houston Success: " lets the call go on.
        if (app.vmUseHouston) {
            // into "launcher" mode - just to kickstart valuemobileserver
            val appName = clientConnInst.appName
            val connUrl = URL("http://" + hostName + ":" + app.vmHoustonPort + "/DSLaunch/launch?app=" + appName)
            val houston = connUrl.openConnection() as HttpURLConnection
            var bLaunched = false
            try {
                // make the request
                houston.setRequestMethod("POST")
                houston.connect()

                // interpret the response
                clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                val inStream = houston.getInputStream()
                val reader = BufferedReader(InputStreamReader(inStream, Charsets.UTF_8))
                val launchReply = reader.readText()
                clientConnInst.lastConnectionError = ""
                // a success response keeps tight coupling to DSHouston library
                if (launchReply.startsWith("Houston Success: ")) {
                    bLaunched = true
                } else {
                    // A non-success launcher reply is kept word for word as the error.
                    clientConnInst.lastConnectionError = launchReply
                }
            } catch (e: Exception) {
                // The exception message is used, or its toString when the message is null, with a
                // prefix that sets launch failures apart from service failures.
                if (e.message == null) {
                    val errMsg = "LAUNCH NETWORK ERROR:" + e.toString()
                    clientConnInst.lastConnectionError = errMsg
                } else {
                    val errMsg = "LAUNCH NETWORK ERROR:" + e.message
                    clientConnInst.lastConnectionError = errMsg
                }
            } finally {
                houston.disconnect()
            }
            // launcher failed - give up, leaving the error message set
            if (!bLaunched) return@withContext null
        }
        // now just act normal
        clientConnInst.lastConnectionError = null
        try {
            val gson = Gson()
            // Builds relaxed JSON with unquoted keys, which org.json's JSONObject accepts; for
            // unitName "A1" the arguments become args:{UnitName:"A1"}, each value quoted by Gson.
            var strServiceCall: String = "{"
            strServiceCall += "object:$serviceName"
            val strSession: String = if (session!=null) {
                // Writes the cached password into the session object before Gson serializes it, so
                // the request's session includes it.
                session.Pwd = "${MyApp.instance.cachedPwd}"
                ",session:" + gson.toJson(session)
            } else ""
            strServiceCall += strSession
            strServiceCall += ",method:" + method.name
            strServiceCall += ",args:{"
            // iterate the args into the method request
            var args: String = ""
            for (arg: JsonArg in serviceArgs) {
                // The first argument gets no leading comma and later ones are comma-separated, so
                // the argument list never starts with a comma.
                if (args.length == 0) {
                    args += "" + arg.argName + ":" + gson.toJson(arg.argVal)
                } else {
                    args += "," + arg.argName + ":" + gson.toJson(arg.argVal)
                }
            }
            strServiceCall += args

            strServiceCall += "}" // end of args:{
            strServiceCall += "}" // end of object:{
            val requestJson = JSONObject(strServiceCall)
            var infStream: InputStream?
            var reader: BufferedReader? = null
            var serverResult: String?
            val serverUrl = URL("https://" + hostName + ":" + app.vmHostPort)
            val connection = serverUrl.openConnection() as HttpsURLConnection
            try {
                connection.setRequestMethod("POST")
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                clientConnInst.setPostRequestContent(connection, requestJson)
                // Read and connect timeouts of 5000 ms; a timeout throws and is recorded by the
                // outer catch as an "ERROR:" message.
                connection.setReadTimeout(5000)
                connection.setConnectTimeout(5000)
                connection.connect()
                val resCode = connection.getResponseCode()
                if (resCode == HttpURLConnection.HTTP_OK) {
                    // this is only relevant in app-upgrade scenarios
                    val contentType = connection.getContentType()
                    // An APK content type is handed to doWriteAPKUpgradeFile instead of being
                    // parsed as JSON.
                    if (contentType == "application/vnd.android.package-archive") {
                        val apkStream = connection.getContent()
                        val writtenPath = clientConnInst.doWriteAPKUpgradeFile(apkStream as InputStream)
                        response = writtenPath as List<ServiceUse>
                    } else {
                        infStream = connection.getInputStream()
                        reader = BufferedReader(InputStreamReader(infStream, "UTF-8"))
                        serverResult = reader.readText()
                        reader.close()
                        infStream.close()
                        val json: JsonObject
                        json = gson.fromJson(serverResult, JsonObject::class.java)
                        // A reply such as {"status":"ok","result":[...]} has its result
                        // re-serialized and parsed with targetType to get typed items; with status
                        // ok but no result, response stays null and the caller gets an empty list
                        // without an error.
                        if ((json.has("status")) and (json.get("status").getAsString() == "ok")) {
                            // good response - unwrap the result
                            if (json.has("result")) {
                                response = gson.fromJson(gson.toJson(json.get("result")), targetType)
                            }
                        } else {
                            clientConnInst.lastConnectionError = "Server error: " + json.get("status").asString
                        }
                    }
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    val message = connection.getResponseMessage()
                    response = gson.fromJson(message, targetType)
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
                    response = gson.fromJson(InputStreamReader(connection.getInputStream(), "UTF-8"), targetType)
                } else {
                    if (connection.getResponseMessage() != null) {
                        clientConnInst.lastConnectionError = connection.getResponseMessage()

                        // Turns literal backslash-n pairs in the status message into real line
                        // breaks.
                        val errMsg = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                        clientConnInst.lastConnectionError = errMsg
                    } else {
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                    }
                }
            } finally {
                // Disconnecting in finally runs on every path, including when a step above throws.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any exception, whether from building the request, the network or JSON parsing, drops
            // a partly set response.
            response = null
            if (e.message == null) {
                val errMsg = "ERROR:" + e.toString()
                clientConnInst.lastConnectionError = errMsg
            } else {
                val errMsg = "ERROR:" + e.message
                clientConnInst.lastConnectionError = errMsg
            }
        }
        response
    }

    // Null becomes an empty list before the error check, so a recorded error still wins and is
    // thrown instead.
    if (vResult == null) vResult = emptyList()
    if (ValueTilitiesService.clientConnInst.lastConnectionError != null) throw(Exception(ValueTilitiesService.clientConnInst.lastConnectionError))
    return vResult
}
