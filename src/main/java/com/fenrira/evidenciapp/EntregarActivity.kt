/*
 * Records the outcome of a delivery attempt for one guide number, either as a delivery (signature
 * and at least one photo) or as a problem (a reason, plus a package count for "Rechazo parcial").
 * Photos come back from the camera through onActivityResult and the signature through the
 * resultSignature launcher; both are kept as bitmaps in listEvidencias and signature. save reads
 * the form into the form* fields and calls validate, then either localSave, which writes the
 * bitmaps to internal storage and adds a movement to the local guide record, or serverSave.
 * serverSave queues the bitmaps, recursiveSendFotos uploads them one request at a time, and
 * sendMovimiento posts the movement with the returned server paths. Every successful path finishes
 * with RESULT_OK and a "save" extra set to true.
 */
package com.fenrira.evidenciapp

import DB.Guia
import DB.GuiaData

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import unnamed.Api
import unnamed.FileToUpload
import unnamed.Helpers
import unnamed.Http
import unnamed.ResponseCatch

class EntregarActivity : AppCompatActivity() {

    /**
     * Bearer token for both server requests, read from the default shared preferences; an empty
     * string when none is stored.
     */
    private lateinit var token: String
    private var noGuia: String? = null
    private var productos: JSONArray? = null

    private lateinit var contextView: View

    private lateinit var cotainRazon: TextInputLayout
    private lateinit var autocompleteRazon: AutoCompleteTextView

    private lateinit var fechaRegistro: TextInputEditText
    private lateinit var edtNoGuia: TextInputEditText
    private lateinit var btnSaveData: Button

    private var esEntrega = false
    private var tipoGuia: String? = null

    private lateinit var imgViewSignature: ImageView
    private lateinit var errorFirma: TextView
    private lateinit var btnFirma: Button
    private var signaturePath: String? = null
    private var signature: Bitmap? = null

    private lateinit var containListProducts: LinearLayout
    private lateinit var containProductos: LinearLayout

    private lateinit var listFotos1: LinearLayout
    private lateinit var listFotos2: LinearLayout
    private lateinit var errorFotos: TextView
    private lateinit var btnAddFoto: Button
    /**
     * Set only when the camera is launched or restored from saved state, so it is checked with
     * isInitialized before being saved.
     */
    private lateinit var currentPhotoPath: String
    /**
     * Photo bitmaps in capture order, already rotated and scaled; removing a thumbnail removes its
     * entry here too.
     */
    private val listEvidencias = mutableListOf<Bitmap>()

    private lateinit var queue: RequestQueue

    /**
     * Bitmaps still waiting to upload; recursiveSendFotos takes from the end until it is empty.
     */
    private var queueFilesToUpload = mutableListOf<FileToUpload>()
    /**
     * Uploaded entries with their pathServer filled in, in the order the uploads finished.
     */
    private var uploadedFiles = mutableListOf<FileToUpload>()
    private lateinit var globalLoader: Snackbar
    /**
     * Chosen by the "direct_to_server" extra; decides whether save goes to serverSave or
     * localSave.
     */
    private var directToServer = false

    private lateinit var containNumeroPaquetes: TextInputLayout
    private lateinit var edtNumeroPaquetes: TextInputEditText

    private lateinit var containCompleto: TextInputLayout
    private lateinit var autocopleteCompleto: AutoCompleteTextView

    private lateinit var containEstado: TextInputLayout
    private lateinit var autocopleteEstado: AutoCompleteTextView

    private lateinit var containQuienRecibe: TextInputLayout
    private lateinit var edtQuienRecive: TextInputEditText

    private lateinit var containArgoNota: TextInputLayout
    private lateinit var edtArgoNota: TextInputEditText

    /**
     * Filled by save from the Argo fields just before validate and reused when the movement is
     * sent; null means no "Si" or "No" was picked.
     */
    private var formRecibiCompleto: Boolean? = null
    private var formBuenEstado: Boolean? = null
    private var formQuienRecibe: String? = null
    private var formNotaArgo: String? = null

