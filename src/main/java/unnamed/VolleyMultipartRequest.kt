/*
 * Writes a multipart/form-data body by hand for Volley. getBody emits text fields from params
 * first, then file parts from getByteData, then the closing delimiter. Every part is separated by
 * one boundary string, which getBodyContentType also puts in the header. The server's reply is
 * handed unparsed to the listener.
 */
package unnamed

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream

/**
 * A Volley request with a multipart/form-data body made of getParams() as text fields and
 * getByteData() as files. The listener gets the raw NetworkResponse.
 */
open class VolleyMultipartRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    /**
     * Fixed once per request, so the header from getBodyContentType and every delimiter written by
     * getBody carry the same value.
     */
    private val boundary = "volley-${System.currentTimeMillis()}"

    /**
     * Subclasses override this to add file parts. The default null adds none, so the body holds
     * only text fields.
     */
    open fun getByteData(): MutableMap<String, DataPart>? = null

    override fun getBodyContentType(): String = "multipart/form-data; boundary=$boundary"

    override fun getBody(): ByteArray {
        val body = ByteArrayOutputStream()
        params?.forEach { (name, value) ->
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        // Each map key becomes the form field name. DataPart's fileName and mimeType fill that
        // part's headers.
        getByteData()?.forEach { (name, part) ->
            body.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n" +
                "Content-Type: ${part.mimeType}\r\n\r\n").toByteArray())
            // A part with null content still gets its headers and trailing CRLF, so it is sent as
            // an empty file.
            part.content?.let { body.write(it) }
            body.write("\r\n".toByteArray())
        }
        // The closing delimiter is written even when there are no fields and no parts.
        body.write("--$boundary--\r\n".toByteArray())
        return body.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        // Cache metadata comes from the response headers. The body stays as raw bytes for the
        // listener.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: NetworkResponse) {
        listener.onResponse(response)
    }

    class DataPart(val fileName: String, val content: ByteArray?, val mimeType: String)
}
