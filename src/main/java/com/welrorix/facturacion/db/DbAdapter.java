/*
 * Stores and computes the data of a billing app in one SQLite file: documents in Facturas (Tipo 1
 * invoice, 2 quote, 3 order, 4 albarán) with their lines in ArticulosPorFactura, contacts in
 * Clientes, articles and their batches in Articulos, plus categories, partial payments, closed
 * periods in Historico, pending uploads and key/value parameters. A caller builds a DbAdapter with
 * a Context and calls open(), which sets mDb from the one static DataBaseHelper; the other methods
 * then run SQL on mDb and return cursors, vectors, lists or domain objects. getFacturas and
 * getFacturasAlbaran rebuild each document's taxes and total line by line through the accumulator
 * fields, which they reset per document; a line pointing at an albarán makes getFacturas call
 * getFacturaAlbaran, whose _ALB fields leave the invoice's running totals untouched.
 * DataBaseHelper creates the version-27 schema for new files and walks older files up through
 * onUpgrade, one version step after another.
 */
package com.welrorix.facturacion.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.GestionUsuarios;
import com.welrorix.facturacion.PersonalizacionTextos;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.adaptadores.AdaptadorMeses;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.objetos.ProductoPorFactura;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.ExternalStorageState;
import com.welrorix.facturacion.utiles.Strings;
import com.welrorix.facturacion.utiles.Utiles;
import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the app's SQLite tables through mDb, and keeps running tax totals for invoices
 * and albaranes in its fields: up to three IVA rates, their equivalence surcharges, and a base
 * without IVA. CalcularImpuestosYBasesImponibles and CalcularImpuestosYBasesImponiblesALB only
 * add to the totals (+=); InicializarImportesImpuestos and InicializarImportesImpuestosAlbaran
 * reset them, so call the matching reset method before adding the lines of a new document.
 */
public class DbAdapter {
	
	//C
	public static final int C_ID=0;
	/**
	 * The C_ values are positions in the Clientes table as onCreate lays it out, from IdCliente at
	 * 0 to RegimenEspecial1 at 29, and the upgrade steps from version 14 on append the later
	 * columns in that same order, so they index a SELECT * cursor. recuperaColumnas puts
	 * NombreComercial right after MailCli and leaves out DireccionLibre, so past index 10 these
	 * positions do not fit a cursor built with that projection.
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

	/**
	 * Column names used when building SQL. SQLite matches identifiers without regard to case, so
	 * spellings such as NUMEROPRE "Numeropre", HISTORICO "historico" or TABLA_USUARIOS "usuarios"
	 * reach the NumeroPre and Historico columns and the Usuarios table exactly as created.
	 */
	public static final String CLIENTE="Cliente";
	public static final String CODIGO_BARRA="CodigoBarra";
	public static final String DESCRIPCION="Descripcion";
	public static final String PRECIOUNITARIO="PrecioUnitario";
	public static final String CATEGORIA="Categoria";
	public static final String CODIGO="Codigo";
	
	public static final String NUMERO="Numero";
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
	/**
	 * NOMBREUSU is the name column of the Usuarios table, which dameUsuariosParaListaDialog reads
	 * under this lowercase spelling.
	 */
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
	/**
	 * ID_FACTURA is the PagosParciales column that ties a partial payment to Facturas.id;
	 * getFacturas sums monto over it.
	 */
	public static final String ID_FACTURA="idFactura";
	
	//Facturas	
	public static final String TABLA_FACTURAS="Facturas";
	/**
	 * Retencion and Equivalencia hold amounts, while PorcRet, PorcRec and PorcDescTot hold
	 * percentages; the version-10 and version-11 upgrade steps derive the percentages from the
	 * amounts, and getFacturas subtracts Retencion from the total as an amount.
	 */
	public static final String TIPO = "Tipo";
	public static final String RETENCION="Retencion";
	public static final String TOTAL="Total";
	public static final String DESCUENTO= "Descuento";
	public static final String COMENTARIO ="Comentario";
	public static final String FECHAVENCIMIENTO="FechaVencimiento";
	public static final String FECHAVEN="FechaVen";
	public static final String PDF= "Pdf";
	public static final String PAGADA= "Pagada";
	public static final String OCULTAR="Ocultar";
	public static final String IDFACRECTIFICADA="IdFacRectificada";
	/**
	 * TIPOCALCULO picks the tax formula: 0 computes discounts and taxes per unit and multiplies by
	 * Cantidad, any other value computes them once on the whole line; see
	 * CalcularImpuestosYBasesImponibles for both.
	 */
	public static final String TIPOCALCULO="TipoCalculo";
	public static final String OCULTAR_PRECIOS="OcultarPrecios";
	public static final String PORCDESCTOT="PorcDescTot";
	public static final String PORCRET="PorcRet";
	public static final String PORCREC="PorcRec";
	public static final String VENDEDOR="Vendedor";
	
	
	/**
	 * Historico rows are closed-period markers per user; anio holds "month/year" text such as
	 * "12/2020", the last month of a closed stretch, and Facturas.Historico is 1 for documents
	 * dated inside a closed stretch.
	 */
	public static final String TABLA_HISTORICO="Historico";
	public static final String HISTORICO="historico";
	public static final String ESPECIF_TECNICAS="EspecifTecnicas";

	
	public static final String TABLA_USUARIOS="usuarios";
	public static final String TABLA_CLIENTES="Clientes";
	
	//Categorias articulo
	public static final String TABLA_CATEGORIASARTICULO="CategoriasArticulo";
	
	
	//Paramatros
	public static final String TABLA_PARAMETROS="parametros";
	/**
	 * The parametros table is a key/value store with clave as primary key, so
	 * insertTablaParametros fails on a key that exists while actualizaTablaParametros updates it
	 * or inserts it.
	 */
	public static final String CLAVE="clave";
	public static final String VALOR="valor";
	
	//Artículos
	public static final String TABLA_ARTICULOS= "Articulos";
	/**
	 * The A_ values are positions in the Articulos table in its created order, Id at 0 to
	 * IdProdOriginal at 22, which the version 7, 10, 15, 20 and 26 upgrade steps reproduce by
	 * appending; they index SELECT * cursors. recuperaColumnas("Articulos") skips Temporal, so in
	 * its projection everything after CodigoBarra sits one place earlier.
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
	 * SQLite does not enforce the n in VARCHAR(n), so this length shapes the CREATE statement but
	 * does not by itself reject a longer barcode.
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
	public static final String PDFPARC = "pdf";
	public static final String MONTO = "monto";
	public static final String FECHAEMPARC = "fechaEm"; 
	public static final String ENVIADA = "enviada";
	public static final String CUANTOS="cuantos";
	
	//Índices curosres Artículos 
	public static final int P_DESCRIPCION=1;
	/**
	 * The P_ positions share the Articulos column order of the A_ constants: P_TIPO_IVA 13 is
	 * IvaProd and P_CANTID_LOTE 12 is Cantidad, the units per batch that isLote returns for a
	 * batch article.
	 */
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
	 * The AF_ positions follow the ArticulosPorFactura order CodigoArticulo 0, NumeroFactura 1,
	 * Cantidad 2, IdRelacion 3, Iva 4, PrecioUnitario 5, Descuento 6, Idusuario 7, PrecioCompra 8,
	 * Equivalencia 9, IdAux 10, the same in new files and in files upgraded through versions 3, 7,
	 * 15 and 22.
	 */
	public static final int AF_NUM_FACTURA=1;
	public static final int AF_CANTIDAD=2;
	public static final int AF_IVA=4;
	public static final int AF_PRECIO_UN=5;
	public static final int AF_DESCUENTO=6;
	public static final int AF_IDAUX=10;
	public static final int AF_PRECIO_COMPRA=8;
	public static final int AF_EQUI=9;
	
	//Almacenan los importes de impuestos y bases imponibles de la factura en curso
	private float BI_TOT1=0;
	/**
	 * BI_TOT1..3 are the taxable bases of the document being computed, one per IVA slot; slot n
	 * collects the lines whose rate equals porc_IVA_TOTn. CalcularImpuestosYBasesImponibles adds
	 * to them and InicializarImportesImpuestos zeroes them.
	 */
	private float BI_TOT2=0;
	private float BI_TOT3=0;
	
	/**
	 * Recargo_TOTn sum the equivalence surcharge per surcharge slot, with the rate kept in
	 * porc_EQUI_TOTn; surcharge slots are matched apart from the IVA slots, so surcharge slot 2
	 * need not hold the same lines as IVA slot 2.
	 */
	private float Recargo_TOT1=0;
	private float Recargo_TOT2=0;
	private float Recargo_TOT3=0;
	/**
	 * porc_IVA_TOTn keep the rate last added to slot n; getFacturas copies them into the Factura
	 * as Porciva1..3, and a slot that received no line keeps the 0 set by the reset.
	 */
	private float porc_IVA_TOT1=0;
	private float porc_IVA_TOT2=0;
	private float porc_IVA_TOT3=0;
	/**
	 * The _ALB twins are touched only by CalcularImpuestosYBasesImponiblesALB,
	 * InicializarImportesImpuestosAlbaran and getFacturasAlbaran, so an albarán can be computed in
	 * the middle of an invoice without disturbing the invoice's fields.
	 */
	private float porc_IVA_TOT1_ALB=0;
	private float porc_IVA_TOT2_ALB=0;
	private float porc_IVA_TOT3_ALB=0;
	/**
	 * IVA_TOTn sum the IVA amount per slot; getFacturas adds them to the bases and surcharges and
	 * subtracts the retention to get the document total.
	 */
	private float IVA_TOT1=0;
	private float IVA_TOT2=0;
	private float IVA_TOT3=0;
	private float porc_EQUI_TOT1=0;
	private float porc_EQUI_TOT2=0;
	private float porc_EQUI_TOT3=0;
	
	private float porc_EQUI_TOT1_ALB=0;
	private float porc_EQUI_TOT2_ALB=0;
	private float porc_EQUI_TOT3_ALB=0;
	
	
	/**
	 * baseImp is set at the end of each CalcularImpuestosYBasesImponibles call to the sum of the
	 * three slot bases and the base without IVA.
	 */
	private float baseImp;
	/**
	 * BI_TOT0_SINIVA collects the base of lines with rate 0 or -1 that matched no configured slot;
	 * in getFacturas it also receives the base without IVA of each linked albarán.
	 */
	private float BI_TOT0_SINIVA=0;
	private float Recargo_TOT1_ALB=0,Recargo_TOT2_ALB=0,Recargo_TOT3_ALB=0;
	private float BI_TOT1_ALB=0,BI_TOT2_ALB=0, BI_TOT3_ALB=0,BI_TOT0_SINIVA_ALB=0;
	private float IVA_TOT1_ALB=0,IVA_TOT2_ALB=0,IVA_TOT3_ALB=0;  
	/**
	 * The Cambiado flags record how many slots a rate outside the three configured ones has taken
	 * in the current document: iva1Cambiado for slot 1, then iva2Cambiado, then iva3Cambiado, and
	 * the same for the equi flags. They stay set until the matching reset method runs.
	 */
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
	 * The CREATE_ strings mirror statements that DataBaseHelper.onCreate writes as its own
	 * literals, so editing a constant here changes no schema; a new column needs onCreate, a new
	 * onUpgrade step and recuperaColumnas changed together. In Usuarios, numfac and numpre start
	 * at 1 through their defaults.
	 */
	private static final String CREATE_TABLA_USUARIOS = "CREATE TABLE [Usuarios] (" +
			"[id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"[nombre] VARCHAR(30) NULL, " +
			"[numfac] INTEGER DEFAULT '1'," +
			"[numpre] INTEGER DEFAULT '1')";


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
	 * Facturas holds every document type. Fecha is text split by slashes and ending in a
	 * four-digit year, which the LIKE period filters, getAnios and the version-10 PDF move depend
	 * on; Numero carries invoice, order and albarán numbers per user, and other types show
	 * NumeroPre when it is not 0.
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
	 * IdAux is 0 on article lines; a line with CodigoArticulo 0 and IdAux set stands for a whole
	 * albarán, which is how isAlbaranFacturado finds it and getFacturas expands it.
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
	 * ruta is UNIQUE, so inserting a path already queued raises a constraint error; addPendUpload
	 * catches it and returns false.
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

	public static final String ERROR_INTEGRIDAD= "@string/msg_integridad";
	/**
	 * The trigger of this name, created in onCreate, aborts a DELETE on Clientes when a Facturas
	 * row has Cliente equal to the row's IdCliente. Example: deleting client 7, who has one order,
	 * throws and client 7 stays in the table.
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
	/**
	 * DataBaseHelper passes 27 and "DBFacturacion" as literals instead of DATABASE_VERSION and
	 * DATABASE_NAME, so a version bump has to change both places.
	 */
	protected static final int DATABASE_VERSION = 27;

	private static final String DATABASE_NAME = "DBFacturacion";

	//Facturas
	/*	1 factura
	 *	2 presupuesto
	 *	3 orden
	 * 	4 albaran */
	public static final int TIPO_FACTURA=1;
	/**
	 * These are the Tipo values stored in Facturas. getFacturasSeleccion, getFacturasPeriodo and
	 * getAnios take their own tipoDoc codes instead, in which 1 (or in getAnios any value but 0)
	 * selects orders, Tipo 3.
	 */
	public static final int TIPO_PRESUP=2;
	public static final int TIPO_ALBARAN=4;
	public static final int TIPO_ORDEN=3;

	private static final int STRING_TYPE=1;
	/**
	  Database context.
	*/
	private final Context mCtx;

	/**
	 * Variables que manejan la informacion de las bases de datos.
	 * Static, so every DbAdapter instance shares one helper.
	 */
	private static DataBaseHelper mDbHelper;
	private static final int INTEGER_TYPE=0;
	/**
	 * mDb is per instance and null until open() or openForContentProvider() runs; the query
	 * methods dereference it, so calling one first throws NullPointerException.
	 */
	private SQLiteDatabase mDb;
	private static final int DOUBLE_TYPE=3;
	private static final int FLOAT_TYPE=2;

	/**
	 * The constructor only keeps the Context; it neither opens nor creates the database.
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

		Cursor cur = db.rawQuery("SELECT id, total, Descuento FROM Facturas ", null);

		if (cur.moveToFirst()){ 

			do
			{
				Cursor curArt=db.rawQuery("SELECT Iva, Cantidad, PrecioUnitario, Descuento, PrecioCompra, CodigoArticulo" +
						" FROM ArticulosPorFactura WHERE NumeroFactura="+ cur.getInt(0), null);

				if (curArt.moveToFirst()) 
				{
					float totalDescProdPorFactura= 0;


					do{
						float descuento= 0;

						// A line's discount amount is Cantidad × PrecioUnitario × Descuento / 100,
						// from curArt columns 1, 2 and 3, each passed through df.redondeo first.
						descuento= 
								df.redondeo(curArt.getFloat(1))* 
								df.redondeo(curArt.getFloat(2))* 
								(df.redondeo(curArt.getFloat(3)) / 100);
					

						totalDescProdPorFactura += descuento;




					}while (curArt.moveToNext());


					// A negative, NaN or infinite result is caught right below and stored as 0.
					float DescuentoFactura= ((df.redondeo(cur.getFloat(2)) * 100) 
							/ 
							(df.redondeo(cur.getFloat(1)) 
									- totalDescProdPorFactura));
					
					// A total equal to the product discounts gives 0/0, which is NaN, or Infinity
					// when there is an invoice discount, and a total below them gives a negative
					// value. All are stored as 0.
					if (DescuentoFactura < 0 || Float.isNaN(DescuentoFactura) || Float.isInfinite(DescuentoFactura)) DescuentoFactura= 0;
					
				

					db.execSQL("UPDATE "+DbAdapter.TABLA_FACTURAS+" SET "+PORCDESCTOT+"="+ 
							DescuentoFactura + " WHERE id =" 
							+ cur.getInt(0) + ";");
				}

			}while (cur.moveToNext());
		}

	}

    /**
     * Recalcula los porcentajes de retencion y recargo de cada factura a partir
     * de los importes guardados y los descuentos de sus articulos.
     */
    private static void CalcularRetencionYRecargo(SQLiteDatabase db) {
        float totalDescProdPorFactura = 0.0F;
        DecimalFormatter df = new DecimalFormatter();
        // Turns the stored Retencion and Equivalencia amounts into percentages of the net base:
        // Total minus line discounts minus the invoice discount, which is PorcDescTot percent of
        // what remains. Example: Total 200, line discounts 10 and PorcDescTot 10 give an invoice
        // discount of 19 and a base of 171; Retencion 25.65 then yields PorcRet 15. The version-11
        // step runs it, so for files older than 10 it sees the PorcDescTot values the version-10
        // step computed.
        Cursor cur = db.rawQuery("SELECT id, Retencion, Equivalencia, Total, PorcDescTot FROM Facturas ", null);
        if (cur.moveToFirst()) {
            do {
                Cursor curArt = db.rawQuery("SELECT Cantidad, PrecioUnitario, Descuento FROM ArticulosPorFactura WHERE NumeroFactura="
                        + cur.getInt(0), null);
                // The sum is declared outside the loop, so it is cleared here for each invoice;
                // otherwise the line discounts of one invoice would carry into the next.
                totalDescProdPorFactura = 0.0F;
                if (curArt.moveToFirst()) {
                    do {
                        float descuento = df.redondeo(curArt.getFloat(0)) * df.redondeo(curArt.getFloat(1))
                                * (df.redondeo(curArt.getFloat(2)) / 100.0F);
                        totalDescProdPorFactura += descuento;
                    } while (curArt.moveToNext());
                }
                // A negative or NaN PorcDescTot counts as no invoice discount.
                float PorcDescuentoFactura = cur.getFloat(4);
                if (PorcDescuentoFactura < 0.0F || Float.isNaN(PorcDescuentoFactura)) {
                    PorcDescuentoFactura = 0.0F;
                }
                float DescuentoFacturaTotal = (cur.getFloat(3) - totalDescProdPorFactura)
                        * (PorcDescuentoFactura / 100.0F);
                float RetencionCalculada = df.redondeo(cur.getFloat(1) * 100.0F
                        / (cur.getFloat(3) - totalDescProdPorFactura - DescuentoFacturaTotal));
                float RecargoCalculado = df.redondeo(cur.getFloat(2) * 100.0F
                        / (cur.getFloat(3) - totalDescProdPorFactura - DescuentoFacturaTotal));
                // A zero divisor gives NaN or Infinity, which is stored as 0.
                if (Float.isNaN(RetencionCalculada) || Float.isInfinite(RetencionCalculada)) RetencionCalculada = 0.0F;
                if (Float.isNaN(RecargoCalculado) || Float.isInfinite(RecargoCalculado)) RecargoCalculado = 0.0F;
                db.execSQL("UPDATE Facturas SET PorcRet=" + RetencionCalculada + " WHERE id =" + cur.getInt(0) + ";");
                db.execSQL("UPDATE Facturas SET PorcRec=" + RecargoCalculado + " WHERE id =" + cur.getInt(0) + ";");
            } while (cur.moveToNext());
        }
    }

    /**
     * Asigna el porcentaje de equivalencia a los articulos de las facturas que tienen recargo.
     */
    private static void CalcularRecargoProd(SQLiteDatabase db, float PorcEquiv) {
        // Sets the Equivalencia rate of the lines of each invoice whose stored Equivalencia amount
        // is above 0 to PorcEquiv, the single surcharge rate the version-15 step reads from
        // preferences; lines of invoices without a surcharge keep the 0 default that step added.
        Cursor cur = db.rawQuery("SELECT id FROM Facturas where Equivalencia > 0", null);
        if (cur.moveToFirst()) {
            do {
                Cursor curArt = db.rawQuery("SELECT * FROM ArticulosPorFactura WHERE NumeroFactura=" + cur.getInt(0),
                        null);
                if (curArt.moveToFirst()) {
                    do {
                        db.execSQL("UPDATE ArticulosPorFactura SET Equivalencia=" + PorcEquiv + " WHERE NumeroFactura="
                                + cur.getInt(0) + ";");
                    } while (curArt.moveToNext());
                }
            } while (cur.moveToNext());
        }
    }

    /**
     * Reads with the recuperaColumnasant lists, which name only columns present at the version-10
     * step, PorcDescTot included and PorcRet onward not yet; the recuperaColumnas lists name later
     * columns, and a query on a missing column fails.
     */
    private static Cursor RecuperarActualizarRutas(SQLiteDatabase db, String tabla) {
        return db.query(tabla, recuperaColumnasant(tabla), null, null, null, null, null);
    }

    ///////////////////////////////////////////////////////////////
    //////////// SECCION DE MANEJO DE BASE DE DATOS  //////////////
    ///////////////////////////////////////////////////////////////

