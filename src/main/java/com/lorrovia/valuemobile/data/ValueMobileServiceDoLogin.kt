/*
 * Logs in by first asking the launcher at the Houston port to start the service when vmUseHouston
 * is set, then posting a DoLogin command over HTTPS and storing the new UserSession in MyApp only
 * if the call succeeds. The login arguments and any session already stored are turned into a JSON
 * command. The reply code and body decide what becomes the session ID. Every failure inside the
 * block is recorded in the shared ClientConnection.lastConnectionError instead of being thrown,
 * and only that field decides afterwards whether loginRequest throws.
 */
package com.lorrovia.valuemobile.data

import com.lorrovia.valuemobile.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Runs on the IO dispatcher. It throws with the localized already-logged-in message when MyApp
 * reports a login, and otherwise with whatever text was left in
 * ClientConnection.lastConnectionError.
 */
@Throws(Exception::class)
suspend fun ValueMobileService.loginRequest(userName: String, pwd: String, companyName: String?, branchName: String?) {
    withContext(Dispatchers.IO) {
        // Checked first, so a second login sends no request and does not touch the cached
        // password.
        if (MyApp.instance.isLoggedIn() == true) throw Exception(MyApp.instance.applicationContext.getString(R.string.alreadyloggedin))
        val LocalArgs = ArrayList<JsonArg>()
        val addr = InetAddress.getLocalHost()
        val HostName = addr.hostName
        // A missing local address is sent as an empty string, not as null.
        var ipAddr = ValueMobileService.getLocalIpAddress() ?: ""
        val AndroidDeviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
        // The last argument leaves the session ID empty; it is filled from the reply at the end.
        val LoginSession =
            UserSession(userName, pwd, companyName, branchName, HostName, ipAddr, AndroidDeviceName, null)
        // Stored before the call, so a session already held in MyApp is serialized with this
        // password, even if the login then fails.
        MyApp.instance.cachedPwd = pwd
        LocalArgs.add(JsonArg("LoginSession", LoginSession))
        val ServiceName = ValueMobileService.serviceName
        // The anonymous subclass carries String as the runtime type used to turn the reply's
        // result into the session ID.
        val ResultTypeReference = object : ClientConnection.TypeReference<String>() {}
        val ResultType = ResultTypeReference.type
        var userSession: UserSession? = MyApp.instance.userSession
        var hostName = MyApp.instance.vmHostName
        // Each failing path ends the block with null and leaves a message in lastConnectionError;
        // each success path returns the ID directly.
        val sessionId: Any? = run {
            // the Houston launcher has to start the service before it can be called
            if (MyApp.instance.vmUseHouston == true) {
                val houstonCallUrl = "http://${hostName}:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=" + ClientConnection.appName
                (URL(houstonCallUrl).openConnection() as HttpURLConnection).apply {
                    try {
                        requestMethod = "POST"
                        connect()
                        // If reading the launcher reply throws, the catch overwrites this message
                        // with the exception text; a complete read clears it to an empty string.
                        ClientConnection.lastConnectionError = "Unknown launcher error. Possible network error"
                        val launchResult = this.inputStream.bufferedReader(Charsets.UTF_8).readText()
                        ClientConnection.lastConnectionError = ""
                        // Any reply without this prefix is kept word for word as the error, and
                        // the HTTPS call is skipped.
                        if (!launchResult.startsWith("Houston Success: ")) {
                            ClientConnection.lastConnectionError = launchResult
                            return@run null
                        }
                    } catch (e: Exception) {
                        ClientConnection.lastConnectionError = if (e.message === null) "LAUNCH NETWORK ERROR:" + e.toString() else "LAUNCH NETWORK ERROR:" + e.message
                        return@run null
                    } finally {
                        disconnect()
                    }
                }
            }
            // Clears the launcher's empty string, or a leftover from an earlier call, so only this
            // request's outcome is checked at the end.
            ClientConnection.lastConnectionError = null
            var con: HttpsURLConnection? = null
            try {
                val GSON = Gson()
                var SessionArgString = ""
                // A session that is already stored gets its password refreshed from cachedPwd and
                // is sent as the session field.
                if (userSession !== null) {
                    userSession.Pwd = MyApp.instance.cachedPwd.toString()
                    SessionArgString = ",session:" + GSON.toJson(userSession)
                }
                var ArgsJsonString = ""
                // Keys are left unquoted, which org.json's JSONObject accepts when it parses the
                // text below. With one argument the text becomes
                // {object:<serviceName>,session:{...},method:DoLogin,args:{LoginSession:{...}}},
                // and the session part is absent when no session is stored.
                var Command =
                    "{object:" + ServiceName + SessionArgString + ",method:" + "DoLogin" + ",args:{"
                for (Arg in LocalArgs) {
                    // A comma goes only between arguments, so two arguments give a:x,b:y with no
                    // leading comma.
                    if (ArgsJsonString.length == 0) {
                        ArgsJsonString = ArgsJsonString + Arg.argName + ":" + GSON.toJson(Arg.argVal)
                    } else {
                        ArgsJsonString =
                            ArgsJsonString + "," + Arg.argName + ":" + GSON.toJson(Arg.argVal)
                    }
                }
                Command += ArgsJsonString + "}}"
                val requestJson = JSONObject(Command)
                // The request goes to the server root at vmHostPort with no path; the method is
                // named inside the body.
                val wsURL =  "https://" + hostName + ":" + MyApp.instance.vmHostPort
                val url = URL(wsURL)
                con = (url.openConnection() as HttpsURLConnection)
                con!!.apply {
                    try {
                        con!!.requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        ClientConnection.setPostRequestContent(this, requestJson)
                        // Both limits are 5000 ms and are set before connect so that they apply to
                        // this request.
                        readTimeout = 5000
                        connectTimeout = 5000
                        connect()
                        // check response
                        if (con!!.responseCode == HttpsURLConnection.HTTP_OK) {
                            // An APK body is written out as an upgrade file, and the location
                            // returned for it becomes the session ID.
                            if (con!!.contentType == "application/vnd.android.package-archive") {
                                val apkStream = con!!.getContent() as InputStream
                                val uri = ClientConnection.doWriteAPKUpgradeFile(apkStream);
                                return@run uri as String
                            } else {
                                val inputStream = con!!.inputStream
                                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                                val responseText = reader.readText()
                                reader.close()
                                inputStream.close()
                                val response = GSON.fromJson(responseText, JsonObject::class.java)
                                // `and` evaluates both sides, so a reply without status fails on
                                // get("status") and ends in the outer catch. A status of ok
                                // without a result leaves the block at null with no error, so the
                                // login succeeds with a null session ID.
                                if (response.has("status") and (response.get("status").asString == "ok")) {
                                    if (response.has("result")) {
                                        return@run GSON.fromJson(GSON.toJson(response.get("result")), ResultType)
                                    }
                                } else {
                                    ClientConnection.lastConnectionError = "Server error: " + response.get("status").asString
                                }
                            }
                        } else if (con!!.responseCode == HttpsURLConnection.HTTP_CREATED) {
                            return@run con!!.responseMessage as String
                        } else if (con!!.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                            return@run InputStreamReader(con!!.inputStream, "UTF-8").readText()
                        } else if (con!!.responseMessage !== null) {
                            ClientConnection.lastConnectionError = con!!.getResponseMessage()
                            ClientConnection.lastConnectionError = ClientConnection.lastConnectionError!!.replace(
                                "\\n",
                                "\n"
                            )
                        } else {
                            ClientConnection.lastConnectionError = "A network error has occurred. Please try again."
                        }
                    } finally {
                        // Runs on every branch, including the early returns from the block.
                        disconnect()
                    }
                }
            } catch (e: java.lang.Exception) {
                // Failures in building the URL, parsing, connecting or reading end here. When the
                // message is null, toString gives the class name instead, e.g.
                // "ERROR:java.net.SocketTimeoutException".
                if (e.message === null) ClientConnection.lastConnectionError = "ERROR:" + e.toString() else ClientConnection.lastConnectionError = "ERROR:" + e.message
            }
            null
        }
        // The cast accepts null, and each value returned above is a String or null.
        LoginSession.SessionID = sessionId as String?
        if (ClientConnection.lastConnectionError != null) throw Exception(ClientConnection.lastConnectionError)
        // Reached only when no error was recorded, so a failed login leaves the previous MyApp
        // session as it was.
        MyApp.instance.userSession = LoginSession
    }
}
