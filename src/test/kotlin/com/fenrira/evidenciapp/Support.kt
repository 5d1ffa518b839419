package com.fenrira.evidenciapp

import DB.Guia
import DB.GuiaData
import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Backend
import stubs.online
import java.io.File
import java.time.Duration

/** What the tests share: the backend replacement, the saved token, the main looper. */
object Support {
    val app get() = RuntimeEnvironment.getApplication()

    /** The backend replacement with src/test/resources/backend-data.json, and the app pointed at it. */
    fun backend(): Backend = Backend(File("src/test/resources/backend-data.json")).start().also {
        System.setProperty("evidenciapp.api", it.url)
        online(true)
    }

    /** A guide scanned on this phone, its first movement (RECOLECTADO) dated [since]. */
    fun localGuia(number: String, since: String): GuiaData =
        Guia(app).run { find(createSimpleLocalGuia(number).toInt()) }.also { it.movimientos.first().updateDate(since) }

    fun saveToken(token: String) = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", token).commit()

    fun token(): String? = PreferenceManager.getDefaultSharedPreferences(app).getString("token", null)

    /** Runs the main looper until [done] holds, for at most ten seconds, its clock 50 ms a turn. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun snackbar(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun clickDialog(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nextStarted() = shadowOf(app).nextStartedActivity
}
