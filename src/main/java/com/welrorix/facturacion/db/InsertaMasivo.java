/*
 * Imports spreadsheet rows of clients or products into the local database on a background task
 * while a progress dialog shows how far it has got. The constructor stores the rows and settings
 * and starts the task at once, so building the object is what launches the import. The task picks
 * the client or product routine from the import type and reports each row as a fraction of the
 * total. When it ends it closes the dialog and tells the calling screen to reload its list. Client
 * rows are written one at a time, while product rows share one database transaction.
 */
package com.welrorix.facturacion.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.ListaPersonas;
import com.welrorix.facturacion.Productos;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.utiles.NotificationSender;
import com.welrorix.facturacion.utiles.Utiles;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.poi.ss.usermodel.DateUtil;

public class InsertaMasivo {

	/**
	 * One map per imported row, keyed by column name; both routines cast each value read from it
	 * to String.
	 */
	private Vector<HashMap> datosInsertar;
	private DbAdapter mDbHelper;
	private Long ID_USUARIO;
	/**
	 * 0 imports clients and 1 imports products; any other value writes nothing but still shows and
	 * closes the dialog.
	 */
	private int Tipoimport;
	/**
	 * When true, product price and inventory are written as "-1" and the flag is also handed to
	 * the database insert and update calls.
	 */
	private boolean proveedor = false;
	private int tipoPersona;
	private Activity actividad;
	
	
	public InsertaMasivo(Activity actividad,
						 DbAdapter mDbHelper2, 
						 long ID_USUARIO, 
						 Vector<HashMap> datosInsertar, 
						 int tipoimport,
						 int tipoPersona,
						 boolean proveedor
						 ) {
		this.actividad = actividad;
		this.datosInsertar = datosInsertar;
		this.mDbHelper = mDbHelper2;
		this.ID_USUARIO = ID_USUARIO;
		this.Tipoimport = tipoimport;
		this.proveedor = proveedor;
		this.tipoPersona = tipoPersona;
		
		// The dialog cannot be cancelled, so it stays on screen until onPostExecute dismisses it.
		ProgressDialog dialog = new ProgressDialog(actividad);
		dialog.setMessage(actividad.getString(R.string.txcreando));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);

