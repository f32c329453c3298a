/*
 * Sends a supervision report made of four yes/no answers and a free-text note to a server over
 * TCP, then uploads any pending photos over FTP. Tapping send shows a spinner and posts to
 * envioDato, which validates the answers, builds CeSeM_init.documental and opens the socket on a
 * background thread. The server's one-line reply is stored in recibeDelServer and passed to
 * analizar. On failure, analizar counts the attempt in cont; on success, it starts one upload
 * thread per photo and asks whether to start another report. Both failure paths share cont, and
 * enough consecutive failures send the user back to login.
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class CeSeM_Documental extends Activity
{
	/**
	 * Four pairs of buttons, read by validar1 to validar4: in each pair the first button records 1
	 * and the second records 0.
	 */
	RadioButton rb1,rb2,rb3,rb4,rb5,rb6,rb7,rb8;
	EditText et1;
	/**
	 * These are boxed Booleans and stay null until a validar method sets them; envioDato always
	 * runs all four validar methods before unboxing them in its && test.
	 */
	Boolean hab1,hab2,hab3,hab4;
	int rg1,rg2,rg3,rg4;
	/**
	 * recibeDelServer is written by the TCP thread before it posts to analizar, which reads it on
	 * the main thread; the value "error" marks a caught exception.
	 */
	String recibeDelServer,ruta,archivo;
	private ProgressDialog progDailog;
    /**
     * cont counts consecutive failed attempts starting at 1, and both envioDato and analizar reset
     * it to 1 after success or after returning to login.
     */
    int lim,cont;
    AlertDialog.Builder builder;
    AlertDialog alert;
    
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.cesem_documental);
        
        cont=1;

        rb1=(RadioButton)findViewById(R.id.radio34);
        rb1.setFocusable(true);
        rb1.setFocusableInTouchMode(true);
        rb1.requestFocus();
        rb2=(RadioButton)findViewById(R.id.radio35);
        rb3=(RadioButton)findViewById(R.id.radio36);
        rb4=(RadioButton)findViewById(R.id.radio37);
        rb5=(RadioButton)findViewById(R.id.radio38);
        rb6=(RadioButton)findViewById(R.id.radio39);
        rb7=(RadioButton)findViewById(R.id.radio0);
        rb8=(RadioButton)findViewById(R.id.radio1);
        et1=(EditText)findViewById(R.id.editText1);
        
        progDailog=new ProgressDialog(this);
		progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDailog.setMessage("Enviando informe, espere por favor...");
		// Because the spinner can't be cancelled, it stays up until analizar or one of envioDato's
		// failure branches dismisses it.
		progDailog.setCancelable(false);
		
		//Mensaje luego de generar el envío de datos.
		builder=new AlertDialog.Builder(this);
	    builder.setTitle("Supervisión");
	    builder.setMessage("Desea generar un nuevo reporte en el punto?")
	           .setCancelable(false)
	           .setPositiveButton("SI",new DialogInterface.OnClickListener()
	           {
	               public void onClick(DialogInterface dialog,int id)
	               {
	            	   nuevoReporte();
	               }
	           })
	           .setNegativeButton("NO",new DialogInterface.OnClickListener()
	           {
	               public void onClick(DialogInterface dialog,int id)
	               {
	            	    inicio();
	               }
	           });
	    // The dialog is built once and shown only after a successful send; both of its buttons
	    // finish this activity.
	    alert=builder.create();
    }
    
    /**
     * The back key is ignored, so the screen is left only through the dialog or through the
     * failure routing to login.
     */
    public void onBackPressed()
    {
    	
    }
    
    public void enviar(View view) 
    {
		try 
		{
			progDailog.show();
			// The thread does nothing except post a message; the work runs in envioDato on the
			// main thread, where the views can be read.
			new Thread()
			{
				public void run() 
				{
					envioDato.sendEmptyMessage(0);
				}
				}.start();
		} 
		catch (Exception e1)
		{
			Toast.makeText(getApplicationContext(),"Intente nuevamente.",Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * This handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views and show toasts.
     */
    private final Handler envioDato=new Handler()
	{
		public void handleMessage(Message msg) 
		{
			validar1();
			validar2();
			validar3();
			validar4();
			// None of the four calls is skipped, so every hab value is set before this test
			// unboxes them.
			if(hab1&&hab2&&hab3&&hab4)
			{
				// The report is rebuilt on every attempt, so edits made between retries are sent.
				generarData();
				if(checkConn())
		        {
					// conexionTCP returns at once; the spinner stays up until analizar handles the
					// reply.
					conexion conn=new conexion();
					conn.conexionTCP(CeSeM_init.documental);
		        }
				else
				{
					progDailog.dismiss();
					// The check comes before the increment: starting from 1, the first three
					// offline taps raise cont to 2, 3 and 4, and the fourth tap goes to login.
					if(cont>3)
					{			
						Toast.makeText(getApplicationContext(),"No se logró enviar dato.",Toast.LENGTH_SHORT).show();
						Toast.makeText(getApplicationContext(),"Verifique su conexión de datos.",Toast.LENGTH_SHORT).show();
						cont=1;
						inicio();			
					}
					else
					{
						Toast.makeText(getApplicationContext(),"Verifique su conexión de datos.",Toast.LENGTH_SHORT).show();
						cont++;
					}
				}
			}
			 else
		     {
				 progDailog.dismiss();
		         Toast.makeText(getApplicationContext(),"Debe completar el formulario.",Toast.LENGTH_SHORT).show();
		     }    
		}
	};    
    
    public class conexion
	{
		/**
		 * The frame is sent as a single newline-terminated line, and exactly one reply line is
		 * read back.
		 */
		public void conexionTCP(final String trama)
		{
			//Conexión TCP con el servidor
			Thread clientHilo=new Thread()
		    {
				public void run() 
				{
					// Try-with-resources closes the socket even when connecting, writing or
					// reading throws.
					try(Socket socket=new Socket())
					{
						SocketAddress ska=new InetSocketAddress(CeSeM_init.host,CeSeM_init.puerto);
						// The connect attempt gives up after 15 seconds and throws into the catch.
						socket.connect(ska,15000);
						
						BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
						BufferedWriter out=new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
						
						out.write(trama+'\n');
						out.flush();
						Log.d("TcpClient","sent: "+trama);
						
						// The read timeout is set after writing, so readLine waits at most 15
						// seconds for the reply before throwing.
						socket.setSoTimeout(15000);
						
						// readLine returns null if the server closes without sending a line;
						// analizar treats null as a failure.
						recibeDelServer=in.readLine();
						
						Log.i("TcpClient","received: "+recibeDelServer);
						
						// recibeDelServer is assigned before this post, so the handler always sees
						// the reply from this attempt.
						analizar.sendEmptyMessage(0);
						
						socket.close();
					}				
					catch(Exception e)
					{
						// Every exception, including a refused connect or a read timeout, takes
						// the same failure path as a bad reply.
						recibeDelServer="error";
						
						analizar.sendEmptyMessage(0);
						
				        Log.e("TcpClient","Error de envío",e);
					}
					
                 }
			};
			clientHilo.start();
	    }
	}
    
  //Se procede a evaluar la respuesta obtenida por parte del Server
    Handler analizar=new Handler()
	{
	public void handleMessage(Message msg) 
		{
			progDailog.dismiss();
			// A reply counts as success only if it is non-null, is not "error" and has at least
			// four characters, so "OK" counts as a failure.
			if(recibeDelServer==null||recibeDelServer.equalsIgnoreCase("error")||recibeDelServer.length()<4)
			{
				Toast.makeText(getApplicationContext(),"Tiempo de espera agotado.",Toast.LENGTH_LONG).show();
				Toast.makeText(getApplicationContext(),"Pruebe nuevamente.",Toast.LENGTH_LONG).show();
					
				// The increment comes before the check: from 1, failures raise cont to 2, 3 and
				// then 4, so the third consecutive failed reply goes to login.
				cont++;
					
				if(cont>3)
				{
					Toast.makeText(getApplicationContext(),"No fue posible enviar dato.",Toast.LENGTH_LONG).show();
				    cont=1;
				    inicio();
				}
			}
		    else
		    {
		    	// The counter is reset so that later failures are counted from the start again.
		    	cont=1;
		    	Toast.makeText(getApplicationContext(),"Dato enviado",Toast.LENGTH_LONG).show();
		    	// A photo is uploaded when its path or name differs from "NO". Each upload runs on
		    	// its own thread with its own FTPClient, in parallel with the others. Exceptions
		    	// are only printed, so a failed upload leaves the report counted as sent.
		    	if(!CeSeM_init.rutaFotoGuarda.equals("NO") || !CeSeM_init.nombreFotoGuarda.equals("NO"))
		    	{
		    		Thread ftp1=new Thread()
		    		{
		        	    public void run()
		        	    {
		        	    	try
		                	{
		        	    		ftp1();	
		                	}			
		                	catch (SocketException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (UnknownHostException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (IOException e) 
		                	{
		                		e.printStackTrace();
		                	}
		        	    }
		    		};
		    		ftp1.start();
		    	}
		    	if(!CeSeM_init.rutaFotoArmamento.equals("NO") || !CeSeM_init.nombreFotoArmamento.equals("NO"))
		    	{
		    		Thread ftp2=new Thread()
		    		{
		        	    public void run()
		        	    {
		        	    	try
		                	{
		        	    		ftp2();	
		                	}			
		                	catch (SocketException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (UnknownHostException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (IOException e) 
		                	{
		                		e.printStackTrace();
		                	}
		        	    }
		    		};
		    		ftp2.start();
		    	}
		    	if(!CeSeM_init.rutaFotoComunicaciones.equals("NO") || !CeSeM_init.nombreFotoComunicaciones.equals("NO"))
		    	{
		    		Thread ftp3=new Thread()
		    		{
		        	    public void run()
		        	    {
		        	    	try
		                	{
		        	    		ftp3();	
		                	}			
		                	catch (SocketException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (UnknownHostException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (IOException e) 
		                	{
		                		e.printStackTrace();
		                	}
		        	    }
		    		};
		    		ftp3.start();
		    	}
		    	if(!CeSeM_init.rutaFotoCondiciones.equals("NO") || !CeSeM_init.nombreFotoCondiciones.equals("NO"))
		    	{
		    		Thread ftp4=new Thread()
		    		{
		        	    public void run()
		        	    {
		        	    	try
		                	{
		        	    		ftp4();	
		                	}			
		                	catch (SocketException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (UnknownHostException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (IOException e) 
		                	{
		                		e.printStackTrace();
		                	}
		        	    }
		    		};
		    		ftp4.start();
		    	}
		    	if(!CeSeM_init.rutaFotoActos.equals("NO") || !CeSeM_init.nombreFotoActos.equals("NO"))
		    	{
		    		Thread ftp5=new Thread()
		    		{
		        	    public void run()
		        	    {
		        	    	try
		                	{
		        	    		ftp5();	
		                	}			
		                	catch (SocketException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (UnknownHostException e)
		                	{
		                		e.printStackTrace();
		                	}
		                	catch (IOException e) 
		                	{
		                		e.printStackTrace();
		                	}
		        	    }
		    		};
		    		ftp5.start();
		    	}
		    	// The dialog appears without waiting for the uploads; either choice finishes the
		    	// activity while the upload threads keep running.
		    	alert.show();
		    }
		}
	};
    
    //Se verifica la conexión
	public boolean checkConn()
	{
		ConnectivityManager connMgr=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo=connMgr.getActiveNetworkInfo();
	    
	    if(networkInfo!=null&&networkInfo.isConnected())
	    {
	        return true;
	    }
	    return false;  
	}
    
    public void generarData()
    {
    	// Photo fragments are joined in a fixed order: guarda, armamento, comunicaciones, riesgos.
    	String tramaFoto=CeSeM_init.tramaFotoGuarda+CeSeM_init.tramaFotoArmamento+
    			CeSeM_init.tramaFotoComunicaciones+CeSeM_init.tramaFotoRiesgos;
    	// For example, a prefix P, answers 1, 0, 1, 1 and the note "ok" give P + "1|0|1|1|ok" +
    	// photo fragments + "||".
    	CeSeM_init.documental=CeSeM_init.riesgos+rg1+"|"+rg2+"|"+rg3+"|"+rg4+"|"+et1.getText().toString()+
    			tramaFoto+"||";
    	Log.i("CeSeM",CeSeM_init.documental);
    }
    
	/**
	 * If neither button is checked, hab1 becomes false and rg1 keeps its previous value; the send
	 * is then aborted, so that value is not used.
	 */
	public void validar1()
	{
		if(rb1.isChecked())
		{
			rg1=1;
			hab1=true;
		}
		else if(rb2.isChecked())
		{
			rg1=0;
			hab1=true;
		}
		else
		{
			hab1=false;
		}
	}  
	
	public void validar2()
	{
		if(rb3.isChecked())
		{
			rg2=1;
			hab2=true;
		}
		else if(rb4.isChecked())
		{
			rg2=0;
			hab2=true;
		}
		else
		{
			hab2=false;
		}
	}
	
	public void validar3()
	{
		if(rb5.isChecked())
		{
			rg3=1;
			hab3=true;
		}
		else if(rb6.isChecked())
		{
			rg3=0;
			hab3=true;
		}
		else
		{
			hab3=false;
		}
	}
	
	public void validar4()
	{
		if(rb7.isChecked())
		{
			rg4=1;
			hab4=true;
		}
		else if(rb8.isChecked())
		{
			rg4=0;
			hab4=true;
		}
		else
		{
			hab4=false;
		}
	}
	
	/**
	 * Increments CeSeM_init.hora before opening CeSeM_General, and finish removes this screen from
	 * the back stack.
	 */
	private void nuevoReporte() 
	{
		Intent i=new Intent(this,CeSeM_General.class);
	    CeSeM_init.hora=CeSeM_init.hora+1;
	    startActivity(i);
	    finish();
	}
	
	/**
	 * Returns to CeSeM_Login and finishes this screen, so it cannot be reached again with back.
	 */
	private void inicio()
	{
		Intent i=new Intent(this,CeSeM_Login.class);
		startActivity(i);
		finish();
	}
    
	/**
	 * Uploads the guarda photo. The connection blocks, so this method is called only from a worker
	 * thread started by analizar.
	 */
	public void ftp1() throws SocketException, UnknownHostException, IOException
	{
		FTPClient ftpclient=new FTPClient();

    	ftpclient.connect(InetAddress.getByName(CeSeM_init.host));
    	ftpclient.login("android","FTP_PASSWORD");
    	// In passive mode the client opens the data connection, so nothing has to connect inbound
    	// to the device.
    	ftpclient.enterLocalPassiveMode();
    	// Binary mode sends the image bytes unchanged instead of translating them as text.
    	ftpclient.setFileType(FTP.BINARY_FILE_TYPE);

    	File file=new File(CeSeM_init.rutaFotoGuarda);
    	FileInputStream fis=new FileInputStream(file);
    	boolean guardada=ftpclient.storeFile(CeSeM_init.nombreFotoGuarda,fis);
        // The input stream is closed before logging out, so the local file is no longer held open
        // when it is deleted.
        fis.close();
    	
    	ftpclient.logout();
    	ftpclient.disconnect();
    	
    	// A refused login or store keeps the photo on the device.
    	if(guardada) file.delete();
	}
	
	/**
	 * Uploads the armamento photo using the same steps and delete-on-success rule as ftp1.
	 */
	public void ftp2() throws SocketException, UnknownHostException, IOException
	{
		FTPClient ftpclient=new FTPClient();

    	ftpclient.connect(InetAddress.getByName(CeSeM_init.host));
    	ftpclient.login("android","FTP_PASSWORD");
    	ftpclient.enterLocalPassiveMode();
    	ftpclient.setFileType(FTP.BINARY_FILE_TYPE);

    	File file=new File(CeSeM_init.rutaFotoArmamento);
    	FileInputStream fis=new FileInputStream(file);
    	boolean guardada=ftpclient.storeFile(CeSeM_init.nombreFotoArmamento,fis);
        fis.close();
        
    	ftpclient.logout();
    	ftpclient.disconnect();
    	
    	if(guardada) file.delete();
	}
	
	/**
	 * Uploads the comunicaciones photo using the same steps as ftp1.
	 */
	public void ftp3() throws SocketException, UnknownHostException, IOException
	{
		FTPClient ftpclient=new FTPClient();

    	ftpclient.connect(InetAddress.getByName(CeSeM_init.host));
    	ftpclient.login("android","FTP_PASSWORD");
    	ftpclient.enterLocalPassiveMode();
    	ftpclient.setFileType(FTP.BINARY_FILE_TYPE);

    	File file=new File(CeSeM_init.rutaFotoComunicaciones);
    	FileInputStream fis=new FileInputStream(file);
    	boolean guardada=ftpclient.storeFile(CeSeM_init.nombreFotoComunicaciones,fis);
        fis.close();
        
    	ftpclient.logout();
    	ftpclient.disconnect();
    	
    	if(guardada) file.delete();
	}
	
	/**
	 * Uploads the photo at rutaFotoCondiciones under nombreFotoCondiciones using the same steps as
	 * ftp1.
	 */
	public void ftp4() throws SocketException, UnknownHostException, IOException
	{
		FTPClient ftpclient=new FTPClient();

    	ftpclient.connect(InetAddress.getByName(CeSeM_init.host));
    	ftpclient.login("android","FTP_PASSWORD");
    	ftpclient.enterLocalPassiveMode();
    	ftpclient.setFileType(FTP.BINARY_FILE_TYPE);

    	File file=new File(CeSeM_init.rutaFotoCondiciones);
    	FileInputStream fis=new FileInputStream(file);
    	boolean guardada=ftpclient.storeFile(CeSeM_init.nombreFotoCondiciones,fis);
        fis.close();
        
    	ftpclient.logout();
    	ftpclient.disconnect();
    	
    	if(guardada) file.delete();
	}
	
	/**
	 * Uploads the actos photo using the same steps as ftp1.
	 */
	public void ftp5() throws SocketException, UnknownHostException, IOException
	{
		FTPClient ftpclient=new FTPClient();

    	ftpclient.connect(InetAddress.getByName(CeSeM_init.host));
    	ftpclient.login("android","FTP_PASSWORD");
    	ftpclient.enterLocalPassiveMode();
    	ftpclient.setFileType(FTP.BINARY_FILE_TYPE);

    	File file=new File(CeSeM_init.rutaFotoActos);
    	FileInputStream fis=new FileInputStream(file);
    	boolean guardada=ftpclient.storeFile(CeSeM_init.nombreFotoActos,fis);
        fis.close();
        
    	ftpclient.logout();
    	ftpclient.disconnect();
    	
    	if(guardada) file.delete();
	}
    
}
