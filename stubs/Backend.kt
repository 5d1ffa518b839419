// Stand-in for the couriers' backend (Api.baseUrl), which can't be had here: a small HTTP server on
// this machine, built on the JDK's com.sun.net.httpserver and Gson, that answers the endpoints the
// app calls. Users and guides come from a JSON data file (stubs/sample-data.json has the layout).
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class Backend(dataFile: File) {

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Issued token to the user's e-mail. */
    private val tokens = mutableMapOf<String, String>()
    /** Path of each uploaded file to its bytes. */
    val files = mutableMapOf<String, ByteArray>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/v1"

    init {
        // Tokens that the data file says were issued before this start.
        for (user in data.getAsJsonArray("users")) {
            user.asJsonObject.getAsJsonArray("tokens")?.forEach { tokens[it.asString] = user.asJsonObject["email"].asString }
        }
        server.createContext("/api/v1/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                answer(exchange, 500, JsonObject().apply { addProperty("message", e.toString()) })
            }
        }
    }

    fun start(): Backend = apply { server.start() }

    fun stop() = server.stop(0)

    fun guia(noDeGuia: String): JsonObject? = guias().firstOrNull { it["no_de_guia"].asString == noDeGuia }

    private fun guias() = data.getAsJsonArray("guias").map { it.asJsonObject }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1")
        val method = exchange.requestMethod
        if (method == "POST" && path == "/login") return login(exchange)
        val email = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return answer(exchange, 401, JsonObject().apply { addProperty("message", "Unauthenticated.") })
        when ("$method $path") {
            "GET /user" -> answer(exchange, 200, publicUser(user(email)!!))
            "POST /get-info-guias" -> {
                val numbers = body(exchange).getAsJsonArray("guias").map { it.asString }
                answer(exchange, 200, guiasAnswer(numbers.mapNotNull { guia(it) }, false))
            }
            "GET /buscar-guias" -> {
                val search = query(exchange)["search"].orEmpty()
                val found = guias().filter { guia ->
                    listOf("no_de_guia", "no_de_pedido", "numero_factura").any { key ->
                        guia[key]?.takeIf { !it.isJsonNull }?.asString?.contains(search, true) == true
                    }
                }
                answer(exchange, 200, guiasAnswer(found, true))
            }
            "POST /upload-temp-file" -> upload(exchange)
            "POST /agregar-movimiento" -> agregarMovimiento(exchange)
            else -> answer(exchange, 404, JsonObject().apply { addProperty("message", "Not found") })
        }
    }

    private fun login(exchange: HttpExchange) {
        val request = body(exchange)
        val email = request["email"]?.asString.orEmpty()
        val password = request["password"]?.asString.orEmpty()
        val errors = JsonObject()
        if (email.isBlank()) errors.add("email", messages("El correo es obligatorio."))
        if (password.isBlank()) errors.add("password", messages("La contraseña es obligatoria."))
        if (errors.size() == 0 && user(email)?.get("password")?.asString != password) {
            errors.add("password", messages("Las credenciales no son correctas."))
        }
        if (errors.size() > 0) return answer(exchange, 422, JsonObject().apply { add("errors", errors) })
        val token = UUID.randomUUID().toString()
        tokens[token] = email
        answer(exchange, 200, JsonObject().apply { addProperty("token", token) })
    }

    private fun upload(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        val content = exchange.requestBody.readBytes()
        val file = boundary?.takeIf { it.isNotEmpty() }?.let { multipartFile(content, it, "file") }?.takeIf { it.isNotEmpty() }
            ?: return answer(exchange, 422, JsonObject().apply { add("errors", JsonObject().apply { add("file", messages("El archivo es obligatorio.")) }) })
        val path = "temp/${UUID.randomUUID()}.png"
        files[path] = file
        answer(exchange, 200, JsonObject().apply { addProperty("path", path) })
    }

    private fun agregarMovimiento(exchange: HttpExchange) {
        val movimiento = body(exchange)
        val guia = guia(movimiento["no_de_guia"]?.asString.orEmpty())
        val errors = JsonObject()
        if (guia == null) errors.add("no_de_guia", messages("La guía no existe."))
        if (movimiento["status"]?.asString.isNullOrBlank()) errors.add("status", messages("El estatus es obligatorio."))
        movimiento["firma"]?.takeIf { !it.isJsonNull && it.asString !in files }?.let { errors.add("firma", messages("La firma no se ha subido.")) }
        movimiento["fotos"]?.takeIf { !it.isJsonNull }?.asJsonArray?.takeIf { fotos -> fotos.any { it.asString !in files } }
            ?.let { errors.add("fotos", messages("Una foto no se ha subido.")) }
        if (errors.size() > 0) return answer(exchange, 422, JsonObject().apply { add("errors", errors) })
        guia!!.getAsJsonArray("movimientos").add(movimiento)
        answer(exchange, 200, JsonObject().apply { add("movimiento", movimiento) })
    }

    private fun guiasAnswer(guias: List<JsonObject>, search: Boolean): JsonObject {
        val keys = mutableListOf("no_de_guia", "no_de_pedido", "tipo_de_servicio", "fecha_de_cita", "cantidad_paquetes", "tipo_paquete", "tipo_producto")
        if (search) keys += listOf("numero_factura", "tipo_guia", "productos")
        val list = JsonArray()
        for (guia in guias) {
            val item = JsonObject()
            keys.forEach { item.add(it, guia[it] ?: JsonNull.INSTANCE) }
            for (side in listOf("origen", "destino")) {
                val address = guia.getAsJsonObject(side) ?: JsonObject()
                item.add(side, JsonObject().apply { ADDRESS_KEYS.forEach { add(it, address[it] ?: JsonNull.INSTANCE) } })
            }
            // The status is that of the latest movement by date; of those with the same date, the last received.
            if (search) item.add("status", guia.getAsJsonArray("movimientos").map { it.asJsonObject }.sortedBy { it["date"].asString }.last()["status"])
            list.add(item)
        }
        return JsonObject().apply { add("guias", list) }
    }

    private fun user(email: String): JsonObject? =
        data.getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it["email"].asString.equals(email, true) }

    private fun publicUser(user: JsonObject) = JsonObject().apply {
        addProperty("name", user["name"].asString)
        addProperty("email", user["email"].asString)
    }

    private fun messages(vararg text: String) = JsonArray().apply { text.forEach { add(it) } }

    private fun body(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }).asJsonObject

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    /** The bytes of the part named [field] in a multipart/form-data body. */
    private fun multipartFile(content: ByteArray, boundary: String, field: String): ByteArray? {
        val text = String(content, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"$field\"")) continue
            return part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    private fun answer(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders["Content-Type"] = "application/json"
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        val ADDRESS_KEYS = listOf("compania", "nombre_contacto", "calle", "numero_exterior", "numero_interior",
            "colonia", "ciudad", "estado", "codigo_postal", "telefono", "email")
    }
}
