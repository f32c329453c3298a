/*
 * Lists the messages stored in the local mensajes table and, when one is tapped, passes that row's
 * _id to the reply screen through CeSeM_init.indiceMSj. onCreate builds the helper and calls
 * cargar, which fills msjs with display text and iden with row ids in the same cursor order. The
 * click listener is attached only when cargar found rows, so an empty table shows an empty list
 * with no tap handling. The tap handler recovers the array index from the number that starts each
 * item's text.
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class CeSeM_Mensajes extends Activity {
	
	private CeSeM_SQLite sqlDB;
	private Cursor c;
	private String [] msjs;
	private String [] iden;
	private ListView lv;
	private boolean check;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cesem_mensaje);
		check = false;
		sqlDB = new CeSeM_SQLite(getBaseContext());
		lv = (ListView)findViewById(R.id.listview2);
		cargar();
		if(check){
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int posicion,
						long id) {
	
					Toast.makeText(getApplicationContext(),
							lv.getItemAtPosition(posicion).toString(),
							Toast.LENGTH_SHORT).show();
	
					String itemLv = lv.getItemAtPosition(posicion).toString();
					String identificador;
					int idKey = -1;
					// Each item starts with its 1-based position and a dot, so "3. Ana: Turno"
					// yields "3" and idKey 2. That index selects the stored _id in iden, which can
					// differ from the position. With no dot, idKey stays -1 and the tap does
					// nothing.
					for (int i = 0; i < itemLv.length(); i++) {
						if (itemLv.charAt(i) == '.') {
							identificador = itemLv.substring(0, i);
							Log.i("CeSeM", "_id: " + identificador);
							idKey = Integer.parseInt(itemLv.substring(0, i)) -1;
							break;
						}
					}
					Log.i("CeSeM", "idKey: " + idKey);
					if (idKey != -1) {
						// CeSeM_ResponderMSJ reads indiceMSj in its onCreate, so it must be set
						// before startActivity.
						CeSeM_init.indiceMSj = iden[idKey];
	
						Intent intent = new Intent(getApplicationContext(),
								CeSeM_ResponderMSJ.class);
						startActivity(intent);
						finish();
					}
				}
			});
		
		}

	}

	// Metodo para cargar los mensajes de la base de datos en la lista
	public void cargar() {

		try {

			SQLiteDatabase db = sqlDB.getReadableDatabase();
			String campos[] = new String[] { "_id", "remitente", "asunto", "msj" };

			c = db.query("mensajes", campos, null, null, null, null, null);

			// check is read by onCreate after cargar returns to decide whether to attach the click
			// listener.
			if (c.getCount() > 0) {
				check = true;
				msjs = new String[c.getCount()];
				iden = new String[c.getCount()];

				Log.i("CeSeM", "Total filas: " + c.getCount());

				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {

					// The "position. " prefix is what onItemClick parses back into an index into
					// iden.
					msjs[i] = (i + 1) + ". " + c.getString(1) + ": "
							+ c.getString(2);
					// iden keeps the real _id of the row at the same index as its display text.
					iden[i] = c.getString(0);

					Log.i("CeSeM", "Campos DB " + i + ": " + msjs[i]);

					Log.i("CeSeM", c.getString(0));
					Log.i("CeSeM", c.getString(1));
					Log.i("CeSeM", c.getString(2));
					Log.i("CeSeM", c.getString(3));

					c.moveToNext();
				}

				Log.i("CeSeM", "Total campos en el arreglo: " + msjs.length);

			}

			
			// The adapter is built from the copied strings, so the cursor and database can be
			// closed first.
			c.close();
			db.close();

		} catch (Exception exp) {
			// Query failures are only logged, and the list is left as it is.
			Log.i("CeSeM", "Error: " + exp.getMessage());
		}

		if (check) {

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, msjs);
			lv.setAdapter(adapter);

		}

	}

}
