/*
 * Sends a named method call with arguments to a remote service as JSON over HTTPS and turns the
 * reply into whatever type the caller asks for. doJSONRequest reads the host, ports and session
 * from MyApp.instance and, when vmUseHouston is set, first posts to a launcher endpoint. It then
 * writes the request body through setPostRequestContent and maps the response code to a return
 * value. A package-archive reply goes to doWriteAPKUpgradeFile and comes back as a content Uri.
 * Each failure returns null and leaves its reason in the shared lastConnectionError.
 */
package com.lorrovia.valuemobile.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object ClientConnection {
    /**
     * Passed as the app query parameter of the launcher request.
     */
    var appName = "ValueMobile"
    // Captures the generic type argument of an anonymous subclass so Gson can deserialize into it
    abstract class TypeReference<T>() : Comparable<TypeReference<T>> {
        /**
         * Works only through a subclass that fixes T, as in object : TypeReference<Foo>() {},
         * where index 0 of the superclass arguments is Foo.
         */
        val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        /**
         * Every pair of references compares as equal.
         */
        override fun compareTo(other: TypeReference<T>): Int { return 0 }
    }
    /**
     * Null after a request that reached the server and got a usable reply; otherwise holds the
     * message. A null result with a null error therefore means an ok status with no result field.
     */
    var lastConnectionError: String? = null
    /**
     * Must run before responseCode is read, because the body can only be written before the
     * response is fetched.
     */
    fun setPostRequestContent(conn: HttpURLConnection, jsonObject: JSONObject)    {
        conn.doOutput = true
        conn.connectTimeout = 5000; conn.readTimeout = 5000 // getOutputStream connects: the callers' timeouts come too late
        val os = conn.getOutputStream()
        val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
        writer.write(jsonObject.toString())
        writer.flush()
        writer.close()
        os.close()
     }
    /**
     * Reified so the anonymous TypeReference below captures the caller's concrete T at each call
     * site.
     */
    inline fun <reified T> doJSONRequest(serviceName: String, methodName: String, args: List<JsonArg> = listOf()): T? {
        val type = object : TypeReference<T>() {}.type
        val user = MyApp.instance.userSession
        val host = MyApp.instance.vmHostName
        if (MyApp.instance.vmUseHouston)    {
            val launchUrl = java.net.URL("http://" + host + ":" + MyApp.instance.vmHoustonPort +"/DSLaunch/launch?app=" + appName)
            val launchConn = launchUrl.openConnection() as HttpURLConnection
            try {
                launchConn.setRequestMethod("POST")
                launchConn.connect()
                lastConnectionError = "Unknown launcher error. Possible network error"
                val reader = launchConn.inputStream.bufferedReader(Charsets.UTF_8)
                var launchRetMsg =  reader.readText()
                lastConnectionError = ""
                // do a check on "Houston Success: "
                if (!launchRetMsg.startsWith("Houston Success: "))   {
                    // The launcher's whole reply text becomes the error shown to the caller.
                    lastConnectionError  = launchRetMsg
                    return null
                }
            } catch (e: Exception) {
                // Some exceptions carry no message, so toString supplies at least the class name.
                if (e.message == null)
                    lastConnectionError = "LAUNCH NETWORK ERROR:" + e.toString()
                else
                    lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
                return null
            } finally {
                launchConn.disconnect()
            }
        }
        // Also clears the empty string left by a successful launch.
        lastConnectionError = null
        var retObj: T?
        try {
            val gson = Gson()
            val session = if (user != null) {
                    // Replaces the stored password on the shared session object itself before it
                    // is serialized.
                    user.Pwd = MyApp.instance.cachedPwd.toString()
                    ",session:" + gson.toJson(user)
            } else         {
                    ""
            }
            // For example, with no user and args a=1, b="x", the result is
            // {object:Acct,method:get,args:{a:1,b:"x"}}; org.json's JSONObject accepts these
            // unquoted names, and toString sends them quoted.
            var argsStr = "{object:" + serviceName + session + ",method:" + methodName + ",args:{"
            var argsJoined = ""
            for (arg in args)   {
                // Only the first argument goes in without a leading comma.
                if (argsJoined.length == 0)
                    argsJoined += arg.argName + ":" + gson.toJson(arg.argVal)
                else
                    argsJoined += ",${arg.argName}:" + gson.toJson(arg.argVal)
            }
            argsStr += argsJoined + "}}"
            val jsonObject = JSONObject(argsStr)
            // The request goes to the host root, with no path.
            val url = URL("https://" + host + ":" + MyApp.instance.vmHostPort)
            val conn = url.openConnection() as HttpsURLConnection
            try {
                conn.setRequestMethod("POST")
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setPostRequestContent(conn, jsonObject)
                // Make the connection
                conn.readTimeout = 5000
                conn.connectTimeout = 5000
                conn.connect()
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Cast without a check, so a caller expecting this reply must ask for Uri.
                    if (conn.contentType == "application/vnd.android.package-archive")
                        return doWriteAPKUpgradeFile(conn.content as InputStream) as T
                    else {
                        val reader = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8"))
                        val responseBody = reader.readText()
                        reader.close()
                        val jsonResult: JsonObject = gson.fromJson(responseBody, JsonObject::class.java)
                        // and does not short-circuit, so a reply without status still calls
                        // get("status"), and the exception lands in the outer catch.
                        if (jsonResult.has("status") and (jsonResult.get("status").asString == "ok")) {
                            // The result is written back to JSON text and parsed again with the
                            // captured type, so any shape Gson can map works.
                            retObj = if (jsonResult.has("result")) gson.fromJson( gson.toJson(jsonResult.get("result")), type) else null
                            return retObj
                        }
                        // A status of "denied", for example, becomes "Server error: denied".
                        lastConnectionError = "Server error: " + jsonResult.get("status").asString
                        return null
                    }
                } else if (conn.responseCode == HttpURLConnection.HTTP_CREATED)    {
                    // For 201 the status message text is returned, and for 202 the raw content
                    // object.
                    return conn.responseMessage as T
                }
                else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED)    {
                    return conn.content as T
                } else    {
                    if (conn.responseMessage != null)   {
                        lastConnectionError  = conn.responseMessage
                        // Turns literal backslash-n sequences into real line breaks.
                        lastConnectionError = lastConnectionError!!.replace("\\n", "\n")
                    } else
                        lastConnectionError = "A network error has occurred. Please try again."
                    return null
                }
            } finally {
                conn.disconnect()
            }
        }
        catch (e: java.lang.Exception)  {
            if (e.message == null)
                lastConnectionError = "ERROR:" + e.toString()
            else
                lastConnectionError = "ERROR:" + e.message
            return null
        }
    }
    /**
     * Each call writes to the same myVMApp.apk. openFileOutput in private mode replaces the
     * earlier contents, and createNewFile does nothing if the file exists.
     */
    fun doWriteAPKUpgradeFile(clientApplicationFile: InputStream): Uri {
        clientApplicationFile.use { input ->
            val filesDir = MyApp.instance.applicationContext.filesDir
            val apkFile = File(filesDir, "myVMApp.apk")
            apkFile.createNewFile()
            MyApp.instance.applicationContext.openFileOutput(apkFile.name, Context.MODE_PRIVATE).use { output ->
                input.copyTo(output)
            }
        }
        // Content URI of the written APK, exposed through the app's FileProvider
        val apkFile = File(MyApp.instance.applicationContext.filesDir, "myVMApp.apk")
        val packageName = MyApp.instance.applicationContext.packageName
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", or getUriForFile throws.
        val apkURI = FileProvider.getUriForFile(MyApp.instance.applicationContext, "$packageName.fileprovider", apkFile)
        return apkURI
    }
}
