/*
 * Composes either a new message or a reply to a stored one, sends it to the server over TCP, and
 * returns to the login screen on success. onCreate reads CeSeM_init.indiceMSj: "nuevomsj" selects
 * a new message, "-1" means nothing was chosen, and any other value is used as a mensajes _id that
 * consultarTabla loads into campo1 to campo3 and the two text views. The button handler enviarMSJ
 * builds the payload, checks connectivity and starts the background send in conexion. That thread
 * stores the server's reply line in recibeDelServer and signals analizar. analizar runs on the
 * main thread, hides the spinner and decides between success and retry. contador is shared by the
 * no-network path and the failed-send path.
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class CeSeM_ResponderMSJ extends Activity {

	TextView tv1, tv2;
	EditText et1;
	private Cursor c;
	String IMEI;
	/**
	 * Counts failures from both enviarMSJ and analizar together, so the two kinds add up toward
	 * the redirect to login.
	 */
	int contador;
	boolean nuevomsj;
	String msjdata, campo1, campo2, campo3;
	String recibeDelServer;
	conexion conn;
	ProgressDialog progConectar;
	CeSeM_SQLite sqlDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cesem_respondermsj);

		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id becomes the first field of every frame sent from this screen.
		IMEI = telephonyManager.getDeviceId();
		contador = 0;
		nuevomsj = false;

		progConectar = new ProgressDialog(this);
		progConectar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progConectar.setMessage("Enviando...");
		progConectar.setCancelable(false);

		tv1 = (TextView) findViewById(R.id.textView111);
		tv2 = (TextView) findViewById(R.id.textView112);
		et1 = (EditText) findViewById(R.id.editText111);
		sqlDB = new CeSeM_SQLite(getBaseContext());

		String key = CeSeM_init.indiceMSj;

		if (key.equalsIgnoreCase("nuevomsj")) {

			nuevomsj = true;
			tv1.setText("NUEVO MENSAJE");
			et1.setHint("Ingrese mensaje a enviar");

		} else if (key.equalsIgnoreCase("-1")) {

			Toast.makeText(getApplicationContext(),
					"No se ha seleccionado mensaje", Toast.LENGTH_SHORT).show();

		} else {

			Log.i("CeSeM", "Indice: " + key);
			consultarTabla(key);

		}

	}

	// Metodo para consultar tabla SQLite
	public void consultarTabla(String id) {
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		String campos[] = new String[] { "_id", "remitente", "asunto", "msj" };
		// The id is bound as a selection argument for "_id = ?", so it is matched as a value and
		// not spliced into the SQL.
		c = db.query("mensajes", campos, "_id = ?", new String[] { id }, null, null, null);

		// If no row matches, campo1 to campo3 keep their previous values, which are null on a
		// fresh activity.
		if (c.getCount() > 0) {

			c.moveToFirst();

			tv1.setText("De: " + '\n' + c.getString(1));
			campo1 = c.getString(1);

			tv2.setText(c.getString(2) + ": " + '\n' + c.getString(3));
			campo2 = c.getString(2);
			campo3 = c.getString(3);
			c.close();
		} else {
			c.close();
		}
		db.close();
	}
	
	//Metodo accionado por el boton
		public void enviarMSJ(View target){
			
			// An empty text field returns before the spinner is shown, so there is nothing to
			// dismiss on this path.
			if(et1.getText().length() == 0) {
				
				Toast.makeText(getApplicationContext(),"Debe ingresar la respuesta a enviar", Toast.LENGTH_SHORT).show();
				
			}else{
				
			progConectar.show();
			
			if(nuevomsj){
				msjdata = "MENSAJE: " + et1.getText().toString();
			}else{
				// For a stored message from "Ana" with subject "Turno" and body "Hola", answered
				// with "Ok", this gives "De: Ana; Turno: Hola; RESPUESTA: Ok".
				msjdata = "De: " + campo1 + "; "+ campo2 + ": " + campo3 +"; RESPUESTA: " + et1.getText().toString();
			}
			if(checkConn()){
				//Se ejecuta el envio de datos al servidor	
				conexion conn = new conexion();
				// The frame is IMEI, "06" and the text joined by "|" and ended with "||", for
				// example "<IMEI>|06|MENSAJE: Hola||".
				conn.conexionTCP(IMEI + "|" + "06" + "|" + msjdata + "||");								
			}else{
				progConectar.dismiss();
				// contador starts at 0 and grows only when this check fails. Counts 0 to 3 show a
				// retry toast and increment, and the fifth failure in a row sees 4 and goes to
				// login.
				if(contador > 3){
					
					Toast.makeText(getApplicationContext(),"Sin conexión de datos", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getApplicationContext(), CeSeM_Login.class);
					startActivity(intent);
					finish();
					
				}else{
				Toast.makeText(getApplicationContext(),"Verifique su conexión de datos.", Toast.LENGTH_SHORT).show();
				contador++;
				}
			}			
			}
		}
		
		//Manejador para analizar respuesta
		Handler analizar = new Handler(){
			// The Handler is created while the activity is built on the main thread, so this runs
			// on the UI thread and may touch views and toasts.
			public void handleMessage(Message msg){		
				progConectar.dismiss();
				Log.i("CeSeM", "" + recibeDelServer);
				// No answer line (null), the literal "error" and any answer under 4 characters all
				// count as a failed send.
				if(recibeDelServer == null || recibeDelServer.equalsIgnoreCase("error") || recibeDelServer.length() < 4){					
					
					// This uses the same threshold and counter as the no-network path, so the
					// fifth combined failure leaves for the login screen.
					if(contador > 3){
						Toast.makeText(getApplicationContext(), "Imposible enviar respuesta", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(getApplicationContext(), CeSeM_Login.class);
						startActivity(intent);
						finish();
					}else{
					Toast.makeText(getApplicationContext(), "Tiempo de espera agotado.", Toast.LENGTH_LONG).show();
					contador++;
					}
					
				}else{							
					Toast.makeText(getApplicationContext(), "Respuesta enviada", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getApplicationContext(), CeSeM_Login.class);
					startActivity(intent);
					finish();					
				}
			}
		};
		
		//Clase de conexión
		public class conexion{
	    	public void conexionTCP(final String datos){    		
	    		// The socket work runs on its own thread because Android does not allow network
	    		// I/O on the main thread.
	    		Thread t = new Thread(){    	
	    			public void run(){    				
	    				// try-with-resources closes the socket even when connect, write or read
	    				// throws.
	    				try (Socket socket = new Socket()) {
	    					
	    					Log.i("CeSeM", "Dirección Local: "+socket.getLocalAddress() + " - Puerto Local: " +socket.getLocalPort());
	    					
	    					SocketAddress ska = new InetSocketAddress(CeSeM_init.host, CeSeM_init.puerto);
	    					Log.i("CeSeM", "Socket: "+ CeSeM_init.host + ":" + CeSeM_init.puerto + " - " + ska.toString());
	    					
	    					// The connect attempt gives up after 15 s. The later setSoTimeout
	    					// gives the reply read another 15 s, and either timeout lands in the
	    					// catch.
	    					socket.connect(ska, 15000);
	    					BufferedReader in = new BufferedReader(new InputStreamReader(	socket.getInputStream()));
	    					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));    					    		    					
	    					//send output msg
	    					out.write(datos+'\n');
	    					out.flush();
	    					Log.d ("TcpClient", "sent: " + datos);	    					
	    					//recibir respuesta del servidor por InputStream
	    					socket.setSoTimeout(15000);
	    					// A stream closed without a line yields null, which analizar counts as
	    					// a failure.
	    					recibeDelServer=in.readLine();	    					
	    					Log.i("TcpClient", "received: " + recibeDelServer);
	    					analizar.sendEmptyMessage(0);
	    					//cerrar socket
	    					socket.close();
	    				} catch (Exception e) {
	    					// Any exception is turned into the string "error", so analizar treats
	    					// it the same as a bad reply.
	    					recibeDelServer = "error";
	    					analizar.sendEmptyMessage(0);
	    					Log.e("TcpClient", "Error de envío", e);
	    				}
	    			}
	    		};
	    		t.start();
	    	}    	
	    }
		
		public boolean checkConn(){
			
			// Verifica la conexion de datos
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, which is reported as no
			// connection.
			return (info != null && info.isConnected());

		}


	
}
