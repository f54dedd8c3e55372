/*
 * Creates and upgrades the app's SQLite invoicing database, holding articles, invoice lines,
 * categories, clients, invoices, users, partial payments, a year history, pending uploads and a
 * key/value parameter table. onCreate builds every table directly in its latest form. onUpgrade
 * walks a cascade of independent "oldVersion < N" blocks in ascending order, so a database at
 * version 1 passes through every step, each relying on the columns the earlier ones left. Three
 * private helpers compute percentage columns from stored amounts and invoice lines. A fourth reads
 * stored PDF paths so the upgrade can move the files into per-year folders.
 */
package com.welrorix.facturacion.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.ExternalStorageState;

import java.io.File;

public class BaseDatos extends SQLiteOpenHelper{

	
	/**
	 * Kept for the upgrade: it supplies the app directory string resource when moving PDFs and the
	 * SharedPreferences read in the version 15 step.
	 */
	private Context ctx;

	/**
	 * The version argument is ignored and 27 is always passed to the superclass, so onUpgrade
	 * always receives newVersion 27 whatever the caller asks for.
	 */
	public BaseDatos(Context context, String name, SQLiteDatabase.CursorFactory factory,	int version) {
		super(context, name, factory, 27);
	    ctx=context;
	}


	/**
	 * Runs only for a database that has no tables yet. It builds every table with all the columns
	 * the upgrade steps add, so a fresh install never goes through onUpgrade.
	 */
	public void onCreate(SQLiteDatabase db) {

		Log.w("creando db", "creando las bases de datos en basedatos");

	    // Articulos holds the catalogue, and its column order matters because upgrade steps copy
	    // tables with SELECT *.
	    String sql="CREATE TABLE 'Articulos' ([Id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Descripcion] VARCHAR(20)  NOT NULL,[PrecioUnitario] FLOAT  NOT NULL,[Categoria] INTEGER  NOT NULL, [Codigo] VARCHAR(12)  NULL,[Inventario] FLOAT DEFAULT '0' NOT NULL, [Idusuario] INTEGER NOT NULL DEFAULT '1',[PrecioCompra] FLOAT NOT NULL DEFAULT '0',[CodigoBarra] VARCHAR(80) NOT NULL DEFAULT '',[Temporal] INTEGER NOT NULL DEFAULT '0',[Lote] INTEGER NOT NULL DEFAULT '0',[UnMedida] INTEGER NOT NULL DEFAULT '0',[Cantidad] FLOAT NOT NULL DEFAULT '0',[IvaProd] INTEGER DEFAULT '0' NOT NULL,[EquivalenciaProd] INTEGER DEFAULT '0' NOT NULL,[FechaCaducidad] TEXT NOT NULL DEFAULT '',[EspecifTecnicas] TEXT NOT NULL DEFAULT '', [CampoLibre] TEXT NOT NULL DEFAULT '',[Foto] TEXT NOT NULL DEFAULT '',[Ocultar] INTEGER NOT NULL DEFAULT '0',[IdRemesa] TEXT NOT NULL DEFAULT '',[IdProveedor] INTEGER NOT NULL DEFAULT '0', [IdProdOriginal] INTEGER NOT NULL DEFAULT '0');";
		db.execSQL(sql);
		// One row per article line on an invoice. NumeroFactura is matched against Facturas.id in
		// this file's queries, not against Facturas.Numero.
		sql="CREATE TABLE [ArticulosPorFactura] ([CodigoArticulo] INTEGER  NOT NULL,[NumeroFactura] INTEGER  NULL,[Cantidad] FLOAT  NULL,[IdRelacion] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Iva] FLOAT DEFAULT '0' NOT NULL, [PrecioUnitario] float  NOT NULL,[Descuento] INTEGER NULL DEFAULT '0', [Idusuario] INTEGER NOT NULL DEFAULT '1',[PrecioCompra] FLOAT NOT NULL DEFAULT '0',[Equivalencia] FLOAT DEFAULT '0' NOT NULL,[IdAux] INTEGER DEFAULT '0' NOT NULL);";
		db.execSQL(sql);
		sql="CREATE TABLE [CategoriasArticulo] ([IdCategoria] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Descripcion] VARCHAR(15)  NOT NULL, [Idusuario] INTEGER NOT NULL DEFAULT '1',[Tipo] INTEGER NOT NULL DEFAULT '0')";
		db.execSQL(sql);
	    sql="CREATE TABLE [Clientes] ([IdCliente] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [Idusuario] INTEGER NOT NULL DEFAULT '1',[Nombre] VARCHAR(80)  NOT NULL,[Direccion] vaRCHAR(35)  NULL,[Ciudad] vaRCHAR(25)  NULL,[CodigoPostal] VARCHAR(10) NULL,[Estado] VaRCHAR(25)  NULL,[Pais] vaRCHAR(25)  NULL,[ValorNifCif] varCHAR(17)  NULL, [TelefonoCli] varCHAR(20)  NULL,[MailCli] varCHAR(80)  NULL,[DireccionLibre] VARCHAR(80) NOT NULL DEFAULT '',[NombreComercial] VARCHAR(80)  NOT NULL, [TipoPersona] INTEGER DEFAULT '0', [comision] FLOAT NOT NULL DEFAULT '0', [personapordefecto] INTEGER DEFAULT '0',[NumCliente] INTEGER NOT NULL DEFAULT '0',[TaxId] TEXT NOT NULL DEFAULT '',[Ocultar] INTEGER NOT NULL DEFAULT '0',[TelefonoMovCli] varCHAR(35)  NULL,[TelefonoParCli] varCHAR(35)  NULL,[Fax] varCHAR(35)  NULL,[PersonaContacto] varCHAR(80)  NULL,[CuentaCorriente] varCHAR(80)  NULL,[Horarios] varCHAR(80)  NULL,[Notas] varCHAR(400) NULL,[FechaAlta] DATE DEFAULT CURRENT_DATE NOT NULL,[AplicarRecargo] INTEGER NOT NULL DEFAULT '0',[AplicarIva] INTEGER NOT NULL DEFAULT '0',[RegimenEspecial1] INTEGER NOT NULL DEFAULT '0')";
	    db.execSQL(sql);
	    sql="CREATE TABLE [Facturas] ([id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Numero] INTEGER DEFAULT '0' NOT NULL,[Cliente] inTEGER  NOT NULL,[Tipo] INTEGER  NOT NULL,[Retencion] FLOAT DEFAULT '0' NOT NULL,[Equivalencia] FLOAT DEFAULT '0' NOT NULL,[Total] FLOAT  NOT NULL,[Descuento] INTEGER DEFAULT '0' NOT NULL,[Fecha] DATE DEFAULT CURRENT_DATE NOT NULL,[Comentario] VARCHAR(180)  NULL, [Pdf] VARCHAR(60)  NULL,[Enviado] INTEGER DEFAULT '0' NOT NULL,[Pagada] INTEGER DEFAULT '0' NOT NULL, [FechaVencimiento] DATE  NULL, [Idusuario] INTEGER NOT NULL DEFAULT '1',[NumeroPre] INTEGER DEFAULT '0' NOT NULL, [Descripcion] VARCHAR(50) DEFAULT '' NOT NULL,[Historico] INTEGER NOT NULL DEFAULT '0',[PorcDescTot] FLOAT NOT NULL DEFAULT '0',[PorcRet] FLOAT NOT NULL DEFAULT '0',[PorcRec] FLOAT NOT NULL DEFAULT '0',[IdfacRectificada] INTEGER DEFAULT '0' NOT NULL,[TipoCalculo] INTEGER DEFAULT '0' NOT NULL,[OcultarPrecios] INTEGER DEFAULT '0' NOT NULL,[ProdsRecibidos] INTEGER DEFAULT '1' NOT NULL,[Vendedor]  inTEGER  DEFAULT '0' NOT NULL,[porcentajecomision] FLOAT DEFAULT '0' NOT NULL,[RegimenEspecial1] INTEGER NOT NULL DEFAULT '0')";
	    db.execSQL(sql);
	    sql="CREATE TABLE [Usuarios] ([id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [nombre] VARCHAR(30) NULL, [numfac] INTEGER DEFAULT '1',[numpre] INTEGER DEFAULT '1')";
	    db.execSQL(sql);
	    //nueva tabla de control de pagos
	    sql="CREATE TABLE [PagosParciales] ( [idPago] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [idFactura] INTEGER  NOT NULL, [monto] FLOAT DEFAULT '0' NULL , [fechaEm] DATE DEFAULT CURRENT_DATE NOT NULL, [fechaVen] DATE DEFAULT CURRENT_DATE NOT NULL, [pdf] VARCHAR(60)  NULL, [pagada] INTEGER DEFAULT '1' NOT NULL, [enviada] INTEGER DEFAULT '0' NOT NULL)";
	    db.execSQL(sql);
	    //ahora vamos a introducir la primera categoria -, con id 1 por defecto, para la agenda de insertar articulos
	    sql="INSERT INTO CategoriasArticulo (IdCategoria, Descripcion, Idusuario) VALUES (1,'-',0)";
	    db.execSQL(sql);
	    sql="CREATE TABLE [Historico] ([anio] VARCHAR(7) NOT NULL, [idusuario] INTEGER DEFAULT '0')";
	    db.execSQL(sql);
	    sql="CREATE TABLE [SubidasPendientes] ([ruta] VARCHAR(100) UNIQUE NOT NULL)";
	    db.execSQL(sql);
	    db.execSQL("create table parametros (clave text primary key ,valor text not null);");
	}


