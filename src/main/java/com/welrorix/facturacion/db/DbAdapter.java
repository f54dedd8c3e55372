package com.welrorix.facturacion.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.welrorix.facturacion.utiles.DecimalFormatter;

public class DbAdapter {
	
	//C
	public static final int C_ID=0;
	/**
	 * Positions in a full-row Clientes cursor, in CREATE_TABLA_CLIENTES order. Nombre is the third
	 * column, so 2. Positions 1 (Idusuario) and 13 (TipoPersona) have no constant. Adding or
	 * moving a column in that table shifts every later index.
	 */
	public static final int C_NOMBRE=2;
	public static final int C_DIRECCION=3;
	public static final int C_CIUDAD=4;
	public static final int C_CODIGO_POSTAL=5;
	public static final int C_ESTADO=6;
	public static final int C_PAIS=7;
	public static final int C_NIFCIF=8;
	public static final int C_TELEFONO=9;
	public static final int C_MAIL=10;
	public static final int C_DIR_LIBRE=11;
	public static final int C_NOMBRE_COMERCIAL=12;
	public static final int C_PERSONADEFECTO=15;
	public static final int C_COMISION=14;
	public static final int C_NUM_IDENT=16;
	public static final int C_TAX_RATE_ID=17;
	public static final int C_OCULTAR=18;
	public static final int C_FAX=21;
	public static final int C_TELEFONO_PARTICULAR=20;
	public static final int C_TELEFONOMOV=19;
	public static final int C_CUENTACORRIENTE=23;
	public static final int C_PERSONACONTACTO=22;
	public static final int C_HORARIOS=24;
	public static final int C_NOTAS=25;
	public static final int C_FECHAALTA=26;
	public static final int C_APLICARRECARGO=27;
	public static final int C_APLICARIVA=28;
	public static final int C_REGIMEN_ESPECIAL1=29;

	public static final String CLIENTE="Cliente";
	public static final String CODIGO_BARRA="CodigoBarra";
	public static final String DESCRIPCION="Descripcion";
	public static final String PRECIOUNITARIO="PrecioUnitario";
	public static final String CATEGORIA="Categoria";
	public static final String CODIGO="Codigo";
	
	public static final String NUMERO="Numero";
	/**
	 * Same column as [NumeroPre] in Facturas, since SQLite names ignore case.
	 */
	public static final String NUMEROPRE="Numeropre";
	public static final String FECHA="Fecha";
	public static final String ENVIADO="Enviado";
	public static final String TIPO_DOC="TipoDocumento";
	
	public static final String NOMBRE="Nombre";
	public static final String DIRECCION= "Direccion";
	public static final String CIUDAD="Ciudad";
	public static final String CODIGO_POSTAL="CodigoPostal";
	public static final String ESTADO="Estado";
	public static final String PAIS= "Pais";
	public static final String VALORNIFCIF= "ValorNifCif";
	public static final String TAX_ID= "TaxId";
	public static final String TELEFONOCLI="TelefonoCli";
	public static final String MAILCLI="MailCli";
	public static final String NOMBREUSU="nombre";
	public static final String DIRECCION_LIBRE="DireccionLibre";
	public static final String NOMBRECOMERCIAL= "NombreComercial";
	
	public static final String PERSONACONTACTO="PersonaContacto";
	public static final String FAX="Fax";
	public static final String TELEFONOMOVCLI="TelefonoMovCli";
	public static final String TELEFONOPARCLI="TelefonoParCli";
	
	public static final String CUENTACORRIENTE="CuentaCorriente";
	public static final String HORARIOS="Horarios";
	public static final String NOTAS="Notas";
	public static final String FECHAALTA= "FechaAlta";
	public static final String APLICARRECARGO="AplicarRecargo";
	public static final String APLICARIVA="AplicarIva";
	public static final String REGIMEN_ESPECIAL1="RegimenEspecial1";
	
