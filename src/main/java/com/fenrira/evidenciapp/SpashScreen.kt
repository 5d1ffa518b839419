package com.fenrira.evidenciapp

import DB.Guia
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.Volley
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import unnamed.Api
import unnamed.Helpers
import unnamed.Http
import unnamed.Network
import unnamed.ResponseCatch

/**
 * Entry screen: it prunes old local data, then opens login or main depending on connectivity and
 * the saved token.
 */
class SpashScreen : AppCompatActivity() {
    private lateinit var versionText: TextView
    private lateinit var linearProgress: LinearProgressIndicator
    private lateinit var btnOfflineAccess: Button
    private lateinit var textVersion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spash_screen)
        this.supportActionBar?.hide()
        this.supportActionBar?.setDisplayHomeAsUpEnabled(false)

        this.versionText = this.findViewById(R.id.versionText)
        this.versionText.text = "Versión: 4.0.0"

        this.linearProgress = this.findViewById(R.id.linear_progress)
        this.btnOfflineAccess = this.findViewById(R.id.btn_offline_acceess)

        // Cleanup runs on the main thread before any routing, on every launch.
        optimiceApp()

        // Verificar si el celular tiene conexión a internet.
        if (Network.hasInternet(baseContext)) {
            // Si el celular tiene conexión a internet comprobar el token guardado.
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val token = prefs.getString("token", null)

            // With no saved token there is nothing to verify, so login opens after the default
            // 2000 ms delay.
            if (token != null) {
                comprobarToken(token)
            } else {
                goToLogin()
            }
        } else {
            // Si el celular NO tiene conexión mostrar el botón para iniciar sin conexión a internet.
            this.linearProgress.visibility = View.INVISIBLE
            // Offline, no request is made. The user can continue only through this button, which
            // opens main with sendOffline = true.
            this.btnOfflineAccess.visibility = View.VISIBLE
        }

        this.btnOfflineAccess.setOnClickListener {
            goMain(sendOffline = true)
        }

        textVersion = findViewById(R.id.textVersion)
        textVersion.text = "Versión: 4.0.0"
    }

    /**
     * Optimizar el tamaño de la app.
     */
    fun optimiceApp() {

        // Aquí podemos agregar más funciones para optimizar la app en caso de ser necesario
        val dateToDelete = Calendar.getInstance()
        // The cutoff is now minus 7 days. For example, at 12:00 on the 10th, anything last moved
        // before 12:00 on the 3rd qualifies.
        dateToDelete.add(Calendar.DATE, -7)
        val guiaDb = Guia(this)
        for (guia in guiaDb.all) {
            val lastMov = guia.lastMovimiento()
            // Si se cumple la condción borrar el movimiento y sus fotos.
            val lastDate = Calendar.getInstance()
            // lastMov.date must match Helpers.dateFormat ("yyyy-MM-dd HH:mm:ss").
            lastDate.time = Helpers.dateFormat.parse(lastMov.date)
            if (lastDate.timeInMillis < dateToDelete.timeInMillis) {
                // Only guides whose latest movement is final (ENTREGADO or PROBLEMA) are purged.
                // Older guides still in progress are kept.
                if (lastMov.status == "ENTREGADO" || lastMov.status == "PROBLEMA") {
                    // Recorrer todos los movimiento de la guia
                    for (mov in guia.movimientos) {
                        // Si el movimiento es tipo ENTREGADO Y/O PROBLEMA eliminar todas sus fotos.
                        if (mov.status == "PROBLEMA" || mov.status == "ENTREGADO") {
                            for (foto in mov.fotosArray) {
                                // Photo and signature names are stored relative to filesDir.
                                // Existence is checked because the file may already be gone.
                                val file = File(baseContext.filesDir.toString() + "/" + foto)
                                if (file.exists()) {
                                    file.delete()
                                }
                            }
                        }
                        // Si el movimimento es ENTREGADO borrar la firma.
                        if (mov.status == "ENTREGADO") {
                            // Localizar el archivo
                            val file = File(baseContext.filesDir.toString() + "/" + mov.firma)
                            if (file.exists()) {
                                file.delete()
                            }
                        }

                        // Se borra la información de la BD
                        guia.destino?.delete()
                        guia.origen?.delete()
                        // Se borran todos los movimientos
                        for (movimiento in guia.movimientos) {
                            movimiento.delete()
                        }
                        // Se borra la guia
                        guia.delete()
                    }
                }
            }
        }
        // Temporary signatures are removed on every launch, whatever their age.
        deleteTempFiles()
    }

    /**
     * Borrar los archivos temporales de firmas.
     */
    fun deleteTempFiles() {
        // walkTopDown also visits subdirectories and the directory entries themselves.
        this.filesDir.walkTopDown().forEach() {
            val filename = it.name
            // This is a case-insensitive substring match, so any name containing the prefix
            // anywhere is deleted.
            if (filename.contains(Helpers.PREFIX_TEMP_SIGNATURE, true)) {
                it.delete()
            }
        }
    }

    /**
     * The delay is in milliseconds, and 0 navigates at once. The task runs on the Timer's own
     * thread, not the UI thread.
     */
    fun goToLogin(time: Int = 2000) {
        Timer().schedule(object : TimerTask() {
            override fun run() {
                val myIntent = Intent(baseContext, LoginActivity::class.java)
                startActivity(myIntent)
                finish()
            }
        }, time.toLong())
    }

    fun goMain(sendOffline: Boolean = false)
    {
        val intent = Intent(baseContext, MainActivity::class.java)
        // True is passed by the offline button and when the token check fails with any status
        // other than 401.
        intent.putExtra("sendOffline", sendOffline)
        startActivity(intent)
        finish()
    }

    /**
     * Sends GET {baseUrl}/user with the bearer token. Success opens main, 401 opens login
     * immediately, and any other failure opens main in offline mode.
     */
    fun comprobarToken(token: String) {
        Volley.newRequestQueue(this).also { queue ->
            val http = Http("${Api.baseUrl}/user").also {
                it.addAuthorizationBearer(token)
            }

            val jsonRequest = http.getJson({
                System.out.println("Se comprobo el token")
                goMain()
            }, {
                System.out.println("Se no se encontro el token")
                if (it.statusCode == ResponseCatch.ERROR_UNAUTHORIZED) {
                    goToLogin(0)
                } else {
                    goMain(sendOffline = true)
                }
            })
            queue.add(jsonRequest)
        }
    }
}
