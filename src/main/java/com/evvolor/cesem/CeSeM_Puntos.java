/*
 * Shows the cliente names from the local puntos table in a list. Tapping one stores the name in
 * the shared CeSeM_init.cliente field and finishes, returning to whatever screen started this one.
 * The listener is attached unconditionally. With no rows, no adapter is set, so there is nothing
 * to tap.
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class CeSeM_Puntos extends Activity {
	
	private CeSeM_SQLite sqlDB;
	private Cursor c;
	private String [] puntos;
	private ListView lv;
	private boolean check;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cesem_ptolist);
		check = false;
		sqlDB = new CeSeM_SQLite(getBaseContext());		
		lv = (ListView)findViewById(R.id.listview1);		
		cargar();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int posicion,
					long id) {

				Toast.makeText(getApplicationContext(), 
						lv.getItemAtPosition(posicion).toString(),
					    Toast.LENGTH_SHORT).show();
			
				// The selection travels through a static field rather than a result intent, so the
				// calling screen must read CeSeM_init.cliente after this activity finishes.
				CeSeM_init.cliente =  lv.getItemAtPosition(posicion)
						.toString();
				
				finish();
			}
		});
		
		
		
	}
	
	//Metodo para cargar los puntos de la base de datos en la lista
		public void cargar(){

			try {
				 									
				 SQLiteDatabase db = sqlDB.getReadableDatabase();											
				 // Only column 0 (cliente) is read into the list. The latitud and longitud columns
				 // are fetched but not used here.
				 String campos[] = new String[]{"cliente", "latitud", "longitud"};
				 
				 c = db.query("puntos", campos, null, null, null, null, null);
				 
				 // puntos is allocated only when rows exist, and check guards the adapter so a
				 // null array is never passed to it.
				 if(c.getCount() > 0){
					 check = true;
					 puntos = new String[c.getCount()];
					 
					 c.moveToFirst();					 
					 for (int i = 0; i < c.getCount(); i++) {
						 
						 puntos[i] = c.getString(0);
						 
						c.moveToNext();
					}  	//Fin for			 
				 }	//Fin If
				 
				 c.close();				 
				 db.close();
			} catch (Exception exp){				
				Log.i("CeSeM", "Error: "+exp.getMessage());				
			}
			
			if(check){
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, puntos);
				lv.setAdapter(adapter);
				
			}	
			
		}

	
}
