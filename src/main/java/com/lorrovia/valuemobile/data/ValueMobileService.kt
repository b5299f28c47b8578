/*
 * Wraps the app's server calls as coroutine methods that run on the IO dispatcher, and also reads
 * the device's Wi-Fi IPv4 address. Most methods hand straight off to ClientConnection or to
 * request functions defined elsewhere. doCheckForAppUpdate instead builds its own request. When
 * the launcher is enabled, it first asks the launcher to start the server app, then posts a
 * GETANDROIDCLIENTVERSION request over HTTPS. Failures are passed back through
 * ClientConnection.lastConnectionError, which is shared, mutable state that doCheckForAppUpdate
 * clears, sets and reads.
 */
package com.lorrovia.valuemobile.data

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.util.Log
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

/*
---------------------------------------------------------
CREATE THE OBJECT
---------------------------------------------------------
*/
object ValueMobileService
/*
---------------------------------------------------------
RETURN "JSONSystemService"
---------------------------------------------------------
*/
{
    // Private backing value, exposed read-only through serviceName, which fills the "object" field
    // of the request body built in doCheckForAppUpdate.
    private var ServiceName = "JSONSystemService"
    val serviceName : String
        get() = ServiceName
    /*
    ---------------------------------------------------------
    RETURN IP ADDRESS
    ---------------------------------------------------------
    */
    fun getLocalIpAddress(): String? {
        try {
            // Any exception, including a failed cast when the context is null, is logged and
            // turned into a null result instead of being thrown.
            return (MyApp.instance.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.ipAddress.ipToString()
        } catch (e: Exception){
            Log.e("IP Address", e.toString())
            return null
        }
    }
    private fun Int.ipToString(): String = with(this) {
        return (this and 0xFF).toString() + "." +
               (this shr 8 and 0xFF) + "." +
               (this shr 16 and 0xFF) + "." +
               (this shr 24 and 0xFF)
    }
    /*
    ---------------------------------------------------------
    SEND GETAFCDATESET MESSAGE TO ATOM SERVER
    ---------------------------------------------------------
    */
    val clientConnInst = ClientConnection

    suspend fun getAFCDateSet(): AFCDateSet?
            = withContext(Dispatchers.IO) {
        // withContext moves this blocking fetch onto an IO thread so the calling coroutine's
        // thread is not blocked.
        clientConnInst.fetchAFCDateSet()
    }
    /*
    ---------------------------------------------------------
    SEND LOGIN REQUEST TO ATOM SERVER
    ---------------------------------------------------------
    */
    suspend fun doLogin(userName : String, pwd : String, companyName : String? = null, branchName : String? = null): Unit
            = withContext(Dispatchers.IO)
    {
        // The Unit return type throws away whatever loginRequest yields. Callers only learn that
        // the call finished or threw.
        loginRequest(userName, pwd, companyName, branchName)
    }
    /*
    ---------------------------------------------------------
    SEND LOGOUT REQUEST TO ATOM SERVER
    ---------------------------------------------------------
    */
    suspend fun doLogout(): Unit
            = withContext(Dispatchers.IO)
    {
        logoutRequest()
    }
    /*
    ---------------------------------------------------------
    SEND GETANDROIDCLIENTVERSION REQUEST TO ATOM SERVER
    ---------------------------------------------------------
    */
    suspend fun doCheckForAppUpdate(myAppName : String, myAppVersion : String): String
            = withContext(Dispatchers.IO)
    {
        // Only the app name goes to the server. myAppVersion is never sent and is only compared
        // locally at the end.
        val args = listOf(JsonArg("AppName", myAppName))
        // The anonymous subclass keeps the generic type at runtime so Gson can decode the "result"
        // element below as a String.
        val type = object : ClientConnection.TypeReference<String>() {}.type
        val userSession = MyApp.instance.userSession
        val vmHostName = MyApp.instance.vmHostName
        // Each failure path leaves this block with null, and the elvis after it turns that into
        // "". Whether an error happened is recorded only in lastConnectionError.
        val latestVersion : String = run {
            // have the launcher start the server app before sending the request
            if (MyApp.instance.vmUseHouston) {
                val appName = clientConnInst.appName
                // The launcher is called over plain HTTP on its own port, with the server app's
                // name as the app query parameter.
                val launchConnection = URL("http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName).openConnection() as HttpURLConnection
                try {
                    launchConnection.requestMethod = "POST"
                    launchConnection.connect()
                    clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                    val launchResult = launchConnection.inputStream.bufferedReader().readText()
                    clientConnInst.lastConnectionError = ""
                    // Any launcher reply without this prefix is stored as the error text. Because
                    // that text is non-null, the method throws after the block.
                    if (!launchResult.startsWith("Houston Success: ")) {
                        clientConnInst.lastConnectionError = launchResult
                        return@run null
                    }
                } catch (e: Exception) {
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + (e.message ?: e.toString())
                    return@run null
                } finally {
                    launchConnection.disconnect()
                }
            }
            // The error is reset to null here because a successful launch leaves it as "", and any
            // non-null value, even empty, makes the check after the block throw.
            clientConnInst.lastConnectionError = null
            try {
                val gson = Gson()
                val session = if (userSession != null) {
                    // This writes the cached password into the shared session object itself before
                    // it is serialized, so the change outlives this call.
                    userSession.Pwd = MyApp.instance.cachedPwd.toString()
                    ",session:" + gson.toJson(userSession)
                } else {
                    ""
                }
                // request body: {object:<service>,session:<session>,method:<method>,args:{name:value,...}}
                var argString = ""
                // Builds the comma-separated args body with JSON-encoded values. For example, an
                // AppName of X gives AppName:"X", and the request becomes
                // {object:JSONSystemService,session:{...},method:GETANDROIDCLIENTVERSION,args:{AppName:"X"}}.
                for (arg in args) {
                    if (argString.isEmpty()) {
                        argString = argString + arg.argName + ":" + gson.toJson(arg.argVal)
                    } else {
                        argString = argString + "," + arg.argName + ":" + gson.toJson(arg.argVal)
                    }
                }
                // The keys are left unquoted. org.json's parser accepts unquoted keys, so this
                // text parses as a JSONObject.
                val request = JSONObject("{object:" + serviceName + session + ",method:GETANDROIDCLIENTVERSION,args:{" + argString + "}}")
                val connection = URL("https://" + vmHostName + ":" + MyApp.instance.vmHostPort).openConnection() as HttpsURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    clientConnInst.setPostRequestContent(connection, request)
                    // Both timeouts are five seconds. Hitting either one raises an exception that
                    // the outer catch records as an error.
                    connection.readTimeout = 5000
                    connection.connectTimeout = 5000
                    connection.connect()
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        // An APK content type means the server sent the upgrade file itself.
                        // Whatever doWriteAPKUpgradeFile returns is cast to String and becomes the
                        // version. If it is not a String, the cast throws and the outer catch
                        // handles it.
                        if (connection.contentType == "application/vnd.android.package-archive") {
                            return@run clientConnInst.doWriteAPKUpgradeFile(connection.content as InputStream) as String
                        }
                        val inputStream = connection.inputStream
                        val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                        val response = reader.readText()
                        reader.close()
                        inputStream.close()
                        val jsonObj = gson.fromJson(response, JsonObject::class.java)
                        // If status is "ok" but there is no "result", the block falls through to
                        // null with no error, so the caller gets "".
                        if (jsonObj.has("status") and (jsonObj["status"].asString == "ok")) {
                            if (jsonObj.has("result")) {
                                return@run gson.fromJson<String>(gson.toJson(jsonObj["result"]), type)
                            }
                        } else {
                            clientConnInst.lastConnectionError = "Server error: " + jsonObj["status"].asString
                        }
                    } else if (connection.responseCode == HttpURLConnection.HTTP_CREATED) {
                        // For 201 Created, the version is taken from the HTTP reason phrase, not
                        // from the body.
                        return@run connection.responseMessage as String
                    } else if (connection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                        // For 202 Accepted, the whole raw body is returned as the version text.
                        return@run InputStreamReader(connection.inputStream, "UTF-8").readText()
                    } else if (connection.responseMessage != null) {
                        clientConnInst.lastConnectionError = connection.responseMessage
                        // Turns literal backslash-n sequences in the server's message into real
                        // line breaks.
                        clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Also catches exceptions thrown by the casts and Gson decoding above, and
                // prefixes the message with ERROR:.
                clientConnInst.lastConnectionError = "ERROR:" + (e.message ?: e.toString())
            }
            null
        } ?: ""
        // clientConnInst is this same ClientConnection object, so any error text set above,
        // including an empty string, ends up in this exception.
        if (ClientConnection.lastConnectionError != null) {
            throw Exception(ClientConnection.lastConnectionError ?: "")
        }
        // For example, latestVersion "2.1" with myAppVersion "2.0" returns "2.1". An equal version
        // or an empty result returns "", meaning no update.
        if (latestVersion != "" && myAppVersion != latestVersion) latestVersion else ""
    }
    /*
    --------------------------------------------------------------------
    SEND GETAPPUPDATEURI REQUEST TO ATOM SERVER
    --------------------------------------------------------------------
    */
    suspend fun getAppUpdateUri(context : Context, myAppName : String): Uri?
            = withContext(Dispatchers.IO)
    {
        // The Uri comes from ClientConnection. The context parameter plays no part in the request.
        clientConnInst.fetchAppUpdateUri( myAppName )
    }
    /*
    ---------------------------------------------------------
    SEND JSONSecurityCheck REQUEST TO ATOM SERVER
    ---------------------------------------------------------
    */
    suspend fun getJSONSecurityCheck(context : Context, serviceName : String, methodName : String): Boolean
            = withContext(Dispatchers.IO)
    {
        /*call jsonSecurityCheckRequest and return result*/
        jsonSecurityCheckRequest( serviceName, methodName )
    }
    /*
    ---------------------------------------------------------
    SEND FetchCompaniesPerUser REQUEST TO ATOM SERVER
    ---------------------------------------------------------
    */
    suspend fun doFetchCompaniesPerUser(userName: String): List<UserCompany>
            = withContext(Dispatchers.IO)
    {
        // The whole request runs on the IO dispatcher, and its list is returned unchanged.
        fetchCompaniesPerUserRequest(userName)
    }
    /*
    ---------------------------------------------------------
    SEND FetchCompanyBranchList REQUEST TO ATOM SERVER
    ---------------------------------------------------------
    */
    suspend fun doFetchCompanyBranchList(companyName: String = "%"): List<CompanyBranch>
            = withContext(Dispatchers.IO)
    {
        // If no company name is given, "%" is sent as is.
        fetchCompanyBranchListRequest(companyName)
    }
}
