/*
 * Builds Volley requests for one endpoint by collecting headers, query parameters, a JSON body and
 * file parts on an instance. Callers fill the instance with the add methods, then call postJson,
 * getJson or multipartRequest, each of which writes its own headers into the shared header map,
 * builds the URL through urlFormat and attaches a 10 second retry policy. Success bodies reach the
 * success callback as a JSONObject, and every error is wrapped in ResponseCatch and passed to
 * fail. The request is only returned here; the caller must queue it.
 */
package unnamed

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

class Http(private val url: String) {

    private val acceptJson = true
    /**
     * Returned directly by each request's getHeaders, so the request reads this live map; a later
     * addHeader with the same name replaces the earlier value.
     */
    private val headersData: MutableMap<String, String> = mutableMapOf()
    // Para los parametros obtenidos por URL
    private val params = mutableMapOf<String, MutableList<String>>()
    private val jsonBody  = JSONObject()
    /**
     * Keyed by form field name, so a second file under the same paramName replaces the first.
     */
    private val multipartData = mutableMapOf<String, FilesData>()

    companion object {
        // In milliseconds, as DefaultRetryPolicy expects.
        const val TIME_OUT = 10 * 1000
        const val POST = "post"
        const val GET = "get"
    }

    fun addHeader(header: String, value: String) {
        this.headersData[header] = value
    }

    fun addAuthorizationBearer(token: String) {
        this.headersData["Authorization"] = "Bearer $token"
    }

    fun addJsonData(index: String, value: String?) {
        this.jsonBody.put(index, value)
    }

    fun addJsonData(index: String, value: Boolean?) {
        this.jsonBody.put(index, value)
    }

    fun addJsonData(index: String, value: Int?) {
        this.jsonBody.put(index, value)
    }

    /**
     * Each string becomes one element, so listOf("a", "b") is stored as ["a","b"]; calling again
     * with the same index replaces the whole array.
     */
    fun addJsonData(index: String, value: List<String>) {
        val jsonData = JSONArray()
        value.forEach { item -> jsonData.put(item) }
        this.jsonBody.put(index, jsonData)
    }

    @Throws(JSONException::class)
    fun addJsonDataMutableMap(index: String, value: List<MutableMap<String, String>>) {
        val jsonData = JSONArray()
        value.forEach { item ->
            val jsonItem = JSONObject()
            item.forEach { (indexItem, valueItem) ->
                jsonItem.put(indexItem, valueItem)
            }
            jsonData.put(jsonItem)
        }
        this.jsonBody.put(index, jsonData)
    }

    fun addMultipartData(
        paramName: String,
        nameFile: String,
        mimeType: String,
        content: ByteArray?
    ) {

        multipartData[paramName] = FilesData(
            nameFile = nameFile,
            content = content,
            mimeType = mimeType,
        )
    }

    fun addParams(index: String, value: String) {
        // Repeated indexes accumulate: addParams("t", "a") then addParams("t", "b") leaves t ->
        // [a, b].
        if(params[index] != null) {
            params[index]?.add(value)
        } else {
            params[index] = mutableListOf(value)
        }
    }

    /**
     * Keys follow insertion order, values are URL-encoded and keys are not. For a -> [1] and b ->
     * [x, y] it returns url + "?a=1&b[]=x&b[]=y&", ending with an ampersand; with no params the
     * url is returned unchanged.
     */
    fun urlFormat(): String {
        var urlParams = ""

        if(params.isNotEmpty()) {

            params.forEach { (key, value) ->

                if (value.size > 1) {

                    value.forEach { item ->
                        urlParams += "${key}[]=${URLEncoder.encode(item)}&"
                    }

                } else {
                    urlParams += "${key}=${URLEncoder.encode(value[0])}&"
                }
            }
            urlParams = "?${urlParams}"
        }

        return "${this.url}$urlParams"
    }

    // Para hacer peticiones json/json
    fun postJson(success: (JSONObject) -> Unit, fail: (ResponseCatch) -> Unit): JsonObjectRequest {
        // These stay in the shared header map, so they remain set for any request built from this
        // instance afterwards.
        this.addHeader("Content-Type", "application/json")
        this.addHeader("Accept", "application/json")

        // The URL and body are taken at construction, so params and JSON data must be added before
        // this call.
        val jsonObjectRequest =  object : JsonObjectRequest(
            Method.POST, this.urlFormat(), this.jsonBody, { response ->
                success(response)
            },
            { clientError ->
                fail(this.initResponseCatch(clientError))
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return headersData
            }
        }
        // Ten seconds per attempt, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            Http.TIME_OUT,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT,
        )

        return jsonObjectRequest
    }

    // Para hacer peticiones con metodo get
    fun getJson(success: (JSONObject) -> Unit, fail: (ResponseCatch) -> Unit): JsonObjectRequest {

        this.addHeader("Content-Type", "application/json")
        this.addHeader("Accept", "application/json")

        val jsonObjectRequest =  object : JsonObjectRequest(
            Method.GET, this.urlFormat(), this.jsonBody, { response ->
                success(response)
            },
            { clientError ->
                fail(this.initResponseCatch(clientError))
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return headersData
            }
        }
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            Http.TIME_OUT,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT,
        )

        return jsonObjectRequest
    }

    fun multipartRequest(context: Context, success: (JSONObject) -> Unit, fail: (ResponseCatch) -> Unit): VolleyMultipartRequest {

        this.addHeader("Accept", "application/json")

        val multipartRequest = object : VolleyMultipartRequest(
            Request.Method.POST,
            this.urlFormat(),
            { response ->
                val resultResponse = String(response.data, Charsets.UTF_8)
                // A success body that is not a JSON object goes to fail, so the caller still
                // learns the outcome.
                try {
                    val result = JSONObject(resultResponse)
                    success(result)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    fail(this.initResponseCatch(e))
                }
            },
            { error ->
                fail(this.initResponseCatch(error))
            }

        ) {

            override fun getHeaders(): MutableMap<String, String> = headersData

            // Returns an empty map, so this instance supplies no text fields; only the file parts
            // from getByteData carry data.
            override fun getParams(): MutableMap<String, String> {
                return HashMap()
            }

            // Rebuilds the parts from multipartData on each call.
            override fun getByteData(): MutableMap<String, DataPart>? {

                val params = HashMap<String, DataPart>()

                for ((paramName, item) in multipartData) {
                    params[paramName] =
                        DataPart(item.nameFile, item.content, item.mimeType)
                }
                return params
            }
        }
        multipartRequest.retryPolicy = DefaultRetryPolicy(
            Http.TIME_OUT,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        return multipartRequest
    }

    /**
     * Takes Any? because it receives both Volley errors and the JSONException from a multipart
     * success body; ResponseCatch picks the status from the type.
     */
    fun initResponseCatch(errorVolley: Any?): ResponseCatch {
        return ResponseCatch(errorVolley)
    }


    data class FilesData(
        val nameFile: String,
        val content: ByteArray?,
        val mimeType: String
    )

}