    // Formulario
    private var formGuia: String? = null
    private var formStatus: String? = null
    private var formDate: String? = null
    private var formNota: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entregar)

        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        this.token = sharedPref.getString("token", "").toString()

        contextView = findViewById(R.id.contextView)
        queue = Volley.newRequestQueue(this)

        containNumeroPaquetes = findViewById(R.id.contain_numero_paquetes)
        edtNumeroPaquetes = findViewById(R.id.edt_numero_paquetes)

        imgViewSignature = findViewById(R.id.imgViewSignature)
        errorFirma = findViewById(R.id.errorFirma)
        btnFirma = findViewById(R.id.btnFirma)
        btnFirma.setOnClickListener {
            val intent = Intent(this@EntregarActivity, SignatureActivity::class.java)
            resultSignature.launch(intent)
        }

        listFotos1 = findViewById(R.id.listFotos1)
        listFotos2 = findViewById(R.id.listFotos2)
        errorFotos = findViewById(R.id.errorFotos)
        listFotos1.removeAllViews()
        listFotos2.removeAllViews()
        // The camera may outlive this process, so the path it writes to comes back with the state.
        savedInstanceState?.getString("currentPhotoPath")?.let { currentPhotoPath = it }
        btnAddFoto = findViewById(R.id.btnAddFoto)
        btnAddFoto.setOnClickListener {
            val photoFile: File? = try {
                // createTempFile adds its own unique part after this prefix, so two taps in the
                // same second still get different files.
                val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
                File.createTempFile(
                    "JPEG_${timeStamp}_",
                    ".jpg",
                    storageDir
                ).apply {
                    // Guardar la ruta en un campo de la clase para usarla después
                    currentPhotoPath = absolutePath
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
                null
            }
            photoFile?.also {
                // getUriForFile throws IllegalArgumentException when no FileProvider with this
                // authority covers the pictures directory.
                val photoURI: Uri = FileProvider.getUriForFile(
                    this@EntregarActivity,
                    "${applicationContext.packageName}.fileprovider",
                    it
                )
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // The camera writes the full image to photoURI, not to the returned Intent, so
                    // onActivityResult reads it back from currentPhotoPath; 1111 is the code
                    // checked there.
                    startActivityForResult(this, 1111)
                }
            }
        }

        containProductos = findViewById(R.id.containProductos)
        containListProducts = findViewById(R.id.containListProducts)

        // Cargar datos
        val i = intent
        noGuia = i?.getStringExtra("no_de_guia")
        esEntrega = i?.getBooleanExtra("entregar", false) ?: false
        tipoGuia = i?.getStringExtra("tipo_guia")
        directToServer = i?.getBooleanExtra("direct_to_server", false) ?: false

        // Productos
        val productPath = i?.getStringExtra("productos")
        // The extra holds a file name relative to filesDir whose text is a JSON array of products;
        // nothing is shown when the extra is the text "null" or the file is absent.
        if(productPath != "null") {
            val path = baseContext.filesDir.toString() + "/" + productPath
            val file = File(path)
            if(file.exists()){
                val textFile = file.readText()
                productos = JSONArray(textFile)
                showProducts(productos)
            }
        }

        fechaRegistro = findViewById(R.id.fechaRegistro)
        edtNoGuia = findViewById(R.id.edtNoGuia)

        // Razon
        cotainRazon = findViewById(R.id.contain_actx_razon)
        autocompleteRazon = findViewById(R.id.actx_razon)

        // These labels are compared as text later: "Rechazo parcial" here and in validate, and the
        // selected text becomes the movement note.
        val items = mutableListOf("Ausente", "Error de dirección", "Devolución", "Dirección incompleta", "Rechazo total", "Rechazo parcial", "Otros")
        val adapter = ArrayAdapter(this, R.layout.list_item, items)
        (cotainRazon.editText as? AutoCompleteTextView)?.setAdapter(adapter)
        autocompleteRazon.setOnItemClickListener { parent, view, position, id ->
            val selectedItem = autocompleteRazon.adapter.getItem(position) as String
            // Only a partial rejection asks for a package count; any other reason hides the field
            // and clears it, so a stale number is not saved with the new reason.
            if(selectedItem == "Rechazo parcial"){
                containNumeroPaquetes.visibility = View.VISIBLE
            } else {
                containNumeroPaquetes.visibility = View.GONE
                edtNumeroPaquetes.setText("")
            }
        }

        // Fields Argo Notas
        containCompleto = findViewById(R.id.contain_actx_completo)
        autocopleteCompleto = findViewById(R.id.actx_completo)

        containEstado = findViewById(R.id.contain_actx_estado)
        autocopleteEstado = findViewById(R.id.actx_estado)

        containQuienRecibe = findViewById(R.id.containQuienRecibe)
        edtQuienRecive = findViewById(R.id.edtQuienRecibe)

        containArgoNota = findViewById(R.id.containArgoNota)
        edtArgoNota = findViewById(R.id.txfNotaArgo)

        // Only "argomex" guides get the Si/No dropdowns and the receiver field; for other types
        // these stay hidden and the matching values stay null.
        if(tipoGuia == "argomex"){
            var adapter = ArrayAdapter(this, R.layout.list_item, mutableListOf("Si", "No"))
            (containCompleto.editText as? AutoCompleteTextView)?.setAdapter(adapter)
            containCompleto.visibility = View.VISIBLE

            adapter = ArrayAdapter(this, R.layout.list_item, mutableListOf("Si", "No"))
            (containEstado.editText as? AutoCompleteTextView)?.setAdapter(adapter)
            containEstado.visibility = View.VISIBLE

            containQuienRecibe.visibility = View.VISIBLE

            // Both watchers call the same check, so the note field follows whichever answer
            // changed last.
            autocopleteEstado.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    showOrHiddenNotasInput()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

            autocopleteCompleto.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    showOrHiddenNotasInput()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

        fechaRegistro.setText(Helpers.getDateTime())
        edtNoGuia.setText(noGuia)
        btnSaveData = findViewById(R.id.btnSaveData)
        btnSaveData.setOnClickListener{ save() }

        // Problem mode asks for a reason instead of a signature; validate checks the signature
        // only for deliveries.
        if(!esEntrega){
            cotainRazon.visibility = View.VISIBLE
            btnFirma.visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the path of a photo in progress so it survives process death while the camera app
        // is in front.
        if (::currentPhotoPath.isInitialized) outState.putString("currentPhotoPath", currentPhotoPath)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the Volley dispatchers so queued uploads and the movement request are not
        // processed after the activity is gone.
        queue.stop()
    }

    private fun showOrHiddenNotasInput(){
        // Either answer being "No" requires a note; for example completo "Si" and estado "No"
        // shows the field.
        if(autocopleteCompleto.text.toString() == "No" || autocopleteEstado.text.toString() == "No"){
            this.containArgoNota.visibility = View.VISIBLE
        } else {
            // Clearing before hiding keeps text typed for an earlier "No" from staying in the
            // field once both answers are "Si".
            this.edtArgoNota.setText("")
            this.containArgoNota.visibility = View.GONE
        }
    }

    /**
     * Each product object must have string fields "codigo", "nombre" and "cantidad"; org.json
     * getString throws JSONException when one is missing, which stops the loop.
     */
    private fun showProducts(productos: JSONArray?){
        if(productos != null) {
            this.containProductos.visibility = View.VISIBLE
            val tam = productos.length()
            for (i in 0 until tam) {
                val producto: JSONObject = productos.getJSONObject(i)

                val codigo = producto.getString("codigo")
                val nombre = producto.getString("nombre")
                val cantidad = producto.getString("cantidad")

                val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent and added right after, so the row uses the container's
                // default layout params.
                val productView: View = layoutInflater.inflate(R.layout.module_item_list_product, null)
                this.containListProducts.addView(productView)

                val codigoText: TextView = productView.findViewById(R.id.codigo)
                val nombreText: TextView = productView.findViewById(R.id.nombre)
                val cantidadText: TextView = productView.findViewById(R.id.cantidad)

                codigoText.text = codigo
                nombreText.text = nombre
                cantidadText.text = cantidad
            }
        }
    }

    /**
     * Local mode: the bitmaps are written to internal storage first, then only their file names
     * are stored with the movement; when no local record matches noGuia the addMovimiento call is
     * skipped, but the activity still finishes with the save flag.
     */
    fun localSave(){
        if(esEntrega){
            val evidenciasPaths = saveEvidencias()
            val firmaPath = saveFirma()
            val guiaDB = Guia(this)
            val guia: GuiaData? = noGuia?.let { guiaDB.findByGuia(it) }

            // List.toString gives a bracketed, comma-separated list such as [a.jpg, b.jpg], which
            // is the text stored as evidence.
            val jsonString = evidenciasPaths.toString()
            guia?.addMovimiento(
                "ENTREGADO",
                "${fechaRegistro.text}",
                firmaPath,
                jsonString,
                null,
                null);
            val i = Intent()
            i.putExtra("save", true)
            setResult(RESULT_OK, i)
            finish()
        } else {
            val evidenciasPaths = saveEvidencias()
            val guiaDB = Guia(this)
            val guia: GuiaData? = noGuia?.let { guiaDB.findByGuia(it) }
            var jsonString : String? = null
            // For a problem, the evidence text stays null when no photo was taken, because photos
            // are optional here.
            if(evidenciasPaths.size > 0){
                jsonString = evidenciasPaths.toString()
            }

            val nota = this.autocompleteRazon.text.toString()
            // Non-numeric or empty text becomes null; for example "3" gives 3 and "" gives null.
            val numeroPaquetesEntregados: Int? = "${this.edtNumeroPaquetes.text}".toIntOrNull()
            guia?.addMovimiento(
                "PROBLEMA",
                "${fechaRegistro.text}",
                null,
                jsonString,
                nota,
                numeroPaquetesEntregados);
            val i = Intent()
            i.putExtra("save", true)
            setResult(RESULT_OK, i)
            finish()
        }
    }

    /**
     * Server mode; the lists are replaced on each call, so retrying after a failed upload sends
     * every bitmap again instead of resuming.
     */
    fun serverSave(){
        globalLoader = Helpers.showSnackbarProgress("Cargando...", this.contextView, this)
        globalLoader.show()

        this.queueFilesToUpload = mutableListOf<FileToUpload>()
        this.uploadedFiles = mutableListOf<FileToUpload>()

        for (foto in this.listEvidencias) {
            val file = FileToUpload("foto", foto, null)
            this.queueFilesToUpload.add(file)
        }
        // The signature is queued last and removeLast takes from the end, so it is uploaded first;
        // with photos A and B the order is signature, B, A.
        if(esEntrega){
            val file = FileToUpload("firma", this.signature, null)
            this.queueFilesToUpload.add(file)
        }

        this.recursiveSendFotos()
    }

    /**
     * Reads the form into fields before validating because validate and recursiveSendFotos read
     * those fields, not the widgets.
     */
    fun save(){
        // "Si" maps to true and "No" to false; any other text, including empty, gives null, which
        // validate rejects for argomex guides.
        this.formRecibiCompleto = when(this.autocopleteCompleto.text.toString()){
            "Si" -> true
            "No" -> false
            else -> null
        }
        this.formBuenEstado = when(this.autocopleteEstado.text.toString()){
            "Si" -> true
            "No" -> false
            else -> null
        }
        this.formQuienRecibe = "${this.edtQuienRecive.text}"

        // The Argo note is taken only when one answer is "No"; otherwise it is forced to null so
        // sendMovimiento omits it.
        if(this.formRecibiCompleto == false || this.formBuenEstado == false){
            this.formNotaArgo = "${this.edtArgoNota.text}"
        } else {
            this.formNotaArgo = null
        }

        if(this.validate()){
            if(this.directToServer){
                this.formGuia = noGuia
                this.formDate = "${fechaRegistro.text}"
                // The status is derived from the mode: ENTREGADO for a delivery and PROBLEMA
                // otherwise, matching the statuses used by localSave.
                this.formStatus = if(esEntrega) "ENTREGADO" else "PROBLEMA"
                this.formNota = this.autocompleteRazon.text.toString()

                this.serverSave()
            } else {
                this.localSave()
            }
        }
    }

    // Enviar todas las fotos secuencialmente
    fun recursiveSendFotos() {
        // Base case: once the queue is empty every upload has succeeded, so the movement is sent
        // with the collected server paths.
        if (this.queueFilesToUpload.size <= 0) {
            val firma = uploadedFiles.find { it.type == "firma" }
            val fotos = mutableListOf<String>()
            for (file in uploadedFiles) {
                if (file.type != "foto") continue
                // Entries without a server path are skipped; with uploads finished as signature,
                // B, A the list becomes [B, A], the reverse of capture order.
                fotos.add(file.pathServer ?: continue)
            }

            // La nota solo se envía cuando no es entrega
            val nota = if(esEntrega) null else this.formNota

            this.sendMovimiento(
                this.formGuia,
                this.formStatus,
                this.formDate,
                firma?.pathServer, // Usamos pathServer (el nombre del archivo)
                fotos.toList(),
                nota,
                this.formRecibiCompleto,
                this.formBuenEstado,
                this.formQuienRecibe,
                this.formNotaArgo
            )
            return
        }

        // Each success callback calls this method again, so only one upload is in flight at a time
        // and the next starts after the previous finishes.
        val fileToUpload = queueFilesToUpload.removeLast()
        val http = Http(Api.baseUrl + "/upload-temp-file")

        // Photos and signature are both sent as PNG under the same file name; the server's "path"
        // from the response identifies each one later.
        val imageContent = Helpers.getFileDataFromBitmap(fileToUpload.image, Bitmap.CompressFormat.PNG);
        http.addMultipartData("file", "imagen.png", "image/png", imageContent);
        http.addAuthorizationBearer(this.token);

        val multiPartRequest = http.multipartRequest(
            this@EntregarActivity,
            { response: JSONObject ->
                println(response);
                val path = response.getString("path");
                fileToUpload.pathServer = path;
                uploadedFiles.add(fileToUpload);
                this.recursiveSendFotos();
            },
            { responseCatch: ResponseCatch ->
                println(responseCatch);
                // On failure the chain stops with the remaining entries still queued; the user has
                // to press save again, which starts over from serverSave.
                globalLoader.dismiss();
                Helpers.showSnackbar("Error al cargar las evidencias: (${responseCatch.statusCode})", contextView);
            })
        queue.add(multiPartRequest);
    }

    /**
     * Posts one movement as JSON; the Argo fields are always added, even when null, while firma,
     * nota, nota_argo and fotos are added only when present.
     */
    fun sendMovimiento(
        noGuia: String?,
        status: String?,
        date: String?,
        firma: String?,
        fotos: List<String>?,
        nota: String?,
        recibiCompleto: Boolean?,
        buenEstado: Boolean?,
        quienRecibe: String?,
        notaArgo: String?
    ){
        val http = Http(Api.baseUrl + "/agregar-movimiento");
        http.addJsonData("no_de_guia", noGuia);
        http.addJsonData("status", status);
        http.addJsonData("date", date);

        // Campos Argo
        http.addJsonData("recibi_completo", recibiCompleto);
        http.addJsonData("buen_estado", buenEstado);
        http.addJsonData("quien_recibe", quienRecibe);

        if(firma != null) http.addJsonData("firma", firma);

        if(nota != null) http.addJsonData("nota", nota);

        if(notaArgo != null) http.addJsonData("nota_argo", notaArgo);

        if(fotos != null) {
            http.addJsonData("fotos", fotos);
        }
        http.addAuthorizationBearer(this.token);

        val jsonRequest = http.postJson(
            { response: JSONObject ->
                globalLoader.dismiss();
                val i = Intent()
                i.putExtra("save", true)
                setResult(RESULT_OK, i)
                finish()
            },
            { responseCatch: ResponseCatch ->
                globalLoader.dismiss();
                Helpers.showSnackbar("Error al cargar las evidencias: (${responseCatch.statusCode})", contextView);
            })
        queue.add(jsonRequest);
    }

    /**
     * Writes the signature as a PNG in internal storage and returns its file name, or an empty
     * string when writing throws; validate has already required a signature before localSave calls
     * this for a delivery.
     */
    fun saveFirma(): String {
        try {
            val timeStamp = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date());
            val mImageName: String = Helpers.PREFIX_STORAGE_SIGNATURE + "_" + timeStamp + ".png";

            // MODE_PRIVATE replaces any file with the same name, and names are unique only to the
            // second.
            val fos: FileOutputStream = openFileOutput(mImageName, Context.MODE_PRIVATE);
            this.signature?.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

            return mImageName;
        } catch (e: FileNotFoundException) {
            e.printStackTrace();
        } catch (e: IOException) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes each photo as a JPEG at quality 90 into filesDir and returns the file names; a photo
     * whose write throws is skipped, so the list can be shorter than listEvidencias.
     */
    fun saveEvidencias(): List<String> {
        val pathEvidencias = mutableListOf<String>()
        for (e in this.listEvidencias) {
            try {
                val timeStamp = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date());
                // Photos saved in the same second share the timestamp, so createTempFile adds a
                // suffix that no file in the folder has yet.
                val mImageName: String = File.createTempFile(Helpers.PREFIX_STORAGE_FOTO + "_" + timeStamp + "_", ".jpg", filesDir).name;

                // openFileOutput writes inside filesDir, so it reuses and overwrites the empty
                // file just created there.
                val fos: FileOutputStream = openFileOutput(mImageName, Context.MODE_PRIVATE);
                e.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();

                pathEvidencias.add(mImageName);
            } catch (e: FileNotFoundException) {
                e.printStackTrace();
            } catch (e: IOException) {
                e.printStackTrace();
            }
        }
        return pathEvidencias
    }

    /**
     * Clears every message first so errors from an earlier attempt do not stay once they are
     * fixed.
     */
    fun resetErrors(){
        this.cotainRazon.error = ""

        this.containNumeroPaquetes.error = ""
        this.errorFotos.text = ""
        this.errorFirma.text = ""

        this.containCompleto.error = ""
        this.containEstado.error = ""
        this.containQuienRecibe.error = ""
        this.containArgoNota.error = ""
    }

    /**
     * Checks every rule instead of stopping at the first, so all failing fields show their message
     * at once; returns true only when none failed.
     */
    fun validate(): Boolean {
        this.resetErrors()
        var allValidated = true

        if(esEntrega){
            // Firma
            if(this.signature == null){
                this.errorFirma.text = "La firma es necesaria"
                allValidated = false
            }
            // Fotos
            if(this.listEvidencias.size == 0){
                this.errorFotos.text = "Toma por lo menos una foto como evidencia"
                allValidated = false
            }

            if(this.tipoGuia == "argomex"){
                if(formRecibiCompleto == null){
                    this.containCompleto.error = "Este campo es requerido"
                    allValidated = false
                }
                if(formBuenEstado == null){
                    this.containEstado.error = "Este campo es requerido"
                    allValidated = false
                }
                if(this.formQuienRecibe == null){
                    this.containQuienRecibe.error = "Este campo es requerido"
                    allValidated = false
                } else {
                    // Blank means empty or whitespace only; the limit is 255 characters.
                    if(this.formQuienRecibe!!.isBlank()){
                        this.containQuienRecibe.error = "Este campo es requerido"
                        allValidated = false
                    } else if(this.formQuienRecibe!!.length > 255){
                        this.containQuienRecibe.error = "Este campo no puede tener mas de 255 caracteres"
                        allValidated = false
                    }
                }
                // Mirrors the field's visibility rule: a note is required only when an answer is
                // "No".
                if(this.formRecibiCompleto == false || this.formBuenEstado == false){
                    if(this.formNotaArgo == null){
                        this.containArgoNota.error = "Este campo es requerido"
                        allValidated = false
                    } else if (this.formNotaArgo!!.isBlank()){
                        this.containArgoNota.error = "Este campo es requerido"
                        allValidated = false
                    }
                }
            }
        } else {
            // Razon
            if(autocompleteRazon.text.toString().isBlank()){
                cotainRazon.error = "Es requerido añadir una razón"
                allValidated = false
            }

            // Si no es Argo
            if(tipoGuia == null){
                // Si es rechazo parcial, se requere validar el numero de paquetes
                if(this.autocompleteRazon.text.toString() == "Rechazo parcial"){
                    // Non-numbers become null and fail as well; for example "0" or "abc" show the
                    // error and "2" passes.
                    val numPaquetes: Int? = "${this.edtNumeroPaquetes.text}".toIntOrNull()
                    if(numPaquetes == null || numPaquetes <= 0){
                        this.containNumeroPaquetes.error = "El número de paquetes debe ser mayor a 0"
                        allValidated = false
                    }
                }

            }
        }

        return allValidated
    }

    // Imagenes
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1111 is the code used when the camera was launched; a cancelled capture leaves the empty
        // temporary file in place.
        if(resultCode == RESULT_OK && requestCode == 1111){
            val photoFile = File(currentPhotoPath)
            if (photoFile.exists()) {
                var bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)

                // Corregir la orientación usando EXIF
                val exif = ExifInterface(photoFile.absolutePath)
                // The camera may store the image unrotated and note the rotation in EXIF;
                // decodeFile ignores that tag, so the bitmap is turned here.
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateBitmap(bitmap, 180F)
                    ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateBitmap(bitmap, 90F)
                    ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateBitmap(bitmap, 270F)
                }

                // Reducir tamaño si la imagen es demasiado grande
                val originalWidth = bitmap.width
                val originalHeight = bitmap.height
                val maxWidth = 1280
                val maxHeight = 720

                val aspectRatio = originalWidth.toFloat() / originalHeight.toFloat()

                // Scaling follows the aspect ratio whatever the original size: 4000x3000 has ratio
                // 1.333 and becomes 1280x960, and 3000x4000 has ratio 0.75 and becomes 540x720.
                val (newWidth, newHeight) = if (aspectRatio > 1) {
                    // Imagen más ancha que alta
                    Pair(maxWidth, (maxWidth / aspectRatio).toInt())
                } else {
                    // Imagen más alta que ancha (o cuadrada)
                    Pair((maxHeight * aspectRatio).toInt(), maxHeight)
                }

                val resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)

                // Sobrescribir el archivo con la imagen ya redimensionada
                val outputStream = FileOutputStream(photoFile)
                // The temporary camera file is overwritten with the scaled JPEG at quality 85; the
                // stored evidence is written later from the bitmap by saveEvidencias.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                outputStream.close()

                // Crear la vista de evidencia
                val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val newView = layoutInflater.inflate(R.layout.module_image_evidencia, null)

                // Añadir a la lista de vistas
                var seccion1 = true
                val totalHijosLF1: Int = listFotos1.childCount
                val totalHijosLF2: Int = listFotos2.childCount
                // Balances two columns: with 0 and 0 children it goes to the first, with 1 and 0
                // to the second, with 1 and 1 back to the first.
                if(totalHijosLF1 > totalHijosLF2){
                    listFotos2.addView(newView)
                    seccion1 = false
                } else {
                    listFotos1.addView(newView)
                }

                val imageView = newView.findViewById<ImageView>(R.id.image)
                imageView.setImageBitmap(resizedBitmap)

                // Añadir el bitmap a la lista de evidencias
                this.listEvidencias.add(resizedBitmap)

                val btnClose = newView.findViewById<Button>(R.id.btnClose)
                // The closure keeps this bitmap and the column chosen above, so closing removes
                // exactly this photo and its view from the right list.
                btnClose.setOnClickListener {
                    // Eliminar el bitmap de la lista de evidencias
                    this.listEvidencias.remove(resizedBitmap)
                    if(seccion1){
                        listFotos1.removeView(newView)
                    } else {
                        listFotos2.removeView(newView)
                    }
                }
            }
        }
    }

    /**
     * Rotating by 90 or 270 degrees swaps width and height, which the ratio in onActivityResult
     * then reflects.
     */
    private fun rotateBitmap(bitmap: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    // Launcher Firma
    var resultSignature: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->

        if (result.resultCode == RESULT_OK) {
            val data: Intent? = result.data
            // The extra is a file name relative to filesDir, as showSignature reads it; a
            // cancelled signature screen clears any earlier signature.
            this.signaturePath = data?.getStringExtra("pathBitmap")
        } else {
            this.signaturePath = null
        }

        this.showSignature()
    }

    /**
     * When the name is set but the file does not exist, the view and the previous bitmap are left
     * as they were; a null name hides the image and clears the bitmap, which makes validate fail
     * for a delivery.
     */
    fun showSignature() {
        if (this.signaturePath != null) {
            val path = baseContext.filesDir.toString() + "/" + signaturePath
            val file = File(path)

            if (file.exists()) {
                // Firma
                this.imgViewSignature.visibility = View.VISIBLE
                signature = BitmapFactory.decodeFile(path)
                this.imgViewSignature.setImageBitmap(signature)
            }
        } else {
            this.imgViewSignature.visibility = View.INVISIBLE
            this.imgViewSignature.setImageDrawable(null)
            signature = null
        }
    }
}
