/*
 * Shows the locally stored guías as expandable cards, lets the courier scan a guía QR to advance
 * its status, and pushes pending status movements to the server. Guía data comes from the local
 * Guia store into guiasList, which printAllGuias turns into views, and obtenerInfoGuias fills in
 * missing details from the server and then re-reads the store. Sending is a callback chain on one
 * Volley queue. initSendMovimientos loads the pending movimientos, recursiveSendMovimientos takes
 * one at a time, recursiveSendFotos uploads its images one by one, and sendMovimiento posts it and
 * starts the next. The sendingMovimientos and sendAgain flags keep a second chain from starting
 * while one is in flight.
 */
package com.fenrira.evidenciapp

import DB.DireccionData
import DB.Guia
import DB.GuiaData
import DB.Movimiento
import DB.MovimientoData

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonParser
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.io.File

import unnamed.Api
import unnamed.FileToUpload
import unnamed.Helpers
import unnamed.Http
import unnamed.Network

class MainActivity : AppCompatActivity() {
    private lateinit var queue: RequestQueue
    /**
     * Bearer token read once in onCreate from the default shared preferences; every request on
     * this screen sends it.
     */
    private lateinit var token: String
    private lateinit var btnEscaneo: FloatingActionButton
    private lateinit var logoutBtn: Button
    /**
     * Progress snackbar created only in initSendMovimientos, and only when there is something to
     * send. The chain's end and error paths dismiss it, so it is always assigned before any of
     * them run.
     */
    private lateinit var globalLoader: Snackbar
    /**
     * Snapshot of the local store, replaced by getLocalGuias; printAllGuias sorts it in place.
     */
    private var guiasList = mutableListOf<GuiaData>()
    private lateinit var listGuiasLayaut: LinearLayout
    private lateinit var contextView: View
    /**
     * Pending movimientos for the current chain, consumed from the end by removeLast.
     */
    private var queueMov = mutableListOf<MovimientoData>()
    /**
     * Images still to upload for the movimiento being sent, reset for each movimiento.
     */
    private var queueFilesToUpload  = mutableListOf<FileToUpload>()
    /**
     * Images already uploaded for the current movimiento, each holding the server path from its
     * upload response.
     */
    var uploadedFiles = mutableListOf<FileToUpload>()
    /**
     * Movimiento and guía whose images are being uploaded. They are set just before
     * recursiveSendFotos, which reads them once the uploads finish.
     */
    private lateinit var waitMovimientoData: MovimientoData
    private lateinit var waitGuiaData: GuiaData
    // A chain of sends is waiting on the network; a new one would reuse its queue and fields.
    private var sendingMovimientos = false
    /**
     * Set when initSendMovimientos is called during a running chain, so that the chain runs again
     * when it ends and picks up movimientos added in the meantime.
     */
    private var sendAgain = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        logoutBtn = findViewById(R.id.logoutBtn)
        logoutBtn.setOnClickListener {
            askFormLogout()
        }
        // One queue serves every request of this screen. Volley delivers callbacks on the main
        // thread, so the chain's fields are only touched there.
        queue = Volley.newRequestQueue(this)

        // getString falls back to an empty string when no token is stored.
        token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", "").toString()
        btnEscaneo = findViewById(R.id.btn_escaneo)
        btnEscaneo.setOnClickListener {
            barcodeLauncher.launch(ScanOptions())
        }

        listGuiasLayaut = findViewById(R.id.listGuiasLayaut)
        contextView = findViewById(R.id.contextView)
        // The list must be loaded before printing, so cards appear from local data before any
        // network work.
        getLocalGuias()
        printAllGuias()
        // Without a reported connection nothing is sent or fetched here; pending movimientos wait
        // for a later initSendMovimientos call.
        if (Network.hasInternet(this)){
            initSendMovimientos()
            obtenerInfoGuias()
        }