	public static final String TIPO_PERSONA= "TipoPersona";
	/**
	 * Clientes column. The per-invoice commission percentage uses PORC_COMISION instead.
	 */
	public static final String COMISION="comision";
	public static final String PERSONAPORDEFECTO="personapordefecto";
	public static final String CODIGO_ARTICULO = "CodigoArticulo";
	public static final String ES_LOTE = "Lote";
	public static final String ID="id";
	public static final String	ID_CLIENTE = "IdCliente";
	public static final String NUM_CLIENTE = "NumCliente";
	public static final String FOTO = "Foto";
	public static final String ID_CATEGORIA="IdCategoria";
	public static final String ID_USUARIO= "Idusuario";
	public static final String PRODS_RECIBIDOS="ProdsRecibidos";
	public static final String IVAPROD="IvaProd";
	public static final String EQUIVALENCIAPROD="EquivalenciaProd";
	public static final String ID_REMESA="IdRemesa";
	public static final String ID_PROVEEDOR="IdProveedor";
	public static final String ID_PROD_ORIGINAL="IdProdOriginal";
	public static final String ID_FACTURA="idFactura";
	
	//Facturas	
	public static final String TABLA_FACTURAS="Facturas";
	public static final String TIPO = "Tipo";
	public static final String RETENCION="Retencion";
	public static final String TOTAL="Total";
	public static final String DESCUENTO= "Descuento";
	public static final String COMENTARIO ="Comentario";
	public static final String FECHAVENCIMIENTO="FechaVencimiento";
	/**
	 * Names the [fechaVen] column of PagosParciales. Case does not matter to SQLite.
	 */
	public static final String FECHAVEN="FechaVen";
	public static final String PDF= "Pdf";
	public static final String PAGADA= "Pagada";
	public static final String OCULTAR="Ocultar";
	public static final String IDFACRECTIFICADA="IdFacRectificada";
	public static final String TIPOCALCULO="TipoCalculo";
	public static final String OCULTAR_PRECIOS="OcultarPrecios";
	public static final String PORCDESCTOT="PorcDescTot";
	public static final String PORCRET="PorcRet";
	public static final String PORCREC="PorcRec";
	public static final String VENDEDOR="Vendedor";
	
	
	public static final String TABLA_HISTORICO="Historico";
	public static final String HISTORICO="historico";
	public static final String ESPECIF_TECNICAS="EspecifTecnicas";

	
	/**
	 * SQLite table and column names ignore case, so "usuarios" names the table created as
	 * [Usuarios].
	 */
	public static final String TABLA_USUARIOS="usuarios";
	public static final String TABLA_CLIENTES="Clientes";
	
	//Categorias articulo
	public static final String TABLA_CATEGORIASARTICULO="CategoriasArticulo";
	
	
	//Paramatros
	public static final String TABLA_PARAMETROS="parametros";
	public static final String CLAVE="clave";
	public static final String VALOR="valor";
	
	//Artículos
	public static final String TABLA_ARTICULOS= "Articulos";
	/**
	 * A_* and P_* positions follow CREATE_TABLA_ARTICULOS. Ocultar is the twentieth column, hence
	 * 19. PrecioCompra is the eighth, hence 7. Both sets must change with that table.
	 */
	public static final int A_OCULTAR=19;
	public static final String INVENTARIO= "Inventario";
	public static final String EQUIVALENCIA= "Equivalencia";
	public static final String IVA="Iva";
    public static final String PRECIO_COMPRA="PrecioCompra"; 
	public static final String FECHA_CADUCIDAD="FechaCaducidad";
	public static final String TEMPORAL="Temporal";
	public static final String UNIDAD_MEDIDA="UnMedida";
	public static final String CAMPO_LIBRE="CampoLibre";

	/**
	 * Only the declared VARCHAR width. SQLite does not enforce it, so longer values are stored
	 * unless checked before insert.
	 */
	public  static final int LONGITUD_MAX_CODIGO_BARRA= 80;
	
	public static final int A_TEMPORAL= 9;
	public static final int A_LOTE = 10;
	public static final int A_UNMEDIDA=11;
	public static final int A_CAMPO_LIBRE=17;
	public static final int A_PRECIO_COMPRA=7;
	public static final int A_FECHA_CADUC= 15;
	public static final int A_ESP_TEC= 16;
	public static final int A_CODIGO_BARRA=8;
	public static final int A_CANT= 12;
	public static final int A_FOTO= 18;
	
