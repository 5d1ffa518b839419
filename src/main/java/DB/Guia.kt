/*
 * Stores shipment guide rows in the guias table through the shared DataBase helper and turns them
 * back into GuiaData objects. Each method opens its own database, runs one statement, closes it
 * and returns plain values, so calls need no set-up order. Creating a guide also creates two empty
 * Direccion rows and an initial Movimiento, and every GuiaData built here loads its addresses and
 * movements in its constructor.
 */
package DB

import android.content.ContentValues
import android.content.Context
import androidx.core.database.getIntOrNull
import androidx.core.database.getStringOrNull
import unnamed.Helpers

class Guia(private val context: Context, private val sqlite: DataBase = DataBase(context)) {
    companion object {
        val TABLE_NAME = "guias"
        val _ID = "_id"
        val ORIGEN_ID = "origen_id"
        val DESTINO_ID = "destino_id"
        val FECHA_DE_CITA = "fecha_de_cita"
        val NO_DE_GUIA = "no_de_guia"
        val NO_DE_PEDIDO = "no_de_pedido"
        val TIPO_DE_SERVICIO = "tipo_de_servicio"
        val CANTIDAD_PAQUETES = "cantidad_paquetes"
        val TIPO_PAQUETE = "tipo_paquete"
        val TIPO_PRODUCTO = "tipo_producto"

        /**
         * Column order here fixes the cursor indexes read back below: 0 _id, 1 origen_id, 2
         * destino_id, 3 fecha_de_cita, 4 no_de_guia, and so on up to 9 tipo_producto. Adding or
         * reordering columns means changing every GuiaData(...) call in this class.
         */
        val CREATE_TABLE = ("create table " + TABLE_NAME + "(" + _ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + ORIGEN_ID  + " INTEGER NOT NULL, " + DESTINO_ID  + " INTEGER NOT NULL, " +
                FECHA_DE_CITA + " VARCHAR(255), " + NO_DE_GUIA + " VARCHAR(1000) NOT NULL, " + NO_DE_PEDIDO +
                " VARCHAR(1000), " + TIPO_DE_SERVICIO + " VARCHAR(1000), " + CANTIDAD_PAQUETES +
                " INTEGER, " + TIPO_PAQUETE + " VARCHAR(1000), " + TIPO_PRODUCTO + " VARCHAR(1000) );")

        val DROP_DB = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Inserts a guide with only its number set, pointing at two freshly created empty addresses.
     * It then logs a RECOLECTADO movement by the local user, stamped with Helpers.getDateTime().
     * The row id returned by insert is both the return value and the guide id given to the
     * movement.
     */
    fun createSimpleLocalGuia(no_guia: String): Long
    {
        val dir_model = Direccion(context)
        val origen_id = dir_model.createEmpty()
        val destino_id = dir_model.createEmpty()
        val datos = ContentValues()
        datos.put(NO_DE_GUIA, no_guia)
        datos.put(ORIGEN_ID, origen_id)
        datos.put(DESTINO_ID, destino_id)
        val db = sqlite.writableDatabase
        val result = db.insert(TABLE_NAME, null, datos)
        db.close()

        val mov_model = Movimiento(context)
        mov_model.createMovimiento(result, "Usuario local", "RECOLECTADO", Helpers.getDateTime(), null, null, null, null, 0)
        return result
    }

    fun existGuia(guia: String): Boolean {
        val db = sqlite.readableDatabase

        // COUNT(*) always yields one row, even when nothing matches, so column 0 reads 0 for an
        // unknown number.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME WHERE $NO_DE_GUIA = ?", arrayOf(guia))
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()

        db.close()
        return count > 0
    }

    fun findByGuia(guia: String): GuiaData {
        val db = sqlite.readableDatabase
        // Expects a row with this number. When there are duplicates, the first row the query
        // returns is used.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $NO_DE_GUIA = ?", arrayOf(guia))
        cursor.moveToFirst()
        val guiaObj = GuiaData(context, cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getStringOrNull(3), cursor.getString(4),
            cursor.getStringOrNull(5),  cursor.getStringOrNull(6), cursor.getIntOrNull(7), cursor.getStringOrNull(8), cursor.getStringOrNull(9))
        cursor.close()

        db.close()
        return guiaObj
    }

    fun find(id: Int): GuiaData {
        val db = sqlite.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $_ID = ?", arrayOf(id.toString()))
        cursor.moveToFirst()
        val guiaObj = GuiaData(context, cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getStringOrNull(3), cursor.getString(4),
            cursor.getStringOrNull(5),  cursor.getStringOrNull(6), cursor.getIntOrNull(7), cursor.getStringOrNull(8), cursor.getStringOrNull(9))
        cursor.close()

        db.close()
        return guiaObj
    }

    /**
     * Overwrites the six editable columns of every row with this guide number, because the schema
     * does not make no_de_guia unique. A null argument is stored as NULL, so callers must pass the
     * current values of fields they want kept, as GuiaData.update does.
     */
    fun updateByGuia(guia: String, noPedido: String?, tipoServicio: String?,
        fecha_de_cita: String?, cantidadPaquetes: Int?, tipoPaquete: String?, tipoProducto: String?)
    {
        val db = this.sqlite.writableDatabase
        val datos = ContentValues()
        datos.put(NO_DE_PEDIDO, noPedido)
        datos.put(TIPO_DE_SERVICIO, tipoServicio)
        datos.put(FECHA_DE_CITA, fecha_de_cita)
        datos.put(CANTIDAD_PAQUETES, cantidadPaquetes)
        datos.put(TIPO_PAQUETE, tipoPaquete)
        datos.put(TIPO_PRODUCTO, tipoProducto)
        db.update(TABLE_NAME, datos,  NO_DE_GUIA + "=?", arrayOf(guia))
        db.close()
    }

    /**
     * Reruns the full query on every access and returns a new list, which is empty when the table
     * has no rows. Each element also triggers the address and movement lookups in GuiaData's init.
     */
    val all: MutableList<GuiaData> get() {
        val selectQuery = "SELECT * FROM " + TABLE_NAME
        val sqLiteDatabase = this.sqlite.readableDatabase
        val cursor = sqLiteDatabase.rawQuery(selectQuery, null)
        val guias: MutableList<GuiaData> = ArrayList()
        if (cursor.moveToFirst()) {
            do {
                val guiaObj = GuiaData(context, cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getStringOrNull(3), cursor.getString(4),
                    cursor.getStringOrNull(5),  cursor.getStringOrNull(6), cursor.getIntOrNull(7), cursor.getStringOrNull(8), cursor.getStringOrNull(9))
                guias.add(guiaObj)
            } while (cursor.moveToNext())
        }
        cursor.close()
        sqLiteDatabase.close()
        return guias
    }

    /**
     * Removes only the guide row. Its addresses and movements stay unless they are deleted first,
     * which GuiaData.delete does.
     */
    fun deleteById(id: Int) {
        val db = this.sqlite.writableDatabase
        db.delete(TABLE_NAME,_ID + "=?", arrayOf(id.toString()))
        db.close()
    }
}
