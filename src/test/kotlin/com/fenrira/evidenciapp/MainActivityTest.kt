/*
 * Robolectric tests of MainActivity: listing local guides as cards, scanning QR codes that create
 * or advance a guide, sending pending movements and their evidence to a backend, logout, and the
 * bottom bar. scan() stands in for the scanner by answering the activity's request with
 * Intents.Scan.RESULT. localGuia() seeds a guide with fixed, ordered dates. Tests without a
 * backend call online(false); the others start Support.backend, save a token, and wait with
 * idleUntil on the pending movement count.
 */
package com.fenrira.evidenciapp

import DB.Guia
import DB.GuiaData
import DB.Movimiento
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.fenrira.evidenciapp.Support.app
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.online
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.imageio.ImageIO
import java.awt.image.BufferedImage

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** A local guide whose movements are a day apart, the first one RECOLECTADO. */
    private fun localGuia(number: String, vararg statuses: String, fotos: String? = null, firma: String? = null): GuiaData {
        // The guide's own movement is dated day 01. Each given status is added one day later, so i
        // = 0 gives 2026-01-02. The day is built by concatenation, so the date stays valid for up
        // to eight statuses.
        val guia = Support.localGuia(number, "2026-01-01 00:00:00")
        statuses.forEachIndexed { i, status -> guia.addMovimiento(status, "2026-01-0${i + 2} 00:00:00", firma, fotos, null, null) }
        // Reloading by id returns the guide with the movements just added.
        return Guia(app).find(guia._id)
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun scan(activity: MainActivity, qr: String) {
        activity.findViewById<View>(R.id.btn_escaneo).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
    }

    /**
     * Counts what getMovimientosLocales returns; the tests treat zero as everything having been
     * sent.
     */
    private fun pending() = Movimiento(app).getMovimientosLocales().size

    private fun cardTexts(card: View) = listOf(R.id.lastStatus, R.id.noGuia, R.id.pedidoFactura, R.id.numero_paquetes)
        .map { card.findViewById<TextView>(it).text.toString() }

    @Test
    fun localGuidesAreListedAsCardsNewestFirst() {
        online(false)
        val first = localGuia("G-1", "EN TRANSITO")
        first.no_de_pedido = "P-1"
        first.cantidad_paquetes = 4
        // Guide fields are persisted by update and address fields by updateDirections, so each
        // edit needs its own call.
        first.update()
        first.origen!!.compania = "Almacen"
        first.destino!!.ciudad = "Puebla"
        first.updateDirections()
        localGuia("G-2")

        val list = start().findViewById<LinearLayout>(R.id.listGuiasLayaut)

        // G-2, created after G-1, is expected at the top.
        assertEquals(2, list.childCount)
        assertEquals("G-2", list.getChildAt(0).findViewById<TextView>(R.id.noGuia).text.toString())
        val card = list.getChildAt(1)
        assertEquals(listOf("EN TRANSITO", "G-1", "No pedido: P-1", "Paquetes: 4"), cardTexts(card))
        val addresses = card.findViewById<LinearLayout>(R.id.layout_direcciones)
        assertEquals("Origen", addresses.getChildAt(0).findViewById<TextView>(R.id.txv_tipo).text.toString())
        assertEquals("Almacen", addresses.getChildAt(0).findViewById<TextView>(R.id.txv_compania).text.toString())
        assertEquals("Puebla", addresses.getChildAt(1).findViewById<TextView>(R.id.txv_direccion).text.toString().trim())
        val extra = card.findViewById<View>(R.id.aditionalInfo)
        // The expand button toggles the extra info between VISIBLE and GONE on each click.
        card.findViewById<Button>(R.id.expandBtn).performClick()
        assertEquals(View.VISIBLE, extra.visibility)
        card.findViewById<Button>(R.id.expandBtn).performClick()
        assertEquals(View.GONE, extra.visibility)
    }

    @Test
    fun aNewGuideIsStoredCompletedAndSent() {
        val backend = Support.backend()
        Support.saveToken("token-valido")
        localGuia("SOL-2")
        // SOL-2's seeded movements are marked as uploaded, so only movements created by the scans
        // count as pending.
        Movimiento(app).getMovimientosLocales().forEach { it.seSubioAlServer() }
        val activity = start()
        scan(activity, """{"g":"SOL-1","v":1}""")
        // Scanned while SOL-1's movement is still on its way: each movement reaches the backend once.
        scan(activity, """{"g":"SOL-2","v":1}""")

        // Waits for every pending movement to be sent and for SOL-1 to be stored with details
        // filled from the backend, such as its order number.
        Support.idleUntil { pending() == 0 && Guia(app).existGuia("SOL-1") && Guia(app).findByGuia("SOL-1").no_de_pedido != null }
        // Two movements per guide on the backend means neither scan's movement was sent twice.
        assertEquals(listOf(2, 2), listOf("SOL-1", "SOL-2").map { backend.guia(it)!!.getAsJsonArray("movimientos").size() })
        val guia = Guia(app).findByGuia("SOL-1")
        assertEquals("RECOLECTADO", guia.lastStatus())
        // The package count and origin company are not in the QR. They come from the backend's
        // data for SOL-1.
        assertEquals(3, guia.cantidad_paquetes)
        assertEquals("Almacen Norte", guia.origen!!.compania)
        assertEquals("RECOLECTADO", backend.guia("SOL-1")!!.getAsJsonArray("movimientos").last().asJsonObject["status"].asString)
        Support.idleUntil { activity.findViewById<LinearLayout>(R.id.listGuiasLayaut).childCount == 2 }
        backend.stop()
    }

    @Test
    fun aQrThatIsNotAGuideStoresNothing() {
        online(false)
        val activity = start()
        // A QR that is not guide JSON shows the error snackbar and creates no guide.
        scan(activity, "https://example.com")
        Support.idleUntil { Support.snackbar(activity) != null }
        assertEquals("Error al leer el qr, verifica que es de una guia oficial", Support.snackbar(activity))
        assertTrue(Guia(app).all.isEmpty())
    }

    @Test
    fun aKnownGuideMovesToItsNextStatus() {
        val backend = Support.backend()
        Support.saveToken("token-valido")
        localGuia("SOL-2")
        // DONE is seeded with its last status already ENTREGADO.
        localGuia("DONE", "EN TRANSITO", "ENTREGADO")
        Movimiento(app).getMovimientosLocales().forEach { it.seSubioAlServer() }
        val activity = start()

        scan(activity, """{"g":"SOL-2","v":1}""")
        // The scan moves SOL-2 from RECOLECTADO to EN TRANSITO in the local store at once, before
        // any upload.
        assertEquals("EN TRANSITO", Guia(app).findByGuia("SOL-2").lastStatus())
        Support.idleUntil { pending() == 0 }
        assertEquals("EN TRANSITO", backend.guia("SOL-2")!!.getAsJsonArray("movimientos").last().asJsonObject["status"].asString)

        Guia(app).findByGuia("SOL-2").movimientos.first().updateDate("2026-01-02 00:00:00")
        // Scanning a guide in transit asks first. The positive button opens delivery with entregar
        // true, the negative a problem report with entregar false. The default !entregar makes a
        // missing extra fail the check.
        for ((button, entregar) in listOf(AlertDialog.BUTTON_POSITIVE to true, AlertDialog.BUTTON_NEGATIVE to false)) {
            scan(activity, """{"g":"SOL-2","v":1}""")
            Support.clickDialog(button)
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(EntregarActivity::class.java.name, started.component!!.className)
            assertEquals(entregar, started.getBooleanExtra("entregar", !entregar))
            assertEquals("SOL-2", started.getStringExtra("no_de_guia"))
        }

        scan(activity, """{"g":"DONE","v":1}""")
        Support.idleUntil { Support.snackbar(activity) == "Esta guía ya se marco como entregada" }
        // Scanning a delivered guide adds no movement: it keeps its three.
        assertEquals(3, Guia(app).findByGuia("DONE").movimientos.size)
        backend.stop()
    }

    private fun png(name: String) = ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", File(app.filesDir, name))

    @Test
    fun pendingDeliveriesSendTheirPhotosAndSignatureFirst() {
        val backend = Support.backend()
        Support.saveToken("token-valido")
        png("signature-store_1.png")
        // fotos is a JSON array of file names and firma a single name. Only the signature file
        // exists at this point.
        localGuia("SOL-3", "EN TRANSITO", "ENTREGADO", fotos = "[\"foto-store_1.jpg\"]", firma = "signature-store_1.png")

        // The photo's file is missing: its empty upload is refused and the chain stops.
        val refused = start()
        Support.idleUntil { Support.snackbar(refused) == "Error al cargar las evidencias 422" }
        // After the refusal all three seeded movements are still pending.
        assertEquals(3, pending())

        // Coming back from EntregarActivity with RESULT_OK sends them again.
        png("foto-store_1.jpg")
        // Coming back from delivery with save set is what starts the resend; the photo file now
        // exists.
        refused.goToEntregarGuia(true, "SOL-3")
        val delivery = shadowOf(refused).nextStartedActivityForResult.intent
        shadowOf(refused).receiveResult(delivery, Activity.RESULT_OK, Intent().putExtra("save", true))
        Support.idleUntil { pending() == 0 }
        val sent = backend.guia("SOL-3")!!.getAsJsonArray("movimientos").map { it.asJsonObject }
        // The first backend movement is left out and the rest compared as a set, so the order they
        // were sent in is not checked.
        assertEquals(setOf("RECOLECTADO", "EN TRANSITO", "ENTREGADO"), sent.drop(1).map { it["status"].asString }.toSet())
        val entregado = sent.single { it["status"].asString == "ENTREGADO" }
        // The names stored on the backend movement must be among the files the backend received,
        // for the signature and for the single photo.
        assertTrue(entregado["firma"].asString in backend.files)
        assertTrue(entregado["fotos"].asJsonArray.single().asString in backend.files)
        backend.stop()
    }

    @Test
    fun logoutAsksFirst() {
        online(false)
        Support.saveToken("token-valido")
        val activity = start()
        activity.findViewById<Button>(R.id.logoutBtn).performClick()
        // Declining the dialog keeps the token and the activity.
        Support.clickDialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("token-valido", Support.token())
        assertFalse(activity.isFinishing)

        activity.findViewById<Button>(R.id.logoutBtn).performClick()
        Support.clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertNull(Support.token())
        assertEquals(LoginActivity::class.java.name, Support.nextStarted().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theBottomBarMovesBetweenScanAndSearch() {
        online(false)
        // Choosing the search item starts BuscarGuias.
        start().findViewById<BottomNavigationView>(R.id.bottomAppBar).selectedItemId = R.id.buscarView
        assertEquals(BuscarGuias::class.java.name, Support.nextStarted().component!!.className)

        val search = Robolectric.buildActivity(BuscarGuias::class.java).setup().get()
        search.findViewById<BottomNavigationView>(R.id.bottomAppBar).selectedItemId = R.id.escanerView
        assertEquals(MainActivity::class.java.name, Support.nextStarted().component!!.className)
        // Going back to the scanner from search starts MainActivity and finishes the search
        // screen.
        assertTrue(search.isFinishing)
    }
}
