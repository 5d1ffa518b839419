package DB

import android.content.Context

/**
 * Clase de la direccion que guarda en memoria todos los datos de la direccion
 *
 * @param context         Contexto para detectar las ubicaciones de la base de datos
 * @param _id             Identificador de la direccion
 * @param compania        Compania a la que pertenece
 * @param nombre_contacto Nombre del contacto a cargo para atender la recepcion o entrega del paquete
 * @param calle           Nombre de la calle
 * @param numero_exterior Numero exterior del inmueble
 * @param numero_interior Numero interior del inmueble
 * @param colonia         Colonia en donde se encuentra el inmueble
 * @param ciudad          Ciudad en donde se encuentra el inmueble
 * @param estado          Estado en donde se encuentra el inmueble
 * @param codigo_postal   Codigo postal asignado a esa zona para esa colonia
 * @param telefono        Telefono de la gente a cargo del inmueble
 * @param email           Email a donde se puede contactar al destino o a la empresa
 */
class DireccionData(
        val context : Context,
        val _id : Int,
        var compania : String?,
        var nombre_contacto : String?,
        var calle : String?,
        var numero_exterior : String?,
        var numero_interior : String?,
        var colonia : String?,
        var ciudad : String?,
        var estado : String?,
        var codigo_postal : String?,
        var telefono : String?,
        var email : String?
)
{

	/**
	 * Metodo para actualizar la informacion en memoria guardada en la base de datos
	 */
	fun update( )
	{
		// Each call builds a new Direccion and its own helper; updateById opens and closes the
		// database itself.
		val db = Direccion( context )
		
		// All fields are written back, so a null field erases that column in the stored row.
		db.updateById( _id, compania, nombre_contacto, calle, numero_exterior, numero_interior, colonia, ciudad, estado, codigo_postal, telefono, email )
	}

	/**
	 * Metodo para eliminar una direccion de la base de datos
	 */
	fun delete( )
	{
		val db = Direccion( context )
		// Only the stored row is removed; this object keeps its values, and a later update matches
		// no row.
		db.deleteById( _id )
	}

}
