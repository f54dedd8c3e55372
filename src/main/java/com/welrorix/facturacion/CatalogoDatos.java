/*
 * Shows the data-catalog menu and opens the matching management screen when an entry is tapped.
 * onCreate builds a list of ElementoMenu entries, each carrying a number that the click handler
 * switches on to pick the Intent to start. Which entries appear depends on
 * Tienda.personalizarMenuAdquirido and ConfiguracionFactura.mostrarOrdenes. The header shows the
 * user name stored under "nombre" in the "PreferenciasUsuarios" preferences. onActivityResult
 * reads that name again when a screen started for result returns.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorix.facturacion.adaptadores.AdaptadorMenu;
import com.welrorix.facturacion.objetos.ElementoMenu;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class CatalogoDatos extends Activity {
			
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Called before setContentView, so any theme it applies is in place when the layout is
		// inflated.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.catalogodatos);
		setTitle(getString(R.string.txcfcatalogodatos));
		TextView usuario = (TextView) findViewById(R.id.textUsuario);
		SharedPreferences preferenciasUsuario = getSharedPreferences("PreferenciasUsuarios",Context.MODE_PRIVATE);
		// Falls back to "Usuario" when no name has been stored yet.
		usuario.setText(preferenciasUsuario.getString("nombre", "Usuario"));
		ImageView imgAyuda=(ImageView) findViewById(R.id.imagenAyuda);
		imgAyuda.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final DialogoResultado dR = new DialogoResultado(CatalogoDatos.this);
				dR.mostrarResultado(getString(R.string.ayudaCatalogo));
				dR.show();
			}
		});
		ListView lista = (ListView)findViewById(R.id.listaCatalogo);		
		// The last number given to each entry (0, 1, 3 to 8) matches a case of the click switch
		// below, so the screen opened depends on that number, not on the row position.
		ElementoMenu elms[] = new ElementoMenu[2];
		elms[0] = new ElementoMenu(getString(R.string.datosusuario), R.drawable.ic_carpeta, 0, 0);
		elms[1] = new ElementoMenu(getString(R.string.configuracion), R.drawable.ic_carpeta, 0, 1);
		ArrayList<ElementoMenu> elementos = new ArrayList<ElementoMenu>();
		elementos.addAll(Arrays.asList(elms));
		// Clients (3) are added in both branches, but providers (4) only in the else branch: with
		// the purchase made and orders hidden the menu has 7 entries, otherwise 8.
		if(Tienda.personalizarMenuAdquirido(this) && !ConfiguracionFactura.mostrarOrdenes(this)){
			elementos.add(new ElementoMenu(getString(R.string.clientes), R.drawable.ic_carpeta, 0, 3));
		}else{
			elementos.add(new ElementoMenu(getString(R.string.clientes), R.drawable.ic_carpeta, 0, 3));
			elementos.add(new ElementoMenu(getString(R.string.proveedores), R.drawable.ic_carpeta, 0, 4));
		}
		elementos.addAll(Arrays.asList(new ElementoMenu(getString(R.string.vendedores), R.drawable.ic_carpeta, 0, 5), 
				new ElementoMenu(getString(R.string.productos), R.drawable.ic_carpeta, 0, 6),
				new ElementoMenu(getString(R.string.categprod), R.drawable.ic_carpeta, 0, 7),
				new ElementoMenu(getString(R.string.conf_textos1), R.drawable.ic_carpeta, 0, 8)));
		// Passing a zero-length array makes toArray allocate one of exactly the list's size.
		final AdaptadorMenu adap = new AdaptadorMenu(CatalogoDatos.this,elementos.toArray(new ElementoMenu[0])); 
		lista.setAdapter(adap);
		
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {		

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Reading the entry's id rather than using pos keeps the cases right when
				// providers are left out, e.g. position 3 then holds sellers with id 5.
				int opcion = ((AdaptadorMenu)parent.getAdapter()).getItem(pos).getId();
				switch(opcion){
					case 0:{
						Intent intent = new Intent(CatalogoDatos.this,GestionUsuarios.class);
						// The only screen started for result, so that onActivityResult can refresh
						// the header after the user data may have changed.
						startActivityForResult(intent, 0);
						break;
					}
					case 1:{
						Intent intent = new Intent(CatalogoDatos.this,ConfiguracionFactura.class);
						startActivity(intent);
						break;
					}
					case 2:{
						Intent intent = new Intent(CatalogoDatos.this,ConfiguracionFactura.class);
						intent.putExtra("TipoDocumento", 1);
						startActivity(intent);
						break;
					}
					case 3:{
						Intent intent = new Intent(CatalogoDatos.this, ListaPersonas.class);
						intent .putExtra("Tipo", 0);
						startActivity(intent);
						break;
					}
					case 4:{
						Intent intent = new Intent(CatalogoDatos.this, ListaPersonas.class);
						intent .putExtra("TipoPersona", 1);
						startActivity(intent);
						break;
					}
					case 5:{
						Intent intent = new Intent(CatalogoDatos.this, ListaPersonas.class);
						intent .putExtra("TipoPersona", 2);
						startActivity(intent);
						break;
					}
					case 6:{
						Intent intent = new Intent(CatalogoDatos.this, Productos.class);
						startActivity(intent);
						break;
					}
					case 7:{
						Intent intent = new Intent(CatalogoDatos.this, CategoriasProductos.class);
						startActivity(intent);
						break;
					}
					case 8:{
						Intent intent = new Intent(CatalogoDatos.this, PersonalizacionTextos.class);
						startActivity(intent);
						break;
					}
				}
			}
		});
		
		Anuncios.cargarAnuncios(this);
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TextView usuario = (TextView) findViewById(R.id.textUsuario);
		SharedPreferences preferenciasUsuario = getSharedPreferences("PreferenciasUsuarios",Context.MODE_PRIVATE);
		usuario.setText(preferenciasUsuario.getString("nombre", "Usuario"));
	}
}
