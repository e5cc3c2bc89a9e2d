/*
 * Builds multipart/form-data request bodies for Volley and passes raw responses back unparsed.
 * DataPart reads a whole file into memory when it is constructed. SendRequest.getBody walks the
 * map returned by parameters(), which subclasses override, and writes each non-null entry as a
 * part. Scalars become text parts and DataPart values become file parts. HashMaps are flattened to
 * key[subKey] and ArrayLists to key[]. A final closing boundary ends the body. The boundary is
 * fixed once per request instance and shared by getBody and getBodyContentType.
 */
package eu.selnodex.sushicolor.services.api.tools

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class Tools {

    /**
     * Holds a file's name, bytes and optional MIME type for one file part.
     */
    class DataPart {
        var fileName: String
        var content: ByteArray
        var type: String? = null
        constructor(name: String, file: File,mimeType : String?) {
            fileName = name
            var input = DataInputStream(BufferedInputStream(FileInputStream(file)))
            // The buffer is sized from file.length() converted to Int, and readFully throws if the
            // file yields fewer bytes; use closes the stream in either case.
            content = ByteArray(file.length().toInt())
            input.use { it.readFully(content) }
            type = mimeType
        }
    }

    open class SendRequest : Request<NetworkResponse> {

        private val twoHyphens = "--"
        private val lineEnd = "\r\n"
        /**
         * Computed once, so every part and the Content-Type header use the same value, for example
         * "apiclient-" followed by the current millisecond count.
         */
        private val boundary = "apiclient-" + System.currentTimeMillis()

        private val listener: Response.Listener<NetworkResponse>

        constructor(method: Int, url: String, listener: Response.Listener<NetworkResponse>, errorListener: Response.ErrorListener) : super(method, url, errorListener) {
            this.listener = listener
        }

        override fun getBody(): ByteArray? {
            val bos = ByteArrayOutputStream()
            val dos = DataOutputStream(bos)

            try {
                // Recogemos los parámetros del request
                var params: Map<String, Any?>? = this.parameters()
                params?.run {

                    // Entries with null values are skipped, so their keys do not appear in the
                    // form at all.
                    for ((key, value) in params) {

                        if (value != null) {
                            processParams(dos, key, value)
                        }

                    }
                }

                // closing HTTP end
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)

                // For the map {"name" to "a"} with boundary B, the result is
                // "--B\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\na\r\n--B--\r\n".
                return bos.toByteArray()
            } catch (e: IOException) {
                // Any write failure yields null rather than a partial body.
                return null
            }

        }

        @Throws(IOException::class)
        private fun processParams(dataOutputStream: DataOutputStream, key: String, value: Any) {

            // Matches on the exact runtime class name. Subclasses and unlisted types, such as
            // Double or the LinkedHashMap that mutableMapOf returns, match no branch and write
            // nothing.
            when (value.javaClass.toString()) {
                "class java.lang.String" -> {
                    buildTextPart(dataOutputStream, key, value.toString())
                }
                "class java.lang.Integer" -> {
                    buildTextPart(dataOutputStream, key, value.toString())
                }
                "class java.lang.Long" -> {
                    buildTextPart(dataOutputStream, key, value.toString())
                }
                "class java.lang.Float" -> {
                    buildTextPart(dataOutputStream, key, value.toString())
                }
                "class java.lang.Boolean" -> {
                    buildTextPart(dataOutputStream, key, value.toString())
                }
                DataPart::class.java.toString() -> {
                    buildDataPart(dataOutputStream, key, value as DataPart)
                }
                "class java.util.HashMap" -> {

                    // Recurses with bracketed keys: key "user" with subKey "age" becomes
                    // "user[age]", and deeper maps give "user[a][b]". Null sub-values are skipped.
                    var subMap: HashMap<String, Any?> = value as HashMap<String, Any?>

                    for ((subKey, subValue) in subMap) {

                        if (subValue != null) {
                            processParams(dataOutputStream, key + "[" + subKey + "]", subValue)
                        }
                    }

                }

                "class java.util.ArrayList" -> {
                    // Each element is posted under the same name, so the list [1, 2] under "tags"
                    // yields two parts named "tags[]".
                    var subList: ArrayList<Any> = value as ArrayList<Any>

                    for (element in subList) {
                        processParams(dataOutputStream, key + "[]", element)
                    }
                }
            }
        }

        /**
         * The default empty map makes the body contain only the closing boundary.
         */
        open fun parameters(): Map<String, Any?>? {
            return mutableMapOf()
        }

        override fun getBodyContentType(): String {
            // Must carry the same boundary that getBody writes, or the server cannot split the
            // parts.
            return "multipart/form-data;boundary=" + boundary
        }


        override fun deliverResponse(response: NetworkResponse) {
            listener.onResponse(response)
        }


        override fun deliverError(error: VolleyError){
            errorListener!!.onErrorResponse(error);
        }



        override fun parseNetworkResponse(response: NetworkResponse?): Response<NetworkResponse> {
            try {

                // The response is passed through unchanged, with a cache entry built from its
                // headers. Any exception becomes a ParseError, which Volley routes to
                // deliverError.
                return Response.success<NetworkResponse>(
                        response,
                        HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (e: Exception) {
                return Response.error<NetworkResponse>(ParseError(e))
            }

        }

        @Throws(IOException::class)
        private fun buildTextPart(dataOutputStream: DataOutputStream, parameterName: String, parameterValue: String) {
            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd)
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + parameterName + "\"" + lineEnd)
            dataOutputStream.writeBytes(lineEnd)
            // The value is encoded as UTF-8 by toByteArray and written byte by byte, while
            // writeBytes writes only the low byte of each header character.
            for (b in parameterValue.toByteArray()) {
                dataOutputStream.writeByte(b.toInt())
            }
            dataOutputStream.writeBytes(lineEnd)
        }

        @Throws(IOException::class)
        private fun buildDataPart(dataOutputStream: DataOutputStream, inputName: String, dataFile: DataPart) {
            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd)
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + inputName + "\"; filename=\"" + dataFile.fileName + "\"" + lineEnd)
            // The Content-Type line is written only when the type has characters other than spaces
            // and control characters.
            if (dataFile.type != null &&  dataFile.type!!.trim { it <= ' ' }.isNotEmpty()) {
                dataOutputStream.writeBytes("Content-Type: " + dataFile.type + lineEnd)
            }
            dataOutputStream.writeBytes(lineEnd)

            val fileInputStream = ByteArrayInputStream(dataFile.content)
            var bytesAvailable = fileInputStream.available()

            // Copies in chunks of at most 1 MiB. For 2.5 MiB of content the loop writes 1 MiB, 1
            // MiB and 0.5 MiB. The next read asks for 0 bytes, returns 0 and ends the loop. Empty
            // content gives a part with an empty body.
            val maxBufferSize = 1024 * 1024
            var bufferSize = Math.min(bytesAvailable, maxBufferSize)
            val buffer = ByteArray(bufferSize)

            var bytesRead = fileInputStream.read(buffer, 0, bufferSize)

            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bufferSize)
                bytesAvailable = fileInputStream.available()
                bufferSize = Math.min(bytesAvailable, maxBufferSize)
                bytesRead = fileInputStream.read(buffer, 0, bufferSize)
            }

            // Ends the file data with CRLF before the next boundary or the closing boundary.
            dataOutputStream.writeBytes(lineEnd)
        }



    }

}
