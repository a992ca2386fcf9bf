/*
 * Uploads one file with form fields as a single multipart/form-data POST, built by hand over
 * HttpURLConnection. The headers of every part go into one string, which is written first. The
 * file bytes are then streamed straight from disk, and the closing boundary follows. So the file
 * part must always stay last.
 */
package torsaria.com.searchbyimage

import android.util.Log

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object CustomHttpUploader {

    /**
     * Posts the params and the file as multipart/form-data and returns the response body, or null
     * when the upload fails or the server answers with an error status.
     */
    fun multipartRequest(urlTo: String, params: Map<String, String>, filePath: String,
                         fileField: String, fileMimeType: String): String? {
        // The boundary carries the current time so it differs between requests; multipart needs
        // that it never occurs inside a field value or the file bytes.
        val boundary = "*****" + System.currentTimeMillis() + "*****"
        val lineEnd = "\r\n"
        var connection: HttpURLConnection? = null
        try {
            val file = File(filePath)
            connection = URL(urlTo).openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary)

            connection.outputStream.use { out ->
                val text = StringBuilder()
                for ((key, value) in params) {
                    text.append("--" + boundary + lineEnd)
                    text.append("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd + lineEnd)
                    text.append(value + lineEnd)
                }
                text.append("--" + boundary + lineEnd)
                text.append("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.name + "\"" + lineEnd)
                text.append("Content-Type: " + fileMimeType + lineEnd + lineEnd)
                out.write(text.toString().toByteArray())
                file.inputStream().use { it.copyTo(out) }
                // The leading CRLF ends the file part's body, and the trailing -- marks this
                // boundary as the last one.
                out.write((lineEnd + "--" + boundary + "--" + lineEnd).toByteArray())
            }

            // Reading responseCode waits for the server's answer; any status of 400 or more gives
            // null without reading a body.
            if (connection.responseCode >= 400) {
                Log.e("SBI", "Upload failed with status " + connection.responseCode)
                return null
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            Log.e("SBI", "Upload failed", e)
            return null
        } finally {
            // Runs on every exit, the early null returns and the caught IOException included.
            connection?.disconnect()
        }
    }
}
