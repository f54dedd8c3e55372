/*
 * Lists, adds, renames and deletes product categories kept in the CategoriasArticulo table of the
 * "DBFacturacion" SQLite database. Rows shown belong to the current user
 * (GestionUsuarios.getIdUsuario) or are shared with Idusuario 0, sorted by Descripcion. A tap
 * opens a rename dialog, a long press asks before deleting, and the button opens an add dialog.
 * The entry whose text equals R.string.txotros is refused for both rename and delete. The click
 * handlers store the chosen text in descrip, which modificarCategoria and borrarCategoria then
 * read. Each change opens the database through abrirBaseDatos, closes it, and calls
 * listarCategorias to rebuild the list.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.db.BaseDatos;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

public class CategoriasProductos extends Activity {
	/**
	 * The current add or rename dialog; its listeners find their views through this field, so each
	 * new dialog replaces it.
	 */
	private Dialog dialog;
	/**
	 * Reassigned by every abrirBaseDatos call and closed by whoever opened it, including
	 * listarCategorias.
	 */
	private SQLiteDatabase baseDatos;
	/**
	 * Text of the last tapped or long-pressed row; a rename or delete acts on this value.
	 */
	private String descrip;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.categoriasarticulos);
		TextView usuario = (TextView) findViewById(R.id.textUsuario);
		SharedPreferences preferenciasUsuario = getSharedPreferences("PreferenciasUsuarios",Context.MODE_PRIVATE);
		usuario.setText(preferenciasUsuario.getString("nombre", "Usuario"));
		ImageView imgAyuda=(ImageView) findViewById(R.id.imagenAyuda);
		imgAyuda.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final DialogoResultado dR = new DialogoResultado(CategoriasProductos.this);
				dR.mostrarResultado(getString(R.string.ayudaCategorias));
				dR.show();
			}
		});
		setTitle(getString(R.string.txcfcategoriasprod));	
		listarCategorias();
		Button btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				agregarCategoria();
			}
		});
		
		final ListView lista = (ListView)findViewById(R.id.listaCateg);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListAdapter adaptador = (ListAdapter)parent.getAdapter();
				descrip = adaptador.getItem(position).toString();
				// Compared with the localized string, so the protected entry is recognised by its
				// displayed text.
				if(descrip.equals(getString(R.string.txotros))){
					Toast.makeText(CategoriasProductos.this, getString(R.string.txerrmsg7), Toast.LENGTH_SHORT).show();
				}else{
					modificarCategoria();	
				}
			}
		});
		
		lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListAdapter adaptador = (ListAdapter)parent.getAdapter();
				descrip = adaptador.getItem(position).toString();
				// Only categories other than the protected one get the confirmation dialog;
				// choosing yes calls borrarCategoria with the current descrip.
				if(!descrip.equals(getString(R.string.txotros))){
					AlertDialog.Builder menuCateg = new AlertDialog.Builder(CategoriasProductos.this);
					menuCateg.setTitle(getString(R.string.txmsg14) + " '" + descrip + "'?");
					menuCateg.setMessage(getString(R.string.txmsg21));
					menuCateg.setPositiveButton(getString(R.string.si),new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   borrarCategoria();
	                   }
	               });
					menuCateg.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
				
					AlertDialog alert = menuCateg.create();   
					alert.show();
				}else{
					Toast.makeText(CategoriasProductos.this, getString(R.string.txerrmsg6), Toast.LENGTH_SHORT).show();
				}
				// Returning true marks the long press as handled, so the normal click listener
				// does not also fire.
				return true;
			}
		});
		
		Anuncios.cargarAnuncios(this);
	}

	@SuppressWarnings("deprecation")
	private boolean abrirBaseDatos(){
		// A new helper is made on each call; the returned connection is stored in baseDatos.
		BaseDatos baseDatosHelper = new BaseDatos(this,"DBFacturacion",null,1);
	    baseDatos = baseDatosHelper.getWritableDatabase(); 
	    if(baseDatos != null){
	    	return true;
	    }else{
	    	return false;
	    }
	}
	
	private void listarCategorias(){
		ListView lista = (ListView)findViewById(R.id.listaCateg);
		if(!abrirBaseDatos()){
			Toast.makeText(this, getString(R.string.txerrmsg8), Toast.LENGTH_LONG).show();
			baseDatos.close();
			finish();
		}else{
			// Shared rows (Idusuario 0) are listed alongside the user's own.
			Cursor cur = baseDatos.rawQuery("SELECT * " +
			        "FROM CategoriasArticulo " +
			        "WHERE Idusuario=" + GestionUsuarios.getIdUsuario(this) + 
			        " OR Idusuario=0 " +
			        "ORDER BY Descripcion", null );		 			
		 	
			// The array is sized to the row count; column index 1 is read as the description,
			// which relies on the column order of CategoriasArticulo because the query selects *.
			String[] listaCateg = new String[cur.getCount()];
			if(cur.moveToFirst()){
				int i = 0;
				do{
					listaCateg[i] = cur.getString(1);
					i++;
				}while(cur.moveToNext());
			}
			// Items are plain strings, which is why the click handlers recover the category text
			// with toString.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.itemcateg,listaCateg);
			lista.setAdapter(adapter);
			cur.close();
			baseDatos.close();
		}
	}
	
	private boolean agregarCategoria(){
		// Accept only dismisses the dialog; a back press or outside tap cancels it, and onCancel
		// writes the txcancelado marker into textCateg before onDismiss runs, so onDismiss can
		// tell a cancel from an accept.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialogocategoria);
		TextView txTitulo = (TextView)dialog.findViewById(R.id.txTitulo);
		txTitulo.setText(R.string.txnuevacategoria);
		dialog.setCancelable(true);
		
		Button btnAceptar = (Button) dialog.findViewById(R.id.botonAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				TextView descripcion = (TextView)dialog.findViewById(R.id.textCateg);
    			descripcion.setText(getString(R.string.txcancelado));
			}			
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				EditText editTx = (EditText)dialog.findViewById(R.id.editDescrip);
				TextView descripcion = (TextView)dialog.findViewById(R.id.textCateg);
				
				// Saves only when the dialog was not cancelled and the entered text is not empty.
				if(!(descripcion.getText().toString().
						equals(getString(R.string.txcancelado)))&&!"".equals(
						editTx.getEditableText().toString())){
					if(abrirBaseDatos()){
						//Guardar categoria de articulo
		    			Cursor cur = baseDatos.rawQuery("SELECT *" +
		    					" FROM CategoriasArticulo WHERE Descripcion=?"+
		    					" AND (Idusuario=" + GestionUsuarios.getIdUsuario(CategoriasProductos.this) + 
		    					" OR Idusuario=0) ",
		    			new String[] { Utiles.eliminarCaracteresProhibidos(editTx.getText().toString())});
		    			if(!cur.moveToFirst()){
		    				ContentValues reg = new ContentValues();
		    				reg.put("Descripcion", Utiles.eliminarCaracteresProhibidos(editTx.getText().toString()));
		    				reg.put("Idusuario", GestionUsuarios.getIdUsuario(CategoriasProductos.this));
		    				baseDatos.insert("CategoriasArticulo", null, reg);
		    				// Closed before listarCategorias, which opens its own connection into
		    				// the same field.
		    				baseDatos.close();
		    				listarCategorias();
		    				Toast.makeText(CategoriasProductos.this, getString(R.string.txmsg1), Toast.LENGTH_LONG).show();
		    			}
		    			cur.close();
		    			baseDatos.close();
					}
				}
			}
		});
		
		dialog.show();
		return true;
	}
	
	private void modificarCategoria(){
		dialog = new Dialog(this);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialogocategoria);
		TextView txTitulo = (TextView)dialog.findViewById(R.id.txTitulo);
		txTitulo.setText(R.string.txmodificarcategoria);
		EditText editTx = (EditText)dialog.findViewById(R.id.editDescrip);
		// The field starts with the current name so the user edits it in place.
		editTx.setText(descrip);
		TextView descripcion = (TextView)dialog.findViewById(R.id.textCateg);
		// textCateg keeps the original name as the update key; a cancel overwrites it with the
		// marker, which stops the update.
		descripcion.setText(descrip);
		dialog.setCancelable(true);
		dialog.show();
		
		Button btnAceptar = (Button) dialog.findViewById(R.id.botonAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});        
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				TextView descripcion = (TextView)dialog.findViewById(R.id.textCateg);
    			descripcion.setText(getString(R.string.txcancelado));
			}			
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				EditText editTx = (EditText)dialog.findViewById(R.id.editDescrip);
				TextView descripcion = (TextView)dialog.findViewById(R.id.textCateg);
				if(!(descripcion.getText().toString().equals(getString(R.string.txcancelado)))&&!"".equals(
						editTx.getEditableText().toString())){
					if(abrirBaseDatos()){
		    			Cursor cur = baseDatos.rawQuery("SELECT *" +
		    					" FROM CategoriasArticulo WHERE Descripcion=?"+
		    					" AND (Idusuario=" + GestionUsuarios.getIdUsuario(CategoriasProductos.this) + 
		    					" OR Idusuario=0) ",
		    			new String[] { Utiles.eliminarCaracteresProhibidos(editTx.getText().toString()) });
		    			// An update is skipped when the new name already exists, including when it
		    			// was left unchanged.
		    			if(!cur.moveToFirst()){
		    				ContentValues reg = new ContentValues();
		    				reg.put("Descripcion", Utiles.eliminarCaracteresProhibidos(editTx.getText().toString()));
		    				reg.put("Idusuario", GestionUsuarios.getIdUsuario(CategoriasProductos.this));
		    				// Renaming "Bebidas" to "Refrescos" sets Descripcion to "Refrescos"
		    				// where Descripcion is "Bebidas" and Idusuario is the current user, so
		    				// shared rows with Idusuario 0 are left as they are.
		    				baseDatos.update("CategoriasArticulo", reg, "Descripcion=? AND Idusuario=?", 
		    						new String[] { descripcion.getText().toString(), String.valueOf(GestionUsuarios.getIdUsuario(CategoriasProductos.this))});
		    				baseDatos.close();
		    				listarCategorias();
		    			}
		    			cur.close();
		    			baseDatos.close();
					}
				}
			}
		});
	}
	
	private boolean borrarCategoria(){
		if(abrirBaseDatos()){
			Cursor cur = baseDatos.rawQuery("SELECT IdCategoria " +
			        " FROM CategoriasArticulo" +
			        " WHERE Descripcion=? AND Idusuario=?", new String[]{descrip, String.valueOf(GestionUsuarios.getIdUsuario(this))});
			// The lookup matches only rows owned by the current user. Articles of the category found are moved to
			// category 1 before the delete, so none keep the removed id.
			if(cur.moveToFirst()){
				baseDatos.execSQL("UPDATE Articulos SET Categoria=1" +
									" WHERE Categoria=" + cur.getInt(0) + " ");
			}
			// Uses the same key as the lookup; when no row matched, nothing is deleted.
			baseDatos.delete("CategoriasArticulo", "Descripcion=? AND Idusuario=?", new String[]{descrip, String.valueOf(GestionUsuarios.getIdUsuario(this))});
			cur.close();
			baseDatos.close();
			// Rebuilds the list so the removed entry disappears.
			listarCategorias();
			return true;
		}else{
			// When the database cannot be opened, nothing is changed and only this message is
			// shown.
			Toast.makeText(this, getString(R.string.txerrmsg1), Toast.LENGTH_LONG).show();
			return false;
		}
	}
}
