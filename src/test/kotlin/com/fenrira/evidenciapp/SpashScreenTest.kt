/*
 * Checks the splash activity's start-up under Robolectric: old finished guides and their files are
 * removed, a saved token is checked against the local backend replacement, login opens without a
 * token, and offline a button opens the main screen. Each test first sets the connection with
 * online(), then builds the activity with setup(). It then drains the main looper through
 * Support.idleUntil until Support.nextStarted() yields the intent the splash screen launched.
 * Guides come from Support.localGuia, whose first movement is dated eleven days back, plus one
 * later movement added by guia().
 */
package com.fenrira.evidenciapp

import DB.Guia
import android.view.View
import android.widget.Button
import com.fenrira.evidenciapp.Support.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.online
import unnamed.Helpers
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SpashScreenTest {
    /**
     * 86_400_000 ms is one day, so this is now minus ten days, formatted by Helpers.formatDate.
     */
    private val tenDaysAgo = Helpers.formatDate(Date(System.currentTimeMillis() - 10 * 86_400_000L))
    private val elevenDaysAgo = Helpers.formatDate(Date(System.currentTimeMillis() - 11 * 86_400_000L))

    private fun guia(number: String, status: String, date: String, firma: String? = null, fotos: String? = null) {
        // fotos is passed as JSON array text, e.g. "[\"foto-store_old.jpg\"]".
        Support.localGuia(number, elevenDaysAgo).addMovimiento(status, date, firma, fotos, null, null)
    }

    @Test
    fun startUpRemovesOldFinishedGuidesWithTheirFilesAndTemporarySignatures() {
        online(false)
        // Each file is written with "x" so that its existence afterwards shows whether start-up
        // deleted it; the order matches the booleans checked at the end.
        val files = listOf("foto-store_old.jpg", "signature-store_old.png", "sigature_temp_1.png", "foto-store_new.jpg")
            .map { File(app.filesDir, it).apply { writeText("x") } }
        // Only this guide is both finished (ENTREGADO) and ten days old, so it, its signature and
        // its photo are expected to go; OLD-TRANSIT is old but unfinished, and NEW-DELIVERED is
        // finished today.
        guia("OLD-DELIVERED", "ENTREGADO", tenDaysAgo, "signature-store_old.png", "[\"foto-store_old.jpg\"]")
        guia("OLD-TRANSIT", "EN TRANSITO", tenDaysAgo)
        guia("NEW-DELIVERED", "ENTREGADO", Helpers.getDateTime(), null, "[\"foto-store_new.jpg\"]")

        Robolectric.buildActivity(SpashScreen::class.java).setup()

        assertEquals(listOf("OLD-TRANSIT", "NEW-DELIVERED"), Guia(app).all.map { it.no_de_guia })
        // The temporary signature is expected to be deleted too, although no guide names it; only
        // the new guide's photo stays.
        assertEquals(listOf(false, false, false, true), files.map { it.exists() })
    }

    @Test
    fun aSavedTokenIsCheckedOnTheBackend() {
        val backend = Support.backend()
        Support.saveToken("token-valido")
        Robolectric.buildActivity(SpashScreen::class.java).setup()
        // nextStarted() is null until an activity has been started, so the loop ends on the first
        // launch and asserts its class; idleUntil fails after ten seconds.
        Support.idleUntil { Support.nextStarted()?.also { assertEquals(MainActivity::class.java.name, it.component!!.className) } != null }

        Support.saveToken("revocado")
        Robolectric.buildActivity(SpashScreen::class.java).setup()
        // With "revocado" the same start-up must end at login, so the backend has to reject this
        // token.
        Support.idleUntil { Support.nextStarted()?.also { assertEquals(LoginActivity::class.java.name, it.component!!.className) } != null }
        backend.stop()
    }

    @Test
    fun withoutATokenLoginOpens() {
        online(true)
        Robolectric.buildActivity(SpashScreen::class.java).setup()
        Support.idleUntil { Support.nextStarted()?.also { assertEquals(LoginActivity::class.java.name, it.component!!.className) } != null }
    }

    @Test
    fun offlineTheButtonOpensMainToSendLater() {
        online(false)
        val activity = Robolectric.buildActivity(SpashScreen::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.btn_offline_acceess)
        assertEquals(View.VISIBLE, button.visibility)
        // Offline, the splash screen stays open and waits for the button.
        assertFalse(activity.isFinishing)

        button.performClick()
        // Read at once, without idling the looper, so the click itself must start the activity.
        val started = Support.nextStarted()
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The default false makes this fail unless the extra is present and true.
        assertTrue(started.getBooleanExtra("sendOffline", false))
    }
}
