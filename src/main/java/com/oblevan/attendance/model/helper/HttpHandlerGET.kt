/*
 * Performs a blocking HTTP GET through a Firebase Performance-instrumented connection and returns
 * the whole body as one string. Bodies with 2xx and 3xx codes come from the input stream, and
 * others come from the error stream. Any IOException, including a timeout, yields the text
 * "Request Timeout". A malformed URL or any other error yields null. On Android the call must run
 * off the main thread.
 */
package com.oblevan.attendance.model.helper

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

object HttpHandlerGET {


    fun makeServiceCall(reqUrl: String, header: HashMap<String, String>?): String? {
        var response: String? = null
        try {
            val url = URL(reqUrl)
            val conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            conn.setRequestMethod("GET")
            // A server that stops sending ends the read after the same 10 s as the connect.
            conn.setConnectTimeout(10000)
            conn.setReadTimeout(10000)

            // Only two header keys are used: Authorization is copied as given, and the presence of
            // Content-Type sends application/json whatever value the map holds.
            if (header != null && header.containsKey("Authorization")) {
                conn.setRequestProperty("Authorization", header["Authorization"])
            }
            if (header != null && header.containsKey("Content-Type")) {
                conn.setRequestProperty(
                    "Content-Type",
                    "application/json"
                )
            }
            val responseCode = conn.getResponseCode()
            val stream: InputStream?

            // 2xx and 3xx responses are read from the input stream, all others from the error stream
            if (HttpURLConnection.HTTP_OK <= responseCode
                && 399 >= responseCode
            ) {
                stream = conn.getInputStream()
            } else {
                stream = conn.getErrorStream()
            }
            // A null error stream makes the !! throw, which the generic catch turns into a null
            // result.
            response = convertStreamToString(BufferedInputStream(stream!!))

        } catch (e: MalformedURLException) {
            Log.e(Constants.TAG, "MalformedURLException: " + e.message)
        } catch (e: IOException) {
            response = "Request Timeout"
            Log.e(Constants.TAG, "IOException: " + e.message)
        } catch (e: Exception) {
            Log.e(Constants.TAG, "Exception: " + e.message)
        }

        return response

    }

    /**
     * readLine drops line breaks, so "a\nb" comes back as "ab". A read error returns the text
     * gathered so far, and the finally block closes the stream in every case.
     */
    private fun convertStreamToString(inputStream: InputStream): String {
        val reader = BufferedReader(InputStreamReader(inputStream))
        val sb = StringBuilder()
        var response: String? = null
        try {
            response = reader.readLine()
            while (response != null) {
                sb.append(response)
                response = reader.readLine()
            }
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception in GET")
        } finally {
            try {
                inputStream.close()
            } catch (e: IOException) {
                Log.d(Constants.TAG, "Exception in GET close")
            }

        }
        return sb.toString()
    }
}
