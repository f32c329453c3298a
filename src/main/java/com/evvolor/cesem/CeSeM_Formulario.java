/*
 * Builds a data-entry screen from a delimited form definition and sends the answers, location and
 * an optional photo as one pipe-separated line over TCP. contarFrm either builds the single form
 * with crearFrm or lists several forms in the options menu. crearFrm gives views consecutive ids
 * from 1 and records each view's kind in AZid. Enviar leads through finalizaGPS to the enviarData
 * handler, whose leerStrt overloads read the views back by id and call envioData. A worker thread
 * sends, and analizar reports on the main thread. Repeated failures store the line as pending in
 * SQLite, and PK fields prefill later fields from downloaded CSV rows.
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * The whole flow lives in one activity, and the inner listener and connection classes reach its
 * fields directly, so campo, AZid, fotoNombre and cont are shared by the building, reading and
 * sending steps.
 */
public class CeSeM_Formulario extends Activity {
	/**
	 * Each query and insert method opens and closes its own database; the synchronized methods
	 * below serialize most of that use between the UI thread and the download thread.
	 */
	CeSeM_SQLite sqlDB;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult routes any other code to
	 * the barcode scanner parser.
	 */
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Static so that the static getOutputMediaFile can set it; onActivityResult reads it back to
     * learn where the camera wrote the photo, and onSaveInstanceState carries its path across
     * recreation.
     */
    static File mediaFile;
    static File mediaStorageDir;
    /**
     * Base name for the photo file; onCreate replaces it with a fourteen-digit day-first
     * timestamp, so each opening of the screen gets its own file name.
     */
    static String fileName = "form";
    /**
     * item and frm are parallel per-form arrays filled by contarFrm: item[i] holds the full
     * definition and frm[i] its title. AZid maps a view id minus one to the kind of view created
     * with that id: tv, et, rg, rbs, rbn, rbk or sp.
     */
    String[] item,frm,AZid;
    /**
     * fotoNombre holds the photo path, or the sentinel NO when there is none; enviarData and
     * analizar both test it. codForm and frmTitulo come from the chosen definition and feed the
     * sent line and the BCK check.
     */
    String frmTitulo,recibeDelServer, imageFilePath, codForm, cedula, IMEI, fotoNombre, nombre, provider, arch;
    LinearLayout ly;
    Button btn,btnb,btnQR;
    /**
     * idET, idQR and idTPF are the view ids of the PK, QR and TPF fields, with 0 meaning the form
     * has none, because generated ids start at 1. cont counts send attempts from 1, and delim
     * holds the last '#' position found.
     */
    int habilitado=0,cont,delim,idET=0,idQR=0,idTPF=0;
    AlertDialog alert;
    TextView tv,tv1,tv2;
    EditText et;
    RadioGroup rg;
    RadioButton rb1,rb2,rb3;
    Spinner sp;
    ProgressDialog progConectar, progCargando;
    
    /**
     * Holds the id the next created view will get; after crearFrm, campo minus one is the number
     * of views and the bound of the leerStrt loops.
     */
    Integer campo;	//Id de campos crecientes de acuerdo a la cantidad real de campos
    
    //Variables GPS
	double latitud,longitud;
	/**
	 * Set from Location.getTime, so it is milliseconds since the epoch, and it is sent in the line
	 * unchanged.
	 */
	long fechaHora;
	float velocidad,sentido,precision;
	LocationManager locManager;
	LocationListener locListener;
	Location lastKnownLocation,bestLoc;
	/**
	 * One Timer per activity, used to schedule finalizaNET ten seconds after the network fallback
	 * starts.
	 */
	Timer t;
	/**
	 * Returned by onPrepareOptionsMenu; cleared once a form is built so that the menu cannot build
	 * a second form over it.
	 */
	boolean menuEnable;
	
	//Listeners de los botones del formulario
	View.OnClickListener foto = new clickFoto();
	View.OnClickListener lecturaQR = new _lecturaQR();
	View.OnClickListener enviar = new clickEnvio();
	