        val bottomNavigationView : BottomNavigationView = findViewById(R.id.bottomAppBar)
        bottomNavigationView.selectedItemId = R.id.escanerView
        // Returning false leaves the escanerView item selected, so choosing buscarView only opens
        // BuscarGuias on top of this screen.
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.buscarView -> {
                    val intent = Intent(baseContext, BuscarGuias::class.java)
                    startActivity(intent)
                }
            }
            false
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts. On RESULT_OK
     * from EntregarActivity the stored delivery is sent and the list is reloaded; other results
     * change nothing here.
     */
    var resultEntregado = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        if(it.resultCode == Activity.RESULT_OK){
            initSendMovimientos()
            getLocalGuias()
            printAllGuias()
        }
    }

    var barcodeLauncher = registerForActivityResult(
        ScanContract()
    ) { result ->
        run {
            // Null contents means the scan was cancelled.
            if (result.contents == null) {
                println("Cancelado")
            } else {
                val codigoScaned = result.contents
                println(codigoScaned)
                readAQrContent(codigoScaned)
            }
        }
    }

    /**
     * Replaces guiasList with a fresh read; callers follow it with printAllGuias to show the
     * change.
     */
    fun getLocalGuias(){
        val guiaDb = Guia(this)
        guiasList = guiaDb.all
    }

    /**
     * Asks the server for details of the guías that lack cantidad_paquetes and writes them into
     * the local store. For each returned guía it sets the guía fields and calls update, then sets
     * the origen and destino fields and calls updateDirections; a JSON null becomes a Kotlin null.
     * Success and error both reload and redraw the list, and the error also shows a snackbar.
     */
    fun obtenerInfoGuias(){
        val noGuias = mutableListOf<String>()
        // Only guias still missing their details are requested.
        val auxList = guiasList.filter { it.cantidad_paquetes == null }
        auxList.forEach { guia ->
            noGuias.add(guia.no_de_guia)
        }
        // No request is made when every guía already has its details.
        if(noGuias.size == 0){
            return
        }
        val http = Http(Api.baseUrl + "/get-info-guias")
        http.addJsonData("guias", noGuias)
        http.addAuthorizationBearer(token)
        val jsonRequest = http.postJson({ response ->
            val guiasAux = response.getJSONArray("guias")
            val parser = JsonParser()
            // The org.json array is re-parsed with Gson through its string form.
            val guias = parser.parse(guiasAux.toString()).asJsonArray
            val guiaDB = Guia(this)
            guias.forEach { g ->
                val guiaServerAux = g.asJsonObject
                val noGuia = guiaServerAux.get("no_de_guia").asString
                // The server's no_de_guia is matched to the local record.
                val guiaLocal = guiaDB.findByGuia(noGuia)
                guiaLocal.no_de_pedido = guiaServerAux.get("no_de_pedido").takeIf { !it.isJsonNull }?.asString
                guiaLocal.tipo_de_servicio = guiaServerAux.get("tipo_de_servicio").takeIf { !it.isJsonNull }?.asString
                guiaLocal.fecha_de_cita = guiaServerAux.get("fecha_de_cita").takeIf { !it.isJsonNull }?.asString
                guiaLocal.cantidad_paquetes = guiaServerAux.get("cantidad_paquetes").takeIf { !it.isJsonNull }?.asInt
                guiaLocal.tipo_paquete = guiaServerAux.get("tipo_paquete").takeIf { !it.isJsonNull }?.asString
                guiaLocal.tipo_producto = guiaServerAux.get("tipo_producto").takeIf { !it.isJsonNull }?.asString
                // The guía fields are saved before the addresses, which are stored separately by
                // updateDirections.
                guiaLocal.update()

                val origen = guiaServerAux.getAsJsonObject("origen")
                // If the local guía has no origen object, these assignments are skipped.
                guiaLocal.origen?.compania      = origen.get("compania").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.nombre_contacto  = origen.get("nombre_contacto").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.calle            = origen.get("calle").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.numero_exterior  = origen.get("numero_exterior").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.numero_interior  = origen.get("numero_interior").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.colonia          = origen.get("colonia").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.ciudad           = origen.get("ciudad").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.estado           = origen.get("estado").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.codigo_postal    = origen.get("codigo_postal").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.telefono         = origen.get("telefono").takeIf { !it.isJsonNull }?.asString
                guiaLocal.origen?.email            = origen.get("email").takeIf { !it.isJsonNull }?.asString

                val destino = guiaServerAux.getAsJsonObject("destino")
                guiaLocal.destino?.compania     = destino.get("compania").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.nombre_contacto = destino.get("nombre_contacto").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.calle           = destino.get("calle").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.numero_exterior = destino.get("numero_exterior").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.numero_interior = destino.get("numero_interior").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.colonia         = destino.get("colonia").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.ciudad          = destino.get("ciudad").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.estado          = destino.get("estado").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.codigo_postal   = destino.get("codigo_postal").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.telefono        = destino.get("telefono").takeIf { !it.isJsonNull }?.asString
                guiaLocal.destino?.email           = destino.get("email").takeIf { !it.isJsonNull }?.asString

                guiaLocal.updateDirections()
            }
            getLocalGuias()
            printAllGuias()
        },
            { responseCatch ->
                getLocalGuias()
                printAllGuias()
                Helpers.showSnackbar(responseCatch.globalError, contextView)
            })
        queue.add(jsonRequest)
    }

    /**
     * Rebuilds every card from guiasList, removing the old views first so that repeated calls do
     * not duplicate cards. Sorting by _id descending puts higher ids on top. Each optional field
     * whose value is null is hidden, and origen and destino each get their own inflated block
     * inside the card.
     */
    fun printAllGuias() {
        listGuiasLayaut.removeAllViews()
        guiasList.sortByDescending { it._id }

        for (guia in guiasList){
            val l = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val newView = l.inflate(R.layout.module_guia,null)
            listGuiasLayaut.addView(newView)

            val aditionalInfo = newView.findViewById<LinearLayout>(R.id.aditionalInfo)
            val expandBtn = newView.findViewById<Button>(R.id.expandBtn)
            // Each card toggles its own detail section between GONE and VISIBLE.
            expandBtn.setOnClickListener {
                aditionalInfo.visibility = if (aditionalInfo.isVisible) View.GONE else View.VISIBLE
            }

            val lastStatus = newView.findViewById<TextView>(R.id.lastStatus)
            lastStatus.text = guia.lastStatus()

            val noGuia = newView.findViewById<TextView>(R.id.noGuia)
            noGuia.text = guia.no_de_guia

            val pedidoFactura = newView.findViewById<TextView>(R.id.pedidoFactura)
            if(guia.no_de_pedido != null){
                pedidoFactura.text = "No pedido: ${guia.no_de_pedido}"
                pedidoFactura.visibility = View.VISIBLE
            }else{
                pedidoFactura.visibility = View.GONE
            }

            val fechaCita = newView.findViewById<TextView>(R.id.fechaCita)
            if(guia.fecha_de_cita != null){
                fechaCita.text = "Cita: ${guia.fecha_de_cita}"
                fechaCita.visibility = View.VISIBLE
            }else{
                fechaCita.visibility = View.GONE
            }

            val tipoServicio = newView.findViewById<TextView>(R.id.tipo_servicio)
            if(guia.tipo_de_servicio != null){
                tipoServicio.text = "Tipo servicio: ${guia.tipo_de_servicio}"
            }else{
                tipoServicio.visibility = View.GONE
            }

            val numeroPaquetes = newView.findViewById<TextView>(R.id.numero_paquetes)
            if(guia.cantidad_paquetes != null){
                numeroPaquetes.text = "Paquetes: ${guia.cantidad_paquetes}"
            }else{
                numeroPaquetes.visibility = View.GONE
            }

            val tipoPquete = newView.findViewById<TextView>(R.id.tipo_pquete)
            if(guia.tipo_paquete != null){
                tipoPquete.text = "Tipo paquete: ${guia.tipo_paquete}"
            }else{
                tipoPquete.visibility = View.GONE
            }

            val tipoProducto  = newView.findViewById<TextView>(R.id.tipo_producto)
            if(guia.tipo_producto != null){
                tipoProducto.text = "Tipo producto: ${guia.tipo_producto}"
            }else{
                tipoProducto.visibility = View.GONE
            }

            val layoutDirecciones = newView.findViewById<LinearLayout>(R.id.layout_direcciones)
            guia.origen?.let {
                val viewOrigin = inflateDirecion(it, "Origen")
                layoutDirecciones.addView(viewOrigin)
            }

            guia.destino?.let {
                val viewDestino = inflateDirecion(it, "Destino")
                layoutDirecciones.addView(viewDestino)
            }
        }
    }

    /**
     * Builds one address block labelled with tipo. The non-null address parts are joined with
     * labels: for example calle Reforma, numero_exterior 12, colonia Centro and codigo_postal 1234
     * give "Reforma NO. 12 Col. Centro CP. 1234". Each null part is left out, and the address line
     * is hidden only if the result is blank.
     */
    fun inflateDirecion(direction: DireccionData, tipo: String): View {
        val l = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val newView = l.inflate(R.layout.module_direccion,null)

        val type = newView.findViewById<TextView>(R.id.txv_tipo)
        type.text = tipo

        val compania = newView.findViewById<TextView>(R.id.txv_compania)
        if(direction.compania != null){
            compania.text = direction.compania
        }else{
            compania.visibility = View.GONE
        }

        val nombre = newView.findViewById<TextView>(R.id.txv_nombre)
        if(direction.nombre_contacto != null){
            nombre.text = direction.nombre_contacto
        }else{
            nombre.visibility = View.GONE
        }

        val direccionTV  = newView.findViewById<TextView>(R.id.txv_direccion)
        var textDireccion  = ""
        if(direction.calle != null){
            textDireccion += "${direction.calle}"
        }

        if(direction.numero_exterior != null){
            textDireccion += " NO. ${direction.numero_exterior}"
        }

        if(direction.numero_interior != null){
            textDireccion += " Int. ${direction.numero_interior}"
        }

        if(direction.colonia != null){
            textDireccion += " Col. ${direction.colonia}"
        }

        if(direction.ciudad != null){
            textDireccion += " ${direction.ciudad}"
        }

        if(direction.estado != null){
            textDireccion += " ${direction.estado}"
        }

        if(direction.codigo_postal != null){
            textDireccion += " CP. ${direction.codigo_postal}"
        }

        if(!textDireccion.isNullOrBlank()){
            direccionTV.text = textDireccion
        }else{
            direccionTV.visibility = View.GONE
        }

        val telefono  = newView.findViewById<TextView>(R.id.txv_telefono)
        if(direction.telefono != null){
            telefono.text = direction.telefono
        }else{
            telefono.visibility = View.GONE
        }

        val email= newView.findViewById<TextView>(R.id.txv_email)
        if(direction.email != null){
            email.text = direction.email
        }else{
            email.visibility = View.GONE
        }

        return newView
    }

    /**
     * Decodes a scanned QR as JSON with the guía number under "g" and a number under "v". A known
     * guía moves to its next status. RECOLECTADO and EN TRANSITO are recorded at once and sent,
     * while ENTREGADO opens a choice that leads to EntregarActivity. An empty next step only
     * reports a final ENTREGADO or PROBLEMA state. An unknown guía is created locally, and sending
     * and a detail fetch follow. Any parse or lookup exception shows a single error snackbar.
     */
    private fun readAQrContent(content: String){
        try {
            val qrContent = JsonParser.parseString(content).asJsonObject
            val guia  = qrContent["g"].asString
            // A missing or non-numeric "v" throws here and ends in the catch below.
            val version  = qrContent["v"].asFloat

            val guiaModel = Guia(this)
            if (guiaModel.existGuia(guia)){
                val guiaData = guiaModel.findByGuia(guia)
                val nexStatus = guiaData.whatIsYourNextStep()
                if(nexStatus == "RECOLECTADO"){
                    // Stored with the device's current date-time and no evidence fields, and then
                    // the send chain is started.
                    guiaData.addMovimiento("RECOLECTADO", Helpers.getDateTime(), null, null, null, null)
                    Helpers.showSnackbar("Se marco la guía como \"RECOLECTADO\"", contextView)
                    initSendMovimientos()
                } else if(nexStatus == "EN TRANSITO") {
                    guiaData.addMovimiento("EN TRANSITO", Helpers.getDateTime(), null, null, null, null)
                    Helpers.showSnackbar("Se marco la guía como \"EN TRANSITO\"", contextView)
                    initSendMovimientos()
                } else if(nexStatus == "ENTREGADO") {
                    //  si se entrega o no -> con evidencias
                    val builder1 = AlertDialog.Builder(this, R.style.AlertDialogCustom)
                    builder1.setTitle("Selecciona una opción.")
                    builder1.setCancelable(true)
                    // true leads to the delivery flow and false to the problem flow; the result
                    // comes back through resultEntregado.
                    builder1.setPositiveButton("Entregar") { _, _ ->
                        goToEntregarGuia(true, guiaData.no_de_guia)
                    }
                    builder1.setNegativeButton("Problemas al entregar") { _, _ ->
                        goToEntregarGuia(false, guiaData.no_de_guia)
                    }
                    val alert11 = builder1.create()
                    alert11.show()
                }  else if(nexStatus.isEmpty() && guiaData.lastStatus() == "ENTREGADO"){
                    Helpers.showSnackbar("Esta guía ya se marco como entregada", contextView)
                } else if(nexStatus.isEmpty() && guiaData.lastStatus() == "PROBLEMA"){
                    Helpers.showSnackbar("Esta guía se marco con problemas", contextView)
                }
                // The list is redrawn after every known-guía scan so the card shows the new last
                // status.
                getLocalGuias()
                printAllGuias()
            } else {
                // Sending starts even offline, while the detail fetch runs only with a connection.
                guiaModel.createSimpleLocalGuia(guia)
                initSendMovimientos()
                getLocalGuias()
                printAllGuias()
                if (Network.hasInternet(this))
                    obtenerInfoGuias()
            }
        } catch (e: Exception){
            Log.e("MainActivity", "Error en la línea 521: ${e.message}", e)
            Helpers.showSnackbar("Error al leer el qr, verifica que es de una guia oficial", contextView)
        }
    }

    /**
     * Passes the outcome flag and the guía number as extras under "entregar" and "no_de_guia".
     */
    fun goToEntregarGuia(success:Boolean, no_de_guia: String){
        val intent = Intent(this, EntregarActivity::class.java)
        intent.putExtra("entregar", success)
        intent.putExtra("no_de_guia", no_de_guia)
        resultEntregado.launch(intent)
    }

    /**
     * Starts a send chain over all stored local movimientos. With none pending, nothing is shown
     * and the flag stays false. The flag is set before the first request, so later calls only mark
     * sendAgain.
     */
    fun initSendMovimientos(){
        // The running chain keeps its queue and looks for pending movimientos again when it ends.
        if(sendingMovimientos){
            sendAgain = true
            return
        }
        val movDB = Movimiento(this)
        queueMov = movDB.getMovimientosLocales()
        if(queueMov.size > 0){
            sendingMovimientos = true
            globalLoader = Helpers.showSnackbarProgress("Cargando registros locales", contextView, this)
            globalLoader.show()
            recursiveSendMovimientos()
        }
    }

    /**
     * Sends the movimiento at the end of queueMov. Statuses other than PROBLEMA and ENTREGADO go
     * straight to sendMovimiento with no evidence. Those two first queue their photos, plus the
     * signature for ENTREGADO only, and continue through recursiveSendFotos. Each success calls
     * back here, so movimientos go one at a time. An empty queue ends the chain, and a pending
     * sendAgain restarts it with a fresh read.
     */
    fun recursiveSendMovimientos(){
        if(queueMov.size > 0){
            // Reset for each movimiento so that the files of one are never sent with the next.
            queueFilesToUpload = mutableListOf()
            uploadedFiles  = mutableListOf()
            val mov = queueMov.removeLast()

            val guiaDB = Guia(this)
            // mov.guia_id is a local id, but the server call needs the guía number.
            val guia = guiaDB.find(mov.guia_id)

            if(!(mov.status == "PROBLEMA" || mov.status == "ENTREGADO")){
                sendMovimiento(mov, guia.no_de_guia, mov.status, mov.date, null, null, null)
            } else {
                // build files - recursive request
                for (foto in mov.fotosArray){
                    // Each stored photo path is resolved against the app's files directory.
                    val image = getLocalFoto(foto)
                    val fileToUpload = FileToUpload("foto", image,null)
                    queueFilesToUpload.add(fileToUpload)
                }
                val firma  = mov.firma
                if(mov.status == "ENTREGADO" && firma != null){
                    val image = getLocalFoto(firma)
                    val fileToUpload = FileToUpload("firma", image,null)
                    queueFilesToUpload.add(fileToUpload)
                }
                // Kept in fields because the upload callbacks run later, after this call returns.
                waitMovimientoData = mov
                waitGuiaData = guia
                recursiveSendFotos()
            }
        }else{
            globalLoader.dismiss()
            sendingMovimientos = false
            if(sendAgain){
                sendAgain = false
                initSendMovimientos()
            }
        }
    }

    /**
     * Uploads the queued images one per request, taking the last one first, and posts the
     * movimiento once the queue is empty. For example, fotosArray [a, b] plus a firma are queued
     * as [a, b, firma]. The firma uploads first, then b, then a, so uploadedFiles is [firma, b, a]
     * and the fotos sent are [b, a]. A failed upload dismisses the loader, clears
     * sendingMovimientos and stops the chain without calling sendMovimiento.
     */
    fun recursiveSendFotos(){
        if(queueFilesToUpload.size > 0){
            val fileToUpload = queueFilesToUpload.removeLast()
            val http = Http(Api.baseUrl + "/upload-temp-file")
            // Every image is PNG-encoded and sent under the field "file" as imagen.png.
            val imageContent = Helpers.getFileDataFromBitmap(fileToUpload.image, Bitmap.CompressFormat.PNG)
            http.addMultipartData("file", "imagen.png","image/png", imageContent)
            http.addAuthorizationBearer(token)
            val multiPartRequest = http.multipartRequest(this, { response ->
                println(response)
                // The server path replaces the image in the final request.
                val path = response.getString("path")
                fileToUpload.pathServer = path
                uploadedFiles.add(fileToUpload)
                recursiveSendFotos()
            }, { responseCatch ->
                println(responseCatch)
                globalLoader.dismiss()
                sendingMovimientos = false
                Helpers.showSnackbar("Error al cargar las evidencias ${responseCatch.statusCode}", contextView)
            })
            queue.add(multiPartRequest)
        } else {
            val firma = uploadedFiles.firstOrNull { it.type == "firma" }
            val fotos = mutableListOf<String>()
            var nota: String? = null
            // Only fotos with a server path are listed; the signature is picked separately above.
            for (file in uploadedFiles){
                if(file.type == "foto"){
                    fotos.add(
                        file.pathServer ?: continue
                    )
                }
            }
            // Only a PROBLEMA movimiento carries its note; ENTREGADO sends none.
            if(waitMovimientoData.status == "PROBLEMA"){
                nota  = waitMovimientoData.nota
            }
            sendMovimiento(
                waitMovimientoData,
                waitGuiaData.no_de_guia,
                waitMovimientoData.status,
                waitMovimientoData.date,
                firma?.pathServer,
                fotos.toList(),
                nota,
                waitMovimientoData.numero_paquetes_entregados
            )
        }
    }

    /**
     * Posts one movimiento to /agregar-movimiento. firma, nota and fotos are added only when
     * non-null, while numero_paquetes_entregados is always passed to addJsonData. On success the
     * record is marked with seSubioAlServer before the chain moves on. On failure the loader goes
     * away, the flag clears and the record stays unmarked.
     */
    fun sendMovimiento(
        mov: MovimientoData,
        noGuia: String,
        status: String,
        date: String,
        firma: String?,
        fotos: List<String>?,
        nota: String?,
        numeroPaquetesEntregados: Int? = null
    ) {
        val http = Http(Api.baseUrl + "/agregar-movimiento")
        http.addJsonData("no_de_guia", noGuia)
        http.addJsonData("status", status)
        http.addJsonData("date", date)
        http.addJsonData("numero_paquetes_entregados", numeroPaquetesEntregados)
        if (firma != null) {
            http.addJsonData("firma", firma)
        }
        if(nota != null)
            http.addJsonData("nota", nota)

        if (fotos != null) {
            http.addJsonData("fotos", fotos)
        }
        http.addAuthorizationBearer(token)
        val jsonRequest = http.postJson({ response ->
            mov.seSubioAlServer()
            recursiveSendMovimientos()
        },
            { responseCatch ->
                globalLoader.dismiss()
                sendingMovimientos = false
                Helpers.showSnackbar("Error al cargar las evidencias ${responseCatch.statusCode}", contextView)
            })
        queue.add(jsonRequest)
    }

    /**
     * Resolves a path relative to the app's files directory. It returns null when the file is
     * absent, and BitmapFactory.decodeFile also yields null for data it cannot decode.
     */
    fun getLocalFoto(fotoPath: String): Bitmap? {
        val path = baseContext.filesDir.toString() + "/" + fotoPath
        val imgFile = File(path)
        if (imgFile.exists()) {
            return BitmapFactory.decodeFile(path)
        }
        return null
    }

    /**
     * On SI the stored token is removed and LoginActivity is opened, and finish takes this screen
     * off the back stack. No only closes the dialog.
     */
    fun askFormLogout() {
        val builder1 = AlertDialog.Builder(this, R.style.AlertDialogCustom)
        builder1.setMessage("¿Estas seguro que quieres cerrar sesión?")
        builder1.setCancelable(true)

        builder1.setPositiveButton("SI"){ dialog, _ ->
            dialog.cancel()
            val myPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            val myEditor = myPreferences.edit()
            myEditor.remove("token")
            // apply writes to disk asynchronously, but the in-memory preferences already lack the
            // token.
            myEditor.apply()
            val intent = Intent(baseContext, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }

        builder1.setNegativeButton("No"){ dialog, _ ->
            dialog.cancel()
        }
        val alert11 = builder1.create()
        alert11.show()
    }
}
