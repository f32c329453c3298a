/*
 * Second page of the supervision form, with four two-choice questions, an observation field and an
 * optional photo. validar checks that each radio pair has one button chosen and turns each answer
 * into 1 or 0. generarData appends these codes and the observation to CeSeM_init.general, stores
 * the result in CeSeM_init.guarda and opens CeSeM_Armamento. The photo is taken by the system
 * camera into a file named from CeSeM_init.nombreGralFoto. Its path, name and frame marker go into
 * CeSeM_init fields, which onCreate resets to their no-photo values.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;

public class CeSeM_Guarda extends Activity {
	
	// Declaración de variables
	RadioButton rb0,rb1,rb2,rb3,rb4,rb5,rb6,rb7;
	EditText et4;
	/**
	 * The default 2 is never sent, since generarData runs only after every validarN has set 1 or
	 * 0.
	 */
	int rg1 = 2;
	int rg2 = 2;
	int rg3 = 2;
	int rg4 = 2;
	
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

	/**
	 * Static so the path chosen before the camera starts is still there in onActivityResult;
	 * onSaveInstanceState also keeps it across a restart.
	 */
	static File mediaStorageDir;
	static File mediaFile;
	
	String obs;
	
	/**
	 * Set by validar1 to validar4, each of which assigns true or false, so validar never unboxes
	 * null.
	 */
	Boolean hab1,hab2,hab3,hab4;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cesem_guarda);
        // The camera may outlive this process; the photo's path comes back with the saved state.
        if (savedInstanceState != null && savedInstanceState.getString("mediaFile") != null)
        	mediaFile = new File(savedInstanceState.getString("mediaFile"));
                
        rb0 = (RadioButton) findViewById(R.id.radio0);
        rb0.setFocusable(true);
    	rb0.setFocusableInTouchMode(true);
    	rb0.requestFocus();
    	
        rb1 = (RadioButton) findViewById(R.id.radio1);
        rb2 = (RadioButton) findViewById(R.id.radio2);
        rb3 = (RadioButton) findViewById(R.id.radio3);
        rb4 = (RadioButton) findViewById(R.id.radio4);
        rb5 = (RadioButton) findViewById(R.id.radio5);
        rb6 = (RadioButton) findViewById(R.id.radio6);
        rb7 = (RadioButton) findViewById(R.id.radio7);        
        et4 = (EditText) findViewById(R.id.editText4); 
        
        // Each visit to this page starts with no photo: path and name NO, and a frame marker of a
        // lone bar.
        CeSeM_init.rutaFotoGuarda = "NO";
        CeSeM_init.nombreFotoGuarda = "NO";
        CeSeM_init.tramaFotoGuarda = "|";
    }
	
	@Override
    public void onBackPressed() {

    }

	/**
	 * Saves the photo path so onCreate can restore mediaFile if the activity is recreated while
	 * the camera is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mediaFile != null)
			outState.putString("mediaFile", mediaFile.getPath());
	}
	
	public void cesem_siguiente(View view){
		validar();	    
	}
			
	/**
	 * The camera writes the full image to the given file, and the result comes back to
	 * onActivityResult under actionCode.
	 */
	private void dispatchTakePictureIntent(int actionCode) {

    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
    	// Null when the directory cannot be made; the camera is then not started.
    	if (fileUri == null) {
    		Toast.makeText(this, "No se puede guardar la fotografía.", Toast.LENGTH_LONG).show();
    		return;
    	}
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
																		
		startActivityForResult(takePictureIntent, actionCode);
		
	}
	
	private static Uri getOutputMediaFileUri(int type) {
	    File file = getOutputMediaFile(type);
	    return file == null ? null : Uri.fromFile(file);
    }
	
	/**
	 * Builds Supervision/<prefix>v.png under external storage, creating the folder if needed; the
	 * name holds no counter, so a second photo in the same visit reuses the same file.
	 */
	private static File getOutputMediaFile(int type) {

	    // External sdcard location
	    mediaStorageDir = new File(
	            Environment.getExternalStorageDirectory()
	                    .getAbsolutePath(),"Supervision");

	    // Create the storage directory if it does not exist
	    if (!mediaStorageDir.exists()) {
	        if (!mediaStorageDir.mkdirs()) {

	            Log.d("Supervision", "failed to create directory");
	            return null;
	        }
	    }
	    
	    // Types other than image and video return null without setting mediaFile.
	    if (type == MEDIA_TYPE_IMAGE){
			
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+  CeSeM_init.nombreGralFoto+"v.png");

		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+  CeSeM_init.nombreGralFoto+"v.mp4");
		} else {
			return null;
		}

	        return mediaFile;
	    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				Toast.makeText(this, "Fotografía capturada con éxito",
						Toast.LENGTH_LONG).show();
				
				// mediaFile here is the file set just before the camera started, or the one
				// restored in onCreate.
				CeSeM_init.rutaFotoGuarda = mediaFile.getPath().toString();
				CeSeM_init.nombreFotoGuarda = CeSeM_init.nombreGralFoto+"v.png";
				// With a photo the marker is |v instead of a lone bar.
				CeSeM_init.tramaFotoGuarda = "|"+"v";
				
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Fotografía cancelada.",
						Toast.LENGTH_LONG).show();
				// A cancelled capture clears the path and marker again, so any earlier photo from
				// this visit is no longer referenced by them.
				CeSeM_init.rutaFotoGuarda = "NO";
				CeSeM_init.tramaFotoGuarda = "|";
			}
		}

		if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this,
						"Video saved to:\n" + data.getData(),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void Foto(View view){
		
		// Any value other than NO, in any case, opens the camera; NO makes the button do nothing.
		if(!CeSeM_init.habilitaFoto.equalsIgnoreCase("NO")){
			dispatchTakePictureIntent(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}
	
	public void validar(){
		
		validar1();
		validar2();
		validar3();
		validar4();
		
							
		// All four questions must be answered; if any pair is empty, a toast is shown and the page
		// stays open.
		if ((hab1 == true)&&(hab2 == true)&&(hab3 == true)&&(hab4 == true)) {
			
			generarData();
		}
		else {
			
			Toast.makeText(getApplicationContext(), "Debe completar el formulario.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void validar1(){
		// The first button of each pair gives 1 and the second gives 0; validar2 to validar4
		// follow the same pattern with rb2/rb3, rb4/rb5 and rb6/rb7.
		if (rb0.isChecked()) {
			
			rg1 = 1;					
			hab1 = true;
		} 
		else if(rb1.isChecked()) {
			
			rg1 = 0;
			hab1 = true;
		} 
		else{
			hab1 = false;
		}
	}
	
	public void validar2(){
		if (rb2.isChecked()) {
			
			rg2 = 1;
						
			hab2 = true;
		} 
		else if(rb3.isChecked()) {			
			
			rg2 = 0;
			hab2 = true;
		} 
		else{			
			hab2 = false;
		}
	}
	
	public void validar3(){
		if (rb4.isChecked()) {
			
			rg3 = 1;
						
			hab3 = true;
		} 
		else if(rb5.isChecked()) {			
			
			rg3 = 0;
			hab3 = true;
		} 
		else{			
			hab3 = false;
		}		
	}
	
	public void validar4(){
		if (rb6.isChecked()) {
			
			rg4 = 1;					
			hab4 = true;
		} 
		else if(rb7.isChecked()) {		
			
			rg4 = 0;
			hab4 = true;
		} 
		else{
			hab4 = false;
		}
	}
	
	public void generarData(){
		
		obs = et4.getText().toString();
									
		// Appends rg1 to rg4 and the observation, closed with two bars; first, second, first and
		// first buttons with note ok add 1|0|1|1|ok|| after general.
		CeSeM_init.guarda = CeSeM_init.general+rg1+"|"+rg2+"|"+rg3+"|"+rg4+"|"+obs+"||";
		
		Log.i("CeSeM", CeSeM_init.guarda);
						
		Intent siguienteIntent = new Intent(this, CeSeM_Armamento.class);
		startActivity(siguienteIntent);
		
		// finish keeps this page off the back stack once the record is built.
		finish();
	}
}
