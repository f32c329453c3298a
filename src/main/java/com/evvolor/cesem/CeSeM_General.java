/*
 * Collects the first page of a supervision form: a guard name and five choice lists. siguiente
 * checks that a name is typed and that no list still shows its prompt. examinar then turns each
 * choice into a number, and generarData joins these with values from CeSeM_init into a
 * pipe-separated record. The record goes to CeSeM_init.general and a photo-name prefix to
 * CeSeM_init.nombreGralFoto, and the flow continues in CeSeM_Guarda.
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class CeSeM_General extends Activity {
	
	Spinner spinner1, spinner2,spinner3,spinner4,spinner5;
	EditText et1;
	/**
	 * Text of the chosen items, read in siguiente and matched against the option strings in
	 * examinar.
	 */
	String selec1,selec2,selec3,selec4,selec5;
	/**
	 * Numeric codes for the five lists, set only by examinar and read only by generarData.
	 */
	int it1,it2,it3,it4,it5;
	int lim;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cesem_general);       
                
        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner1.setFocusable(true);
        spinner1.setFocusableInTouchMode(true);
        spinner1.requestFocus();
        
        // Index 0 of each list is the prompt Seleccione:, which siguiente rejects, so a submitted
        // form has a real choice in every list.
        String[] opciones1 = {"Seleccione:","Recorredor","Porteria","Guia Canino","Supervisor de puesto","Medios Tec. CCTV"};
        
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, opciones1);
        spinner1.setAdapter(adapter1);
        
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        
        String[] opciones2 = {"Seleccione:","Sin Novedad","Ausencia Injustificada","Incapacitado","Permiso no remunerado","Calamidad Domestica"};
        
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, opciones2);
        spinner2.setAdapter(adapter2);
        
        spinner3 = (Spinner) findViewById(R.id.spinner3);
        
        String[] opciones3 = {"Seleccione:","Sin Novedad","Turno Adicional","Guarda Disponible"};
        
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, opciones3);
        spinner3.setAdapter(adapter3);
        
        spinner4 = (Spinner) findViewById(R.id.spinner4);
        
        String[] opciones4 = {"Seleccione:","Sin Novedad","Dormido","Evadido del Puesto","Abandono del Puesto","Mal uso de elementos asignados","Mal uso de elementos cliente","Bajo efectos de alcohol","Enfermo"};
        
        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, opciones4);
        spinner4.setAdapter(adapter4);
        
        spinner5 = (Spinner) findViewById(R.id.spinner5);
        
        String[] opciones5 = {"Seleccione:","Sin Novedad","Citacion a descargos","Relevo inmediato"};
        
        ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, opciones5);
        spinner5.setAdapter(adapter5);
        
        et1 = (EditText) findViewById(R.id.editText1);
        
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et1.getWindowToken(), 0);
    }
	
	/**
	 * Empty override so the back key does nothing; this page can be left only through siguiente.
	 */
	@Override
    public void onBackPressed() {

    }
	
	public void siguiente(View view){
		
		selec1 = spinner1.getSelectedItem().toString();
		selec2 = spinner2.getSelectedItem().toString();
		selec3 = spinner3.getSelectedItem().toString();
		selec4 = spinner4.getSelectedItem().toString();
		selec5 = spinner5.getSelectedItem().toString();
		
		// Only the length is checked, so a name made only of spaces passes.
		int longitud = et1.getText().length();
		String validar = "Seleccione:";
		
		if(longitud == 0){
			
			Toast.makeText(getApplicationContext(), "Debe ingresar el nombre del guarda.", Toast.LENGTH_SHORT).show();
			
		}
		else{
			// Each choice is compared with the prompt text, ignoring case, so any list still on
			// its first item blocks the form.
			if(selec1.equalsIgnoreCase(validar) || selec2.equalsIgnoreCase(validar) || selec3.equalsIgnoreCase(validar) || selec4.equalsIgnoreCase(validar) || selec5.equalsIgnoreCase(validar) ){
				
				Toast.makeText(getApplicationContext(), "Debe seleccionar una opción válida.", Toast.LENGTH_SHORT).show();
			
			}
			else{
				
				examinar();
			}	
		}
		
		
	}
	
	/**
	 * Each chain ends in an else that takes the last option of its list; since the prompt was
	 * already rejected, only that last option reaches it, so Medios Tec. CCTV gives it1 = 5.
	 */
	public void examinar(){
		if (selec1.equalsIgnoreCase("Recorredor")) {
			
			it1 = 1;
			
			  } 
		else if(selec1.equalsIgnoreCase("Porteria")) {
			
			it1 = 2;
			
			} 
		else if(selec1.equalsIgnoreCase("Guia Canino")) {
			
			it1 = 3;
			
			} 
		else if(selec1.equalsIgnoreCase("Supervisor de puesto")) {
			
			it1 = 4;		
			
			} 
		else{
			
			it1 = 5;			  
			}
		
		if (selec2.equalsIgnoreCase("Sin Novedad")) {
			
			it2 = 0;
			
			  } 
		else if(selec2.equalsIgnoreCase("Ausencia Injustificada")) {
			
			// Codes here do not follow list order: Ausencia Injustificada is 2 and Incapacitado is
			// 1, and Sin Novedad is 0 instead of 1 as in the other lists.
			it2 = 2;
			
			}  
		else if(selec2.equalsIgnoreCase("Incapacitado")) {
			
			it2 = 1;
			
			} 
		else if(selec2.equalsIgnoreCase("Permiso no remunerado")) {
			
			it2 = 3;
		
			} 
		else{
			
			it2 = 4;
			
			}
		
		if (selec3.equalsIgnoreCase("Sin Novedad")) {
			
			it3 = 1;
			
			  } 
		else if(selec3.equalsIgnoreCase("Turno Adicional")) {
			
			it3 = 2;
			
			}  
		else{
			
			it3 = 3;
			
		}
		
		if (selec4.equalsIgnoreCase("Sin Novedad")) {
			
			it4 = 1;
			
		} 
		else if(selec4.equalsIgnoreCase("Dormido")) {
			
			it4 = 2;
			
		}
		else if(selec4.equalsIgnoreCase("Evadido del Puesto")) {
			
			it4 = 3;
		
			}  
		else if(selec4.equalsIgnoreCase("Abandono del Puesto")) {
			
			it4 = 4;
		
		} 
		else if(selec4.equalsIgnoreCase("Mal uso de elementos asignados")) {
		
			it4 = 5;
			
		} 
		else if(selec4.equalsIgnoreCase("Mal uso de elementos cliente")) {
			
			it4 = 6;
			
		} 
		else if(selec4.equalsIgnoreCase("Bajo efectos de alcohol")) {
			
			it4 = 7;
			
		} 
		else{
			
			it4 = 8;
			
		}
		
		if (selec5.equalsIgnoreCase("Sin Novedad")) {
			
			it5 = 1;
			
		} 
		else if(selec5.equalsIgnoreCase("Citacion a descargos")) {
			
			it5 = 2;
			
		}
		else{
			
			it5 = 3;
			
		}
		
	    generarData();
	}
	
	public void generarData(){
		
		// Reads the static fields of CeSeM_init as they stand when the form is submitted.
		String data = CeSeM_init.documento+"|"+CeSeM_init.latitud+"|"+CeSeM_init.longitud+"|"+CeSeM_init.hora;
							
		// Fields are IMEI, type 03, the data above, then it1, the typed name, it3 before it2, it4
		// and it5, closed with two bars; Porteria, four Sin Novedad choices and name X end in
		// |2|X|1|0|1|1||.
		CeSeM_init.general = CeSeM_init.IMEI+"|"+"03"+"|"+data+"|"+it1+"|"+et1.getText().toString()+"|"+it3+"|"+it2+"|"+it4+"|"+it5+"||";
		// Prefix shared by this visit's photo files; CeSeM_Guarda appends v.png to it.
		CeSeM_init.nombreGralFoto = CeSeM_init.codClient+"-"+CeSeM_init.IMEI+"-"+CeSeM_init.hora+"-";
		
		Log.i("CeSeM", CeSeM_init.general);
		Log.i("CeSeM", "Foto: "+CeSeM_init.nombreGralFoto);
		
		Intent siguienteIntent = new Intent(this, CeSeM_Guarda.class);
		startActivity(siguienteIntent);
		// finish removes this page from the back stack, so it cannot be reopened with back once
		// the record is built.
		finish();
	}
}