	//Prepara la foto (si existe) y arma la trama para envio
	private final Handler enviarData = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	if(!fotoNombre.equalsIgnoreCase("NO")){
	    		Bitmap bitmap1 = BitmapFactory.decodeFile(fotoNombre);
	    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    		// Scales to 512 pixels wide and keeps the aspect ratio: a 3264 by 2448 photo gives
	    		// relacion 1.333 and a height of 384. The JPEG at quality 70 is what gets sent,
	    		// and its byte count goes into the line.
	    		double relacion = (double)bitmap1.getWidth()/bitmap1.getHeight();
	    		int IMG_Width = 512;
	    		int IMG_HEIGHT = (int) (IMG_Width/relacion);
	    		Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, IMG_Width, IMG_HEIGHT, false);
	    		bitmap2.compress(Bitmap.CompressFormat.JPEG, 70, stream);
	    		byte[] bitmapdata = stream.toByteArray();
	    		int tamano = bitmapdata.length;
	    		leerStrt(tamano, bitmapdata);
	    		Log.i("CeSeM_Formulario", "FOTO TAM: "+tamano);
	    	}else{
	    		// No photo, so the line ends without a size and only text is sent.
	    		leerStrt();
	    	}
	    }
	};
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cesem_formulario);
        // The camera may outlive this process; the photo's path comes back with the saved state.
        if (savedInstanceState != null && savedInstanceState.getString("mediaFile") != null)
        	mediaFile = new File(savedInstanceState.getString("mediaFile"));
        
        // Ids start at 1 because 0 means "no such field" for idET, idQR and idTPF.
        campo=1;
        // NO is the no-photo sentinel until onActivityResult records a capture.
        fotoNombre="NO";
        sqlDB = new CeSeM_SQLite(getBaseContext());
        t = new Timer();
        
        //obtiene la fecha para nombre la foto
        Date fhfoto = new Date();
        SimpleDateFormat ft = new SimpleDateFormat("ddMMyyyyHHmmss");
        fileName=ft.format(fhfoto);
        
        Bundle bundle = getIntent().getExtras();
        nombre=bundle.getString("usuario"); //Obtiene informacion del activity anterior
        cedula=bundle.getString("cedula"); //Obtiene informacion del activity anterior
        // usuario is shown on screen, cedula goes into every sent line, and formulario is the
        // definition parsed by contarFrm.
        String formulario=bundle.getString("formulario"); //Obtiene importacion del activity anterior de los formularios existentes
        
        //Preparando wiget para espera de Envio
        progConectar=new ProgressDialog(this);
		progConectar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	   	progConectar.setMessage("Enviando...");
	   	// Not cancelable, so the spinner stays until analizar, a leerStrt rejection or the offline
	   	// path of envioData dismisses it.
	   	progConectar.setCancelable(false);
	   	 
	   	ly = (LinearLayout) findViewById(R.id.linearLayout1);
		tv1 = (TextView) findViewById(R.id.textView1);
		tv2 = (TextView) findViewById(R.id.textView2);
		tv1.setText(nombre); //Despliega usuario en TextView del activity
		
		//Obtiene el IMEI del telefono
		TelephonyManager telephonyManager =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Sent as the first field of every line.
		IMEI=telephonyManager.getDeviceId();
		
		// Shared by envioData and analizar, so offline tries and server failures count toward the
		// same limit.
		cont=1; //Numero de pruebas
		
		//Instaciando el objeto locationManager con el servicio de localizacion
        locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
          
           //implementacion del listener
        locListener = new MyLocationListener();
        
        //instanciando GPS 
        if(!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
     	   // GPS is preferred when it is enabled; otherwise location comes from the network
     	   // provider from the start.
     	   provider=LocationManager.NETWORK_PROVIDER;
        }
        else{
     	   provider=LocationManager.GPS_PROVIDER;
        }
        
        // Listening starts now so that a fix can arrive while the form is being filled in.
        iniciaGPS(); //inicia GPS
        
        menuEnable=true;
        // Must run after the views above are found, because crearFrm adds views to ly and writes
        // tv2.
        contarFrm(formulario); //llamada para crear menu de opciones
        
    }
    /**
     * Zeroes latitude and longitude first so that finalizaGPS can tell whether any fix arrived. A
     * minimum time and distance of 0 ask for every update, and the listener is called on the
     * looper of the calling thread, the main thread when called from onCreate.
     */
    public void iniciaGPS(){
    	latitud=0; //reseteando la variable de latitud
        longitud=0; //reseteando la variable de longitud
        Log.i("CeSeM","Inicia GPS: "+latitud+" - "+longitud);
        //*** objeto locManager con el provider(GPS) y 0 metros de distancia de actualizacion de coordenadas
   	   	locManager.requestLocationUpdates(provider,0, 0, locListener);
    }
    
    /**
     * Called from the Enviar click. If a fix has arrived, sending starts at once through
     * enviarData. Otherwise the method listens on the network provider for ten seconds and lets
     * finalizaNET send whatever it has, which may still be 0,0.
     */
    public void finalizaGPS(){
        //*** METODO PARA FINALIZAR ESCUCHA DE SP GPS POSICONAMIENTO VIA GPS MUY CONSUMIDOR DE CARGA
   	   	locManager.removeUpdates(locListener);
   	   	Log.i("CeSeM","Finaliza GPS: "+latitud+" - "+longitud);
   	   	try {
 		   Thread.sleep(200);
 	   	} catch (InterruptedException e) {}
        // 0 in both values means no update arrived since iniciaGPS.
        if (latitud!=0 && longitud!=0) {
        	enviarData.sendEmptyMessage(0);
        }
        else {
        	Log.i("CeSeM","Inicia NET: "+latitud+" - "+longitud);
        	locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
            t.schedule(new finalizaNET(), 10000);
        }
    }
    
    /**
     * Runs on the Timer thread, so it only stops updates and posts to enviarData, which reads the
     * views on the main thread.
     */
    public class finalizaNET extends TimerTask {
    public void run() {
        //*** METODO PARA FINALIZAR ESCUCHA DEL SP NETWORK POSICONAMIENTO VIA NETWORK, CARGA MEDIA
       	   locManager.removeUpdates(locListener);
       	   Log.i("CeSeM","Finaliza NET: "+latitud+" - "+longitud);
           enviarData.sendEmptyMessage(0);
   		}
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Set only once a capture has started; onCreate reads this key back.
    	if (mediaFile != null)
    		outState.putString("mediaFile", mediaFile.getPath());
    }
    /**
     * Empty, so the back key never leaves the form; the screen is left only through login.
     */
    @Override
    public void onBackPressed(){
    	
    }
    
    /**
     * Starts the camera; any exception while preparing the capture is shown as a toast instead of
     * ending the activity.
     */
    public class clickFoto implements OnClickListener{
    	public void onClick(View v){
    		try{
    			dispatchTakePictureIntent(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    		}
    		catch(Exception exp){
    			Toast.makeText(getApplicationContext(), exp.getMessage(),Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    /**
     * Launches the zxing scanner; its result comes back through onActivityResult into the field
     * whose id is idQR.
     */
    public class _lecturaQR implements OnClickListener{
    	@Override
		public void onClick(View v) {
    		try{
    			IntentIntegrator iit = new IntentIntegrator(CeSeM_Formulario.this);
    			iit.initiateScan();
    		}
    		catch (Exception exp){
    			Toast.makeText(getApplicationContext(), exp.getMessage(),Toast.LENGTH_SHORT).show();
    		}
		}
    }
    
    /**
     * Shows the sending spinner, stamps the TPF field with the send time and makes it read-only,
     * then hands over to finalizaGPS, which ends in enviarData and leerStrt. The stamp has to come
     * first because leerStrt reads that field's text.
     */
    public class clickEnvio implements OnClickListener{
    	@Override
    	public void onClick(View v){
    		progConectar.show();
    		if(idTPF > 0){
    			EditText etTpf = (EditText) findViewById(idTPF);
        		Date date = new Date();
        		SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        		String fechaHora = ft.format(date);
        		etTpf.setText(fechaHora);
        		etTpf.setKeyListener(null);
    		}
    		finalizaGPS();
    	}
    }
    
    /**
     * Only copies the latest fix into the activity fields. The provider callbacks are empty, so a
     * disabled provider leaves the last values in place, or 0,0 after iniciaGPS.
     */
    public class MyLocationListener implements LocationListener
    {
		@Override
		public void onLocationChanged(Location loc) {
			
			latitud = loc.getLatitude(); //captura la latitud
			longitud = loc.getLongitude(); //Captura la longitud
			fechaHora = loc.getTime(); //Captura fecha y hora
			velocidad = loc.getSpeed(); //Captura velocidad de desplazamiento
			sentido = loc.getBearing(); //Captura sentido de Desplazamiento
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
    }
    
    /**
     * Decides whether the definition holds one form or several: any '[' means several, each
     * '['-separated item shaped code#title@fields. For several forms, item keeps each definition
     * and frm its title for onCreateOptionsMenu; a single form is built at once and the menu is
     * switched off. Example: [A1#Visita@...[B2#Ruta@... gives two items with titles Visita and
     * Ruta.
     */
    public void contarFrm(String texto){
    
    	//*** Verificar si el formulario tiene opciones o no
  	   boolean analizar=false;
  	   for(int i=0;i<texto.length();i++){
  		   char cara=texto.charAt(i);
  		   if (cara=='['){
  		   	 	analizar=true;
  		   	 	break;
  		   	}
  	   }
  	  Log.d("Formulario","varios: "+analizar);
  	   //*** Desariando formulario segun las opciones
  	   if (analizar){
  		   //*** Obteniendo todos los formulario y separandolos
  		   StringTokenizer st=new StringTokenizer(texto,"[");
    	  	 // A leading '[' yields no empty token, so item[0] is the first form.
    	  	 item=new String[st.countTokens()];
    	  	 int i=0;
    	  	 while(st.hasMoreTokens()){
    	  	 	item[i]=st.nextToken();
    	  	 	i++;
    	  	 }
    	  	frm=new String[item.length];
    	  	
    	  	for(int az=0;az<item.length;az++){
    			StringTokenizer sto=new StringTokenizer(item[az],"@");
    			// temp is the part before the first '@', code#title; for A1#Visita the text after
    			// '#', Visita, becomes the menu label.
    			String temp=sto.nextToken();
    			for(int jab=0;jab<temp.length();jab++){
	    	  		   char cara=temp.charAt(jab);
	    	  		   if (cara=='#'){
	    	  			   	 delim=jab;
	    	  			   break;
	    	  		   }
	    	  	}
    			frm[az]=temp.substring(delim+1, temp.length());
    			Log.d("Formulario","Formulario: "+frm[az].toString());
  		   }
    	  	
    	  	 Log.d("Formulario","FRM Datos: "+item.length+" FRM Nombres: "+frm.length);
    	  	 Toast.makeText(getApplicationContext(), "Presione el boton MENU para empezar...", Toast.LENGTH_SHORT).show();
  	   }else{
  		   //opcion SINGULAR
  		   frm=new String[0];
    	  	 Log.d("Formulario","FRM Nombres: "+frm.length);
    	  	// The menu is switched off because the only form is built right away.
    	  	menuEnable=false;
    	  	crearFrm(texto);
	  }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids are 500 plus the index, matching the cases in onOptionsItemSelected; an empty
    	// frm gives an empty menu.
    	if( frm.length>0 ){
     	   int m=0;
     	   for(m=0;m<frm.length;m++){
				   menu.add(Menu.NONE,m+500,Menu.NONE,frm[m].toString());
		   }
     	   return true;
        }else{
       	  return true;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	// Returning false keeps the menu from showing, so once a form is built no other form can
    	// be picked.
    	return menuEnable;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem items){
    	boolean consumido=true;
    	switch(items.getItemId()){
			case 500:
				Toast.makeText(getApplicationContext(), frm[0].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[0].toString());
			break;
			case 501:
				Toast.makeText(getApplicationContext(), frm[1].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[1].toString());
			break;
			case 502:
				Toast.makeText(getApplicationContext(), frm[2].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[2].toString());
			break;
			case 503:
				Toast.makeText(getApplicationContext(), frm[3].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[3].toString());
			break;
			case 504:
				Toast.makeText(getApplicationContext(), frm[4].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[4].toString());
			break;
			case 505:
				Toast.makeText(getApplicationContext(), frm[5].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[5].toString());
			break;
			case 506:
				Toast.makeText(getApplicationContext(), frm[6].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[6].toString());
			break;
			case 507:
				Toast.makeText(getApplicationContext(), frm[7].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[7].toString());
			break;
			case 508:
				Toast.makeText(getApplicationContext(), frm[8].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[8].toString());
			break;
			case 509:
				Toast.makeText(getApplicationContext(), frm[9].toString(), Toast.LENGTH_LONG).show();
				crearFrm(item[9].toString());
			break;
    	    default:
    	    	consumido=super.onOptionsItemSelected(items);
    	}
    	return consumido;
    }
    
    /**
     * Parses code#title@fields and adds the views to ly. Fields are separated by backticks, and
     * each is label^T with T one digit: 1 is a text box, 2 a SI/NO/N/A radio group, and any other
     * digit a spinner whose options follow, separated by '~'. Every view, labels included, gets
     * the next campo id. Example: Nombre^1`Estado^2 gives label 1, EditText 2, label 3, group 4
     * and buttons 5 to 7, leaving campo at 8.
     */
    public void crearFrm(String strg){
    	boolean habQR = false; //Query si se instancia boton de lectura de QR
    	//*** Obteniendo el codigo del formulario
		   for(int pos=0;pos<strg.length();pos++){
			   char caracter=strg.charAt(pos);
			   if (caracter=='#'){
				   delim=pos;
				   break;
			   }
		   }
		   
		   // codForm is everything before the first '#'; it keys the sent line, the listaform
		   // lookup and the CSV download.
		   codForm=strg.substring(0, delim);
		   String strgb=strg.substring(delim+1, strg.length());
		   //*** Dividiendo la cadena en la parte de la informacion 
		   String[] datos=new String[2];
		   // The text after '#' must give at least two '@'-separated tokens, the title and then
		   // the field list, or nextToken throws.
		   StringTokenizer sto=new StringTokenizer(strgb,"@");
		   for (int m=0;m<2;m++){
			   datos[m]=sto.nextToken();
		   }
		   
		   frmTitulo=datos[0];
		   tv2.setText(frmTitulo);
		   String estructuraFrm=datos[1];
		   
        StringTokenizer st=new StringTokenizer(estructuraFrm,"`");
        String[] item=new String[st.countTokens()];
        
        int cantidad=st.countTokens();
        //Instanciando el array con el numero total de campos
        AZid=new String[cantidad*5]; //Para primero almacenaran el TIPO de id, y en los posteriores todos los id
        
        int i=0;
        while(st.hasMoreTokens()){
            item[i]=st.nextToken();
            i++;
        }        
       
        for(int k=0;k<cantidad;k++){
        	for(int pos=0;pos<item[k].length();pos++){
     		   char caracter=item[k].charAt(pos);
     		   if (caracter=='^'){
     			   	// The label is everything before '^'. The character right after '^' must be a
     			   	// digit, or parseInt throws.
     			   	String titulo=item[k].substring(0, pos);
     			    //titulo formulario
   				   	tv = new TextView(this);
     			    tv.setText(titulo+":");
     			   	tv.setTextColor(Color.BLACK);
     			 tv.setId(campo.intValue());
               AZid[campo-1]="tv";
               campo++;
     			   	ly.addView(tv);
     			   	//tipo de campo
     			   	int tipo=Integer.parseInt(item[k].substring(pos+1, pos+2));
     			   	
     			   	if (tipo==1){ //EditText
     			   		LinearLayout.LayoutParams ctparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
     		    		    et =new EditText(this);
     		    		    et.setText(null);
     		    		    // Text entries are capped at 400 characters.
     		    		    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)}); //tamano maximo
     		    		    et.setId(campo.intValue());
     		    		    AZid[campo-1]="et";
     		    		    campo++;
     		    		    
     		    		    // Labels are matched case-insensitively by substring, so one label can
     		    		    // trigger several of the branches below. TPO fields get the time the
     		    		    // form was built and become read-only.
     		    		    if(titulo.toUpperCase().contains("TPO")){
     		    		    	Date date = new Date();
     		    		    	SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
     		    		    	String fechaHora = ft.format(date);
     		    		    	et.setText(fechaHora);
         		    			et.setKeyListener(null);
         		    		}
     		    		    
     		    		    if(titulo.toUpperCase().contains("TPF")){
     		    		    	// Stamped later by clickEnvio with the send time; campo-1 is the
     		    		    	// id of this EditText because campo has already been advanced.
     		    		    	idTPF=campo-1;
     		    		    }
     		    		    
     		    		    // A PK field starts a download of the form's CSV on a background
     		    		    // thread unless listaform already marks codForm as downloaded. Later
     		    		    // the same field drives actualizaFormularioConDatosVinculados.
     		    		    if(titulo.toUpperCase().contains("PK")){
     		    		    	Log.d("FORM_DEBUG",titulo);
     		    		    	idET=campo-1; //Obtiene el ID para crear el listener en el ultimo mltodo
     		    		    	FormularioConDatos = verificaListaFormulariosConDatos(codForm);
     		    		    	Log.d("FORM_DEBUG","Verifica Lista Formularios Con Datos: "+FormularioConDatos);
     		    		    	// FormularioConDatos permite saber si existe descargado el listado de datos, si es asi, no se vuelve a descargar
     		    		    	if(!FormularioConDatos){
     		    		    		
     		    		    		Thread t = new Thread() {
     		    		                public void run() {
     		    		                	consultaDatoServer(codForm);
     		    		                    }
     		    		                 };
 		    		    		   
 		    		    		    t.start();
     		    		    	}
     		    		    }
     		    		    
     		    		    if(titulo.toUpperCase().contains("QR")){
     		    		    	// Marks that a Lectura QR button is needed and which text box
     		    		    	// receives the scan.
     		    		    	habQR=true;
     		    		    	idQR=campo-1;
     		    		    }
     		    		    
     			   			ly.addView(et, ctparams);
     			   	}
     			   else if (tipo==2){
   			   		   // The group and its three buttons take four consecutive ids; leerStrt
   			   		   // relies on the buttons following the group id in the order SI, NO, N/A.
   			   		   rg = new RadioGroup(this);
   			   		   rg.setId(campo.intValue());
                       AZid[campo-1]="rg";
                       campo++;
                       
                       rg.setOrientation(RadioGroup.HORIZONTAL);    
                       rb1 = new RadioButton(this);
                       rb1.setId(campo.intValue());
                       AZid[campo-1]="rbs";
                       campo++;
                       rb1.setTextColor(Color.BLACK);
                       rb1.setText("SI");
                       rg.addView(rb1);
                       rb2 = new RadioButton(this);
                       rb2.setId(campo.intValue());
                       AZid[campo-1]="rbn";
                       campo++;
                       rb2.setTextColor(Color.BLACK);
                       rb2.setText("NO");
                       rg.addView(rb2);
                       rb3 = new RadioButton(this);
                       rb3.setId(campo.intValue());
                       AZid[campo-1]="rbk";
                       campo++;
                       rb3.setTextColor(Color.BLACK);
                       rb3.setText("N/A");
                       rg.addView(rb3);
                       ly.addView(rg);
   			   	}
     			   	else{
     			   	// Options begin right after the type digit; for Zona^3Norte~Sur the spinner
     			   	// shows Norte and Sur.
     			   	String listItem=item[k].substring(pos+2,item[k].length());
     			   	StringTokenizer itemList=new StringTokenizer(listItem,"~");
     			   	String[] subItem=new String[itemList.countTokens()];
     			   		int l=0;
     			   	 	while(itemList.hasMoreTokens()){
     			   	 		subItem[l]=itemList.nextToken();
     			   	 		l++;
     			   	 	}
     			   	 	
     			   	 	sp = new Spinner(this);
                            sp.setId(campo);
                            AZid[campo-1]="sp";
                            campo++;
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,subItem);
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            sp.setAdapter(spinnerArrayAdapter);
                            ly.addView(sp);            	 
     			   	}
        		}
     		   
     	   }	 
        }	   
        
        // The buttons go after all the fields and get no campo ids, so leerStrt never visits them.
        LinearLayout.LayoutParams btnparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnparams.gravity = Gravity.CENTER;
        
        if(habQR){
        	btnQR = new Button(this);
        	btnQR.setText("Lectura QR");
        	btnQR.setOnClickListener(lecturaQR);
        	ly.addView(btnQR,btnparams);
        }
        
        btn = new Button(this);
        btn.setText("Foto");
        btn.setOnClickListener(foto);
        ly.addView(btn,btnparams);
        
        btnb = new Button(this);
        btnb.setText("Enviar");
        btnb.setOnClickListener(enviar);
        ly.addView(btnb,btnparams);
        Log.d("FORM_DEBUG", "ID del EditText con el PK: "+idET);
        
        // Focus goes to the PK box first; leaving that box triggers the lookup that fills the
        // following fields.
        if(idET > 0){
        	EditText etPK = (EditText) findViewById(idET);
        	etPK.requestFocus(); //Establece Foco en el campo PK
    		etPK.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		    public void onFocusChange(View v, boolean hasFocus) {
    		    	actualizaFormularioConDatosVinculados(idET,hasFocus);
    		    }
    		});
    	}
        
        // Stops the options menu from building another form on top of this one, since campo would
        // keep counting from here.
        menuEnable=false;
    }
    
    /**
     * Runs when the PK box loses focus and holds text. The values of the local row, split on ';',
     * go into the EditTexts at the PK id +2, +4 and so on, because each field is a label followed
     * by its input. Filling stops at the first value that reads NULL or the first id that is not
     * an EditText. Example: a PK box with id 2 fills ids 4, 6 and 8 while those are text boxes.
     */
    private void actualizaFormularioConDatosVinculados(int _idEditTextPK, boolean _foco){
    	EditText etPK = (EditText) findViewById(_idEditTextPK);
    	if(!_foco)
    		if(etPK.getText().toString().length() > 0){
    			Log.d("FORM_DEBUG","Campo PK: "+etPK.getText().toString());
    	    	String data = consultaDatoPK(etPK.getText().toString());
    	    	Log.d("FORM_DEBUG","Dato despues de la consulta: "+data);
    	    	// An empty result from consultaDatoPK gives no tokens and changes nothing;
    	    	// StringTokenizer also skips empty values, which moves later values up one field.
    	    	StringTokenizer st = new StringTokenizer(data,";");
    	    	String[] item = new String[st.countTokens()];
    	    	int i=0;
    	       while(st.hasMoreTokens()){
    	    		item[i]=st.nextToken();
    	    		i++;
    	    	}
    	       
    	       int idCampoFormulario = _idEditTextPK; //Utilizado para enviar el ID del EditText donde se alojara el dato
    	       for(String valor : item){
    	    	   // A SQL NULL column comes back from getString as null and is concatenated as
    	    	   // the text null, which this test catches.
    	    	   if(!valor.toUpperCase().contains("NULL") && valor != null && findViewById(idCampoFormulario+2) instanceof EditText){
    	    		   EditText et = (EditText) findViewById(idCampoFormulario+2);
    	    		   et.setText(valor);
    	    	   }
    	    	   else
    	    		   break;
    	    	 idCampoFormulario += 2;   
    	       }
    		}
    }
    
    /**
     * Looks up the first dbcustomer row whose campoPK matches the typed text through LIKE, so %
     * and _ act as wildcards. Returns campo2 to campo10 joined by ';', or an empty string when
     * nothing matches or the query fails. Synchronized with the download thread's inserts.
     */
    private synchronized String consultaDatoPK(String datoPK){
    	String resultado="";
    	try {
    	   //*** Consultando BD local
    	  
    	   SQLiteDatabase db = sqlDB.getReadableDatabase();
    	   String[] columnas = new String[] { "campo2", "campo3", "campo4","campo5","campo6","campo7","campo8","campo9","campo10"};
     	   Cursor cur = db.query("dbcustomer", columnas, "campoPK like ?", new String[] { datoPK }, null,null,null);
     	   
     	  Log.d("FORM_DEBUG","Resultados de la consulta para Campo PK: "+datoPK+" = "+cur.getCount());
     	   if(cur.getCount() > 0)
     	   {
     		   cur.moveToFirst();
     		   String c2=cur.getString(0);
     		   String c3=cur.getString(1);
     		   String c4=cur.getString(2);
     		   String c5=cur.getString(3);
     		   String c6=cur.getString(4);
     		   String c7=cur.getString(5);
     		   String c8=cur.getString(6);
     		   String c9=cur.getString(7);
     		   String c10=cur.getString(8);
     	      resultado = c2+";"+c3+";"+c4+";"+c5+";"+c6+";"+c7+";"+c8+";"+c9+";"+c10;
     	   }
     	   cur.close();
     	   db.close();
    	}
    	catch(Exception e) {
  		  resultado="";
  	  	} 
    	return resultado;
    }
 
    
    /**
     * True only when listaform has a row for codForm whose datos contains SI and not NO; a missing
     * row or a query error counts as not downloaded.
     */
    public synchronized boolean verificaListaFormulariosConDatos(String codForm){
    	boolean resultado =false;
    	String dbForm = "NO";
    	try{
    		SQLiteDatabase db = sqlDB.getReadableDatabase();
      	   	String[] columnas = new String[] { "pkformulario", "datos"};
       	   	Cursor cur = db.query("listaform", columnas, "pkformulario = ?", new String[] { codForm }, null,null,null);
       	   	if(cur.getCount() > 0){
       		   cur.moveToFirst();
       		  dbForm = cur.getString(1);
       		}
       	    cur.close();
       	    db.close();
    	} catch (Exception exp){
    		dbForm = "NO";
    		Log.e("CeSeM", exp.getMessage().toString());
    	}
    	
    	// NO is tested first, so a value that contains both reads as false.
    	resultado = dbForm.toUpperCase().contains("NO")?false:dbForm.toUpperCase().contains("SI")?true:false;
    	return resultado;
    }

    /**
     * Runs on the thread started from crearFrm. Each line of the form's CSV, fetched over HTTP
     * from CeSeM_init.host on port 3002, is stored by almacenaDatoForm. The listaform marker is
     * written only if at least one line arrived, so an empty file is downloaded again next time.
     * Returns false on any URL or I/O error.
     */
    public boolean consultaDatoServer(String codForm){
    	boolean descargaExitosa = false;
    	boolean resultado = false;
    	try {
        	URL server = new URL("http://"+CeSeM_init.host+":3002/android/datosForm/"+codForm+".csv");
	     	BufferedReader in = new BufferedReader(  new InputStreamReader(  server.openStream() ) );	
	     	String linea;
	     	
	     	while ((linea  = in.readLine() ) != null){
	     	   Log.d("CeSeM","DBCustomer: "+linea);
	     	   almacenaDatoForm(linea,codForm);
	     	   descargaExitosa = true;
	     	}
	     	
	     	in.close();
 	   	   	Log.d("CeSeM","Descarga Exitosa");
 	   	   	// Only a file with data marks the form; the UI thread's PK lookup shares sqlDB.
 	   	   	if(descargaExitosa) synchronized(this){
 	   	   	SQLiteDatabase db = sqlDB.getWritableDatabase();
 	   	   	ContentValues values = new ContentValues();
 	   	   	values.put("pkformulario", codForm);
 	   	   	values.put("datos", "SI");
 	   	   	db.insert("listaform", null, values);
 	   	   	db.close();
 	   	   	}
 	   	   	// Posted even for an empty file; the handler shows the toast on the main thread.
 	   	   	mensajeExitoso.sendEmptyMessage(0);
 	   	   	resultado = descargaExitosa;
     	 
     	} catch (MalformedURLException e) {
     		Log.e("CeSeM",e.getMessage());
     	}
     	catch(IOException e) {
     		Log.e("CeSeM",e.getMessage());
     	}
    	
    	return resultado;
    }
    
    /**
     * Created with the activity, so it belongs to the main thread and can show a toast on behalf
     * of the download thread.
     */
    Handler mensajeExitoso =new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	Toast.makeText(getApplicationContext(),"Descarga de datos exitosa.", Toast.LENGTH_SHORT).show();
	    }
    };
    
    /**
     * Stores one CSV line as a dbcustomer row. Lines of five characters or fewer are skipped. The
     * ';'-split fields fill campoPK and then campo2 to campo9, and campo10 only when there are
     * exactly ten fields. The row is tagged with codForm. Example: 123;Ana;Centro gives campoPK
     * 123, campo2 Ana and campo3 Centro.
     */
    public synchronized void almacenaDatoForm(String linea, String codForm){
    	if(linea.length() > 5){
    		 StringTokenizer dataCliente=new StringTokenizer(linea,";");
    		  String[] camposFormCliente = new String[dataCliente.countTokens()];
 		      int i=0;
 		      while(dataCliente.hasMoreTokens()){
 		    	  camposFormCliente[i] = dataCliente.nextToken();
 		          i++;
 		      }
 		      
 		     if(camposFormCliente.length > 0){
	    	      SQLiteDatabase db = sqlDB.getWritableDatabase();
	    	      ContentValues values = new ContentValues(); //Tuplas para insertar a BD
	    	      
	    	      if(camposFormCliente.length >= 1) /*pregunta si existe el campo PK*/ values.put("campoPK", camposFormCliente[0]); //el campo PK es obligatorio
	    		  if(camposFormCliente.length >= 2) values.put("campo2", camposFormCliente[1]);
	    		  if(camposFormCliente.length >= 3) values.put("campo3", camposFormCliente[2]);
	    		  if(camposFormCliente.length >= 4) values.put("campo4", camposFormCliente[3]);
	    		  if(camposFormCliente.length >= 5) values.put("campo5", camposFormCliente[4]);
	    		  if(camposFormCliente.length >= 6) values.put("campo6", camposFormCliente[5]);
	    		  if(camposFormCliente.length >= 7) values.put("campo7", camposFormCliente[6]);
	    		  if(camposFormCliente.length >= 8) values.put("campo8", camposFormCliente[7]);
	    		  if(camposFormCliente.length >= 9) values.put("campo9", camposFormCliente[8]);
	    		  if(camposFormCliente.length == 10) values.put("campo10", camposFormCliente[9]);
	    		  if(camposFormCliente.length >= 1) values.put("pkformulario", codForm);
	    		  Log.d("FORM_DEBUG", "Cantidad de campos a insertar: "+values.size()+" - "+values.toString());
	    		  db.insert("dbcustomer", null, values);
	    		  db.close();
 		     }
    	}
    }
    
    /**
     * Set by crearFrm from listaform before it decides whether to download.
     */
    boolean FormularioConDatos = false;
   	
  
      //+++++++++++++++++++++++   CAMARA   +++++++++++++++++++++++++++++     
      private void dispatchTakePictureIntent(int actionCode) {
    	// Asks the camera app to write the full photo to the file from getOutputMediaFile; with
    	// EXTRA_OUTPUT set, onActivityResult takes the path from mediaFile rather than from the
    	// result intent.
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      	Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
  		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
      	startActivityForResult(takePictureIntent, actionCode);
      }
      
      /** Create a file Uri for saving an image or video */
      private static Uri getOutputMediaFileUri(int type){
            return Uri.fromFile(getOutputMediaFile(type));
      }
      
      /** Create a File for saving an image or video */
      private static File getOutputMediaFile(int type){
      	// Creates the Formulario folder on external storage when needed and returns its
      	// fileName.jpg or .mp4 file, also storing it in mediaFile. Returns null if the folder
      	// cannot be made or the type is unknown.
      	mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"Formulario");
          // Create the storage directory if it does not exist
          if (! mediaStorageDir.exists()){
              if (! mediaStorageDir.mkdirs()){
                  Log.d("Formulario", "failed to create directory");
                  return null;
              }
          }
          // Create a media file name
          if (type == MEDIA_TYPE_IMAGE){
              mediaFile = new File(mediaStorageDir.getPath() + File.separator  + fileName + ".jpg");
          } else if(type == MEDIA_TYPE_VIDEO) {
              mediaFile = new File(mediaStorageDir.getPath() + File.separator  + fileName+".mp4");
          } else {
              return null;
          }
          
          return mediaFile;
      }     
      // This activity is started if receiver activity ends
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      	// Three routes by request code: a photo result sets fotoNombre, or resets it to NO on
      	// cancel; a video result only shows its URI; anything else is parsed as a barcode scan.
      	if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this,"Fotografía capturada con éxito", Toast.LENGTH_LONG).show();
                    
                    // From here on, enviarData attaches the photo to the next send.
                    fotoNombre=mediaFile.getPath().toString(); //obtiene el path de la foto guardada
                    
                    arch= fileName+".jpg";
                    Log.i("CeSeM_Formulario", "fotoNombre: "+fotoNombre+" - arch: "+arch);
                } else if(resultCode == RESULT_CANCELED) {
                    // User cancelled the image capture
                	Toast.makeText(this,"Fotografía cancelada.", Toast.LENGTH_LONG).show();
                	fotoNombre="NO"; //sin foto
                }
            }

            else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, "Video saved to:\n" +
                            data.getData(), Toast.LENGTH_LONG).show();
                }
            }
            
            else {
          //++++++++++++++++ CODIGO BARRA BARCODE SCANNER ++++++++++++++++++
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			// A cancelled scan gives null contents and leaves the field unchanged.
			if (scanResult != null && scanResult.getContents() != null) {
				Log.i("CeSeM_Formulario", "Lectura QR: "+scanResult.getContents());
				TextView txtQR = (TextView)findViewById(idQR);
				txtQR.setText(scanResult.getContents().toString());
			}
            }
      }   

      /**
       * Builds the line without a photo: IMEI|05|cedula|codForm|lat|lon|fechaHora|, then one value
       * and '|' per field in id order, then a closing '|'. Text boxes send their text; groups send
       * 1, 2 or 3 for SI, NO or N/A, or 0 when nothing is chosen; spinners send the chosen option.
       * Labels and buttons add nothing. For titles starting with BCK, an empty text box or an
       * unanswered group blocks sending.
       */
      public void leerStrt(){
   	   boolean envioAproado=true;	//Permite o no enviar el dato en caso de un rb con la opcion NO
   	   String Trama=IMEI+"|"+"05"+"|"+cedula+"|"+""+codForm+"|"+latitud+"|"+longitud+"|"+fechaHora+"|";
   	   // Walks ids 1 to campo-1; a group at index i has its buttons at ids i+2 to i+4.
   	   for(int indiceCampo=0;indiceCampo<campo-1;indiceCampo++){
   	 		if (AZid[indiceCampo]=="et"){
   	 			//Capura de cadena de caracteres
   	 			EditText text = (EditText) findViewById(indiceCampo+1);
   	 			Log.i("CeSeM_Formulario", "leerStrt(et): "+text.getText()+" "+text.getText().length());
   	 			//verifica que no se obvien datos
   	 			if(frmTitulo.toUpperCase().startsWith("BCK")){	//Excepcion por Backlog Central
   	 				if(text.getText().length()==0){
   	 					envioAproado=false;
   	 				}else{
   	 					Trama=Trama+""+text.getText().toString()+"|";
   	 				}
   	 			}else{
   	 				Trama=Trama+""+text.getText().toString()+"|";
   	 			}
   	 		}
   	 		else if(AZid[indiceCampo]=="rg"){
   	 				for(int opcion=1;opcion<=3;opcion++){
   	 					RadioButton rbt = (RadioButton) findViewById(indiceCampo+opcion+1);
   	 					if(rbt.isChecked()){
   	 						Trama=Trama+""+opcion+"|";
   	 						break;
   	 					}
   	 					else if(opcion==3){
   	 						//ninguna opcion seleccionada
   	 						Trama=Trama+""+0+"|";
   	 						//Excepcion por Backlog Central
   	 						if(frmTitulo.toUpperCase().startsWith("BCK")){
   	 							envioAproado=false;
   	 						}
   	 						Log.i("CeSeM_Formulario", "leerStrt(rb): "+opcion);
   	 					}
   	 				}
   	 		}else if (AZid[indiceCampo]=="sp"){
   	 			Spinner sp = (Spinner) findViewById(indiceCampo+1);
   	 			Trama=Trama+""+sp.getSelectedItem().toString()+"|";
   	 		}
   	   }
   	   // A rejection dismisses the spinner and keeps the form open for corrections; cont is not
   	   // advanced.
   	   if(envioAproado == false){
   		   progConectar.dismiss();
 		   Toast.makeText(this,"Debe ingresar todos los datos.", Toast.LENGTH_SHORT).show();
	   }else{
		   Trama=Trama+"|";
		   envioData(Trama);
	   }
      }
      
      /**
       * Same walk as leerStrt() but ends the line with <n>| and '|', where n is the JPEG byte
       * count, and sends the bytes along. Example: a 48213-byte photo adds <48213>||.
       */
      public void leerStrt(int tamanoFoto,byte[] datosFoto){
   	   boolean envioAproado=true;	//Permite o no enviar el dato en caso de un rb con la opcion NO
   	   String Trama=IMEI+"|"+"05"+"|"+cedula+"|"+""+codForm+"|"+latitud+"|"+longitud+"|"+fechaHora+"|";
   	   for(int indiceCampo=0;indiceCampo<campo-1;indiceCampo++){
   	 		if (AZid[indiceCampo]=="et"){
   	 			//Capura de cadena de caracteres
   	 			EditText text = (EditText) findViewById(indiceCampo+1);
   	 			//verifica que no se obvien datos
   	 			if(frmTitulo.toUpperCase().startsWith("BCK")){	//Excepcion por Backlog Central
   	 				if(text.getText().length()==0){
   	 					envioAproado=false;
   	 				}else{
   	 					Trama=Trama+""+text.getText().toString()+"|";
   	 				}
   	 			}else{
   	 				Trama=Trama+""+text.getText().toString()+"|";
   	 			}
   	 		}
   	 		else if(AZid[indiceCampo]=="rg"){
   	 				for(int opcion=1;opcion<=3;opcion++){
   	 					RadioButton rbt = (RadioButton) findViewById(indiceCampo+opcion+1);
   	 					if(rbt.isChecked()){
   	 						Trama=Trama+""+opcion+"|";
   	 						break;
   	 					}
   	 					else if(opcion==3){
   	 						//ninguna opcion seleccionada
   	 						Trama=Trama+""+0+"|";
   	 						//Excepcion por Backlog Central
   	 						if(frmTitulo.toUpperCase().startsWith("BCK")){
   	 							envioAproado=false;
   	 						}
   	 						Log.i("CeSeM_Formulario", "leerStrt(rb): "+opcion);
   	 					}
   	 				}
   	 		}else if (AZid[indiceCampo]=="sp"){
   	 			Spinner sp = (Spinner) findViewById(indiceCampo+1);
   	 			Trama=Trama+""+sp.getSelectedItem().toString()+"|";
   	 		}
   	   }
   	   if(envioAproado == false){
   		   progConectar.dismiss();
 		   Toast.makeText(this,"Debe ingresar todos los datos.", Toast.LENGTH_SHORT).show();
	   }else{
		   Trama=Trama+"<"+tamanoFoto+">|"+"|";
		   envioData(Trama,datosFoto);
	   }
      }
      
      /**
       * True only with an active connected network; it says nothing about whether the server
       * answers.
       */
      public boolean checkConn(){
      	ConnectivityManager connMgr = (ConnectivityManager) 
      	getSystemService(Context.CONNECTIVITY_SERVICE);
      	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      	if (networkInfo != null && networkInfo.isConnected()) {
      		return true;
      	} else {
      		return false;
      	}
      }
      
   	/**
   	 * Runs on the main thread after each TCP attempt, with the sent line in msg.obj. A reply that
   	 * is null, error or shorter than four characters counts as a failure. cont starts at 1, so the
   	 * third failure takes it to 4, stores the line as pending and returns to login. Any other
   	 * reply counts as success.
   	 */
   	Handler analizar = new Handler(){
   	    @Override
   	    public void handleMessage(Message msg) {
   	    	progConectar.dismiss();
   	    	if(recibeDelServer == null || recibeDelServer.equalsIgnoreCase("error") || recibeDelServer.length()<4) {
   	    		Toast.makeText(getApplicationContext(),"Tiempo de espera agotado.", Toast.LENGTH_LONG).show();
   	    		Toast.makeText(getApplicationContext(),"Pruebe nuevamente.", Toast.LENGTH_LONG).show();
   				cont++;	//Numero de envios
    	   		if(cont>3){
    	   			Toast.makeText(getApplicationContext(),"No fue posible enviar dato.", Toast.LENGTH_LONG).show();
    	   			// The photo path is stored with the line only while fotoNombre is not NO. The
    	   			// failure message from enviaPendiente carries no obj, so nothing is stored for
    	   			// it.
    	   			if(msg.obj != null) guardarPendiente((String) msg.obj, !fotoNombre.equalsIgnoreCase("NO"));
    	   			login();
    	   		}
   	    	}else{
   	    		
   	    		Toast.makeText(getApplicationContext(),"Dato enviado", Toast.LENGTH_LONG).show();
	    		//constructor de alerta
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CeSeM_Formulario.this);
				alertDialogBuilder.setTitle("Formulario");
				// Establece el mensaje del cuadro de dialogo
				alertDialogBuilder.setMessage("Desea enviar nuevo formulario?")
				.setCancelable(false)
				.setPositiveButton("Si",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					fotoNueva();
				}})
				.setNegativeButton("No",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						login();
				}});// crear el cuadro de dialogo y mostrarlo
				alert = alertDialogBuilder.create();
				alert.show();
   	    	}
   	    }
   	};
   
   	/* Envio datos via TCP/IP */
   	public void buscarPendiente(){
   		// Resends every envios row marked pendiente through one EnviosTCP object, opened with
   		// conectaServidor and closed with cierraConexion. Stored photos are re-encoded at 512
   		// pixels wide and quality 80. Rows whose reply equals 05|OK|| add their IDs to a list such
   		// as 3,7, and after the loop the trailing comma is cut and ID in (3,7) is deleted; other
   		// rows stay pending.
   		String _idDatoEnviado = "";
   		try {
   			//*** Consultando BD local
     	   	SQLiteDatabase db = sqlDB.getReadableDatabase();
     	   	String[] columnas = new String[] { "ID", "dato", "foto","estado"};
     	   	Cursor c = db.query("envios", columnas, "estado like 'pendiente'", null, null,null,null);
     	  
     	   	if (c.getCount()>0) {
     	   		Log.i("CeSeM","Pendientes por enviar: "+c.getCount());
     	   		c.moveToFirst();
     	   		
     	   		//*** Ciclo para buscar los valores en base de datos
     	   		EnviosTCP envioTCP = new EnviosTCP();
     	   		envioTCP.conectaServidor();
     	   		while (!c.isAfterLast()) {
	   	   			int _id = c.getInt(0); //Obtiene el ID del registro en BD
	   	   			String _info = c.getString(1); //Obtiene la trama con datos generales del cliente
	   	   			String _foto = c.getString(2); //Obtiene el Path de la foto almacenada, si existe foto.
	   	   			Log.i("CeSeM","ID Pendiente por Enviar: "+_id);
	   	   			Log.i("CeSeM","Info Pendiente por Enviar: "+_info);
	   	   			Log.i("CeSeM","Foto Pendiente por Enviar: "+_foto);
	   	   			String recibido=null;
	   	   			
	   	   			if(_foto==null){
	   	   				recibido = envioTCP.envioDato(_info);
	   	   				
		   	   			// Any other reply leaves the row in place for the next attempt.
		   	   			if(recibido.equalsIgnoreCase("05|OK||")) {	//verifica la respuesta para eliminar de la tabla pendiente
		   	   				_idDatoEnviado+=_id+",";
		   	   				
		   	   			}
	   	   			}else{
	   	   				
	   	   				try {
	   	   					//Prepara foto para Envio al servidor
	   	   			    	Bitmap bitmap1 = BitmapFactory.decodeFile(_foto);
	   	   			   	
	   	   			    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	   	   			    	double relacion = (double)bitmap1.getWidth()/bitmap1.getHeight();
	   	   					int IMG_Width = 512;
	   	   					int IMG_HEIGHT = (int) (IMG_Width/relacion);
	   	   					Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, IMG_Width, IMG_HEIGHT, false);
	   	   					bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, stream);
	   						byte[] bitmapdata = stream.toByteArray();
	   	   			    	
	   	   					recibido = envioTCP.envioDato(_info,bitmapdata);  
	   	   				
	   	   					if(recibido.equalsIgnoreCase("05|OK||")) {	//verifica la respuesta para eliminar de la tabla pendiente
	   	   						_idDatoEnviado+=_id+",";
	   	   					}
	   	   				} catch (Exception e) {
	   	   					// A failed photo row is skipped with a toast and stays pending.
	   	   					Toast.makeText(this, "Error al enviar formualario con foto pendiente.", Toast.LENGTH_LONG).show();
	   	   				} 
	   	   			}
	   	   			
	     		  	c.moveToNext();
     	   		}
     	   		
     	   		envioTCP.cierraConexion();
     	   		
     	   		//*** Borrando registros enviados desde la tabla pendientes
     	   		db = sqlDB.getWritableDatabase(); //Apertura de Base de Datos
     	   		// Skipped when nothing was acknowledged, because an empty list would give an
     	   		// invalid IN clause.
     	   		if(_idDatoEnviado.length() > 0){
     	   		Log.i("CeSeM","Eliminando: ID in ("+_idDatoEnviado.substring(0,_idDatoEnviado.length()-1)+")");
     	   		db.delete("envios", "ID in ("+_idDatoEnviado.substring(0,_idDatoEnviado.length()-1)+")", null);
     	   		}
     	   		db.close();
     	   	} else {
     	   		Log.i("CeSeM","No hay pendintes de envío");
     	   	}
     	   	c.close();
     	   	db.close();
   		} catch (Exception e) {
   			Log.i("CeSeM",e.getMessage());
   		}
   	   
   	   Log.i("CeSeM","ID para eliminar: "+_idDatoEnviado);
   	  
   		
   	}
   	/* Elimina todos los registros de la tabla SUPERVISORES */
   	public void eliminarPendientes(){
   		// Deletes every row, with no condition; enviaPendiente calls it after writing all its
   		// lines.
   		SQLiteDatabase db = sqlDB.getWritableDatabase();
  		db.delete("supervisores", null, null);
  		db.close();
   	}
   	
   	/**
   	 * Saves the line with estado pendiente, the value that buscarPendiente selects, plus the photo
   	 * path from fotoNombre when foto is true. Errors are only logged.
   	 */
   	public synchronized void guardarPendiente(String trama, boolean foto){
   	  	try {
   			SQLiteDatabase db = sqlDB.getWritableDatabase(); //Apertura de Base de Datos
   			ContentValues values = new ContentValues();
   			values.put("dato", trama);
   			if(foto){	values.put("foto", fotoNombre);	}
   			values.put("estado", "pendiente");
   			db.insert("envios", null, values);
   	   	   	Log.i("CeSeM",values.toString());
   	     	Toast.makeText(getApplicationContext(), values.toString(),Toast.LENGTH_SHORT).show();
   	   		db.close();
   		} catch (Exception e) {
   			Log.i("CeSeM",e.getMessage());
   		}
   		
   	}
   	
   	/**
   	 * With a network, sending continues on a worker thread and analizar handles the outcome.
   	 * Without one, each press adds to cont, and once cont is above three the line is stored as
   	 * pending and the user goes back to login.
   	 */
   	public void envioData(String trama){
   		if(checkConn()){
   			conexion conn = new conexion();
   			conn.conexionTCP(trama);
   		}else{
   			progConectar.dismiss();
   			if(cont>3){
   				guardarPendiente(trama,false);
   				Toast.makeText(getApplicationContext(),"No se logró enviar dato.", Toast.LENGTH_SHORT).show();
   				Toast.makeText(getApplicationContext(),"Verifique su conexión de datos.", Toast.LENGTH_SHORT).show();
   				login();
   			}else{
   				Toast.makeText(getApplicationContext(),"Verifique su conexión de datos.", Toast.LENGTH_SHORT).show();
   				cont++;
   			}
   		}
   	}
   	
   	/**
   	 * Photo variant: a line stored as pending keeps fotoNombre so that buscarPendiente can resend
   	 * the photo.
   	 */
   	public void envioData(String trama, byte[] datosFoto){
   		if(checkConn()){
   			conexion conn = new conexion();
   			conn.conexionTCP(trama,datosFoto);
   		}else{
   			progConectar.dismiss();
   			if(cont>3){
   				guardarPendiente(trama,true);
   				Toast.makeText(getApplicationContext(),"No se logró enviar dato.", Toast.LENGTH_SHORT).show();
   				Toast.makeText(getApplicationContext(),"Verifique su conexión de datos.", Toast.LENGTH_SHORT).show();
   				login();
   			}else{
   				Toast.makeText(getApplicationContext(),"Verifique su conexión de datos.", Toast.LENGTH_SHORT).show();
   				cont++;
   			}
   		}
   	}
   	
      /**
       * Each call opens its own socket on a new thread; results reach the UI only through
       * analizar.
       */
      public class conexion{
      	/**
      	 * Sends one newline-terminated line with 10-second connect and read timeouts and reads one
      	 * reply line into recibeDelServer. Any exception sets that field to error, so analizar
      	 * counts a failure. Posting through the handler after the write makes the value visible to
      	 * analizar on the main thread.
      	 */
      	public void conexionTCP(final String trama){
      		  Thread t = new Thread() {
  		    	public void run() {
  		    		 try (Socket socket=new Socket()) {
  		    	    	SocketAddress ska=new InetSocketAddress(CeSeM_init.host,CeSeM_init.puerto);
  		    	    	socket.connect(ska, 10000);
  		                BufferedReader in;	
  		                BufferedWriter out;
  		    			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
  		                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
  		                out.write(trama+'\n');
  		                
  		                out.flush();

  		                Log.d("TcpClient", "sent: " + trama);
  		                socket.setSoTimeout(10000);
  		             
  		                recibeDelServer = in.readLine();		                
  		                Log.i("TcpClient", "received: " + recibeDelServer);
  		               // envia el mensaje al handler para analizar que sucedio en el servidor
  		                analizar.obtainMessage(0, trama).sendToTarget();
  		                socket.close();
				      }
  		    	    catch (Exception e) {
  		    	    	recibeDelServer="error";
  		    	    	analizar.obtainMessage(0, trama).sendToTarget();
  		    	    	Log.e("TcpClient", "Error de envío", e);
  		    	    }
  		         }
  		      };
  		    		   
  		    		    t.start();
      	}

      	/**
      	 * Writes the text line and flushes it so that it precedes the image on the stream, then
      	 * writes the raw JPEG bytes whose count the line already carries in <n>. The timeouts are
      	 * longer, 15 seconds to connect and 20 to read, for the larger payload.
      	 */
      	public void conexionTCP(final String trama,final byte[] datosFoto){
    		  Thread t = new Thread() {
		    	public void run() {
		    		 try (Socket socket=new Socket()) {
		    	    	SocketAddress ska=new InetSocketAddress(CeSeM_init.host,CeSeM_init.puerto);
		    	    	socket.connect(ska, 15000);
		                BufferedReader in;	
		                BufferedWriter out;
		                
		    			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		                out.write(trama+'\n');
		               
		                out.flush();
		                Log.d("TcpClient", "sent: " + trama);
		                
		                DataOutputStream outToServer = new DataOutputStream(socket.getOutputStream());

		                outToServer.write(datosFoto, 0, datosFoto.length);
		                
		                
		                socket.setSoTimeout(20000);
		                recibeDelServer = in.readLine();		                
		                Log.i("TcpClient", "received: " + recibeDelServer);
		                analizar.obtainMessage(0, trama).sendToTarget();
		                socket.close();
				      }
		    	    catch (Exception e) {
		    	    	recibeDelServer="error";
		    	    	analizar.obtainMessage(0, trama).sendToTarget();
		    	    	Log.e("TcpClient", "Error de envío", e);
		    	    }
		         }
		      };
		    		   
		    		    t.start();
    	}
      }
      
      /**
       * Writes each string as its own line on one socket, reads no reply, then clears the
       * supervisores table. A failure posts an empty message to analizar with recibeDelServer set
       * to error.
       */
      public class enviaPendiente{
         	public void conexionTCP(final String [] str){
         		  Thread t = new Thread() {
     		    	public void run() {
     		    		 try (Socket socket=new Socket()) {
     		    	    	SocketAddress ska=new InetSocketAddress(CeSeM_init.host,CeSeM_init.puerto);
     		    	    	socket.connect(ska, 15000);
     		                BufferedWriter out;
     		                
     		    			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
     		    			for(int indice=0;indice<str.length;indice++){
     		                out.write(str[indice]+'\n');
     		                Log.i("CeSeM","Enviando pendiente: "+str[indice].toString());
     		                out.flush();
     		    			}
     		                Log.d("TcpClient", "sent: " + str);
     		                socket.close();
     		                eliminarPendientes();
     		    	    	}
     		    	    catch (Exception e) {
     		    	    	recibeDelServer="error";
       		    	   		analizar.sendEmptyMessage(0);
	 	   	    	    	Log.e("TcpClient", "Error de envío", e);
     		    	    }
     		         }
     		      };
     		    		   
     		    		t.start();
         	}
         }
    
      /**
       * Returns to CeSeM_Login and finishes this activity, so the form and its state are
       * discarded.
       */
      public void login(){
  		Intent i = new Intent(this,CeSeM_Login.class);
	  	startActivity(i);
  	 	finish();
      }
      /**
       * Called from the success dialog; errors show as a toast, as in clickFoto.
       */
      public void fotoNueva(){
  	   try{
   			dispatchTakePictureIntent(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
   		}
   	   	catch(Exception exp){
   			Toast.makeText(getApplicationContext(), exp.getMessage(),Toast.LENGTH_SHORT).show();
   		}
      }
}
