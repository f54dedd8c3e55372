package com.welrorix.facturacion.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.GestionUsuarios;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.objetos.ProductoPorFactura;
import com.welrorix.facturacion.utiles.Strings;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbAdapter {

		private SQLiteDatabase mDb;
		private final Context mCtx;
		
		public float getPorcentajeDescFactura(int idFactura){
			Cursor c = mDb.rawQuery("SELECT PorcDescTot " +
									"FROM Facturas " +
									"WHERE id="+idFactura,null);
			return c.moveToFirst()?c.getFloat(0):0;
		}
		
		public boolean tieneReferenciasArticulo(int idArticulo){
			Cursor c = mDb.rawQuery("SELECT CodigoArticulo " +
									"FROM ArticulosPorFactura " +
									"WHERE CodigoArticulo="+idArticulo+" " +
									"LIMIT 0,1 ",null);
			return c.moveToFirst();
		}
		
		public AdaptadorLista getAdapterClientesProv(String busqueda,String anio,int tipoPersona,boolean ocultar,Activity ctx){
			String order = "c.Nombre";
			String nombreTabla = "PreferenciasFactura";
			if(tipoPersona!=0)
				nombreTabla = "PreferenciasOrdenCompra";
			if(ConfiguracionFactura.VerNombreComercial(ctx, nombreTabla)){
				order = "c.NombreComercial";
			}
			// Duplicar comillas simples para no romper la consulta
			if(busqueda!=null)
				busqueda = busqueda.replace("'", "''");
			Cursor cur = mDb.rawQuery("SELECT c.Nombre, c.IdCliente, " +
					  				  "c.NombreComercial, " +
					  				  "(SELECT COUNT(f.id) " +
					  				  	"FROM Facturas f " +
					  				  	"WHERE f.Cliente = c.IdCliente "+
					  				  		(anio!=null && anio.length()!=0?" AND "+getWhereAnio(anio):" AND f.Historico = 0 ")+" ), " +
					  				  	"c.Ocultar " +
			  				  		  "FROM Clientes c  " +
			  				  		  " WHERE " +
			  				  		  "(c.Nombre like '%"+busqueda+"%' " +
			  				  		  "OR c.NombreComercial like '%"+busqueda+"%' " +
			  				  		  "OR c.Direccion like '%"+busqueda+"%' " +
			  				  		  "OR c.Estado  like '%"+busqueda+"%'  " +
			  				  		  "OR c.Pais like '%"+busqueda+"%'  " +	
			  				  		  "OR c.ValorNifCif like '%"+busqueda+"%'  " +
			  				  		  "OR c.DireccionLibre like '%"+busqueda+"%'  " +
			  				  		  "OR c.Ciudad like '%"+busqueda+"%' " +
			  				  		  "OR c.NumCliente='"+busqueda+"' " +
			  				  		  "OR c.TaxId like '%"+busqueda+"%') " +
			  				  		  "AND TipoPersona="+tipoPersona+" " +
			  				  		  "AND c.Idusuario="+GestionUsuarios.getIdUsuario(ctx)+" "+
			  				  		  (ocultar?" AND c.Ocultar=0 ":"") +
			  				  		  " GROUP BY c.Nombre, c.IdCliente " +
			  				  		  "ORDER BY "+order, null);
			 AdaptadorLista adapt = null;
			 if(cur.moveToFirst()){
				 ItemLista titulos[] = new ItemLista[cur.getCount()];
				 int i=0;
				 do{
					 String subtit = (cur.getInt(3)+(" "))+(cur.getInt(3)==1?Strings.getFacturaOrden(ctx,tipoPersona):Strings.getFacturasOrdenes(ctx,tipoPersona));
					 if(ConfiguracionFactura.VerNombreComercial(ctx, nombreTabla)){
						 titulos[i] = new ItemLista(cur.getString(2), subtit,"", cur.getInt(1), R.drawable.ic_cliente);
					 }
					 else
						 titulos[i] = new ItemLista(cur.getString(0), subtit,"", cur.getInt(1), R.drawable.ic_cliente);
					 titulos[i].setBoolAux(cur.getInt(4)==1);
					 i++;
				 }while(cur.moveToNext());
				 adapt = new AdaptadorLista(ctx, titulos,4);
				}
			 else if(busqueda==null || busqueda.length()==0)
					Toast.makeText(ctx, Strings.getTxNoHayCliProv(ctx, tipoPersona),Toast.LENGTH_SHORT).show();
			 cur.close();
			 return adapt;
		}
		
		public AdaptadorLista getAdapterVendedores(String busqueda,String anio,int tipoPersona,DecimalFormat df,Activity ctx){
			// Duplicar comillas simples para no romper la consulta
			if(busqueda!=null)
				busqueda = busqueda.replace("'", "''");
			Cursor cur = mDb.rawQuery("SELECT c.Nombre, c.IdCliente, " +
	  				  "c.NombreComercial, " +
	  				  "(SELECT COUNT(f.id) " +
	  				  	"FROM Facturas f " +
	  				  	"WHERE f.Vendedor = c.IdCliente and f.Tipo='1'"+
	  				  	(anio!=null && anio.length()!=0?" AND "+getWhereAnio(anio):" AND f.Historico = 0 ")+" ), " +
	  				    " (SELECT COUNT(f.id) " +
	  				  	"FROM Facturas f " +
	  				  	"WHERE f.Vendedor = c.IdCliente and f.Tipo='2'" +
	  				  	(anio!=null && anio.length()!=0?" AND f.Fecha LIKE ?":" AND f.Historico = 0 ")+" ),"+
	  				  	"c.Comision " +
			  		  "FROM Clientes c  " +
			  		  " WHERE " +
			  		  "(c.Nombre like '%"+busqueda+"%' " +
			  		  "OR c.NombreComercial like '%"+busqueda+"%' " +
			  		  "OR c.Direccion like '%"+busqueda+"%' " +
			  		  "OR c.Estado  like '%"+busqueda+"%'  " +
			  		  "OR c.Pais like '%"+busqueda+"%'  " +	
			  		  "OR c.ValorNifCif like '%"+busqueda+"%'  " +
			  		  "OR c.DireccionLibre like '%"+busqueda+"%'  " +
			  		  "OR c.Ciudad like '%"+busqueda+"%' " +
			  		  "OR c.NumCliente='"+busqueda+"') " +
			  		  "AND TipoPersona="+tipoPersona+" " +
			  		  "AND c.Idusuario="+GestionUsuarios.getIdUsuario(ctx)+" "+
			  		  " GROUP BY c.Nombre, c.IdCliente " +
			  		  "ORDER BY c.Nombre", (anio!=null && anio.length()!=0?new String[]{"%/"+anio}:null));
			 AdaptadorLista adapt = null;
			 if(cur.moveToFirst()){
				 ItemLista titulos[] = new ItemLista[cur.getCount()];
				 int i=0;
				 do{
					 String subtit = (cur.getInt(3)+(" "))+(cur.getInt(3)==1?Strings.getFacturaOrden(ctx,0):Strings.getFacturasOrdenes(ctx,0));
					 titulos[i] = new ItemLista(cur.getString(2), subtit,"", cur.getInt(1), R.drawable.ic_cliente);
					 titulos[i].setSubtitulo(ctx.getString(R.string.Comision)+":"+df.format(cur.getFloat(5))+"%");
					 i++;
				 }while(cur.moveToNext());
				 adapt = new AdaptadorLista(ctx, titulos,4);
				}
			 else if(busqueda==null || busqueda.length()==0)
					Toast.makeText(ctx, Strings.getTxNoHayCliProv(ctx, tipoPersona),Toast.LENGTH_SHORT).show();
			 cur.close();
			 return adapt;
		}

		public String consultaParametro(String parametro){
			String retorno = "-1";
			Cursor ListaCursor =  this.RecuperaRegistrosEnCursorLike("parametros","clave",parametro);
			if(ListaCursor.moveToFirst())
				retorno =  ListaCursor.getString(ListaCursor.getColumnIndex("valor"));
			ListaCursor.close();
			return retorno;
		}
		
		public void actualizaTablaParametros(String clave,String valor){
			ContentValues reg = new ContentValues();
			reg.put("valor", valor);
			int numReg = mDb.update("parametros", reg, "clave='"+(clave==null?null:clave.replace("'", "''"))+"'", null);
			if(numReg==0){				
		      reg.put("clave", clave);		      
		      mDb.insert("parametros", null, reg);		
			}
		}
		
		public void insertTablaParametros(String clave,String valor){
			 // Duplicar comillas simples para no romper la sentencia
			 if(clave!=null)
				 clave = clave.replace("'", "''");
			 if(valor!=null)
				 valor = valor.replace("'", "''");
			 String SQL="insert into parametros VALUES ('"+clave+"','"+ valor+"')";
			 mDb.execSQL(SQL);
		}

		public JSONArray getProductosFactura(int idFactura){
			Cursor c = mDb.rawQuery("SELECT a.Codigo,a.Descripcion,c.Descripcion AS Categoria,a.CodigoBarra, f.Cantidad " +
									"FROM Articulos a " +
									"INNER JOIN CategoriasArticulo c ON c.IdCategoria=a.Categoria " +
									"INNER JOIN ArticulosPorFactura f ON f.CodigoArticulo=a.id " +
									"WHERE f.NumeroFactura="+idFactura, null);
			JSONArray array=null;
			JSONObject prod;
			if(c.moveToFirst()){
				try{
					array = new JSONArray();
					do{
						prod = new JSONObject();
						for(int i=0;i<c.getColumnCount();i++){
							prod.put(c.getColumnName(i), c.getString(i));
						}
						array.put(prod);
					}while(c.moveToNext());		
					c.close();
				}
				catch(JSONException e) {
		    		e.printStackTrace();
		    		array = null;
		    	}

			}
			return array;
		}
		
		public JSONArray getArrayEnviarOrden(int idOrden){
			JSONArray array = new JSONArray();
			JSONObject json;
			try {
				json = new JSONObject();
				json.put("Nombre", ConfiguracionUsuario.getNombreUsuario(mCtx));
				json.put("NombreComercial", ConfiguracionUsuario.getNombreComercialUsuario(mCtx));
				json.put("ValorNifCif", ConfiguracionUsuario.getNifCifUsuario(mCtx));
				json.put("Ciudad", ConfiguracionUsuario.getDato(mCtx, "ciudad"));
				json.put("CodigoPostal", ConfiguracionUsuario.getDato(mCtx, "codigoPostal"));
				json.put("Direccion", ConfiguracionUsuario.getDato(mCtx, "domicilio"));
				json.put("MailCli", ConfiguracionUsuario.getDato(mCtx, "mail"));
				json.put("Pais", ConfiguracionUsuario.getDato(mCtx, "pais"));
				json.put("TelefonoCli", ConfiguracionUsuario.getDato(mCtx, "telefono"));
				json.put("Estado", ConfiguracionUsuario.getDato(mCtx, "provincia"));
				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(getProductosFactura(idOrden));
			return array;
		}
		
		public int encontrarCoincidenciaProducto(ProductoPorFactura prod){
			int id=0;
			// Duplicar comillas simples para no romper la consulta
			String codBarras = String.valueOf(prod.getCodigoBarras()).replace("'", "''");
			String nombre = String.valueOf(prod.getNombre()).replace("'", "''");
			String categoria = String.valueOf(prod.getCategoria()).replace("'", "''");
			String codigoProd = String.valueOf(prod.getCodigoProd()).replace("'", "''");
			Cursor c = mDb.rawQuery(" "+
					(prod.getCodigoBarras().length()==0?"":(" SELECT id FROM Articulos WHERE CodigoBarra='"+codBarras+"'  UNION "))+
					//Buscar por descripcion y categoria
					" SELECT id"+
					" FROM Articulos"+
					" WHERE Descripcion = '"+nombre+"'" +
					" AND Categoria IN (SELECT id"+
					" FROM CategoriasArticulo WHERE Descripcion"+
					" LIKE '"+categoria+"%') UNION " +
					//buscar por un producto con descripcion similar y igual categoria
					" SELECT id"+
					" FROM Articulos"+
					" WHERE Descripcion LIKE '"+nombre+"%' "+
					" AND Categoria IN (SELECT id"+
					" FROM CategoriasArticulo WHERE Descripcion"+
					" LIKE '"+categoria+"%') " +
					" UNION SELECT id"+
					" FROM Articulos"+
					" WHERE Descripcion LIKE '"+nombre+"%' AND Codigo='"+codigoProd+
					"'  UNION " +
					//buscar por descripcion sin importar la categoria
					" SELECT id"+
					" FROM Articulos"+
					" WHERE Descripcion = '"+nombre+"'" +
					" UNION " +
					"  SELECT id"+
					" FROM Articulos"+
					" WHERE Descripcion LIKE '"+nombre+"%' LIMIT 1  ", null);
			if(c.moveToFirst()){
					id = c.getInt(0);
			}
			c.close();
			return id;
		}
		
		public Cliente encontrarCoincidenciaCliente(String nombre,String nombrecomercial,String nif){
				// Duplicar comillas simples para no romper la consulta
				if(nif!=null)
					nif = nif.replace("'", "''");
				if(nombrecomercial!=null)
					nombrecomercial = nombrecomercial.replace("'", "''");
				if(nombre!=null)
					nombre = nombre.replace("'", "''");
				Cursor c = mDb.rawQuery("" +
						(nif.length()==0?"":("SELECT * FROM Clientes WHERE ValorNifCif='"+nif+"' UNION "))+
						// buscar si su nombre comercial existe
						(nombrecomercial.length()>0?(" SELECT * FROM Clientes WHERE NombreComercial LIKE '"+nombrecomercial+"%'  UNION "):"")+
						//buscar si hay algun cliente con un nombre similar
						" SELECT * FROM Clientes"+
						" WHERE Nombre LIKE '"+nombre+"%' LIMIT 1", null);
				Cliente cliente = null;
				if(c.moveToFirst()){
					cliente = new Cliente(c.getInt(c.getColumnIndex("IdCliente")), c.getString(c.getColumnIndex("Nombre"))
							, c.getString(c.getColumnIndex("NombreComercial")), c.getString(c.getColumnIndex("ValorNifCif")));
				}
				return cliente;
		}

		public ArrayList<Producto> getProductos(){
			Cursor c = mDb.rawQuery("SELECT id,Descripcion FROM Articulos WHERE Idusuario="+GestionUsuarios.getIdUsuario(mCtx)+" " +
					"AND Temporal="+0+" ORDER BY Descripcion", null);
			return Producto.cursorToArray(c);
		}
		
		public ArrayList<Producto> getRemesas(int idProdOrig,boolean ocultarVencidas,boolean orderAsc,boolean ocultar){
			return getRemesas(idProdOrig,ocultarVencidas,orderAsc,-1,ocultar);
		}
		
		public ArrayList<Producto> getRemesas(int idProdOrig,boolean ocultarVencidas,boolean orderAsc,int page,boolean ocultar){		
			ArrayList<Producto> prods = new ArrayList<Producto>();
			String limit="";
			if(page!=-1)
				limit = " LIMIT "+page*3+","+3;
			String ocultarproducto= " AND Ocultar= '0'";
			if(!ocultar)
				ocultarproducto="";
			Cursor c = mDb.rawQuery("SELECT id,IdRemesa,IdProdOriginal,Inventario,"+
								   "PrecioUnitario,PrecioCompra,FechaCaducidad " +
									"FROM Articulos WHERE IdProdOriginal="+idProdOrig+ocultarproducto+" ORDER BY id "+(orderAsc?"ASC":"DESC")+limit, null);
			if(c.moveToFirst()){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Date vencim,hoy = new Date();
				Producto prod;
				boolean controlInventario = ConfiguracionFactura.controlarInventario(mCtx);
				do{
					prod = new Producto(c.getInt(0),c.getString(1),c.getInt(2));
					prod.setInventarioDisponible(c.getFloat(3));
					prod.setPrecioVenta(c.getFloat(4));
					prod.setPrecioCompra(c.getFloat(5));
					vencim=null;
					try {
						vencim = dateFormat.parse(c.getString(6));
						prod.setVencimiento(vencim);
					} catch (ParseException e) {}
					if((!ocultarVencidas || (ocultarVencidas && prod.getVencimiento()==null) || (ocultarVencidas && !hoy.after(prod.getVencimiento())))
						&& (!ocultarVencidas || (ocultarVencidas && !controlInventario) || (ocultarVencidas && prod.getInventarioDisponible()>0)) ){
						prods.add(prod);
					}
				}while(c.moveToNext());
			}
			c.close();
			return prods;
		}
		
		public int getIdProdOriginal(int idRemesa){			
			Cursor c = mDb.rawQuery("SELECT IdProdOriginal FROM Articulos WHERE id="+idRemesa, null);
			int res = 0;
			if(c.moveToFirst()){
				res = c.getInt(0);				
			}
			c.close();
			return res;
		}
				
		public Producto getProducto(int idProd){
			Cursor c = mDb.rawQuery("SELECT id,Descripcion,IdRemesa,IdProveedor,IdProdOriginal"+
									",PrecioCompra,PrecioUnitario"+
									",IvaProd,EquivalenciaProd"+
									",Cantidad"+
									",Inventario"+
									",Lote"+
									",FechaCaducidad"+
									" FROM Articulos WHERE id="+idProd, null);
			Producto p=null;
			if(c.moveToFirst()){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Date vencim = null;
				try {
					vencim = dateFormat.parse(c.getString(12));
				} catch (ParseException e) {}
				p = new Producto(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4), c.getFloat(5), c.getFloat(6), c.getInt(7), c.getInt(8), 
						c.getFloat(9), c.getFloat(10),c.getInt(11)==1,vencim);
			}
			c.close();
			return p;
		}
		
		public boolean eliminarRemesa(int id){	   
			Cursor c = mDb.rawQuery("SELECT NumeroFactura FROM ArticulosPorFactura WHERE CodigoArticulo="+id+" LIMIT 1", null);
			boolean existe=false;
			if(c.moveToFirst()){
				existe = true;
			}
			c.close();
			if(!existe){ 
				mDb.delete("Articulos", "id="+id,null);
				return true;
			}
			return false;
		}
		
		public boolean isOrdenRecibida(int idOrden){
			Cursor c = mDb.rawQuery("SELECT ProdsRecibidos"+
									" FROM Facturas"+
									" WHERE id="+idOrden+
									" AND Tipo=3"
									+" LIMIT 1", null);
			boolean resp=false;
			if(c.moveToFirst()){
				if(c.getInt(0)==1)
					resp=true;
				else
					resp=false;
			}
			c.close();
			return resp;
		}
		
		public void marcarOrdenRecibida(boolean recibida,int idOrden){
			mDb.beginTransaction();
		    try {
		    	SharedPreferences prefs = mCtx.getSharedPreferences("PreferenciasOrdenCompra",Context.MODE_PRIVATE);
		    	if(prefs.getBoolean("controlInventario", false)){
		    		Cursor c = mDb.rawQuery("SELECT CodigoArticulo,Cantidad"+
		    								" FROM ArticulosPorFactura WHERE NumeroFactura="+idOrden, null);
		    		if(c.moveToFirst()){
		    			do{
		    				mDb.execSQL("UPDATE Articulos SET Inventario=Inventario"+(recibida?"+":"-")+c.getFloat(1)+
									" WHERE id="+c.getInt(0));
		    			}while(c.moveToNext());
		    			if(!recibida)
		    				mDb.execSQL("UPDATE Articulos SET Inventario=0 WHERE Inventario<0");
		    		}
		    		c.close();
		    	}
		    	
		    	mDb.execSQL("UPDATE Facturas SET ProdsRecibidos="+(recibida?"1":"0")+
		    					" WHERE id="+idOrden);
					this.mDb.setTransactionSuccessful();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        } finally {
		        this.mDb.endTransaction();
		    }
		}

		public void actualizarFotoProducto(String ruta,int codArticulo){
			ContentValues reg = new ContentValues();
			reg.put("Foto", ruta);
			mDb.update("Articulos", reg, "id="+codArticulo, null);
		}
		
		public String getImagenProducto(int idProducto){
			Cursor c = mDb.rawQuery("SELECT Foto FROM Articulos WHERE id="+idProducto, null);
			String arch="";
			if(c.moveToFirst()){
				arch = c.getString(0);
			}			
			c.close();
			return arch;
		}
		
		public int getCodCliProvLibre(int tipo,int idUsuario){
			Cursor c = mDb.rawQuery("SELECT (NumCliente+1) AS num FROM Clientes WHERE Idusuario="+idUsuario+
									" AND "+"num NOT IN (SELECT NumCliente FROM Clientes WHERE "+
									"TipoPersona="+tipo+") AND TipoPersona="+tipo+" LIMIT 1", null);
			int res=1;
			if(c.moveToFirst()){
				res = c.getInt(0);
			}
			c.close();
			return res;
			
		}
		
		public int getCodigoCliProv(int id,int idUsuario){
			Cursor c = mDb.rawQuery("SELECT NumCliente FROM Clientes WHERE IdCliente="+id+" AND Idusuario="+idUsuario, null);
			int num=0;
			if(c.moveToFirst()){
				num = c.getInt(0);
			}
			c.close();
			return num;
		}
		
		public boolean existeCodCli(int id,int tipo,int num,int idUsuario){
			Cursor c = mDb.rawQuery("SELECT IdCliente FROM Clientes WHERE NumCliente="+num+""+
									" AND TipoPersona="+tipo+" AND IdCliente<>"+id+" AND Idusuario="+idUsuario, null);
			boolean res = false;
			if(c.moveToFirst()){
				res = true;
			}
			c.close();
			return res;
		}
		
		public void marcarOcultoProd(int id,boolean oculto){	    
			mDb.execSQL("UPDATE Articulos SET Ocultar="+(oculto?1:0)+" WHERE id="+id);
		}
		
		public void marcarOcultoPersona(int id,boolean oculto){	    
			mDb.execSQL("UPDATE Clientes SET Ocultar="+(oculto?1:0)+" WHERE IdCliente="+id);
		}

}
