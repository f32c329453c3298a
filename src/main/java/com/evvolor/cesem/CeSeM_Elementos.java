/*
 * Collects four yes/no answers and a note, and appends them to CeSeM_init.comunicaciones to form
 * CeSeM_init.elementos. When the form is complete, it opens CeSeM_Riesgos and finishes this
 * screen; otherwise it shows a toast and stays.
 */
package com.evvolor.cesem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

public class CeSeM_Elementos extends Activity
{
	RadioButton rb1,rb2,rb3,rb4,rb5,rb6,rb7,rb8;
	EditText et2;
	Boolean hab1,hab2,hab3,hab4;
	int rg1,rg2,rg3,rg4;
    
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.cesem_elementos);

        rb1=(RadioButton)findViewById(R.id.radio1);
        rb1.setFocusable(true);
        rb1.setFocusableInTouchMode(true);
        rb1.requestFocus();
        rb2=(RadioButton)findViewById(R.id.radio2);
        rb3=(RadioButton)findViewById(R.id.radio3);
        rb4=(RadioButton)findViewById(R.id.radio4);
        rb5=(RadioButton)findViewById(R.id.radio5);
        rb6=(RadioButton)findViewById(R.id.radio6);
        rb7=(RadioButton)findViewById(R.id.radio7);
        rb8=(RadioButton)findViewById(R.id.radio8);
        et2=(EditText)findViewById(R.id.editText2);
    }
    
    public void onBackPressed()
    {
    	
    }
    
    /**
     * The View argument is unused; all the work happens in validar.
     */
    public void siguiente_elem(View view)
    {
    	validar();
    }
    
    /**
     * All four checks run before the test, so every hab value is set before unboxing, and the data
     * is stored only when each pair has an answer.
     */
    public void validar()
    {
    	validar1();
    	validar2();
    	validar3();
    	validar4();
    	if(hab1&&hab2&&hab3&&hab4)
    	{
    		generarData();
        }
    	else
    	{
    		Toast.makeText(getApplicationContext(),"Debe completar el formulario.",Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * In each pair the first button records 1 and the second records 0; with neither checked, hab
     * becomes false and rg keeps its old value.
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
    
	public void generarData()
    {
    	// For example, prefix C, answers 1, 1, 0, 1 and the note "x" give C + "1|1|0|1|x||".
    	CeSeM_init.elementos=CeSeM_init.comunicaciones+rg1+"|"+rg2+"|"+rg3+"|"+rg4+"|"+et2.getText().toString()+"||";
    	Log.i("CeSeM",CeSeM_init.elementos);
        Intent i1=new Intent(this,CeSeM_Riesgos.class);
        startActivity(i1);
        // finish removes this screen from the back stack, so it cannot be revisited.
        finish();
    }
}
