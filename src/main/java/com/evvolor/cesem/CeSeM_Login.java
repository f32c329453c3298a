/*
 * Logs a user in by a numeric code, raises panic or call alarms with a GPS fix, and stores text
 * messages that arrive by UDP. A typed code is looked up in the local "supervisores" table; if it
 * isn't there, it goes to the server over TCP. The reply lands in recibeDelServer, and the
 * analizar handler then routes it through analizarServicio to the next screen. Alarm buttons start
 * GPS updates, and after 15 s a Tiempo task sends the latest position fields. A background thread
 * listens for UDP datagrams, alerts the user, and passes each payload to guardarMSJ, which saves
 * it in the "mensajes" table.
 */
package com.evvolor.cesem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class CeSeM_Login extends Activity {

	EditText et1;
	Button btn1;
	AlertDialog.Builder builder;
	AlertDialog alert;
	ProgressDialog progConectar;
	/**
	 * User name taken apart by formStructure; the service-choice dialog passes it on.
	 */
	String nombre;
	String formulario;
	/**
	 * Event code set by the alarm buttons and read later by Tiempo when it builds the report.
	 */
	String evento;
	String mensaje;
	String IMEI;
	CeSeM_SQLite sqlDB;
	/**
	 * Identity code passed as the "cedula" extra to the next screen; it comes from the local row
	 * on a cache hit, or from the typed text after a server reply.
	 */
	String cedula;
	ImageView iv;
	
	LocationManager mgr;
	LocationListener locListener;
	/**
	 * The position fields are written by MyLocationListener and read by Tiempo; until the first
	 * fix they stay 0, so an alarm with no fix within 15 s reports zeros.
	 */
	double latitud;
	double longitud;
	double altitud;
	String provider;
	long fechaHora;
	Timer t;
	PowerManager pm;
	PowerManager.WakeLock wl;
	float velocidad;
	float sentido;
	
	/**
	 * Battery percent as text, or "-1" when the broadcast lacks level or scale; it is null until
	 * the first battery broadcast arrives.
	 */
	String bateria;
	
	Vibrator v;
	/**
	 * Vibrator pattern: a 0 ms delay, then alternating on and off times in ms, which gives three 2
	 * s pulses separated by 1 s pauses.
	 */
	long[] pattern={0,2000,1000,2000,1000,2000,1000};
	MediaPlayer mp;
	
	/**
	 * Returned by onPrepareOptionsMenu, so false would hide the options menu; every assignment in
	 * this class sets it to true.
	 */
	Boolean menuEnable;
	/**
	 * Last line the TCP thread read, or "error" after a failure; it starts as "error" so analizar
	 * rejects a stale value.
	 */
	String recibeDelServer;
	
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cesem_login);

		// The pending-send service is started each time this activity is created.
		Intent _envioPendiente = new Intent(this, CeSeM_EnvioPendientes.class); 
		startService(_envioPendiente);

		// Loads the logo on a background thread: a file on external storage if one exists,
		// otherwise the bundled drawable. Any exception leaves the view as it is.
		new Thread(){
			public void run(){
				iv = (ImageView)findViewById(R.id.imageView1);
				try{
					
					File logo = new File("/sdcard/logo.png");
					if(logo.exists()){
						Bitmap bitmap = BitmapFactory.decodeFile(logo.getAbsolutePath());
						iv.setImageBitmap(bitmap);
					}else{
						iv.setImageResource(R.drawable.evvolor);
					}
				} catch (Exception e) {
				}
			}
		}.start();





		mgr=(LocationManager)getSystemService(LOCATION_SERVICE);
		locListener = new MyLocationListener();
		provider = LocationManager.GPS_PROVIDER;
		// Read the battery now so bateria has a value before the first alarm is sent.
		batteryLevel();
		// One Timer is shared by both alarm buttons, and each press schedules its own Tiempo.
		t = new Timer();

		try{
			// If the package isn't installed, getLaunchIntentForPackage returns null and the
			// exception from startActivity is swallowed, so login goes on.
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.evvolor.form");
			startActivity(LaunchIntent);
			Log.i("CeSeM","Servicio AZ Tracking iniciado");
		}catch(Exception e){
		}
		
		try{
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.evvolor.trackme");
			startActivity(LaunchIntent);
			Log.i("CeSeM","Servicio AZ TrackMe iniciado");
		}catch(Exception e){
		}

		pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running for the UDP listener and the timer while the
		// screen is off. It is released in onDestroy.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Tag");
		wl.acquire();

		// The music stream is the one the alarm sound from MediaPlayer.create plays on.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 25, 0);
		v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// The UDP listener blocks forever in its loop, so it needs its own thread.
		new Thread(){
			public void run(){
				escucharUDP();
			}
		}.start();

		recibeDelServer = "error";
		et1 = (EditText) findViewById(R.id.editText1);
		// Numeric keypad input, but the digits are masked like a password.
		et1.setInputType(InputType.TYPE_CLASS_NUMBER);
		et1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		btn1 = (Button) findViewById(R.id.button1);
		menuEnable = true;

		sqlDB = new CeSeM_SQLite(this.getBaseContext());
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = telephonyManager.getDeviceId();

		// The dialog can't be cancelled by the user, so every login or alarm path must dismiss it
		// itself.
		progConectar = new ProgressDialog(this);
		progConectar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progConectar.setMessage("Enviando...");
		progConectar.setCancelable(false);

		// Shown only for service code 6: "Formularios" opens CeSeM_Formulario with name, form and
		// code; "Supervisión" opens CeSeM_UbicaClienteSup. Either choice closes the login screen.
		builder = new AlertDialog.Builder(this);
		builder.setTitle("CeSeM");
		builder.setMessage("Seleccione el servicio.")
		.setCancelable(false)
		.setPositiveButton("Formularios", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Bundle bundle = new Bundle();
				bundle.putString("usuario", nombre);
				bundle.putString("formulario", formulario);
				bundle.putString("cedula", cedula);
				
				Intent intent = new Intent(getApplicationContext(), CeSeM_Formulario.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		})
		.setNegativeButton("Supervisión", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				Bundle bundle = new Bundle();
				bundle.putString("usuario", nombre);
				bundle.putString("cedula", cedula);
				
				Intent intent = new Intent(getApplicationContext(), CeSeM_UbicaClienteSup.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
		alert = builder.create();
		
	}

	@SuppressLint("Wakelock")
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Balances the acquire made in onCreate.
	    wl.release();
	}

	/**
	 * Panic alarm, event 14: GPS updates with no minimum time or distance, a fresh battery
	 * reading, and a Tiempo task 15000 ms later that stops GPS and sends the report.
	 */
	public void loginpanico(View view){
		progConectar.show();
		mgr.requestLocationUpdates(provider, 0, 0, locListener);
		this.evento = "14";
		batteryLevel();
		t.schedule(new Tiempo(), 15000);
	}

	/**
	 * Same flow as loginpanico, but with event code 54.
	 */
	public void loginllamada(View view){

		progConectar.show();
		mgr.requestLocationUpdates(provider, 0, 0, locListener);
		this.evento = "54";
		batteryLevel();
		t.schedule(new Tiempo(), 15000);
	}

	public class MyLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(final Location loc)
		{
			// The fix is copied on a separate thread, so Tiempo may read a mix of two fixes if
			// they arrive close together.
			new Thread(){
				public void run(){
					latitud = loc.getLatitude();
					longitud = loc.getLongitude();
					fechaHora = loc.getTime();
					velocidad = loc.getSpeed();
					sentido = loc.getBearing();
					altitud = loc.getAltitude();
				}
			}.start();

		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}

	public class conexion{

		/**
		 * Runs on a new thread: a 15 s connect timeout, one newline-terminated message, then a
		 * wait of up to 15 s for a single reply line. Success and failure both post to analizar,
		 * so the progress dialog is always dismissed. A server that closes without a line leaves
		 * recibeDelServer null, which analizar rejects.
		 */
		public void conexionTCP(final String mensajeEnvio) {

			new Thread(){
				public void run(){
					try (Socket socket = new Socket()) {

						Log.i("CeSeM", "Dirección Local: " + socket.getLocalAddress() + " - Puerto Local: " + socket.getLocalPort());
						SocketAddress ska = new InetSocketAddress(CeSeM_init.host, CeSeM_init.puerto);
						Log.i("CeSeM", "Socket: " + CeSeM_init.host + ":" + CeSeM_init.puerto + " - " + ska.toString());
						socket.connect(ska, 15000);
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
						out.write(mensajeEnvio + '\n');
						out.flush();
						Log.d("TcpClient", "sent: " + mensajeEnvio);
						
						socket.setSoTimeout(15000);
						recibeDelServer = in.readLine();
						Log.i("TcpClient","received: " + recibeDelServer);
						
						analizar.sendEmptyMessage(0);

						socket.close();

					} catch (Exception e) {
						recibeDelServer = "error";
						analizar.sendEmptyMessage(0);
						Log.e("TcpClient", "Error de envío", e);
					}
				}
			}.start();
		}
	}

	/**
	 * Fires on the timer thread 15 s after an alarm button. Example report:
	 * "IMEI|14|4.6|-74.1|0.0|0.0|1700000000000|2600.0|87|". The server's reply also goes through
	 * analizar.
	 */
	public class Tiempo extends TimerTask{

		@Override
		public void run(){
			mgr.removeUpdates(locListener);
			String alarma = IMEI + "|" + evento  + "|" + latitud + "|" + longitud + "|" + velocidad + "|" + sentido + "|" + fechaHora + "|" + altitud + "|" + bateria + "|";
			if(checkConn()){
				conexion conn = new conexion();
				conn.conexionTCP(alarma);	
			}else{
				// The timer thread has no looper; UI work goes to the main thread
				runOnUiThread(new Runnable() {
					public void run() {
						progConectar.dismiss();
						Toast.makeText(getApplicationContext(), "Verifique su conexión de datos.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
		/**
		 * Splits the datagram at its first "|": the text before it is the type and the rest is the
		 * body. With no "|", the type stays "NO" and nothing is stored. Only type "01" is saved,
		 * and its body must split on "$" into at least three tokens. For example,
		 * "01|Base$Aviso$Hola" stores sender "Base", subject "Aviso" and text "Hola"; any tokens
		 * after the third are ignored.
		 */
		Handler guardarMSJ = new Handler() {
			@Override
	        public void handleMessage(Message msg){

				String mensaje = (String) msg.obj;
				int i = 0;
				String tipo_msj = "NO";
				String msj = "nomsj";

				for(i=0; i<mensaje.length(); i++){

					if(mensaje.charAt(i) == '|'){

						tipo_msj = mensaje.substring(0,i);
						msj = mensaje.substring(i+1, mensaje.length());
						break;
					}
				}
				Log.i("CeSeM", "Tipo de mensaje: " + tipo_msj);
				Log.i("CeSeM", "Mensaje: " + msj);

				if(tipo_msj.equalsIgnoreCase("01")){

					StringTokenizer st = new StringTokenizer(msj, "$");
					// StringTokenizer skips empty tokens, so "A$$B" counts as two and is dropped
					// as incomplete.
					if(st.countTokens() < 3){
						Log.i("CeSeM", "Mensaje incompleto: " + msj);
						return;
					}
					// The array is sized before the loop consumes the tokens, because countTokens
					// shrinks as tokens are read.
					String [] item = new String[st.countTokens()];

					for(i = 0; st.hasMoreTokens(); i++){
						item[i] = st.nextToken();
						Log.i("CeSeM", "Analisis " + i + ": " + item[i]);
					}
					SQLiteDatabase db;
					db = sqlDB.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("remitente", item[0]);
					Log.i("CeSeM", "remitente: " + item[0]);
					values.put("asunto", item[1]);
					Log.i("CeSeM", "asunto: " + item[1]);
					values.put("msj", item[2]);
					Log.i("CeSeM", "Mensaje: " + item[2]);
					db.insert("mensajes", null, values);
					db.close();

				}


			}
		};

	/**
	 * Binds UDP port 9876 and reuses one 1024-byte buffer, so longer datagrams are cut to 1024
	 * bytes. Each packet vibrates once, plays the alarm sound, and forwards the text. The loop
	 * ends only when an exception is thrown.
	 */
	public void escucharUDP(){

		int server_port = 9876;

		try{

			byte[] message = new byte[1024];
			@SuppressWarnings("resource")
			DatagramSocket s=new DatagramSocket(server_port);
			Log.i("CeSeM", "Iniciando recepción de datos 9870");

			while(true){
				DatagramPacket p=new DatagramPacket(message,message.length);
				s.receive(p);
				this.mensaje = new String(message, 0, p.getLength());

				v.vibrate(pattern, -1);
				// A new player for every packet; the completion listener releases each one when it
				// finishes.
				this.mp = MediaPlayer.create(getApplicationContext(), R.raw.alarm);
				this.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				this.mp.start();

				// Each datagram travels in its own message, so a second one can't overwrite the first.
				guardarMSJ.obtainMessage(0, this.mensaje).sendToTarget();
			}

		}catch (Exception e1) {
			Log.e("CeSeM", e1.getMessage());
		}
	}


	private void batteryLevel() {
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once. The
		// receiver unregisters on its first delivery, so each call gives one reading. For example,
		// level 45 with scale 50 gives "90".
		BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);

				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;

				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}

				bateria = String.valueOf(level);
				Log.i("Tracking", "Batería: " + bateria);
			}
		};
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	/**
	 * A fixed code closes the screen without logging in. Any other code is parsed as an int, and
	 * non-numeric text or a value beyond int range is caught and clears the field. A local match
	 * routes at once with no network use. A miss sends "IMEI|01|code||" over TCP, and analizar
	 * later reads et1 again, so the field is cleared here only on the local-hit and no-connection
	 * paths.
	 */
	public void ingresar(View view){

		progConectar.show();


		if(et1.getText().toString().length() == 0){
			progConectar.dismiss();
			Toast.makeText(getApplicationContext(), "Debe ingresar su contraseña.", Toast.LENGTH_SHORT).show();						

		}else if(et1.getText().toString().equalsIgnoreCase("246897531")){
			progConectar.dismiss();
			finish();
		}else{
			try{

				// parseInt drops leading zeros, so "007" looks up code 7.
				int cedula = Integer.parseInt(et1.getText().toString());
				SQLiteDatabase db = sqlDB.getReadableDatabase();
				String [] columnas = new String[] { "nombre", "servicio", "cedula" };
				Cursor c = db.query("supervisores", columnas, "cedula = " + cedula,  null, null, null, null);
				
				if(c.getCount() > 0){

					c.moveToFirst();
					progConectar.dismiss();
					Log.i("CeSeM_SQLite", "Nombre DB: " + c.getString(0));
					Log.i("CeSeM_SQLite", "Servicio DB: " + c.getString(1));
					Log.i("CeSeM_SQLite", "ID DB: " + c.getString(2));
					this.cedula = c.getString(2);
					
					analizarServicio(c.getString(0), c.getString(1));
					c.close();
					et1.setText(null);
				}else{
					c.close();

					if(checkConn()){
						conexion conn = new conexion();
						conn.conexionTCP(IMEI + "|" + "01" + "|" + et1.getText().toString() + "||");
					}else{
						progConectar.dismiss();
						Toast.makeText(getApplicationContext(), "Verifique su conexión de datos.", Toast.LENGTH_SHORT).show();
						menuEnable = true;
						et1.setText(null);
					}	
				}
				db.close();
				
			}catch(Exception exp){
				progConectar.dismiss();
				et1.setText(null);
				Log.i("CeSeM", "Error: " + exp.getMessage());
			}
		}
	}
	
	public boolean checkConn(){
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;

		}else{
			return false;
		}
	}
	
	/**
	 * Created on the main thread, so it can touch the UI after the TCP thread posts to it. A valid
	 * reply is split at its first "|": servicio is the text before it, and supervisor runs up to,
	 * but not including, the last two characters. For example, "04|Ana|F1xy" gives servicio "04"
	 * and supervisor "Ana|F1", which formStructure splits further.
	 */
	Handler analizar = new Handler() {
		@Override
        public void handleMessage(Message msg){

			progConectar.dismiss();
			
			// A closed connection gives no line, and a reply needs its "|" ahead of the closing two characters.
			if(recibeDelServer != null && !recibeDelServer.equalsIgnoreCase("error") && (recibeDelServer.length() >= 4)
					&& recibeDelServer.indexOf('|') >= 0 && recibeDelServer.indexOf('|') < recibeDelServer.length()-2){
				
				int i = 0;
				String servicio = null, supervisor = null;
				
				for(i=0; i<recibeDelServer.length()-2; i++){
					if(recibeDelServer.charAt(i) == '|'){
						servicio = recibeDelServer.substring(0, i);
						supervisor = recibeDelServer.substring(i+1, recibeDelServer.length()-2);
						break;
					}
				}
				
				// Status replies are not cached. Any other reply is stored with the typed code, so
				// the next login with that code resolves locally.
				if(supervisor.equalsIgnoreCase("NO&") || supervisor.equalsIgnoreCase("BN&") || supervisor.equalsIgnoreCase("CL&")){
					Log.i("CeSeM_SQLite", "No guarda: " + supervisor);
				}else{
					
					SQLiteDatabase db = sqlDB.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("cedula", Integer.parseInt(et1.getText().toString()));
					values.put("nombre", supervisor);
					values.put("servicio", servicio);
					db.insert("supervisores", null, values);
					Log.i("CeSeM_SQLite", "Supervisor: " + supervisor);
					Log.i("CeSeM_SQLite", "Servicio: " + servicio);
					db.close();
					
				}
				
				cedula = et1.getText().toString();
				analizarServicio(supervisor, servicio);
			}else{
				// A rejected reply is reported as a timeout whatever its cause.
				Toast.makeText(getApplicationContext(), "Tiempo de espera agotado.", Toast.LENGTH_LONG).show();
			}
			et1.setText(null);
		}
	};
	
	/**
	 * Maps the service code to a handler. Alarm codes 14 and 54 go through dataValidation like
	 * code 01, and an unmatched code does nothing.
	 */
	public void analizarServicio(String nombre, String servicio){
		if(servicio.equalsIgnoreCase("01") || servicio.equalsIgnoreCase("54") || servicio.equalsIgnoreCase("14") || servicio.equalsIgnoreCase("1")){
			dataValidation(nombre);
		}else if(servicio.equalsIgnoreCase("02") || servicio.equalsIgnoreCase("2")){
			Log.i("Servicio: ", "supervisión");
			ingresar(nombre, 2);
		}else if(servicio.equalsIgnoreCase("03") || servicio.equalsIgnoreCase("3")){
			Log.i("Servicio: ", "reacción");
			ingresar(nombre, 3);
		}else if(servicio.equalsIgnoreCase("04") || servicio.equalsIgnoreCase("A4") || servicio.equalsIgnoreCase("4")){
			Log.i("Servicio: ", "formulario");
			formStructure(nombre, 4);
		}else if(servicio.equalsIgnoreCase("05") || servicio.equalsIgnoreCase("5")){
			Log.i("Servicio: ", "supervisión y reacción");
			ingresar(nombre, 5);
		}else if(servicio.equalsIgnoreCase("06") || servicio.equalsIgnoreCase("A6") || servicio.equalsIgnoreCase("6")){
			Log.i("Servicio: ", "supervision y formulario");
			formStructure(nombre, 6);
		}else if(servicio.equalsIgnoreCase("07") || servicio.equalsIgnoreCase("A7") || servicio.equalsIgnoreCase("7")){
			Log.i("Servicio: ", "reacción y formulario");
			formStructure(nombre, 7);
		}else if(servicio.equalsIgnoreCase("08") || servicio.equalsIgnoreCase("A8") || servicio.equalsIgnoreCase("8")){
			Log.i("Servicio: ", "Todos los servicios");
			formStructure(nombre, 8);
		}
	}

	/**
	 * The status replies NO&, BN& and CL& only show a toast; any other value is taken as a name
	 * and enters supervision mode.
	 */
	public void dataValidation(String nombre){
		
		if(nombre.equalsIgnoreCase("NO&")){
			Toast.makeText(getApplicationContext(), "Clave incorrecta", Toast.LENGTH_SHORT).show();
		}else if(nombre.equalsIgnoreCase("BN&")){
			Toast.makeText(getApplicationContext(), "SOS Enviado", Toast.LENGTH_SHORT).show();
		}else if(nombre.equalsIgnoreCase("CL&")){
			Toast.makeText(getApplicationContext(), "Solicitud enviada", Toast.LENGTH_SHORT).show();
		}else{
			ingresar(nombre, 2);
		}
	}

	/**
	 * Only mode 2 opens another screen. Modes 3 and 5 show a second welcome toast and stay on this
	 * screen.
	 */
	public void ingresar(String nombre, int i){
		
		Toast.makeText(getApplicationContext(), "Bienvenido: " + nombre , Toast.LENGTH_SHORT).show();

		if(i == 2){

			Bundle bundle = new Bundle();
			bundle.putString("usuario", nombre);
			bundle.putString("cedula", cedula);

			Intent intent = new Intent(this, CeSeM_UbicaClienteSup.class);
			intent.putExtras(bundle);

			startActivity(intent);
			finish();
			
		}else if(i == 3){
			Toast.makeText(getApplicationContext(), "Bienvenido: " + nombre + " - REACCION." , Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getApplicationContext(), "Bienvenido: " + nombre + " - SUPERVISION + REACCION." , Toast.LENGTH_SHORT).show();
			
		}
	}

	/**
	 * Splits at the first "|" found before the last two characters: nombre is the text before it
	 * and formulario is the whole rest. With no "|", both keep their earlier values, which are
	 * null the first time. Mode 4 opens the form, mode 6 shows the choice dialog, and modes 7 and
	 * 8 only show a toast.
	 */
	public void formStructure(String datos, int serv){
		
		int i = 0;
		
		for(i=0; i<datos.length()-2; i++){
			if(datos.charAt(i) == '|'){
				nombre = datos.substring(0, i);
				formulario = datos.substring(i+1, datos.length());
				break;
			}
		}
		
		if(serv == 4){
			Toast.makeText(getApplicationContext(), "Bienvenido: " + nombre , Toast.LENGTH_SHORT).show();
			Toast.makeText(getApplicationContext(), "FORMULARIO" , Toast.LENGTH_SHORT).show();

			Bundle bundle = new Bundle();
			bundle.putString("usuario", nombre);
			bundle.putString("formulario", formulario);
			bundle.putString("cedula", cedula);

			Intent intent = new Intent(this, CeSeM_Formulario.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}else if(serv == 6){

			alert.show();
			
		}else if(serv == 7){
			Toast.makeText(getApplicationContext(), "REACCION y FORMULARIO" , Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getApplicationContext(), "SUPERVISION, REACCION Y FORMULARIO" , Toast.LENGTH_SHORT).show();
			
		}
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return menuEnable;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cesem, menu);
		return true;
	}

	/**
	 * Menu entries either clear local tables or open the message screens; unknown ids fall through
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean acum = true;
		switch (item.getItemId()) {
		case R.id.menu_sqldelete:
			borrarDBSupervisores();
			break;
			
		case R.id.menu_datosFormularioDelete:
			borrarDatosFormularios();
			break;
			
		case R.id.menu_mensajes:
            Intent intent = new Intent(CeSeM_Login.this, CeSeM_Mensajes.class);
            startActivity(intent);
			break;
		
		case R.id.menu_nuevomensaje:
            CeSeM_init.indiceMSj = "nuevomsj";
            Intent intents = new Intent (CeSeM_Login.this, CeSeM_ResponderMSJ.class);
            startActivity(intents);
			break;
			
		case R.id.menu_mensajesdelete:
			borrarDBMesajes();
			break;
			
		default:
			acum = super.onOptionsItemSelected(item);
			break;
		}
		return acum;
	}
	
	public void borrarDatosFormularios(){
		SQLiteDatabase db;
		db = sqlDB.getWritableDatabase();
		// Removes every row from both form tables.
		db.delete("dbcustomer", null, null);
		db.delete("listaform", null, null);
		db.close();
		Toast.makeText(getApplicationContext(), "Datos eliminados" , Toast.LENGTH_SHORT).show();
	}
	
	public void borrarDBSupervisores(){
		SQLiteDatabase db;
		db = sqlDB.getWritableDatabase();
		// With the cache empty, every code has to be checked by the server again.
		db.delete("supervisores", null, null);
		db.close();
		Toast.makeText(getApplicationContext(), "Datos eliminados" , Toast.LENGTH_SHORT).show();
	}
	
	public void borrarDBMesajes(){
		SQLiteDatabase db;
		db = sqlDB.getWritableDatabase();
		db.delete("mensajes", null, null);
		db.close();
		Toast.makeText(getApplicationContext(), "Mensajes eliminados" , Toast.LENGTH_SHORT).show();
	}

}
