package DB

import android.content.ContentValues
import android.content.Context

/**
 * Clase para las operaciones con la base de datos en la tabla de direcciones
 *
 * @property context Contexto para detectar las ubicaciones de la base de datos
 * @property sqlite  Instancia de conexion con SQLLite
 */
class Direccion(val context : Context, private val sqlite : DataBase = DataBase( context ) )
{

	companion object
	{
		val TABLE_NAME        = "direcciones"
		
		val _ID               = "_id"
		val COMPANIA          = "compania"
		val NOMBRE_CONTACTO   = "nombre_contacto"
		val CALLE             = "calle"
		val NUMERO_EXTERIOR   = "numero_exterior"
		val NUMERO_INTERIOR   = "numero_interior"
		val COLONIA           = "colonia"
		val CIUDAD            = "ciudad"
		val ESTADO            = "estado"
		val CODIGO_POSTAL     = "codigo_postal"
		val TELEFONO          = "telefono"
		val EMAIL             = "email"
		
		// Column order here fixes the cursor indexes used in find: _id is 0, compania 1, through
		// email at 11.
		val CREATE_TABLE = "create table " + TABLE_NAME + "(" +
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				COMPANIA + " VARCHAR(1000), " +
				NOMBRE_CONTACTO + " VARCHAR(1000), " +
				CALLE + " VARCHAR(1000), " +
				NUMERO_EXTERIOR + " VARCHAR(1000), " +
				NUMERO_INTERIOR + " VARCHAR(1000), " +
				COLONIA + " VARCHAR(1000), " +
				CIUDAD + " VARCHAR(1000), " +
				ESTADO + " VARCHAR(1000), " +
				CODIGO_POSTAL + " VARCHAR(1000), " +
				TELEFONO + " VARCHAR(1000), " +
				EMAIL + " VARCHAR(1000));"

		// IF EXISTS lets onUpgrade run even when a table was never created.
		val DROP_DB = "DROP TABLE IF EXISTS ${Direccion.TABLE_NAME}"
	}

	/**
	 * Crea una direccion vacia
	 *
	 * @return entero largo que es el identificador generado de la direccion creada
	 */
	fun createEmpty( ) : Long
	{
		val datos = ContentValues( )
		
		// Every column is put as null so the ContentValues is not empty; insert needs at least one
		// value or a null column hack.
		datos.putNull( COMPANIA )
		datos.putNull( NOMBRE_CONTACTO )
		datos.putNull( CALLE )
		datos.putNull( NUMERO_EXTERIOR )
		datos.putNull( NUMERO_INTERIOR )
		datos.putNull( COLONIA )
		datos.putNull( CIUDAD )
		datos.putNull( ESTADO )
		datos.putNull( CODIGO_POSTAL )
		datos.putNull( TELEFONO )
		datos.putNull( EMAIL )
		
		val db = sqlite.writableDatabase
		// Returns the new row id, or -1 if the insert failed.
		val result = db.insert( Direccion.TABLE_NAME, null, datos )
		db.close( )
		
		return result
	}

	/**
	 * Busca en la base de datos una direccion dado un identificador
	 *
	 * @param id Parametro de busqueda con el cual sera buscada la direccion
	 *
	 * @return Instancia de la direccion con dicho identificador
	 */
	fun find( id : Long ) : DireccionData
	{
		val db     = sqlite.readableDatabase
		// The id is bound as a parameter rather than spliced into the SQL.
		val cursor = db.rawQuery( "SELECT * FROM $TABLE_NAME WHERE $_ID = ?", arrayOf( id.toString( ) ) )
		
		// Expects a row with this id; the reads below assume the cursor sits on it.
		cursor.moveToFirst( )
		
		// Each column is checked so a stored NULL maps to null.
		val direccion = DireccionData( context,
				cursor.getInt( 0 ),
				if( cursor.isNull( 1 ) ) null else cursor.getString( 1 ),
				if( cursor.isNull( 2 ) ) null else cursor.getString( 2 ),
				if( cursor.isNull( 3 ) ) null else cursor.getString( 3 ),
				if( cursor.isNull( 4 ) ) null else cursor.getString( 4 ),
				if( cursor.isNull( 5 ) ) null else cursor.getString( 5 ),
				if( cursor.isNull( 6 ) ) null else cursor.getString( 6 ),
				if( cursor.isNull( 7 ) ) null else cursor.getString( 7 ),
				if( cursor.isNull( 8 ) ) null else cursor.getString( 8 ),
				if( cursor.isNull( 9 ) ) null else cursor.getString( 9 ),
				if( cursor.isNull( 10 ) ) null else cursor.getString( 10 ),
				if( cursor.isNull( 11 ) ) null else cursor.getString( 11 )
		)
		
		cursor.close( )
		db.close( )
		
		return direccion
	}

	/**
	 * Actualiza la direccion dado el un identificador, el resto los valores son para cambiar su contenido
	 */
	fun updateById(
			id : Int,
			compania : String?,
			nombre_contacto : String?,
			calle : String?,
			numero_exterior : String?,
			numero_interior : String?,
			colonia : String?,
			ciudad : String?,
			estado : String?,
			codigo_postal : String?,
			telefono : String?,
			email : String?
	)
	{
		val db    = sqlite.writableDatabase
		val datos = ContentValues( )
		
		// Every column is written; a null argument stores NULL and clears any earlier value.
		datos.put( COMPANIA, compania )
		datos.put( NOMBRE_CONTACTO, nombre_contacto )
		datos.put( CALLE, calle )
		datos.put( NUMERO_EXTERIOR, numero_exterior )
		datos.put( NUMERO_INTERIOR, numero_interior )
		datos.put( COLONIA, colonia )
		datos.put( CIUDAD, ciudad )
		datos.put( ESTADO, estado )
		datos.put( CODIGO_POSTAL, codigo_postal )
		datos.put( TELEFONO, telefono )
		datos.put( EMAIL, email )
		
		// An id with no matching row updates nothing and raises no error.
		db.update( Direccion.TABLE_NAME, datos, "$_ID=?", arrayOf( id.toString( ) ) )
		db.close( )
	}

	/**
	 * Elimina una direccion dado su identificador
	 *
	 * @param id Identificador de la direccion
	 */
	fun deleteById( id : Int )
	{
		val db = sqlite.writableDatabase
		db.delete( Direccion.TABLE_NAME, "$_ID=?", arrayOf( id.toString( ) ) )
		db.close( )
	}
}
