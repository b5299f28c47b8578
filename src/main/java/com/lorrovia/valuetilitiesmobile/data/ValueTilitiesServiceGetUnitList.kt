/*
 * Fetches the estate unit list for one village from the remote service. When the app is set to use
 * Houston, it first POSTs a plain HTTP launch request and continues only if that reply confirms
 * success. It then builds a JSON request naming the service, the session and the method, POSTs it
 * over HTTPS, and decodes the reply by status code and content type. Both steps record failures in
 * the shared clientConnInst.lastConnectionError field, and the function throws an Exception
 * carrying that text whenever the field is non-null at the end.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.UserSession
import com.google.gson.Gson
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Sends the village name as the only argument. Returns an empty list when the call succeeds with
 * no result, and throws with the stored error text on any failure.
 */
suspend fun ValueTilitiesService.unitListRequest(village:String): List<EstateUnit> {
    val serviceArgs: List<JsonArg> = listOf<JsonArg>(
        JsonArg("Village", village)
    )
    val methodName: String = VTServiceMethods.JSONGetUnitList.name
    // Runtime type List<EstateUnit>, needed because Gson cannot recover a generic list's element
    // type from a plain class literal.
    val returnType: java.lang.reflect.Type = ValueTilitiesServiceGetUnitListRequestType().type
    var result: List<EstateUnit>? = null
    val session: UserSession? = MyApp.instance.userSession
    val hostNameString: String = MyApp.instance.vmHostName
    // When this flag is set, the same host name is used for a launcher call on vmHoustonPort, and
    // the service request only follows a successful launch.
    if (MyApp.instance.vmUseHouston) {
        // the app has to be launched through Houston first
        val houstonDom: String = hostNameString
        val houstonPort: Int = MyApp.instance.vmHoustonPort
        val endpointName: String = clientConnInst.appName
        val launchEndpoint: URL = URL("http://${houstonDom}:${houstonPort}/DSLaunch/launch?app=${endpointName}")
        var launchConnection: HttpURLConnection = launchEndpoint.openConnection() as HttpURLConnection
        var launched: Boolean = false
        try {
            launchConnection.requestMethod = "POST"
            launchConnection.connect()
            var respMsg: String = "Unknown launcher error. Possible network error"
            clientConnInst.lastConnectionError = respMsg
            var responseInput = launchConnection?.inputStream
            respMsg = responseInput!!.bufferedReader().readText()
            clientConnInst.lastConnectionError = ""
            var statusStr: String = "Houston Success: "
            // Only a reply that starts with this exact prefix, trailing space included, counts as
            // a launch; any other body becomes the error text.
            if (respMsg.startsWith(statusStr)) {
                launched = true
            } else {
                launched = false
                clientConnInst.lastConnectionError = respMsg
            }
        }
        catch (e: Exception) {
            if (e.message == null) {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:"+ e.toString()
            }
            else {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:"+ e.message
            }
            launched = false
        }    finally {
            launchConnection!!.disconnect()
        }
        // A failed launch throws with the stored text and never reaches the service request.
        if (!launched) {
            if (clientConnInst.lastConnectionError != null) {
                throw kotlin.Exception(clientConnInst.lastConnectionError)
            }
            return emptyList<EstateUnit>()
        }
    }
    // Clears the shared field, including the empty string a successful launch leaves behind,
    // because any non-null value at the end is thrown.
    clientConnInst.lastConnectionError = null
    try {
        var sessionArg: String = ""
        if (session != null) {
            // Writes the cached password onto the shared session object so that Gson includes it
            // when the session is serialized into the request.
            session.Pwd = MyApp.instance.cachedPwd.toString()
            sessionArg = ",session:${Gson().toJson(session)}"
        }
        // The keys are unquoted, which org.json accepts. fold puts commas only between arguments,
        // so Village North gives args:{Village:"North"}, and a second argument B=1 would give
        // args:{Village:"North",B:1}.
        val reqText: String =
            "{object:${serviceName}${sessionArg},method:${methodName},args:{${serviceArgs.fold("", { acc, arg -> if (acc.isEmpty()) "${acc}${arg.argName}:${Gson().toJson(arg.argVal)}" else "${acc},${arg.argName}:${Gson().toJson(arg.argVal)}" })}}}"
        val jsonObj: JSONObject = JSONObject(reqText)
        val requestEndpoint: URL = URL("https://${hostNameString}:${MyApp.instance.vmHostPort}")
        val connection: HttpsURLConnection = requestEndpoint.openConnection() as HttpsURLConnection
        try {
            var httpReqCode: Int = 0
            var isAPKStream: Boolean = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            clientConnInst.setPostRequestContent(connection, jsonObj)
            // Both timeouts are 5000 ms and are set before connect so they apply to this attempt.
            connection.setReadTimeout(5000)
            connection.setConnectTimeout(5000)
            connection.connect()
            httpReqCode = connection.responseCode
            if (httpReqCode == HttpURLConnection.HTTP_OK) {
                // A 200 response code means the call was executed on the server. The 'status' field
                // of the body tells whether it completed without errors at the service level ('ok');
                // any other status is reported as the error.
                val ct: String? = connection.getContentType()
                // The header must match this whole value exactly, so a content type with extra
                // parameters takes the JSON path.
                if (ct  == "application/vnd.android.package-archive") {
                    isAPKStream = true
                }
                if (isAPKStream) {
                    // An APK stream: write it out as the upgrade file
                    var responseStream: InputStream? = connection.getContent() as InputStream
                    result = clientConnInst.doWriteAPKUpgradeFile(responseStream!!) as List<EstateUnit>
                }
                else {
                    var respInput = connection.inputStream
                    val reader = BufferedReader(InputStreamReader(respInput, "UTF-8"))
                    var responseText = reader.readText()
                    reader.close()
                    respInput.close()
                    // The response is based on the service return object, a unit Json object {status:ok|cause,[result:]}
                    val jresult = Gson().fromJson(responseText, com.google.gson.JsonObject::class.java)
                    // Status must be exactly ok. An ok reply with no result field leaves result
                    // null, which ends as an empty list.
                    if (jresult.has("status") and (jresult.get("status").asString == "ok")) {
                        if (jresult.has("result")) {
                            // The result element is written back to JSON text and re-read with
                            // returnType, so Gson builds EstateUnit objects rather than generic
                            // maps.
                            result = Gson().fromJson(Gson().toJson(jresult.get("result")), returnType)
                        }
                    }
                    else {
                        result = null
                        // The status text itself is the cause, so status locked becomes Server
                        // error: locked, which is thrown at the end.
                        val cause: String = jresult.get("status").asString
                        clientConnInst.lastConnectionError = "Server error: "+ cause
                    }
                }
            }
            else if (connection.responseCode == HttpURLConnection.HTTP_CREATED) {
                // 201: the response message is taken as the result
                result = Gson().fromJson(connection.responseMessage, returnType)
            }
            else if (connection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                // 202: the content is taken as the result
                result = Gson().fromJson(InputStreamReader(connection.inputStream, "UTF-8"), returnType)
            }
            else {
                // Any other response code: report the response message as the error
                if (connection.responseMessage != null) {
                    clientConnInst.lastConnectionError = connection.responseMessage
                    // Turns each two-character backslash-n sequence into a real line break, so
                    // a\nb shows on two lines.
                    clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                }
            }
        }
        finally {
            connection.disconnect()
        }
    }
    catch (e: Exception) {
        // URL, JSON, network and parsing failures all land here and become text prefixed with
        // ERROR:.
        if (e.message == null) {
            clientConnInst.lastConnectionError = "ERROR:"+ e.toString()
        }
        else {
            clientConnInst.lastConnectionError = "ERROR:"+ e.message
        }
    }
    // Error text from an unhandled status code, a non-ok status or an exception is rethrown as a
    // plain Exception carrying only that message.
    if (clientConnInst.lastConnectionError != null) {
        throw kotlin.Exception(clientConnInst.lastConnectionError)
    }
    return if(result != null ) result else emptyList<EstateUnit>()
}
