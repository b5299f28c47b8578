/*
 * Wraps estate-service requests as suspend calls that run on the IO dispatcher, most of them by
 * handing off to a request helper and copying the result into a new mutable list. getMeter builds
 * its own request instead: it may first POST to a launch endpoint on the VM host, and only if that
 * succeeds does it send one HTTPS request naming the service, session, method and arguments.
 * ClientConnection.lastConnectionError is the shared error channel. getMeter clears it before its
 * HTTPS call, sets it on any failure, and throws its text at the end.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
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
 * Single shared instance. serviceName goes into the object field of every request getMeter sends,
 * and because it is an internal var, code in the same module can change the target service.
 */
object ValueTilitiesService {
    internal var serviceName = "VTJSONEstateService"
    val clientConnInst = ClientConnection

    fun  getServiceName():String {
        return serviceName
    }

    /**
     * withContext(Dispatchers.IO) keeps the blocking helper off the caller's thread, and
     * toMutableList gives the caller a new list of its own.
     */
    suspend fun getVillageList(): MutableList<Village> = withContext(Dispatchers.IO) {
        val villageList: MutableList<Village> = villageListRequest().toMutableList()

        return@withContext villageList
    }

    suspend fun getUnitList(village: String): MutableList<EstateUnit> = withContext(Dispatchers.IO) {

        val unitList  = unitListRequest(village).toMutableList()
        return@withContext unitList
    }

    /**
     * Returns null when the server answers ok without a result node, and throws an Exception
     * carrying lastConnectionError whenever any step has set it. RaiseIfNotFound is only passed on
     * to the server as an argument.
     */
    suspend fun getMeter(meterNo: String, meterType: TMeterType, raiseIfNotFound: Boolean = false): Meter?
    {
        return withContext(Dispatchers.IO) {
            val tmpArgs: MutableList<JsonArg> = java.util.ArrayList<JsonArg>()
            tmpArgs.add(JsonArg("MeterNo", meterNo))
            tmpArgs.add(JsonArg("MeterType", meterType))
            tmpArgs.add(JsonArg("RaiseIfNotFound", raiseIfNotFound))
            // The anonymous subclass captures the generic type Meter so Gson can deserialize into
            // it.
            val meterTypeReference = object: ClientConnection.TypeReference<Meter>() {}.type
            val tmpMethod = VTServiceMethods.JSONGetMeter.name
            val currentUserSession = MyApp.instance.userSession
            var returnVal: Meter? = null
            // Stays true unless the Houston launch fails
            var launched = true

            //Check if using Houston or Android VM
            if (MyApp.instance.vmUseHouston)
            {
                // appName becomes the app query parameter of the launch URL.
                val tmpAppId = clientConnInst.appName

    // Create URL
                val endpoint = URL("http://${MyApp.instance.vmHostName}:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=${tmpAppId}")
    // Create connection
                val myConnection: HttpURLConnection = endpoint.openConnection() as HttpURLConnection

                try {
                    myConnection.setRequestMethod("POST")
                    myConnection.connect()
                    clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                    val responseMsg: String = myConnection.inputStream.bufferedReader().readText()
                    // Once the body is read, the error is reset to an empty string. It is non-null
                    // but gets cleared at the next step when the launch succeeded.
                    clientConnInst.lastConnectionError = ""
                    // A body such as "Houston Success: started" lets the flow continue. Any other
                    // body becomes the error text, and with launched false the HTTPS call is
                    // skipped and that text is thrown at the end.
                    if(!responseMsg.startsWith("Houston Success: ")) {
                        clientConnInst.lastConnectionError = responseMsg
                        launched = false
                    }
                }
                catch (ex: Exception) {
                    clientConnInst.lastConnectionError = if (ex.message == null)
                        "LAUNCH NETWORK ERROR:" + ex.toString()
                    else
                        "LAUNCH NETWORK ERROR:" + ex.message
                    launched = false

                } finally {
                    // Runs whether the launch succeeded or threw.
                    myConnection.disconnect()
                }


            }
            //Direct call to Android VM, also after a successful Houston launch
            if (launched) {
                // Clearing the error here means the final check only sees failures from this call,
                // not earlier ones.
                clientConnInst.lastConnectionError = null
                var conn: HttpsURLConnection? = null
                try {
                    val gson = Gson()
                    // When a session exists, its Pwd is set from the cached password and the whole
                    // session is appended as a session field. Without one, the field is left out.
                    val sessionArg = if (currentUserSession != null) {
                        currentUserSession.Pwd = "${MyApp.instance.cachedPwd}"
                        ",session:" + gson.toJson(currentUserSession)
                    } else {
                        ""
                    }
                    // Joins the arguments as name:json pairs separated by commas. For meterNo "M1"
                    // and raiseIfNotFound false this gives
                    // MeterNo:"M1",MeterType:…,RaiseIfNotFound:false.
                    var tArgs = ""
                    for (argRec in tmpArgs) {

                        if (tArgs.isEmpty()) {

                            tArgs = "${tArgs}${argRec.argName}:${gson.toJson(argRec.argVal)}"

                        } else {
                            tArgs =
                                "${tArgs}," + argRec.argName + ":" + gson.toJson(argRec.argVal)

                        }
                    }
                    // The ${"}"} closes the args object, giving
                    // {object:VTJSONEstateService,session:{…},method:JSONGetMeter,args:{…}}. The
                    // keys are unquoted, and org.json's lenient parser accepts them on the next
                    // line.
                    val tmpRequestStr = "{object:$serviceName$sessionArg,method:$tmpMethod,args:{$tArgs${"}"}}"
                    // A malformed string throws here, and the outer catch turns that into an
                    // "ERROR:" message.
                    val postDataJsonObj = JSONObject(tmpRequestStr)
                    var responseStr: String? = null
                    var responseCode: Int
                    val url = URL("https://${MyApp.instance.vmHostName}:${MyApp.instance.vmHostPort}")
                    conn = url.openConnection() as HttpsURLConnection

                    try {

                        conn.setRequestMethod("POST")
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        clientConnInst.setPostRequestContent(
                            conn,
                            postDataJsonObj
                        )
                        // Five-second read and connect limits, set before connect so they apply to
                        // this request.
                        conn.readTimeout = 5000
                        conn.connectTimeout = 5000
                        conn.connect()

                        responseCode = conn.getResponseCode()

                        when (responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                if (conn.contentType == "application/vnd.android.package-archive") {
                                    val tempIS = conn.content as InputStream

                                    val apkUri = clientConnInst.doWriteAPKUpgradeFile(tempIS)

                                    returnVal = apkUri as Meter


                                } else {

                                    val resultInputStream = conn.inputStream

                                    val streamReader =
                                        BufferedReader(InputStreamReader(resultInputStream, "UTF-8"))

                                    responseStr = streamReader.readText()
                                    streamReader.close()
                                    resultInputStream.close()

                                    // The server wraps its answer in an envelope with status and
                                    // result fields.
                                    val jobj = gson.fromJson(responseStr, JsonObject::class.java)
                                    //  A good reply from Server has status "ok" and a result node
                                    if (jobj.has("status") and (jobj.get("status").asString == "ok")) {
                                        // The result node is serialized back to a string and
                                        // parsed with the Meter type. If status is ok but there is
                                        // no result, returnVal stays null and no error is set.
                                        if (jobj.has("result")) {
                                            returnVal = gson.fromJson(
                                                gson.toJson(jobj.get("result")),
                                                meterTypeReference
                                            )
                                        }
                                    } else {
                                        // Any status other than ok becomes the thrown message,
                                        // e.g. "Server error: denied".
                                        clientConnInst.lastConnectionError =
                                            "Server error: " + jobj.get("status").asString
                                    }
                                }
                            }
                            HttpURLConnection.HTTP_CREATED ->
                            {
                                // For 201, the reason phrase itself is parsed as the Meter JSON.
                                returnVal = gson.fromJson(conn.responseMessage, meterTypeReference)
                            }
                            HttpURLConnection.HTTP_ACCEPTED ->
                            {
                                // For 202, the body stream is parsed directly without being read
                                // into a string first.
                                returnVal = gson.fromJson(InputStreamReader(conn.inputStream, "UTF-8"), meterTypeReference)
                            }
                            else -> {

                                // For other codes, the reason phrase is used as the error, with
                                // literal backslash-n pairs turned into real line breaks, so
                                // "Bad\\nInput" shows on two lines.
                                if (conn.responseMessage != null) {
                                    clientConnInst.lastConnectionError = conn.responseMessage
                                    clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                                }
                                else {
                                    clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                                }
                            }
                        }
                    } finally {
                        conn?.disconnect()
                    }
                } catch (ex: Exception) {
                    // Any exception from building, sending or parsing ends up here, so it reaches
                    // the throw below instead of escaping raw.
                    clientConnInst.lastConnectionError = if (ex.message == null)
                        "ERROR:" + ex.toString()
                    else
                        "ERROR:" + ex.message
                }

            }