	//Artículos por factura
	public static final String TABLA_ARTICULOS_POR_FACTURA="ArticulosPorFactura";
	public static final String NUMERO_FACTURA = "NumeroFactura";
	public static final String CANTIDAD= "Cantidad";
	public static final String PORC_COMISION="porcentajecomision";
	public static final String ID_AUX = "IdAux";
	
	//Facturas pagada parcialmente
	public static final String TABLA_PAGOSPARCIALES="PagosParciales";
	public static final String ID_PAGO = "idPago";
	/**
	 * PagosParciales column. To SQLite it is the same name as Pdf, but it lives in another table.
	 */
	public static final String PDFPARC = "pdf";
	public static final String MONTO = "monto";
	public static final String FECHAEMPARC = "fechaEm"; 
	public static final String ENVIADA = "enviada";
	public static final String CUANTOS="cuantos";
	
	//Índices curosres Artículos 
	public static final int P_DESCRIPCION=1;
	public static final int P_PRECIO_UN=2;
	public static final int P_INVENTARIO=5;
	public static final int P_PRECIO_COSTO=7;
	public static final int P_TIPO_IVA=13;
	public static final int P_CANTID_LOTE= 12;
	public static final int P_UNID_MED=11;
	public static final int P_LOTE=10;
	public static final int P_TEMPORAL=9;
	public static final int	P_CODIGO = 4;
	public static final int P_CODIGO_BARRA=8;
	
	//Indice cursor artículo por factura
	public static final int AF_COD_ART=0;
	/**
	 * AF_* follow CREATE_TABLA_ARTICULOS_POR_FACTURA. IdRelacion takes position 3 and Idusuario 7,
	 * which is why Cantidad is 2 but Iva is 4.
	 */
	public static final int AF_NUM_FACTURA=1;
	public static final int AF_CANTIDAD=2;
	public static final int AF_IVA=4;
	public static final int AF_PRECIO_UN=5;
	public static final int AF_DESCUENTO=6;
	public static final int AF_IDAUX=10;
	public static final int AF_PRECIO_COMPRA=8;
	public static final int AF_EQUI=9;
	
	private float BI_TOT1=0;
	private float BI_TOT2=0;
	private float BI_TOT3=0;
	
	private float Recargo_TOT1=0;
	private float Recargo_TOT2=0;
	private float Recargo_TOT3=0;
	private float porc_IVA_TOT1=0;
	private float porc_IVA_TOT2=0;
	private float porc_IVA_TOT3=0;
	private float porc_IVA_TOT1_ALB=0;
	private float porc_IVA_TOT2_ALB=0;
	private float porc_IVA_TOT3_ALB=0;
	private float IVA_TOT1=0;
	private float IVA_TOT2=0;
	private float IVA_TOT3=0;
	private float porc_EQUI_TOT1=0;
	private float porc_EQUI_TOT2=0;
	private float porc_EQUI_TOT3=0;
	
	private float porc_EQUI_TOT1_ALB=0;
	private float porc_EQUI_TOT2_ALB=0;
	private float porc_EQUI_TOT3_ALB=0;
	
	
	private float baseImp;
	private float BI_TOT0_SINIVA=0;
	private float Recargo_TOT1_ALB=0,Recargo_TOT2_ALB=0,Recargo_TOT3_ALB=0;
	private float BI_TOT1_ALB=0,BI_TOT2_ALB=0, BI_TOT3_ALB=0,BI_TOT0_SINIVA_ALB=0;
	private float IVA_TOT1_ALB=0,IVA_TOT2_ALB=0,IVA_TOT3_ALB=0;  
	boolean iva1Cambiado=false; 
	boolean iva2Cambiado=false;
	boolean iva3Cambiado=false;
	boolean equi1Cambiado=false; 
	boolean equi2Cambiado=false;
	boolean equi3Cambiado=false;
	boolean iva1Cambiado_ALB=false; 
	boolean iva2Cambiado_ALB=false;
	boolean iva3Cambiado_ALB=false;
	boolean equi1Cambiado_ALB=false; 
	boolean equi2Cambiado_ALB=false;
	boolean equi3Cambiado_ALB=false;
	
	private static final String TAG = "DbAdapter";
	
	/**
	 * Database creation sql statement
	 */
	public static final String CREATE_TABLA_PARAMETROS = "create table parametros (clave text primary key ," +
			"valor text not null);";

