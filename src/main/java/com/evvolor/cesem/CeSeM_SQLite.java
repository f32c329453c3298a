/*
 * Defines the app's local SQLite database, cesem.db at schema version 1, through SQLiteOpenHelper.
 * Activities create this helper and call getReadableDatabase. onCreate runs when the database file
 * does not yet exist and creates seven tables. onUpgrade drops all seven and calls onCreate again,
 * so raising the version discards every stored row.
 */
package com.evvolor.cesem;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CeSeM_SQLite extends SQLiteOpenHelper {

	private static final String nameDB = "cesem.db";
	/**
	 * Raising this number makes existing installs run onUpgrade, which wipes all tables.
	 */
	private static final int version = 1;
	
	
	private static final String SUPERVISORES_TABLE = 					  
		"CREATE TABLE supervisores (" +
		"cedula INTEGER PRIMARY KEY, " +	
		"nombre TEXT NOT NULL, " +
		"servicio TEXT NOT NULL)";
	
	private static final String PUNTOS_TABLE = 					  
			"CREATE TABLE puntos (" +
			"cliente TEXT PRIMARY KEY NOT NULL, " +	
			"latitud TEXT NOT NULL, " +
			"longitud TEXT NOT NULL)";
	
	private static final String CODCLIENTE_TABLE = 					  
			"CREATE TABLE codcliente (" +
			"codigo INTEGER PRIMARY KEY)";
	
	private static final String DATATABLE = 					  
			"CREATE TABLE envios (" +
			"ID INTEGER PRIMARY KEY, " +	
			"dato TEXT NOT NULL, " +
			"foto TEXT, " +
			"estado TEXT NOT NULL)";
	
	private static final String MSJTABLE = 					  
			"CREATE TABLE mensajes (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +	
			"remitente TEXT NOT NULL, " +
			"asunto TEXT NOT NULL, " +
			"msj TEXT NOT NULL)";
	
	private static final String DBcustomer = 					  
			"CREATE TABLE dbcustomer (" +
			"campoPK TEXT PRIMARY KEY NOT NULL, " +	
			"campo2 TEXT, " +
			"campo3 TEXT, " +
			"campo4 TEXT, " +
			"campo5 TEXT, " +
			"campo6 TEXT, " +
			"campo7 TEXT, " +
			"campo8 TEXT, " +
			"campo9 TEXT, " +
			"campo10 TEXT, " +
			"pkformulario TEXT NOT NULL)";
	
	private static final String LISTA_FORM_DB = 					  
			"CREATE TABLE listaform (" +
			"pkformulario INTEGER PRIMARY KEY, " +	
			"datos TEXT NOT NULL)";
	
	

	public CeSeM_SQLite(Context context) {
		super(context, nameDB, null, version);		
	}	

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SUPERVISORES_TABLE);
		db.execSQL(PUNTOS_TABLE);
		db.execSQL(CODCLIENTE_TABLE);
		db.execSQL(DATATABLE);
		db.execSQL(MSJTABLE);
		db.execSQL(DBcustomer);
		db.execSQL(LISTA_FORM_DB);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		db.execSQL("DROP TABLE IF EXISTS supervisores");
		db.execSQL("DROP TABLE IF EXISTS puntos");
		db.execSQL("DROP TABLE IF EXISTS codcliente");
		db.execSQL("DROP TABLE IF EXISTS envios");
		db.execSQL("DROP TABLE IF EXISTS mensajes");
		db.execSQL("DROP TABLE IF EXISTS dbcustomer");		
		db.execSQL("DROP TABLE IF EXISTS listaform");
		// The drops must come first, or the CREATE TABLE statements in onCreate would fail on
		// tables that already exist.
		onCreate(db);

	}

}