	/**
	 * Each block below runs when oldVersion is below its threshold, so blocks run in order and
	 * later ones assume the columns earlier ones added. For example, oldVersion 20 runs the steps
	 * for 21 through 27. Blocks without a try propagate their exception out of this method, and
	 * the remaining steps are then skipped.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i("basedatos", " basedatos.java Actualizado base de datos de la version  " + oldVersion+ " a " + newVersion + ", con la destruccion de todos los datos existentes");

		if(oldVersion < newVersion){
			// Rebuild pattern, since the table is recreated rather than altered in place: rename
			// the old table, create the new one, copy with SELECT *, then drop the copy. SELECT *
			// only works if the old table has exactly the new column count in the same order,
			// seven here.
			if(oldVersion<3){
				db.beginTransaction();	
				String tabla="Articulos2";
				db.execSQL("ALTER TABLE Articulos RENAME TO "+ tabla+";");
								
				String sql="CREATE TABLE 'Articulos' ([Id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Descripcion] VARCHAR(20)  NOT NULL,[PrecioUnitario] FLOAT  NOT NULL,[Categoria] INTEGER  NOT NULL, [Codigo] VARCHAR(10)  NULL,[Inventario] FLOAT DEFAULT '0' NOT NULL, [Idusuario] INTEGER NOT NULL DEFAULT '1');";
			    db.execSQL(sql);
			    db.execSQL("INSERT INTO Articulos" + " SELECT * FROM "+ tabla + ";");
			    db.execSQL("DROP TABLE "+ tabla + ";");
			    
			    db.setTransactionSuccessful();
				db.endTransaction();
				
				db.beginTransaction();	
				String tabla2="ArticulosPorFactura2";
				db.execSQL("ALTER TABLE ArticulosPorFactura RENAME TO "+ tabla2+";");
								
				String sql2="CREATE TABLE [ArticulosPorFactura] ([CodigoArticulo] INTEGER  NOT NULL,[NumeroFactura] INTEGER  NULL,[Cantidad] FLOAT  NULL,[IdRelacion] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Iva] FLOAT DEFAULT '0' NOT NULL, [PrecioUnitario] float  NOT NULL,[Descuento] INTEGER NULL DEFAULT '0', [Idusuario] INTEGER NOT NULL DEFAULT '1');";
			    db.execSQL(sql2);
			    db.execSQL("INSERT INTO ArticulosPorFactura" + " SELECT * FROM "+ tabla2 + ";");
			    db.execSQL("DROP TABLE "+ tabla2 + ";");
			    
			    db.setTransactionSuccessful();
				db.endTransaction();
				
			}
			
			// Each statement has its own try, so a column that already exists does not stop the
			// others. The transaction is marked successful regardless.
			if(oldVersion<5){
				db.beginTransaction();	
				try{
					db.execSQL("ALTER TABLE Facturas ADD NumeroPre INTEGER DEFAULT '0' NOT NULL;");
				}catch(Exception e){}
				try{
					db.execSQL("ALTER TABLE Usuarios ADD numpre INTEGER DEFAULT '1';");
				}catch(Exception e){}
				try{
					db.execSQL("ALTER TABLE Facturas ADD [Descripcion] VARCHAR(50) DEFAULT '' NOT NULL;");
				}catch(Exception e){}
				//ahora vamos a actualizar las referencias de facturas del resto de las tablas
				try{
					// Rewrites each line's NumeroFactura from the invoice number to the matching
					// Facturas.id for the same user. The discount and surcharge helpers later join
					// on NumeroFactura = Facturas.id and depend on this rewrite. A line with no
					// matching invoice gets NULL.
					db.execSQL("UPDATE ArticulosPorFactura SET NumeroFactura=(SELECT id FROM Facturas WHERE Numero=ArticulosPorFactura.NumeroFactura AND Idusuario=ArticulosPorFactura.Idusuario);");
				}catch(Exception e){}

				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			// Each statement is caught and logged on its own, so the step always commits whatever
			// succeeded.
			if(oldVersion<6){
				db.beginTransaction();
				try{	
					db.execSQL("ALTER TABLE Clientes MODIFY [Direccion] VARCHAR(35);");
				}catch(Exception e){
					Log.i("hola1", e + "");
				}
				try{
					db.execSQL("ALTER TABLE Clientes ADD [TelefonoCli] VARCHAR(20) NULL;");
				}catch(Exception e){
					Log.i("hola2", e + "");
				}
				try{
					db.execSQL("ALTER TABLE Clientes ADD [MailCli] VARCHAR(80) NULL;");
				}catch(Exception e){
					Log.i("hola3", e + "");
				}
				try{
					db.execSQL("ALTER TABLE Facturas MODIFY [Comentario] VARCHAR(180);");
				}catch(Exception e){
					Log.i("hola4", e + "");
				}
				
				db.setTransactionSuccessful();
				db.endTransaction();
						
			}
			
			// No transaction or try here. If any ALTER fails, for example because the column
			// already exists, the exception leaves onUpgrade and the later steps do not run.
			if(oldVersion<7){
				db.execSQL("ALTER TABLE Articulos ADD [PrecioCompra] FLOAT NOT NULL DEFAULT '0'");
				db.execSQL("ALTER TABLE Articulos ADD [CodigoBarra] VARCHAR(80) NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE ArticulosPorFactura ADD [PrecioCompra] FLOAT NOT NULL DEFAULT '0'");
				db.execSQL("ALTER TABLE CategoriasArticulo ADD [Tipo] INTEGER NOT NULL DEFAULT '0'");
				db.execSQL("ALTER TABLE Facturas ADD [Historico] INTEGER NOT NULL DEFAULT '0'");
				String sql="CREATE TABLE [Historico] ([anio] VARCHAR(7) NOT NULL, [idusuario] INTEGER DEFAULT '0')";
			    db.execSQL(sql);
			    sql="CREATE TABLE [SubidasPendientes] ([ruta] VARCHAR(100) UNIQUE NOT NULL)";
			    db.execSQL(sql);
			    db.execSQL("ALTER TABLE Articulos ADD [Temporal] INTEGER NOT NULL DEFAULT '0'");
			    db.execSQL("ALTER TABLE Articulos ADD [Lote] INTEGER NOT NULL DEFAULT '0'");
			    db.execSQL("ALTER TABLE Articulos ADD [UnMedida] INTEGER NOT NULL DEFAULT '0'");
			    db.execSQL("ALTER TABLE Articulos ADD [Cantidad] FLOAT NOT NULL DEFAULT '0'");
			}
			if(oldVersion<8){
				db.execSQL("ALTER TABLE Clientes ADD [DireccionLibre] VARCHAR(80) NOT NULL DEFAULT '' ");

			}
			if(oldVersion<9){
				Log.i("hola9 en basedatos", "actualizando codigo postal");
				db.beginTransaction();
				try{
					String tabla="Clientes2";
					db.execSQL("ALTER TABLE Clientes RENAME TO "+ tabla+";");
					// The twelve columns must match, in order, the Clientes columns left by the
					// earlier steps (base table plus TelefonoCli, MailCli and DireccionLibre) for
					// the SELECT * copy to succeed. Errors are only logged, and the transaction is
					// still committed.
					String sql="CREATE TABLE [Clientes] ([IdCliente] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [Idusuario] INTEGER NOT NULL DEFAULT '1',[Nombre] VARCHAR(30)  NOT NULL,[Direccion] vaRCHAR(35)  NULL,[Ciudad] vaRCHAR(25)  NULL,[CodigoPostal] VARCHAR(10) NULL,[Estado] VaRCHAR(25)  NULL,[Pais] vaRCHAR(25)  NULL,[ValorNifCif] varCHAR(17)  NULL, [TelefonoCli] varCHAR(20)  NULL,[MailCli] varCHAR(80)  NULL,[DireccionLibre] VARCHAR(80) NOT NULL DEFAULT '' );";
					db.execSQL(sql);
					db.execSQL("INSERT INTO Clientes" + " SELECT * FROM "+ tabla + ";");
					db.execSQL("DROP TABLE "+ tabla + ";");
				}catch(Exception e){
					Log.i("hola errorrrr", e + "");
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			if(oldVersion<10){//añmadimos el ivaprod
				Log.i("hola11 en basedatos", "actualizando cosicas");
				db.beginTransaction();	

				// Not caught. A failure here propagates while the transaction opened just above is
				// still open.
				db.execSQL("ALTER TABLE Articulos ADD [IvaProd] INTEGER DEFAULT '0' NOT NULL");
				int ivaprod=0;
				try{
					db.execSQL("UPDATE Articulos SET IvaProd="+ivaprod+";");
				}catch(Exception e){}
				
				try{
					db.execSQL("ALTER TABLE Facturas ADD PorcDescTot FLOAT DEFAULT '0' NOT NULL;");
				}catch(Exception e){}
				
				// Must run after PorcDescTot exists, because it writes that column for every
				// invoice that has lines.
				CalcularDescuentoProd(db);
				//ahora tenemos que pasar las rutas
				Cursor ListaCursor=RecuperarActualizarRutas(db, "Facturas");
				// Per invoice, moves the PDF into a subfolder named after the year and stores the
				// new path. Example: Pdf "/a/b/f.pdf" gives lastIndexOf 4, length 10 and
				// LongitudAEliminar 6. The folder becomes substring(0,5), which is "/a/b/", and
				// the name becomes "f.pdf". With a Fecha whose last four characters are yyyy, the
				// new value is "/a/b/yyyy/f.pdf".
				while (ListaCursor.moveToNext()) {
					String RutaAntiguaConFichero=ListaCursor.getString(ListaCursor.getColumnIndex("Pdf"));
					int IdUsuario=ListaCursor.getInt(ListaCursor.getColumnIndex("Idusuario"));
					int IdFactura=ListaCursor.getInt(ListaCursor.getColumnIndex("id"));
					
					// Rows with an empty or NULL path are skipped and keep their value.
					if(RutaAntiguaConFichero!=null && !RutaAntiguaConFichero.equals("")){
						//buscamos posicion del ultimo indice
						int PosicionUltimaBarra=RutaAntiguaConFichero.lastIndexOf("/");
						// With no '/' in the path, lastIndexOf is -1. The folder becomes the empty
						// string, the name is the whole path, and the new path is relative:
						// "yyyy/name".
						int LongitudTotal=RutaAntiguaConFichero.length();
						int LongitudAEliminar=LongitudTotal-PosicionUltimaBarra;
						String RutaAntiguaSinFichero=RutaAntiguaConFichero.substring(0,(LongitudTotal-LongitudAEliminar) +1);
						String NombreDelFichero=RutaAntiguaConFichero.substring(PosicionUltimaBarra+1);
						String FechaEmision=ListaCursor.getString(ListaCursor.getColumnIndex("Fecha"));
						// Takes the last four characters of Fecha as the year. A Fecha shorter
						// than four characters throws StringIndexOutOfBoundsException, and a NULL
						// Fecha throws NullPointerException.
						String anio=FechaEmision.substring(FechaEmision.length()-4);						
						String RutaNueva=RutaAntiguaSinFichero+anio;
						File ruta = new File(RutaNueva);
						String RutaNuevaConFichero=RutaAntiguaSinFichero+ anio + "/" + NombreDelFichero;
						// The year folder is created before the rename so the file has somewhere
						// to go.
						if (!ruta.exists()){ruta.mkdirs();}
						ExternalStorageState eSs = new ExternalStorageState(ctx.getString(R.string.app_directoryname));
						//bloque para mover el fichero
						if(eSs.isPresentString(RutaAntiguaConFichero)){
							ExternalStorageState.renameDirectorio(RutaAntiguaConFichero, RutaNuevaConFichero);
						}										
						//hacemos el update de SQlite
						db.execSQL("UPDATE Facturas SET Pdf= ? WHERE idusuario=" +IdUsuario+ " AND id="+IdFactura+";", new Object[]{RutaNuevaConFichero});
					}					
				}
				ListaCursor.close();
				//ahora hacemos lo mismo con los parciales
				Cursor ListaCursor2=RecuperarActualizarRutas(db, "PagosParciales");
				// Same path rewrite for partial payments, taking the year from fechaEm and keying
				// the UPDATE on idPago and idFactura.
				while (ListaCursor2.moveToNext()) {					
					String RutaAntiguaConFichero=ListaCursor2.getString(ListaCursor2.getColumnIndex("pdf"));					
					int IdFactura=ListaCursor2.getInt(ListaCursor2.getColumnIndex("idFactura"));
					int IdPago=ListaCursor2.getInt(ListaCursor2.getColumnIndex("idPago"));
					
					if(RutaAntiguaConFichero!=null && !RutaAntiguaConFichero.equals("")){
						//buscamos posicion del ultimo indice
						int PosicionUltimaBarra=RutaAntiguaConFichero.lastIndexOf("/");
						int LongitudTotal=RutaAntiguaConFichero.length();
						int LongitudAEliminar=LongitudTotal-PosicionUltimaBarra;
						String RutaAntiguaSinFichero=RutaAntiguaConFichero.substring(0,(LongitudTotal-LongitudAEliminar) +1);
						String NombreDelFichero=RutaAntiguaConFichero.substring(PosicionUltimaBarra+1);
						String FechaEmisionparc=ListaCursor2.getString(ListaCursor2.getColumnIndex("fechaEm"));
						String anio=FechaEmisionparc.substring(FechaEmisionparc.length()-4);						
						String RutaNueva=RutaAntiguaSinFichero+anio;
						File ruta = new File(RutaNueva);
						String RutaNuevaConFichero=RutaAntiguaSinFichero+ anio + "/" + NombreDelFichero;
						if (!ruta.exists()){ruta.mkdirs();}
						ExternalStorageState eSs = new ExternalStorageState(ctx.getString(R.string.app_directoryname));
						//bloque para mover el fichero
						if(eSs.isPresentString(RutaAntiguaConFichero)){
							ExternalStorageState.renameDirectorio(RutaAntiguaConFichero, RutaNuevaConFichero);
						}										
						//hacemos el update de SQlite
						db.execSQL("UPDATE PagosParciales SET pdf= ? WHERE idPago=" +IdPago+ " AND idFactura="+IdFactura+";", new Object[]{RutaNuevaConFichero});
					}					
				}
				ListaCursor2.close();
				db.setTransactionSuccessful();
				db.endTransaction();		
			}
			if(oldVersion<11){
				db.beginTransaction();	
				try{
					db.execSQL("ALTER TABLE Facturas ADD PorcRet FLOAT DEFAULT '0' NOT NULL;");
				}catch(Exception e){}
				
				try{
					db.execSQL("ALTER TABLE Facturas ADD PorcRec FLOAT DEFAULT '0' NOT NULL;");
				}catch(Exception e){}
				
				// Needs PorcDescTot from the version 10 step, because the retention and surcharge
				// percentages are computed after subtracting it.
				CalcularRetencionYRecargo(db);
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			if (oldVersion<13){
				// Replaces backslashes, then forward slashes, in user and client names with '-'.
				// The following statements replace single quotes with a space in client, article,
				// user and category names.
				db.execSQL("UPDATE Usuarios SET nombre=replace(nombre,\'\\\',\'-\') WHERE nombre LIKE '%\\%'");
				db.execSQL("UPDATE Usuarios SET nombre=replace(nombre,'/','-') WHERE nombre LIKE '%/%'");
				db.execSQL("UPDATE Clientes SET Nombre=replace(Nombre,\'\\\',\'-\') WHERE Nombre LIKE '%\\%'");
				db.execSQL("UPDATE Clientes SET Nombre=replace(Nombre,'/','-') WHERE Nombre LIKE '%/%'");
				db.execSQL("UPDATE Clientes SET Nombre=replace(Nombre,\"\'\",\" \") WHERE Nombre LIKE \"%\'%\"");
				db.execSQL("UPDATE Articulos SET Descripcion=replace(Descripcion,\"\'\",\" \") WHERE Descripcion LIKE \"%\'%\"");
				db.execSQL("UPDATE Usuarios SET nombre=replace(nombre,\"\'\",\" \") WHERE nombre LIKE \"%\'%\"");
				db.execSQL("UPDATE CategoriasArticulo SET Descripcion=replace(Descripcion,\"\'\",\" \") WHERE Descripcion LIKE \"%\'%\"");
			}
			if(oldVersion<14){
				db.beginTransaction();
				// Both ALTERs share one try. If the first fails, the second is skipped and the
				// transaction ends unmarked, so neither column is added.
				try{
					db.execSQL("ALTER TABLE Facturas ADD IdFacRectificada INTEGER DEFAULT '0' NOT NULL;");
					db.execSQL("ALTER TABLE Clientes ADD [NombreComercial] VARCHAR(80) DEFAULT '' NOT NULL;");
				    db.setTransactionSuccessful();
				}catch(Exception er){Log.i("basedatos", "error actu"+er );}
				db.endTransaction();
			}
			
			if(oldVersion<15){
				db.beginTransaction();
				// The ALTER sits outside the try. The UPDATE that follows only sets the new column
				// to the value of its own default.
				db.execSQL("ALTER TABLE Articulos ADD [EquivalenciaProd] INTEGER DEFAULT '0' NOT NULL");
				int equivalenciaprod=0;
				try{
					db.execSQL("UPDATE Articulos SET EquivalenciaProd="+equivalenciaprod+";");
				}catch(Exception e){}
				
				db.execSQL("ALTER TABLE ArticulosPorFactura ADD [Equivalencia] FLOAT DEFAULT '0' NOT NULL");
				// The surcharge percentage comes from the "equivalencia" key of the
				// "PreferenciasFactura" preferences and defaults to 0 when absent. Any failure in
				// the helper is swallowed.
				SharedPreferences preferencias = ctx.getSharedPreferences("PreferenciasFactura",0);
				float PorcEquiv=preferencias.getFloat("equivalencia",0);	
				
				
				try{
					CalcularRecargoProd(db,PorcEquiv);
				}catch(Exception e){}
				
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			if(oldVersion<16){
				db.beginTransaction();
				try{
					db.execSQL("ALTER TABLE Facturas ADD TipoCalculo INTEGER DEFAULT '0' NOT NULL;");
					db.setTransactionSuccessful();
				}catch(Exception e){}
				db.endTransaction();
			}
			if(oldVersion<17){
				db.beginTransaction();
				// Shares one try. The first statement that fails skips the rest, including
				// creating the parametros table, and the transaction is rolled back.
				try{
					//nuevo campo para tipo de persona
					db.execSQL("ALTER TABLE Clientes ADD [TipoPersona] INTEGER DEFAULT '0'");
					//ocultar precios
					db.execSQL("ALTER TABLE Facturas ADD [OcultarPrecios] INTEGER DEFAULT '0' NOT NULL");
					//creo una tabla nueva de parametros clave/valor
					db.execSQL("create table parametros (clave text primary key ,valor text not null);");
					db.execSQL("ALTER TABLE Facturas ADD [ProdsRecibidos] INTEGER DEFAULT '1' NOT NULL");
					db.setTransactionSuccessful();
				}catch(Exception e){
					Log.i("hola", e + "");
				}	
				db.endTransaction();
			}
			if(oldVersion<18){
				db.beginTransaction();
				try{
					db.execSQL("ALTER TABLE Clientes ADD [comision] FLOAT NOT NULL DEFAULT '0'");
					db.execSQL("ALTER TABLE Clientes ADD [personapordefecto] INTEGER DEFAULT '0'");	
					db.execSQL("ALTER TABLE Facturas ADD [Vendedor] INTEGER DEFAULT '0'");
					db.execSQL("ALTER TABLE Facturas ADD [porcentajecomision]  FLOAT DEFAULT '0' NOT NULL");
					db.setTransactionSuccessful();
				}catch(Exception e){
					Log.i("hola", e + "");
				}	
				db.endTransaction();
			}
			if(oldVersion<19){
				db.beginTransaction();
				try{
					// Prefixes every stored anio value with the literal "12/". The column is
					// VARCHAR(7).
					db.execSQL("UPDATE Historico SET anio = '12/'||anio ");
					db.setTransactionSuccessful();
				}catch(Exception e){}	
				db.endTransaction();
			}
			
			//añado nuevos campos de caducidad, especificaciones, campo libre, foto, ocultar
			if(oldVersion<20){
				db.beginTransaction();
				// One try for all five columns. A failure rolls back the ones added before it,
				// because the success mark is inside the try.
				try{
			String sql="ALTER TABLE Articulos ADD [FechaCaducidad] TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
			sql="ALTER TABLE Articulos ADD [EspecifTecnicas] TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
			sql="ALTER TABLE Articulos ADD [CampoLibre] TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
			sql="ALTER TABLE Articulos ADD [Foto] TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
			sql="ALTER TABLE Articulos ADD [Ocultar] INTEGER NOT NULL DEFAULT '0'";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		    }catch(Exception e){
		    	
		    }
			db.endTransaction();	
			}


			if(oldVersion<21){//añadirmos el num cliente, el tax id y ocultar
				db.beginTransaction();
				try{
			String sql="ALTER TABLE Clientes ADD [NumCliente] INTEGER NOT NULL DEFAULT '0'";
			db.execSQL(sql);
			sql="ALTER TABLE Clientes ADD [TaxId] TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
			sql="ALTER TABLE Clientes ADD [Ocultar] INTEGER NOT NULL DEFAULT '0'";
			db.execSQL(sql);	

	
			db.setTransactionSuccessful();
		    }catch(Exception e){
		    	
		    }
			db.endTransaction();	
			}
			if(oldVersion<22){
				// Not in a transaction. An existing IdAux column makes the ALTER throw, and the
				// error is ignored.
				try{
					String columnAdd2 	= "[IdAux]" ;
				    String datatype2 	= "INTEGER";
				    String defaultValue2= " DEFAULT '0' NOT NULL"; 
				    String sql2			= "ALTER TABLE ArticulosPorFactura ADD "+	columnAdd2	+" "+datatype2		+defaultValue2;				    		
				    db.execSQL(sql2);
				}catch(Exception e){}
			}
			
			if(oldVersion<23){
				try{
					// Rebuilds Historico with an identical definition and copies the rows via
					// SELECT *. The two-column order must match.
					db.beginTransaction();
					String tabla="Historico2";
					db.execSQL("ALTER TABLE Historico RENAME TO "+ tabla+";");
					
					String sql="CREATE TABLE [Historico] ([anio] VARCHAR(7) NOT NULL, [idusuario] INTEGER DEFAULT '0')";
					db.execSQL(sql);
					db.execSQL("INSERT INTO Historico" + " SELECT * FROM "+ tabla + ";");
				    db.execSQL("DROP TABLE "+ tabla + ";");
					db.setTransactionSuccessful();
					db.endTransaction();	
				}catch(Exception e){}
			}
			
			if(oldVersion<24){
				try{
					// Same rebuild for CategoriasArticulo. The copy needs the old table to have
					// the four columns IdCategoria, Descripcion, Idusuario and Tipo in that order.
					db.beginTransaction();
					String tabla="CategoriasArticulo2";
					db.execSQL("ALTER TABLE CategoriasArticulo RENAME TO "+ tabla+";");
					
					String sql="CREATE TABLE [CategoriasArticulo] ([IdCategoria] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Descripcion] VARCHAR(15)  NOT NULL, [Idusuario] INTEGER NOT NULL DEFAULT '1',[Tipo] INTEGER NOT NULL DEFAULT '0')";
					db.execSQL(sql);
					db.execSQL("INSERT INTO CategoriasArticulo" + " SELECT * FROM "+ tabla + ";");
				    db.execSQL("DROP TABLE "+ tabla + ";");
					db.setTransactionSuccessful();
					db.endTransaction();	
				}catch(Exception e){}
			}
			
			
if(oldVersion< 25){
	
	db.beginTransaction();		
		// The success mark sits after the catch, so the transaction commits even after a logged
		// failure. Columns added before the failing statement are kept, and those after it are
		// missing.
		try{
	String sql="ALTER TABLE Clientes ADD [TelefonoMovCli] VARCHAR(35) null;";
			db.execSQL(sql);
			sql="ALTER TABLE Clientes ADD [TelefonoParCli] VARCHAR(35) null;";
			db.execSQL(sql);			
			sql="ALTER TABLE Clientes ADD [Fax] VARCHAR(35) null;";
			db.execSQL(sql);
			sql="ALTER TABLE Clientes ADD [PersonaContacto] VARCHAR(80) null;";
			db.execSQL(sql);
			sql="ALTER TABLE Clientes ADD [CuentaCorriente] VARCHAR(80) null;";
			db.execSQL(sql);
			sql="ALTER TABLE Clientes ADD [Horarios] VARCHAR(80) null;";
			db.execSQL(sql);
			sql="ALTER TABLE Clientes ADD [Notas] VARCHAR(400) null;";
			db.execSQL(sql);
			// Existing clients get FechaAlta through the UPDATE below, which sets it to
			// CURRENT_DATE because the default written here is not a usable date.
			sql="ALTER TABLE Clientes ADD [FechaAlta] DATE DEFAULT 00000000;";
			db.execSQL(sql);	
			sql="ALTER TABLE Clientes ADD [AplicarRecargo] INTEGER NOT NULL DEFAULT '0';";			
			db.execSQL(sql);
			sql="ALTER TABLE Clientes ADD [AplicarIva] INTEGER NOT NULL DEFAULT '0';";			
			db.execSQL(sql);
			sql="UPDATE Clientes SET fechaalta = CURRENT_DATE";
			db.execSQL(sql);
	        }catch(Exception e){
	        	Log.i("hola", e + "");
	        }
	        db.setTransactionSuccessful();
	        db.endTransaction();
	 }

if(oldVersion < 26){//IdRemesa es string
	
	
	// Runs outside any transaction and try. An existing column throws out of onUpgrade, and
	// version 27 is then not applied.
	String sql="ALTER TABLE Articulos ADD COLUMN [IdRemesa] TEXT NOT NULL DEFAULT ''";
    db.execSQL(sql);
    sql="ALTER TABLE Articulos ADD COLUMN [IdProveedor] INTEGER NOT NULL DEFAULT '0'";
    db.execSQL(sql);	
	sql="ALTER TABLE Articulos ADD COLUMN [IdProdOriginal] INTEGER NOT NULL DEFAULT '0'";
    db.execSQL(sql);
}

if(oldVersion < 27){//regimen especial en clientes y facturas
	db.beginTransaction();       
        // As in the version 25 step, the transaction is committed even if the second ALTER fails
        // after the first succeeded.
        try{
			String sql="ALTER TABLE Clientes ADD [RegimenEspecial1] INTEGER NOT NULL DEFAULT '0';";			
			db.execSQL(sql);
			sql="ALTER TABLE Facturas ADD [RegimenEspecial1] INTEGER NOT NULL DEFAULT '0';";			
			db.execSQL(sql);
	        }catch(Exception e){
	        	Log.i("hola", e + "");
	        }
	        db.setTransactionSuccessful();
	        db.endTransaction();
}
		}
	}
	
	/**
	 * Sets Facturas.PorcDescTot to the invoice-level discount as a percentage of the total left
	 * after line discounts. Each line contributes Cantidad × PrecioUnitario × Descuento/100, each
	 * factor passed through df.redondeo. Ignoring rounding: with one line of 2 units at 10 with
	 * 10%, the line discount is 2. An invoice with Total 100 and Descuento 9 then gets
	 * 9×100/(100−2) ≈ 9.18. Invoices with no lines are not updated.
	 */
	private static void CalcularDescuentoProd(SQLiteDatabase db) {
		 DecimalFormatter df = new DecimalFormatter();
		 Cursor cur,curArt = null;
		 cur=db.rawQuery("SELECT id, total, Descuento FROM Facturas ", null);
	       
   	        if (cur.moveToFirst()) {
   	        	do {
   	        		// Joins on Facturas.id, which relies on the version 5 remapping of
   	        		// NumeroFactura.
   	        		String sqlart="SELECT Iva, Cantidad, PrecioUnitario, Descuento, PrecioCompra, CodigoArticulo FROM ArticulosPorFactura WHERE NumeroFactura="+cur.getInt(0);
   	        		curArt=db.rawQuery(sqlart, null);
   	        		
   	        		if (curArt.moveToFirst()){
   	        			//sumamos los descuentos de todos los articulos de la factura
   	        			float totalDescProdPorFactura=0, Descuento;
   		        		do{			       			
                	        Descuento=(df.redondeo(curArt.getFloat(1)))*(df.redondeo(curArt.getFloat(2)))*((df.redondeo(curArt.getFloat(3)))/100);
                	        totalDescProdPorFactura+=Descuento;  
                        }while(curArt.moveToNext());
   		        		float DescuentoFactura=(df.redondeo(cur.getFloat(2)))*100/((df.redondeo(cur.getFloat(1)))-totalDescProdPorFactura);
    	   	        	// A negative result, NaN from 0/0 or Infinity from a zero divisor is stored as 0.
    	   	        	if(DescuentoFactura<0 || Float.isNaN(DescuentoFactura) || Float.isInfinite(DescuentoFactura)){DescuentoFactura=0;}
    	   	        	db.execSQL("UPDATE Facturas SET PorcDescTot="+DescuentoFactura+" WHERE id ="+cur.getInt(0)+";");
	   	        	}  	                      
	            } while (cur.moveToNext());
   	        }		
	}
	
