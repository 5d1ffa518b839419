/*
 * Opens the SQLite file database.db at schema version 3, creating the Direccion, Guia and
 * Movimiento tables from each class's SQL and rebuilding them on upgrade.
 */
package DB

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DataBase( context: Context )
	: SQLiteOpenHelper( context, "database.db", null, 3 )
{

	override fun onCreate( db : SQLiteDatabase )
	{
		db.execSQL( Direccion.CREATE_TABLE )
		db.execSQL( Guia.CREATE_TABLE )
		db.execSQL( Movimiento.CREATE_TABLE )
	}

	override fun onUpgrade( db : SQLiteDatabase, oldVersion : Int, newVersion : Int )
	{
		// Upgrading drops every table, so all stored rows are lost before onCreate recreates them
		// empty.
		db.execSQL( Direccion.DROP_DB )
		db.execSQL( Guia.DROP_DB )
		db.execSQL( Movimiento.DROP_DB )
		onCreate( db )
	}
}
