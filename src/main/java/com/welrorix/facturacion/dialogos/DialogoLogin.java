/*
 * Asks for a password before the main menu loads. It then records in a static flag whether the
 * session has admin access. The constructor reads PRIVATE_MODE_SELLER from the parametros table,
 * and only the value "1" shows the admin checkbox. Accept picks a stored password key, compares it
 * with the typed text, sets the flag, and calls cargarMenu on the host. The host must be an
 * ActividadPrincipal. Cancel and Back both finish the host activity. getAccesoConAdmin is a static
 * check that other code can call with a DbAdapter.
 */
package com.welrorix.facturacion.dialogos;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welrorix.facturacion.ActividadPrincipal;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.utiles.CodificadorBase64;

public class DialogoLogin extends Dialog {
	
	Activity actividad;
	private TextView txError;
	private Button btn_aceptar;
	private Button btn_cancelar;
	private EditText etPassword;
	private DbAdapter mDbHelper;
	private CheckBox accesoadmin;
	private boolean mostraraccesoadmin = false;
	/**
	 * Shared by every instance and caller. It starts false and is written only by a successful
	 * login and by getAccesoConAdmin.
	 */
	public static boolean AccesoConAdmin = false;
   public DialogoLogin(Activity context,DbAdapter mDbHelp) {
       super(context);
       actividad = context;
       mDbHelper = mDbHelp;
       
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
       setContentView(R.layout.layoutlogin);
       
       etPassword = (EditText)findViewById(R.id.secretPwd);
       btn_aceptar = (Button)findViewById(R.id.btn_aceptar);
       btn_cancelar = (Button)findViewById(R.id.btn_cancelar);
       txError = (TextView)findViewById(R.id.errorlogin);
       accesoadmin = (CheckBox)findViewById(R.id.checkBoxlogin);
       
       Cursor ListaCursorini=mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "PRIVATE_MODE_SELLER");
     	
		mostraraccesoadmin = false;
        accesoadmin.setVisibility(View.GONE);
        if (ListaCursorini.moveToFirst()){
     				String pMode = ListaCursorini.getString(ListaCursorini.getColumnIndex("valor"));
     				if (!("".equals(pMode))  && pMode!=null){
     					if ("1".equals(pMode)) {
     						mostraraccesoadmin = true;
     						accesoadmin.setVisibility(View.VISIBLE);
     					} 
     				}
        }
		
        
        ListaCursorini.close();
        btn_aceptar.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   Cursor ListaCursor;
        	   txError.setVisibility(View.GONE);
        	   // Key choice: the checkbox visible and checked uses ADMIN_PASSWORD, visible and
        	   // unchecked uses SELLER_PASSWORD, and hidden always uses ADMIN_PASSWORD.
        	   if (mostraraccesoadmin){
        		   
	        		   
	        		  if (accesoadmin.isChecked()) { 
	        			  ListaCursor=mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "ADMIN_PASSWORD");
	        		  }	else { 
	        			  ListaCursor=mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "SELLER_PASSWORD");
	        		  }
	                
        	   } else {
        		   ListaCursor=mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "ADMIN_PASSWORD");
        	   }
                
        	   // With no row for the key, Accept does nothing: no error is shown and the dialog
        	   // stays open.
        	   if (ListaCursor.moveToFirst()){
        		   // Newlines are removed from the stored value before it is compared.
        		   String pwd = ListaCursor.getString(ListaCursor.getColumnIndex("valor")).replace("\n", "");
        		  
        		   // An empty stored value accepts only an empty entry, compared as plain text
        		   // without encoding. The flag is false only when the checkbox is visible and
        		   // unchecked; otherwise it is true.
        		   if ("".equals(pwd) && "".equals(etPassword.getText().toString()) ) {        			   
            			   //Login correcto  (no tiene clave)
        			   if (!accesoadmin.isChecked() && mostraraccesoadmin)
        				   DialogoLogin.setAccesoConAdmin(false);	
        			   else 
   						   DialogoLogin.setAccesoConAdmin(true);	
	                    ((ActividadPrincipal) actividad).cargarMenu();
	                    dismiss();
                   }
        		   else { 
	        		   
	        		   // The typed text goes through getEncodedPassword, and that result is
	        		   // compared with the stored value.
	        		   CodificadorBase64 cb64 = new CodificadorBase64(etPassword.getText().toString());
	        		 
		                if (!(cb64.getEncodedPassword().equals(pwd))) { 
		                	//Login incorrecto
		                	txError.setVisibility(View.VISIBLE);		                	
		                    
		                } else {
		                	//Login correcto
		                	if (!accesoadmin.isChecked() && mostraraccesoadmin)
		        				DialogoLogin.setAccesoConAdmin(false);	
		        			else 
		   						  DialogoLogin.setAccesoConAdmin(true);	
		                	((ActividadPrincipal) actividad).cargarMenu();
		                	dismiss();
		                	
		                }
		           }
		        }   
        	   ListaCursor.close();
           }
        });

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // se ha pulsado en cancelar.
                 actividad.finish();
                dismiss();
            }
         });

   }
   
   @Override
   public void onBackPressed() {
	   // Back closes the host activity as well, so the app cannot be used without logging in.
	   actividad.finish();
       dismiss();
   }
   
   /**
    * If PRIVATE_MODE_ADMIN is missing or not exactly "1", the flag is forced to true. Otherwise
    * the value from the last login is returned, which is false before any login.
    */
   public static boolean getAccesoConAdmin(DbAdapter mDbHelper) {
	   		 boolean activadoAccesoAdmin = false;
	         Cursor ListaCursor=mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "PRIVATE_MODE_ADMIN");
	 		if (ListaCursor.moveToFirst()){
				String pMode = ListaCursor.getString(ListaCursor.getColumnIndex("valor"));
				if (!("".equals(pMode)) && pMode!=null){
					if ("1".equals(pMode)) {
						activadoAccesoAdmin = true;
					}	
				}
			}
	 		if (!activadoAccesoAdmin) 
	 			DialogoLogin.setAccesoConAdmin(true);
	 		ListaCursor.close();
	 		return DialogoLogin.AccesoConAdmin;
   }
	   
   public static void setAccesoConAdmin(boolean accesoconadmin) {
	   DialogoLogin.AccesoConAdmin = accesoconadmin;
   }
}
