/*
 * Reads three radio-button pairs, a device picked from a spinner, a serial field and a note, then
 * extends CeSeM_init.armamento into CeSeM_init.comunicaciones and opens CeSeM_Elementos.
 * siguiente_com chooses between the short record in generarData2 and validar. validar runs
 * validar1 to validar3, spinn and serial before generarData. Photo capture works the same way as
 * on the armament page, except that files are named with nombreGralFoto plus c, and the result is
 * read through the static mediaFile. The back key is ignored, so a finished record is the only way
 * forward.
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;

public class CeSeM_Comunicaciones extends Activity {
	
	RadioButton rb1;
	RadioButton rb2;
	RadioButton rb3;
	RadioButton rb4;
	RadioButton rb5;
	RadioButton rb6;
	RadioButton rb7;
	RadioButton rb8;
	EditText et4; 
	Spinner spinner1;
	EditText serRadio;
	
	/**
	 * rg1 to rg3 are 1 or 0 from the radio pairs, elem is the spinner choice as 1, 2 or 3, and
	 * hab1 to hab5 say whether each check passed.
	 */
	int rg1;
	int rg2;
	int rg3;
	int elem;
	Boolean hab1;
	Boolean hab2;
	Boolean hab3;
	Boolean hab4;
	Boolean hab5;
	/**
	 * Set to 0 or 1 by siguiente_com; it is the first field this page adds to the record.
	 */
	int comm;
	
	static File mediaStorageDir;
	static File mediaFile;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cesem_comunicaciones); 
		// The camera may outlive this process; the photo's path comes back with the saved state.
		if (savedInstanceState != null && savedInstanceState.getString("mediaFile") != null)
			mediaFile = new File(savedInstanceState.getString("mediaFile"));
		rb1 = (RadioButton) findViewById(R.id.radio18);
		rb1.setFocusable(true);
		rb1.setFocusableInTouchMode(true);
		rb1.requestFocus();
		rb2 = (RadioButton) findViewById(R.id.radio19);
		rb3 = (RadioButton) findViewById(R.id.radio20);
		rb4 = (RadioButton) findViewById(R.id.radio21);
		rb5 = (RadioButton) findViewById(R.id.radio22);
		rb6 = (RadioButton) findViewById(R.id.radio23);
		rb7 = (RadioButton) findViewById(R.id.radio24);
		rb8 = (RadioButton) findViewById(R.id.radio25);
		et4 = (EditText)this.findViewById(R.id.editText4);
		serRadio=(EditText)this.findViewById(R.id.editText1);
		spinner1 = (Spinner)this.findViewById(R.id.spinner1);
        
		// Entry 0 is a placeholder that spinn rejects by its text. spinn and serial match the
		// other entries by text, ignoring case, so renaming an entry changes which code it gets.
		String opciones1[] = {"Seleccione:","Radio","Celular","Avantel"};
        ArrayAdapter<String>adaptador1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,opciones1);
        spinner1.setAdapter(adaptador1);
        // Every visit starts without a photo; only a successful capture replaces these values.
        CeSeM_init.rutaFotoComunicaciones = "NO";
        CeSeM_init.nombreFotoComunicaciones = "NO";
        CeSeM_init.tramaFotoComunicaciones = "|";
	}
	
	@Override
	public void onBackPressed() {  
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the target path so that onCreate can restore it if the process dies while the
		// camera is open.
		if (mediaFile != null)
			outState.putString("mediaFile", mediaFile.getPath());
	}
	
	public void siguiente_com(View view) {
		// rb2 gives the short record and rb1 the full one; with neither checked only a toast is
		// shown.
		if(rb2.isChecked()){
			comm = 0;
			Toast.makeText(getApplicationContext(),"Sin Comunicaciones.",Toast.LENGTH_SHORT).show();	
			generarData2();
		}else if(rb1.isChecked()){
			comm = 1;
			validar();
		}else{
			Toast.makeText(getApplicationContext(), "Debe seleccionar dispositivo de comunicaciones.",Toast.LENGTH_SHORT).show();	
		}	
	}
	public void foto(View view) {
		// Any value of habilitaFoto other than NO, in any letter case, allows the camera to start.
		if(!CeSeM_init.habilitaFoto.equalsIgnoreCase("NO")){
			dispatchTakePictureIntent(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);	
		}
	}

	//capturar foto
	 
		private void dispatchTakePictureIntent(int actionCode) {
		    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		 
		    Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // crear un archivo de salida para guardar la imagen
		    if (fileUri == null) {
		    	Toast.makeText(this, "No se puede guardar la fotografía.", Toast.LENGTH_LONG).show();
		    	return;
		    }
		    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);  // configurar la imagen file nombre
		    
		    startActivityForResult(takePictureIntent, actionCode);
		}
		    private static Uri getOutputMediaFileUri(int type) {
		          File file = getOutputMediaFile(type);
		          return file == null ? null : Uri.fromFile(file);
		    }
		    private static File getOutputMediaFile(int type){
		          // Uses the same Supervision folder on external storage as the armament page, and
		          // creates it if it is missing.
		          mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/Supervision/");

		          if (!mediaStorageDir.exists()){
		               if (!mediaStorageDir.mkdirs()){
		                    Log.d("Supervision", "failed to create directory");
		                    return null;
		               }
		          }
		          
		          if(type == MEDIA_TYPE_IMAGE){
		           // The c suffix differs from the a used for the armament photo, so both files
		           // can sit in the same folder under one nombreGralFoto.
		           mediaFile = new File(mediaStorageDir.getPath() + File.separator + CeSeM_init.nombreGralFoto + "c.png");
		          } else if(type == MEDIA_TYPE_VIDEO) {
		           mediaFile = new File(mediaStorageDir.getPath() + File.separator + CeSeM_init.nombreGralFoto + "c.mp4");
		          } else {
		           return null;
		          }
		          return mediaFile;
		    }
		    @Override
		    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE ) {
		            if (resultCode == RESULT_OK) {
		                Toast.makeText(this, "Fotografía capturada con éxito", Toast.LENGTH_LONG).show();
		                // On success the path, file name and |c marker are stored; on cancel the
		                // path and marker go back to NO and |.
		                CeSeM_init.rutaFotoComunicaciones = mediaFile.getPath().toString();
		                CeSeM_init.nombreFotoComunicaciones = CeSeM_init.nombreGralFoto + "c.png";
		                CeSeM_init.tramaFotoComunicaciones = "|c";
		            } else if (resultCode == RESULT_CANCELED) {
		                Toast.makeText(this, "Fotografía cancelada.", Toast.LENGTH_LONG).show();
		                CeSeM_init.rutaFotoComunicaciones = "NO";
		                CeSeM_init.tramaFotoComunicaciones = "|";
		            } 
		        }
		 
		        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
		            if (resultCode == RESULT_OK) {
		                Uri videoUri = data.getData();
		                Toast.makeText(this, "Video saved to:\n" + videoUri, Toast.LENGTH_LONG).show();
		            }
		        }
		    }

	public void validar(){
		validar1();
		validar2();
		validar3();
		spinn();
		serial();
		// spinn runs before serial, and either may show its own toast before the general one here;
		// every flag is set on each call, so none is null at this test.
		if ((hab1)&&(hab2)&&(hab3)&&(hab4)&&(hab5)){
			generarData();
		}else{
			Toast.makeText(getApplicationContext(), "Debe completar el formulario.",Toast.LENGTH_SHORT).show();
		}
	
	}
	public void validar1(){
		// The first button of each pair gives 1 and the second gives 0; if neither is checked,
		// only the flag is cleared.
		if(rb3.isChecked()){
			rg1 = 1;
			hab1 = true;
		}else if(rb4.isChecked()){
			rg1 = 0;
			hab1 = true;
		}else{
			hab1 = false;
		}
	}
	public void validar2(){
		if(rb5.isChecked()){
			rg2 = 1;
			hab2 = true;
		}else if(rb6.isChecked()){
			rg2 = 0;
			hab2 = true;
		}else{
			hab2 = false;
		}
	}
	public void validar3(){
		if(rb7.isChecked()){
			rg3 = 1;
			hab3 = true;
		}else if(rb8.isChecked()){
			rg3 = 0;
			hab3 = true;
		}else{
			hab3 = false;
		}
	}
	public void serial(){
		// Only the Radio choice needs a serial. Celular with an empty field passes, while Radio
		// with an empty field fails; the raw text length is counted, so a single space counts as a
		// serial.
		String validar = spinner1.getSelectedItem().toString();
		if(validar.equalsIgnoreCase("Radio")){
			int serial;
			
			serial=serRadio.length();
			if (serial==0){
				Toast.makeText(getApplicationContext(), "Debe ingresar serial del Radio.",Toast.LENGTH_SHORT).show();
				hab5 = false;
			}else{
				hab5=true;
			}
		}else{
			hab5 = true;
		}
	}
	public void spinn(){
	        String validar = spinner1.getSelectedItem().toString();
	        // Any entry other than the placeholder, Radio or Celular becomes 3, which in the shown
	        // list is Avantel.
	        if (validar.equalsIgnoreCase("Seleccione:")){
				Toast.makeText(getApplicationContext(), "Debe seleccionar un equipo de comunicación.",Toast.LENGTH_SHORT).show();
				hab4 = false;
			}else if(validar.equalsIgnoreCase("Radio")){
	        	elem = 1;
				hab4 = true;
			}else if(validar.equalsIgnoreCase("Celular")){
		        elem = 2;
				hab4 = true;
			}else{
				elem = 3;
				hab4 = true;
			}
			
	}
	
	public void generarData2(){	
		// Short record: the previous page's record, then 0|, the note and ||, ending in 0|n|| for
		// a note of n; the photo fields are reset even if a photo was taken.
		CeSeM_init.comunicaciones = CeSeM_init.armamento + (comm+"|") + et4.getText().toString() + "||";
		Log.i("CeSeM",CeSeM_init.comunicaciones);
		CeSeM_init.rutaFotoComunicaciones = "NO";
		CeSeM_init.nombreFotoComunicaciones = "NO";
		CeSeM_init.tramaFotoComunicaciones = "|";
		Intent i1 = new Intent(this, CeSeM_Elementos.class);
		startActivity(i1);
		finish();
	}

	public void generarData(){		
		// With Celular, rb3, rb6 and rb7 checked, an empty serial and note n, this appends
		// 1|2|1|0|1||n|| to the armament record.
		CeSeM_init.comunicaciones = CeSeM_init.armamento + (comm + "|") + elem + "|" + rg1 + "|" + rg2 + "|" +
				rg3 + "|" + serRadio.getText().toString() + "|" + et4.getText().toString() + "||";
		Log.i("CeSeM",CeSeM_init.comunicaciones);
		Intent i1 = new Intent(this, CeSeM_Elementos.class);
		// finish removes this page, so the next screen cannot go back to it.
		startActivity(i1);
		finish();
	}

}
