/*
 * Searches guides (guías) on the server from a text query and shows each result as an expandable
 * card, with an action button that moves the guide to its next status. A tap on the search button
 * calls searchGuias, which sends an authenticated GET and rebuilds the list from the "guias" array
 * in the response. The status of each card decides whether the button confirms a simple status
 * change through marcarComo and sendMovimiento, or opens EntregarActivity through
 * marcarEntregadaOProblemas and goToEntregarGuia. Both paths end by running the search again with
 * the current input text. onCreate must set queue and token before any request is built, because
 * every request method reads them.
 */
package com.fenrira.evidenciapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import unnamed.Api
import unnamed.Helpers
import unnamed.Http

class BuscarGuias : AppCompatActivity() {
  /**
   * Anchor view for every snackbar shown by this screen, including the error messages from both
   * network calls.
   */
  lateinit var contextView: View
  private lateinit var searchBtn: Button
  private lateinit var queue: RequestQueue
  private lateinit var listGuiasLayaut: LinearLayout
  lateinit var loader: LinearProgressIndicator
  lateinit var searchInput: TextInputEditText
  /**
   * Receives the result of EntregarActivity, launched from goToEntregarGuia. The list is refreshed
   * only when the result is RESULT_OK and the returned Intent carries "save" set to true. A
   * cancelled result, or one without that extra, leaves the current cards unchanged.
   */
  var resultEntregado =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      if (it.resultCode == Activity.RESULT_OK) {
        // There are no request codes
        val intent: Intent? = it.data
        val saved: Boolean = intent?.getBooleanExtra("save", false) == true
        if (saved) {
          searchGuias(searchInput.text.toString())
        }
      }
    }
  /**
   * Read once in onCreate from the default shared preferences. It is sent as the bearer token on
   * both the search and the status-change requests.
   */
  private lateinit var token: String

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // -------------- token and initial setup ------------------///
    setContentView(R.layout.activity_buscar_guias)
    // ------ hide original appbar
    supportActionBar?.hide()
    supportActionBar?.setDisplayHomeAsUpEnabled(false)
    contextView = this.findViewById(R.id.contextView)

    queue = Volley.newRequestQueue(this)
    searchInput = findViewById(R.id.edtSearch)
    searchBtn = findViewById(R.id.btnSearch)
    loader = findViewById(R.id.linearProgressIndicator)
    listGuiasLayaut = findViewById(R.id.listPedidosExistente)
    // A blank query only shows a snackbar and sends no request. The loader is turned on here and
    // turned off in both callbacks of searchGuias.
    searchBtn.setOnClickListener {
      val search = searchInput.text.toString()
      if (search.isBlank()) {
        Helpers.showSnackbar("" +
            "Se debe ingresar un nomero de " +
            "guía o numero de pedido para continuar"
          , contextView)
      } else {
        loader.visibility = View.VISIBLE
        searchGuias(search)
      }
    }

    token = PreferenceManager.getDefaultSharedPreferences(this)
      .getString("token", "")
      .toString()
    val bottom: BottomNavigationView = findViewById(R.id.bottomAppBar)
    bottom.selectedItemId = R.id.buscarView
    // Only escanerView does anything: it opens MainActivity and finishes this screen. The listener
    // always returns false, so tapping an item never changes which item is shown as selected, and
    // buscarView stays highlighted.
    bottom.setOnNavigationItemSelectedListener {
      when(it.itemId) {
        R.id.escanerView -> {
          val goToMain = Intent(baseContext, MainActivity::class.java)
          startActivity(goToMain)
          finish()
        }
        // this is the current Activity so it will do nothing
      }; false
    }
  } // onCreteEnds

  override fun onDestroy() {
    super.onDestroy()
    // Stops the Volley dispatchers created in onCreate, so no further requests from this queue are
    // processed after the Activity is gone.
    queue.stop()
  }
  /**
   * Builds a GET to "/buscar-guias" with the raw query as the "search" parameter and adds it to
   * the shared queue. On success the list is rebuilt from scratch. On error only the loader is
   * hidden and a snackbar is shown, so the old cards stay on screen.
   */
  fun searchGuias(search: String) {
    // getting the entrance arguments
    // it may be a string with anything
    val http = Http(Api.baseUrl + "/buscar-guias")
    http.addParams("search", search)
    http.addAuthorizationBearer(token)
    val jsonRequest =
    http.getJson({ response: JSONObject ->
      // this is the loader
      loader.visibility = View.INVISIBLE
      // --------------taking the data --------------///
      val guiasAux = response.getJSONArray("guias")
      // The org.json array is turned back into text and parsed again with Gson, so the rest of the
      // loop can work with JsonObject and JsonArray values.
      val parser = JsonParser()
      val guias = parser.parse(guiasAux.toString()).asJsonArray
      // lets create the views and add them
      // remove everything before
      listGuiasLayaut.removeAllViews()
      for (guia in guias) {
        // reading the full json as a fresh object
        val guiaJson = guia.asJsonObject

        val layoutInflater = getSystemService(
          Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        // Inflated with no parent, so the XML layout params of the card's root are not applied.
        // The card is then added to the list.
        val newView: View = layoutInflater.inflate(
          R.layout.module_guia, null
        )
        listGuiasLayaut.addView(newView)

        // ------------------------- opening layout accordeon
        val aditionalInfo = newView.findViewById<LinearLayout>(R.id.aditionalInfo)
        newView.findViewById<Button>(R.id.expandBtn)
          .setOnClickListener {
            // Toggles the extra section between VISIBLE and GONE. GONE also frees the space it
            // took up in the card.
            if ( aditionalInfo.visibility == View.VISIBLE ) {
              aditionalInfo.visibility = View.GONE
            } else {
              aditionalInfo.visibility = View.VISIBLE
            }
          }// expandBtnEnds
        // -------------------------------------------------------
        // Set and define information
        // -------------------------------------------------------

        // -------------------- Main info ----------------------
        // --------- setting up data
        val noGuia = newView.findViewById<TextView>(R.id.noGuia)
        // A JSON null becomes a Kotlin null, and a string value is read with asString. The same
        // pattern repeats for every field below.
        val no_de_guia: String? = guiaJson["no_de_guia"].let{ if(it.isJsonNull){null} else{ it.asString}}
        // text field with default data
        noGuia.setText(no_de_guia)
        // -- if it's solin it shows the pedido number, if it's argomex the bill number
        val pedidoFactura = newView.findViewById<TextView>(R.id.pedidoFactura)
        val no_de_pedido: String? =
          guiaJson["no_de_pedido"].let{
            if(it.isJsonNull ){ null } else{ it.asString}
          }
        val numero_factura: String? =
          guiaJson["numero_factura"].let{
            if(it.isJsonNull ){ null } else{ it.asString}
          }
        val tipo_guia: String? =
          guiaJson["tipo_guia"].let{
            if(it.isJsonNull ){ null } else{ it.asString}
          }
        // Only two guide types show a second number. For example, tipo_guia "solin" with
        // no_de_pedido "123" shows "No pedido: 123". Any other combination leaves this view with
        // whatever visibility the layout gives it.
        if (tipo_guia == "solin" && no_de_pedido != null) {
          pedidoFactura.setText("No pedido: $no_de_pedido")
          pedidoFactura.visibility = View.VISIBLE
        } else if(tipo_guia == "argomex" && numero_factura != null) {
          pedidoFactura.setText("No Factura: $numero_factura")
          pedidoFactura.visibility = View.VISIBLE
        }

        // ------------------------- Aditional info ---------------------
        // --------- setting up data
        val tipoServicio = newView.findViewById<TextView>(R.id.tipo_servicio)
        val tipo_de_servicio: String? =
          guiaJson["tipo_de_servicio"].let{
            if(it.isJsonNull ){ null } else{ it.asString}
          }
        if (tipo_de_servicio != null) {
          tipoServicio.setText("Tipo servicio: $tipo_de_servicio")
        } else {
          tipoServicio.visibility = View.GONE
        }
        val fechaCita = newView.findViewById<TextView>(R.id.fechaCita)
        val fecha_de_cita =
          guiaJson["fecha_de_cita"].let{
            if(it.isJsonNull ){ null } else{ it.asString}
          }
        if (fecha_de_cita != null) {
          fechaCita.setText("Cita: $fecha_de_cita")
          fechaCita.visibility = View.VISIBLE
        } else {
          fechaCita.visibility = View.GONE
        }
        val numeroPaquetes = newView.findViewById<TextView>(R.id.numero_paquetes)
        // Read with asInt, unlike the string fields, so the value must be numeric in the JSON.
        val cantidad_paquetes: Int? =
          guiaJson["cantidad_paquetes"].let{
            if(it.isJsonNull ){ null } else{ it.asInt}
          }
        if (cantidad_paquetes != null) {
          numeroPaquetes.setText("Paquetes: $cantidad_paquetes")
        }else{
          numeroPaquetes.setVisibility(View.GONE);
        }
        val tipoPquete = newView.findViewById<TextView>(R.id.tipo_pquete)
        val tipo_paquete: String? =
          guiaJson["tipo_paquete"].let{
            if(it.isJsonNull ){ null } else{ it.asString}
          }
        if (tipo_paquete != null) {
          tipoPquete.setText("Tipo paquete: $tipo_paquete")
        }else{
          tipoPquete.visibility = View.GONE;
        }
        val tipoProducto = newView.findViewById<TextView>(R.id.tipo_producto)
        val tipo_producto: String? =
          guiaJson["tipo_producto"].let{
            if(it.isJsonNull ){ null } else{ it.asString}
          }
        if (tipo_producto != null) {
          tipoProducto.setText("Tipo producto: $tipo_producto")
        } else {
          tipoProducto.visibility = View.GONE
        }
        // ------------- last Status -----------
        val status: String? =
          guiaJson["status"].let{
            if(it.isJsonNull ){ null } else{ it.asString}
          }
        val lastStatus = newView.findViewById<TextView>(R.id.lastStatus)
        lastStatus.setText(status)
        // -------------------- productos ------------------
        val productos: JsonArray? = guiaJson["productos"].let{
          if(it.isJsonNull ){ null } else{ it.asJsonArray}
        }
        // ----------------- direcciones ----------------
        if (tipo_guia == "solin") {
          val origen: JsonObject = guiaJson.getAsJsonObject("origen")
          val origen_compania =
            origen["compania"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_nombre_contacto =
            origen["nombre_contacto"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_calle =
            origen["calle"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_numero_exterior =
            origen["numero_exterior"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_numero_interior =
            origen["numero_interior"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_colonia =
            origen["colonia"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_ciudad =
            origen["ciudad"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_estado =
            origen["estado"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_codigo_postal =
            origen["codigo_postal"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_telefono =
            origen["telefono"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val origen_email =
            origen["email"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }

          val destino: JsonObject = guiaJson.getAsJsonObject("destino")
          val destino_compania =
            destino["compania"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_nombre_contacto =
            destino["nombre_contacto"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_calle =
            destino["calle"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_numero_exterior =
            destino["numero_exterior"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_numero_interior =
            destino["numero_interior"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_colonia =
            destino["colonia"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_ciudad =
            destino["ciudad"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_estado =
            destino["estado"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_codigo_postal =
            destino["codigo_postal"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_telefono =
            destino["telefono"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          val destino_email =
            destino["email"].let{
              if(it.isJsonNull ){ null } else{ it.asString}
            }
          // ---------------------
          val layoutDirecciones = newView.findViewById<LinearLayout>(R.id.layout_direcciones)
          if (origen != null) {
            layoutDirecciones.addView(
              inflateDirecion(origen_compania,
                origen_nombre_contacto,
                origen_calle,
                origen_numero_exterior,
                origen_numero_interior,
                origen_colonia,
                origen_ciudad,
                origen_estado,
                origen_codigo_postal,
                origen_telefono,
                origen_email,
                "Origen")
            )
          }
          // -----------------------
          if (destino != null) {
            layoutDirecciones.addView(
              inflateDirecion(
                destino_compania,
                destino_nombre_contacto,
                destino_calle,
                destino_numero_exterior,
                destino_numero_interior,
                destino_colonia,
                destino_ciudad,
                destino_estado,
                destino_codigo_postal,
                destino_telefono,
                destino_email,
                "Destino")
            )
          }
        } // solin ends

        // ------------------------- Action section ---------------------
        val btnAction = newView.findViewById<Button>(R.id.changeStatus)
        // ---------- processing
        // se evaluan los estados unicos que se pueden procesar
        // El resto se ignora
        if (status != null) {
          // Only three statuses get an action, forming a chain: RASTREO leads to RECOLECTADO,
          // RECOLECTADO leads to EN TRANSITO, and EN TRANSITO leads to the delivery screen. Any
          // other status leaves the button as the layout defines it.
          when(status) {
          "RECOLECTADO" -> {
            btnAction.setText("EN TRANSITO")
            btnAction.visibility = View.VISIBLE
            btnAction.setOnClickListener {
              marcarComo(no_de_guia, "EN TRANSITO")
            }
          }
          "EN TRANSITO" -> {
            btnAction.setText("ENTREGADO")
            btnAction.visibility = View.VISIBLE
            btnAction.setOnClickListener {
              // Delivery does not post a status change directly. It goes through EntregarActivity,
              // and the refresh happens in resultEntregado.
              marcarEntregadaOProblemas(no_de_guia, tipo_guia, productos)
            }
            }
          "RASTREO" -> {
            btnAction.setText("RECOLECTADO")
            btnAction.visibility = View.VISIBLE
            btnAction.setOnClickListener {
              marcarComo(no_de_guia, "RECOLECTADO")
            }
          }
          }// when ends

        }// action section
      } // for
    }, { error ->
      // on error
      // The loader is hidden before the message so it never stays visible after a failure.
      loader.visibility = View.INVISIBLE
      Helpers.showSnackbar(error.globalError, contextView)
    })

    // The request is queued here. Its callbacks run later, which is when the loader is hidden and
    // the cards are built.
    this.queue.add(jsonRequest)
  }
  /**
   * "argomex" guides go straight to EntregarActivity as delivered, with their product list. Every
   * other type gets a dialog to choose ENTREGADO or PROBLEMA, and in both of those cases the
   * products are passed as null.
   */
  fun marcarEntregadaOProblemas(
    no_de_guia: String?,
    tipo_guia: String?,
    productos: JsonArray?
  ) {
    if(tipo_guia == "argomex") {
      goToEntregarGuia(true, no_de_guia, tipo_guia, productos)
      return
    }// here the case for just delivered is show

    // Cancelable, so dismissing the dialog opens nothing and changes no status.
    val builder1 = AlertDialog.Builder(this,R.style.AlertDialogCustom)
    builder1.setTitle("Selecciona una opción.")
    builder1.setCancelable(true)
    builder1.setPositiveButton(
      "ENTREGADO"
    ) { dialog, id -> goToEntregarGuia(true, no_de_guia, tipo_guia, null) }
    builder1.setNegativeButton("PROBLEMA") { dialog, id -> goToEntregarGuia(
      false,
      no_de_guia,
      tipo_guia,
      null
    ) }
    val alert11: AlertDialog = builder1.create()
    alert11.show()
  }
  /**
   * Starts EntregarActivity with the delivered or problem flag, the guide number and type, and the
   * products. Because it uses resultEntregado, the list here refreshes only if that screen reports
   * a save.
   */
  fun goToEntregarGuia(
    success: Boolean,
    no_de_guia: String?,
    tipo_guia: String?,
    productos: JsonArray?
    ) {
    val entregarIntent = Intent(this, EntregarActivity::class.java)
    entregarIntent.putExtra("entregar", success)
    entregarIntent.putExtra("no_de_guia", no_de_guia)
    entregarIntent.putExtra("tipo_guia", tipo_guia)
    // The Intent carries only the file name returned by saveProductosJson, or the text "null",
    // never the product array itself.
    entregarIntent.putExtra("productos", saveProductosJson(productos))
    // Passed as true on every launch from this screen.
    entregarIntent.putExtra("direct_to_server", true)
    resultEntregado.launch(
      entregarIntent
    )
  }// goToEntregarGuiaEnds
  /**
   * Writes the product array as JSON text to an app-private file and returns that file's name.
   * Null products, or a failed write, return the literal string "null", so the extra is always a
   * String.
   */
  private fun saveProductosJson(productos: JsonArray?): String {
    if ( productos == null ) {
      return "null"
    }
    // -------------------- saving json ---------------------------
    try {
      // The name has second-level precision: day, month and year, then hours, minutes and seconds.
      // Two saves within the same second produce the same file name.
      val timeStamp: String = SimpleDateFormat("ddMMyyyy_HHmmss")
        .format(Date())
      val miJson: String = Helpers.PREFIX_TEMP_SIGNATURE +
        "_" +
        timeStamp +
        ".json"
      // MODE_PRIVATE creates the file in the app's internal files directory, and replaces any file
      // already there with the same name.
      val fos = openFileOutput(miJson, Context.MODE_PRIVATE)
      val myJson = productos.toString()
      fos.write(myJson.encodeToByteArray())
      fos.close()
      return miJson
    } catch (e: FileNotFoundException) {
      e.printStackTrace()
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return "null"
  }// saveProductosJson
  /**
   * Asks for confirmation before posting the new status. Only "SI" sends anything, and the request
   * is made only when the guide number is not null.
   */
  fun marcarComo(no_de_guia: String?, status: String) {
    val builder1 = AlertDialog.Builder(this,R.style.AlertDialogCustom)
    builder1.setMessage("¿Estas seguro que quieres marcar la guia como $status?")
    builder1.setCancelable(true)
    builder1.setPositiveButton(
      "SI"
    ) { dialog, id ->
      dialog.cancel()
      // Shown for the length of the request and dismissed in the callback given to sendMovimiento.
      val globalProgress = Helpers.showSnackbarProgress(
        "Cargando...", contextView, this)
      globalProgress.show()

      if (no_de_guia != null) {
        // The date comes from Helpers.getDateTime. Signature, photos and note are all null, so
        // sendMovimiento leaves them out of the body. The callback hides the progress snackbar,
        // shows the loader and reruns the search with the current input text, so the card shows
        // the new status.
        sendMovimiento(no_de_guia,status, Helpers.getDateTime(), null, null, null){
          // always
          globalProgress.dismiss()
          loader.visibility = View.VISIBLE
          // search again
          searchGuias(searchInput.text.toString())
        }
      }
    }
    builder1.setNegativeButton(
      "No"
    ) { dialog, id -> dialog.cancel() }
    val alert11: AlertDialog = builder1.create()
    alert11.show()
  }// marcarComo
  /**
   * Posts a status change for one guide. Null signature, photos or note are left out of the body
   * entirely rather than sent as null.
   */
  fun sendMovimiento(
    noGuia:String,
    status:String,
    date:String,
    firma: String?,
    fotos:List<String>?,
    nota: String?,
    always: () -> Unit) {
    // Always sends no_de_guia, status and date as JSON fields, and adds firma, nota and fotos only
    // when they are given.
    val http = Http("${Api.baseUrl}/agregar-movimiento")
    http.addJsonData("no_de_guia", noGuia)
    http.addJsonData("status", status)
    http.addJsonData("date", date)

    if (firma != null) {
      http.addJsonData("firma", firma)
    }
    if (nota != null) {
      http.addJsonData("nota", nota)
    }
    if(fotos != null) {
      http.addJsonData("fotos", fotos)
    }// if fotos
    http.addAuthorizationBearer(token)
    // The response body is ignored on success. Only the callback runs.
    val jsonRequest = http.postJson({ _: JSONObject ->
      always()
    }, { error ->
      // on error
      // Runs before the snackbar, so the caller's refresh happens even when the request fails.
      always()
      Helpers.showSnackbar(error.globalError, contextView)
    })
    this.queue.add(jsonRequest)
  }
  // ------------------------- direccion Inflater
  fun inflateDirecion(
    t_compania: String?,
    t_nombre_contacto: String?,
    t_calle: String?,
    t_numero_exterior: String?,
    t_numero_interior: String?,
    t_colonia: String?,
    t_ciudad: String?,
    t_estado: String?,
    t_codigo_postal: String?,
    t_telefono: String?,
    t_email: String?,
    tipo: String
  ): View {
    // --- inflating generic module dirección
    // -----------------------------------
    // creating the view object layautInflate
    val layoutInflaterOrigin = getSystemService(
      Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater
    val newView: View = layoutInflaterOrigin.inflate(R.layout.module_direccion, null)

    val type = newView.findViewById<TextView>(R.id.txv_tipo)
    type.setText(tipo)
    // ---- company
    val compania = newView.findViewById<TextView>(R.id.txv_compania)
    if (t_compania != null) {
      compania.setText(t_compania)
    } else {
      compania.setVisibility(View.GONE);
    }
    // ---- nombre contact
    val nombre = newView.findViewById<TextView>(R.id.txv_nombre)
    if (t_nombre_contacto != null) {
      nombre.setText(t_nombre_contacto)
    } else {
      nombre.setVisibility(View.GONE);
    }
    // ---- direccion
    val direccionTV = newView.findViewById<TextView>(R.id.txv_direccion)
    // Direccion formada
    var textDireccion = ""
    // Parts are joined in a fixed order, each with its own prefix. For example, calle "Reforma",
    // exterior "10", colonia "Centro", ciudad "Puebla" and codigo_postal "72000" give "Reforma NO.
    // 10 Col. Centro Puebla CP. 72000". When calle is null, the text starts with a space.
    if (t_calle != null) {
      textDireccion = textDireccion + t_calle
    }
    if (t_numero_exterior != null) {
      textDireccion = "$textDireccion NO. $t_numero_exterior"
    }
    if (t_numero_interior != null) {
      textDireccion = "$textDireccion Int. $t_numero_interior"
    }
    if (t_colonia != null) {
      textDireccion = "$textDireccion Col. $t_colonia"
    }
    if (t_ciudad != null) {
      textDireccion = textDireccion + " " + t_ciudad
    }
    if (t_estado != null) {
      textDireccion = textDireccion + " " + t_estado
    }
    if (t_codigo_postal != null) {
      textDireccion = "$textDireccion CP. $t_codigo_postal"
    }
    // If every address part is null, the text stays empty and the address line is hidden.
    if (textDireccion.isNotBlank()) {
      direccionTV.setText(textDireccion)
    } else {
      direccionTV.setVisibility(View.GONE);
    }
    // ------------- telefono ------------
    val telefono = newView.findViewById<TextView>(R.id.txv_telefono)
    if (t_telefono != null) {
      telefono.setText(t_telefono)
    }else{ telefono.setVisibility(View.GONE) }
    // ------------- Correo --------------
    val email = newView.findViewById<TextView>(R.id.txv_email)
    if(t_email!=null){
      email.setText(t_email)
    }else{ email.setVisibility(View.GONE) }
    // Returned without a parent. The caller adds it to the card's layout_direcciones.
    return newView
  }// inflateDireccion
}