	/**
	 * For each invoice with lines, converts the stored Retencion and Equivalencia amounts into
	 * percentages. Both are divided by Total minus summed line discounts minus PorcDescTot, and
	 * the results go into PorcRet and PorcRec. Example: Total 100, no line discounts, PorcDescTot
	 * 0 and Retencion 15 give PorcRet 15.
	 */
	private static void CalcularRetencionYRecargo(SQLiteDatabase db) {
		
		DecimalFormatter df = new DecimalFormatter();
		 Cursor cur,curArt = null;
		 cur=db.rawQuery("SELECT id, Retencion, Equivalencia, Total, PorcDescTot FROM Facturas ", null);
	       
   	        if (cur.moveToFirst()) {
   	        	do {
   	        		String sqlart="SELECT Cantidad, PrecioUnitario, Descuento FROM ArticulosPorFactura WHERE NumeroFactura="+cur.getInt(0);
   	        		curArt=db.rawQuery(sqlart, null);
   	        		
   	        		if (curArt.moveToFirst()){
   	        			//sumamos los descuentos de todos los articulos de la factura
   	        			float totalDescProdPorFactura=0, Descuento;
   		        		do{			       			
                	        Descuento=(df.redondeo(curArt.getFloat(0)))*(df.redondeo(curArt.getFloat(1)))*((df.redondeo(curArt.getFloat(2)))/100);
                	        totalDescProdPorFactura+=Descuento;                  
                        }while(curArt.moveToNext());
   		        		float DescuentoFactura;
   		        		// A PorcDescTot that is zero, negative or NaN is treated as 0 in the
   		        		// divisor.
   		        		if(cur.getFloat(4)>0 && !Float.isNaN(cur.getFloat(4))){
		        			DescuentoFactura=cur.getFloat(4);
		        		}
		        		else{
		        			DescuentoFactura=0;
		        		}
    	   	        	float retencion=df.redondeo(cur.getFloat(1)*100/(cur.getFloat(3)-totalDescProdPorFactura-DescuentoFactura));
    	   	        	float recargo=df.redondeo(cur.getFloat(2)*100/(cur.getFloat(3)-totalDescProdPorFactura-DescuentoFactura));
    	   	        	// A zero divisor gives NaN or Infinity, which is stored as 0.
    	   	        	if(Float.isNaN(retencion) || Float.isInfinite(retencion)){retencion=0;}
    	   	        	if(Float.isNaN(recargo) || Float.isInfinite(recargo)){recargo=0;}
    	   	        	db.execSQL("UPDATE Facturas SET PorcRet="+retencion+" WHERE id ="+cur.getInt(0)+";");
    	   	        	db.execSQL("UPDATE Facturas SET PorcRec="+recargo+" WHERE id ="+cur.getInt(0)+";");
	   	        	}  	                      
	            } while (cur.moveToNext());
   	        }		
	 }
	
