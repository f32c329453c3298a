/*
 * Collects one risk step of a longer form: two yes/no answers, each with a remarks field, plus an
 * optional camera photo for each. siguiente_riesgos checks both answers, and only when both are
 * chosen does generarData build CeSeM_init.riesgos and open CeSeM_Documental. The photo buttons
 * start the camera toward a file named from CeSeM_init.nombreGralFoto plus r or s.
 * onActivityResult then records that path and name in CeSeM_init and rebuilds tramaFotoRiesgos.
 * The file being captured is kept in the static mediaFile and in the saved state, so the result
 * can still be matched after the activity is recreated.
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

/**
 * Form step for risks: unsafe conditions and unsafe acts, each with its remarks and its photo. It
 * appends its fields to CeSeM_init.elementos and then hands over to CeSeM_Documental.
 */
public class CeSeM_Riesgos extends Activity
{
	/**
	 * rb1/rb2 feed rg1 and rb3/rb4 feed rg2; in generarData, et3 is written after rg1 and et6
	 * after rg2.
	 */
	RadioButton rb1,rb2,rb3,rb4;
	EditText et3,et6;
	/**
	 * Boxed and null until validar1/validar2 run; siguiente_riesgos always runs both before
	 * reading them, so its test never unboxes null.
	 */
	Boolean hab1,hab2;
	int rg1,rg2;
	
	/**
	 * Static, so the capture target survives a new instance of this activity; one file serves both
	 * photo kinds, so only the last started capture is tracked.
	 */
	static File mediaStorageDir;
	static File mediaFile;
	/**
	 * These request codes tell onActivityResult which photo came back.
	 */
	private static final int CAPTURE_CONDICIONES_REQUEST_CODE = 100;
	private static final int CAPTURE_ACTOS_REQUEST_CODE = 101;
    
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.cesem_riesgos);
        // The camera may outlive this process; the photo's path comes back with the saved state.
        if (icicle != null && icicle.getString("mediaFile") != null)
        	mediaFile = new File(icicle.getString("mediaFile"));

        rb1=(RadioButton)findViewById(R.id.radio0);
        // Lets the first radio button hold focus even in touch mode, so the screen opens on it.
        rb1.setFocusable(true);
        rb1.setFocusableInTouchMode(true);
        rb1.requestFocus();
        rb2=(RadioButton)findViewById(R.id.radio1);
        rb3=(RadioButton)findViewById(R.id.radio2);
        rb4=(RadioButton)findViewById(R.id.radio3);
        et3=(EditText)findViewById(R.id.editText3);
        et6=(EditText)findViewById(R.id.editText6);
        // "|" means no photo; a photo from an earlier record is not carried into this one.
        CeSeM_init.rutaFotoCondiciones = "NO";
        CeSeM_init.nombreFotoCondiciones = "NO";
        CeSeM_init.rutaFotoActos = "NO";
        CeSeM_init.nombreFotoActos = "NO";
        // Two empty slots, one per photo kind, conditions first and acts second; onActivityResult
        // rebuilds this same shape.
        CeSeM_init.tramaFotoRiesgos = "|" + "|";
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (mediaFile != null)
    		outState.putString("mediaFile", mediaFile.getPath());
    }

    /**
     * The empty body makes the back key do nothing, so the step is left only through generarData.
     */
    public void onBackPressed()
    {
    	
    }
    
    public void siguiente_riesgos(View view)
    {
    	// Both validations must run before the check, since each sets its own flag; skipping one
    	// would leave its flag stale or null.
    	validar1();
    	validar2();
    	if(hab1&&hab2)
    	{
    		generarData();
        }
    	else
    	{
    		Toast.makeText(getApplicationContext(),"Debe completar el formulario.",Toast.LENGTH_SHORT).show();
    	}
    }
    
    public void fotoCondiciones(View view)
    {
    	// Photos are off when habilitaFoto is NO in any letter case; the tap is then ignored with
    	// no message.
    	if(!CeSeM_init.habilitaFoto.equalsIgnoreCase("NO")){
    		dispatchTakePictureIntent(CAPTURE_CONDICIONES_REQUEST_CODE, "r");
    	}
    }
    
    public void fotoActos(View view)
    {
    	if(!CeSeM_init.habilitaFoto.equalsIgnoreCase("NO")){
    		dispatchTakePictureIntent(CAPTURE_ACTOS_REQUEST_CODE, "s");
    	}
    }
    
    // The letter names the photo: "r" for unsafe conditions, "s" for unsafe acts.
    private void dispatchTakePictureIntent(int actionCode, String letra)
    {
    	// The file name is fixed per kind, so a retake of the same kind writes over the earlier
    	// picture.
    	mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Supervision");
    	// A failed mkdirs is only logged; the capture is still started toward that path.
    	if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
    		Log.d("Supervision", "failed to create directory");
    	}
    	mediaFile = new File(mediaStorageDir.getPath() + File.separator + CeSeM_init.nombreGralFoto + letra + ".png");
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// The camera writes the image to this file and its result carries no picture, which is why
    	// onActivityResult reads the path from mediaFile.
    	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
    	startActivityForResult(takePictureIntent, actionCode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// A cancel after an earlier success of the same kind sets that kind back to NO, dropping
    	// the earlier photo from the record.
    	boolean ok = resultCode == RESULT_OK;
    	if (ok) {
    		Toast.makeText(this, "Fotografía capturada con éxito", Toast.LENGTH_LONG).show();
    	} else {
    		Toast.makeText(this, "Fotografía cancelada.", Toast.LENGTH_LONG).show();
    	}
    	// Any other request code leaves both photos as they were, but the frame below is still
    	// rebuilt.
    	if (requestCode == CAPTURE_CONDICIONES_REQUEST_CODE) {
    		CeSeM_init.rutaFotoCondiciones = ok ? mediaFile.getPath() : "NO";
    		CeSeM_init.nombreFotoCondiciones = ok ? CeSeM_init.nombreGralFoto + "r.png" : "NO";
    	} else if (requestCode == CAPTURE_ACTOS_REQUEST_CODE) {
    		CeSeM_init.rutaFotoActos = ok ? mediaFile.getPath() : "NO";
    		CeSeM_init.nombreFotoActos = ok ? CeSeM_init.nombreGralFoto + "s.png" : "NO";
    	}
    	// Example: only the acts photo taken gives "|" + "|s" = "||s"; both give "|r|s"; none
    	// gives "||".
    	CeSeM_init.tramaFotoRiesgos = (CeSeM_init.rutaFotoCondiciones.equals("NO") ? "|" : "|r")
    			+ (CeSeM_init.rutaFotoActos.equals("NO") ? "|" : "|s");
    }
    
    /**
     * rb1 sets rg1 = 1 and rb2 sets rg1 = 0, both with hab1 true; with neither checked hab1 is
     * false and rg1 keeps its last value.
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
	
	/**
	 * Same rule as validar1 for rb3/rb4, rg2 and hab2.
	 */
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
    
	public void generarData()
    {
    	// Appends rg1, et3's text, rg2, et6's text and a closing "||" to elementos. Example with
    	// rb1, "ok", rb4 and empty second remarks: elementos + "1|ok|0|||".
    	CeSeM_init.riesgos=CeSeM_init.elementos+rg1+"|"+et3.getText().toString()+"|"+rg2+"|"+et6.getText().toString()+"||";
    	Log.i("CeSeM",CeSeM_init.riesgos);
        Intent i1=new Intent(this,CeSeM_Documental.class);
        startActivity(i1);
        // finish takes this step off the back stack, so CeSeM_Documental does not return here.
        finish();
    }
}
