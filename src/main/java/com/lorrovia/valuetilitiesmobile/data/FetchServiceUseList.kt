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

internal suspend fun fetchServiceUseList(unitName:String): List<ServiceUse> {
    val m = VTServiceMethods.JSONGetServiceUseAddList
    val arrArgs = arrayListOf(
            JsonArg("UnitName",unitName)
    )
    val serviceArgs:List<JsonArg> = arrArgs

    val clientConnInst = ValueTilitiesService.clientConnInst
    var vResult:List<ServiceUse>?
    // run the call NOT on the UI thread - and wait for results
    vResult = withContext(Dispatchers.IO) {
        val imApp = MyApp.instance
        val serviceName = ValueTilitiesService.serviceName
        val targetType = ServiceUseListTypeReference().type
        val session = imApp.userSession
        val hostName = imApp.vmHostName
        var response: List<ServiceUse>?
        response = null
        if (imApp.vmUseHouston) {
            // into "launcher" mode - just to kickstart valuemobileserver
            val appName = clientConnInst.appName
            val connUrl = URL("http://" + hostName + ":" + imApp.vmHoustonPort + "/DSLaunch/launch?app=" + appName)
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
                val lResponse = reader.readText()
                clientConnInst.lastConnectionError = ""
                // a success response keeps tight coupling to DSHouston library
                if (lResponse.startsWith("Houston Success: ")) {
                    bLaunched = true
                } else {
                    clientConnInst.lastConnectionError = lResponse
                }
            } catch (e: Exception) {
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
            var strServiceCall: String = "{"
            strServiceCall += "object:$serviceName"
            val strSession: String = if (session!=null) {
                session.Pwd = "${MyApp.instance.cachedPwd}"
                ",session:" + gson.toJson(session)
            } else ""
            strServiceCall += strSession
            strServiceCall += ",method:" + m.name
            strServiceCall += ",args:{"
            // iterate the args into the method request
            var args: String = ""
            for (arg: JsonArg in serviceArgs) {
                if (args.length == 0) {
                    args += "" + arg.argName + ":" + gson.toJson(arg.argVal)
                } else {
                    args += "," + arg.argName + ":" + gson.toJson(arg.argVal)
                }
            }
            strServiceCall += args

            strServiceCall += "}" // end of args:{
            strServiceCall += "}" // end of object:{
            val jsonString = JSONObject(strServiceCall)
            var infStream: InputStream?
            var reader: BufferedReader? = null
            var serverResult: String?
            val serverUrl = URL("https://" + hostName + ":" + imApp.vmHostPort)
            val stock = serverUrl.openConnection() as HttpsURLConnection
            try {
                stock.setRequestMethod("POST")
                stock.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                clientConnInst.setPostRequestContent(stock, jsonString)
                stock.setReadTimeout(5000)
                stock.setConnectTimeout(5000)
                stock.connect()
                val resCode = stock.getResponseCode()
                if (resCode == HttpURLConnection.HTTP_OK) {
                    // this is only relevant in app-upgrade scenarios
                    val imSpecialContentType = stock.getContentType()
                    if (imSpecialContentType == "application/vnd.android.package-archive") {
                        val imIS = stock.getContent()
                        val writtenPath = clientConnInst.doWriteAPKUpgradeFile(imIS as InputStream)
                        response = writtenPath as List<ServiceUse>
                    } else {
                        infStream = stock.getInputStream()
                        reader = BufferedReader(InputStreamReader(infStream, "UTF-8"))
                        serverResult = reader.readText()
                        reader.close()
                        infStream.close()
                        val json: JsonObject
                        json = gson.fromJson(serverResult, JsonObject::class.java)
                        if ((json.has("status")) and (json.get("status").getAsString() == "ok")) {
                            // good response - unwrap the result
                            if (json.has("result")) {
                                response = gson.fromJson(gson.toJson(json.get("result")), targetType)
                            }
                        } else {
                            val sss = json.get("status")
                            clientConnInst.lastConnectionError = "Server error: " + sss.asString
                        }
                    }
                } else if (stock.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    val message = stock.getResponseMessage()
                    response = gson.fromJson(message, targetType)
                } else if (stock.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
                    response = gson.fromJson(InputStreamReader(stock.getInputStream(), "UTF-8"), targetType)
                } else {
                    if (stock.getResponseMessage() != null) {
                        clientConnInst.lastConnectionError = stock.getResponseMessage()

                        val errMsg = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                        clientConnInst.lastConnectionError = errMsg
                    } else {
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                    }
                }
            } finally {
                stock.disconnect()
            }
        } catch (e: Exception) {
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

    if (vResult == null) vResult = emptyList()
    if (ValueTilitiesService.clientConnInst.lastConnectionError != null) throw(Exception(ValueTilitiesService.clientConnInst.lastConnectionError))
    return vResult
}
