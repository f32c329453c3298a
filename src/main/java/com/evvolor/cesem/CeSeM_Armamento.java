/*
 * Collects one form page of yes/no radio-button pairs, two text fields and an optional photo, then
 * turns the answers into a pipe-separated record appended to CeSeM_init.guarda and opens
 * CeSeM_Comunicaciones. siguienteARM is the entry point. The rb2 answer takes the short path
 * through generarData2. The rb1 answer runs validar, which calls the four validarN checks before
 * generarData builds the full record. A photo goes through foto, dispatchTakePictureIntent and
 * getOutputMediaFile, and the camera result arrives in onActivityResult, which relies on the
 * static mediaFile set beforehand or restored from saved state.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;

public class CeSeM_Armamento extends Activity {
	
	RadioButton rb1;
	RadioButton rb2;
	RadioButton rb3;
	RadioButton rb4;
	RadioButton rb5;
	RadioButton rb6;
	RadioButton rb7;
	RadioButton rb8;
	RadioButton rb9;
	RadioButton rb10;
	EditText et4; 
	EditText et5; 
	Button btn1;
	
	/**
	 * Set to 0 or 1 by siguienteARM and written as the first field of the record.
	 */
	int armamento;
	/**
	 * rg1 to rg4 hold 1 or 0 from each radio pair, and hab1 to hab4 say whether that pair had a
	 * choice; the flags stay null until validar runs the checks.
	 */
	int rg1;
	int rg2;
	int rg3;
	int rg4;
	Boolean hab1;
	Boolean hab2;
	Boolean hab3;
	Boolean hab4;
	
	/**
	 * These are static because the static file helpers assign them; onActivityResult later reads
	 * mediaFile as the path the camera was told to write to.
	 */
	static File mediaStorageDir;
	static File mediaFile;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cesem_armamento); 
		// The camera may outlive this process; the photo's path comes back with the saved state.
		if (savedInstanceState != null && savedInstanceState.getString("mediaFile") != null)
			mediaFile = new File(savedInstanceState.getString("mediaFile"));
				
		rb1 = (RadioButton) findViewById(R.id.radio8);
		rb1.setFocusable(true);
		rb1.setFocusableInTouchMode(true);
		rb1.requestFocus();
		rb2 = (RadioButton) findViewById(R.id.radio9);
		rb3 = (RadioButton) findViewById(R.id.radio10);
		rb4 = (RadioButton) findViewById(R.id.radio11);
		rb5 = (RadioButton) findViewById(R.id.radio12);
		rb6 = (RadioButton) findViewById(R.id.radio13);
		rb7 = (RadioButton) findViewById(R.id.radio14);
		rb8 = (RadioButton) findViewById(R.id.radio15);
		rb9 = (RadioButton) findViewById(R.id.radio16);
		rb10 = (RadioButton) findViewById(R.id.radio17);
		et4 = (EditText)this.findViewById(R.id.editText4);
		et5 = (EditText)this.findViewById(R.id.editText5);
		// Each visit starts with no photo: the three photo fields are reset here, and only a
		// successful capture sets them again.
		CeSeM_init.rutaFotoArmamento = "NO";
		CeSeM_init.nombreFotoArmamento = "NO";
		CeSeM_init.tramaFotoArmamento = "|";
	}
	
	@Override
	public void onBackPressed() {  
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the target path across a process restart, because onActivityResult needs it once
		// the camera returns.
		if (mediaFile != null)
			outState.putString("mediaFile", mediaFile.getPath());
	}
			
	public void siguienteARM(View view) {
		// rb2 leads to the short record and rb1 to the full one; with neither checked nothing is
		// written and only a toast shows.
		if(rb2.isChecked()){
			armamento = 0;
			Toast.makeText(getApplicationContext(),"Reporte: Puesto sin armamento.",Toast.LENGTH_SHORT).show();
			generarData2();
		}else if(rb1.isChecked()){
			armamento = 1;
			validar();
		}else{
			Toast.makeText(getApplicationContext(),"Debe definir si el puesto cuenta con armamento.",Toast.LENGTH_SHORT).show();	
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
	    // A null URI means the Supervision directory could not be created, so the camera is not
	    // started.
	    if (fileUri == null) {
	    	Toast.makeText(this, "No se puede guardar la fotografía.", Toast.LENGTH_LONG).show();
	    	return;
	    }
	    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);  // configurar la imagen file nombre
	    
	    startActivityForResult(takePictureIntent, actionCode);
	}
	    /**
	     * getOutputMediaFile returns null when the directory cannot be created or the type is
	     * unknown, and so does this.
	     */
	    private static Uri getOutputMediaFileUri(int type) {
	          File file = getOutputMediaFile(type);
	          return file == null ? null : Uri.fromFile(file);
	    }
	    private static File getOutputMediaFile(int type){
	          // Files go to a Supervision folder at the root of external storage; mkdirs creates
	          // it on first use.
	          mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/Supervision/");

	          if (!mediaStorageDir.exists()){
	               if (!mediaStorageDir.mkdirs()){
	                    Log.d("Supervision", "failed to create directory");
	                    return null;
	               }
	          }
	          
	          if(type == MEDIA_TYPE_IMAGE){
	           // The name is nombreGralFoto plus the letter a, so a base of X gives Xa.png, and
	           // the name stays the same for every capture on this screen.
	           mediaFile = new File(mediaStorageDir.getPath() + File.separator + CeSeM_init.nombreGralFoto + "a.png");
	          } else if(type == MEDIA_TYPE_VIDEO) {
	           mediaFile = new File(mediaStorageDir.getPath() + File.separator + CeSeM_init.nombreGralFoto + "a.mp4");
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
	                // On success the path, file name and the |a marker go to CeSeM_init; a cancel
	                // puts the path and marker back to NO and | as at start.
	                CeSeM_init.rutaFotoArmamento = mediaFile.getPath().toString();
	                CeSeM_init.nombreFotoArmamento = CeSeM_init.nombreGralFoto + "a.png";
	                CeSeM_init.tramaFotoArmamento = "|a";
	            } else if (resultCode == RESULT_CANCELED) {
	                Toast.makeText(this, "Fotografía cancelada.", Toast.LENGTH_LONG).show();
	                CeSeM_init.rutaFotoArmamento = "NO";
	                CeSeM_init.tramaFotoArmamento = "|";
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
		validar4();
				
		// validar1 to validar4 always run before this test, so no flag is null here; the serial in
		// et5 is checked only once all four pairs are answered.
		if ((hab1)&&(hab2)&&(hab3)&&(hab4)){
			
			if(et5.getText().length()==0){
				Toast.makeText(getApplicationContext(),"Debe ingresar serial del armamento",Toast.LENGTH_SHORT).show();
			}else{
				generarData();
			}	
		}else{
			Toast.makeText(getApplicationContext(), "Debe completar el formulario.",Toast.LENGTH_SHORT).show();
		}
	
	}
	
	public void generarData2(){		
		// Short record: guarda, then 0|, the et4 text and ||, so a note of n ends in 0|n||. The
		// photo fields are reset here even if a photo was taken.
		CeSeM_init.armamento = CeSeM_init.guarda + (armamento+"|")+et4.getText().toString()+ "||";
		CeSeM_init.rutaFotoArmamento = "NO";
		CeSeM_init.nombreFotoArmamento = "NO";
		CeSeM_init.tramaFotoArmamento = "|";
		Log.i("CeSeM",CeSeM_init.armamento);
		Intent i1 = new Intent(this, CeSeM_Comunicaciones.class);
		startActivity(i1);
		finish();
	}

	public void generarData(){	
		
		// With rb3, rb6, rb7 and rb10 checked, serial S1 and note n, this gives guarda followed by
		// 1|1|0|1|0|S1|n||.
		CeSeM_init.armamento = CeSeM_init.guarda + (armamento + "|") + (rg1 + "|") + (rg2 + "|") + (rg3 + "|") +
				(rg4 + "|") + (et5.getText().toString()+"|") + et4.getText().toString() + "||";
		Log.i("CeSeM",CeSeM_init.armamento);
		// Calling finish after startActivity takes this screen off the back stack, so the next
		// page cannot return to it.
		Intent i1 = new Intent(this, CeSeM_Comunicaciones.class);
		startActivity(i1);
		finish();
	}
	public void validar1(){
		// The first button of each pair gives 1 and the second gives 0; an unanswered pair sets
		// only the flag and leaves the previous rg value.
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
	public void validar4(){
		if(rb9.isChecked()){
			rg4 = 1;
			hab4 = true;
		}else if(rb10.isChecked()){
			rg4 = 0;
			hab4 = true;
		}else{
			hab4 = false;
		}
	}

}
