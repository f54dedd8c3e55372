package com.welrorix.facturacion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.GestorPdf;

import java.io.File;

public class RectificacionFactura extends Activity {

	private String archivoPreferencias;
	public DbAdapter mDbHelper;
	Activity actividad;

	private int IDFactura = 0;

	boolean TipoDeCalculo0;

	private DecimalFormatter df;
	
	private float porc_IVA_TOT1, porc_EQUI_TOT1, IVA_TOT1,Recargo_TOT1, BI_TOT1;
	private float porc_IVA_TOT2, porc_EQUI_TOT2, IVA_TOT2,Recargo_TOT2, BI_TOT2;
	private float porc_IVA_TOT3, porc_EQUI_TOT3, IVA_TOT3,Recargo_TOT3, BI_TOT3;
	private float BI_TOT0_SINIVA;	
	
	private float porcRet;
	private AdaptadorCajon productos = null;
	private float subtotal = 0.0F;
	private float retencion = 0.0F;
	private float descuento = 0.0F;
	private float descProd = 0.0F;
	private float baseImp = 0.0F;
	private String ruta = null;
	private boolean enviar = false;
	private boolean borrandoPago = false;
	private GestorPdf pdf = null;
	private boolean actualizar = false;
	private int tipoDocumento;
	private boolean mostrarPrecio;
	
	private boolean redondearTotales, OchoLineas;
		
	// INICIALIZACION COMUN	
	private ToggleButton pagadototal;
	
