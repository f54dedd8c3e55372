package com.welrorix.facturacion.db;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.utiles.ExternalStorageState;

import java.io.File;

public class DbAdapter{

	//HELPERS
	private static class DataBaseHelper extends SQLiteOpenHelper{

		/**
		 * Used by steps 9, 10 and 15 and by the error Toast, so it must be set before an upgrade
		 * runs.
		 */
		private Context ctx;

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try{
				Log.i("DbAdapter","Actualizado base de datos de la version  "+oldVersion+" a "+newVersion + ", con la destruccion de todos los datos existentes");

				// Blocks are cumulative. A database at version N runs every block whose limit is
				// above N, in ascending order. Later blocks rely on columns added by earlier ones,
				// so a new step goes at the end with the next number.
				if( oldVersion < newVersion){
					try{
						String instrucciones;
						if(oldVersion < 3){
							instrucciones=
								"ALTER TABLE Articulos RENAME TO Articulos2;";	
							db.beginTransaction();
							db.execSQL(instrucciones);
							// SQLite's ALTER TABLE cannot change column types or constraints, so
							// the table is renamed, recreated and refilled. INSERT ... SELECT *
							// copies by position, so the old table must have exactly these seven
							// columns in this order.
							instrucciones=	
							"CREATE TABLE 'Articulos' ([Id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
							"[Descripcion] VARCHAR(20)  NOT NULL," +
							"[PrecioUnitario] FLOAT  NOT NULL," +
							"[Categoria] INTEGER  NOT NULL, " +
							"[Codigo] VARCHAR(10)  NULL," +
							"[Inventario] FLOAT DEFAULT '0' NOT NULL, "+
							"[Idusuario] INTEGER NOT NULL DEFAULT '1');";
							db.execSQL(instrucciones);
							instrucciones="INSERT INTO Articulos SELECT * FROM Articulos2;";
							db.execSQL(instrucciones);
							instrucciones="DROP TABLE Articulos2;";
							db.execSQL(instrucciones);
							db.setTransactionSuccessful();			                
							db.endTransaction();
													
							db.beginTransaction();
							instrucciones=
								"ALTER TABLE ArticulosPorFactura RENAME TO ArticulosPorFactura2;";	
							db.execSQL(instrucciones);
							
							// Same rename-and-copy rebuild. The old ArticulosPorFactura must match
							// these eight columns in count and order.
							instrucciones="CREATE TABLE [ArticulosPorFactura] ([CodigoArticulo] INTEGER  NOT NULL," +
							"[NumeroFactura] INTEGER  NULL," +
							"[Cantidad] FLOAT  NULL," +
							"[IdRelacion] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
							"[Iva] FLOAT DEFAULT '0' NOT NULL, "+
							"[PrecioUnitario] float  NOT NULL,"+
							"[Descuento] INTEGER NULL DEFAULT '0', " +	
							"[Idusuario] INTEGER NOT NULL DEFAULT '1');";
							db.execSQL(instrucciones);
							instrucciones="INSERT INTO ArticulosPorFactura SELECT * FROM ArticulosPorFactura2;";
							db.execSQL(instrucciones);
							instrucciones="DROP TABLE ArticulosPorFactura2;";
							db.execSQL(instrucciones);
							db.setTransactionSuccessful();			                
							db.endTransaction();
						}
						if(oldVersion < 5){
							db.beginTransaction();
							// Each statement has its own catch, so one failure does not stop the
							// rest. The block then commits whatever succeeded.
							try{
								instrucciones="ALTER TABLE Facturas ADD NumeroPre INTEGER DEFAULT '0' NOT NULL;";	
								db.execSQL(instrucciones);
							}catch(Exception e){}
							try{
								instrucciones="ALTER TABLE Usuarios ADD numpre INTEGER DEFAULT '1';";	
								db.execSQL(instrucciones);
							}catch(Exception e){}
							try{
								instrucciones="ALTER TABLE Facturas ADD [Descripcion] VARCHAR(50) DEFAULT '' NOT NULL;";	
								db.execSQL(instrucciones);
							}catch(Exception e){}
							
							try{
								// Turns NumeroFactura from an invoice number into the Facturas id
								// of the same user. A line with no matching invoice gets NULL,
								// which the column accepts since step 3.
								instrucciones=
									"UPDATE ArticulosPorFactura " +
									"SET NumeroFactura=" +
										"(" +
											"SELECT id " +
											"FROM Facturas " +
											"WHERE Numero=ArticulosPorFactura.NumeroFactura " +
											"AND Idusuario=ArticulosPorFactura.Idusuario" + 
										");";
								db.execSQL(instrucciones);
							}catch(Exception e){}
							db.setTransactionSuccessful();			                
							db.endTransaction();
							
						}

						if(oldVersion < 6){
							// Each change is caught and logged separately. The block commits
							// whatever ran.
							db.beginTransaction();
							try{
								//-- Parte 1 ampliar campo
								instrucciones="ALTER TABLE Clientes MODIFY [Direccion] VARCHAR(35);";	
								db.execSQL(instrucciones);
							}catch(Exception e){
								Log.i("hola", e+"");
							}
							try{
								//-- Parte 2 añadir campos
								instrucciones="ALTER TABLE Clientes ADD [TelefonoCli] VARCHAR(20) NULL;";	
								db.execSQL(instrucciones);
							}catch(Exception e){
								Log.i("hola", e+"");
							}
							try{
								instrucciones="ALTER TABLE Clientes ADD [MailCli] VARCHAR(20) NULL;";	
								db.execSQL(instrucciones);
							}catch(Exception e){
								Log.i("hola", e+"");
							}
							try{
								//-- Parte 3 actualizar observaciones
								instrucciones="ALTER TABLE Facturas MODIFY [Comentario] VARCHAR(180);";	
								db.execSQL(instrucciones);
							}
							catch(Exception e){
								Log.i("hola", e+"");
							}
							db.setTransactionSuccessful();			                
							db.endTransaction();						

						}	
						if(oldVersion < 7){
							//Actualiza las tablas antiguas
							instrucciones="ALTER TABLE Articulos " +
							"ADD [PrecioCompra] FLOAT NOT NULL DEFAULT '0'";
							db.execSQL(instrucciones);
							instrucciones="ALTER TABLE Articulos " +
							"ADD [CodigoBarra] VARCHAR(80) NOT NULL DEFAULT ''";
							db.execSQL(instrucciones);
							instrucciones="ALTER TABLE ArticulosPorFactura " +
							"ADD [PrecioCompra] FLOAT NOT NULL DEFAULT '0'";
							db.execSQL(instrucciones);
							instrucciones="ALTER TABLE CategoriasArticulo " +
							"ADD [Tipo] INTEGER NOT NULL DEFAULT '0'";
							db.execSQL(instrucciones);
							instrucciones="ALTER TABLE Facturas " +
							"ADD [Historico] INTEGER NOT NULL DEFAULT '0'";
							db.execSQL(instrucciones);
							instrucciones=
								"CREATE TABLE [Historico] " +
								"([anio] VARCHAR(7) NOT NULL, [idusuario] INTEGER DEFAULT '0')";
							db.execSQL(instrucciones);
							instrucciones=
								"CREATE TABLE [SubidasPendientes] " +
								"([ruta] VARCHAR(100) UNIQUE NOT NULL)";
							db.execSQL(instrucciones);
							
							instrucciones="ALTER TABLE Articulos " +
							"ADD [Temporal] INTEGER NOT NULL DEFAULT '0'";
							db.execSQL(instrucciones);
							instrucciones="ALTER TABLE Articulos " +
							"ADD [Lote] INTEGER NOT NULL DEFAULT '0'";
							db.execSQL(instrucciones);
							instrucciones="ALTER TABLE Articulos " +
							"ADD [UnMedida] INTEGER NOT NULL DEFAULT '0'";
							db.execSQL(instrucciones);
							instrucciones="ALTER TABLE Articulos " +
							"ADD [Cantidad] FLOAT NOT NULL DEFAULT '0'";
								db.execSQL(instrucciones);
							
						}
						
						if (oldVersion < 8){
							instrucciones=
								"ALTER TABLE Clientes" +
								" ADD [DireccionLibre] VARCHAR(80) NOT NULL DEFAULT '' ";
							db.execSQL(instrucciones);
						}
						
						if (oldVersion < 9){ 
							db.beginTransaction();
							try{
							//-- Renombra la tabla Clientes
							instrucciones=
								"ALTER TABLE Clientes RENAME TO Clientes2;";	
							db.execSQL(instrucciones);
							
							//-- Crea la nueva tabla Clientes
							instrucciones=
								"CREATE TABLE [Clientes] ("+
								"[IdCliente] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, " +
								"[Idusuario] INTEGER NOT NULL DEFAULT '1'," +
								"[Nombre] VARCHAR(30)  NOT NULL," +
								"[Direccion] vaRCHAR(35)  NULL," +
								"[Ciudad] vaRCHAR(25)  NULL," +
								"[CodigoPostal] VARCHAR(10) NULL," +
								"[Estado] VaRCHAR(25)  NULL," +
								"[Pais] vaRCHAR(25)  NULL," +
								"[ValorNifCif] varCHAR(17)  NULL, " +
								"[TelefonoCli] varCHAR(20)  NULL," +
								"[MailCli] varCHAR(80)  NULL," +
								"[DireccionLibre] VARCHAR(80) NOT NULL DEFAULT '' );";
							
							// The next step copies by position, so this column list must match the
							// existing Clientes columns, including those added in steps 6 and 8,
							// in count and order.
							db.execSQL(instrucciones);
							
							//-- Copia los datos a la nueva tabla
							instrucciones=
								"INSERT INTO Clientes SELECT * FROM Clientes2;";
							db.execSQL(instrucciones);
							
							//-- Borra la tabla antigua
							instrucciones=
									"DROP TABLE Clientes2;";	
							db.execSQL(instrucciones);		                 
							
							
							}catch(Exception e){ Log.i("hola errorrrr", e+"");}
							
							db.setTransactionSuccessful();			                
							db.endTransaction();							
							
							//cabecera facturas
							SharedPreferences preferencias= 
								ctx.getSharedPreferences("PreferenciasFactura", 0);
							SharedPreferences.Editor editor= preferencias.edit();
							
							String texto = getTextoCabeceraPdf(ctx);
							editor.putString("cabeceraFactura", texto);
							editor.commit();
						}		
						 
						if (oldVersion < 10){
							db.beginTransaction();
							instrucciones=
								"ALTER TABLE Articulos " +
								"ADD [IvaProd] INTEGER DEFAULT '0' NOT NULL";
							db.execSQL(instrucciones);
							
							// Pone IvaProd a 0 en todos los articulos
							instrucciones=
							"UPDATE Articulos " +
							"SET IvaProd="+0+";";
							try{ 
								db.execSQL(instrucciones); 
							}catch(Exception e1){
							}
							
							//- Descuento
							instrucciones="ALTER TABLE Facturas ADD PorcDescTot FLOAT DEFAULT '0' NOT NULL;";
							try{
								db.execSQL(instrucciones);
							}catch(Exception e){}
							
							CalcularDescuentoProd(db);
							
							// Mueve cada pdf a una subcarpeta con el anio de su fecha
							Cursor ListaCursor= RecuperarActualizarRutas(db, "Facturas");
							while (ListaCursor.moveToNext()){
								String RutaAntiguaConFichero= 
												ListaCursor.getString(ListaCursor.getColumnIndex("Pdf"));
								int IdUsuario= ListaCursor.getInt(ListaCursor.getColumnIndex("Idusuario"));
								int IdFactura= ListaCursor.getInt(ListaCursor.getColumnIndex("id"));
								
								// Rows with an empty path keep it unchanged.
								if (RutaAntiguaConFichero.equals("")){
									continue;
								}
								// For "/sdcard/app/f1.pdf" (length 18, last '/' at 11),
								// LongitudAEliminar is 7 and the prefix is substring(0, 12) =
								// "/sdcard/app/", with the slash kept. With a Fecha ending in year
								// YYYY, the new path is "/sdcard/app/YYYY/f1.pdf". With no '/',
								// the prefix is empty.
								int PosicionUltimaBarra= RutaAntiguaConFichero.lastIndexOf("/");
								int LongitudTotal = RutaAntiguaConFichero.length();
								int LongitudAEliminar = (LongitudTotal - PosicionUltimaBarra);
								String RutaAntiguaSinFichero = RutaAntiguaConFichero.substring(
											0,
											LongitudTotal - LongitudAEliminar +1);
								
								String NombreDelFichero = RutaAntiguaConFichero.substring(PosicionUltimaBarra + 1);
								String FechaEmision= ListaCursor.getString(ListaCursor.getColumnIndex("Fecha"));
								// The year is the last four characters of Fecha. A Fecha shorter
								// than four characters throws and ends the upgrade at the outer
								// catch.
								String anio= FechaEmision.substring(FechaEmision.length()-4);
										
								String RutaNueva=RutaAntiguaSinFichero + anio;
								File ruta= new File(RutaNueva);
								String RutaNuevaConFichero=RutaAntiguaSinFichero+anio+"/"+NombreDelFichero;
								if (!ruta.exists()){
									ruta.mkdirs();
								}
								ExternalStorageState eSs = new ExternalStorageState(ctx.getString(R.string.app_directoryname));
								if (eSs.isPresentString(RutaAntiguaConFichero)){
									ExternalStorageState.renameDirectorio(RutaAntiguaConFichero, RutaNuevaConFichero);									
								}
								// The row gets the new path even when isPresentString did not
								// report the old one. The path is bound as an argument, so quotes
								// in it need no escaping.
								db.execSQL("UPDATE Facturas SET Pdf= ? WHERE idusuario=" + IdUsuario + 
										" AND id="+ IdFactura+";", new Object[]{RutaNuevaConFichero});	
							}
							ListaCursor.close();
							// Same move for partial payments, keyed by idPago and idFactura and
							// dated by fechaEm.
							ListaCursor= RecuperarActualizarRutas(db, "PagosParciales");
							while (ListaCursor.moveToNext()){
								String RutaAntiguaConFichero= 
												ListaCursor.getString(ListaCursor.getColumnIndex("pdf"));
								int IdFactura= ListaCursor.getInt(ListaCursor.getColumnIndex("idFactura"));
								int IdPago= ListaCursor.getInt(ListaCursor.getColumnIndex("idPago"));
								
								if (RutaAntiguaConFichero.equals("")){
									continue;
								}
								int PosicionUltimaBarra= RutaAntiguaConFichero.lastIndexOf("/");
								int LongitudTotal = RutaAntiguaConFichero.length();
								int LongitudAEliminar = (LongitudTotal - PosicionUltimaBarra);
								String RutaAntiguaSinFichero = RutaAntiguaConFichero.substring(
											0,
											LongitudTotal - LongitudAEliminar +1);
								
								String NombreDelFichero = RutaAntiguaConFichero.substring(PosicionUltimaBarra + 1);
								String FechaEmisionparc= ListaCursor.getString(ListaCursor.getColumnIndex("fechaEm"));
								String anio= FechaEmisionparc.substring(FechaEmisionparc.length()-4);
							
								String RutaNueva=RutaAntiguaSinFichero + anio;
								File ruta= new File(RutaNueva);
								String RutaNuevaConFichero=RutaAntiguaSinFichero+anio+"/"+NombreDelFichero;
								if (!ruta.exists()){
									ruta.mkdirs();
								}
								ExternalStorageState eSs = new ExternalStorageState(ctx.getString(R.string.app_directoryname));
								if (eSs.isPresentString(RutaAntiguaConFichero)){
									ExternalStorageState.renameDirectorio(RutaAntiguaConFichero, RutaNuevaConFichero);									
								}
								db.execSQL("UPDATE PagosParciales SET pdf= ? WHERE idPago=" + IdPago + 
										" AND idFactura="+ IdFactura+";", new Object[]{RutaNuevaConFichero});	
																		
							}
							ListaCursor.close();
							db.setTransactionSuccessful();			                
							db.endTransaction();		
							
						}
						
						if (oldVersion < 11){
							db.beginTransaction();
							try{
								instrucciones=
								"ALTER TABLE Facturas ADD PorcRet FLOAT DEFAULT '0' NOT NULL;";
								db.execSQL(instrucciones);
							}catch(Exception e){}
							try{
								instrucciones=
									"ALTER TABLE Facturas ADD PorcRec FLOAT DEFAULT '0' NOT NULL;";
								db.execSQL(instrucciones);
							}catch(Exception e){}
							
							CalcularRetencionYRecargo(db);
							
							db.setTransactionSuccessful();
							db.endTransaction();
							
						}
						
						if (oldVersion < 13){	
							//-- Quita las barras "\" y "/" y las comillas simples de los nombres,
							//-- para poder acceder a facturas/usuarios
							instrucciones=
								"UPDATE Usuarios SET nombre=replace(nombre,'\\','-') WHERE nombre LIKE '%\\%'";
							db.execSQL(instrucciones);
							instrucciones=
								"UPDATE Usuarios SET nombre=replace(nombre,'/','-') WHERE nombre LIKE '%/%'";
							db.execSQL(instrucciones);
							instrucciones=
								"UPDATE Clientes SET Nombre=replace(Nombre,'\\','-') WHERE Nombre LIKE '%\\%'";
							db.execSQL(instrucciones);
							instrucciones=
								"UPDATE Clientes SET Nombre=replace(Nombre,'/','-') WHERE Nombre LIKE '%/%'";
							db.execSQL(instrucciones);
							instrucciones=
								"UPDATE Clientes SET Nombre=replace(Nombre,\"'\",\" \") WHERE Nombre LIKE \"%'%\"";
							db.execSQL(instrucciones);
							instrucciones=
								"UPDATE Articulos SET Descripcion=replace(Descripcion,\"'\",\" \") WHERE Descripcion LIKE \"%'%\"";
							db.execSQL(instrucciones);
							instrucciones=
								"UPDATE Usuarios SET nombre=replace(nombre,\"'\",\" \") WHERE nombre LIKE \"%'%\"";
							db.execSQL(instrucciones);
							instrucciones=
								"UPDATE CategoriasArticulo SET Descripcion=replace(Descripcion,\"'\",\" \") WHERE Descripcion LIKE \"%'%\"";
							db.execSQL(instrucciones);
						
														
						}
						
						if(oldVersion < 14){
							db.beginTransaction();
							try{
								instrucciones=
									"ALTER TABLE Facturas " +
										"ADD IdFacRectificada INTEGER DEFAULT '0' NOT NULL;";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
										"ADD NombreComercial VARCHAR(80) DEFAULT '' NOT NULL;";
								db.execSQL(instrucciones);
								
								// Success is marked only if every statement ran. onUpgrade runs
								// inside the helper's own transaction, and Android rolls back the
								// outer transaction when a nested one ends unmarked. A failure
								// here therefore undoes the whole upgrade.
								db.setTransactionSuccessful();	
							}catch(Exception e){
							}
							db.endTransaction();
														
						}
						if(oldVersion < 15){
							db.beginTransaction();
							instrucciones=
								"ALTER TABLE Articulos " +
								"ADD [EquivalenciaProd] INTEGER DEFAULT '0' NOT NULL";
							db.execSQL(instrucciones);
							
							// Pone EquivalenciaProd a 0 en todos los articulos
							instrucciones=
							"UPDATE Articulos " +
							"SET EquivalenciaProd="+0+";";
							try{ 
								db.execSQL(instrucciones); 
							}catch(Exception e1){
							}
							
							//- Equivalencia
							instrucciones="ALTER TABLE ArticulosPorFactura" 
											+ " ADD [Equivalencia]" 
											+ " FLOAT DEFAULT '0' NOT NULL";
							db.execSQL(instrucciones);
							float PorcEquiv=0f;
							
							SharedPreferences preferencias= 
								ctx.getSharedPreferences("PreferenciasFactura", 0);
							// The "equivalencia" preference is passed to CalcularRecargoProd and
							// is 0 when never set. Errors from that call are ignored and the block
							// still commits.
							PorcEquiv=preferencias.getFloat("equivalencia", 0);
							try{
							CalcularRecargoProd(db, PorcEquiv);
							}catch(Exception e){}
							
							db.setTransactionSuccessful();			                
							db.endTransaction();		
							
						}
						if(oldVersion <16){
							db.beginTransaction();
							try{
								instrucciones=
										"ALTER TABLE Facturas " +
										"ADD TipoCalculo INTEGER DEFAULT '0' NOT NULL;";
										db.execSQL(instrucciones);
										db.setTransactionSuccessful();	
							}
							catch(Exception e){
							}
							db.endTransaction();
						}
						if(oldVersion < 17){
							db.beginTransaction();
							try{
								//-- Cambios en la tabla clientes
								instrucciones=
									"ALTER TABLE Clientes " +
										"ADD [TipoPersona] INTEGER DEFAULT '0'";
								db.execSQL(instrucciones);
								//-- Modifica la tabla facturas
								instrucciones=
									"ALTER TABLE Facturas " +
									"ADD [OcultarPrecios]" +
										" INTEGER DEFAULT '0' NOT NULL";
								db.execSQL(instrucciones);
								//-- crea la tabla de parametros
								instrucciones = 
									"create table parametros" +
									" (clave text primary key "+
									",valor text not null);";
								db.execSQL(instrucciones);
								//-- Productos recibidos en facturas
								instrucciones=
									"ALTER TABLE Facturas " +
									"ADD [ProdsRecibidos]" +
										" INTEGER DEFAULT '1' NOT NULL";
								db.execSQL(instrucciones);
								db.setTransactionSuccessful();	
							}
							catch(Exception e){
							}
							db.endTransaction();
						}
						
						if(oldVersion < 18){
							db.beginTransaction();
							try{
								instrucciones=
									"ALTER TABLE Facturas " +
										"ADD [porcentajecomision]  FLOAT DEFAULT '0' NOT NULL";
							                    db.execSQL(instrucciones);
								instrucciones=
									"ALTER TABLE Clientes " +
										"ADD [comision] FLOAT NOT NULL DEFAULT '0'";
								db.execSQL(instrucciones);
								instrucciones=
									"ALTER TABLE Clientes " +
										"ADD [personapordefecto] INTEGER DEFAULT '0'";
								db.execSQL(instrucciones);
								instrucciones=
									"ALTER TABLE Facturas " +
										"ADD [Vendedor] INTEGER DEFAULT '0'";
								db.execSQL(instrucciones);
								db.setTransactionSuccessful();	
							}catch(Exception e){
							}
							db.endTransaction();
							
						}
						
						if(oldVersion < 19){
							db.beginTransaction();
							try {
								instrucciones=
									"UPDATE Historico " +
										"SET anio = "
											+"'12/'||anio ";
								// Prefixes every stored year with "12/", which turns four
								// characters into seven, the width of anio. Only databases below
								// 19 reach this, so it runs once per database. Running it again
								// would add a second prefix.
								db.execSQL(instrucciones);
								
								db.setTransactionSuccessful();	
							}catch(Exception e) {
							}
							db.endTransaction();
						}
						
						if(oldVersion < 20){
							db.beginTransaction();
							try{
								instrucciones=
									"ALTER TABLE Articulos " +
									"ADD [FechaCaducidad]" +
										" TEXT NOT NULL DEFAULT ''";
								db.execSQL(instrucciones);
								
								instrucciones=
										"ALTER TABLE Articulos " +
										"ADD [EspecifTecnicas]" +
											" TEXT NOT NULL DEFAULT ''";
									db.execSQL(instrucciones);
									
								instrucciones=
										"ALTER TABLE Articulos " +
										"ADD [CampoLibre]" +
											" TEXT NOT NULL DEFAULT ''";
									db.execSQL(instrucciones);
									
								instrucciones=
										"ALTER TABLE Articulos " +
										"ADD [Foto]" +
											" TEXT NOT NULL DEFAULT ''";
									db.execSQL(instrucciones);
									
								instrucciones=
										"ALTER TABLE Articulos " +
										"ADD [Ocultar]" +
											" INTEGER NOT NULL DEFAULT '0'";
									db.execSQL(instrucciones);
									
								db.setTransactionSuccessful();	
							}catch(Exception e){
							}
							db.endTransaction();							
						}
						
						if(oldVersion < 21){
							db.beginTransaction();
							try{
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [NumCliente]" +
										" INTEGER NOT NULL DEFAULT '0'";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
										"ADD [TaxId]" +
											" TEXT NOT NULL DEFAULT ''";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
										"ADD [Ocultar]" +
											" INTEGER NOT NULL DEFAULT '0'";
								db.execSQL(instrucciones);
									
								db.setTransactionSuccessful();	
							}catch(Exception e){
							}
							db.endTransaction();	
							
						}
						
						// This step runs outside any transaction, and a failure is ignored.
						if(oldVersion< 22){
							try{
								instrucciones=
										"ALTER TABLE ArticulosPorFactura " +
											"ADD [IdAux] INTEGER DEFAULT '0' NOT NULL";
								db.execSQL(instrucciones);
							}catch(Exception e){
							}
						
						
						}
						
						if(oldVersion< 23){
							try{
								// Same positional rebuild. The old Historico must still have
								// exactly anio and idusuario, in that order.
								db.beginTransaction();
								//-- Renombra la tabla Historico
								instrucciones=
									"ALTER TABLE Historico RENAME TO Historico2;";	
								db.execSQL(instrucciones);
								//-- Crea la nueva tabla Historico
								instrucciones=
									"CREATE TABLE [Historico] " +
									"([anio] VARCHAR(7) NOT NULL, [idusuario] INTEGER DEFAULT '0')";
								
								db.execSQL(instrucciones);
								
								//-- Copia los datos a la nueva tabla
								instrucciones=
									"INSERT INTO Historico SELECT * FROM Historico2;";
								db.execSQL(instrucciones);
								
								//-- Borra la tabla antigua
								instrucciones=
										"DROP TABLE Historico2;";	
								db.execSQL(instrucciones);		                 
								
								
								db.setTransactionSuccessful();			                
								db.endTransaction();
							}	
							catch(Exception e){}
						
						}
						
						if (oldVersion < 24){
							try{
								// The positional copy below requires the old table to have
								// IdCategoria, Descripcion, Idusuario and Tipo in this order, with
								// Tipo coming from step 7.
								db.beginTransaction();
								//-- Renombra la tabla CategoriasArticulo
								instrucciones=
									"ALTER TABLE CategoriasArticulo " +
									"RENAME TO CategoriasArticulo2;";	
								db.execSQL(instrucciones);
								//-- Crea la nueva tabla CategoriasArticulo
								instrucciones=
									"CREATE TABLE [CategoriasArticulo] (" +
									"[IdCategoria] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
									"[Descripcion] VARCHAR(15)  NOT NULL, " +
									"[Idusuario] INTEGER NOT NULL DEFAULT '1'," +
									"[Tipo] INTEGER NOT NULL DEFAULT '0')";
								
								db.execSQL(instrucciones);
								
								//-- Copia los datos a la nueva tabla
								instrucciones=
									"INSERT INTO CategoriasArticulo " +
									"SELECT * FROM CategoriasArticulo2;";
								db.execSQL(instrucciones);
								
								//-- Borra la tabla antigua
								instrucciones=
										"DROP TABLE CategoriasArticulo2;";	
								db.execSQL(instrucciones);	
								
								db.setTransactionSuccessful();			                
								db.endTransaction();
							}	
							catch(Exception e){}
						}
						if(oldVersion < 25){
							db.beginTransaction();
							try{
								//Nuevos campos en la tabla cliente
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [TelefonoMovCli]" +
										" VARCHAR(35) null;";
								db.execSQL(instrucciones);								
								
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [TelefonoParCli]" +
										" VARCHAR(35) null;";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [Fax]" +
										" VARCHAR(35) null;";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [PersonaContacto]" +
										" VARCHAR(80) null;";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [CuentaCorriente]" +
										" VARCHAR(80) null;";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [Horarios]" +
										" VARCHAR(80) null;";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [Notas]" +
										" VARCHAR(400) null;";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [FechaAlta]" +
										" DATE DEFAULT 00000000;";
								db.execSQL(instrucciones);
								
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [AplicarRecargo] INTEGER NOT NULL DEFAULT '0';";
								db.execSQL(instrucciones);
								instrucciones=
									"ALTER TABLE Clientes " +
									"ADD [AplicarIva] INTEGER NOT NULL DEFAULT '0';";
								db.execSQL(instrucciones);
								
								// Every client present at this upgrade gets the current date
								// (CURRENT_DATE is UTC, as YYYY-MM-DD). The column default only
								// applies to clients inserted later without a date.
								instrucciones=
									"UPDATE Clientes " +
									"SET fechaalta = CURRENT_DATE";
								db.execSQL(instrucciones);
								
							}catch(Exception e){
								Log.i("hola", e+"");
							}

							db.setTransactionSuccessful();			                
							db.endTransaction();		
						}
						
					// This block has no catch. A failing ALTER goes to the outer catch and ends
					// the upgrade.
					if(oldVersion < 26){
						instrucciones=
							"ALTER TABLE Articulos " +
							"ADD COLUMN [IdRemesa]" +
							" TEXT NOT NULL DEFAULT ''";
						db.execSQL(instrucciones);
						instrucciones=
							"ALTER TABLE Articulos " +
							"ADD COLUMN [IdProveedor]" +
							" INTEGER NOT NULL DEFAULT '0'";
						db.execSQL(instrucciones);
						instrucciones=
							"ALTER TABLE Articulos " +
							"ADD COLUMN [IdProdOriginal]" +
							" INTEGER NOT NULL DEFAULT '0'";
						db.execSQL(instrucciones);
					}
					
					if(oldVersion < 27){
						db.beginTransaction();
						try{
							
							//-- Nuevo campo de regimen especial en las tablas clientes y facturas
							instrucciones=
								"ALTER TABLE Clientes " +
								"ADD [RegimenEspecial1]" +
									" INTEGER NOT NULL DEFAULT '0';";
							db.execSQL(instrucciones);
							
							instrucciones=
								"ALTER TABLE Facturas " +
								"ADD [RegimenEspecial1]" +
									" INTEGER NOT NULL DEFAULT '0';";
							db.execSQL(instrucciones);
							
						}catch(Exception e){
							Log.i("hola", e+"");
						}

						db.setTransactionSuccessful();			                
						db.endTransaction();	
					}
				}
				catch (Exception e) {
					// An exception that escapes a block lands here and skips every later block.
					// Because it is caught, onUpgrade returns normally and SQLiteOpenHelper still
					// stores newVersion, so the skipped blocks do not run on a later open. Blocks
					// 7, 8 and 26 have no catch of their own, so one failing ALTER there ends the
					// upgrade.
					e.printStackTrace();
					// Shows the exception message to the user. Toast.makeText throws on a thread
					// without a Looper, and in that case only the outer catch logs it.
					Toast t = Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
			} catch (Exception exs) {
				// Last resort. The error is only logged and onUpgrade returns normally.
				Log.e("Erro al borra", "Error: "+exs);
			}
		}
	}
}
