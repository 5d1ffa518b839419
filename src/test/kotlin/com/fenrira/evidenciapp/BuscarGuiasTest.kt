/*
 * Robolectric tests of the BuscarGuias search screen, run against a backend from Support with a
 * saved token. Each test calls search(), which clears the result list, types the query and clicks
 * the search button. It then waits with card() for the card with a given guide number. Between
 * them, the tests cover how cards and addresses are drawn, the blank-query refusal, advancing a
 * status through a confirmation dialog, and opening EntregarActivity with the right extras.
 */
package com.fenrira.evidenciapp

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.fenrira.evidenciapp.Support.app
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BuscarGuiasTest {
    /**
     * Properties initialise in declaration order, so the backend is running and the token is saved
     * before the activity below is built and set up.
     */
    private val backend = Support.backend().also { Support.saveToken("token-valido") }
    private val activity = Robolectric.buildActivity(BuscarGuias::class.java).setup().get()
    private val list = activity.findViewById<LinearLayout>(R.id.listPedidosExistente)

    @After
    fun stop() = backend.stop()

    private fun search(text: String) {
        // Emptying the list first means the later waits only see cards produced by this search,
        // not ones left from the previous query.
        list.removeAllViews()
        activity.findViewById<TextInputEditText>(R.id.edtSearch).setText(text)
        activity.findViewById<Button>(R.id.btnSearch).performClick()
    }

    private fun card(number: String): View {
        // First waits until some card shows the number, then single() fails the test if more than
        // one card shows it.
        Support.idleUntil { (0 until list.childCount).any { text(list.getChildAt(it), R.id.noGuia) == number } }
        return (0 until list.childCount).map { list.getChildAt(it) }.single { text(it, R.id.noGuia) == number }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun theAnswerIsShownAsCardsWithEachAddressUnderItsLabel() {
        search("sol")
        val card = card("SOL-1")
        // The lowercase query "sol" is expected to return three guides. SOL-1's card carries its
        // status, order number, service type and package count.
        assertEquals(3, list.childCount)
        assertEquals(listOf("RASTREO", "No pedido: PED-1", "Tipo servicio: Express", "Paquetes: 3"),
            listOf(R.id.lastStatus, R.id.pedidoFactura, R.id.tipo_servicio, R.id.numero_paquetes).map { text(card, it) })
        val addresses = card.findViewById<LinearLayout>(R.id.layout_direcciones)
        // Rows 0 and 1 of the address layout each give a label and a company, flattened in row
        // order: origin first, then destination.
        assertEquals(listOf("Origen", "Almacen Norte", "Destino", "Tienda Sur"), (0..1).flatMap {
            listOf(text(addresses.getChildAt(it), R.id.txv_tipo), text(addresses.getChildAt(it), R.id.txv_compania))
        })

        // Searching by invoice number finds ARG-1. Its card shows the invoice label instead of an
        // order number and has no address rows.
        search("FAC-9")
        val argomex = card("ARG-1")
        assertEquals("No Factura: FAC-9", text(argomex, R.id.pedidoFactura))
        assertEquals(0, argomex.findViewById<LinearLayout>(R.id.layout_direcciones).childCount)
    }

    @Test
    fun aBlankSearchSendsNothing() {
        // A query of only spaces counts as blank. Nothing is sent, so the loader stays invisible
        // and no cards appear.
        search("  ")
        Support.idleUntil { Support.snackbar(activity) != null }
        assertEquals("Se debe ingresar un nomero de guía o numero de pedido para continuar", Support.snackbar(activity))
        assertEquals(View.INVISIBLE, activity.loader.visibility)
        assertEquals(0, list.childCount)
    }

    @Test
    fun theCardButtonMarksTheNextStatusAfterConfirmation() {
        search("SOL-1")
        // Each round checks that the card's button names the next status. It then clicks and
        // confirms with the positive dialog button, and the next round waits for the redrawn card
        // to show that status.
        for ((from, to) in listOf("RASTREO" to "RECOLECTADO", "RECOLECTADO" to "EN TRANSITO")) {
            // The wait also requires exactly one child, so it passes only after the list has been
            // rebuilt with the refreshed card.
            Support.idleUntil { list.childCount == 1 && text(list.getChildAt(0), R.id.lastStatus) == from }
            val button = list.getChildAt(0).findViewById<Button>(R.id.changeStatus)
            assertEquals(to, button.text.toString())
            button.performClick()
            Support.clickDialog(AlertDialog.BUTTON_POSITIVE)
        }
        Support.idleUntil { list.childCount == 1 && text(list.getChildAt(0), R.id.lastStatus) == "EN TRANSITO" }
        assertEquals("ENTREGADO", text(list.getChildAt(0), R.id.changeStatus))
    }

    @Test
    fun aGuideInTransitOpensTheDeliveryScreen() {
        search("ARG-1")
        card("ARG-1").findViewById<Button>(R.id.changeStatus).performClick()
        // For ARG-1 no dialog is answered. The button click alone must start EntregarActivity for
        // a result.
        val argomex = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(EntregarActivity::class.java.name, argomex.component!!.className)
        assertTrue(argomex.getBooleanExtra("entregar", false) && argomex.getBooleanExtra("direct_to_server", false))
        assertEquals("argomex", argomex.getStringExtra("tipo_guia"))
        // The productos extra is a file name inside filesDir. The file holds the guide's products
        // as a JSON array.
        val productos = JSONArray(File(app.filesDir, argomex.getStringExtra("productos")!!).readText())
        assertEquals("Taladro", productos.getJSONObject(0).getString("nombre"))

        search("SOL-3")
        card("SOL-3").findViewById<Button>(R.id.changeStatus).performClick()
        // SOL-3's button asks first. The negative answer opens the same screen to report a
        // problem, so entregar is false.
        Support.clickDialog(AlertDialog.BUTTON_NEGATIVE)
        val problema = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("SOL-3", problema.getStringExtra("no_de_guia"))
        assertTrue(!problema.getBooleanExtra("entregar", true) && problema.getBooleanExtra("direct_to_server", false))
        // When the guide has no products, the extra is the text "null" rather than being absent.
        assertEquals("null", problema.getStringExtra("productos"))
    }
}
