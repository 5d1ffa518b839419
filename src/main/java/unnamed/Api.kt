package unnamed

/**
 * Endpoint paths are appended to baseUrl, e.g. baseUrl + "/user". The JVM system property
 * evidenciapp.api, when set, replaces the default backend.
 */
class Api {
    companion object {
        val baseUrl: String get() = System.getProperty("evidenciapp.api", "https://backend.example/api/v1")
    }
}