	/**
	 * numfac and numpre start at 1 for a new user row.
	 */
	private static final String CREATE_TABLA_USUARIOS = "CREATE TABLE [Usuarios] (" +
			"[id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"[nombre] VARCHAR(30) NULL, " +
			"[numfac] INTEGER DEFAULT '1'," +
			"[numpre] INTEGER DEFAULT '1')";


	/**
	 * SQLite accepts the single-quoted table name as an identifier here. Defaults written as '0'
	 * are converted to numbers by the FLOAT and INTEGER column affinity.
	 */
	protected static final String CREATE_TABLA_ARTICULOS="CREATE TABLE '" + TABLA_ARTICULOS + "' (" +
			"[Id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
			"[" +DESCRIPCION + "] VARCHAR(20)  NOT NULL," +
			"[" + PRECIOUNITARIO +	"] FLOAT  NOT NULL," +
			"["+ CATEGORIA + "] INTEGER  NOT NULL, " +
			"[" +CODIGO + "] VARCHAR(12)  NULL," +
			"[" + INVENTARIO + "] FLOAT DEFAULT '0' NOT NULL, " +
			"[" +ID_USUARIO + "] INTEGER NOT NULL DEFAULT '1'," +
			"[" +PRECIO_COMPRA + "] FLOAT NOT NULL DEFAULT '0'," +
			"[" +CODIGO_BARRA + "] VARCHAR(" + LONGITUD_MAX_CODIGO_BARRA + ") NOT NULL DEFAULT ''," +
			"[" +TEMPORAL + "] INTEGER NOT NULL DEFAULT '0'," +
			"[" +ES_LOTE + "] INTEGER NOT NULL DEFAULT '0'," +
			"[" +UNIDAD_MEDIDA + "] INTEGER NOT NULL DEFAULT '0'," +
			"[" +CANTIDAD + "] FLOAT NOT NULL DEFAULT '0'," +
			"[" +IVAPROD + "] INTEGER DEFAULT '0' NOT NULL," +
			"[" +EQUIVALENCIAPROD + "] INTEGER DEFAULT '0' NOT NULL," +
			"[" +FECHA_CADUCIDAD + "] TEXT NOT NULL DEFAULT ''," +
			"[" +ESPECIF_TECNICAS + "] TEXT NOT NULL DEFAULT '', " +
			"[" +CAMPO_LIBRE + "] TEXT NOT NULL DEFAULT ''," +
			"[" +FOTO + "] TEXT NOT NULL DEFAULT ''," +
			"[" +OCULTAR + "] INTEGER NOT NULL DEFAULT '0'," +
			"[" +ID_REMESA + "] TEXT NOT NULL DEFAULT ''," +
			"[" +ID_PROVEEDOR + "] INTEGER NOT NULL DEFAULT '0', " +
			"[" +ID_PROD_ORIGINAL+ "] INTEGER NOT NULL DEFAULT '0');" ;

	public static final String CREATE_TABLA_CATEGORIASARTICULO="CREATE TABLE [" + TABLA_CATEGORIASARTICULO + "] (" +
			"[" + ID_CATEGORIA +"] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"+
			"[" + DESCRIPCION + "] VARCHAR(15)  NOT NULL, " +
	 		"[" + ID_USUARIO + "] INTEGER NOT NULL DEFAULT '1'," +
	 		"[Tipo] INTEGER NOT NULL DEFAULT '0')" ;

