/*
 * Holds one guide row in memory with its origin and destination addresses and its movement
 * history, loading both on construction unless the search flags are false. Editable fields are
 * var, so callers change them and then call update to write them back by guide number. The status
 * helpers treat the first movement in the list as the current one.
 */
package DB

import android.content.Context

class GuiaData(private val context: Context, val _id: Int, val origen_id: Long, val destino_id: Long, var fecha_de_cita: String?,
               val no_de_guia: String, var no_de_pedido: String?,
               var tipo_de_servicio: String?, var cantidad_paquetes: Int?,
               var tipo_paquete: String?, var tipo_producto: String?,
               private val searchDireccion: Boolean = true, private val searchMovimiento: Boolean= true)
{
    var origen: DireccionData? = null
    var destino: DireccionData? = null
    var movimientos: List<MovimientoData> = ArrayList()

    /**
     * Runs during construction, so building a GuiaData costs two address lookups and one movement
     * query.
     */
    init {
        getDirections()
        updateMovimientos()
    }

    private fun getDirections() {
        if (searchDireccion) {
            val dir_model = Direccion(this.context)
            origen = dir_model.find(origen_id)
            destino = dir_model.find(destino_id)
        }
    }

    private fun updateMovimientos()
    {
        if (searchMovimiento){
            val mov_model = Movimiento(this.context)
            movimientos = mov_model.getMovimientosByGuiaId(this._id)
        }
    }

    @Throws(Exception::class)
    fun whatIsYourNextStep(): String
    {
        // Maps the current status to the next one; for example, RECOLECTADO gives EN TRANSITO.
        // PROBLEMA and ENTREGADO give an empty string because no step follows, and any other
        // status throws. first() throws NoSuchElementException when movimientos is empty.
        return when (this.movimientos.first().status) {
            "PROBLEMA" -> ""
            "ENTREGADO" -> ""
            "RASTREO" -> "RECOLECTADO"
            "RECOLECTADO" -> "EN TRANSITO"
            "EN TRANSITO" -> "ENTREGADO"
            else -> throw Exception("Status no soportado")
        }
    }

    fun lastStatus(): String{
        return this.movimientos.first().status
    }

    fun lastMovimiento(): MovimientoData {
        return this.movimientos.first()
    }

    fun addMovimiento(status: String, date: String, firma: String?,
                   fotos: String?, nota:String?, numeroPaquetesEntregados: Int?)
    {
        val mov_model = Movimiento(this.context)
        mov_model.createMovimiento(this._id.toLong(), "Usuario actual", status, date, firma, fotos, nota, numeroPaquetesEntregados, 0)
        // Reloads the list so movimientos includes the new entry.
        updateMovimientos()
    }

    fun update() {
        val guia_model = Guia(this.context)
        guia_model.updateByGuia(this.no_de_guia, this.no_de_pedido, this.tipo_de_servicio, this.fecha_de_cita, this.cantidad_paquetes, this.tipo_paquete, this.tipo_producto)
    }

    fun updateDirections()
    {
        origen?.update()
        destino?.update()
        // Writes both addresses, then reloads them from their stored ids.
        getDirections()
    }

    fun delete()
    {
        val guia_model = Guia(this.context)
        // Movements and addresses are deleted before the guide row, because deleteById removes
        // only that row.
        for (element in movimientos) {
            element.delete()
        }
        this.origen?.delete()
        this.destino?.delete()
        guia_model.deleteById(this._id)
    }
}
