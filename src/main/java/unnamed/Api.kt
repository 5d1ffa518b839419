package unnamed

/**
 * Endpoint paths are appended to baseUrl, e.g. baseUrl + "/user".
 */
class Api {
    companion object {
        val baseUrl = "https://backend.example/api/v1"
    }
}