	/**
	 * When no Fecha is given, CURRENT_DATE stores the UTC date as YYYY-MM-DD text.
	 */
	private static final String CREATE_TABLA_FACTURAS="CREATE TABLE [" + TABLA_FACTURAS +"] (" +
			"[" + ID + "] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
			"[" + NUMERO + "] INTEGER DEFAULT '0' NOT NULL," +
			"["+ CLIENTE + "] inTEGER  NOT NULL," +
			"[" + TIPO + "] INTEGER  NOT NULL," +
			"[" + RETENCION + "] FLOAT DEFAULT '0' NOT NULL," +
			"[" + EQUIVALENCIA + "] FLOAT DEFAULT '0' NOT NULL," +
			"[" + TOTAL + "] FLOAT  NOT NULL," +
			"[" + DESCUENTO + "] INTEGER DEFAULT '0' NOT NULL," +
			"[" + FECHA + "] DATE DEFAULT CURRENT_DATE NOT NULL," +
			"[" + COMENTARIO + "] VARCHAR(180)  NULL, " +
			"[" + PDF + "] VARCHAR(60)  NULL," +
			"[" + ENVIADO + "] INTEGER DEFAULT '0' NOT NULL," +
			"[" + PAGADA + "] INTEGER DEFAULT '0' NOT NULL, " +
			"["+ FECHAVENCIMIENTO + "] DATE  NULL, " +
	 		"[" + ID_USUARIO + "] INTEGER NOT NULL DEFAULT '1'," +
	 		"[NumeroPre] INTEGER DEFAULT '0' NOT NULL, " +
	 		"["+ DESCRIPCION + "] VARCHAR(50) DEFAULT '' NOT NULL,"+
	 		"[Historico] INTEGER NOT NULL DEFAULT '0',"+
	 		"["+ PORCDESCTOT + "] FLOAT NOT NULL DEFAULT '0'," +
	 		"["+ PORCRET + "] FLOAT NOT NULL DEFAULT '0'," +
	 		"["+ PORCREC + "] FLOAT NOT NULL DEFAULT '0'," +
	 		"[" + IDFACRECTIFICADA + "] INTEGER DEFAULT '0' NOT NULL," +
			"[" + TIPOCALCULO + "] INTEGER DEFAULT '0' NOT NULL," +
			"[" + OCULTAR_PRECIOS + "] INTEGER DEFAULT '0' NOT NULL," +
			"[" + PRODS_RECIBIDOS + "] INTEGER DEFAULT '1' NOT NULL," +
			"[" + VENDEDOR + "] inTEGER  DEFAULT '0' NOT NULL," +
			"[" + PORC_COMISION + "]  FLOAT DEFAULT '0' NOT NULL," +
			"[" + REGIMEN_ESPECIAL1 + "] INTEGER DEFAULT '0' NOT NULL)";



	protected static final String CREATE_TABLA_CLIENTES="CREATE TABLE [" + TABLA_CLIENTES +"] (" +
			"["+ ID_CLIENTE + "] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, " +
	 		"[" + ID_USUARIO + "] INTEGER NOT NULL DEFAULT '1'," +
			"[" + NOMBRE + "] VARCHAR(80)  NOT NULL,"+
			"[" + DIRECCION+ "] vaRCHAR(35)  NULL," +
			"[" + CIUDAD + "] vaRCHAR(25)  NULL," +
			"[" + CODIGO_POSTAL + "] VARCHAR(10) NULL," +
			"[" + ESTADO + "] VaRCHAR(25)  NULL," +
			"[" + PAIS + "] vaRCHAR(25)  NULL," +
			"["+ VALORNIFCIF+ "] varCHAR(17)  NULL, "+
			"[" + TELEFONOCLI + "] varCHAR(20)  NULL," +
			"[" + MAILCLI + "] varCHAR(80)  NULL," +
			"[" + DIRECCION_LIBRE + "] VARCHAR(80) NOT NULL DEFAULT ''," +
			"["+ NOMBRECOMERCIAL +"] VARCHAR(80)  NOT NULL, " +
			"["+ TIPO_PERSONA + "] INTEGER DEFAULT '0', " +
			"[" + COMISION + "] FLOAT NOT NULL DEFAULT '0', " +

			"["+ PERSONAPORDEFECTO + "] INTEGER DEFAULT '0'," +
			"[" + NUM_CLIENTE + "] INTEGER NOT NULL DEFAULT '0'," +
			"[" + TAX_ID + "] TEXT NOT NULL DEFAULT ''," +