    /**
     * Metodo que se encarga de abrir una conexion hacia la base de datos.
     *
     * @return DbAdapter
     * @throws SQLException
     */
    public DbAdapter open() throws SQLException {
        // The helper is static and created once, so instances opened here share it and, through
        // getWritableDatabase, the same SQLiteDatabase. The first getWritableDatabase call creates
        // the file through onCreate or upgrades it through onUpgrade when its stored version is
        // below 27.
        if (mDbHelper == null)
            mDbHelper = new DataBaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Unlike open(), this replaces the shared static helper on each call; instances opened earlier
     * keep the SQLiteDatabase they already hold, while later open() calls reuse the new helper.
     */
    public SQLiteDatabase openForContentProvider() throws SQLException {
        mDbHelper = new DataBaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return mDb;
    }

    // La conexion se deja abierta; no se cierra nada aqui.
    public void close() {
    }

    /**
     * Deletes rows whose campo equals the numeric id and reports whether at least one row went;
     * the String overload binds the value as an argument instead of writing it into the SQL.
     */
    public boolean eliminaRegistros(String Tabla, String campo, long id) {
        return mDb.delete(Tabla, campo + "=" + id, null) > 0;

    }

    public boolean eliminaRegistros(String Tabla, String campo, String id) {
        return mDb.delete(Tabla, campo + "= ?", new String[]{id}) > 0;
    }

    /**
     * The key column is fixed as "id", which fits Facturas, Articulos and Usuarios; tables keyed
     * by IdCliente, IdCategoria or idPago need eliminaRegistros with the column name. A delete on
     * Clientes can also be refused by trg_del_Clientes.
     */
    public boolean eliminaRegistro(String Tabla, long Id) {
        return mDb.delete(Tabla, "id=" + Id, null) > 0;
    }

    /**
     * The projection comes from recuperaColumnas, so the cursor's column order is that list's
     * order, not the table's.
     */
    public Cursor RecuperaRegistrosTabla(String Tabla) {
        return mDb.query(Tabla, recuperaColumnas(Tabla),
                null, null, null, null, null);
    }

    /**
     * Recuperamos un cursor con todos los registros de la Tabla pasada como parametro.
     *
     * @param Tabla
     * @return Cursor
     */
    public Cursor RecuperaRegistrosTablaWithOrder(String Tabla, String order) {
        return mDb.query(Tabla, recuperaColumnas(Tabla),
                null, null, null, null, order == null ? null : order);
    }

    /**
     * Recuperamos un cursor con todos los registros de la Tabla pasada como parametro.
     *
     * @param Tabla
     * @return Cursor
     */
    public Cursor RecuperaRegistrosTablaWithOrderAndSelect(String Tabla, String select, String order) {
        return mDb.query(Tabla, recuperaColumnas(Tabla),
                select, null, null, null, order == null ? null : order);
    }

    /**
     * Recupera un registro dado su Id
     * return Cursor
     *
     * @throws SQLException
     */
    public Cursor RecuperaRegistros(String Tabla, long IdRegistro) throws SQLException {
        // SELECT DISTINCT on the id match, with the cursor placed on its first row; when nothing
        // matches the cursor is empty and reading a column throws, so callers check getCount
        // first.
        Cursor mCursor =
                mDb.query(true, Tabla, recuperaColumnas(Tabla),
                        "id=" + IdRegistro, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Same match on any numeric column, but the cursor comes back before its first row; the caller
     * moves it and closes it.
     */
    public Cursor RecuperaRegistros(String Tabla, String Columna, long IdRegistro)
            throws SQLException {
        Cursor mCursor =
                mDb.query(false, Tabla, recuperaColumnas(Tabla),
                        Columna + "=" + IdRegistro, null, null, null, null, null);
        return mCursor;
    }

    /**
     * Devuelve un cursor a un conjunto de registros coincidentes con la
     * Columna, y ordenados por el valor de la columna pasada como parametro
     *
     * @param Tabla
     * @param Columna
     * @param order
     * @param ColumnaOrdenacionDefecto
     * @param IdRegistro
     * @return
     * @throws SQLException
     */

    public Cursor RecuperaRegistrosWithOrder(String Tabla,
                                             String Columna,
                                             long IdRegistro,
                                             String order,
                                             String filtro,
                                             String ColumnaOrdenacionDefecto)
            throws SQLException {
        // Joins Columna=IdRegistro with an optional filter in parentheses, so an OR inside filtro
        // stays under the AND. Example: ("Facturas", "Cliente", 5, null, "Pagada=0 OR Enviado=0",
        // "Fecha") gives WHERE Cliente=5 AND (Pagada=0 OR Enviado=0) ORDER BY Fecha DESC; a
        // non-null order replaces that default sort.
        Cursor mCursor =
                mDb.query(false, Tabla, recuperaColumnas(Tabla),
                        Columna + "=" + IdRegistro + (filtro != null ? " AND (" + filtro + ")" : ""),
                        null, null, null, order == null ? ColumnaOrdenacionDefecto + " DESC" : order, null);

        return mCursor;
    }

    /**
     * Ejecuta la  consulta con el where que recibe en condition
     *
     * @param condition
     * @return Devolvemos un Cursor con los registros que coinciden con la consulta
     * @throws SQLException
     */
    public Cursor RecuperaRegistrosWithOrderAndCondition(String Tabla,
                                                         String condition,
                                                         String order,
                                                         String filtro,
                                                         String ColumnaOrdenacionDefecto)
            throws SQLException {
        // Like RecuperaRegistrosWithOrder but with a free WHERE text; condition has to be
        // non-null, since a null one is concatenated as the word null and SQLite then returns no
        // rows.
        Cursor mCursor =
                mDb.query(false, Tabla, recuperaColumnas(Tabla),
                        condition + (filtro != null ? " AND (" + filtro + ")" : ""),
                        null, null, null, order == null ? ColumnaOrdenacionDefecto + " DESC" : order, null);

        return mCursor;
    }


    /**
     * Recupera un registro o varios cuando la columna no es por defecto el id
     * return Cursor
     *
     * @throws SQLException
     */
    public Cursor RecuperaRegistrosEnCursor(String Tabla, String Columna, long IdRegistro)
            throws SQLException {
        // The cursor is returned before its first row; the caller iterates and closes it.
        Cursor mCursor =
                mDb.query(false, Tabla, recuperaColumnas(Tabla),
                        Columna + "=" + IdRegistro, null, null, null, null, null);
        return mCursor;
    }

    public Cursor RecuperaRegistrosEnCursorLike(String Tabla, String Columna, String IdRegistro)
            throws SQLException {
        // The pattern is bound as given, so the caller adds any % or _ wildcards; without them
        // LIKE still ignores the case of ASCII letters, which is how consultaParametro matches its
        // keys.
        Cursor mCursor =
                mDb.query(false, Tabla, recuperaColumnas(Tabla),
                        Columna + " like ?", new String[]{String.valueOf(IdRegistro)}, null, null, null, null);
        return mCursor;
    }

    /**
     * Recupera un registro o varios cuando la columna no es por defecto el id
     * return Cursor
     *
     * @throws SQLException
     */
    public Cursor RecuperaRegistrosEnCursorCondicionado(String Tabla, String condicion, String order)
            throws SQLException {
        // condicion and order go into the SQL as raw text; a null condicion returns every row of
        // the table.
        Cursor mCursor =
                mDb.query(false, Tabla, recuperaColumnas(Tabla),
                        condicion, null, null, null, order == null ? null : order, null);
        return mCursor;
    }

    /**
     * discardNegsOneValues a true se cambian los "-1" por "0"
     *
     * @param Tabla
     * @param Valores
     * @param discardNegOneValues
     * @return
     */
    public Long creaRegistro(String Tabla, Object Valores[], boolean discardNegOneValues) {

        // Values are matched to columns by position in recuperaColumnas(Tabla), so Valores has to
        // follow that order. Example for CategoriasArticulo: {"0", "Bebidas", "1"} inserts
        // Descripcion Bebidas with Idusuario 1.
        String Columnas[] = recuperaColumnas(Tabla);
        ContentValues ValoresIniciales = new ContentValues();
        // Starting at 1 skips slot 0, the autoincrement key, whatever the caller put there, so
        // SQLite assigns the new id.
        for (int i = 1; i < Valores.length; i++) {
            // Only elements equal to the String "-1" become "0"; an Integer -1 fails equals and is
            // stored as -1. Every value is stored as text from toString, and the INTEGER or REAL
            // affinity of the column turns numeric text back into a number.
            if (discardNegOneValues && Valores[i].equals("-1")) {
                ValoresIniciales.put(Columnas[i].toString(), "0");
            } else
                ValoresIniciales.put(Columnas[i].toString(), Valores[i].toString());
            Log.i("creaRegistro()", "Columna[" + i + "]=" + Columnas[i].toString() +
                    " Valor[" + i + "]=" + Valores[i].toString());
        }
        // Returns the new row id, or -1 when SQLite rejects the insert, for example when a NOT
        // NULL column without default gets no value.
        return mDb.insert(Tabla, null, ValoresIniciales);
    }


    /**
     * Anade el nuevo registro a la base de datos pero dando valor en la columna AUTOINCREMENT
     *
     * @param Valores Vector con todos los valores de las columnas
     *                retorno el identificador del registro nuevo en la BBDD
     */

    public Long creaRegistroWithOutAutoIncrement(String Tabla, String Valores[]) {

        // Same mapping but from index 0, so Valores[0] becomes the explicit key; an existing key
        // makes the insert fail and return -1.
        String Columnas[] = recuperaColumnas(Tabla);
        ContentValues ValoresIniciales = new ContentValues();
        for (int i = 0; i < Valores.length; i++) {
            ValoresIniciales.put(Columnas[i].toString(), Valores[i].toString());
            Log.i("creaRegistro()", "Columna[" + i + "]=" + Columnas[i].toString() +
                    " Valor[" + i + "]=" + Valores[i].toString());
        }
        return mDb.insert(Tabla, null, ValoresIniciales);
    }


    /**
     * @param nombreColId Aqui colocamos el nombre de la columna por la que queremos filtrar, el campo ID de la tabla
     * @return true si se ha actualizado algun registro
     */
    public boolean actualizaRegistro(String Tabla, String Valores[], String nombreColId, boolean discardNegOneValues) {
        // Valores[0] is the key value and goes unquoted into WHERE nombreColId=..., so a text key
        // has to carry its own SQL quotes. Returns true when at least one row changed.
        String Columnas[] = recuperaColumnas(Tabla);
        ContentValues ValoresIniciales = new ContentValues();
        for (int i = 1; i < Valores.length; i++) {
            // Here a "-1" entry is left out, keeping the stored value, whereas creaRegistro writes
            // "0" for it. Example: {"12", "-1", "3"} on CategoriasArticulo with nombreColId
            // "IdCategoria" changes only Idusuario of category 12 to 3.
            if (!discardNegOneValues || !Valores[i].equals("-1")) {
                ValoresIniciales.put(Columnas[i], Valores[i]);
                Log.i("actualizaRegistro()", "Columna[" + i + "]=" + Columnas[i].toString() +
                        " Valor[" + i + "]=" + Valores[i].toString());
            }
        }
        return mDb.update(Tabla, ValoresIniciales, nombreColId + "=" + Valores[0], null) > 0;
    }


    /**
     * Column lists per table; their order is the contract for creaRegistro,
     * creaRegistroWithOutAutoIncrement and actualizaRegistro, and they set which columns the
     * Recupera* cursors carry. Any other table name returns an empty array.
     */
    public static String[] recuperaColumnas(String Tabla) {
        // Establecemos las columnas que deben recuperarse
        String Columnas[] = new String[0];

        if (Tabla.equals("Clientes")) {
            Columnas = new String[]{"IdCliente", "Idusuario", "Nombre", "Direccion", "Ciudad",
                    "CodigoPostal", "Estado", "Pais", "ValorNifCif",
                    "TelefonoCli", "MailCli", "NombreComercial", "TipoPersona", "comision", "personapordefecto",
                    "NumCliente",
                    "TaxId", "Ocultar", "TelefonoMovCli", "TelefonoParCli", "Fax", "PersonaContacto", "CuentaCorriente",
                    "Horarios", "Notas", "FechaAlta",
                    "AplicarRecargo", "AplicarIva", "RegimenEspecial1"};
        }
        if (Tabla.equals("Facturas")) {
            Columnas = new String[]{"id", "Numero", "Cliente", "Tipo", "Retencion", "Equivalencia", "Total",
                    "Descuento", "Fecha", "Comentario", "Pdf", "Enviado", "Pagada", "FechaVencimiento",
                    "Idusuario", "Numeropre", "Descripcion", "historico", "PorcDescTot", "PorcRet", "PorcRec",
                    "IdFacRectificada", "TipoCalculo", "OcultarPrecios", "ProdsRecibidos", "Vendedor", "porcentajecomision",
                    "RegimenEspecial1"};
        }
        if (Tabla.equals("Articulos")) {
            Columnas = new String[]{"id", "Descripcion", "PrecioUnitario", "Categoria",
                    "Codigo", "Inventario", "Idusuario", "PrecioCompra", "CodigoBarra", "Lote",
                    "UnMedida", "Cantidad", "IvaProd", "EquivalenciaProd", "FechaCaducidad",
                    "EspecifTecnicas", "CampoLibre", "Foto", "Ocultar", "IdProveedor", "IdRemesa"};
        }
        if (Tabla.equals("CategoriasArticulo")) {
            Columnas = new String[]{"IdCategoria", "Descripcion", "Idusuario"};
        }
        if (Tabla.equals("PagosParciales")) {
            Columnas = new String[]{"idPago", "idFactura", "monto", "fechaEm", "FechaVen", "pdf", "Pagada", "enviada"};
        }
        return Columnas;
    }

    /**
     * Reduced lists read only by RecuperarActualizarRutas during upgrades, naming columns that
     * exist at that point.
     */
    public static String[] recuperaColumnasant(String Tabla) {
        // Establecemos las columnas que deben recuperarse
        String Columnas[] = new String[0];

        if (Tabla.equals("Clientes")) {
            Columnas = new String[]{"IdCliente", "Idusuario", "Nombre", "Direccion", "Ciudad",
                    "CodigoPostal", "Estado", "Pais", "ValorNifCif",
                    "TelefonoCli", "MailCli"};
        }
        if (Tabla.equals("Facturas")) {
            Columnas = new String[]{"id", "Numero", "Cliente", "Tipo", "Retencion", "Equivalencia", "Total",
                    "Descuento", "Fecha", "Comentario", "Pdf", "Enviado", "Pagada", "FechaVencimiento",
                    "Idusuario", "Numeropre", "Descripcion", "historico", "PorcDescTot"};
        }
        if (Tabla.equals("Articulos")) {
            Columnas = new String[]{"id", "Descripcion", "PrecioUnitario", "Categoria",
                    "Codigo", "Inventario", "Idusuario", "PrecioCompra", "CodigoBarra", "Lote",
                    "UnMedida", "Cantidad", "IvaProd"};
        }
        if (Tabla.equals("CategoriasArticulo")) {
            Columnas = new String[]{"IdCategoria", "Descripcion", "Idusuario"};
        }
        if (Tabla.equals("PagosParciales")) {
            Columnas = new String[]{"idPago", "idFactura", "monto", "fechaEm", "FechaVen", "pdf", "Pagada", "enviada"};
        }
        return Columnas;
    }

    /**
     * Empties Clientes in one statement; if any client has a document the trigger aborts, and
     * SQLite backs out the whole statement, so either every client goes or none does.
     */
    private void BorrarContenidoTablas() {
        String sql1 = "DELETE FROM Clientes";
        mDb.execSQL(sql1);
    }

    /**
     * @param tabla            nombre de la tabla
     * @param condicion        cadena con la condicion WHERE del select,
     *                         recordar que hay que incluir aqui el LIKE si lo
     *                         usamos de la misma forma  (si lo omitimos lo pusugos a null)
     * @param columnaRecuperar Vector con los nombres de las columnas a recuperar
     * @param order            orden de los datos devueltos
     * @return Vector con un Vector de valores por registro ("-" para los valores nulos)
     */
    public Vector consultaDatos(String tabla, String condicion, Vector columnaRecuperar, String order) {
        Vector retorno = new Vector();

        Vector registro;
        String valor;
        Cursor ListaCursor;

        // The cursor carries only the recuperaColumnas(tabla) columns, so every name in
        // columnaRecuperar has to be one of them.
        ListaCursor = RecuperaRegistrosEnCursorCondicionado(tabla, condicion, order);

        while (ListaCursor.moveToNext()) {
            registro = new Vector();
            for (int i = 0; i < columnaRecuperar.size(); i++) {
                // NULL values become "-", so each row Vector holds exactly columnaRecuperar.size()
                // strings.
                valor = ListaCursor.getString(ListaCursor.getColumnIndex((String) columnaRecuperar.get(i)));
                if (valor == null) {
                    valor = "-";

                }
                registro.add(valor);
            }
            retorno.add(registro);
        }
        ListaCursor.close();
        return retorno;


    }

    /**
     * Builds "update tabla set c1=?, ..., cn=? where id LIKE idRel" and binds the values as
     * strings; the last placeholder takes valor's last element, so campo and valor are expected to
     * be non-empty and of equal size. Example: campo [Pagada, Enviado], valor [1, 0] and idRel
     * "12" update those two columns of row 12.
     */
    public void actualizaCampoTabla(String tabla, Vector campo, String idRel, Vector valor) {
        String sql = "update " + tabla + " set ";
        Object[] args = new Object[campo.size()];
        for (int i = 0; i < campo.size() - 1; i++) {
            sql += campo.get(i) + "=?,";
            args[i] = String.valueOf(valor.get(i));
        }
        sql += campo.get(campo.size() - 1) + "=? where id LIKE " + idRel;
        args[campo.size() - 1] = String.valueOf(valor.get(valor.size() - 1));
        mDb.execSQL(sql, args);

    }

    /**
     * Counts rows of tabla, adding WHERE only when where is non-empty; longForQuery reads the
     * single count value.
     */
    public int selectCountVend(String tabla, String where) {
        String sql = "SELECT count(*) AS cuantos FROM " + tabla + (where != null && !"".equals(where)? " WHERE " + where : "");
        return (int) DatabaseUtils.longForQuery(mDb, sql, null);
    }

    /**
     * @param sql   senten cia sql que ejecutamos para devolvernos un cursor con lo datos
     * @param campo nombre de la columna que recuperamos en el caso de existir mas de una
     * @return String con el valor del ultimo registro, o "" si no hay registros
     */
    public String ejecutaQueryRecuperaCampo(String sql, String campo) {
        Cursor cs = mDb.rawQuery(sql, null);
        String retorno = "";
        // Keeps the value of the last row; a NULL column value comes back as null rather than "".
        while (cs.moveToNext()) {
            retorno = cs.getString(cs.getColumnIndex(campo));
        }
        cs.close();
        return retorno;
    }

    /**
     * @param sql              sentencia sql a ejecutar
     * @param columnaRecuperar Vector con los nombres de las columnas a recuperar
     * @param args             argumentos de la sentencia sql
     * @return Vector con un Vector de valores por registro ("-" para los valores nulos)
     */
    public Vector consultaDatos(String sql, Vector columnaRecuperar, String[] args) {
        Vector retorno = new Vector();

        Vector registro;
        String valor;
        Cursor ListaCursor;

        // Same output as the other consultaDatos, but from free SQL with bound args, so
        // columnaRecuperar can name any result column or alias.
        ListaCursor = mDb.rawQuery(sql, args);

        while (ListaCursor.moveToNext()) {
            registro = new Vector();
            for (int i = 0; i < columnaRecuperar.size(); i++) {
                valor = ListaCursor.getString(ListaCursor.getColumnIndex((String) columnaRecuperar.get(i)));
                if (valor == null) {
                    valor = "-";

                }
                registro.add(valor);
            }
            retorno.add(registro);
        }
        ListaCursor.close();
        return retorno;


    }

    /**
     * These builders only return SQL text for ejecutaQueryRecuperaCampo; the id is quoted, and the
     * INTEGER affinity of IdCliente still lets '5' equal 5.
     */
    public String dameSqlNombreCliente(String idCliente) {
        return "SELECT Nombre FROM Clientes WHERE IdCliente= '" + idCliente + "'";
    }

    public String dameSqlNombreComercialCliente(String idCliente) {
        return "SELECT NombreComercial FROM Clientes WHERE IdCliente= '" + idCliente + "'";
    }

    public String dameSqlMailCliente(String idCliente) {
        return "SELECT MailCli FROM Clientes WHERE IdCliente= '" + idCliente + "'";
    }

    public String dameSqlEnviadaFactura(String idFactura, String idUsuario) {
        return "SELECT Enviado FROM Facturas WHERE id= '" + idFactura + "' AND Idusuario = " + idUsuario;
    }

    public String dameSqlPagadaFactura(String idFactura) {
        return "SELECT Pagada FROM Facturas WHERE id= '" + idFactura + "' ";
    }

    /**
     * @param idFactura
     * @return
     */
    public boolean isFacturaPagada(int idFactura) {
        boolean res = false;
        Cursor c = mDb.rawQuery(this.dameSqlPagadaFactura(String.valueOf(idFactura)), null);
        if (c.moveToFirst()) {
            // Only a Pagada value of exactly 1 counts as paid; a missing invoice reads as unpaid.
            if (c.getInt(0) == 1) res = true;
            else res = false;
        }
        c.close();
        return res;
    }

    /**
     * Buscaremos el id del contacto por su nombre, por el id de usuario al que pertenece y por el tipo de contacto
     *
     * @param nombre
     * @param idUsuario
     * @param tipoPersona
     * @return si no encuentra la persona devolvemos -1
     * De lo contrario devolvemos el id del contacto (cliente-proveedor)
     */
    public int dameIdCliProv(String nombre, int idUsuario, int tipoPersona) {
        int idCli = -1;
        // The name is bound while the numeric filters are written in; when several contacts share
        // the name, the first row wins.
        Cursor c = mDb.rawQuery("SELECT IdCliente FROM Clientes WHERE  Nombre=? AND Idusuario=" + idUsuario + " AND TipoPersona=" + tipoPersona, new String[]{String.valueOf(nombre)});
        if (c.moveToFirst()) {
            idCli = c.getInt(0);
        }
        c.close();
        return idCli;
    }

    /**
     * @param idUsuario
     * @param tipoPersona
     * @return Devolvemos la persona que indicamos como por defecto o -1
     */
    public int damePersonaPorDef(int idUsuario, int tipoPersona) {
        int idCli = -1;
        // When more than one row carries personapordefecto 1 the first returned wins;
        // actualizaTodasNoPersonaDefecto clears the flag on the user's other rows.
        Cursor c = mDb.rawQuery("SELECT IdCliente FROM Clientes WHERE Idusuario=" + idUsuario + " AND TipoPersona=" + tipoPersona + " AND personapordefecto=1", null);
        if (c.moveToFirst()) {
            idCli = c.getInt(0);
        }
        c.close();
        return idCli;

    }

    /**
     * Buscaremos el id del articulo por su nombre, por el id de usuario al que pertenece y por la id de la remesa
     *
     * @param nombre
     * @param idUsuario
     * @param idRemesa
     * @return si no encuentra el articulo devolvemos -1
     * De lo contrario devolvemos el id del articulo
     */
    public int dameIdProducto(String nombre, int idUsuario, String idRemesa) {
        int idProd = -1;
        // IdRemesa is compared exactly, so "" finds the base article of a product and a batch id
        // finds that batch; -1 means no match.
        Cursor c = mDb.rawQuery("SELECT Id FROM Articulos WHERE  Descripcion=? AND Idusuario=" + idUsuario + " AND IdRemesa=?", new String[]{String.valueOf(nombre), String.valueOf(idRemesa)});
        if (c.moveToFirst()) {
            idProd = c.getInt(0);
        }
        c.close();
        return idProd;
    }


    // Actualizamos el campo enviada en una factura
    public void actualizaEnviada(String id, String valor) {
        // No user filter here, so the id alone picks the row; LIKE without wildcards matches the
        // same id that = would.
        String sql = "update Facturas set Enviado=? where id LIKE ? ";
        mDb.execSQL(sql, new Object[]{valor, id});
    }

    /**
     * The user id is written into the SQL; the int overload converts its three arguments to text
     * and delegates here.
     */
    public void actualizaPagada(String id, String valor, String idUser) {
        String sql = "update Facturas set Pagada=? where id LIKE ? and Idusuario=" + idUser;
        mDb.execSQL(sql, new Object[]{valor, id});
    }

    public void actualizaPagada(int id, int valor, int idUser) {
        actualizaPagada(String.valueOf(id), String.valueOf(valor), String.valueOf(idUser));
    }

    /**
     * Marks as sent every document of the client, of every type and every user.
     */
    public void actualizaTodasEnviada(String id) {
        String sql = "update Facturas set Enviado='" + 1 +
                "' where Cliente LIKE ?";
        mDb.execSQL(sql, new Object[]{id});
    }

    /**
     * Clears personapordefecto on every contact of the user except id, across all TipoPersona
     * values; calling it after setting the flag on id leaves that contact as the default.
     */
    public void actualizaTodasNoPersonaDefecto(String id, int idUser) {
        String sql = "update Clientes set personapordefecto='" + 0 +
                "' where IdCliente NOT LIKE ? and Idusuario=" + idUser;
        mDb.execSQL(sql, new Object[]{id});
    }

    /**
     * Sets Vendedor to 0 on the user's documents that named this contact as seller, so getFacturas
     * then finds no seller row for them and shows an empty seller name.
     */
    public void actualizarDesvincularVendedorDeFacturas(String id, int idUser) {
        String sql = "update Facturas set Vendedor= " + 0 +
                "  where Vendedor LIKE ? and Idusuario=" + idUser;
        mDb.execSQL(sql, new Object[]{id});
    }

    /**
     * Column names for spreadsheet export, in output order; a table other than Clientes or
     * Articulos gives an empty Vector.
     */
    public Vector dameColumnasVectorExcel(String tabla) {

        // Establecemos las columnas que deben recuperarse
        String Columnas[] = new String[0];

        if (tabla.equals("Clientes")) {
            Columnas = new String[]{"Nombre", "Direccion", "Ciudad",
                    "CodigoPostal", "Estado", "Pais", "ValorNifCif",
                    "TelefonoCli", "TelefonoMovCli", "TelefonoParCli", "Fax", "MailCli", "NombreComercial",
                    "NumCliente", "TaxId", "PersonaContacto", "CuentaCorriente", "Horarios", "Notas", "FechaAlta",
                    "AplicarRecargo", "AplicarIva", "RegimenEspecial1", "Ocultar"};
        }
        if (tabla.equals("Articulos")) {
            Columnas = new String[]{"Descripcion", "PrecioUnitario", "Categoria",
                    "Codigo", "Inventario", "PrecioCompra", "CodigoBarra", "Lote",
                    "UnMedida", "Cantidad", "IvaProd", "FechaCaducidad", "EspecifTecnicas",
                    "CampoLibre", "Ocultar", "IdProveedor", "IdRemesa", "Equivalencia"};
        }

        return new Vector(Arrays.asList(Columnas));
    }

    /**
     * User names sorted by nombre, as a CharSequence array for a list dialog; a NULL name becomes
     * a null entry.
     */
    public CharSequence[] dameUsuariosParaListaDialog() {
        Vector<String> retorno = new Vector<>();
        String Usuario;
        String sql = "SELECT * FROM usuarios ORDER BY nombre";

        Cursor cs = mDb.rawQuery(sql, null);

        while (cs.moveToNext()) {
            Usuario = cs.getString(cs.getColumnIndex("nombre"));
            retorno.add(Usuario);
        }

        cs.close();
        return retorno.toArray(new CharSequence[retorno.size()]);
    }

    public int getUltimaFactura(int usuario) {
        int ret = 0;
        Cursor cur;
        cur = mDb.rawQuery("SELECT MAX(Numero) FROM Facturas WHERE tipo=1 and idusuario=" + usuario, null);
        // MAX over no rows still yields one row holding NULL, which getInt reads as 0, so a user
        // without invoices gets 0 here.
        if (cur.moveToFirst()) {
            int maxNum = cur.getInt(0);
            ret = maxNum;
        }
        cur.close();
        return ret;
    }

    /**
     * Same as getUltimaFactura for orders, Tipo 3.
     */
    public int getUltimaOrden(int usuario) {
        int ret = 0;
        Cursor cur;
        cur = mDb.rawQuery("SELECT MAX(Numero) FROM Facturas WHERE tipo=3 and idusuario=" + usuario, null);
        if (cur.moveToFirst()) {
            int maxNum = cur.getInt(0);
            ret = maxNum;
        }
        cur.close();
        return ret;
    }

    /**
     * monto is written into the SQL as float text while the two dates are bound; both fechaEm and
     * fechaVen are replaced.
     */
    public void updatePagosParciales(float monto, String fechaEm, String fechaVenc, int idPago) {
		mDb.execSQL("UPDATE PagosParciales SET monto = " + monto + ", fechaEm=?, fechaVen=? WHERE idPago=" + idPago,
				new Object[] {fechaEm, fechaVenc});
	}

    /**
     * 0 when the article does not exist, the same as an article without stock.
     */
    public float getInventarioDisponible(int idArticulo) {
		Cursor c1 = mDb.rawQuery("SELECT Inventario FROM Articulos WHERE Id=" + idArticulo, null);
		float invDisponible = 0f;
    	if (c1.moveToFirst()) {
			invDisponible = c1.getFloat(0);
		}
		c1.close();
    	return invDisponible;
    }

    /**
     * The subtraction runs in SQL on the stored value and can drop below zero; marcarOrdenRecibida
     * is the method here that resets negative stock to 0.
     */
    public void reducirInventario(float cant, int idArticulo) {
		mDb.execSQL("UPDATE Articulos SET Inventario = Inventario - " + cant + " WHERE Id=" + idArticulo);
	}

    public void addInventario(float cant, int idArticulo) {
        mDb.execSQL("UPDATE Articulos SET Inventario = Inventario + " + cant+ " WHERE Id=" + idArticulo);
    }

    public String[] getListaCategorias(int idUsuario) {

    	Cursor cur = mDb.rawQuery(
    								"SELECT * FROM CategoriasArticulo " +
    								"WHERE Idusuario=" + idUsuario + " OR Idusuario=0 ORDER BY Descripcion ",
    								null);
        // The array is sized from getCount before the loop, so it holds one Descripcion (column 1)
        // per category of the user plus the shared ones with Idusuario 0, sorted by Descripcion.
        String[] listaCategorias = new String[cur.getCount()];
        if (cur.moveToFirst()) {
            int i=0;
            do {
                listaCategorias[i] = cur.getString(1);
                i++;
            } while (cur.moveToNext());
        }
		cur.close();
        return listaCategorias;
    }

    /**
     * Inserts an article from explicit values. With a non-empty categ the category id is looked up
     * by Descripcion among the user's and the shared categories; if none matches, Categoria stays
     * unset, its NOT NULL constraint rejects the row and the method returns -1. With an empty or
     * null categ, idCateg is stored directly.
     */
    public int agregarArticulo(String descripcion, float precioUnitario, String codigo, float inventario, int idUsuario,
    						   String categ, int idCateg, float precioCompra, String codBarra, boolean temporal, boolean lote,
    						   float cantLote, int unidMedida, int ivaprod, int equivalenciaprod) {

        ContentValues nuevoRegistro = new ContentValues();
        nuevoRegistro.put("Descripcion", descripcion);
        nuevoRegistro.put("PrecioUnitario", precioUnitario);
        nuevoRegistro.put("Codigo", codigo);
        nuevoRegistro.put("Inventario", inventario);
        nuevoRegistro.put("Idusuario", idUsuario);
        
        if (categ != null && categ.length() > 0) {
	        Cursor cur = mDb.rawQuery( 
					  "SELECT IdCategoria FROM CategoriasArticulo " +
					  "WHERE Descripcion=?  AND (Idusuario=" + idUsuario + " OR Idusuario=0)",
					  new String[] {categ});
	    	
	    	if (cur.moveToFirst()) {
	        	nuevoRegistro.put("Categoria", cur.getInt(0));
	        }
        } else {
        	nuevoRegistro.put("Categoria", idCateg);
        }
        nuevoRegistro.put("PrecioCompra", precioCompra);
        nuevoRegistro.put("CodigoBarra", codBarra);
        nuevoRegistro.put("Temporal", temporal ? 1 : 0);
        nuevoRegistro.put("Lote", lote ? 1 : 0);
        nuevoRegistro.put("Cantidad", cantLote);
        nuevoRegistro.put("UnMedida", unidMedida);
        // "ivaprod" and "equivalenciaprod" reach IvaProd and EquivalenciaProd because SQLite
        // ignores case in column names.
        nuevoRegistro.put("ivaprod", ivaprod);
        nuevoRegistro.put("equivalenciaprod", equivalenciaprod);
        
        return (int) mDb.insert("Articulos", null, nuevoRegistro);
    }

    public void eliminarTodosArticulosFactura(int idUsuario, int idFactura) {

        // Removes every line of the document, albarán reference lines included, so a caller that
        // saves a document again can reinsert its lines from scratch.
        mDb.execSQL("DELETE FROM ArticulosPorFactura WHERE Idusuario=" + idUsuario + " AND NumeroFactura=" + idFactura);
    }

    public void agregarArticuloEnFactura(int idFactura, int codigo, float cantidad, float iva, float precioUnitario,
                                         int descuento, int idUsuario, float Equivalencia, int idAux) {

        ContentValues nuevoRegistro = new ContentValues();
        nuevoRegistro.put("NumeroFactura", idFactura);
        nuevoRegistro.put("CodigoArticulo", codigo);
        nuevoRegistro.put("Cantidad", cantidad);
        // -1 is stored as is; the tax methods treat an IVA of 0 or -1 alike and put the line into
        // the base without IVA when no configured slot holds that rate.
        if (iva == -1) {
            nuevoRegistro.put("Iva", -1);
        } else {
            nuevoRegistro.put("Iva", iva);
        }
        nuevoRegistro.put("PrecioUnitario", precioUnitario);
        // The article's current cost is copied into the line, so later changes to
        // Articulos.PrecioCompra leave saved lines as they were.
        nuevoRegistro.put("PrecioCompra", getPrecioCosto(codigo));
        nuevoRegistro.put("Descuento", descuento);
        nuevoRegistro.put("Idusuario", idUsuario);
        nuevoRegistro.put("Equivalencia", Equivalencia);
        nuevoRegistro.put("IdAux", idAux);

        mDb.insert("ArticulosPorFactura", null, nuevoRegistro);
    }

	public float getPrecioCosto(int idArticulo) {
    	float precio = 0.0f;
    	Cursor c = mDb.rawQuery("SELECT PrecioCompra FROM Articulos WHERE id=" + idArticulo, null);
    	if (c.moveToFirst()) {
    		precio = c.getFloat(0);
    	}
    	c.close();
    	return precio;
    }

	/**
	 * "" when the invoice is missing; a NULL Pdf column comes back as null.
	 */
	public String getRutaPdfFactura(int idFactura) {
        String ruta = "";
        Cursor c = mDb.rawQuery("SELECT Pdf FROM  Facturas WHERE id=" + idFactura, null);
        if (c.moveToFirst()) {
            ruta = c.getString(0);
        }
        c.close();
        return ruta;
    }

	/**
	 * Builds list items for a document picker: up to 200 documents, newest id first, filtered by
	 * Historico and, for historico 1, by the period anio ("month/year") through getWhereAnio.
	 * idCli above 0 limits them to that contact, otherwise to the current user. Each item shows
	 * type, number and contact name, the issue date and a total recomputed from the lines.
	 */
	public ArrayList<ItemLista> getFacturasSeleccion(int idCli, int historico, String anio, int tipoDoc) {
    	ArrayList<ItemLista> facturas = new ArrayList<ItemLista>();
    	int idUser = ConfiguracionUsuario.getIdUsuario(mCtx);
    	String whereTipo;
        // tipoDoc 1 selects orders, 4 selects albaranes that no line of this user points at
        // through IdAux, and any other value every type except orders.
        if (tipoDoc == 1) {
            whereTipo = " AND Tipo=3 ";
        } else if (tipoDoc == 4) {
            whereTipo = " AND Tipo=" + tipoDoc + " AND " + "id" + " NOT IN (SELECT " + "IdAux" +
                        " FROM " + "ArticulosPorFactura" + " WHERE " + "Idusuario" + "=" + idUser + ") ";
        } else {
            whereTipo = " AND (Tipo<>3)";
        }
    			
    	Cursor c = mDb.rawQuery(
    					"SELECT id,Tipo,Fecha,Numero,Numeropre,Descripcion,Total,Cliente,TipoCalculo,PorcDescTot,IdFacRectificada,Retencion,Descuento " +
    					"FROM facturas " +
    					"WHERE Historico = " + historico + " " +
    					(historico == 1 ? " AND " + this.getWhereAnio(anio) : "") +
    					((idCli > 0) ? " AND Cliente=" + idCli : " AND Idusuario=" + idUser) + 
    					whereTipo +
    					" ORDER  BY " + "id" + " DESC LIMIT 200 ", null);
    	String divisa = Utiles.getDivisa(mCtx);
    	DecimalFormatter df = new DecimalFormatter();

    	if (c.moveToFirst()) {
    		do {

				// Buscamos la cantidad total de esta factura
				int TipoCalculoOriginal = c.getInt(8);
				boolean TipoDeCalculo0 = false;
				if (TipoCalculoOriginal == 0) {
					TipoDeCalculo0 = true;
				}
				float totalIva = 0;
				float totalRecargoEquivalencia = 0;
				float totalDescProd = 0;
				float costo = 0;
				float totalantesdeimpuestos = 0;

				Cursor curArt = mDb.rawQuery("SELECT Iva, Cantidad, PrecioUnitario," +
								" Descuento, PrecioCompra, CodigoArticulo, Equivalencia FROM ArticulosPorFactura " +
								"WHERE NumeroFactura=" + c.getInt(0), null);

				if (curArt.moveToFirst()) {
					do {
						// Per line: descProdPorProdUni is PrecioUnitario × Descuento / 100, the
						// line discount per unit; descFacPorProdUni is PorcDescTot percent of the
						// unit price left after it; descuentofactot is that invoice discount over
						// the whole line. Example: Cantidad 3, PrecioUnitario 10, Descuento 10 and
						// PorcDescTot 5 give 1.00, 0.45 and 3 × 9 × 0.05 = 1.35 before
						// df.redondeo.
						float PorcDescTot = df.redondeo(c.getFloat(9));
						float descProdPorProdUni = df.redondeo(((curArt.getFloat(2) * curArt.getFloat(3)) / 100));
						float descFacPorProdUni = df.redondeo((((curArt.getFloat(2) - descProdPorProdUni) * PorcDescTot) / 100));
						float descuento = curArt.getFloat(1) * descProdPorProdUni;
						totalDescProd += descuento;
						float descuentofactot = df.redondeo(curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni) * (PorcDescTot / 100));
						if (curArt.getFloat(0) > 0) {//existe iva
							float porcIva = curArt.getFloat(0);
							float totalIvaProd;
							// With TipoCalculo 0 IVA is computed per unit and then multiplied: 3 ×
							// redondeo((10 − 1 − 0.45) × 21 / 100) = 3 × redondeo(1.7955). Other
							// values compute it once on the line: redondeo((3 × 9 − 1.35) × 21 /
							// 100) = redondeo(5.3865).
							if (TipoDeCalculo0) {
								totalIvaProd = curArt.getFloat(1) * df.redondeo((((curArt.getFloat(2) - descProdPorProdUni - descFacPorProdUni) * porcIva) / 100));
							} else {
								totalIvaProd = df.redondeo((((curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni)) - descuentofactot) * porcIva) / 100);
							}
							totalIva += totalIvaProd;
						}
						// The surcharge uses the line's own Equivalencia rate with the same two
						// formulas, and is counted even on lines without IVA.
						if (curArt.getFloat(6) > 0) {//existe equivalencia
							float porcEqui = curArt.getFloat(6);
							float totalEquivalenciaProd;
							if (TipoDeCalculo0) {
								totalEquivalenciaProd = curArt.getFloat(1) * df.redondeo((((curArt.getFloat(2) - descProdPorProdUni - descFacPorProdUni) * porcEqui) / 100));
							} else {
								totalEquivalenciaProd = df.redondeo((((curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni)) - descuentofactot) * porcEqui) / 100);
							}
							totalRecargoEquivalencia += totalEquivalenciaProd;
						}

						// isLote queries Articulos once per line; a batch article multiplies cost
						// and price by its units per batch.
						float cant = isLote(curArt.getInt(5));
						if (cant != -1) {
							costo += df.redondeo(curArt.getFloat(4) * cant);
							totalantesdeimpuestos += df.redondeo(curArt.getFloat(2) * cant);
						} else {
							costo += curArt.getFloat(4);
							totalantesdeimpuestos += curArt.getFloat(2);
						}

					} while (curArt.moveToNext());
				}
				curArt.close();
				// Only a rectifying document, IdFacRectificada not 0, may keep a negative IVA,
				// surcharge or total; others are held at 0.
				int idFacturaRectificada = c.getInt(10);
				if (idFacturaRectificada == 0) {
					if (totalIva < 0) {
						totalIva = 0;
					}
					if (totalRecargoEquivalencia < 0) {
						totalRecargoEquivalencia = 0;
					}
				}

				// Listed total = stored Total − Retencion + surcharge − Descuento + IVA − line
				// discounts, the three stored values passed through df.redondeo. Example: Total
				// 30, no retention or surcharge, Descuento 1.35, IVA 5.39 and line discounts 3
				// give 31.04.
				float total =  df.redondeo(c.getFloat(6)) - df.redondeo(c.getFloat(11)) + totalRecargoEquivalencia - df.redondeo(c.getFloat(12)) + totalIva - totalDescProd;
				if (idFacturaRectificada == 0) {
					if (total < 0 || Float.isNaN(total)) {
						total = 0;
					}
				} else {
					if (Float.isNaN(total)) {
						total = 0;
					}
				}
    		
		    	DecimalFormat df2 = ConfiguracionFactura.getDecimalFormatter(mCtx);

            int idclienteaux = c.getInt(7);
			String Nombrecliente;
			Nombrecliente = ejecutaQueryRecuperaCampo(dameSqlNombreCliente(String.valueOf(idclienteaux)),
						"Nombre");

                // Invoices (Tipo 1) show Numero; other types show Numeropre, or Numero when
                // Numeropre is 0.
                ItemLista item = new ItemLista(
                            Utiles.getNombreTipo(c.getInt(1), mCtx) + " " + (c.getInt(1) == 1 ? c.getInt(3) : c.getInt(4) == 0 ? c.getInt(3) : c.getInt(4)) + " " + Nombrecliente,
                            mCtx.getString(R.string.fecha_emision_abrev) + c.getString(2),
                            divisa + " " + df2.format(total));
							item.setSubtituloChico(c.getString(5));
            item.setNumero(c.getInt(0));
    				int icon = Utiles.getIcono(c.getInt(1));
    				if (icon > 0) {
				        item.setIcono(icon);
				    }
    				facturas.add(item);
    		} while (c.moveToNext());
    	}

        c.close();
    	return facturas;
    }

    
    /**
     * Returns the distinct months, as "M/yyyy", in which the contact has documents, newest date
     * first; historico 1 limits them to the closed period anio.
     */
    public AdaptadorMeses getMeses(int idCli, int historico, String anio) {
    	Cursor cur = mDb.rawQuery(
    			"SELECT Fecha " +
    			" FROM Facturas " +
    			"WHERE Cliente=" + idCli +
		    					" AND Historico=" + historico +
    			(historico == 1 ? " AND " + getWhereAnio(anio) : "") +
    			" GROUP BY Fecha " +
    			"ORDER BY Fecha DESC", null);

    	SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
    	AdaptadorMeses listaMeses = new AdaptadorMeses(mCtx, R.layout.checkedtext);
    	if (cur.moveToFirst()) {
			do {
				Date fecha;
                try {
                    fecha = format.parse(cur.getString(0));
                    // Date.getMonth counts from 0 and getYear from 1900, so "05/03/2021" becomes
                    // "3/2021"; getPosition keeps each month once even when several dates fall in
                    // it, and an unparseable date is skipped.
                    String aux = (fecha.getMonth() + 1) + "/" + (fecha.getYear() + 1900);
		            if (listaMeses.getPosition(aux) == -1) {
		            	listaMeses.addItem(aux);
		            }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while (cur.moveToNext());
    	}

        cur.close();
    	listaMeses.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    	return listaMeses;
    }

	public int[] getFacturasPeriodo(String periodo, int tipoDoc, int idCli) {
		String whereTipo;
		if (tipoDoc == 1) {
			whereTipo = " AND Tipo=3 ";
		} else {
			whereTipo = " AND Tipo<>3 ";
		}
		// Fecha has to end with "/" + periodo, so periodo "3/2021" matches a date written
		// "5/3/2021" but not one written "05/03/2021". tipoDoc 1 selects orders, any other value
		// every other type.
		Cursor c = mDb.rawQuery("SELECT id FROM Facturas WHERE Cliente=" + idCli + " AND Fecha LIKE '%/" + periodo + "'"+whereTipo, null);
		int[] facts = null;
    	if (c.moveToFirst()) {
    		// Returns null rather than an empty array when nothing matches; otherwise each id
    		// lands at its cursor position.
    		facts = new int[c.getCount()];
    		do {
    			facts[c.getPosition()] = c.getInt(0);
    		} while (c.moveToNext());
    	}
    	c.close();
    	return facts;
	}

	/**
	 * Tells whether a "dd/MM/yyyy" date falls inside a period the user already closed. A Historico
	 * marker "M/yyyy" closes the twelve months ending at it, so the date is inside when a marker
	 * of the same year has a month at or after the date's month, or a marker of the next year has
	 * a month before it. Example: 15/11/2020 against "3/2021" gives true since 11 > 3; against
	 * "10/2020" false since 11 > 10.
	 */
	public boolean isGoingToHistory(String fecha, int idUsuario) {
		boolean resp = false;
		try {
			String fechaSplit[] = fecha.split("/");
			int mes = Integer.valueOf(fechaSplit[1]);
			int anio =  Integer.valueOf(fechaSplit[2]);
			// The LIKE keeps markers of the date's year and of the next one, the only years whose
			// twelve-month span can reach the date.
			String where = " (anio LIKE '%" + anio + "' OR anio LIKE '%" + (anio + 1) + "' )";

			Cursor cur = mDb.rawQuery("SELECT anio " +
                    "FROM Historico " +
                    "WHERE " + where + " AND idusuario=" + idUsuario, null);
			if (cur.moveToFirst()) {
				do {
					fechaSplit = cur.getString(0).split("/");
					int mes2 = Integer.valueOf(fechaSplit[0]);
					int anio2 =  Integer.valueOf(fechaSplit[1]);
					if (anio2 == anio) {
						if (mes <= mes2) {
							resp = true;
						}
					} else {
						if (anio < anio2) {
							if (mes > mes2) {
								resp = true;
							}
						}
					}
				} while (!resp && cur.moveToNext());
			}
			cur.close();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return resp;
	}

	
	public ArrayList<String> getAniosUsuario(int idUser, int tipoDoc, boolean mostrarToast) {
		return getAnios(0, idUser, tipoDoc, mostrarToast);
	}

    public ArrayList<String> getAniosUsuarioVend(int idUser, int tipoDoc) {
        return getAniosVend(0, idUser, tipoDoc);
    }

	/**
	 * Closes the period ending at mes/anio for the user: adds the Historico marker if it is not
	 * there, then sets Historico 1 on the user's documents dated in the twelve months ending at
	 * it. Example: ("2021", 3, 1) stores "3/2021" and covers 3/2021 back to 4/2020.
	 */
	public void cerrarAnio(String anio, int mes, int idUsuario) {
		
		String where = getWhereAnio(anio, mes);
		Cursor c = mDb.rawQuery("SELECT anio FROM Historico WHERE anio='" + mes + "/" + anio + "' AND Idusuario=" + idUsuario, null);
				
		if (!c.moveToFirst()) {
			mDb.execSQL("INSERT INTO Historico (anio, idusuario) VALUES ('" + mes + "/" + anio + "'," + idUsuario + ");");
		}
		c.close();

		mDb.execSQL("UPDATE Facturas SET Historico = 1 WHERE " +
    				where +
    				"  AND Idusuario=" + idUsuario);
	}

	
	/**
	 * Takes "M/yyyy" and returns the Fecha condition for that closed period: the months after the
	 * user's previous marker up to this one, with getLimitAnio giving the lower bound.
	 */
	public String getWhereAnio(String anioMes) {
		int idUsuario = GestionUsuarios.getIdUsuario(mCtx);
		
		String max[] = getLimitAnio(anioMes, idUsuario);
		
		
		String item[] = anioMes.split("/");
		int mes = Integer.valueOf(item[0]);
				
		return getWhereAnio(item[1], mes, max[1], Integer.valueOf(max[0]));
	}

	
	public String getWhereAnio(String anio, int mes) {
		return getWhereAnio(anio, mes, "", -1);
	}

	
	/**
	 * Builds an OR of Fecha LIKE '%/month/year' terms walking back from mes: down to month 1 of
	 * anio, then from 12 of the previous year down to mes + 1, stopping early on reaching mesLim
	 * in anioLim. Example: ("2021", 3, "", -1) gives 3, 2, 1 of 2021 and 12 to 4 of 2020, twelve
	 * terms; ("2021", 12, "2021", 3) gives 12 down to 4 of 2021 and stops.
	 */
	public String getWhereAnio(String anio, int mes, String anioLim, int mesLim) {
		String where = "(";
		int mesAux = mes;
		while (true) {
			where += " Fecha LIKE '%/" + mesAux + "/" + anio + "' OR ";
			if (--mesAux <= 0 || (anio.equals(anioLim) && mesAux == mesLim)) {
				break;
			}
		}

		if (mesAux == 0) {
			mesAux = 12;
			int anioAux = Integer.valueOf(anio) - 1;
			while (mesAux != mes && !(anioLim.equals("" + anioAux) && mesAux == mesLim)) {
				where += " Fecha LIKE '%/" + mesAux + "/" + anioAux + "' OR ";
				--mesAux;
			}
		}

		// Cutting three characters removes the trailing "OR "; the space left before ")" does no
		// harm.
		return where.substring(0, where.length() - 3) + ")";
	}

	
	/**
	 * Finds the user's closed marker nearest before anio ("M/yyyy") within the preceding twelve
	 * months: the latest month below M in the same year or, only when none exists, the latest
	 * month above M in the year before. Returns {"-1", ""} when there is none, which getWhereAnio
	 * reads as no lower bound. A marker equal to anio is ignored, so abrirAnio gets the earlier
	 * marker although it calls this before deleting its own. Example: markers "12/2020" and
	 * "6/2021" with "3/2022" give {"6", "2021"}.
	 */
	private String[] getLimitAnio(String anio, int idUsuario) {
		String item[] = anio.split("/");
		int mes = Integer.valueOf(item[0]);
		String anioAux = item[1];
		Cursor c = mDb.rawQuery(
				"SELECT anio " +
				"FROM Historico " +
				"WHERE  (anio LIKE '%" + anioAux + "' OR anio LIKE '%" + (Integer.valueOf(anioAux) - 1) + "') " +
				"  AND idusuario=" + idUsuario + ";", null);
				
		int maxMes = -1;
		String maxAnio = "";
		if (c.moveToFirst()) {
    		do {
    			item = c.getString(0).split("/");
    			
    			if (anioAux.equals(item[1])) {
    				int mesAux = Integer.valueOf(item[0]);
    				if (mesAux < mes) {
    					if (item[1].equals(maxAnio)) {
    						if (maxMes < mesAux) {
    							maxMes = mesAux;
    						}
    					} else {
    						maxAnio = item[1];
    						maxMes = mesAux;
    					}
    				}
    			} else if (maxAnio.length() == 0 || item[1].equals(maxAnio)) {
    				int mesAux = Integer.valueOf(item[0]);
    				if (mesAux > mes) {
    					if (maxAnio.length() == 0) {
    						maxAnio = item[1];
    						maxMes = mesAux;
    					} else {
    						if (maxMes < mesAux) {
    							maxMes = mesAux;
    						}
    					}
    				}
    			}
    		} while (c.moveToNext());
    	}
    	
    	c.close();
    	return new String [] {String.valueOf(maxMes), maxAnio};
	}

	
	/**
	 * Reopens a closed period "M/yyyy": works out its month range against the previous marker
	 * first, then deletes the marker and sets Historico back to 0 on the user's documents in that
	 * range. Example: with markers "3/2021" and "12/2021", reopening "12/2021" resets 4/2021 to
	 * 12/2021 and leaves the earlier period closed.
	 */
	public void abrirAnio(String anio, int idUsuario) {
		String max[] = getLimitAnio(anio, idUsuario);
		
		String item[] = anio.split("/");
		int mes = Integer.valueOf(item[0]);
		String anioAux = item[1];
		String where = getWhereAnio(anioAux, mes, max[1], Integer.parseInt(max[0]));

		mDb.execSQL("DELETE FROM Historico " +
    				" WHERE anio='" + mes + "/" + anioAux + "' AND idusuario=" + idUsuario + ";");

		mDb.execSQL("UPDATE Facturas SET Historico = 0 WHERE " +
    				where + 
    				"  AND Idusuario=" + idUsuario);
	}

	
	public ArrayList<String> getAnios(int idCli, int tipoDoc, boolean mostrarToast) {
		return getAnios(idCli, ConfiguracionUsuario.getIdUsuario(mCtx), tipoDoc, mostrarToast);
	}

	/**
	 * Example: ["3/2021", "12/2020", "6/2021"] comes back as ["6/2021", "3/2021", "12/2020"];
	 * years are compared first and months, as numbers, only within the same year.
	 */
	public ArrayList<String> getAniosHistorico(int idUsuario) {
		Cursor cur = mDb.rawQuery("SELECT anio FROM Historico WHERE idusuario = " + idUsuario, null);
		ArrayList<String> anios = new ArrayList<String>();
		if (cur.moveToFirst()) {
			do {
				anios.add(cur.getString(0));
			} while (cur.moveToNext());
		}
		cur.close();
		// Most recent month/year first
		Collections.sort(anios, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				String f1[] = lhs.split("/");
				String f2[] = rhs.split("/");
				if (f1[1].equals(f2[1])) {
					return Integer.valueOf(f1[0]) <= Integer.valueOf(f2[0]) 
								? Integer.valueOf(f1[0]) < Integer.valueOf(f2[0]) 
										? 1 : 0 : -1;
				}
				
				return Integer.valueOf(f1[1]) <= Integer.valueOf(f2[1]) ? 1 : -1;
			}
		});
		return anios;
	}

	/**
	 * Distinct years, the last four characters of Fecha, as strings sorted newest first. For a
	 * contact (idCli above 0) every document of that contact counts, whatever tipoDoc and
	 * Historico; otherwise the user's open documents, tipoDoc 0 meaning all but orders and any
	 * other value orders only. A toast appears when there are none and mostrarToast is set.
	 */
	public ArrayList<String> getAnios(int idCli, int idUser, int tipoDoc, boolean mostrarToast) {
		String wheretipodoc;
		if (tipoDoc == 0) {
			wheretipodoc = " AND Tipo<>3 ";
		} else {
			wheretipodoc = " AND Tipo=3";
		}
		Cursor cur = mDb.rawQuery("SELECT Fecha AS anio FROM Facturas " + (idCli > 0 ? ("WHERE Cliente=" + idCli)
				: "WHERE Idusuario=" + idUser + " AND historico = 0 " + wheretipodoc)
				+ " GROUP BY anio", null);
		ArrayList<String> listaAnios = new ArrayList<>();
		if (cur.moveToFirst()) {
			do {
				String aux = cur.getString(0).substring(cur.getString(0).length() - 4);
				if (listaAnios.indexOf(aux) == -1)
					listaAnios.add(aux);
			} while (cur.moveToNext());
		} else {
			if (mostrarToast) {
				Toast toast = Toast.makeText(mCtx, mCtx.getString(R.string.noyears), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		cur.close();
		// Reverse string order equals reverse numeric order here because every year has four
		// digits.
		Comparator<String> comparador = Collections.reverseOrder();
		Collections.sort(listaAnios, comparador);
		return listaAnios;
	}

	/**
	 * Like getAnios but for the user's open documents that name a seller (Vendedor above 0); the
	 * toast appears on any empty result, and the years stay in the order the grouped query
	 * produced them.
	 */
	public ArrayList<String> getAniosVend(int idCli, int idUser, int tipoDoc) {
		Cursor cur = mDb.rawQuery("SELECT Fecha AS anio FROM Facturas " + (idCli > 0 ? ("WHERE Cliente=" + idCli)
						: "WHERE Idusuario=" + idUser + " AND " + "historico" + " = 0 " + (tipoDoc == 0 ? " AND Tipo<>3 " : " AND Tipo=3 ") + "and vendedor > 0")
				+ " GROUP BY anio", null);
		ArrayList<String> listaAnios = new ArrayList<>();
		if (cur.moveToFirst()) {
			do {
				String aux = cur.getString(0).substring(cur.getString(0).length() - 4);
				if (listaAnios.indexOf(aux) == -1)
					listaAnios.add(aux);
			} while (cur.moveToNext());
		} else {
			Toast toast = Toast.makeText(mCtx, mCtx.getString(R.string.noyears), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		cur.close();
		return listaAnios;
	}

	/**
	 * getAnios without the toast, wrapped in an adapter with the checkedtext layout and a one-line
	 * dropdown.
	 */
	public ArrayAdapter<String> getAniosAdapter(int idCli, int tipoDoc) {
		ArrayAdapter<String> listaAnios = new ArrayAdapter<>(mCtx, R.layout.checkedtext, getAnios(idCli, tipoDoc, false));
		listaAnios.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		return listaAnios;
	}

	public ArrayList<Factura> getFacturas(String periodo, int idUser, int tipo, int numCli, int numVend, Date fechaDesde, Date fechaHasta) {
		int historico = 0;
		// Wraps a calendar year: "12/" + periodo makes getWhereAnio cover the year ending in
		// December, bounded by the last closed marker, with open documents only (historico 0) and
		// the payment and send filters off (3). Example: periodo "2021" becomes "12/2021".
		return getFacturas(numCli, "12/" + periodo, new DecimalFormatter(), idUser, tipo, "", fechaDesde, fechaHasta, -1f, -1f, historico, -1, -1, 0, "", numVend, 0, 3, 3);
	}

	public ArrayList<Factura> getFacturas(int numCli, String anio, Date fechaDesde, Date fechaHasta, float importeDesde, float importeHasta, String descripcion, int anioFiltro, int trimestre, int idfacturarectificada, String nombrecli, int numVend, int tipo, int filtroPago, int filtroEnvio) {
		// Lists closed documents (historico 1) of period anio with idFactura 0, so the filtered
		// query path runs; idUser 0 only matters when numCli is 0 or below -1.
		return getFacturas(numCli, anio, new DecimalFormatter(), 0, tipo, descripcion, fechaDesde, fechaHasta, importeDesde, importeHasta, 1, anioFiltro, trimestre, idfacturarectificada, nombrecli, numVend, 0, filtroPago, filtroEnvio);
	}

	// Devuelve la factura con el id indicado, o null si no existe
	public Factura getFactura(int id){
		// An id above 0 reads that single row and no SQL filter applies; an id of 0 or below falls
		// through to the filtered path with numCli 0, that is, documents of user 0.
		ArrayList<Factura> facts=getFacturas(0, null, new DecimalFormatter(mCtx), 0,0, null, null, null, -1f, -1f, 0, -1, -1, 0, null, 0, id, 3, 3);
		return facts.size()>0 ? facts.get(0):null;
	}

	public Factura getFacturaAlbaran(int id){
		// Same lookup through getFacturasAlbaran, whose _ALB accumulators let getFacturas call it
		// for each linked albarán without losing its own running totals.
		ArrayList<Factura> facts=getFacturasAlbaran(0, null, new DecimalFormatter(mCtx), 0,0, null, null, null, -1f, -1f, 0, -1, -1, 0, null, 0, id, 3, 3);
		return facts.size()>0 ? facts.get(0):null;
	}

	/**
	 * @param numCli -1 todos los clientes, de lo contrario cliente concreto
	 */
	public ArrayList<Factura> getFacturas(int numCli, String anio, DecimalFormatter df, int idUser, int tipo, String descripcion, Date fechaDesde, Date fechaHasta, float importeDesde, float importeHasta, int historico, int anioFiltro, int trimestre, int idfacturarectificada, String nombrecli, int numVend, int idFactura, int filtroPago, int filtroEnvio) {
		// Loads documents with totals recomputed from their lines. numCli above 0 filters by
		// contact; numCli 0 or below -1 with numVend above 0 by seller; otherwise 0 by idUser and
		// below -1 by idUser with any seller; -1 by the configured user. filtroEnvio 3 keeps all,
		// 1 only sent, any other value only unsent; filtroPago 1 keeps only paid, 2 only unpaid,
		// any other value all.
		ArrayList<Factura> facts = new ArrayList<>();
		String filtroTot = "";
		String filtro1 = "";
		if (numCli != -1) {
			if (numCli > 0) {
				filtro1 = "Cliente=" + numCli;
				filtroTot = filtroTot+filtro1;
			}else{
				if (numVend > 0) {
					if (numCli>0) filtroTot += filtro1+" AND ";
					String filtro2 = "Vendedor=" + numVend;
					filtroTot = filtroTot + filtro2;
				} else {
					if (numCli==0) {
						filtroTot += "Idusuario=" + idUser;
					}else{
						filtroTot += "Idusuario=" + idUser + " and Vendedor > 0";
					}
				}
			}
		} else {
			filtroTot += "Idusuario=" + ConfiguracionUsuario.getIdUsuario(mCtx);
		}
		if (filtroEnvio!=3) {
			if (filtroTot.length()>0) filtroTot+=" AND ";
			if (filtroEnvio==1) {
				filtroTot += "Enviado=1";
			} else {
				filtroTot += "Enviado=0";
			}
		}
		filtroTot=" WHERE "+filtroTot;
		String columnas = "id, Tipo, Fecha, Total, Retencion, Equivalencia, Descuento, Pagada, FechaVencimiento, Numero, NumeroPre, Descripcion, PorcDescTot, IdFacRectificada, cliente, TipoCalculo,OcultarPrecios,Vendedor,porcentajecomision,Enviado,RegimenEspecial1";
		Cursor cur;
		// With idFactura above 0 only that row is read and none of the SQL filters apply, though
		// the checks done in Java below still run. Without anio only open documents (Historico 0)
		// are read; with anio ("M/yyyy") getWhereAnio limits the dates and a historico above -1
		// adds a Historico test.
		if (idFactura>0){
			cur=mDb.rawQuery("SELECT " + columnas + " FROM Facturas WHERE id=" + idFactura, null);
		}else {
			if (anio==null || anio.length()==0){
				cur = mDb.rawQuery("SELECT " + columnas + " FROM Facturas " + filtroTot + " " + (tipo > 0 ? ("AND Tipo=" + tipo) : "") + "   AND Descripcion like ? AND Historico = 0 ORDER BY Numero+NumeroPre desc, Fecha desc", new String[]{"%" + descripcion + "%"});
			} else {
				cur = mDb.rawQuery("SELECT " + columnas + " FROM Facturas " + filtroTot + " and " + getWhereAnio(anio) + " " + (tipo > 0 ? ("AND Tipo=" + tipo) : "") + (historico > -1 ? (" AND Historico=" + historico) : "") + "  AND Descripcion like ? ORDER BY Numero+NumeroPre desc, Fecha desc", new String[]{"%" + descripcion + "%"});
			}
		}
		if (cur.moveToFirst()) {
			int COL_ENVIADA=cur.getColumnIndex("Enviado");
			int COL_REGIMEN_ESPECIAL=cur.getColumnIndex("RegimenEspecial1");
			do {
				int TipoCalculoOriginal = cur.getInt(15);
				boolean TipoDeCalculo0;

				if (TipoCalculoOriginal == 0) TipoDeCalculo0 = true;
				else TipoDeCalculo0 = false;

				Factura factura = new Factura(cur.getInt(0));
				factura.setFechaEmision(cur.getString(2));
				factura.setFechaVencim(cur.getString(8));
				boolean valido=true;
				//se comprueba que esté dentro del rango de fechas pedidas
				if (valido && fechaDesde != null) {
					// With both bounds the issue date, moved one second past its stored time by
					// setSeconds(1), has to lie between fechaDesde and fechaHasta; with only
					// fechaDesde it has to fall on the same calendar day.
					if (fechaHasta != null) {
						factura.getFechaEmision().setSeconds(1);
						if (fechaDesde.after(factura.getFechaEmision()) || fechaHasta.before(factura.getFechaEmision()))
							valido = false;
					} else if (!(factura.getFechaEmision().getYear()==fechaDesde.getYear() && factura.getFechaEmision().getMonth()==fechaDesde.getMonth() && factura.getFechaEmision().getDate()==fechaDesde.getDate())) {
						valido = false;
					}
				}
				// trimestre counts from 0 like Date.getMonth: 0 keeps January to March, 3 keeps
				// October to December; -1 turns it off, as anioFiltro -1 turns off the year check.
				if (valido && trimestre != -1) {
					int mes = trimestre * 3;
					int mesFac=factura.getFechaEmision().getMonth();
					if (mesFac != mes && mesFac != mes + 1 && mesFac != mes + 2)
						valido = false;
				}
				if (valido && anioFiltro != -1) {
					if (factura.getFechaEmision().getYear() + 1900 != anioFiltro)
						valido = false;
				}
				factura.setPagada(cur.getInt(7) == 1);
				// Paid and unpaid filtering runs before any line is read, so documents dropped
				// here cost no line queries.
				if (filtroPago != 3) {
					if (filtroPago == 1 && !factura.isPagada()) valido=false;
					else if (filtroPago == 2 && factura.isPagada()) valido=false;
				}
				if (valido) {
					factura.setOcultarPrecios(cur.getInt(cur.getColumnIndex("OcultarPrecios"))==1);
					factura.setIdFacRectificada(cur.getInt(13));
					factura.setNumPre(cur.getInt(10));
					factura.setNumFac(cur.getInt(9));
					float totalIva = 0;
					float totalRecargoEquivalencia = 0;
					float totalDescProd = 0;
					factura.setTipo(cur.getInt(1));
					float costoTotal = 0;
					float TotalAntesDeImpuestos = 0;
					float totalDescPorFac = 0;

					float total1 = 0;
					float total2 = 0;
					float total3 = 0;

					// Each document starts from zeroed accumulators and flags; without this reset
					// the totals and slots of the previous document would flow into this one.
					InicializarImportesImpuestos();

					float PorcDescTot = df.redondeo(cur.getFloat(12));

					Cursor curArt = mDb.rawQuery("SELECT Iva, Cantidad, PrecioUnitario, Descuento, PrecioCompra, CodigoArticulo, Equivalencia,idaux FROM ArticulosPorFactura WHERE NumeroFactura=" + cur.getInt(0), null);
					int idaux_anterior = 0;
					int idaux_albaran = 0;
					if (curArt.moveToFirst()) {
						do {
							// A line with idaux not 0 stands for a whole albarán: its bases, IVA
							// and surcharges come from getFacturaAlbaran and are added slot by
							// slot. idaux_anterior skips the following lines with the same idaux,
							// so an albarán counts once per consecutive run of its lines.
							idaux_albaran = curArt.getInt(7); //Es un albaran de una factura
							if (idaux_albaran != 0) {
								if (idaux_anterior != idaux_albaran) {
									idaux_anterior = idaux_albaran;
									Factura facAux = getFacturaAlbaran(idaux_albaran);
									float total0 = facAux.getBaseImp0();
									total1 = facAux.getBaseImp1();
									total2 = facAux.getBaseImp2();
									total3 = facAux.getBaseImp3();

									// The albarán's slot n is added to this invoice's slot n by
									// position, without comparing the rates the two slots hold.
									if (total0 != 0) BI_TOT0_SINIVA += total0;
									if (total1 != 0) {
										IVA_TOT1 = IVA_TOT1 + facAux.getIvaTot1();
										Recargo_TOT1 = Recargo_TOT1 + facAux.getRecargoTot1();
										BI_TOT1 += total1;
										totalIva += facAux.getIvaTot1();
										totalRecargoEquivalencia += facAux.getRecargoTot1();
									}
									if (total2 != 0) {
										IVA_TOT2 = IVA_TOT2 + facAux.getIvaTot2();
										Recargo_TOT2 += facAux.getRecargoTot2();
										BI_TOT2 += total2;
										totalIva += facAux.getIvaTot2();
										totalRecargoEquivalencia += facAux.getRecargoTot2();
									}
									if (total3 != 0) {
										IVA_TOT3 = IVA_TOT3 + facAux.getIvaTot3();
										Recargo_TOT3 += facAux.getRecargoTot3();
										BI_TOT3 += total3;
										totalIva += facAux.getIvaTot3();
										totalRecargoEquivalencia += facAux.getRecargoTot3();
									}
								}
							} else {
								// Ordinary article line: the same per-unit line discount, per-unit
								// invoice discount and whole-line invoice discount as in
								// getFacturasSeleccion; descuento and descuentofactot also add up
								// into the document's discount totals.
								float descProdPorProdUni = df.redondeo(curArt.getFloat(2) * curArt.getFloat(3) / 100);
								float descFacPorProdUni = df.redondeo((curArt.getFloat(2) - descProdPorProdUni) * PorcDescTot / 100);
								float descuento = curArt.getFloat(1) * descProdPorProdUni;
								totalDescProd += descuento;
								float descuentofactot = df.redondeo(curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni) * (PorcDescTot / 100));
								totalDescPorFac += descuentofactot;

								float porcIva = curArt.getFloat(0);

								// si el porcentaje es mayor cero calculo el iva
								if (porcIva > 0) {
									float totalIvaProd;
									if (TipoDeCalculo0) {
										totalIvaProd = curArt.getFloat(1) * df.redondeo((curArt.getFloat(2) - descProdPorProdUni - descFacPorProdUni) * porcIva / 100);
									} else {
										totalIvaProd = df.redondeo((curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni) - descuentofactot) * porcIva / 100);
									}
									totalIva += totalIvaProd;
								}

								//Codigo para la Equivalencia. se puede dar el caso que no cobre iva pero si el recargo de equivalencia
								float porcEqui = curArt.getFloat(6);
								if (curArt.getFloat(6) > 0) {
									float totalEquivalenciaProd;
									if (TipoDeCalculo0) {
										totalEquivalenciaProd = curArt.getFloat(1) * df.redondeo((curArt.getFloat(2) - descProdPorProdUni - descFacPorProdUni) * porcEqui / 100);
									} else {
										totalEquivalenciaProd = df.redondeo((curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni) - descuentofactot) * porcEqui / 100);
									}
									totalRecargoEquivalencia += totalEquivalenciaProd;
								}

								//Se asigna el precio de compra original
								float costo = 0;
								float totalantesdeimpuestos = 0;
								// Cost and pre-tax price are per unit here and multiplied by
								// Cantidad below; a batch article scales both by its units per
								// batch, e.g. cost 2 with 12 units gives 24 per batch before
								// df.redondeo.
								float cant = isLote(curArt.getInt(5));
								//Esta en la tabla lotes
								if (cant != -1) {
									costo += df.redondeo(curArt.getFloat(4) * cant);
									// Hay que añadir el subtotal total del lote
									totalantesdeimpuestos += df.redondeo(curArt.getFloat(2) * cant);
								} else {
									//si no está en lotes todo normal
									costo += curArt.getFloat(4);
									totalantesdeimpuestos += curArt.getFloat(2);
								}
								costoTotal += df.redondeo(curArt.getFloat(1) * costo);
								TotalAntesDeImpuestos += df.redondeo(curArt.getFloat(1) * totalantesdeimpuestos);

								float cantidad = curArt.getFloat(1);
								float precio = curArt.getFloat(2);
								// TipoCalculo 0 passes the per-unit invoice discount and any other
								// value the whole-line one, matching the two formulas inside; the
								// two zeros make the method compute IVA and surcharge itself.
								CalcularImpuestosYBasesImponibles(cantidad, precio, descProdPorProdUni, TipoDeCalculo0 ? descFacPorProdUni : descuentofactot, porcIva, porcEqui, df, 0, 0, TipoCalculoOriginal);
							}

						} while (curArt.moveToNext());
					}
					curArt.close();

					// Slot rates and amounts are copied out after the last line, because the next
					// document's reset clears them.
					factura.setPorciva1(porc_IVA_TOT1);
					factura.setPorciva2(porc_IVA_TOT2);
					factura.setPorciva3(porc_IVA_TOT3);
					factura.setPorcRecargo1(porc_EQUI_TOT1);
					factura.setPorcRecargo2(porc_EQUI_TOT2);
					factura.setPorcRecargo3(porc_EQUI_TOT3);
					factura.setIvaTot1(IVA_TOT1);
					factura.setIvaTot2(IVA_TOT2);
					factura.setIvaTot3(IVA_TOT3);
					factura.setRecargoTot1(Recargo_TOT1);
					factura.setRecargoTot2(Recargo_TOT2);
					factura.setRecargoTot3(Recargo_TOT3);
					factura.setBaseImp1(BI_TOT1);
					factura.setBaseImp2(BI_TOT2);
					factura.setBaseImp3(BI_TOT3);
					factura.setBaseImp0(BI_TOT0_SINIVA);
					factura.setPorcDescTot(PorcDescTot);
					factura.setTipoCalculo(TipoCalculoOriginal);

					//En facturas normales, Si el total del desct es mayor q el total del valor bruto
					// el total del Iva y el Recargo no hay que restarlo pq sino se descuadra la factura
					//por lo que no es posible que se descuente más que el total bruto sino es en las facturas
					//rectificativas
					int idFacturaRectificada = cur.getInt(13);
					// This clamp only changes the figures stored through setIva and
					// setEquivalencia; total below is summed from the slot fields directly.
					if (idFacturaRectificada == 0) {
						if (totalIva < 0) totalIva = 0;
						if (totalRecargoEquivalencia < 0)
							totalRecargoEquivalencia = 0;
					}
					// Total = four bases + three IVA + three surcharges − Retencion. Example: a
					// base of 25.65 at 21% with IVA 5.39, no surcharge and no retention gives
					// 31.04. The stored Total column becomes the subtotal instead.
					float total = BI_TOT0_SINIVA + BI_TOT1 + BI_TOT2 + BI_TOT3 + IVA_TOT1 + IVA_TOT2 + IVA_TOT3 + Recargo_TOT1 + Recargo_TOT2 + Recargo_TOT3 - df.redondeo(cur.getFloat(4));
					float subtotal = cur.getFloat(3);
					factura.setSubtotal(subtotal);
					if (idFacturaRectificada == 0) {
						//Este parche se hace para que no salgan totales negativos con facturas normales
						if (total < 0 || Float.isNaN(total)) total = 0;
					} else {
						if (Float.isNaN(total)) total = 0;
					}
					factura.setTotal(total);
					factura.setIva(totalIva);
					factura.setRetencion(df.redondeo(cur.getFloat(4)));
					factura.setEquivalencia(totalRecargoEquivalencia);
					factura.setDescuento(totalDescProd);
					//este campo es el descuento total aplicado a todos los productos
					factura.setDescuentoFac(totalDescPorFac);
					factura.setDescripcion(cur.getString(11));
					factura.setCosto(costoTotal);
					factura.setTotalAntesImpuestos(TotalAntesDeImpuestos);


					String nombreClienteCompleto="";
					String nif="";
					String mailcli = "";
					String cliNombCol;
					// Types 3 and 4 read the name-display preference from PreferenciasOrdenCompra,
					// types 1 and 2 from PreferenciasFactura; the result picks NombreComercial or
					// Nombre.
					if (ConfiguracionFactura.VerNombreComercial(mCtx,factura.getTipo()<3 ? "PreferenciasFactura" : "PreferenciasOrdenCompra"))
						cliNombCol="NombreComercial";
					else
						cliNombCol="Nombre";

					Cursor c= mDb.rawQuery("SELECT "+cliNombCol+",ValorNifCif,MailCli FROM Clientes WHERE IdCliente="+cur.getInt(14),null);
					if (c.moveToFirst()){
						nombreClienteCompleto=c.getString(0);
						nif=c.getString(1);
						mailcli = c.getString(2);
					}
					c.close();
					factura.setNombrecli(nombreClienteCompleto);
					factura.setNifCli(nif);
					factura.setMailCli(mailcli);
					factura.setComision(cur.getFloat(cur.getColumnIndex("porcentajecomision")));
					// The seller is the Clientes row whose id is stored in Vendedor; with Vendedor
					// 0 no row matches and the name is "".
					String nombreVendedor = ejecutaQueryRecuperaCampo(dameSqlNombreComercialCliente(String.valueOf(cur.getInt(cur.getColumnIndex("Vendedor")))),"NombreComercial");
					factura.setNombreVend(nombreVendedor);
					factura.setEnviada(cur.getInt(COL_ENVIADA)==1);
					factura.setRegimenEspecial1(cur.getInt(COL_REGIMEN_ESPECIAL));

					// The amount filter runs on the recomputed total; importeDesde -1 turns it
					// off, and when it is on importeHasta serves as the upper bound.
					if (importeDesde != -1 && (factura.getTotal() < importeDesde || factura.getTotal() > importeHasta)) valido = false;
					if (valido) {
						// Sums the paid partial payments (pagada 1) of the document; with none the
						// SUM is NULL, which getFloat reads as 0.
						Cursor curPagos = getmDb().rawQuery("SELECT SUM(monto) FROM PagosParciales WHERE idFactura=" + cur.getInt(0) + " AND pagada = 1", null);
						if (curPagos.moveToFirst()) {
							factura.setTotalImpPartePagada(curPagos.getFloat(0));
						} else {
							if (!factura.isPagada()) total = 0;
							factura.setTotalImpPartePagada(total);
						}
						curPagos.close();
						facts.add(factura);
					}
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return facts;
	}

    /**
     * Mirrors getFacturas with the same filters and query paths, but computes through the _ALB
     * accumulators and CalcularImpuestosYBasesImponiblesALB and treats every line as an article
     * line, so getFacturas can call it through getFacturaAlbaran while computing an invoice.
     */
    public ArrayList<Factura> getFacturasAlbaran(int numCli, String anio, DecimalFormatter df, int idUser, int tipo,String descripcion,Date fechaDesde,Date fechaHasta, float importeDesde,float importeHasta, int historico,int anioFiltro,int trimestre,int idfacturarectificada,String nombrecli, int numVend, int idFactura, int filtroPago,int filtroEnvio)
    {
        Cursor cur;
        ArrayList<Factura> facts = new ArrayList<Factura>();
        boolean valido;

        String filtro1="", filtro2 = "", filtroTot="";

        // numCli works as in getFacturas: above 0 by contact, 0 or below -1 with numVend above 0
        // by seller, otherwise 0 by idUser and below -1 by idUser with any seller, and -1 by the
        // configured user.
        if(numCli != -1) {
            if(numCli > 0) {
                filtro1 = "Cliente=" + numCli;
                filtroTot +=filtro1;
            }else if(numVend>0) {
                if(numCli>0)filtroTot+=filtro1 + " AND ";
                filtro2 = "Vendedor=" + numVend;
                filtroTot += filtro2;
            }else if(numCli == 0){
                filtroTot += "Idusuario=" + idUser;
            }else{
                filtroTot += "Idusuario=" + idUser + " and Vendedor > 0";
            }
        }else{
            filtroTot +="Idusuario="+ConfiguracionUsuario.getIdUsuario(mCtx);
        }

        //3: todas, 1: enviadas, otro valor: no enviadas
        if(filtroEnvio != 3)
        {
            if(filtroTot.length()>0)filtroTot += " AND ";
            if(filtroEnvio==1) filtroTot += "Enviado=1";
            else filtroTot += "Enviado=0";
        }

        filtroTot = " WHERE "+filtroTot;

        String columnas = "id, Tipo, Fecha, Total, Retencion, Equivalencia, Descuento, Pagada, FechaVencimiento, Numero, NumeroPre, Descripcion, PorcDescTot, IdFacRectificada, cliente, TipoCalculo,OcultarPrecios,Vendedor,porcentajecomision,Enviado,RegimenEspecial1";

        //la descripcion se pasa como parametro de la consulta
        String[] argsDescripcion = new String[] { "%" + descripcion + "%" };

        if (idFactura > 0)
            cur = mDb.rawQuery("SELECT " + columnas +" FROM Facturas WHERE id=" + idFactura, null);
        else
        {
            if (anio == null || anio.length() == 0)
                cur = mDb.rawQuery("SELECT " + columnas +" FROM Facturas " + filtroTot + " " + ((tipo > 0) ? "AND Tipo=" + tipo : "")
                        + "   AND Descripcion like ? AND Historico = 0 " + "ORDER BY Numero+NumeroPre desc, Fecha desc", argsDescripcion);
            else
            {
                String historicoFiltro = "";
                if (historico > -1)
                    historicoFiltro = " AND Historico=" + historico;

                String query =  "SELECT " +columnas+" FROM Facturas "
                        + filtroTot + " and "
                        + getWhereAnio(anio) + " "
                        + ((tipo > 0) ? "AND Tipo=" + tipo : "") + historicoFiltro
                        + "  AND Descripcion like ? ORDER BY Numero+NumeroPre desc, Fecha desc";
                cur = mDb.rawQuery(query, argsDescripcion);
            }
        }

        if (cur.moveToFirst()) {
            int COL_ENVIADA = cur.getColumnIndex("Enviado"),
                    COL_REGIMEN_ESPECIAL = cur.getColumnIndex("RegimenEspecial1");

            do {
                int TipoCalculoOriginal=cur.getInt(15);

                boolean TipoDeCalculo0;

                if(TipoCalculoOriginal==0)
                    TipoDeCalculo0=true;
                else
                    TipoDeCalculo0=false;

                //obtenemos los datos de la factura
                Factura f = new Factura(cur.getInt(0));
                f.setFechaEmision(cur.getString(2));
                f.setFechaVencim(cur.getString(8));

                valido = true;

                if (valido && fechaDesde != null) {
                    if (fechaHasta != null) {
                        f.getFechaEmision().setSeconds(1);
                        if (fechaDesde.after(f.getFechaEmision()) || fechaHasta.before(f.getFechaEmision())) {
                            valido = false;
                        }
                    } else {
                        if (f.getFechaEmision().getYear() != fechaDesde.getYear()
                                || f.getFechaEmision().getMonth() != fechaDesde.getMonth()
                                || f.getFechaEmision().getDate() != fechaDesde.getDate()) {
                            valido = false;
                        }
                    }
                }

                if (valido && trimestre != -1) {
                    int mes = trimestre * 3;
                    int mesFac = f.getFechaEmision().getMonth();

                    if (mesFac != mes && mesFac != mes+1 && mesFac != mes+2)
                        valido = false;
                }

                if (valido && anioFiltro != -1) {
                    if (f.getFechaEmision().getYear()+1900 != anioFiltro)
                        valido = false;
                }

                f.setPagada(cur.getInt(7) == 1);

                if (filtroPago != 3) {
                    if (filtroPago == 1 && f.isPagada() == false)
                        valido = false;
                    else if (filtroPago == 2 && f.isPagada() == true)
                        valido = false;
                }

                if (valido) {

                    f.setOcultarPrecios(cur.getInt(cur.getColumnIndex("OcultarPrecios")) == 1);

                    f.setIdFacRectificada(cur.getInt(13));

                    f.setNumPre(cur.getInt(10));
                    f.setNumFac(cur.getInt(9));
                    float iva = 0;
                    float equivalencia = 0;
                    float descuento = 0;
                    float descuentofactot = 0;
                    f.setTipo(cur.getInt(1));

                    float costo = 0;
                    float totalantesdeimpuestos = 0;
                    float costo1 = 0;
                    float totalantesdeimpuestos1 = 0;

                    // Only the _ALB fields are reset, so an invoice being computed by the caller
                    // keeps its own slot totals and flags.
                    InicializarImportesImpuestosAlbaran();//inicializamos todos
                    float PorcDescTot = df.redondeo(cur.getFloat(12));

                    //CALCULAR ART
                    Cursor cur1 = mDb.rawQuery("SELECT Iva, Cantidad, PrecioUnitario, Descuento, PrecioCompra, CodigoArticulo, Equivalencia,idaux" +
                            " FROM ArticulosPorFactura WHERE NumeroFactura=" +
                            cur.getInt(0), null);
                    if (cur1.moveToFirst()) {
                        do {
                            //primero descontamos el descuento que viene del articulo
                            float desc = df.redondeo((cur1.getFloat(2) * cur1.getFloat(3)) / 100);
                            //despues le descontamos el descuento total de la factura
                            float desc1 = df.redondeo(((cur1.getFloat(2) - desc) * PorcDescTot) / 100);
                            float desc2 = cur1.getFloat(1) * desc;
                            descuento = descuento + desc2;
                            float desc4 = df.redondeo(cur1.getFloat(1) * ((cur1.getFloat(2) - desc)) * (PorcDescTot / 100));
                            descuentofactot += desc4;
                            float iva1 = cur1.getFloat(0);

                            if (iva1 > 0) {
                                float desc3;
                                if (TipoDeCalculo0 == true)//Si es tipo calculo igual cero
                                    desc3 = cur1.getFloat(1) * df.redondeo((cur1.getFloat(2) - desc - desc1) * iva1 / 100);
                                else//si no lo es...
                                    desc3 = df.redondeo(((cur1.getFloat(1) * (cur1.getFloat(2) - desc)) - desc4) * iva1 / 100);
                                iva = iva + desc3;
                            }
                            float equi = cur1.getFloat(6);
                            if (cur1.getFloat(6) > 0) {
                                float desc3;
                                if (TipoDeCalculo0)//Si es tipo calculo igual cero
                                    desc3 = cur1.getFloat(1) * df.redondeo((cur1.getFloat(2) - desc - desc1) * equi / 100);
                                else
                                    desc3 = df.redondeo(((cur1.getFloat(1) * (cur1.getFloat(2) - desc)) - desc4) * equi / 100);
                                equivalencia = equivalencia + desc3;
                            }
                            costo1 = 0;
                            totalantesdeimpuestos1 = 0;
                            float cant= isLote(cur1.getInt(5));

                            if(cant!=-1)
                            {
                                costo1 += df.redondeo(cur1.getFloat(4)*cant);
                                totalantesdeimpuestos1 += df.redondeo(cur1.getFloat(2)*cant);
                            }
                            else
                            {
                                costo1 += cur1.getFloat(4);
                                totalantesdeimpuestos1 += cur1.getFloat(2);
                            }

                            costo += df.redondeo(cur1.getFloat(1)*costo1);
                            totalantesdeimpuestos += df.redondeo(cur1.getFloat(1)*totalantesdeimpuestos1);

                            float CantidadArticulo=cur1.getFloat(1);
                            float PrecioArticulo=cur1.getFloat(2);

                            // desc is the per-unit line discount, desc1 the per-unit invoice
                            // discount and desc4 the whole-line invoice discount; TipoCalculo
                            // picks which of desc1 and desc4 is passed, as in getFacturas.
                            CalcularImpuestosYBasesImponiblesALB(CantidadArticulo,PrecioArticulo, desc,TipoDeCalculo0?desc1:desc4,iva1,equi,df,0, 0, TipoCalculoOriginal);

                        } while (cur1.moveToNext());
                    }
                    cur1.close();

                    f.setPorciva1(porc_IVA_TOT1_ALB);
                    f.setPorciva2(porc_IVA_TOT2_ALB);
                    f.setPorciva3(porc_IVA_TOT3_ALB);
                    f.setPorcRecargo1(porc_EQUI_TOT1_ALB);
                    f.setPorcRecargo2(porc_EQUI_TOT2_ALB);
                    f.setPorcRecargo3(porc_EQUI_TOT3_ALB);
                    f.setIvaTot1(IVA_TOT1_ALB);
                    f.setIvaTot2(IVA_TOT2_ALB);
                    f.setIvaTot3(IVA_TOT3_ALB);
                    f.setRecargoTot1(Recargo_TOT1_ALB);
                    f.setRecargoTot2(Recargo_TOT2_ALB);
                    f.setRecargoTot3(Recargo_TOT3_ALB);

                    f.setBaseImp1(BI_TOT1_ALB);
                    f.setBaseImp2(BI_TOT2_ALB);
                    f.setBaseImp3(BI_TOT3_ALB);
                    f.setBaseImp0(BI_TOT0_SINIVA_ALB);

                    f.setPorcDescTot(PorcDescTot);
                    f.setTipoCalculo(TipoCalculoOriginal);

                    int idFacturaRectificada = cur.getInt(13);

                    // The clamp affects only the iva and equivalencia figures set below; total is
                    // summed from the _ALB slot fields.
                    if (idFacturaRectificada == 0) {
                        if (iva < 0) iva = 0;
                        if (equivalencia < 0) equivalencia = 0;
                    }

                    float total = BI_TOT0_SINIVA_ALB + BI_TOT1_ALB +BI_TOT2_ALB + BI_TOT3_ALB + IVA_TOT1_ALB + IVA_TOT2_ALB + IVA_TOT3_ALB
                            + Recargo_TOT1_ALB + Recargo_TOT2_ALB + Recargo_TOT3_ALB - df.redondeo(cur.getFloat(4));

                    float subtotal=cur.getFloat(3);
                    f.setSubtotal(subtotal);

                    if (idFacturaRectificada == 0) {
                        if (total < 0 || Float.isNaN(total)) {
                            total = 0;
                        }
                    } else {
                        if (Float.isNaN(total)) {
                            total = 0;
                        }
                    }

                    f.setTotal(total);
                    f.setIva(iva);
                    f.setRetencion(df.redondeo(cur.getFloat(4)));
                    f.setEquivalencia(equivalencia);
                    f.setDescuento(descuento);
                    f.setDescuentoFac(descuentofactot);
                    f.setDescripcion(cur.getString(11));
                    f.setCosto(costo);
                    f.setTotalAntesImpuestos(totalantesdeimpuestos);

                    String nombrecliente = "", nif = "", mailcli = "";
                    String cliNombCol = null;

                    if (ConfiguracionFactura.VerNombreComercial(mCtx, f.getTipo() < 3 ? "PreferenciasFactura" : "PreferenciasOrdenCompra"))
                        cliNombCol = "NombreComercial";
                    else
                        cliNombCol = "Nombre";

                    Cursor c = mDb.rawQuery("SELECT " + cliNombCol + ",ValorNifCif,MailCli FROM Clientes WHERE IdCliente=" + cur.getInt(14), null);

                    if (c.moveToFirst()) {
                        nombrecliente = c.getString(0);
                        nif = c.getString(1);
                        mailcli = c.getString(2);
                    }

                    c.close();

                    f.setNombrecli(nombrecliente);
                    f.setNifCli(nif);
                    f.setMailCli(mailcli);

                    f.setComision(cur.getFloat(cur.getColumnIndex("porcentajecomision")));

                    String nombreVendedor=ejecutaQueryRecuperaCampo(dameSqlNombreComercialCliente(String.valueOf(cur.getInt(cur.getColumnIndex("Vendedor")))),"NombreComercial");

                    f.setNombreVend(nombreVendedor);

                    f.setEnviada(cur.getInt(COL_ENVIADA) == 1);
                    f.setRegimenEspecial1(cur.getInt(COL_REGIMEN_ESPECIAL));

                    if (importeDesde != -1) {
                        if (f.getTotal() < importeDesde || f.getTotal() > importeHasta)
                            valido = false;
                    }

                    if (valido) {
                        Cursor curPagos = getmDb().rawQuery("SELECT SUM(monto) FROM PagosParciales WHERE idFactura=" + cur.getInt(0) + " AND pagada = 1", null);

                        if (curPagos.moveToFirst()) {
                            f.setTotalImpPartePagada(curPagos.getFloat(0));
                        } else {
                            if (f.isPagada()) {
                                f.setTotalImpPartePagada(total);
                            } else {
                                f.setTotalImpPartePagada(0);
                            }
                        }

                        curPagos.close();

                        facts.add(f);
                    }
                }
            } while (cur.moveToNext());
        }

        cur.close();

        return facts;
    }

	//Realiza los calculos de Imponibles,IVAs,Recargos de equivalencia
	private void CalcularImpuestosYBasesImponibles(float TmpCantidad,
			float TmpPrecio, float Tmpdescuento,
			float TmpDescuentoGeneralPorProducto, float porcIva,
			float porcEquiv, DecimalFormatter df, float importeIvaAlbaran,
			float importeRecargoAlbaran, int TipoCalculoOriginal) {

		// The three IVA rates and three surcharge rates configured under PreferenciasFactura are
		// read again on every call, an unset one reading as 0; the String round trip through
		// parseFloat returns the same float.
		SharedPreferences preferenciasFactura;
		preferenciasFactura = mCtx.getSharedPreferences(
				"PreferenciasFactura", Context.MODE_PRIVATE);
		float porcentajeiva1, porcentajeiva2, porcentajeiva3, porcentajeEqui1, porcentajeEqui2, porcentajeEqui3;
        // Comprobacion de si se trata de un descuento porcentual o no, para conocer el tipo de calculo para la base imponible
		// 1 porcentual 0 descuento linea
		boolean TipoDeCalculo0;
		if (TipoCalculoOriginal == 0)
			TipoDeCalculo0 = true;
		else
			TipoDeCalculo0 = false;

		porcentajeiva1 = Float.parseFloat(String.valueOf(preferenciasFactura
				.getFloat("iva", 0)));
		porcentajeiva2 = Float.parseFloat(String.valueOf(preferenciasFactura
				.getFloat("iva2", 0)));
		porcentajeiva3 = Float.parseFloat(String.valueOf(preferenciasFactura
				.getFloat("iva3", 0)));

		porcentajeEqui1 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("equivalencia", 0)));
		porcentajeEqui2 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("equivalencia2", 0)));
		porcentajeEqui3 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("equivalencia3", 0)));

		//Si els IVA no son iguals a los que he almacenado
		if (porcIva != porcentajeiva1 && porcIva != porcentajeiva2
				&& porcIva != porcentajeiva3 && !iva1Cambiado) {
			// A configured rate goes to the first slot that holds it. A rate outside the three
			// takes slot 1 in this call while iva1Cambiado is false, else slot 2 while
			// iva2Cambiado is false, else slot 3 while iva3Cambiado is false, and the flag it sets
			// lasts for the rest of the document. Rates 0 and -1 skip the override and go to the
			// base without IVA, unless a configured rate is also 0, in which case the line joins
			// that slot with 0 IVA.
			iva1Cambiado = true;
			if (porcIva != -1 && porcIva != 0)
				porcentajeiva1 = porcIva;
		} else if (iva1Cambiado && porcIva != porcentajeiva1
				&& porcIva != porcentajeiva2 && porcIva != porcentajeiva3
				&& !iva2Cambiado) {
			iva2Cambiado = true;
			if (porcIva != -1 && porcIva != 0)
				porcentajeiva2 = porcIva;
		} else if (iva1Cambiado && iva2Cambiado && porcIva != porcentajeiva1
				&& porcIva != porcentajeiva2 && porcIva != porcentajeiva3
				&& !iva3Cambiado) {
			iva3Cambiado = true;
			if (porcIva != -1 && porcIva != 0)
				porcentajeiva3 = porcIva;
		}

		//Si els Equi no son iguals a los que he almacenado
		if (porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2
				&& porcEquiv != porcentajeEqui3 && !equi1Cambiado) {
			// Surcharge slots follow the same rules through the equi flags, independently of the
			// IVA slot the line took.
			equi1Cambiado = true;
			if (porcEquiv != -1 && porcEquiv != 0)
				porcentajeEqui1 = porcEquiv;
		} else if (equi1Cambiado && porcEquiv != porcentajeEqui1
				&& porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3
				&& !equi2Cambiado) {
			equi2Cambiado = true;
			if (porcEquiv != -1 && porcEquiv != 0)
				porcentajeEqui2 = porcEquiv;
		} else if (equi1Cambiado && equi2Cambiado
				&& porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2
				&& porcEquiv != porcentajeEqui3 && !equi3Cambiado) {
			equi3Cambiado = true;
			if (porcEquiv != -1 && porcEquiv != 0)
				porcentajeEqui3 = porcEquiv;
		}

		// CALCULO R. EQUI
		// Sistema por defecto (dto. lineas)
		if (TipoDeCalculo0) {
			// Surcharge with TipoCalculo 0, per unit then times quantity: redondeo((P − d − g) × r
			// / 100) × Q. Example: P 10, d 1, g 0.45, r 5.2 and Q 3 give 3 × redondeo(0.4446). An
			// importeRecargoAlbaran above 0 is added as is instead; getFacturas passes 0.
			if (porcentajeEqui1 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT1 += importeRecargoAlbaran;
				} else {
					Recargo_TOT1 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcEquiv
							/ 100)
							* TmpCantidad;
				}
				porc_EQUI_TOT1 = porcEquiv;
			} else if (porcentajeEqui2 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT2 += importeRecargoAlbaran;
				} else {
					Recargo_TOT2 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcEquiv
							/ 100)
							* TmpCantidad;

				}
				porc_EQUI_TOT2 = porcEquiv;
			} else if (porcentajeEqui3 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT3 += importeRecargoAlbaran;
				} else {
					Recargo_TOT3 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcEquiv
							/ 100)
							* TmpCantidad;
				}
				porc_EQUI_TOT3 = porcEquiv;
			}
		} else {
			// Porcentual
			if (porcentajeEqui1 == porcEquiv) {
				// Surcharge for other TipoCalculo values, once on the line: redondeo(((P − d) × Q
				// − G) × r / 100), G being the whole-line invoice discount; with P 10, d 1, Q 3, G
				// 1.35 and r 5.2 that is redondeo(1.3338).
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT1 += importeRecargoAlbaran;
				} else {
					Recargo_TOT1 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcEquiv / 100);
				}
				porc_EQUI_TOT1 = porcEquiv;
			} else if (porcentajeEqui2 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT2 += importeRecargoAlbaran;
				} else {
					Recargo_TOT2 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcEquiv / 100);
				}
				porc_EQUI_TOT2 = porcEquiv;
			} else if (porcentajeEqui3 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT3 += importeRecargoAlbaran;
				} else {
					Recargo_TOT3 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcEquiv / 100);
				}
				porc_EQUI_TOT3 = porcEquiv;
			}
		}
		//CALCULO IVA

		// Sistema por defecto (dto. lineas)
		if (TipoDeCalculo0) {
			// IVA with TipoCalculo 0: the matching slot's base gets redondeo(P − d − g) × Q and
			// its IVA redondeo((P − d − g) × r / 100) × Q. Example: P 10, d 1, g 0.45, Q 3 and r
			// 21 add 3 × redondeo(8.55) to the base and 3 × redondeo(1.7955) to the IVA.
			if (porcentajeiva1 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT1 += importeIvaAlbaran;
				} else {
					IVA_TOT1 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcIva
							/ 100)
							* TmpCantidad;
				}
				porc_IVA_TOT1 = porcIva;

				BI_TOT1 += df.redondeo(TmpPrecio - Tmpdescuento
						- TmpDescuentoGeneralPorProducto)
						* TmpCantidad;

			} else if (porcentajeiva2 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT2 += importeIvaAlbaran;
				} else {
					IVA_TOT2 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcIva
							/ 100)
							* TmpCantidad;
				}
				porc_IVA_TOT2 = porcIva;
				BI_TOT2 += df.redondeo(TmpPrecio - Tmpdescuento
						- TmpDescuentoGeneralPorProducto)
						* TmpCantidad;
			} else if (porcentajeiva3 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT3 += importeIvaAlbaran;
				} else {
					IVA_TOT3 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcIva
							/ 100)
							* TmpCantidad;
				}
				porc_IVA_TOT3 = porcIva;
				BI_TOT3 += df.redondeo(TmpPrecio - Tmpdescuento
						- TmpDescuentoGeneralPorProducto)
						* TmpCantidad;
			} else if (porcIva == 0 || porcIva == -1) {
				// In this method only rates 0 and -1 reach the base without IVA.
				BI_TOT0_SINIVA += df.redondeo(TmpPrecio - Tmpdescuento
						- TmpDescuentoGeneralPorProducto)
						* TmpCantidad;
			}
		} else {
			// Porcentual
			if (porcentajeiva1 == porcIva) {
				// IVA for other TipoCalculo values, on the whole line: base redondeo((P − d) × Q −
				// G) and IVA redondeo(((P − d) × Q − G) × r / 100); with P 10, d 1, Q 3, G 1.35
				// and r 21 these are redondeo(25.65) and redondeo(5.3865).
				if (importeIvaAlbaran > 0) {
					IVA_TOT1 += importeIvaAlbaran;
				} else {
					IVA_TOT1 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* (porcIva / 100));
				}
				porc_IVA_TOT1 = porcIva;
				BI_TOT1 += df.redondeo((TmpPrecio - Tmpdescuento) * TmpCantidad
						- TmpDescuentoGeneralPorProducto);
			} else if (porcentajeiva2 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT2 += importeIvaAlbaran;
				} else {
					IVA_TOT2 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcIva / 100);
				}
				porc_IVA_TOT2 = porcIva;
				BI_TOT2 += df.redondeo((TmpPrecio - Tmpdescuento) * TmpCantidad
						- TmpDescuentoGeneralPorProducto);
			} else if (porcentajeiva3 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT3 += importeIvaAlbaran;
				} else {
					IVA_TOT3 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcIva / 100);

				}
				porc_IVA_TOT3 = porcIva;
				BI_TOT3 += df.redondeo((TmpPrecio - Tmpdescuento) * TmpCantidad
						- TmpDescuentoGeneralPorProducto);
			} else if (porcIva == 0 || porcIva == -1) {
				BI_TOT0_SINIVA += df.redondeo((TmpPrecio - Tmpdescuento)
						* TmpCantidad - TmpDescuentoGeneralPorProducto);
			}
		}
		baseImp = BI_TOT1 + BI_TOT2 + BI_TOT3 + BI_TOT0_SINIVA;
	}

	
	/**
	 * Método CalcularImpuestosYBasesImponiblesALB con el que vamos a 
	 * calcular todos los impuestos y bases imponibles.
	 *
	 * @param TipoCalculoOriginal Queremos obtener los importes de IVA yrecargo en base a lo que haya en ese campo, y lo que queremos hacer es calcular la base imponible. Si: 0->Aunque hubiera descuento, al calcularnos las bases imponibles sobre una factura, queremos calcular cual sería la base imponible como si fuera mediante el tipo 0.
	 */
	private void CalcularImpuestosYBasesImponiblesALB(float cantidad,
			float precio, float DescuentoSobreProd,
			float DescuentoFacturaPorProd, float porcIva, float porcEquiv,
			DecimalFormatter df, float importeIva, float importeRecargo,
			int TipoCalculoOriginal) {

		// Same calculation as CalcularImpuestosYBasesImponibles, but it writes the _ALB
		// accumulators and flags, so the two can run interleaved; baseImp is not touched here.
		boolean TipoDeCalculo0;
		SharedPreferences preferenciasFactura = mCtx.getSharedPreferences(
				"PreferenciasFactura",
				Context.MODE_PRIVATE);
		if (TipoCalculoOriginal==0) {
			TipoDeCalculo0=true;
		}
		else TipoDeCalculo0=false;
		float porcentajeiva1 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("iva", 0)));
		float porcentajeiva2 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("iva2", 0)));
		float porcentajeiva3 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("iva3", 0)));

		float porcentajeEqui1 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("equivalencia", 0)));
		float porcentajeEqui2 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("equivalencia2", 0)));
		float porcentajeEqui3 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("equivalencia3", 0)));

		// Ivas Cambiados!
		if ((porcIva != porcentajeiva1) && (porcIva != porcentajeiva2)
				&& (porcIva != porcentajeiva3) && (!iva1Cambiado_ALB)) {
			// The nested branches give the same slot order as the invoice version: a rate outside
			// the configured three takes slot 1, then 2, then 3, each flag set once per albarán.
			iva1Cambiado_ALB = true;
			if (porcIva != -1
					&& porcIva != 0)
				porcentajeiva1 = porcIva;

		} else if (iva1Cambiado_ALB) {
			if ((porcIva != porcentajeiva1) && (porcIva != porcentajeiva2)
					&& (porcIva != porcentajeiva3) && (!iva2Cambiado_ALB)) {
				iva2Cambiado_ALB = true;
				if (porcIva != -1
						&& porcIva != 0)
					porcentajeiva2 = porcIva;

			} else {
				if (iva1Cambiado_ALB && iva2Cambiado_ALB) {

					if ((porcIva != porcentajeiva1)
							&& (porcIva != porcentajeiva2)
							&& (porcIva != porcentajeiva3)
							&& (!iva3Cambiado_ALB)) {
						iva3Cambiado_ALB = true;
						if (porcIva != -1
								&& porcIva != 0)
							porcentajeiva3 = porcIva;
					}

				}
			}
		}

		// Equivalencias cambiadas
		if ((porcEquiv != porcentajeEqui1) && (porcEquiv != porcentajeEqui2)
				&& (porcEquiv != porcentajeEqui3) && (!equi1Cambiado_ALB)) {
			equi1Cambiado_ALB = true;
			if (porcEquiv != -1
					&& porcEquiv != 0)
				porcentajeEqui1 = porcEquiv;

		} else if (equi1Cambiado_ALB) {
			if ((porcEquiv != porcentajeEqui1)
					&& (porcEquiv != porcentajeEqui2)
					&& (porcEquiv != porcentajeEqui3) && (!equi2Cambiado_ALB)) {
				equi2Cambiado_ALB = true;
				if (porcEquiv != -1
						&& porcEquiv != 0)
					porcentajeEqui2 = porcEquiv;

			} else {
				if (equi1Cambiado_ALB && equi2Cambiado_ALB) {

					if ((porcEquiv != porcentajeEqui1)
							&& (porcEquiv != porcentajeEqui2)
							&& (porcEquiv != porcentajeEqui3)
							&& (!equi3Cambiado_ALB)) {
						equi3Cambiado_ALB = true;
						if (porcEquiv != -1
								&& porcEquiv != 0)
							porcentajeEqui3 = porcEquiv;
					}

				}
			}
		}

		// Recargos TOTALES!
		// EQUIVALENCIA TOTALES
		if (TipoDeCalculo0) {
		// Per-unit formulas for TipoCalculo 0, as in the invoice version; an importeRecargo above
		// 0 replaces the computed value, and getFacturasAlbaran passes 0.
		if (porcentajeEqui1 == porcEquiv) {

			if (importeRecargo > 0)
				Recargo_TOT1_ALB += importeRecargo; // Si se han calculado en un
													// total ya le sumamos
													// directamente esos
													// importes a la variable
													// total.
			else
				Recargo_TOT1_ALB += df
						.redondeo((precio - DescuentoSobreProd - DescuentoFacturaPorProd)
								* porcEquiv / 100)
						* cantidad;

			porc_EQUI_TOT1_ALB = porcEquiv;

		} else if (porcentajeEqui2 == porcEquiv) {

			if (importeRecargo > 0)
				Recargo_TOT2_ALB += importeRecargo; // Si se han calculado en un
													// total ya le sumamos
													// directamente esos
													// importes a la variable
													// total.
			else
				Recargo_TOT2_ALB += df
						.redondeo((precio - DescuentoSobreProd - DescuentoFacturaPorProd)
								* porcEquiv / 100)
						* cantidad;

			porc_EQUI_TOT2_ALB = porcEquiv;

		} else if (porcentajeEqui3 == porcEquiv) {

			if (importeRecargo > 0)
				Recargo_TOT3_ALB += importeRecargo; // Si se han calculado en un
													// total ya le sumamos
													// directamente esos
													// importes a la variable
													// total.
			else
				Recargo_TOT3_ALB += df
						.redondeo((precio - DescuentoSobreProd - DescuentoFacturaPorProd)
								* porcEquiv / 100)
						* cantidad;

			porc_EQUI_TOT3_ALB = porcEquiv;

		}
		}
		else {
			if (porcentajeEqui1 == porcEquiv) {

				if (importeRecargo > 0)
					Recargo_TOT1_ALB += importeRecargo; // Si se han calculado en un
														// total ya le sumamos
														// directamente esos
														// importes a la variable
														// total.
				else
					Recargo_TOT1_ALB += df
							.redondeo(((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd)
									* porcEquiv / 100);

				porc_EQUI_TOT1_ALB = porcEquiv;

			} else if (porcentajeEqui2 == porcEquiv) {

				if (importeRecargo > 0)
					Recargo_TOT2_ALB += importeRecargo; // Si se han calculado en un
														// total ya le sumamos
														// directamente esos
														// importes a la variable
														// total.
				else
					Recargo_TOT2_ALB += df
							.redondeo(((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd)
									* porcEquiv / 100);

				porc_EQUI_TOT2_ALB = porcEquiv;

			} else if (porcentajeEqui3 == porcEquiv) {

				if (importeRecargo > 0)
					Recargo_TOT3_ALB += importeRecargo; // Si se han calculado en un
														// total ya le sumamos
														// directamente esos
														// importes a la variable
														// total.
				else
					Recargo_TOT3_ALB += df
							.redondeo(((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd)
									* porcEquiv / 100);

				porc_EQUI_TOT3_ALB = porcEquiv;

			}
			
		}

		// Ivas TOTALES!
		if (TipoDeCalculo0) {
			// IVA and base per slot with the same two formulas; unmatched rates of 0 or -1 go to
			// BI_TOT0_SINIVA_ALB.
			if (porcentajeiva1 == porcIva) {

				if (importeIva > 0)
					IVA_TOT1_ALB += importeIva; // Si se han calculado en un total
												// ya le sumamos directamente esos
												// importes a la variable total.
				else
					IVA_TOT1_ALB += df
							.redondeo((precio - DescuentoSobreProd - DescuentoFacturaPorProd)
									* porcIva / 100)
							* cantidad;

				porc_IVA_TOT1_ALB = porcIva;

				BI_TOT1_ALB += df
						.redondeo(precio - DescuentoSobreProd - DescuentoFacturaPorProd)
						* cantidad;
			} else if (porcentajeiva2 == porcIva) {

				if (importeIva > 0)
					IVA_TOT2_ALB += importeIva; // Si se han calculado en un total
												// ya le sumamos directamente esos
												// importes a la variable total.
				else
					IVA_TOT2_ALB += df
							.redondeo((precio - DescuentoSobreProd - DescuentoFacturaPorProd)
									* porcIva / 100)
							* cantidad;

				porc_IVA_TOT2_ALB = porcIva;
				BI_TOT2_ALB += df
						.redondeo(precio - DescuentoSobreProd - DescuentoFacturaPorProd)
						* cantidad;

			} else if (porcentajeiva3 == porcIva) {

				if (importeIva > 0)
					IVA_TOT3_ALB += importeIva; // Si se han calculado en un total
												// ya le sumamos directamente esos
												// importes a la variable total.
				else
					IVA_TOT3_ALB += df
							.redondeo((precio - DescuentoSobreProd - DescuentoFacturaPorProd)
									* porcIva / 100)
							* cantidad;

				porc_IVA_TOT3_ALB = porcIva;

				BI_TOT3_ALB += df
						.redondeo(precio - DescuentoSobreProd - DescuentoFacturaPorProd)
						* cantidad;

			} else if ((porcIva == 0)
					|| (porcIva == -1))
				BI_TOT0_SINIVA_ALB += df
						.redondeo(precio - DescuentoSobreProd - DescuentoFacturaPorProd)
						* cantidad;
		}
		else {
			if (porcentajeiva1 == porcIva) {

				if (importeIva > 0)
					IVA_TOT1_ALB += importeIva; // Si se han calculado en un total
												// ya le sumamos directamente esos
												// importes a la variable total.
				else
					IVA_TOT1_ALB += df
							.redondeo(((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd)
									* (porcIva / 100));

				porc_IVA_TOT1_ALB = porcIva;

				BI_TOT1_ALB += df
						.redondeo((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd);
			} else if (porcentajeiva2 == porcIva) {

				if (importeIva > 0)
					IVA_TOT2_ALB += importeIva; // Si se han calculado en un total
												// ya le sumamos directamente esos
												// importes a la variable total.
				else
					IVA_TOT2_ALB += df
							.redondeo(((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd)
									* porcIva / 100);

				porc_IVA_TOT2_ALB = porcIva;
				BI_TOT2_ALB += df
						.redondeo((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd);

			} else if (porcentajeiva3 == porcIva) {

				if (importeIva > 0)
					IVA_TOT3_ALB += importeIva; // Si se han calculado en un total
												// ya le sumamos directamente esos
												// importes a la variable total.
				else
					IVA_TOT3_ALB += df
							.redondeo(((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd)
									* porcIva / 100);

				porc_IVA_TOT3_ALB = porcIva;

				BI_TOT3_ALB += df
						.redondeo((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd);

			} else if ((porcIva == 0)
					|| (porcIva == -1))
				BI_TOT0_SINIVA_ALB += df
						.redondeo((precio - DescuentoSobreProd) * cantidad - DescuentoFacturaPorProd);
		}

	}

	
	/**
	 * Clears every invoice accumulator, rate and flag and baseImp; getFacturas calls it at the
	 * start of each document, before its lines are added.
	 */
	private void InicializarImportesImpuestos() {
		IVA_TOT1 = IVA_TOT2 = IVA_TOT3 = 0;
		Recargo_TOT1 = Recargo_TOT2 = Recargo_TOT3 = 0;
		BI_TOT1 = BI_TOT2 = BI_TOT3 = BI_TOT0_SINIVA = 0;
		porc_IVA_TOT1 = porc_IVA_TOT2 = porc_IVA_TOT3 = 0;
		porc_EQUI_TOT1 = porc_EQUI_TOT2 = porc_EQUI_TOT3 = 0;
		iva1Cambiado = iva2Cambiado = iva3Cambiado = false;
		equi1Cambiado = equi2Cambiado = equi3Cambiado = false;

		baseImp = 0;
	}

	/**
	 * Albarán counterpart, called by getFacturasAlbaran once per document; it leaves baseImp
	 * untouched.
	 */
	private void InicializarImportesImpuestosAlbaran() {
		IVA_TOT1_ALB = IVA_TOT2_ALB = IVA_TOT3_ALB = 0;
		Recargo_TOT1_ALB = Recargo_TOT2_ALB = Recargo_TOT3_ALB = 0;
		BI_TOT1_ALB = BI_TOT2_ALB = BI_TOT3_ALB = BI_TOT0_SINIVA_ALB = 0;
		porc_IVA_TOT1_ALB = porc_IVA_TOT2_ALB = porc_IVA_TOT3_ALB = 0;
		porc_EQUI_TOT1_ALB = porc_EQUI_TOT2_ALB = porc_EQUI_TOT3_ALB = 0;
		iva1Cambiado_ALB = iva2Cambiado_ALB = iva3Cambiado_ALB = false;
		equi1Cambiado_ALB = equi2Cambiado_ALB = equi3Cambiado_ALB = false;

	}


	/**
	 * Largest IdCliente among the user's contacts, 0 when there are none. AUTOINCREMENT keys only
	 * grow, so right after an insert for this user it returns that new row's id.
	 */
	public int getIdClienteNuevo(int usuario) {
		int id = 0;
		Cursor cur = mDb.rawQuery("SELECT MAX(IdCliente) FROM "
				+ "Clientes" + " WHERE idusuario="
				+ usuario, null);
		if (cur.moveToFirst()) {
			id = cur.getInt(0);
		}
		cur.close();
		return id;
	}

	
	/**
	 * Categories of the user plus those shared under Idusuario 0, as id and description Items
	 * sorted by description.
	 */
	public ArrayList<Item> getCategorias(int idUsuario) {
		ArrayList<Item> categs = new ArrayList<Item>();

		Cursor c = mDb.rawQuery("SELECT IdCategoria,Descripcion FROM "
				+ "CategoriasArticulo" + " WHERE "
				+ "Idusuario" + "=" + idUsuario
				+ " OR Idusuario=0 ORDER BY Descripcion", null);

		if (c.moveToFirst()) {
			do {
				categs.add(new Item(c.getInt(0), c.getString(1)));
			} while (c.moveToNext());

		}
		c.close();
		return categs;
	}

	/**
	 * Nos permite añadir a la tabla SubidasPendientes el nombre del archivo a
	 * subir.
	 * 
	 * @param file
	 * @return true-> si se ha podido añadir al listado, o false si ha habido
	 *         algún error
	 */
	public boolean addPendUpload(String file) {
		try {
			// A path already queued violates the UNIQUE ruta column; the SQLException is caught
			// and reported as false.
			String sql = "INSERT INTO SubidasPendientes (ruta) VALUES (?)";

			mDb.execSQL(sql, new Object[] { file });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	public void deletePendUpload(String file) {
		String sql = "DELETE FROM SubidasPendientes WHERE ruta=?";
		mDb.execSQL(sql, new Object[] { file });

	}

	/**
	 * Nos permite añadir a la tabla SubidasPendientes 
	 * una lista de nuevos archivos. 
	 * 
	 * @param archs
	 */
	public void addPendUploads(ArrayList <String> archs) {
			// Results of addPendUpload are not collected, so duplicates in archs are skipped
			// without notice.
			for (String file:archs){
				addPendUpload(file);
			}
		

	}

	
	/**
	 * Devuelve los nombres de los archivos a subir.  
	 * 
	 * @return ArrayList con la lista de nombres de los archivos
	 *         
	 */
	public ArrayList <String> getPendUploads() {


		// Column 0 is ruta, the table's only column; an empty list means nothing is pending.
		Cursor c = mDb.rawQuery("SELECT * FROM "
				+ "SubidasPendientes",
				null);
		ArrayList <String> files= new ArrayList <String>();
		if (c.moveToFirst()) {

			do {
				files.add(c.getString(0));
			} while (c.moveToNext());

		}
		c.close();
		return files;

	}

	
	/**
	 * Método que nos indica si un artículo es un artículo con gestión por lotes y
	 * si es así nos devuelve el número de unidades que tiene cada lote
	 *
	 * @param idArt
	 *            Id del artículo que estamos comprobando si es de lotes
	 * @return -1 Si el artículo no es de lotes. Elnúmero de unidades por lote si
	 *         lo que hemos dicho que es
	 */
	public float isLote(int idArt) {
		// Returns -1 for an unknown or non-batch article. For Lote 1 the units per batch come from
		// Cantidad read with getInt, so a stored 2.5 comes back as 2.
		float ret = -1;

		Cursor c = mDb.rawQuery(
				"SELECT Lote, Cantidad FROM " + "Articulos"
						+ " WHERE " + "Id" + "=" + idArt, null);

		if (c.moveToFirst()) {
			if (c.getInt(0) == 1) {
				ret = c.getInt(1);
			}
		}
		c.close();

		return ret;

	}

	/**
	 * "" when the contact does not exist.
	 */
	public String getDirLibreCli(int cliCod) {
		String ret = "";
		Cursor c = mDb.rawQuery("SELECT DireccionLibre FROM "
				+ "Clientes" + " WHERE IdCliente=" + cliCod,
				null);

		if (c.moveToFirst())
			ret = c.getString(0);
		c.close();

		return ret;

	}

	
	/**
	 * Nos devuelve el texto que debe ir como cabecera en el documento PDF en base a lo configurado por el usuario en sus preferencias
	 */
	public static String getTextoCabeceraPdf(Context ctx) {
		// cabeceraPdf 0 gives the invoice text, 1 the albarán text, 2 the remisión text; any other
		// value keeps the invoice text set before the switch. The version-9 upgrade step stores
		// the result as cabeceraFactura.
		int tipo=ctx.getSharedPreferences(
				"PreferenciasFactura",
				Context.MODE_PRIVATE).getInt("cabeceraPdf", 0);
		String resp=ctx.getString(R.string.txfacturamayus);
		switch (tipo) {
		case 0: // Factura
			resp=ctx.getString(R.string.txfacturamayus);
			break;
		case 1: // Albaran
			resp=ctx.getString(R.string.albaran);
			break;
		case 2: // Remision
			resp=ctx.getString(R.string.remision);
			break;

		}
		
		return resp;
		
	}

	public ArrayList<Cliente> getClientesUsuario(int usuario, int tipoPersona) {
		ArrayList<Cliente> clientes = new ArrayList<Cliente>();

		Cursor c = mDb.rawQuery("SELECT * FROM "
				+ "Clientes" + " WHERE " + "Idusuario"
				+ "=" + usuario + " AND " + "TipoPersona"
				+ "=" + tipoPersona + " ORDER BY " + "Nombre" + " ASC", null);
		if (c.moveToFirst()) {
			do {
				clientes.add(new Cliente(c.getInt(0), // idCliente
						c.getString(2), // Nombre
						c.getString(3), // NIE/NIF
						c.getString(7), // Direccion
						c.getString(6), // Ciudad
						c.getString(5), // Provincia
						c.getString(4), // CP
						c.getString(8), // Telefono
						c.getString(9), // Movil
						c.getString(10), // email
						c.getString(11), // fax
						c.getString(12), // Cuenta
						c.getInt(16), // Plazo
						c.getString(17), // NombreComercial
						c.getInt(18) == 1, // Invalido
						c.getString(19), // Pais
						c.getString(20), // Otros
						c.getString(21), // DireccionLibre
						c.getString(22), // Serie Factura
						c.getString(23), // SerieAlbaran
						c.getString(24), // Obsr
						c.getString(25), // ObsrInt
						c.getString(26), // FactPorCliente
						c.getInt(27)==1, // N_B
						c.getInt(28)==1, // E__TELEF
						c.getInt(29) == 1 // valorWeb
						));
			} while (c.moveToNext());
		}
		c.close();
		return clientes;
	}

	public Cliente findPersona(int TipoPersona,
			String nombre) {
		Cliente persona = null;
		String nombreArg = String.valueOf(nombre);
		Cursor c = mDb.rawQuery("SELECT * FROM "
				+ "Clientes" + " WHERE " + "Idusuario"
				+ "=" + ConfiguracionUsuario.getIdUsuario(mCtx) + " AND " + "TipoPersona"
				+ "=" + TipoPersona + " AND (" + "Nombre"
				+ "=? OR NombreComercial=?"
				+ " ) ORDER BY " + "Nombre" + " ASC", new String[] { nombreArg, nombreArg });
		if (c.moveToFirst()) {
				persona=new Cliente(c.getInt(0), // idCliente
							c.getString(2), // Nombre
							c.getString(3), // NIE/NIF
							c.getString(7), // Direccion
							c.getString(6), // Ciudad
							c.getString(5), // Provincia
							c.getString(4), // CP
							c.getString(8), // Telefono
							c.getString(9), // Movil
							c.getString(10) ,// email
							c.getString(11), // fax
							c.getString(12), // Cuenta
							c.getInt(16), // Plazo
							c.getString(17), // NombreComercial
							c.getInt(18) == 1, // Invalido
							c.getString(19), // Pais
							c.getString(20),// Otros
							c.getString(21), // DireccionLibre
							c.getString(22), // Serie Factura
							c.getString(23), // SerieAlbaran
							c.getString(24), // Obsr
							c.getString(25), // ObsrInt
							c.getString(26), // FactPorCliente
							c.getInt(27)==1, // N_B
							c.getInt(28)==1, // E__TELEF
							c.getInt(29) == 1 // valorWeb
							);
						
		}
		c.close();
		return persona;
		
	}

	
	public ArrayList<ProductoPorFactura> getProductosDeFactura(int idFactura,
			boolean cabecera) {
		ArrayList<ProductoPorFactura> prods = null;
		prods = new ArrayList<ProductoPorFactura>();

		// Obtenemos el código propio,el código de barra y la descripción del artículo
		Cursor cur = mDb.rawQuery(
				"SELECT p."
						+ "Descripcion"
						+ ",p."
						+ "Codigo"
						+ ",p."
						+ "CodigoBarra"
						+ ", a.* FROM "
						+ "ArticulosPorFactura"
						+ " a "
						+

						" INNER JOIN " + "Articulos"
						+ " p ON p." + "Id"
						+ "=a.CodigoArticulo " + " WHERE a.NumeroFactura="
						+ idFactura
						+ " AND a."+ "IdAux"+"="+ 0
						+ (cabecera ? " UNION SELECT ?"
								+ " || ' '||f."
								+ "Numero"
								+ " AS Descripcion,'' AS Codigo,'' AS CodigoBarra, a.* "
								+ " FROM " + "ArticulosPorFactura"
								+ " a "
								+ " INNER JOIN "
								+ "Facturas"
								+ " f ON a."+ "IdAux"+"=f."
								+ "id"
								+ " WHERE a."+ "IdAux"+">0 AND a.NumeroFactura="
								+ idFactura : ""),
				cabecera ? new String[] { String.valueOf(PersonalizacionTextos
						.getAlbaran(mCtx)) } : null);

		if (cur.moveToFirst()) {
			String CodigoProd, CodigoBarras;
			float porcDesc = getPorcentajeDescFactura(idFactura);
			do {

				CodigoProd = cur.getString(1);
				CodigoBarras = cur.getString(2);

				prods.add(new ProductoPorFactura(cur.getInt(3), // Id
						cur.getInt(4), // CodigoArticulo
						cur.getString(0), // Descripcion
						cur.getFloat(8), // Cantidad
						cur.getFloat(5), // Precio
						cur.getFloat(7), // Descuento
						cur.getFloat(9), // Iva
						cur.getFloat(11), // Equivalencia
						porcDesc, cur.getFloat(12), // TipoDescuento
						CodigoProd, CodigoBarras, cur.getInt(13))); // IDAUX

			} while (cur.moveToNext());
		}
		cur.close();

		return prods;
	}


	private String getCampoTablaArticulos(int idProducto, String CampoADevolver) {
		String Resp = " ";

		Cursor c = mDb.rawQuery("SELECT " + CampoADevolver + " FROM "
				+ "Articulos" + " WHERE "
				+ "id" + "=" + idProducto, null);

		if (c.moveToFirst()) {
			Resp = c.getString(0);
		}
		c.close();
		return Resp;

	}

		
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
					 titulos[i].setOculto(cur.getInt(4)==1);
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

    public Factura getDatosFacturaOrden(int id) {
        Factura fac = null;
        Cursor c = mDb.rawQuery("SELECT * FROM Facturas WHERE id=" + id, null);
        if (c.moveToFirst()) {
            fac = new Factura(c.getInt(0));
            fac.setDescripcion(c.getString(c.getColumnIndex("Descripcion")));
            fac.setIdCli(c.getInt(c.getColumnIndex("Cliente")));
            fac.setFechaEmision(c.getString(c.getColumnIndex("Fecha")));
            fac.setFechaVencim(c.getString(c.getColumnIndex("FechaVencimiento")));
            fac.setRetencion(c.getFloat(c.getColumnIndex("PorcRet")));
            fac.setDescuento(c.getFloat(c.getColumnIndex("PorcDescTot")));
        }
        c.close();
        return fac;
    }

    public String getNombreUsuario(int idUsuario) {
        String nombre = "";
        Cursor c = mDb.rawQuery("SELECT Nombre FROM usuarios WHERE id=" + idUsuario + " LIMIT 1", null);
        if (c.moveToFirst()) {
            nombre = c.getString(0);
        }
        c.close();
        return nombre;
    }

    public int[] getIdsUsuarios() {
        int[] ids = null;
        Cursor c = mDb.rawQuery("SELECT id FROM usuarios", null);
        if (c.moveToFirst()) {
            ids = new int[c.getCount()];
            int i = 0;
            do {
                ids[i] = c.getInt(0);
                i++;
            } while (c.moveToNext());
        }
        c.close();
        return ids;
    }

    public void renamePathUsuario(String oldPath, String newPath, int idUsuario) {
        mDb.execSQL("UPDATE PagosParciales SET Pdf=replace(Pdf,?,?) WHERE Pdf LIKE ? || '%' ",
                new Object[]{oldPath, newPath, oldPath});
        mDb.execSQL("UPDATE SubidasPendientes SET ruta=replace(ruta,?,?) WHERE ruta LIKE ? || '%' ",
                new Object[]{oldPath, newPath, oldPath});
        mDb.execSQL("UPDATE Facturas SET Pdf=replace(Pdf,?,?) WHERE Idusuario=" + idUsuario +
                " AND Pdf LIKE ? || '%' ",
                new Object[]{oldPath, newPath, oldPath});
    }


    public int getUltimoAlbaran(int usuario) {
        int ret = 0;
        Cursor cur = mDb.rawQuery("SELECT MAX(Numero) FROM Facturas WHERE Tipo=4 and idusuario=" + usuario, null);
        if (cur.moveToFirst()) {
            int maxNum = cur.getInt(0);
            ret = maxNum;
        }
        cur.close();
        return ret;
    }

    public int isAlbaranFacturado(int idAlbaran) {
        int res = 0;
        Cursor c = mDb.rawQuery("SELECT NumeroFactura FROM ArticulosPorFactura WHERE CodigoArticulo=0 AND IdAux=" + idAlbaran, null);
        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
        c.close();
        return res;
    }

    public int getNumeroFactura(int idFactura) {
        int res = 0;
        Cursor c = mDb.rawQuery("SELECT Numero FROM Facturas WHERE id=" + idFactura, null);
        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
        c.close();
        return res;
    }

    public boolean tieneDocs(int nroCli, int tipoDoc) {
        Cursor c = mDb.rawQuery(
                "SELECT id FROM Facturas" +
                        " WHERE " + (nroCli > 0 ? "Cliente=" + nroCli : "Idusuario=" +
                        ConfiguracionUsuario.getIdUsuario(mCtx)) + " AND " + "Tipo" + "=" + tipoDoc, null);
        boolean res = false;
        if (c.moveToFirst()) {
            res = true;
        }
        c.close();
        return res;
    }

    public float getVentaProd(int idProd, Date desde, Date hasta) {
        Cursor c = mDb.rawQuery("SELECT SUM(a.Cantidad),f.Fecha" +
                " FROM ArticulosPorFactura a " +
                " INNER JOIN Facturas f ON f.id=a.NumeroFactura" +
                "  WHERE (a.CodigoArticulo=" + idProd +
                " OR a.CodigoArticulo IN (SELECT id FROM Articulos" +
                " WHERE IdProdOriginal=" + idProd + ")) AND f.Idusuario=" + ConfiguracionUsuario.getIdUsuario(mCtx) + " AND f.Tipo=1" +
                " GROUP BY f.Fecha", null);
        float cant = 0;
        Date fecha;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        desde.setHours(0);
        desde.setMinutes(0);
        hasta.setHours(23);
        hasta.setMinutes(59);
        if (c.moveToFirst()) {
            do {
                try {
                    fecha = dateFormat.parse(c.getString(1));
                    // Mediodía, para que la fecha quede dentro del rango del día
                    fecha.setHours(12);
                    if (fecha.after(desde) && fecha.before(hasta)) {
                        cant += c.getFloat(0);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return cant;
    }

    public Cursor getVentaProdClient(int idProd) {
        return mDb.rawQuery("SELECT c.Nombre,c.NombreComercial, SUM(a.Cantidad) AS cant,f.Fecha" +
                " FROM ArticulosPorFactura a" +
                " INNER JOIN Facturas f ON f.id=a.NumeroFactura" +
                " INNER JOIN Clientes c ON f.Cliente=c.IdCliente" +
                " WHERE (a.CodigoArticulo=" + idProd +
                " OR a.CodigoArticulo IN (SELECT id FROM Articulos" +
                " WHERE IdProdOriginal=" + idProd + ")) AND " +
                "f.Tipo=1 AND f.Idusuario=" + ConfiguracionUsuario.getIdUsuario(mCtx) +
                " GROUP BY c.Nombre,c.NombreComercial ORDER BY cant DESC", null);
    }

    public void updateDescripcionArticulos(String descripcion, int codArticulo, int idProdOrig) {
        ContentValues reg = new ContentValues();
        reg.put("Descripcion", descripcion);
        mDb.update("Articulos", reg, idProdOrig > 0 ? ("IdProdOriginal=" + idProdOrig + " OR id=" + idProdOrig) : ("IdProdOriginal=" + codArticulo), null);
    }

    public void asignarIdsRemesas(Set<String> descripRemesas) {
        //Asignar a los articulos remesan el id correspondiente al articulo original
        for (String desc : descripRemesas) {
            Cursor c = mDb.rawQuery("SELECT id FROM Articulos WHERE Descripcion=?" +
                    " AND IdRemesa=''", new String[]{String.valueOf(desc)});
            if (c.moveToFirst()) {
                mDb.execSQL("UPDATE Articulos SET IdProdOriginal=" + c.getInt(0) +
                        " WHERE Descripcion=?" +
                        " AND IdRemesa<>''", new Object[]{String.valueOf(desc)});
            }
            c.close();
        }
    }

    public void updateRemesas(ContentValues nuevoRegistro, int idProdOrig) {
        ContentValues reg = new ContentValues();
        reg.put("Lote", nuevoRegistro.getAsInteger("Lote"));
        reg.put("UnMedida", nuevoRegistro.getAsInteger("UnMedida"));
        reg.put("Cantidad", nuevoRegistro.getAsFloat("Cantidad"));
        reg.put("EquivalenciaProd", nuevoRegistro.getAsInteger("EquivalenciaProd"));
        reg.put("IvaProd", nuevoRegistro.getAsInteger("IvaProd"));
        reg.put("EspecifTecnicas", nuevoRegistro.getAsString("EspecifTecnicas"));
        reg.put("Categoria", nuevoRegistro.getAsString("Categoria"));
        mDb.update("Articulos", reg, "IdProdOriginal=" + idProdOrig, null);
    }

    public boolean existeRemesaProd(int idProdPrincipal, int proveedor, float precioVenta, float precioCompra, String caducidad) {
        boolean existe = false;
        Cursor c = mDb.rawQuery("SELECT id FROM Articulos WHERE (id=" + idProdPrincipal + " OR IdProdOriginal=" + idProdPrincipal + ") AND " +
                "IdProveedor=" + proveedor + " AND PrecioUnitario=" + precioVenta + " AND " +
                "PrecioCompra=" + precioCompra + " AND FechaCaducidad=?", new String[]{String.valueOf(caducidad)});
        if (c.moveToFirst()) {
            existe = true;
        }
        c.close();
        return existe;
    }

    //HELPERS
    private static class DataBaseHelper extends SQLiteOpenHelper {

        private Context ctx;

        DataBaseHelper(Context context) {
            super(context, "DBFacturacion", null, 27);
            this.ctx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                Log.w("DbAdapter", "creando las bases de datos en dbadapter");


                db.execSQL("CREATE TABLE 'Articulos' ([Id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Descripcion] VARCHAR(20)" +
                        "  NOT NULL,[PrecioUnitario] FLOAT  NOT NULL,[Categoria] INTEGER  NOT NULL, [Codigo] VARCHAR(12)  NULL,[Inventario] FLOAT DEFAULT '0' NOT NULL," +
                        " [Idusuario] INTEGER NOT NULL DEFAULT '1',[PrecioCompra] FLOAT NOT NULL DEFAULT '0',[CodigoBarra] VARCHAR(80) " +
                        "NOT NULL DEFAULT '',[Temporal] INTEGER NOT NULL DEFAULT '0',[Lote] INTEGER NOT NULL DEFAULT '0'," +
                        "[UnMedida] INTEGER NOT NULL DEFAULT '0',[Cantidad] FLOAT NOT NULL DEFAULT '0',[IvaProd] INTEGER DEFAULT '0' NOT NULL,[EquivalenciaProd] INTEGER DEFAULT '0' NOT NULL," +
                        "[FechaCaducidad] TEXT NOT NULL DEFAULT '',[EspecifTecnicas] TEXT NOT NULL DEFAULT '', [CampoLibre] TEXT NOT NULL DEFAULT ''," +
                        "[Foto] TEXT NOT NULL DEFAULT '',[Ocultar] INTEGER NOT NULL DEFAULT '0',[IdRemesa] TEXT NOT NULL DEFAULT ''," +
                        "[IdProveedor] INTEGER NOT NULL DEFAULT '0', [IdProdOriginal] INTEGER NOT NULL DEFAULT '0');");

                db.execSQL("CREATE TABLE [ArticulosPorFactura] ([CodigoArticulo] INTEGER  NOT NULL,[NumeroFactura] INTEGER  " +
                        "NULL,[Cantidad] FLOAT  NULL,[IdRelacion] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Iva] FLOAT " +
                        "DEFAULT '0' NOT NULL, [PrecioUnitario] float  NOT NULL,[Descuento] INTEGER NULL DEFAULT '0', " +
                        "[Idusuario] INTEGER NOT NULL DEFAULT '1',[PrecioCompra] FLOAT NOT NULL DEFAULT '0'," +
                        "[Equivalencia] FLOAT DEFAULT '0' NOT NULL,[IdAux] INTEGER DEFAULT '0' NOT NULL);");

                db.execSQL("CREATE TABLE [CategoriasArticulo] ([IdCategoria] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[Descripcion] VARCHAR(15)" +
                        "  NOT NULL, [Idusuario] INTEGER NOT NULL DEFAULT '1',[Tipo] INTEGER NOT NULL DEFAULT '0')");

                db.execSQL("CREATE TABLE [Clientes] ([IdCliente] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        " [Idusuario] INTEGER NOT NULL DEFAULT '1',[Nombre] VARCHAR(80)  NOT NULL,[Direccion] vaRCHAR(35)  NULL,[Ciudad] vaRCHAR(25)" +
                        "  NULL,[CodigoPostal] VARCHAR(10) NULL,[Estado] VaRCHAR(25)  NULL,[Pais] vaRCHAR(25)  NULL," +
                        "[ValorNifCif] varCHAR(17)  NULL, [TelefonoCli] varCHAR(20)  NULL,[MailCli] varCHAR(80)  NULL," +
                        "[DireccionLibre] VARCHAR(80) NOT NULL DEFAULT '',[NombreComercial] VARCHAR(80)  NOT NULL, [TipoPersona] INTEGER DEFAULT '0'," +
                        " [comision] FLOAT NOT NULL DEFAULT '0', [personapordefecto] INTEGER DEFAULT '0',[NumCliente] INTEGER NOT NULL DEFAULT '0',[TaxId] TEXT NOT NULL DEFAULT ''," +
                        "[Ocultar] INTEGER NOT NULL DEFAULT '0',[TelefonoMovCli] varCHAR(35)  NULL,[TelefonoParCli] varCHAR(35)  NULL,[Fax] varCHAR(35)  NULL,[PersonaContacto] varCHAR(80)  NULL," +
                        "[CuentaCorriente] varCHAR(80)  NULL,[Horarios] varCHAR(80)  NULL,[Notas] varCHAR(400) NULL," +
                        "[FechaAlta] DATE DEFAULT CURRENT_DATE NOT NULL," +
                        "[AplicarRecargo] INTEGER NOT NULL DEFAULT '0'," +
                        "[AplicarIva] INTEGER NOT NULL DEFAULT '0'," +
                        "[RegimenEspecial1] INTEGER NOT NULL DEFAULT '0')");

                db.execSQL("CREATE TABLE [Facturas] ([id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "[Numero] INTEGER DEFAULT '0' NOT NULL,[Cliente] inTEGER  NOT NULL," +
                        "[Tipo] INTEGER  NOT NULL,[Retencion] FLOAT DEFAULT '0' NOT NULL," +
                        "[Equivalencia] FLOAT DEFAULT '0' NOT NULL,[Total] FLOAT  NOT NULL," +
                        "[Descuento] INTEGER DEFAULT '0' NOT NULL,[Fecha] DATE DEFAULT CURRENT_DATE NOT NULL," +
                        "[Comentario] VARCHAR(180)  NULL, [Pdf] VARCHAR(60)  NULL,[Enviado] INTEGER " +
                        "DEFAULT '0' NOT NULL,[Pagada] INTEGER DEFAULT '0' NOT NULL, " +
                        "[FechaVencimiento] DATE  NULL, [Idusuario] INTEGER NOT NULL DEFAULT '1'," +
                        "[NumeroPre] INTEGER DEFAULT '0' NOT NULL, [Descripcion] VARCHAR(50) DEFAULT '' NOT NULL," +
                        "[Historico] INTEGER NOT NULL DEFAULT '0',[PorcDescTot] FLOAT NOT NULL DEFAULT '0'," +
                        "[PorcRet] FLOAT NOT NULL DEFAULT '0',[PorcRec] FLOAT NOT NULL DEFAULT '0',[IdFacRectificada] INTEGER DEFAULT '0' NOT NULL," +
                        "[TipoCalculo] INTEGER DEFAULT '0' NOT NULL,[OcultarPrecios] INTEGER DEFAULT '0' NOT NULL," +
                        "[ProdsRecibidos] INTEGER DEFAULT '1' NOT NULL," +
                        "[Vendedor] inTEGER  DEFAULT '0' NOT NULL," +
                        "[porcentajecomision]  FLOAT DEFAULT '0' NOT NULL," +
                        "[RegimenEspecial1] INTEGER DEFAULT '0' NOT NULL)");

                db.execSQL("CREATE TABLE [Usuarios] ([id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        " [nombre] VARCHAR(30) NULL, [numfac] INTEGER DEFAULT '1',[numpre] INTEGER DEFAULT '1')");

                db.execSQL("CREATE TABLE [PagosParciales] ( [idPago] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        " [idFactura] INTEGER  NOT NULL, [monto] FLOAT DEFAULT '0' NULL , [fechaEm] DATE DEFAULT CURRENT_DATE NOT NULL, " +
                        "[fechaVen] DATE DEFAULT CURRENT_DATE NOT NULL, [pdf] VARCHAR(60)  NULL, [pagada] INTEGER DEFAULT '1' NOT NULL, " +
                        "[enviada] INTEGER DEFAULT '0' NOT NULL)");

                db.execSQL("CREATE TRIGGER trg_del_Clientes BEFORE DELETE ON Clientes FOR EACH ROW BEGIN " +
                        "  SELECT CASE " +
                        "   WHEN ((SELECT Cliente FROM Facturas WHERE Cliente = OLD.IdCliente) IS NOT NULL) " +
                        "   THEN RAISE " +
                        "   (ABORT,'@string/msg_integridad') " +
                        " END;" +
                        "END;");


                db.execSQL("CREATE TABLE [Historico] ([anio] VARCHAR(7) NOT NULL, [idusuario] INTEGER DEFAULT '0')");

                db.execSQL("CREATE TABLE [SubidasPendientes] ([ruta] VARCHAR(100) UNIQUE NOT NULL)");

                db.execSQL("INSERT INTO CategoriasArticulo (Descripcion) VALUES ('-')");

                db.execSQL("create table parametros (clave text primary key ,valor text not null);");


            } catch (Exception ex1) {
                Log.e("Erro al crear", "Error: " + ex1);
            }
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try{
				Log.i("DbAdapter","Actualizado base de datos de la version  "+oldVersion+" a "+newVersion + ", con la destruccion de todos los datos existentes");

				if( oldVersion < newVersion){
					try{
						String instrucciones;
						if(oldVersion < 3){
							instrucciones=
								"ALTER TABLE Articulos RENAME TO Articulos2;";	
							db.beginTransaction();
							db.execSQL(instrucciones);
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
								
								// Rows with an empty or NULL path keep it unchanged.
								if (RutaAntiguaConFichero == null || RutaAntiguaConFichero.equals("")){
									continue;
								}
								int PosicionUltimaBarra= RutaAntiguaConFichero.lastIndexOf("/");
								int LongitudTotal = RutaAntiguaConFichero.length();
								int LongitudAEliminar = (LongitudTotal - PosicionUltimaBarra);
								String RutaAntiguaSinFichero = RutaAntiguaConFichero.substring(
											0,
											LongitudTotal - LongitudAEliminar +1);
								
								String NombreDelFichero = RutaAntiguaConFichero.substring(PosicionUltimaBarra + 1);
								String FechaEmision= ListaCursor.getString(ListaCursor.getColumnIndex("Fecha"));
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
								db.execSQL("UPDATE Facturas SET Pdf= ? WHERE idusuario=" + IdUsuario + 
										" AND id="+ IdFactura+";", new Object[]{RutaNuevaConFichero});	
							}
							ListaCursor.close();
							ListaCursor= RecuperarActualizarRutas(db, "PagosParciales");
							while (ListaCursor.moveToNext()){
								String RutaAntiguaConFichero= 
												ListaCursor.getString(ListaCursor.getColumnIndex("pdf"));
								int IdFactura= ListaCursor.getInt(ListaCursor.getColumnIndex("idFactura"));
								int IdPago= ListaCursor.getInt(ListaCursor.getColumnIndex("idPago"));
								
								if (RutaAntiguaConFichero == null || RutaAntiguaConFichero.equals("")){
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
					e.printStackTrace();
					Toast t = Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
			} catch (Exception exs) {
				Log.e("Erro al borra", "Error: "+exs);
			}
		}
    }
}
