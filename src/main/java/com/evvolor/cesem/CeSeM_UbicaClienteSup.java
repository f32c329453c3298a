/*
 * Lets the user find the client at the current position and unlocks the report screen once one is
 * found. MyLocationListener keeps latitud, longitud, hora and precisionGPS up to date, and ubicar
 * reads them. With an accuracy between 1 and 60 m, ubicar sends the position over TCP on a
 * background thread, and analizar handles the reply on the UI thread. Otherwise it switches to
 * network fixes, and 7 s later tiempo checks the position against the client's stored point
 * through clienteSinGps. Both paths set hab_reporte, which reporte checks before it opens
 * CeSeM_General. The options menu loads control points over HTTP into the puntos table, deletes
 * them, or opens the shifts screen.
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class CeSeM_UbicaClienteSup extends Activity {
	private TextView tv_precision, tv_cliente, tv_nombre;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private String usuario, documento;
	private double latitud, longitud;
	/**
	 * Fix time from Location.getTime, in milliseconds since the epoch. It is copied to
	 * CeSeM_init.hora when a client is accepted.
	 */
	private long hora;
	/**
	 * Accuracy in metres of the last fix. It stays 0 until the first fix arrives and is set back
	 * to 0 after clienteSinGps rejects a distance.
	 */
	private float precisionGPS;
	private Timer t;
	/**
	 * Set true only by analizar or clienteSinGps after a client is accepted; reporte refuses to
	 * continue until then.
	 */
	private boolean hab_reporte;
	private ProgressDialog progConectar, progCargar;
	private CeSeM_SQLite sqlDB;
	/**
	 * recibeDelServer is written by the socket thread and then read by analizar. It holds "error"
	 * after any exception.
	 */
	private String IMEI, recibeDelServer, cliente;
	/**
	 * Set on the background thread that loads points, just before it posts to mensaje, which shows
	 * it.
	 */
	private String mensajeToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ubica_cliente);
		sqlDB = new CeSeM_SQLite(getBaseContext());
		Bundle bundle = this.getIntent().getExtras();
		this.usuario = bundle.getString("usuario");
		this.documento = bundle.getString("cedula");
		// Published to the static CeSeM_init so that later screens can read the document and
		// device id.
		CeSeM_init.documento = this.documento;
		this.tv_nombre = (TextView) this.findViewById(R.id.textView1);
		this.tv_nombre.setText(this.usuario);
		this.tv_precision = (TextView) this.findViewById(R.id.textView2);
		this.tv_cliente = (TextView) this.findViewById(R.id.textView3);
		this.progConectar = new ProgressDialog(this);
		this.progConectar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progConectar.setMessage("Ubicando...");
		this.progConectar.setCancelable(false);
		this.progCargar = new ProgressDialog(this);
		this.progCargar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progCargar.setMessage("Cargando");
		this.progCargar.setCancelable(false);
		this.hab_reporte = false;
		this.t = new Timer();
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		this.IMEI = telephonyManager.getDeviceId();
		CeSeM_init.IMEI = this.IMEI;
		this.locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// This only warns; GPS updates are still requested, so fixes start once the user turns GPS
		// on.
		if (!this.locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(this.getApplicationContext(),
					"Active el GPS", Toast.LENGTH_LONG).show();
		}
		this.locationListener = new MyLocationListener();
		// Zero minimum time and distance means every fix the provider delivers updates the fields.
		this.locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, this.locationListener);
	}

	/**
	 * Back presses are ignored, so the screen is left only through reporte or the shifts menu
	 * entry, both of which call finish.
	 */
	public void onBackPressed() {
	}

	public void ubicar(View view) {
		// The spinner stays up until analizar, clienteSinGps, tiempo or one of the failure
		// branches below dismisses it.
		this.progConectar.show();
		// The bounds are strict: 0 (no fix yet), exactly 1 or 60 and above all take the fallback
		// branch.
		if (precisionGPS > 1 && precisionGPS < 60) {
			if (this.checkConn()) {
				conexion cn = new conexion();
				// Sends a pipe-separated line such as IMEI|02|4.61|-74.08|| and lets analizar
				// decide from the reply.
				cn.conexionTCP(this.IMEI + "|" + "02" + "|" + this.latitud
						+ "|" + this.longitud + "|" + "|");
			} else {
				this.progConectar.dismiss();
				Toast.makeText(this.getApplicationContext(),
						"Verifique su conexión de datos", Toast.LENGTH_SHORT).show();
			}
		} else {
			// The fallback applies only when CeSeM_init.cliente already names a client. Its
			// default is "NO".
			if (!CeSeM_init.cliente.equalsIgnoreCase("NO")) {
				// GPS updates are stopped before network updates start, so only one provider feeds
				// the same listener.
				this.locationManager.removeUpdates(this.locationListener);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				this.locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						this.locationListener);
				// The 7000 ms delay gives the network provider time to refresh latitud and
				// longitud before tiempo compares them with the stored point.
				t.schedule(new tiempo(), 7000);
			} else {
				this.progConectar.dismiss();
				Toast.makeText(this.getApplicationContext(),
						"Precisión no válida", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void reporte(View view) {
		if (this.hab_reporte) {
			Intent i = new Intent(this, CeSeM_General.class);
			startActivity(i);
			finish();
		} else {
			Toast.makeText(this.getApplicationContext(),
					"Debe ubicar un cliente.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Registered from onCreate on the main thread, so callbacks run there and can write the
	 * TextView directly.
	 */
	public class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			hora = loc.getTime();
			latitud = loc.getLatitude();
			longitud = loc.getLongitude();
			precisionGPS = loc.getAccuracy();
			String descProceso = "Precisión (m): " + loc.getAccuracy();
			tv_precision.setText(descProceso);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * lat and lng come as text from the puntos table. A value that doesn't parse throws here and
	 * is caught by the caller in tiempo.
	 */
	public void clienteSinGps(String lat, String lng) {
		Log.i("CeSeM", "Cliente sin GPS: iniciado proceso");
		double latitud_aux = Double.parseDouble(lat);
		double longitud_aux = Double.parseDouble(lng);
		Log.i("CeSeM", "Latitud destino_pto: " + lat);
		Log.i("CeSeM", "Longitud destino_pto: " + lng);
		Log.i("CeSeM", "Latitud origen_N: " + this.latitud);
		Log.i("CeSeM", "Longitud origen_N: " + this.longitud);
		Location origen = new Location("network");
		Location destino = new Location("network");
		origen.setLatitude(this.latitud);
		origen.setLongitude(this.longitud);
		destino.setLatitude(latitud_aux);
		destino.setLongitude(longitud_aux);
		// Distance in metres between the current fix and the stored point.
		float distancia = origen.distanceTo(destino);
		Log.i("CeSeM", "Cliente sin GPS: Distancia " + distancia);
		this.progConectar.dismiss();
		// Points closer than 800 m are accepted. For example, 0.005° of latitude is about 556 m
		// and passes, while 0.01° is about 1.1 km and fails.
		if (distancia < 800) {
			this.locationManager.removeUpdates(this.locationListener);
			this.tv_cliente.setText(CeSeM_init.cliente);
			this.cliente = CeSeM_init.cliente;
			// Unlike analizar, this stores the client's registered point, not the device fix.
			CeSeM_init.latitud = latitud_aux;
			CeSeM_init.longitud = longitud_aux;
			CeSeM_init.hora = this.hora;
			try {
				// Reloads the saved client code. If the table is empty, the previous
				// CeSeM_init.codClient is kept.
				SQLiteDatabase db = this.sqlDB.getReadableDatabase();
				String[] columnas = { "codigo" };
				Cursor cur = db.query("codcliente", columnas, null, null, null,
						null, null);
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					CeSeM_init.codClient = cur.getString(0);
				}
				cur.close();
				db.close();
			} catch (Exception e) {
				Log.e("CeSeM", e.getMessage());
			}
			this.hab_reporte = true;
		} else {
			Toast.makeText(this.getApplicationContext(),
					"Distancia NO aprobada", Toast.LENGTH_SHORT).show();
			this.locationManager.removeUpdates(this.locationListener);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// Zeroing the accuracy stops the next ubicar from trusting a fix that came from the
			// network provider before GPS reports again.
			this.precisionGPS = 0;
			this.locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, this.locationListener);
		}
	}

	public class conexion {
		public void conexionTCP(final String str) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Try-with-resources closes the socket on every path, including when an
					// exception is thrown.
					try (Socket socket = new Socket()) {
						SocketAddress ska = new InetSocketAddress(
								CeSeM_init.host, CeSeM_init.puerto);
						// The connect times out after 15 s; any exception ends in the catch block
						// below, which reports "error".
						socket.connect(ska, 15000);
						BufferedReader in = new BufferedReader(
								new InputStreamReader(socket.getInputStream()));
						BufferedWriter out = new BufferedWriter(
								new OutputStreamWriter(socket.getOutputStream()));
						// The request is one newline-terminated line, and the reply is read as one
						// line.
						out.write(str + '\n');
						out.flush();
						Log.d("TcpClient", "sent: " + str);
						socket.setSoTimeout(15000);
						// This is null if the server closes without sending a line; analizar
						// treats null like "error".
						recibeDelServer = in.readLine();
						Log.i("TcpClient", "received: " + recibeDelServer);
						// analizar was created on the main thread, so its handling, and the UI
						// work it does, runs there, not on this thread.
						analizar.sendEmptyMessage(0);
						socket.close();
					} catch (Exception e) {
						recibeDelServer = "error";
						analizar.sendEmptyMessage(0);
						Log.e("TcpClient", "Error de envío", e);
					}
				}
			};
			thread.start();
		}
	}

	public class tiempo extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the Timer's thread, so the database lookup and all dialog and view
			// changes are moved to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						SQLiteDatabase db = sqlDB.getReadableDatabase();
						String[] columnas = { "cliente", "latitud", "longitud" };
						// Looks up the current CeSeM_init.cliente in puntos. With duplicate rows,
						// only the first one is used.
						Cursor cur = db.query("puntos", columnas, "cliente = ?",
								new String[] { CeSeM_init.cliente }, null, null,
								null);
						if (cur.getCount() > 0) {
							cur.moveToFirst();
							clienteSinGps(cur.getString(1), cur.getString(2));
						} else {
							progConectar.dismiss();
							Toast.makeText(getApplicationContext(), "Precisión no válida",
									Toast.LENGTH_SHORT).show();
						}
						cur.close();
						db.close();
					} catch (Exception exp) {
						progConectar.dismiss();
						Log.e("CeSeM", exp.getMessage());
					}
				}
			});
		}
	}

	/**
	 * True when the active network reports connected; it doesn't test whether the server can be
	 * reached.
	 */
	public boolean checkConn() {
		boolean conStatus = false;
		ConnectivityManager connMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
			conStatus = true;
		return conStatus;
	}

	/**
	 * Runs on a worker thread started from the menu, so results are reported through the mensaje
	 * handler and not by touching the UI here.
	 */
	public void puntosControl() {
		// "NO" marks that no client code is stored. It becomes CeSeM_init.codClient when the
		// codcliente table is empty.
		String codigo_cliente = "NO";
		try {
			SQLiteDatabase db = this.sqlDB.getReadableDatabase();
			String[] columnas = { "codigo" };
			Cursor cur = db.query("codcliente", columnas, null, null, null,
					null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				codigo_cliente = cur.getString(0);
			}
			cur.close();
			db.close();
			CeSeM_init.codClient = codigo_cliente;
		} catch (Exception e) {
			Log.e("CeSeM", e.getMessage());
		}
		if (CeSeM_init.codClient.equalsIgnoreCase("NO")) {
			this.mensajeToast = "codCliente nulo";
			this.mensaje.sendEmptyMessage(0);
			Log.i("CeSeM", "codCliente nulo");
		} else {
			try {
				// The points file is fetched from port 3000 of the same host, under the stored
				// client code.
				URL server = new URL("http://" + CeSeM_init.host
						+ ":3000/android/ptocontrol/" + CeSeM_init.codClient
						+ "/puntos.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(
						server.openStream()));
				String str;
				// Every line is appended through guardar. Nothing is de-duplicated, so loading
				// twice stores each point twice.
				while ((str = in.readLine()) != null) {
					this.guardar(str);
				}
				in.close();
				this.mensajeToast = "Puntos cargados";
				this.mensaje.sendEmptyMessage(0);
			} catch (MalformedURLException e) {
				Log.e("CeSeM", e.getMessage());
			} catch (IOException e) {
				Log.e("CeSeM", e.getMessage());
				this.mensajeToast = "No fue posible cargar puntos.";
				this.mensaje.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Splits a line at its first and last '$'. For example, ABC$4.6$-74.1 gives cliente ABC,
	 * latitud 4.6 and longitud -74.1, all stored as text. Lines of 5 characters or fewer are
	 * skipped.
	 */
	public void guardar(String str) {
		if (str.length() > 5) {
			String cliente = str.substring(0, str.indexOf('$'));
			String latitud = str
					.substring(str.indexOf('$') + 1, str.lastIndexOf('$'));
			String longitud = str.substring(str.lastIndexOf('$') + 1);
			Log.i("CeSeM", cliente);
			Log.i("CeSeM", latitud);
			Log.i("CeSeM", longitud);
			SQLiteDatabase db = this.sqlDB.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("cliente", cliente);
			values.put("latitud", latitud);
			values.put("longitud", longitud);
			db.insert("puntos", null, values);
			Log.i("CeSeM_SQLite", "Cliente: " + cliente);
			Log.i("CeSeM_SQLite", "Latitud: " + latitud);
			Log.i("CeSeM_SQLite", "Longitud: " + longitud);
			db.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_puntos, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		Intent i;
		switch (item.getItemId()) {
		case R.id.menu_puntos:
			i = new Intent(this, CeSeM_Puntos.class);
			startActivity(i);
			break;
		case R.id.menu_delpuntos:
			this.borrarDBpuntos();
			break;
		case R.id.menu_loadpuntos:
			// progCargar is dismissed by the mensaje handler once puntosControl posts its result.
			this.progCargar.show();
			if (this.checkConn()) {
				Log.i("CeSeM", "Inicia consulta de puntos");
				Thread thread = new Thread() {
					@Override
					public void run() {
						puntosControl();
					}
				};
				thread.start();
			} else {
				this.progCargar.dismiss();
				Toast.makeText(this.getApplicationContext(),
						"Verifique su conexión de datos.", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_turnos:
			// The shifts screen accepts accuracy below 100 m, which is looser than the 60 m that
			// ubicar requires.
			if (this.precisionGPS > 1 && this.precisionGPS < 100) {
				// Stops updates and hands the current fix over through CeSeM_init before leaving
				// the screen.
				this.locationManager.removeUpdates(this.locationListener);
				CeSeM_init.latitud = this.latitud;
				CeSeM_init.longitud = this.longitud;
				CeSeM_init.hora = this.hora;
				i = new Intent(this, CeSeM_Turnos.class);
				startActivity(i);
				finish();
			} else {
				Toast.makeText(this.getApplicationContext(),
						"Precisión no válida", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	/**
	 * Deletes every row of puntos, for all clients.
	 */
	public void borrarDBpuntos() {
		try {
			SQLiteDatabase db = this.sqlDB.getWritableDatabase();
			db.delete("puntos", null, null);
			db.close();
			Toast.makeText(getApplicationContext(),
					"Datos eliminados", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("CeSeM", e.getMessage());
		}
	}

	/**
	 * Created on the main thread, so it can dismiss progCargar and show the text that
	 * puntosControl left in mensajeToast.
	 */
	private final Handler mensaje = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progCargar.dismiss();
			Toast.makeText(getApplicationContext(), mensajeToast,
					Toast.LENGTH_SHORT).show();
		}
	};

	Handler analizar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progConectar.dismiss();
			if (recibeDelServer != null && !recibeDelServer.equalsIgnoreCase("error")) {
				String codigo = null;
				// Looks for the first '|' among all but the last two characters. The code is what
				// comes before it, and the client is what sits between it and the last two
				// characters, which are dropped. For example, 17|ABCDE gives codigo 17 and cliente
				// ABC.
				for (int x = 0; x < recibeDelServer.length() - 2; x++) {
					if (recibeDelServer.charAt(x) == '|') {
						codigo = recibeDelServer.substring(0, x);
						cliente = recibeDelServer.substring(x + 1,
								recibeDelServer.length() - 2);
						break;
					}
				}
				// Without a "|" the reply names no client, not even the one found before.
				if (codigo == null || cliente.equalsIgnoreCase("NO&")) {
					Toast.makeText(getApplicationContext(),
							"No se localiza cliente.", Toast.LENGTH_SHORT).show();
				} else {
					// The client is accepted, so fixes stop and the shown position freezes.
					locationManager.removeUpdates(locationListener);
					tv_cliente.setText(cliente);
					hab_reporte = true;
					// Here the device's own fix is stored, not a registered point.
					CeSeM_init.latitud = latitud;
					CeSeM_init.longitud = longitud;
					CeSeM_init.hora = hora;
					try {
						SQLiteDatabase db = sqlDB.getReadableDatabase();
						String[] columnas = { "codigo" };
						Cursor cur = db.query("codcliente", columnas, null,
								null, null, null, null);
						if (cur.getCount() > 0) {
							cur.moveToFirst();
							CeSeM_init.codClient = cur.getString(0);
						}
						cur.close();
						db.close();
					} catch (Exception exe) {
						Log.e("CeSeM", exe.getMessage());
					}
					// The stored code is replaced when none exists or the server returned another
					// one. Deleting before inserting keeps at most one row in codcliente.
					if (CeSeM_init.codClient.equalsIgnoreCase("NO")
							|| !CeSeM_init.codClient.equalsIgnoreCase(codigo)) {
						try {
							SQLiteDatabase db = sqlDB.getWritableDatabase();
							db.delete("codcliente", null, null);
							db.close();
						} catch (Exception exe) {
							Log.e("CeSeM", exe.getMessage());
						}
						try {
							SQLiteDatabase db = sqlDB.getWritableDatabase();
							ContentValues values = new ContentValues();
							// A non-numeric code throws here. Then codClient keeps its old value,
							// and the table stays empty after the delete above.
							values.put("codigo", Integer.parseInt(codigo));
							db.insert("codcliente", null, values);
							Log.i("CeSeM_SQLite", "CodCliente: " + codigo);
							db.close();
							CeSeM_init.codClient = codigo;
						} catch (Exception e) {
							Log.e("CeSeM", e.getMessage());
						}
					}
				}
			} else {
				// Both a null reply and "error" show the same timeout message.
				Toast.makeText(getApplicationContext(),
						"Tiempo de espera agotado.", Toast.LENGTH_LONG).show();
			}
		}
	};
}