            // Both launch and HTTPS failures surface here as one Exception type, with only the
            // text telling them apart.
            if (clientConnInst.lastConnectionError != null)
                throw Exception(clientConnInst.lastConnectionError)
            return@withContext returnVal
        }
    }

    /**
     * Unlike the other list calls, this one returns the helper's List as it is, with no mutable
     * copy.
     */
    suspend fun getMeterList(unitName: String, village: String): List<Meter> = withContext(Dispatchers.IO) {

        val meterList  = meterListRequest(village = village, unitName = unitName)
        return@withContext meterList
    }

    suspend fun getServiceList(): MutableList<Service> = withContext(Dispatchers.IO) {

        val serviceList  = serviceListRequest().toMutableList()
        return@withContext serviceList
    }

    suspend fun getServiceUseList(unitName: String): MutableList<ServiceUse> = withContext(Dispatchers.IO) {

        val serviceUseList  = fetchServiceUseList(unitName).toMutableList()
        return@withContext serviceUseList
    }

    /**
     * The nullable result from the helper is passed straight through to the caller.
     */
    suspend fun serviceUseAdd(serviceUse: ServiceUse): ServiceUse? = withContext(Dispatchers.IO) {

        val addedServiceUse  = serviceUseAddRequest(serviceUse)
        return@withContext addedServiceUse
    }


    suspend fun getVTPeriod(): String? = withContext(Dispatchers.IO) {
        val period  = vtPeriodRequest()
        return@withContext period
    }

    /**
     * The saved reading comes back as a Meter, or null, from the helper.
     */
    suspend fun saveMeterReading(meterReading: MeterReading): Meter? = withContext(Dispatchers.IO) {

        val returnedMeter  = meterReadingSaveRequest(meterReading)
        return@withContext returnedMeter
    }

}
