/*
 * Sends the given body as UTF-8 JSON with the caller's HTTP method and optional Authorization
 * header, then returns the response text. A status from 200 to 399 is read from the normal stream
 * and any other status from the error stream. Every exception is printed and turned into an empty
 * string, so callers see failure as "".
 */
package com.oblevan.attendance.model.helper

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

object HttpHandlerPOST {
    fun makeServiceCall(reqUrl: String, body: String?, header: HashMap<String, String>?, type: String): String {
        return try {
            val url = URL(reqUrl)
            // The connection is wrapped by Firebase Performance so the request is traced, and the
            // cast expects an http or https URL.
            val urlConnection: HttpURLConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            urlConnection.requestMethod = type
            urlConnection.doOutput = true
            urlConnection.connectTimeout = 10000
            urlConnection.readTimeout = 10000
            urlConnection.setRequestProperty("Content-Type", "application/json")
            // Only the "Authorization" entry of header is sent, and other keys are ignored.
            if (header != null && header.containsKey("Authorization"))
                urlConnection.setRequestProperty("Authorization", header["Authorization"])
            urlConnection.connect()
            val outputStream: OutputStream = urlConnection.outputStream
            // A null body throws here, so the caller gets "".
            outputStream.write(body!!.toByteArray(charset("UTF-8")))
            outputStream.close()
            val status = urlConnection.responseCode
            // For example, 404 or 500 is read from errorStream, while 302 is read from
            // inputStream.
            if (status < 200 || status > 399) {
                val errorStream = urlConnection.errorStream
                BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { it.readText() }
            } else {
                val inputStream = urlConnection.inputStream
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
