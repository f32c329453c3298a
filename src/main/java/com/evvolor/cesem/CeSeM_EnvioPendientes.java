/*
 * Runs in the background and sends a local SQLite queue of records, table envios, to a TCP server,
 * one row per timer tick. A Timer fires every five minutes and checks for a connected network. It
 * then posts to a main-thread Handler, which reads the first row still marked pendiente and sends
 * it; if the row has a photo, the photo is scaled and JPEG-compressed first. Each send runs on its
 * own thread, stores the server's reply in a shared field and posts to a second Handler. That
 * Handler deletes the row only when the reply carries the OK code, so rows whose send fails stay
 * pending for a later tick.
 */
package com.evvolor.cesem;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CeSeM_EnvioPendientes extends Service{
	Timer temporizador;
	CeSeM_SQLite sqlDB;
	/**
	 * Last server reply, written by a send thread and read by analizaRespuesta; it is set to
	 * "error" when the send throws and to null when the server closes without a line.
	 */
	String recibeDelServer = "";
	/**
	 * ID of the row most recently picked for sending; 0 means none yet, and analizaRespuesta
	 * deletes nothing while it is 0.
	 */
	int _idDatoEnviado = 0;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	  @Override
	  public void onCreate() {

		  sqlDB = new CeSeM_SQLite(getBaseContext());
		  
		  temporizador = new Timer();
		  
		  // The first run comes 5000 ms after creation, then every 300000 ms; the Timer runs each
		  // task on its own background thread, not on this one.
		  new Thread() {

			  @Override
			  public void run() {
				  // Schedule to run after 5 second (5000 millisecond)
				  // and repeat in 300000 millisecond (5 minutos)
				  temporizador.schedule(new iniciaBusquedaPendiente(), 5000, 300000);
			  };

		  }.start();
	  }

	@Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();

	    // START_STICKY asks the system to recreate the service after it is killed, so onCreate
	    // runs again and restarts the timer.
	    return START_STICKY;
	  }
	
	private class iniciaBusquedaPendiente extends TimerTask {
		/**
		 * Runs on the Timer's thread, so it only posts a message; the database work happens in
		 * buscaPendiente's handleMessage.
		 */
		public void run() {
			if(checkConn()){
				buscaPendiente.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * True only when an active network exists and reports itself connected; with no network at all
	 * the info is null and the result is false.
	 */
	public boolean checkConn(){
		
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } 
		
        return false;
	}
	
	  /**
	   * Built with no Looper argument while the service is constructed, so it binds to the main
	   * thread and buscarPendiente runs there.
	   */
	  private final Handler buscaPendiente = new Handler() {
		  
	        @Override
	        public void handleMessage(Message msg) {
	        	
	    		Date date = new Date();
	    	    
	    		SimpleDateFormat ft = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
	    	    
	    		String fechaHora = ft.format(date);
	    		
	            Log.i("CeSeM","Buscando Pendientes "+fechaHora);
	        	buscarPendiente();

	        }
	    };
		
		public void buscarPendiente(){
			
			try{
							
				SQLiteDatabase db = sqlDB.getReadableDatabase();
					      
				String[] columnas = {"ID","dato","foto", "estado"};
				// The LIKE pattern has no wildcards, so this matches estado equal to pendiente;
				// rows set to error are left out.
				Cursor c = db.query("envios", columnas,"estado like 'pendiente'",null,null,null,null);
				
				if (c.getCount()>0){
					
					Log.i("CeSeM","Pendientes por enviar: "+c.getCount());
					
					// Only this first row is handled per tick, so three pending rows need three
					// ticks, about 15 minutes, to go out.
					c.moveToFirst();
					
					conexion envioTCP = new conexion();
					
				    int _id = c.getInt(0);
				    String _info = c.getString(1);				    
				    String _foto = c.getString(2);
				      					
				    // Recorded before sending so that analizaRespuesta, which runs later, knows
				    // which row to delete on success.
				    _idDatoEnviado = _id;
				    
					Log.i("CeSeM","ID Pendiente por Enviar: "+_id);
					Log.i("CeSeM","Info Pendiente por Enviar: "+_info);
					Log.i("CeSeM","Foto Pendiente por Enviar: "+_foto);
															            						
					// A null foto column means a text-only record; any other value is taken as a
					// path to an image file.
					if(_foto == null){
						envioTCP.conexionTCP(_info);
					}
					else{
						try{
							Bitmap bitmap1 = BitmapFactory.decodeFile(_foto);
							final ByteArrayOutputStream stream = new ByteArrayOutputStream();
							
							// Width over height; a 2048x1536 photo gives 1.333, so the scaled size
							// is 512 by (int)(512/1.333) = 384, keeping the aspect ratio.
							double relacion = (double)bitmap1.getWidth()/bitmap1.getHeight();		
							
							int IMG_Width = 512;
							int IMG_HEIGHT = (int) (IMG_Width/relacion);
							
							Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, IMG_Width, IMG_HEIGHT, false);
							
							// Re-encodes the scaled bitmap as JPEG at quality 70 into memory,
							// whatever the format of the file on disk.
							bitmap2.compress(Bitmap.CompressFormat.JPEG, 70, stream);
																			
							byte[] bitmapdata = stream.toByteArray();
														
							envioTCP.conexionTCP(_info, bitmapdata);
						}
						catch(Exception e){
							// The photo is gone or unreadable, so the row can never be sent: it
							// leaves the queue, kept, and the rows behind it go out.
							Log.e("CeSeM","Foto pendiente no disponible: "+_foto, e);
							ContentValues values = new ContentValues();
							values.put("estado", "error");
							// Changing estado takes the row out of the pendiente query, so the
							// next tick moves on to the next row.
							db.update("envios", values, "ID = ?", new String[] { String.valueOf(_id) });
						}
						
					}
				}
				else{
					Log.i("CeSeM","No hay pendintes de envío");
				}
				  
			    // Runs before the send thread finishes; that thread uses only the values copied
			    // out of the cursor.
			    c.close();
			    db.close();
			}
			catch(Exception e){
				Log.i("CeSeM",e.getMessage());
			}
			
			// Logs the last ID picked, which keeps its value from an earlier tick when no row was
			// found.
			Log.i("CeSeM","ID para eliminar: "+_idDatoEnviado);
		}
		
		Handler analizaRespuesta = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
		
		        // readLine() returns null when the server closes without replying
		        if((recibeDelServer != null)&&(recibeDelServer.toUpperCase().contains("05|OK||"))&&(_idDatoEnviado != 0)){
		        	// Reached only for a reply containing 05|OK|| in any letter case and a known
		        	// ID; an error or null reply leaves the row pending for the next tick.
		        	SQLiteDatabase db = sqlDB.getWritableDatabase();
		        			        	
		        	Log.i("CeSeM","Eliminando: ID in ("+_idDatoEnviado+")");
					
					db.delete("envios", "ID in ("+_idDatoEnviado+")", null);

					db.close();
		        }
	        }
		};
	
		/**
		 * Holds no state; each conexionTCP call opens one socket on a new thread, sends one record
		 * and waits for one reply line.
		 */
		public class conexion{
		
			public conexion(){
			
			}
			
			public void conexionTCP(final String trama) {
				new Thread() {      	          
		          public void run() {
		              try (Socket socket = new Socket()) {
		            	  SocketAddress ska = new InetSocketAddress(CeSeM_init.host, CeSeM_init.puerto);
		          		  // Connecting gives up after 10 seconds, and the catch then sets
		          		  // recibeDelServer to error.
		          		  socket.connect(ska, 10000);
		            	  
		                  final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		                  final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		                  // The record goes out as one line ended by a newline, and the code reads
		                  // back a single line as the reply.
		                  out.write(trama + '\n');
		                  out.flush();
		                  Log.d("TcpClient", "sent: " + trama);
		                  
		                  // A read waiting more than 10 seconds throws, which lands in the catch
		                  // and leaves the row pending.
		                  socket.setSoTimeout(10000);
		                  String response = in.readLine();

		                  recibeDelServer = response;
		                  Log.i("TcpClient", "received: " + response);
		                  
		                  // The reply is stored before the message is posted, so the handler reads
		                  // this value.
		                  analizaRespuesta.sendEmptyMessage(0);
		                  	                  		                  
		                  socket.close();			            	                
		              } catch (Exception e) {
		            	  
		            	  // Any failure, from connect to read, is reported as "error", which never
		            	  // matches the OK code.
		            	  recibeDelServer = "error";
		            	  
		            	  analizaRespuesta.sendEmptyMessage(0);
			            	
		            	  Log.e("TcpClient", "Error de envío", e);
		                  
		              } 
		          };
		          
		        }.start();			
			}

			/**
			 * Same exchange as the text-only version, but the image bytes follow the text line on
			 * the same socket, with 15 seconds to connect and 20 to read.
			 */
			public void conexionTCP(final String trama, final byte[] datos) {
				new Thread() {      	          
		          public void run() {
		              try (Socket socket = new Socket()) {
		            	  SocketAddress ska = new InetSocketAddress(CeSeM_init.host, CeSeM_init.puerto);
		          		  socket.connect(ska, 15000);
		            	  
		                  final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		                  final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		                  out.write(trama + '\n');
		                  out.flush();
		                  Log.d("TcpClient", "sent: " + trama);
		                                    
		                  // Writes straight to the socket stream after the buffered writer was
		                  // flushed, so the text line goes out before the bytes; this code sends
		                  // no length field.
		                  DataOutputStream outToServer = new DataOutputStream(socket.getOutputStream());  
						  outToServer.write(datos, 0, datos.length);
						 
						  socket.setSoTimeout(20000);
		                  String response = in.readLine();
		                  
		                  recibeDelServer = response;		             
		                  Log.i("TcpClient", "received: " + response);
		                  
		                  analizaRespuesta.sendEmptyMessage(0);
		                  	                  		                  
		                  socket.close();			            	                
		              } catch (Exception e) {
		            	  
		            	  recibeDelServer = "error";
		            	  
		            	  analizaRespuesta.sendEmptyMessage(0);
			            	
		            	  Log.e("TcpClient", "Error de envío", e);
		                  
		              } 
		          };
		          
		        }.start();			
			}

		}	
		
		@Override
		public void onDestroy() {
			Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();
			// Stops the timer so no further ticks run; send threads already started finish on
			// their own.
			temporizador.cancel();
		    super.onDestroy();
		}
	}