			"[" + OCULTAR + "] INTEGER NOT NULL DEFAULT '0'," +
			"["+ TELEFONOMOVCLI + "] varCHAR(35)  NULL," +
			"["+ TELEFONOPARCLI + "] varCHAR(35)  NULL," +
			"["+ FAX + "] varCHAR(35)  NULL," +
			"["+ PERSONACONTACTO + "] varCHAR(80)  NULL," +
			"["+ CUENTACORRIENTE + "] varCHAR(80)  NULL," +
			"["+ HORARIOS + "] varCHAR(80)  NULL," +
			"["+ NOTAS + "] varCHAR(400) NULL," +
			"["+ FECHAALTA + "] DATE DEFAULT CURRENT_DATE NOT NULL," +
			"[" + APLICARRECARGO + "] INTEGER NOT NULL DEFAULT '0',"+
			"[" + APLICARIVA + "] INTEGER NOT NULL DEFAULT '0',"+
			"[" + REGIMEN_ESPECIAL1 + "] INTEGER NOT NULL DEFAULT '0')" ;

	/**
	 * NumeroFactura holds Facturas.id, not the visible Numero, as the join in
	 * CalcularDescuentoProd shows.
	 */
	public static final String CREATE_TABLA_ARTICULOS_POR_FACTURA= "CREATE TABLE ["+ TABLA_ARTICULOS_POR_FACTURA +"] (" +
			"["+ CODIGO_ARTICULO + "] INTEGER  NOT NULL,"+
			"["+ NUMERO_FACTURA + "] INTEGER  NULL,"+
			"[" + CANTIDAD + "] FLOAT  NULL,"+
			"[IdRelacion] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
			"["+ IVA + "] FLOAT DEFAULT '0' NOT NULL, " +
			"[" + PRECIOUNITARIO + "] float  NOT NULL,"+
			"[" + DESCUENTO + "] INTEGER NULL DEFAULT '0', " +
	 		"[" + ID_USUARIO + "] INTEGER NOT NULL DEFAULT '1'," +
			"[" +PRECIO_COMPRA + "] FLOAT NOT NULL DEFAULT '0'," +
			"["+ EQUIVALENCIA + "] FLOAT DEFAULT '0' NOT NULL," +
			"[" + ID_AUX + "] INTEGER DEFAULT '0' NOT NULL);"  ;



	private static final String TABLA_SUBIDAS_PENDIENTES="SubidasPendientes";
	private static final String RUTA="ruta";

	/**
	 * UNIQUE makes a second insert of the same path fail with a constraint error.
	 */
	private static final String CREATE_TABLA_SUBIDAS_PENDIENTES="CREATE TABLE ["+ TABLA_SUBIDAS_PENDIENTES +"] (" +
			"["+ RUTA + "] VARCHAR(100) UNIQUE NOT NULL)";

	//Facturas pagada parcialmente
	private static final String CREATE_TABLA_PAGOSPARCIALES="CREATE TABLE [" + TABLA_PAGOSPARCIALES +"] ( " +
			"["+ ID_PAGO + "] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"["+ ID_FACTURA + "] INTEGER  NOT NULL, " +
			"["+ MONTO + "] FLOAT DEFAULT '0' NULL , " +
			"[" + FECHAEMPARC + "] DATE DEFAULT CURRENT_DATE NOT NULL, " +
			"[fechaVen] DATE DEFAULT CURRENT_DATE NOT NULL, " +
			"[" + PDFPARC + "] VARCHAR(60)  NULL, " +
			"[pagada] INTEGER DEFAULT '1' NOT NULL, " +
			"[" + ENVIADA + "] INTEGER DEFAULT '0' NOT NULL)";

	/**
	 * The trigger aborts with this literal text. It is not resolved as a resource, so the SQLite
	 * error message carries it exactly as written.
	 */
	public static final String ERROR_INTEGRIDAD= "@string/msg_integridad";
	/**
	 * Must equal the name used in CREATE_TRIGER_DELETE_TBL_CLIENTES. The trigger's subquery
	 * returns the first matching Cliente, which is never NULL because the column is NOT NULL, so a
	 * single invoice is enough to abort the delete.
	 */
	public static final String TRIGGER_DEL_TBL_CLIENTES="trg_del_Clientes";

	//Impide borrar un cliente que tenga facturas
	private static final String CREATE_TRIGER_DELETE_TBL_CLIENTES="CREATE TRIGGER trg_del_Clientes BEFORE DELETE ON Clientes " +
			"FOR EACH ROW BEGIN " +
			"  SELECT CASE " +
			"   WHEN ((SELECT Cliente FROM Facturas WHERE Cliente = OLD.IdCliente) IS NOT NULL) " +
			"   THEN RAISE " +
			"   (ABORT,'"+ ERROR_INTEGRIDAD + "') " +
			" END;" +
			"END;";
	protected static final int DATABASE_VERSION = 27;

