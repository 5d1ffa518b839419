/*
 * Robolectric tests of LoginActivity against a backend from Support. They cover accepted
 * credentials, credentials the backend refuses, empty fields, and a stopped backend. Each test
 * types into the two fields and clicks the login button through login(). It then waits with
 * Support.idleUntil, because the request completes asynchronously.
 */
package com.fenrira.evidenciapp

import android.view.View
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * The backend starts before the activity is built, because properties initialise in
     * declaration order.
     */
    private val backend = Support.backend()
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val button = activity.findViewById<Button>(R.id.btn_login)

    @After
    fun stop() = backend.stop()

    private fun login(email: String, password: String) {
        activity.findViewById<TextInputEditText>(R.id.edt_correo).setText(email)
        activity.findViewById<TextInputEditText>(R.id.edt_contrasena).setText(password)
        button.performClick()
    }

    @Test
    fun goodCredentialsSaveTheTokenAndOpenMain() {
        login("ana@example.com", "clave123")
        // The activity finishes once the login reply is handled, so the test waits for that before
        // checking the next activity and the token.
        Support.idleUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, Support.nextStarted().component!!.className)
        assertTrue(Support.token()!!.isNotEmpty())
    }

    @Test
    fun refusedCredentialsShowTheFieldErrorsAndTheButtonAgain() {
        val correo = activity.findViewById<TextInputLayout>(R.id.til_correo)
        val contrasena = activity.findViewById<TextInputLayout>(R.id.til_contrasena)
        login("ana@example.com", "otra")
        // The button becomes visible again once a refused reply arrives. The password field then
        // carries the backend's message and the email field has none.
        Support.idleUntil { button.visibility == View.VISIBLE }
        assertEquals("Las credenciales no son correctas.", contrasena.error)
        assertNull(correo.error)
        // The form snackbar gets its own wait, since it can show after the field errors are set.
        Support.idleUntil { Support.snackbar(activity) == "Error en el formulario" }

        // With both fields empty, each field gets its own required message.
        login("", "")
        Support.idleUntil { correo.error != null }
        assertEquals("El correo es obligatorio.", correo.error)
        assertEquals("La contraseña es obligatoria.", contrasena.error)
        // Neither failed attempt stores a token.
        assertNull(Support.token())
    }

    @Test
    fun withoutTheBackendTheSnackbarSaysSo() {
        // Stopping the backend before the click makes the request fail. The snackbar shows the
        // no-connection message and the button is visible again.
        backend.stop()
        login("ana@example.com", "clave123")
        Support.idleUntil { Support.snackbar(activity) != null }
        assertEquals("No hay conección a internet", Support.snackbar(activity))
        assertEquals(View.VISIBLE, button.visibility)
    }
}
