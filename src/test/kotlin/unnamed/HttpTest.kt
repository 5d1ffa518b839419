/*
 * Checks that a multipart request built by Http keeps parameters added with addParams in its URL,
 * and that ResponseCatch turns a 422 JSON body whose errors is null into a generic message with no
 * field errors.
 */
package unnamed

import com.android.volley.ClientError
import com.android.volley.Header
import com.android.volley.NetworkResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    @Test
    fun aMultipartRequestKeepsTheQueryParameters() {
        val http = Http(Api.baseUrl + "/upload-temp-file")
        http.addParams("tipo", "foto")
        // Each added parameter is followed by "&", so the expected URL ends in "tipo=foto&".
        assertEquals(Api.baseUrl + "/upload-temp-file?tipo=foto&", http.multipartRequest(RuntimeEnvironment.getApplication(), {}, {}).url)
    }

    @Test
    fun aFormErrorWithNullErrorsHasNoFieldErrors() {
        val body = """{"message":"Datos no validos","errors":null}""".toByteArray()
        // Volley's NetworkResponse takes status 422, the body, notModified false, network time 0
        // and the headers.
        val caught = ResponseCatch(ClientError(NetworkResponse(422, body, false, 0, listOf(Header("Content-Type", "application/json")))))
        assertEquals("Error en el formulario", caught.globalError)
        assertFalse(caught.fieldHasErrors("email"))
    }
}