	private static final String DATABASE_NAME = "DBFacturacion";

	//Facturas
	/*	1 factura
	 *	2 presupuesto
	 *	3 orden
	 * 	4 albaran */
	public static final int TIPO_FACTURA=1;
	/**
	 * These are the values stored in Facturas.Tipo, so renumbering them changes the meaning of
	 * existing rows. Declaration order does not matter.
	 */
	public static final int TIPO_PRESUP=2;
	public static final int TIPO_ALBARAN=4;
	public static final int TIPO_ORDEN=3;

	private static final int STRING_TYPE=1;
	private final Context mCtx;

	/**
	 * Static, so every DbAdapter instance shares one helper.
	 */
	private static DataBaseHelper mDbHelper;
	private static final int INTEGER_TYPE=0;
	private SQLiteDatabase mDb;
	private static final int DOUBLE_TYPE=3;
	private static final int FLOAT_TYPE=2;

	/**
	 * Only keeps the context. Nothing is opened here, and mDb stays null until something assigns
	 * it.
	 */
	public DbAdapter(Context ctx) {
		mCtx = ctx;
	}

	public SQLiteDatabase getmDb() {
		return mDb;
	}

	public String getDataBaseName(){
		return DATABASE_NAME;
	}
	

	//Recalcula el porcentaje de descuento total de cada factura descontando el descuento de sus productos
	private static void CalcularDescuentoProd(SQLiteDatabase db) {

		DecimalFormatter df= new DecimalFormatter();

		// Scans every invoice with no filter. The getters below rely on the column order: id,
		// total, Descuento.
		Cursor cur = db.rawQuery("SELECT id, total, Descuento FROM Facturas ", null);

		// An empty Facturas table leaves everything unchanged.
		if (cur.moveToFirst()){ 

			do
			{
				// Lines are linked by NumeroFactura equal to the invoice id. Only the selected
				// columns 1 to 3 are read.
				Cursor curArt=db.rawQuery("SELECT Iva, Cantidad, PrecioUnitario, Descuento, PrecioCompra, CodigoArticulo" +
						" FROM ArticulosPorFactura WHERE NumeroFactura="+ cur.getInt(0), null);

				// An invoice without lines keeps its current PorcDescTot.
				if (curArt.moveToFirst()) 
				{
					// Reset for each invoice so that sums do not carry over from the previous one.
					float totalDescProdPorFactura= 0;


					do{
						float descuento= 0;

						// Columns follow the SELECT above: 1 is Cantidad, 2 PrecioUnitario and 3
						// the line's Descuento as a percentage. Example: 3 units at 10.00 with 5
						// give 3 * 10 * 0.05 = 1.5. Each factor passes through redondeo before
						// multiplying.
						descuento= 
								df.redondeo(curArt.getFloat(1))* 
								df.redondeo(curArt.getFloat(2))* 
								(df.redondeo(curArt.getFloat(3)) / 100);
					

						totalDescProdPorFactura += descuento;




					}while (curArt.moveToNext());


					// Percentage that the invoice-level discount makes of the total once product
					// discounts are taken out. Example: Descuento 10, total 120 and product
					// discounts 20 give 10 * 100 / (120 - 20) = 10.
					float DescuentoFactura= ((df.redondeo(cur.getFloat(2)) * 100) 
							/ 
							(df.redondeo(cur.getFloat(1)) 
									- totalDescProdPorFactura));
					
					// A total equal to the product discounts gives 0/0, which is NaN, and a total
					// below them gives a negative value. Both are stored as 0.
					if (DescuentoFactura < 0 || Float.isNaN(DescuentoFactura)) DescuentoFactura= 0;
					
				

					// The float is written into the statement as its Java text form.
					db.execSQL("UPDATE "+DbAdapter.TABLA_FACTURAS+" SET "+PORCDESCTOT+"="+ 
							DescuentoFactura + " WHERE id =" 
							+ cur.getInt(0) + ";");
				}

			}while (cur.moveToNext());
		}

	}

}