		// Starting index 0 means every row in the list is processed.
		TareaAsincrona tarea2 = new TareaAsincrona(dialog,0);
		tarea2.execute();
	}
	
	/**
	 * The task does not call this; the owner must do so once the import is done.
	 */
	public void closeBBDD(){
		this.mDbHelper.close();
	}
	
	
	public class TareaAsincrona extends AsyncTask<Void, Float, Integer> {

	    private ProgressDialog dialog;
	    /**
	     * Index of the first row to process; both loops start from it.
	     */
	    private int inicio;

	    public TareaAsincrona(ProgressDialog d,int inicio) {
	        this.dialog = d;
	        this.inicio = inicio;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        dialog.setProgress(0);
	        dialog.setMax(100);
	        dialog.show();
	    }
	    
	    @Override
	    protected Integer doInBackground(Void... urls) {


	        // An error stops the rest of the import, and only a notification with the exception
	        // message tells the user.
	        try {
	            switch (Tipoimport) {
	                case 0:
	                    // Clientes
	                    crearRegistroCli();
	                    break;
	                case 1:
	                    // Productos
	                    crearRegistroProd();
	                    break;
	                    
	                default:
	                    break;
	            }

	        } catch (Exception ex) {
	        	NotificationSender ns = new NotificationSender(actividad, "Error", ex.getMessage());
	        	ns.sendNotification();
	        	ex.printStackTrace();
	        }finally{
	        	// Returning from finally gives the row count whether or not the import completed.
	        	return datosInsertar.size();
	        }
	    }

	    protected void onProgressUpdate(Float... valores) {
	        // Turns a fraction into a percentage, for example 0.25 becomes 25.
	        int p = Math.round(100*valores[0]);
	        dialog.setProgress(p);
	    }

	    @Override
	    protected void onPostExecute(Integer bytes) {
	        dialog.dismiss();

	        // The activity must be a ListaPersonas for type 0 and a Productos for type 1, or the
	        // cast fails.
	        switch (Tipoimport) {
	            case 0:
	                // Clientes
	                ((ListaPersonas)actividad).listarPersonas();
	                break;
	            case 1:
	                // Productos
	            	((Productos)actividad).listarProductos();
	                break;
	                
	            default:
	                break;
	        }
	    }
	    
	    
	    public void crearRegistroCli() throws Exception{
	    	// Type 0 reads the invoice preferences and any other type reads the purchase order
	    	// preferences.
	    	boolean verNombreComercial = ConfiguracionFactura.VerNombreComercial(
	    			actividad, 
	    			tipoPersona == 0
    				? "PreferenciasFactura"
    				: "PreferenciasOrdenCompra");
	    	for (int i=inicio;i<=(datosInsertar.size()-1);i++) {
				HashMap fila = datosInsertar.get(i);
				String nombre = (String) fila.get("Nombre");
				int longitud = nombre.length();
				// Only one trailing space is removed, so "Ana  " becomes "Ana " and is then looked
				// up under that name.
				if( longitud != 0){
					try {
						String ultimocaracter = String.valueOf(nombre.charAt((longitud-1)));//recupero el ultimo caracter
						if (" ".equals(ultimocaracter)){//compruebo si es un espacio
							nombre = nombre.substring(0, nombre.length()-1);
						}
					} catch (Exception e) {
					}
				}
				// A result of -1 means no stored person matches, and the row is created instead of
				// updated.
				int idCli =  mDbHelper.dameIdCliProv(
						nombre, 
						ID_USUARIO.intValue(),
						tipoPersona);

				String nombrecomercial = (String) fila.get("NombreComercial");
				// With the trade name option on, a trade name shorter than four characters is
				// replaced by the full name, for example "AB" becomes the Nombre value.
				if(verNombreComercial && nombrecomercial.length() < 4){
					nombrecomercial = (String) fila.get("Nombre");
				}

				// The 29 values go into the table by position, so their order must match its
				// columns.
				String[] Valores = new String[29];
				Valores[0] = (idCli != -1)?String.valueOf(idCli):null;
				Valores[1] = ID_USUARIO.toString();
				Valores[2] = (String) fila.get("Nombre");
				Valores[3] = (String) fila.get("Direccion");
				Valores[4] = (String) fila.get("Ciudad");
				Valores[5] = (String) fila.get("CodigoPostal");
				Valores[6] = (String) fila.get("Estado");
				Valores[7] = (String) fila.get("Pais");
				Valores[8] = (String) fila.get("ValorNifCif");
				Valores[9] = (String) fila.get("TelefonoCli");
				Valores[10] = (String) fila.get("MailCli");
				Valores[11] = nombrecomercial;
				Valores[12] = String.valueOf(tipoPersona);
				Valores[13] = "0";
				Valores[14] = "0";

				Valores[15] = (String) fila.get("NumCliente");
				Valores[16] = (String) fila.get("TaxId");
				// Yes or no columns become "1" only when they match the localized yes letter,
				// ignoring case; any other text gives "0".
				Valores[17] = ((String) fila.get("Ocultar")).equalsIgnoreCase(actividad.getString(R.string.si_letra))
									? "1":"0";
				Valores[18] = (String) fila.get("TelefonoMovCli");
				Valores[19] = (String) fila.get("TelefonoParCli");
				Valores[20] = (String) fila.get("Fax");
				Valores[21] = (String) fila.get("PersonaContacto");
				Valores[22] = (String) fila.get("CuentaCorriente");
				Valores[23] = (String) fila.get("Horarios");
				Valores[24] = (String) fila.get("Notas");
				Valores[25] = (String) fila.get("FechaAlta");
				Valores[26] = ((String) fila.get("AplicarRecargo")).equalsIgnoreCase(actividad.getString(R.string.si_letra))
										? "1":"0";
				Valores[27] = ((String) fila.get("AplicarIva")).equalsIgnoreCase(actividad.getString(R.string.si_letra))
										? "1":"0";
				Valores[28] = ((String) fila.get("RegimenEspecial1")).equalsIgnoreCase(actividad.getString(R.string.si_letra))
										? "1":"0";
				
				if (idCli != -1){
					mDbHelper.actualizaRegistro("Clientes", Valores, "IdCliente", false);					
				}else{
					mDbHelper.creaRegistro("Clientes", Valores,false);
				}

				// The fraction is taken before the row counts as done, so with 10 rows the last
				// one reports 0.9 and the bar shows 90.
				Float progreso = new Float(i)/new Float(datosInsertar.size());//refresco la barra de progreso
	            publishProgress(progreso);
			}
	    }
	    
		public void crearRegistroProd() throws Exception{
			DecimalFormat decimalFormat = new DecimalFormat("0.00");	
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(); 
			otherSymbols.setDecimalSeparator('.');
			decimalFormat.setDecimalFormatSymbols(otherSymbols);
	    	// Expiry dates are saved as yyyyMMdd text whichever input form they arrive in.
	    	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
	    	SimpleDateFormat formatShow = Utiles.getDateFormatShow();
			// A sorted set, so a description that appears on several batch rows is passed on only
			// once.
			Set<String> descripRemesas = new TreeSet<String>();
			// Every product write sits in one transaction, and it is marked successful only once
			// all rows and the batch step are done; an exception skips that mark and
			// endTransaction rolls back all rows.
			mDbHelper.getmDb().beginTransaction();
			try{
		    	for (int i=inicio;i<=(datosInsertar.size()-1);i++) {
					HashMap fila = datosInsertar.get(i);
					// Rows without a description are skipped, though they still advance the
					// progress bar.
					if (((String)fila.get("Descripcion")).length() > 0) {
						
						String idiniciacategoria;//id inicial apunta a nada
						//Rescatamos el ID inicial de categoria
						List<String>  l = Arrays.asList(DbAdapter.recuperaColumnas("CategoriasArticulo"));
						Vector<String> Descripcion = new Vector<String>(l);
						// Backslashes are escaped first, because the escapes added for %, _ and
						// quotes would otherwise be doubled and the LIKE pattern would no longer
						// match the literal category name.
						String categoria = (String) fila.get("Categoria");
						// se escapan las comillas simples para no romper la consulta
						String condicion = "Descripcion LIKE '" + (categoria == null ? null : categoria.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''")) + "' ESCAPE '\\'" + " AND " +
								"Idusuario = " + ID_USUARIO.toString();
						
						String descripcion = (String) fila.get("Categoria");
						//Comprobar si ya existe la categoria
						Vector<Vector<String>> tablacategorias = mDbHelper.consultaDatos("CategoriasArticulo", condicion, Descripcion, null);
						if (tablacategorias != null && tablacategorias.size()> 0){//ya existe la categoria se recupera el id
							Vector<String> idcategoria = tablacategorias.get(0);
							// The first column of the first matching row is the existing category
							// id.
							idiniciacategoria = idcategoria.get(0);
						}else{
							//la categoria no existe, hay que crear la categoria
							String[] Valores2 = new String[3];
							Valores2[0] = null;//id se autogenera
							Valores2[1] = descripcion;//descripcion
							Valores2[2] = ID_USUARIO.toString();//idusuario
	
							// A new category takes the id the insert returns.
							Long idCategoria = mDbHelper.creaRegistro("CategoriasArticulo", Valores2,false);//crea categoria
							idiniciacategoria = String.valueOf(idCategoria.longValue()); 
						}
						
						//Paso a comprobar la tasa de iva y la codificacion correcta
						String tipoivaprod = "0";
						String tipoivaprodrecuperado = (String) fila.get("IvaProd");
						String[] tiposIva = actividad.getResources().getStringArray(R.array.tiposIva);
						// With no break, the last matching VAT label wins, and "0" stays when none
						// match.
						for (int j = 0; j < tiposIva.length; j++) {
							if (tiposIva[j].equalsIgnoreCase(tipoivaprodrecuperado)) {
								tipoivaprod = String.valueOf(j);
							}
						}
						
						String[] unidadesMedida = actividad.getResources().getStringArray(R.array.unidMedida);
						String unidadMedida = "0";
						// The saved unit is the position of the first matching label, or "0" when
						// nothing matches.
						for (int j = 0; j < unidadesMedida.length; j++) {
							if (unidadesMedida[j].equalsIgnoreCase((String) fila.get("UnMedida"))) {
								unidadMedida = String.valueOf(j);
								break;
							}
						}
						
						String cantLote = (String) fila.get("Cantidad");
						// An empty quantity or "-" becomes "0", and a decimal comma becomes a
						// point, so "2,5" is saved as "2.5".
						if (cantLote.length() != 0 && !cantLote.equals("-")) {
							cantLote = cantLote.replace(',', '.');
						}else{
							cantLote = "0";
						}
	
						//comprobar si ya existe el producto buscando por su descripcion
						String descripcionprod = (String) fila.get("Descripcion");
						int longitud = descripcionprod.length();
						if( longitud != 0){
							try {
								String ultimocaracter = String.valueOf(descripcionprod.charAt((longitud-1)));//recupero el ultimo caracter
								if (" ".equals(ultimocaracter)){//compruebo si es un espacio
									descripcionprod = descripcionprod.substring(0, descripcionprod.length()-1);
								}
							} catch (Exception e) {
							}
						}
						String idRemesa = (String) fila.get("IdRemesa");
						// Only rows with a non-empty batch id go into the set, and a missing batch
						// id is looked up as an empty string.
						if(idRemesa != null){
							if(idRemesa.length() > 0){
								descripRemesas.add(descripcionprod);
							}
						}else{
							idRemesa = "";
						}
						
						int idProd =  mDbHelper.dameIdProducto(
								descripcionprod,
								ID_USUARIO.intValue(),
								idRemesa);
						
						String fechaCaduc = "";
						try{
							// A numeric cell is read as a spreadsheet date serial and converted
							// with the POI date helper.
							double fechanum = Double.valueOf((String) fila.get("FechaCaducidad"));
							fechaCaduc = formatter.format(DateUtil.getJavaDate(fechanum));
						}catch (NumberFormatException e) {
							try {
								// Text that is not a number is parsed with the app's display date
								// format; if that also fails the date stays empty.
								fechaCaduc = formatter.format(formatShow.parse((String) fila.get("FechaCaducidad")));
							} catch (ParseException e1) {
								// no hay fecha de caducidad
							}
						}

						// preparamos el proveedor que suministra este articulo
						int idProveedor = 0;
						String nombreProv =  (String) fila.get("IdProveedor");
						if(nombreProv.length() > 0){
							Cliente persona = mDbHelper.findPersona(
									1, 
									nombreProv);
							if(persona != null){
								idProveedor = persona.getId();
							}
						}


						// The 21 values follow the product table column order, and the VAT index
						// fills both positions 12 and 13.
						String[] Valores1 = new String[21];
						Valores1[0] = (idProd!=-1)?String.valueOf(idProd):null;
						Valores1[1] = (String) fila.get("Descripcion");
						Valores1[2] = (proveedor)?"-1":((String) fila.get("PrecioUnitario")).replace(',', '.');
						Valores1[3] = idiniciacategoria;//cargamos el id de la categoria
						Valores1[4] = (String) fila.get("Codigo");
						Valores1[5] = (proveedor)?"-1":((String) fila.get("Inventario")).replace(',', '.');
						
						Valores1[6] = ID_USUARIO.toString();//idusuario
						Valores1[7] = ((String) fila.get("PrecioCompra")).replace(',', '.');
						Valores1[8] = (String) fila.get("CodigoBarra");
	
						Valores1[9] = ((String) fila.get("Lote")).equalsIgnoreCase(actividad.getString(R.string.si_letra))
								? "1":"0";
						
						Valores1[10] = unidadMedida;
						Valores1[11] = cantLote;
						Valores1[12] = tipoivaprod;
						Valores1[13] = tipoivaprod;
						Valores1[14] = fechaCaduc;
						Valores1[15] = (String) fila.get("EspecifTecnicas");
						Valores1[16] = (String) fila.get("CampoLibre");//campolibre
						Valores1[17] = "";
						Valores1[18] = ((String) fila.get("Ocultar")).equalsIgnoreCase(actividad.getString(R.string.si_letra))
								? "1":"0";
						Valores1[19] = String.valueOf(idProveedor);
						Valores1[20] = idRemesa;
						
						if (idProd!=-1){
							mDbHelper.actualizaRegistro("Articulos", Valores1, "id", proveedor);
						}else{
							mDbHelper.creaRegistro("Articulos", Valores1, proveedor);
						}
					}
					Float progreso = new Float(i)/new Float(datosInsertar.size());//refresco la barra de progreso
		            publishProgress(progreso);
				}
		    	// Called once, after every row has been written, with the descriptions of all rows
		    	// that have a batch id.
		    	mDbHelper.asignarIdsRemesas(descripRemesas);
		    	mDbHelper.getmDb().setTransactionSuccessful();
			}finally{
				mDbHelper.getmDb().endTransaction();
			}
		}
		
	}
}
