/*
 * Turns an error from a failed request into a status code and, for client errors with a JSON body,
 * into validation messages. The constructor does all the work once: it checks the error type, sets
 * statusCode and may parse the body into data and errors. Callers then read globalError,
 * fieldHasErrors or fieldFirstError.
 */
package unnamed

import com.android.volley.AuthFailureError
import com.android.volley.ClientError
import com.android.volley.NoConnectionError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.util.Locale

class ResponseCatch(private val errorVolley: Any?) {

    private lateinit var data: JsonObject
    /**
     * Maps field names to arrays of messages, e.g. {"email": ["taken"]}.
     */
    private var errors: JsonObject? = null
    /**
     * Stays 0 for NoConnectionError, for a ClientError with no network response and for any other
     * error type, so globalError reports no connection.
     */
    var statusCode: Int = 0
        private set

    val globalError: String get() {

        // For example 422 gives the form error text, -10 the timeout text, and an unlisted code
        // such as 404 the generic retry text.
        return when(statusCode) {
            ERROR_UNAUTHORIZED -> "Error de autenticación"
            422 -> "Error en el formulario"
            500 -> "Error (500) Internal error server"
            ERROR_MAX_TIME_EXECUTION -> "Se paso el tiempo de ejecución"
            0 -> "No hay conección a internet"
            else -> "Error inesperado, intenta de nuevo"
        }
    }

    /**
     * Expects the field's value to be a JSON array; a missing field, null errors or an empty array
     * give false.
     */
    fun fieldHasErrors(field: String): Boolean {

        val errorsField = this.errors?.get(field)?.asJsonArray

        return errorsField != null && errorsField.size() > 0
    }

    fun fieldFirstError(field: String): String {

        val errorsField = this.errors?.get(field)?.asJsonArray

        if (errorsField != null && errorsField.size() > 0) {
            return errorsField.get(0).asString
        }

        return ""
    }

    private var globalErrors: JsonArray? = null

    init {

        // ClientError is tested first because in Volley it is a subclass of ServerError; in
        // reverse order a 4xx response would be reported as 500.
        when(errorVolley) {
            is ClientError -> {
                val response = errorVolley.networkResponse

                response?.let {

                    statusCode = it.statusCode

                    // Obtener el tipo de contenido.
                    val hasJsonContent: Boolean =
                        it.allHeaders?.firstOrNull { header ->
                            println(header)
                            // Needs an exact match ignoring case, so application/json;
                            // charset=utf-8 does not count and no body is parsed.
                            header.name.lowercase(Locale.ROOT) == "content-type"
                        }?.value?.lowercase(Locale.ROOT) == "application/json"

                    if(hasJsonContent) {
                        val dataString = String(it.data, StandardCharsets.UTF_8)
                        data = JsonParser().parse(dataString).asJsonObject

                        // An array under "errors" is kept as global messages, while an object maps
                        // field names to arrays of messages; any other value gives no errors.
                        if(data.get("errors") != null && data.get("errors").isJsonArray) {
                            globalErrors = data.get("errors").asJsonArray
                        } else {
                            errors = data.get("errors")?.takeIf { it.isJsonObject }?.asJsonObject
                        }
                    }
                }
            }
            is AuthFailureError -> statusCode = ERROR_UNAUTHORIZED
            is ServerError -> statusCode = 500
            is TimeoutError -> statusCode = ERROR_MAX_TIME_EXECUTION
            is NoConnectionError -> statusCode = 0
        }

    }

    companion object {
        const val ERROR_UNAUTHORIZED = 401
        const val ERROR_MAX_TIME_EXECUTION = -10
    }
}