	public String generarPdf(final Runnable onGenerateFinished) {

		// Filled on the calling thread before the worker starts, so that Integer.valueOf below
		// does not get an empty string.
		final TextView edDesc = (TextView) findViewById(R.id.editDescuento);
		if (edDesc.getText().toString().length() == 0)
			edDesc.setText("0");

		// The dialog is cancelable, and cancelling it stops the work: the thread checks
		// isShowing() before building the GestorPdf and again before writing the file.
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null,getString(R.string.generando_pdf), true, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Abrir preferencias para saber que plantilla usar
				SharedPreferences pref = getSharedPreferences(	archivoPreferencias, 0);
				int tipoFac = pref.getInt("formatoFactura", 1); 

				// COMPROBAR DESCUENTOS POR PRODUCTO
				
				CajonProducto[] cajns = productos.getListaCajones();
				String[] nombArt = new String[cajns.length]; // NOMBRE
				String[] codArt = new String[cajns.length]; // REFERENCIAS
				float[] cantArt = new float[cajns.length]; // CANTIDAD
				float[] precArt = new float[cajns.length]; // PRECIO
				float[] porcIva = new float[cajns.length]; // IVA
				float[] porcEqui = new float[cajns.length]; 
				float[] importeIvaAlbaran = new float[cajns.length];//importe IVA asociado al albarán
				float[] importeRecargoAlbaran = new float[cajns.length];//importe IVA de Recargo asociado al albarán
				
				// PREFERENCIA MOSTRAR PVP EN PDF
				boolean MostrarPvp=pref.getBoolean("mostrarPVP", false);
				
				int porcDesc = (int) Integer.valueOf(edDesc.getText().toString());
				float[] BIcondescuentos = new float[cajns.length]; // BASE
																	// IMPOSITIVA
				float[] MontosUnitariosConDescuentos = new float[cajns.length]; // PRECIOS
																				// UNITARIOS
																				// CON DESCUENTOS

				int maxNombre = 60;
				int maxNombreFact1 = 165;
				int maxNombreFact2 = 125;
				int maxNombreFact3 = 190;
				int maxNombreFact4 = 157;
				
				/* PONEMOS 8 LINEAS ? (nueva factura de 8 lineas)*/
				OchoLineas=ConfiguracionFactura.OchoLineas(actividad);
				if(OchoLineas){maxNombreFact1=340; maxNombreFact2=260;  maxNombreFact3=390; maxNombreFact4=310;}
				
				
				// COMPROBAMOS SI HAY POR LO MENOS UNO CON DESCUENTOS
				boolean AlMenosUnDescuentoPorProducto = false;
				for (int j = 0; j < cajns.length; j++) {
					if (cajns[j].getDescuento() > 0 || porcDesc != 0) {
						AlMenosUnDescuentoPorProducto = true;
					}
				}

				boolean mostrarNumRemesa = ConfiguracionFactura.mostrarIdRemesa(actividad);
				
				// ESTABLECEMOS EL TAMAÑO MAXIMO DEL NOMBRE
				for (int i = 0; i < cajns.length; i++) {

					// maxNombre is reset from the format on each pass because the steps below
					// subtract from it.
					if (tipoFac == 1 || tipoFac==5) {maxNombre = maxNombreFact1;}
					if (tipoFac == 2 || tipoFac==6 ) {maxNombre = maxNombreFact2;}
					if (tipoFac == 3 || tipoFac==7 ) {maxNombre = maxNombreFact3;}
					if (tipoFac == 4 || tipoFac==8 ) {maxNombre = maxNombreFact4;}
					if (tipoFac == 9 || tipoFac==10) {maxNombre = 200;}

					// SIN PRECIOS, ampliamos la descripcion
					if(!mostrarPrecio){
						maxNombre +=165;
						if(OchoLineas)	maxNombre+=200;
					}
					
					nombArt[i] = cajns[i].getDescripcion();
					
					// COMPROBACIONES PARA ACORTAR NOMBRES
					String datosLote = cajns[i].getDatosLote();
					String datosAdic = cajns[i].getDatosAdic();

					if (AlMenosUnDescuentoPorProducto) {
						if (tipoFac == 1 || tipoFac==5) {if(OchoLineas)	maxNombre -= 98; else maxNombre -= 49;}
						if (tipoFac == 2 || tipoFac==6) {if(OchoLineas)	maxNombre -= 92; else maxNombre -= 47;}
						if (tipoFac == 3 || tipoFac==7) {if(OchoLineas)	maxNombre -= 90; else maxNombre -= 46;}
						if (tipoFac == 4 || tipoFac==8) {if(OchoLineas)	maxNombre -= 82; else maxNombre -= 52;}
					}	
					
					if (cajns[i].getDescuento() > 0 || porcDesc != 0) {
						if (cajns[i].getDescuento() > 0) {	maxNombre -= 10;}
						if (porcDesc != 0) {maxNombre -= 11;}
					}
					
					// The room left for the description once lot and extra data are counted. For
					// example, 165 − 10 − 5 = 150. It never goes below 3.
					int maximaCaracteres = maxNombre-datosLote.length()-datosAdic.length();
					if(maximaCaracteres<3)
						maximaCaracteres = 3;
					
					// The batch prefix is added before the length check, so it counts toward
					// truncation.
					if(mostrarNumRemesa && cajns[i].getIdRemesa().length()>0)
						nombArt[i] = "("+cajns[i].getIdRemesa()+") "+nombArt[i];
					if (cajns[i].getDescuento() > 0 && porcDesc != 0) {
						if (nombArt[i].length() + datosLote.length()+ datosAdic.length() > maxNombre) {
							nombArt[i] = nombArt[i].substring(0,maximaCaracteres) + "...";
						}

						nombArt[i] = nombArt[i] + " " + datosLote + " " + datosAdic + " ("+getString(R.string.dscprod)+""+ cajns[i].getDescuento()+ "%+"+getString(R.string.dscfac)+""+ porcDesc + "%)";
					} else { // uno u otro
						if (nombArt[i].length() + datosLote.length()+ datosAdic.length() > maxNombre) {
							nombArt[i] = nombArt[i].substring(0,maximaCaracteres) + "...";
						}
						if (porcDesc != 0) {
							nombArt[i] = nombArt[i] + " " + datosLote+ " " + datosAdic + " ("+getString(R.string.dscfac)+""+ porcDesc+"%)";
						} else {
							if (cajns[i].getDescuento() > 0) {
								nombArt[i] = nombArt[i] + " " + datosLote+ " " + datosAdic + " ("+getString(R.string.dscprod)+""+ cajns[i].getDescuento()+"%)";
							} else {
								if(cajns[i].getDescripcion().length() + datosLote.length()+ datosAdic.length() > maxNombre)
									nombArt[i] = nombArt[i].substring(0,maximaCaracteres) + "... " + datosLote + " "+ datosAdic;
								else
									nombArt[i] = nombArt[i] + " "+ datosLote + " " + datosAdic;
							}
						}
					}

					codArt[i] = cajns[i].getCodTx(); // CODIGO ORIGINAL

					// IMPORTE PROVENIENTE DE LA LISTA DE PRODUCTOS
					cantArt[i] = cajns[i].getCantidad();
					precArt[i] = (float) cajns[i].getPrecio();

					importeIvaAlbaran[i] = cajns[i].getImporteIvaAlbaran();
					importeRecargoAlbaran[i] = cajns[i].getImporteRecargoAlbaran();
					
					// NUEVO CALCULO CON DESCUENTOS Y SIN DESCUENTOS
					// PRODUCTO
					if (TipoDeCalculo0) {

						// precio del producto - %desc. producto
						float descuentoprodUni = df.redondeo((float) (cajns[i].getPrecio()* (float) cajns[i].getDescuento() / 100));
						// decuento total total uni con el desc. de la
						// factura aplicado encima
						float descuentofacUni = df.redondeo((float) (cajns[i].getPrecio() - descuentoprodUni)* porcDesc / 100);
						//
						BIcondescuentos[i] = (float) (cajns[i].getCantidad() * (cajns[i].getPrecio()- descuentoprodUni - descuentofacUni));

						// PARA CONSIDERAR DECUENTO DE FACTURA Y PRODUCTO
						// precio sin descuento del producto menos descuento
						// del producto menos el descuento de la factura
						float montoConDescuentoTotUni     = (float) cajns[i].getPrecio()-descuentoprodUni- descuentofacUni;
						// Per-unit mode applies both discounts to the unit price, rounded with
						// df.redondeo, and the line base is the quantity times that net unit
						// price.
						MontosUnitariosConDescuentos[i]   = montoConDescuentoTotUni;

						
					} else {

						// descuento por producto
						float descuentoprodUni  = df.redondeo((float) (cajns[i].getPrecio()* (float) cajns[i].getDescuento() / 100));
						// descuento total del descuento uni por
						// cantidad
						float descuentoprodTot  = (float) ((cajns[i].getCantidad() * descuentoprodUni));
						// descuento de la factura ((precio x cantidad -
						// desc total)*porc desc/100)
						float descuentofacTot   = (float) (((cajns[i].getCantidad() * cajns[i].getPrecio())- descuentoprodTot) * (float) porcDesc / 100);
						// base imponible sin descuentos de productos x
						// descuento factura
						BIcondescuentos[i]      = (float) ((cajns[i].getCantidad() * cajns[i].getPrecio())- descuentoprodTot - descuentofacTot);

						//descuento uni de la factura
						float descuentofacUni   = df.redondeo((float) (cajns[i].getPrecio()- descuentoprodUni) * porcDesc / 100);
						
						// PARA CONSIDERAR DECUENTO DE FACTURA Y PRODUCTO
						// MONTO UNI -(descuento del producto/100 + monto
						// uni * %desc. factura/100)
						float montoConDescuentoTotUni = (float) cajns[i].getPrecio()- descuentoprodUni - descuentofacUni;
						// Total mode takes the invoice discount on the unrounded line total, so
						// the base can differ from quantity × the unit price shown. For example, 3
						// × 10.05 at 5 % invoice discount gives a base of 28.6425.
						MontosUnitariosConDescuentos[i] = montoConDescuentoTotUni;

					}

					// Confirmar que tenemos valores de IVA
					if (cajns[i].getIva() == -1) {
						// An IVA of -1 means none, and the line then also gets no equivalence
						// surcharge.
						porcIva[i] = 0;
						porcEqui[i] = 0;
					} else {
						porcIva[i] = (float) cajns[i].getIva();
						if (cajns[i].getPorcRecargoEquivalencia() == -1)
							porcEqui[i] = 0;
						else
							porcEqui[i] = (float) cajns[i].getPorcRecargoEquivalencia();
						
						// con mas de una unidad y con IVA se muestra el PVP
						if (cantArt[i] > 1 && cajns[i].getIva() > 0 && TipoDeCalculo0) {
							// A single line with more than one unit and positive IVA in per-unit
							// mode turns the price column on for the whole document, even when the
							// preference is off.
							MostrarPvp=true;
						}
							
					}
				}

				// ACTUALIZAR DESCUENTO Y RETENCION DE LOS DATOS
				float montoDescBI = descuento + descProd;

				// 1 normal - 2 con retencion
				pref = getSharedPreferences("PreferenciasUsuarios", 0);

				// Document codes passed to GestorPdf are 1 normal, 2 retention, 3/4 presupuesto
				// without or with retention, and 5/6 albarán without or with retention.
				int tipo = 1;
				float porcRet = 0;

				// tipo 2 factura con retencion
				if (((CheckBox) findViewById(R.id.checkBoxRetencion)).isChecked()) {
					tipo = 2;
					// This local porcRet hides the field and stays 0 unless retention is checked.
					porcRet = RectificacionFactura.this.porcRet;
				}

				// Truco forzado al ser presupuesto (pendiente de cobro) es
				// modelo 3 si no tiene retencion o modo 4 si la tiene
				if (((RadioButton) findViewById(R.id.radioPresupuesto)).isChecked())
				{
					tipo = 3;
					// modelo 3 si no tiene retencion o modo 4 si la tiene
					if (((CheckBox) findViewById(R.id.checkBoxRetencion)).isChecked())
						{ tipo = 4; }
					
				} else if (((RadioButton) findViewById(R.id.radioAlbaran)).isChecked()) {
					
					tipo = 5; // albaran en vez de factura
					if (((CheckBox) findViewById(R.id.checkBoxRetencion)).isChecked()) { tipo = 6; }
				}

				// Fechas en formato dd/MM/yyyy
				DatePicker pickEm = (DatePicker) findViewById(R.id.fechaEmision);
				// Day and month are not zero-padded. DatePicker months start at 0, hence the +1.
				String fecha = pickEm.getDayOfMonth() + "/"
						+ (pickEm.getMonth() + 1) + "/" + pickEm.getYear();
				DatePicker pickVn = (DatePicker) findViewById(R.id.fechaVencimiento);
				String fechaVen = pickVn.getDayOfMonth() + "/"
						+ (pickVn.getMonth() + 1) + "/" + pickVn.getYear();
				String coment = ((EditText) findViewById(R.id.editComentario)).getText().toString();
				Spinner spinClientes = (Spinner) findViewById(R.id.spinnerCliente);
				Cliente cliente = null;
				SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinClientes.getAdapter();
				Cursor c = adapt.getCursor();
				// Comprobar si revisar indices de clientes que puedan dar
				// conflicto en vez de por id
				if (c.moveToPosition(spinClientes.getSelectedItemPosition())) {
					// Obtenemos la información del cliente
					if (abrirBaseDatos()) {
						String cliNom;
						String dir = "";
						// Columns below are read by position (2 name, 3 address, 4 city, 5
						// postcode, 6 province, 7 country, 8 NIF, 9 phone), so they depend on the
						// column order of Clientes.
						Cursor cn = mDbHelper.getmDb().rawQuery("SELECT * FROM Clientes WHERE IdCliente="+ c.getInt(0)+ " AND Idusuario="+ GestionUsuarios.getIdUsuario(actividad), null);
						if (cn.moveToFirst()) {
							int idCliente = cn.getInt(cn
									.getColumnIndex("NumCliente"));
							// Only a positive client number is shown in front of the name.
							if (idCliente > 0)
								cliNom = idCliente + " - ";
							else
								cliNom = "";				
							cliNom += cn.getString(2);
							// A null address stays as "".
							if(cn.getString(3)!=null)dir = cn.getString(3);
							String ciud = cn.getString(4);
							String cliprovin;
							String clipais;

							// NIF / CIF y ID FISCAL
							String cifnif = cn.getString(8);
							String taxRateId = cn.getString(cn.getColumnIndex("TaxId"));
							// TaxId is joined to the NIF with " / " only when both are non-empty.
							if(taxRateId.length()>0){
								if(cifnif.length()>0)
									cifnif += " / ";
								cifnif += taxRateId;
							}
							
							String clitelefono = cn.getString(9);
							
							cliprovin = cn.getString(6);
							clipais = cn.getString(7);

							// cliente stays null if nothing is selected, the database does not
							// open or no row matches.
							cliente = new Cliente(
									c.getInt(0),
									cliNom,
									dir,
									clipais,
									cliprovin,
									cn.getString(5), // Codigo Post
									ciud,
									cifnif,
									clitelefono,
									cn.getString(2)); // Razon Social ac-
														// tualizada

						}
					}
				}
				
				String sNum = ((EditText) findViewById(R.id.editNumero)).getText().toString();
				// An empty number field is treated as invoice 0.
				if (sNum.length() == 0)
					sNum = "0";
				int num = (int) Integer.valueOf(sNum);

				if (pDialog.isShowing()){
					if (((RadioButton) findViewById(R.id.radioFactura)).isChecked()){
						// pref here is "PreferenciasUsuarios", reassigned above, not
						// archivoPreferencias.
						pdf = new GestorPdf(nombArt, codArt, cantArt,precArt, porcIva, BIcondescuentos, descuento,descProd, porcEqui, porcRet, montoDescBI, subtotal,coment, tipo, pref, num, fecha, fechaVen,actividad, mDbHelper, cliente,MontosUnitariosConDescuentos,
									retencion, baseImp, MostrarPvp,TipoDeCalculo0,IVA_TOT1,IVA_TOT2,IVA_TOT3,Recargo_TOT1,Recargo_TOT2,Recargo_TOT3,BI_TOT0_SINIVA,BI_TOT1,BI_TOT2,BI_TOT3,
									porc_IVA_TOT1,porc_IVA_TOT2,porc_IVA_TOT3,porc_EQUI_TOT1,porc_EQUI_TOT2,porc_EQUI_TOT3,true,tipoDocumento,redondearTotales,
									importeIvaAlbaran,importeRecargoAlbaran);
				} else {
					pdf = new GestorPdf(nombArt, codArt, cantArt,precArt, porcIva, BIcondescuentos, descuento,descProd, porcEqui, porcRet, montoDescBI, subtotal,coment, tipo, pref, num, fecha, fechaVen,actividad, mDbHelper, cliente,MontosUnitariosConDescuentos,
									retencion, baseImp, MostrarPvp,TipoDeCalculo0,IVA_TOT1,IVA_TOT2,IVA_TOT3,Recargo_TOT1,Recargo_TOT2,Recargo_TOT3,BI_TOT0_SINIVA,BI_TOT1,BI_TOT2,BI_TOT3,
									porc_IVA_TOT1,porc_IVA_TOT2,porc_IVA_TOT3,porc_EQUI_TOT1,porc_EQUI_TOT2,porc_EQUI_TOT3,true,tipoDocumento,redondearTotales,
									importeIvaAlbaran,importeRecargoAlbaran);
				}

					pdf.setMostrarPrecios(mostrarPrecio);

					// IDFactura 0 means the invoice has not been stored, so only the toggle can
					// mark it paid.
					if (pagadototal.isChecked() || (IDFactura > 0 && mDbHelper.isFacturaPagada(IDFactura)))
							pdf.setPagada(true);

					// Checked a second time so that a cancel during construction also skips
					// deleting the previous file and generating a new one.
					if (pDialog.isShowing()) {
						// The file from the previous generation is deleted before its path is
						// replaced.
						if (ruta != null) {
							File arch = new File(ruta);
							if (arch.exists()) {
								arch.delete();
							}
						}

						// Formats 1–4 and 5–8 use the same name widths but different generators; 9
						// and 10 produce tickets. Any other value generates nothing.
						switch (tipoFac) {
						case 1:
							ruta = pdf.generarFactura1();
							break;
						case 2:
							ruta = pdf.generarFactura2();
							break;
						case 3:
							ruta = pdf.generarFactura3();
							break;
						case 4:
							ruta = pdf.generarFactura4();
							break;
						case 5:
							ruta = pdf.generarFactura1_F2();
							break;
						case 6:
							ruta = pdf.generarFactura2_F2();
							break;
						case 7:
							ruta = pdf.generarFactura3_F2();
							break;
						case 8:
							ruta = pdf.generarFactura4_F2();
							break;
						case 9:
							ruta = pdf.generarTicket(true);								
							break;
						case 10:
							ruta = pdf.generarTicket(false);
							break;
						}
						// Dismissing the dialog and opening the print dialog touch the UI, so they
						// are posted to the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (pDialog.isShowing()) {
									try {
										// Any exception from dismiss is ignored.
										pDialog.dismiss();
									} catch (Exception e) {

									}
								}

								// si no se esta borrando, actualizando ni enviando, preguntar por imprimir
								if (!borrandoPago && !actualizar && !enviar) {
									abrirDialogoImprimir();
								}
							}
						});
						// This is posted after the dismiss runnable, so it runs after it, and only
						// when a file was generated.
						runOnUiThread(onGenerateFinished);
					}
				}
			}
		}).start();

		// The generation runs on a background thread, so this returns the value ruta held before
		// the thread assigns the new path, which is null on the first call.
		return ruta;

	}
	
}
