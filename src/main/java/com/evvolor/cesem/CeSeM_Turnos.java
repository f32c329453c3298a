/*
 * Reports a shift event, such as the start or end of a shift, lunch or a special mission, along
 * with a free-text note, to the server over TCP. The button handler enviarTurnos rejects the
 * placeholder, validar maps the chosen label to turnoID 1 to 6, and enviar builds a pipe-delimited
 * frame from CeSeM_init fields before starting the send thread in conexion. The thread stores the
 * server's reply line in recibeDelServer and signals analizar. analizar runs on the main thread,
 * hides the dialog and either returns to login or counts a retry. The back button does nothing, so
 * the screen is left only through login().
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class CeSeM_Turnos extends Activity {
	EditText et1;
	Spinner sp1;
	conexion conn;
	private ProgressDialog progDailog;
	String data, recibeDelServer;
	String selec;
	/**
	 * turnoID is set by validar just before enviar reads it. cont counts failed sends reported by
	 * analizar.
	 */
	int turnoID, cont;
	
	//Metodo de creacion del activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cesem_turnos);		
		cont = 0;
		
		sp1 = (Spinner) findViewById(R.id.spinner1);
		sp1.setFocusable(true);
		sp1.setFocusableInTouchMode(true);
		sp1.requestFocus();
		// The first entry is a placeholder. enviarTurnos compares against this exact text, so both
		// places must change together.
		String opciones1[] = { "Seleecione:", "Inicio Turno", "Inicio Almuerzo",
				"Fin Almuerzo", "Fin Turno", "Inicio Mision Especial", "Fin Mision Especial" };
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, opciones1);

		sp1.setAdapter(adapter1);
		
		et1 = (EditText) findViewById(R.id.editText1);

		progDailog = new ProgressDialog(this);
		progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDailog.setMessage("Enviando reporte, espere por favor...");
		progDailog.setCancelable(false);

	}	

	// Metodo para deshabilitar el boton atras
	@Override
	public void onBackPressed() {
	}
	
	public void enviarTurnos(View v){
		// The dialog is shown before validation and dismissed again at once when the placeholder
		// is selected.
		progDailog.show();
		selec = sp1.getSelectedItem().toString();

		if (selec.equalsIgnoreCase("Seleecione:")) {
			progDailog.dismiss();
			Toast.makeText(getApplicationContext(), "Debe seleccionar una opción válida." , Toast.LENGTH_SHORT).show();
		} else {
			validar();
		}				
		
	}

	public void validar() {

		// Labels are matched against the spinner entries above. The final else gives 6, which
		// covers "Fin Mision Especial" and any label not matched earlier.
		if (selec.equalsIgnoreCase("Inicio Turno")) {
			turnoID = 1;
		} else if (selec.equalsIgnoreCase("Inicio Almuerzo")) {
			turnoID = 2;
		} else if (selec.equalsIgnoreCase("Fin Almuerzo")) {
			turnoID = 3;
		} else if (selec.equalsIgnoreCase("Fin Turno")) {
			turnoID = 4;
		} else if (selec.equalsIgnoreCase("Inicio Mision Especial")) {
			turnoID = 5;
		} else{
			turnoID = 6;
		}

		enviar();
	}
	
	public void enviar(){
		
		String datoGPS = CeSeM_init.documento + "|" + CeSeM_init.latitud + "|"
				+ CeSeM_init.longitud + "|" + CeSeM_init.hora;
		
		// The frame is IMEI|04|documento|latitud|longitud|hora|turnoID|note||. For example, "Fin
		// Almuerzo" with the note "ok" ends in "|3|ok||".
		data = CeSeM_init.IMEI + "|" + "04" + "|" + datoGPS + "|" + turnoID + "|"+ et1.getText().toString() + "||";
		
		if (checkConn()) {

			// Se ejecuta el envio de datos al servidor
			conexion conn = new conexion();
			conn.conexionTCP(data);			

		} else {
			// Unlike CeSeM_ResponderMSJ, the no-network path does not increment cont, so it never
			// leads to the login redirect.
			progDailog.dismiss();
			Toast.makeText(getApplicationContext(),
					"Verifique su conexión de datos.", Toast.LENGTH_SHORT)
					.show();			
		}
		
	}
	
	// Clase de conexión, para realizar la conexión al servidor
	public class conexion {
		public void conexionTCP(final String datos) {
			Thread t = new Thread() {
				public void run() {
					try (Socket socket = new Socket()) {

						// se realiza la conexion
						SocketAddress ska = new InetSocketAddress(CeSeM_init.host,CeSeM_init.puerto);
						// Connect and read each wait 10 s here, compared with 15 s in
						// CeSeM_ResponderMSJ. A timeout lands in the catch as "error".
						socket.connect(ska, 10000);
						BufferedReader in = new BufferedReader(
								new InputStreamReader(socket.getInputStream()));
						BufferedWriter out = new BufferedWriter(
								new OutputStreamWriter(
										socket.getOutputStream()));

						//send output msg
	    			    					
	    					out.write(datos+'\n');
	    					out.flush();
	    					Log.d ("TcpClient", "sent: " + datos);	    					
	    					//recibir respuesta del servidor por InputStream
	    					socket.setSoTimeout(10000);
	    					recibeDelServer=in.readLine();	    					
	    					Log.i("TcpClient", "received: " + recibeDelServer);
	    					analizar.sendEmptyMessage(0);
	    					//cerrar socket
	    					socket.close();
	    				} catch (Exception e) {
	    					recibeDelServer = "error";
	    					analizar.sendEmptyMessage(0);
	    					Log.e("TcpClient", "Error de envío", e);
	    				}
	    			}
	    		};
			t.start();
		}
	}

	// Manejador para analizar respuesta
	Handler analizar = new Handler() {
		public void handleMessage(Message msg) {
			progDailog.dismiss();
			// Only no answer line (null) or the literal "error" counts as a failure here; any other
			// answer line, even an empty one, is taken as sent.
			if (recibeDelServer == null || recibeDelServer.equalsIgnoreCase("error")) {
				Toast.makeText(getApplicationContext(),
						"Tiempo de espera agotado.", Toast.LENGTH_LONG).show();
				Toast.makeText(getApplicationContext(),
						"Pruebe nuevamente.", Toast.LENGTH_LONG).show();
				// cont reaches 4 on the fourth failed send, which passes the check and goes to
				// login after the retry toasts.
				cont++;
				if(cont > 3 ){
					Toast.makeText(getApplicationContext(), "No fue posible enviar dato.", Toast.LENGTH_LONG).show();
					login();
				}

			} else {

				Toast.makeText(getApplicationContext(), "Dato enviado",
						Toast.LENGTH_LONG).show();
				login();
			}
		}
	};

	public boolean checkConn() {

		// Verifica la conexion de datos
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
	
	/**
	 * Finishing this activity after starting login keeps the report screen off the back stack.
	 */
	public void login(){
		
		Intent i = new Intent(this, CeSeM_Login.class);
		startActivity(i);
		finish();
		
	}

}
