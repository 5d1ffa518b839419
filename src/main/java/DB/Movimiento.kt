/*
 * Stores delivery movements in a local SQLite table and reads them back as MovimientoData objects.
 * Every method opens the database from the DataBase helper, runs one insert, update, delete or
 * query, and closes it before returning. The caller sets the in_server flag on insert.
 * getMovimientosLocales picks the rows still at 0, and seSubioALServer sets a row to 1 once it has
 * been sent.
 */
package DB

import android.content.ContentValues
import android.content.Context
import androidx.core.database.getIntOrNull
import androidx.core.database.getStringOrNull

/**
 * The helper defaults to a new DataBase built from the same context, so callers need only pass a
 * context.
 */
class Movimiento(val context: Context, private val sqlite: DataBase = DataBase(context)) {
    companion object {
        val TABLE_NAME = "movimientos"
        val _ID = "_id"
        val GUIA_ID = "guia_id"
        val USER_NAME = "user_name"
        val STATUS = "status"
        val DATE = "date"
        val FIRMA = "firma"
        val FOTOS = "fotos"
        val NOTA = "nota"
        val NUMERO_PAQUETES_ENTREGADOS = "numero_paquetes_entregados"
        val IN_SERVER = "in_server"

        /**
         * The column order here fixes the indexes 0 to 9 that both readers below pass to the
         * cursor, so adding or moving a column means updating both. FIRMA, FOTOS, NOTA and the
         * package count may be NULL; the rest are required.
         */
        val CREATE_TABLE = ("create table " + TABLE_NAME + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GUIA_ID + " INTEGER NOT NULL, "
                + USER_NAME + " VARCHAR(1000) NOT NULL, "
                + STATUS + " VARCHAR(1000) NOT NULL, "
                + DATE + " VARCHAR(1000) NOT NULL, "
                + FIRMA + " VARCHAR(1000), "
                + FOTOS + " TEXT, "
                + NOTA + " VARCHAR(1000), "
                + NUMERO_PAQUETES_ENTREGADOS + " INTEGER NULL, "
                + IN_SERVER + " INTEGER NOT NULL);")

        /**
         * Removes the table, and does nothing without error if it does not exist.
         */
        val DROP_DB = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails. Null optional
     * arguments are stored as SQL NULL.
     */
    fun createMovimiento(guia_id : Long, user_name : String, status : String, date : String, firma : String?, fotos : String?, nota : String?, num_paquetes_entregados : Int?, in_server : Int) :Long {
        val datos = ContentValues()
        datos.put(GUIA_ID, guia_id)
        datos.put(USER_NAME, user_name)
        datos.put(STATUS, status)
        datos.put(DATE, date)
        datos.put(FIRMA, firma)
        datos.put(FOTOS, fotos)
        datos.put(NOTA, nota)
        datos.put(NUMERO_PAQUETES_ENTREGADOS, num_paquetes_entregados)
        datos.put(IN_SERVER, in_server)
        val db = sqlite.writableDatabase
        val result = db.insert(TABLE_NAME, null, datos)
        db.close()
        return result
    }


    /**
     * Changes only the DATE column of the row whose _id matches; an unknown id updates nothing.
     */
    fun updateDate(id : Int, newDate: String) {
        val db = sqlite.writableDatabase
        val datos = ContentValues()
        datos.put(DATE, newDate)
        db.update(TABLE_NAME, datos, "$_ID=?", arrayOf(id.toString()))
        db.close()
    }

    fun getMovimientosByGuiaId(idGuia : Int) : MutableList<MovimientoData> {
        val movimientos : MutableList<MovimientoData> = mutableListOf()
        val db = sqlite.readableDatabase
        // DATE is a text column, so DESC sorts by string comparison. Rows come out newest first
        // only when dates are written year first, so that text order matches time order.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME  WHERE $GUIA_ID = ? ORDER BY $DATE DESC", arrayOf(idGuia.toString()))
        // moveToFirst returns false for an empty result, which leaves the list empty.
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast == false) {
                // Columns are read by position in CREATE_TABLE order. The package count uses
                // getIntOrNull so that NULL becomes null rather than 0.
                movimientos.add(MovimientoData(
                        context,
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getStringOrNull(5),
                        cursor.getStringOrNull(6),
                        cursor.getStringOrNull(7),
                        cursor.getIntOrNull(8),
                        cursor.getInt(9)
                ))
                cursor.moveToNext()
            }
        }
        // The cursor is closed before the database it came from.
        cursor.close()
        db.close()
        return movimientos
    }

    fun getMovimientosLocales(): MutableList<MovimientoData> {
        val movimientos : MutableList<MovimientoData> = mutableListOf()
        val db = sqlite.readableDatabase
        // Rows with in_server 0 have not yet been marked as uploaded. There is no ORDER BY, so
        // their order is whatever SQLite returns.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME  WHERE $IN_SERVER = ?", arrayOf("0"))
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast == false) {
                // Uses the same positional column mapping as getMovimientosByGuiaId.
                movimientos.add(MovimientoData(
                        context,
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getStringOrNull(5),
                        cursor.getStringOrNull(6),
                        cursor.getStringOrNull(7),
                        cursor.getIntOrNull(8),
                        cursor.getInt(9)
                ))
                cursor.moveToNext()
            }
        }
        cursor.close()
        db.close()
        return movimientos
    }

    //marca como que ya se subio al server
    fun seSubioALServer(id : Int) {
        // Setting in_server to 1 drops the row from later getMovimientosLocales results.
        val db = sqlite.writableDatabase
        val datos = ContentValues()
        datos.put(IN_SERVER, 1)
        db.update(TABLE_NAME, datos, "$_ID=?", arrayOf(id.toString()))
        db.close()
    }

    fun deleteById(id : Int){
        val db = sqlite.writableDatabase
        // Deletes by primary key; a missing id deletes nothing.
        db.delete(TABLE_NAME,"$_ID=?", arrayOf(id.toString()))
        db.close()
    }
}
