/*
 * Shows a login form, posts the entered email, password and a device name as JSON to the login
 * endpoint, and on success stores the returned token in default shared preferences, then opens
 * MainActivity and finishes. The click listener set in onCreate drives login, which clears old
 * field errors and swaps the button for a progress bar before sending. The failure callback shows
 * field errors and a snackbar and brings the button back. Views are lateinit and assigned in
 * onCreate, so the other methods must run only after it.
 */
package com.fenrira.evidenciapp

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.toolbox.Volley
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONObject

import unnamed.Api
import unnamed.Device
import unnamed.Helpers
import unnamed.Http
import unnamed.ResponseCatch

class LoginActivity: AppCompatActivity() {
    private lateinit var   tilCorreo: TextInputLayout
    private lateinit var   edtCorreo: TextInputEditText
    private lateinit var   tilContrasena: TextInputLayout
    private lateinit var   edtContrasena: TextInputEditText
    private lateinit var   btnLogin: Button
    /**
     * Shown in place of btnLogin while a request is pending; hiddenButton and showButton each
     * toggle both views together.
     */
    private lateinit var  progressIndi: LinearProgressIndicator
    private lateinit var textVersion: TextView

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        supportActionBar?.hide()
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        tilCorreo = findViewById(R.id.til_correo)
        edtCorreo = findViewById(R.id.edt_correo)

        tilContrasena = findViewById(R.id.til_contrasena)
        edtContrasena = findViewById(R.id.edt_contrasena)

        btnLogin = findViewById(R.id.btn_login)
        progressIndi = findViewById(R.id.linear_progress)

        btnLogin.setOnClickListener { login() }

        textVersion = findViewById(R.id.textVersion)
        textVersion.text = "Versión: 4.0.0"
    }

    fun login() {
        resetErrors()
        hiddenButton()

        // A fresh queue is built on every click; because the button is invisible until a failure,
        // a second attempt cannot start while one is pending.
        val queue = Volley.newRequestQueue(this)

        val http = Http(Api.baseUrl + "/login")

        http.addJsonData("email", edtCorreo.text.toString())
        http.addJsonData("password", edtContrasena.text.toString())

        http.addJsonData("device_name", Device.getDeviceName())

        // The button is restored only on failure; on success the activity finishes. Either way
        // this attempt's queue is done and its threads stop.
        val jsonRequest = http.postJson(
            { response: JSONObject ->
                queue.stop()
                // The token is saved before goMain, so it is already in preferences when
                // MainActivity starts; if the response has no "token" key, getString throws and
                // goMain is not reached.
                this.saveUserData(response);
                this.goMain();
            },
            { response: ResponseCatch ->
                queue.stop()
                this.setErrors(response)
                this.showButton()
            })

        queue.add(jsonRequest)
    }

    fun goMain() {
        val intent = Intent(this.baseContext, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes the login screen from the back stack, so pressing back in MainActivity
        // does not return to the form.
        finish()
    }

    fun saveUserData(json: JSONObject)
    {
        val myPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        val myEditor = myPreferences.edit();

        myEditor.putString("token", json.getString("token"))

        // apply updates the in-memory preferences at once and writes to disk in the background.
        myEditor.apply()
    }

    fun hiddenButton() {
        this.btnLogin.visibility = View.INVISIBLE;
        this.progressIndi.visibility = View.VISIBLE;
    }

    fun showButton() {
        this.btnLogin.visibility = View.VISIBLE;
        this.progressIndi.visibility = View.INVISIBLE;
    }

    fun resetErrors()
    {
        this.tilCorreo.error = null;
        this.tilContrasena.error = null;
    }

    fun setErrors(responseCatch: ResponseCatch)
    {
        // 422: validation errors reported per field
        if(responseCatch.statusCode == 422)
        {
            if(responseCatch.fieldHasErrors("email"))
            {
                this.tilCorreo.error = responseCatch.fieldFirstError("email");
            }

            if(responseCatch.fieldHasErrors("password"))
            {
                this.tilContrasena.error = responseCatch.fieldFirstError("password");
            }
        }

        // The snackbar appears on every failure, including a 422 whose field errors were also set
        // above.
        Helpers.showSnackbar(responseCatch.globalError, findViewById<View>(R.id.context_view))
    }

}
