/*
 * Holds one movimientos row as read by Movimiento, with the photo list decoded once at
 * construction. It writes changes for that row back through a new Movimiento built from its
 * context.
 */
package DB

import android.content.Context

import com.google.gson.JsonParser

class MovimientoData(
        val context: Context,
        val _id : Int,
        val guia_id : Int,
        val user_name : String,
        val status : String,
        val date : String,
        val firma : String?,
        val fotos : String?,
        val nota : String?,
        val numero_paquetes_entregados : Int?,
        val in_server : Int
) {

    /**
     * Filled once in init; stays empty when fotos is null.
     */
    public val fotosArray : MutableList<String> = mutableListOf()
    init {
        if (fotos != null) {
            val parser = JsonParser()
            // fotos must be a JSON array of strings: ["a.jpg","b.jpg"] gives two entries, and
            // other JSON makes the parse throw.
            val data = parser.parse(fotos).asJsonArray
            for (f in data) {
                fotosArray.add(f.asString)
            }
        }
    }

    /**
     * These methods change only the database row with this _id; the fields of this object keep
     * their old values.
     */
    fun seSubioAlServer(){
        val movDb = Movimiento(context)
        movDb.seSubioALServer(_id)
    }
    fun updateDate(newDate : String) {
        val movDb = Movimiento(context)
        movDb.updateDate(_id, newDate)
    }
    fun delete(){
        val movDb = Movimiento(context)
        movDb.deleteById(_id)
    }
}