	/**
	 * For every invoice with Equivalencia above 0, sets the Equivalencia of all its lines to
	 * PorcEquiv. The same UPDATE covers the whole invoice and runs once per line, which changes
	 * nothing after the first pass. Invoices without lines are untouched.
	 */
	private static void CalcularRecargoProd(SQLiteDatabase db, float PorcEquiv) { 
	      Cursor cur,curart = null;
	      cur=db.rawQuery("SELECT id FROM Facturas where Equivalencia > 0", null);
	                
	        if (cur.moveToFirst()) {
	            do {
	            	String sqlart="SELECT * FROM ArticulosPorFactura WHERE NumeroFactura="+cur.getInt(0);
	            	curart=db.rawQuery(sqlart, null);	            	
	            	if (curart.moveToFirst()) {
	            		do {
	            			db.execSQL("UPDATE ArticulosPorFactura SET Equivalencia="+PorcEquiv+" WHERE NumeroFactura="+cur.getInt(0)+";");
	            		}while(curart.moveToNext());
	            	}
	            }while(cur.moveToNext());
	        }
		}
	
	/**
	 * Returns a cursor over every row of the given table, using the column list
	 * DbAdapter.recuperaColumnasant provides for it. The caller iterates it and must close it.
	 */
	private static Cursor RecuperarActualizarRutas(SQLiteDatabase db, String tabla) {
		return db.query(tabla, DbAdapter.recuperaColumnasant(tabla),null, null, null, null, null);
	}

}
