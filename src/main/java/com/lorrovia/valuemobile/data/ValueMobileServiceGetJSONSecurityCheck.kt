/*
 * Asks the server whether the current user may call a named service method, and returns the
 * server's Boolean answer. The work runs on the IO dispatcher in two stages. An optional launcher
 * POST goes out first. Then a JSON command carrying the session and arguments is POSTed over
 * HTTPS, and the status code and content type decide how the reply is read. Both stages report
 * failure only through the shared ClientConnection.lastConnectionError. The function checks that
 * field and throws with its text instead of returning.
 */
package com.lorrovia.valuemobile.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.io.readText
import kotlin.text.Charsets

// - ============================================================== -
// Invoke Security Check on the server for the given service and method.
// If a houston launcher is configured it is called first.
// Return value is the server's result, false when there is none.
// Throws an Exception when a connection error was recorded.
// - ============================================================== -
suspend fun ValueMobileService.jsonSecurityCheckRequest(CallServiceName: String, CallMethodName: String): Boolean = withContext(Dispatchers.IO) {
    // Stays null unless a response branch sets it; a null is turned into false on return.
    var rtnValue: Boolean? = null

    var args = ArrayList<JsonArg>()
    args.add(JsonArg("UserName", MyApp.instance.getUserName()))
    args.add(JsonArg("ServiceName", CallServiceName))
    args.add(JsonArg("MethodName", CallMethodName))

    val serviceName = ValueMobileService.serviceName
    // The TypeToken lets gson turn the server's "result" element, the 201 reason phrase or the 202
    // body into a Boolean.
    val returnType = object : TypeToken<Boolean>() {}.type
    val userSession = MyApp.instance.userSession
    val vmHostName = MyApp.instance.vmHostName
    var methodName = "CheckSecurity"

    // call the houston launcher
    var launchSuccess = true
    if (MyApp.instance.vmUseHouston) {
        val appName = ClientConnection.appName
        val launchConnection = URL("http://$vmHostName:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=$appName")
            .openConnection() as HttpURLConnection
        try {
            launchConnection.setRequestMethod("POST")
            launchConnection.connect()
            ClientConnection.lastConnectionError = "Unknown launcher error. Possible network error"
            val launchResponse = launchConnection.inputStream.bufferedReader(Charsets.UTF_8).readText()
            ClientConnection.lastConnectionError = ""
            // Any launcher reply without this exact prefix becomes the error text verbatim.
            if (!launchResponse.startsWith("Houston Success: ")) {
                ClientConnection.lastConnectionError = launchResponse
                launchSuccess = false
            }
        } catch (e: Exception) {
            if (e.message == null) ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.toString()
            else ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
            launchSuccess = false
        } finally {
            launchConnection.disconnect()
        }
    }
    // Both failure paths above leave a non-null message, so this throws in practice rather than
    // returning false.
    if (!launchSuccess) {
        if (ClientConnection.lastConnectionError != null) throw Exception(ClientConnection.lastConnectionError)
        return@withContext rtnValue ?: false
    }

    // houston launcher success, call the web service
    ClientConnection.lastConnectionError = null
    lateinit var url: URL
    lateinit var connection: HttpsURLConnection
    var servResponse: String? = null
    try {
        // Create URL
        val gson = Gson()
        var sessionInfo = ""
        // The cached password is written onto the shared session object before it is serialized,
        // so the session sent always carries it.
        if (userSession != null) {
            userSession.Pwd = MyApp.instance.cachedPwd.toString()
            sessionInfo = ",session:" + gson.toJson(userSession)
        }
        // The keys are unquoted, which the lenient JSONObject parser accepts. With service S and
        // method M the command becomes
        // {object:<serviceName>,session:{...},method:CheckSecurity,args:{UserName:"<user>",ServiceName:"S",MethodName:"M"}}.
        val commandStart = "{object:$serviceName$sessionInfo,method:$methodName,args:{"
        var argsString = ""
        for (arg in args) {
            // Only the first argument is written without a leading comma; each value is
            // gson-encoded, so strings arrive quoted.
            if (argsString.length == 0) argsString += "${arg.argName}:${gson.toJson(arg.argVal)}"
            else argsString += ",${arg.argName}:${gson.toJson(arg.argVal)}"
        }
        val command = "$commandStart$argsString}}"
        val requestObject = JSONObject(command)
        // The command is POSTed to the bare host and port, with no path.
        url = URL("https://$vmHostName:${MyApp.instance.vmHostPort}")

        // Create connection
        connection = url.openConnection() as HttpsURLConnection
        try {
            connection.setRequestMethod("POST")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            ClientConnection.setPostRequestContent(connection, requestObject)

            // Code to make sure that this call does not hang the service
            connection.setReadTimeout(5000 /* milliseconds */);
            connection.setConnectTimeout(5000 /* milliseconds */);

            // Send Request and get Response
            connection.connect()
            // Reading responseCode is what actually sends the request and waits for the status
            // line.
            val res = connection.responseCode
            if (res == HttpsURLConnection.HTTP_OK) {
                // An APK content type means the body is an upgrade package; whatever the writer
                // returns is cast to Boolean as the result.
                if (connection.contentType == "application/vnd.android.package-archive") {
                    val inpStream = connection.content as InputStream
                    rtnValue = ClientConnection.doWriteAPKUpgradeFile(inpStream) as Boolean
                } else
                {
                    val responseStream: InputStream = connection.inputStream
                    val responseStreamReader = BufferedReader(InputStreamReader(responseStream, "UTF-8"))
                    servResponse = responseStreamReader.readText()

                    // Perform some checks and if it is ok, return the result
                    responseStreamReader.close()
                    responseStream.close()
                    val response = gson.fromJson(servResponse, JsonObject::class.java)
                    // A status of "ok" with no "result" element leaves rtnValue null, so the
                    // caller gets false.
                    if (response.has("status") and response.get("status").asString.equals("ok")) {
                        // if method call was to return a result
                        if (response.has("result")) rtnValue = gson.fromJson<Boolean>(gson.toJson(response.get("result")), returnType)
                    } else ClientConnection.lastConnectionError = "Server error: " + response.get("status").asString
                }
            } else {
                // For 201 the answer is taken from the reason phrase, and for 202 it is parsed
                // from the body.
                if (connection.responseCode == HttpURLConnection.HTTP_CREATED)
                    rtnValue = gson.fromJson<Boolean>(connection.responseMessage, returnType)
                else if (connection.responseCode == HttpURLConnection.HTTP_ACCEPTED)
                    rtnValue = gson.fromJson<Boolean>(InputStreamReader(connection.inputStream, "UTF-8"), returnType)
                else if (connection.responseMessage != null) {
                    ClientConnection.lastConnectionError = connection.responseMessage
                    // Turns literal backslash-n sequences sent by the server into real line
                    // breaks.
                    ClientConnection.lastConnectionError = ClientConnection.lastConnectionError!!.replace("\\n", "\n")
                } else ClientConnection.lastConnectionError = "A network error has occurred. Please try again."
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        // Any exception from building, sending or parsing is recorded with an "ERROR:" prefix;
        // toString is used when the exception has no message.
        if (e.message == null) ClientConnection.lastConnectionError = "ERROR:" + e.toString()
        else ClientConnection.lastConnectionError = "ERROR:" + e.message
    }
    // The error field was cleared before the service call, so only a failure from this call throws
    // here. On success the result is returned, or false when none was set.
    if (ClientConnection.lastConnectionError != null) throw Exception(ClientConnection.lastConnectionError)
    rtnValue ?: false
}
