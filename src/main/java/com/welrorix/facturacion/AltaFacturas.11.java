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

public class AltaFacturas extends Activity {

	Activity actividad;
	private int IDFactura=0;
	private AdaptadorCajon productos = null;
	private float subtotal = (float)0.0;
	private float retencion = (float)0.0;
	private float descuento = (float)0.0;
	private float descProd = (float)0.0;
	private float baseImp = (float)0.0;
	private float porcRet;
	private String ruta=null;
	private boolean enviar=false;
	private boolean borrandoPago=false;
	private GestorPdf pdf=null;
	private boolean actualizar=false;
	private String archivoPreferencias;
	private ToggleButton pagadototal;
	private DecimalFormatter df;
	boolean TipoDeCalculo0;
	private float IVA_TOT1;
	private float IVA_TOT2;
	private float IVA_TOT3;
	private float Recargo_TOT1;
	private float Recargo_TOT2;
	private float Recargo_TOT3;
	private float BI_TOT0_SINIVA;
	private float BI_TOT1;
	private float BI_TOT2;
	private float BI_TOT3;
	private float porc_IVA_TOT1;
	private float porc_IVA_TOT2;
	private float porc_IVA_TOT3;
	private float porc_EQUI_TOT1;
	private float porc_EQUI_TOT2;
	private float porc_EQUI_TOT3;
	private int tipoDocumento;
	private boolean mostrarPrecio;
	private boolean redondearTotales;

	private boolean OchoLineas;
	
	/**
	 * Builds the PDF on a worker thread; the return value is ruta as it stands when the thread
	 * starts, and the new path is stored in ruta later by the worker.
	 */
	public String generarPdf(final Runnable OnGenerateFinished){
		TextView edDesc=(TextView) findViewById(R.id.editDescuento);
		// An empty discount field becomes "0" because the worker thread parses it with
		// Integer.valueOf and would otherwise throw.
		if(edDesc.getText().toString().length()==0)
			edDesc.setText("0");
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null,
                getString(R.string.generando_pdf), true, true);
		Thread trd=new Thread(new Runnable() {

			public void run() {
				SharedPreferences pref = getSharedPreferences(
						archivoPreferencias, MODE_PRIVATE);
				// The format number, default 1, picks the generator in the switch below; 5 to 8
				// share line widths with 1 to 4, and 9 and 10 are tickets.
				int tipoFac = pref.getInt("formatoFactura", 1);
				CajonProducto[] cajns = productos.getListaCajones();
				String[] nombArt = new String[cajns.length];
				String[] codArt = new String[cajns.length];
				float[] cantArt = new float[cajns.length];
				float[] precArt = new float[cajns.length];
				float[] porcIva = new float[cajns.length];
				float[] porcEqui = new float[cajns.length];
				float[] importeIvaAlbaran = new float[cajns.length];
				float[] importeRecargoAlbaran = new float[cajns.length];
				boolean MostrarPvp = pref.getBoolean("mostrarPVP", false);
				int porcDesc = Integer.valueOf(((TextView) findViewById(R.id.editDescuento))
						.getText().toString());
				float[] BIcondescuentos = new float[cajns.length];
				float[] MontosUnitariosConDescuentos = new float[cajns.length];
				int maxNombre = 60, maxNombreFact1 = 155, maxNombreFact2 = 125, maxNombreFact3 = 190, maxNombreFact4 = 157;
				boolean AlMenosUnDescuentoPorProducto = false;

				OchoLineas = ConfiguracionFactura.OchoLineas(actividad);

				// The eight-lines option widens the description limit, measured in characters of
				// the assembled line.
				if (OchoLineas) {
					maxNombreFact1 = 320;
					maxNombreFact2 = 255;
					maxNombreFact3 = 375;
					maxNombreFact4 = 300;
				}

				// If any row has a product discount, or the invoice discount is non-zero, every
				// row gives up the width of the discount column, not only the discounted rows.
				for (int j = 0; j < cajns.length; j++) {
					if (cajns[j].getDescuento() > 0 || porcDesc != 0)
						AlMenosUnDescuentoPorProducto = true;
				}
				
				boolean mostrarNumRemesa = ConfiguracionFactura.mostrarIdRemesa(actividad);

				for (int i = 0; i < cajns.length; i++) {
					if (tipoFac == 1 || tipoFac == 5)
						maxNombre = maxNombreFact1;
					if (tipoFac == 2 || tipoFac == 6) {
						maxNombre = maxNombreFact2;
					}
					if (tipoFac == 3 || tipoFac == 7) {
						maxNombre = maxNombreFact3;
					}
					if (tipoFac == 4 || tipoFac == 8)
						maxNombre = maxNombreFact4;
					if (tipoFac == 9 || tipoFac == 10)
						maxNombre = 200;

					//Si se quieren ocultar los precios, el 2º nombre puede ser mayor
					if(!mostrarPrecio){
						maxNombre+=165;
						if(OchoLineas)
							maxNombre+=200;
					}

					nombArt[i] = cajns[i].getDescripcion();
					String datosLote = cajns[i].getDatosLote();
					String datosAdic = cajns[i].getDatosAdic();

					if (AlMenosUnDescuentoPorProducto) {
						if (tipoFac == 1 || tipoFac == 5)
							if (OchoLineas)
								maxNombre -= 98;
							else
								maxNombre -= 49;
						if (tipoFac == 2 || tipoFac == 6)
							if (OchoLineas)
								maxNombre -= 92;
							else
								maxNombre -= 47;
						if (tipoFac == 3 || tipoFac == 7)
							if (OchoLineas)
								maxNombre -= 90;
							else
								maxNombre -= 46;
						if (tipoFac == 4 || tipoFac == 8)
							if (OchoLineas)
								maxNombre -= 82;
							else
								maxNombre -= 52;
					}

					// These extra reductions make room for the "(dscprod..%)" and "(dscfac..%)"
					// suffixes appended below.
					if (cajns[i].getDescuento() > 0 || porcDesc != 0) {
						if (cajns[i].getDescuento() > 0)
							maxNombre -= 10;
						if (porcDesc != 0)
							maxNombre -= 11;
					}

					int length = maxNombre - datosLote.length()
							- datosAdic.length();

					// The floor of 3 keeps substring's end index positive when lot and extra data
					// alone exceed the limit.
					if (length < 3)
						length = 3;

					
					// The remittance prefix is added before truncation, so it counts toward the
					// limit and can be cut by substring.
					if(mostrarNumRemesa && cajns[i].getIdRemesa().length()>0)
						nombArt[i]="("+cajns[i].getIdRemesa()+") "+nombArt[i];

					if (cajns[i].getDescuento() > 0 && porcDesc != 0) {

						if (nombArt[i].length() + datosLote.length()
								+ datosAdic.length() > maxNombre) {
							nombArt[i] = nombArt[i].substring(0, length) + "...";
						}
						nombArt[i] = nombArt[i] + " " + datosLote + " "
								+ datosAdic + " (" + getString(R.string.dscprod)
								+ cajns[i].getDescuento() + "%+"
								+ getString(R.string.dscfac) + porcDesc + "%)";
					} else {
						if (nombArt[i].length() + datosLote.length()
								+ datosAdic.length() > maxNombre) {
							nombArt[i] = nombArt[i].substring(0, length) + "...";
						}
						if (porcDesc != 0) {
							nombArt[i] = nombArt[i] + " " + datosLote + " "
									+ datosAdic + " ("
									+ getString(R.string.dscfac) + porcDesc
									+ "%)";
						} else {
							if (cajns[i].getDescuento() > 0) {
								nombArt[i] = nombArt[i] + " " + datosLote + " "
										+ datosAdic + " ("
										+ getString(R.string.dscprod)
										+ cajns[i].getDescuento() + "%)";
							} else {
								if (cajns[i].getDescripcion().length()
										+ datosLote.length() + datosAdic.length() > maxNombre) {
									nombArt[i] = nombArt[i].substring(0, length)
											+ "... " + datosLote + " " + datosAdic;
								} else
									nombArt[i] = nombArt[i] + " " + datosLote + " "
											+ datosAdic;
							}
						}
					}
					codArt[i] = cajns[i].getCodTx();
					cantArt[i] = cajns[i].getCantidad();
					precArt[i] = (float)cajns[i].getPrecio();
					importeIvaAlbaran[i] = cajns[i].getImporteIvaAlbaran();
					importeRecargoAlbaran[i] = cajns[i].getImporteRecargoAlbaran();
					
					// TipoDeCalculo0 rounds discounts per unit and multiplies by quantity; the
					// other path applies the invoice discount to the unrounded line total.
					// Example: price 10, product 15%, invoice 10%, quantity 3: per unit 1.5 and
					// 0.85 give 3 x 7.65 = 22.95; per line 30 - 4.5 - 2.55 = 22.95. The two paths
					// differ only through rounding.
					if(TipoDeCalculo0){

						float descuentoprodUni= df.redondeo((float) (cajns[i].getPrecio()* (float)cajns[i].getDescuento() / 100.0));  
						float descuentofacUni= df.redondeo(((float)(cajns[i].getPrecio()-descuentoprodUni) * (float)porcDesc)/100);	
						
						//Bases Imponibles con descuentos
						BIcondescuentos[i]= (float) (cajns[i].getCantidad()* (cajns[i].getPrecio()- descuentoprodUni - descuentofacUni));
						
						//Precios Unitarios con Descuentos
						float montoConDescuentoTotUni=(float) ((float)cajns[i].getPrecio()- descuentoprodUni - descuentofacUni);
						MontosUnitariosConDescuentos[i]=montoConDescuentoTotUni;

					}else{
						float descuentoprodUni= df.redondeo((float) (cajns[i].getPrecio(	)* (float)cajns[i].getDescuento() / 100.0)); 
						float descuentoprodTot= cajns[i].getCantidad()*descuentoprodUni;
						float descuentofacTot= (float) ((cajns[i].getCantidad()*cajns[i].getPrecio()-descuentoprodTot)* (float)porcDesc / 100.0);	
						
						//Bases Imponibles con descuentos
						BIcondescuentos[i]= (float)((cajns[i].getCantidad()*cajns[i].getPrecio()-descuentoprodTot - descuentofacTot));
						
						//Precios Unitarios con Descuentos
						float descuentofacUni=df.redondeo((float) ((float)(cajns[i].getPrecio()-descuentoprodUni) * (float)porcDesc / 100) );
						float montoConDescuentoTotUni=(float) ((float)cajns[i].getPrecio()- descuentoprodUni - descuentofacUni);
						MontosUnitariosConDescuentos[i]=montoConDescuentoTotUni;
						
					}

					// A tax rate of -1 marks an untaxed product; both rates are then sent as 0,
					// and a surcharge of -1 is likewise sent as 0.
					if (cajns[i].getIva() == -1) {
						porcIva[i] = 0;
						porcEqui[i] = 0;
					} else {
						porcIva[i] = (float) cajns[i].getIva();
						if (cajns[i].getPorcRecargoEquivalencia() == -1)
							porcEqui[i] = 0;
						else
							porcEqui[i] = cajns[i].getPorcRecargoEquivalencia();
						// Forces the unit-price column on, overriding the mostrarPVP preference,
						// for taxed rows with quantity above 1 in the per-unit mode.
						if (cajns[i].getCantidad() > 1 && cajns[i].getIva() > 0 && TipoDeCalculo0)
							MostrarPvp = true;
	
					}
				}

				
				float montoDescBI= descuento+descProd;
				// pref now points to a different preferences file, and this one is what GestorPdf
				// receives; tipoFac was already read from archivoPreferencias.
				pref = getSharedPreferences(
						"PreferenciasUsuarios", MODE_PRIVATE);
				int tipo = 1; // factura
				float porcRet2 = 0;

				// The document type starts as invoice and is overridden by the quote or
				// delivery-note radios; porcRet2 is set whenever retention is checked, whatever
				// the type.
				if (((CheckBox) findViewById(R.id.checkBoxRetencion))
						.isChecked()) {
					tipo = 2; // factura retencion
					porcRet2 = porcRet;
				}

				if (((RadioButton) findViewById(R.id.radioPresupuesto))
						.isChecked()) {
					tipo = 3; // presupuesto
					if (((CheckBox) findViewById(R.id.checkBoxRetencion))
							.isChecked())
						tipo = 4; // presupuesto retencion
				} else {
					if (((RadioButton) findViewById(R.id.radioAlbaran))
							.isChecked()) {
						tipo = 5; // albaran
						if (((CheckBox) findViewById(R.id.checkBoxRetencion))
								.isChecked())
							tipo = 6; // albaran retencion
					}
				}
				
				DatePicker pickEm=(DatePicker) findViewById(R.id.fechaEmision);
				// DatePicker months start at 0, hence +1; parts are not zero-padded, e.g. day 5,
				// month index 2 gives "5/3/" and the year.
				String fecha = pickEm.getDayOfMonth()+"/"+ (pickEm.getMonth() + 1)+"/"+pickEm.getYear();
				
				DatePicker pickVn=(DatePicker) findViewById(R.id.fechaVencimiento);
				String fechaVen= pickVn.getDayOfMonth()+"/"+ (pickVn.getMonth() + 1)+"/"+pickVn.getYear();
				
				String coment = ((EditText) findViewById(R.id.editComentario))
						.getText().toString();
				Spinner spinClientes = (Spinner) findViewById(R.id.spinnerCliente);
				SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinClientes
						.getAdapter();
				Cursor c = adapt.getCursor();
				Cliente cliente = null;
				// If no row is selected or the database does not open, cliente stays null and is
				// passed as such to GestorPdf.
				if (c.moveToPosition(spinClientes.getSelectedItemPosition())) {
					if (abrirBaseDatos()) {
						String cliNom = "";
						String dir = "";
						String ciud = "";
						String nif = "";
						String clitelefono = "";
						String cliprovin = "";
						String clipais = "";
						Cursor c2 = mDbHelper.getmDb().rawQuery(
								"SELECT * FROM Clientes WHERE IdCliente="
										+ c.getInt(0) + " AND Idusuario=" + GestionUsuarios.getIdUsuario(actividad), null);
						if (c2.moveToFirst()) {
							int numIdentCli=c2.getInt(c2.getColumnIndex("NumCliente"));							
							// The client number is prefixed only when positive, e.g. 12 gives "12
							// - " and the name.
							cliNom = (numIdentCli>0?numIdentCli + " - ":"") + c2.getString(2);
							if (c2.getString(3) != null)
								dir = c2.getString(3);
							ciud = c2.getString(4);
							nif = c2.getString(8);

                            String taxRateId = c2.getString(c2.getColumnIndex("TaxId"));
                            // TaxId is appended to the NIF, separated by " / " only when a NIF
                            // exists.
                            if(taxRateId.length()>0){
                                if(nif.length()>0)
                                    nif+=" / ";
                                nif+=taxRateId;
                            }

							clitelefono = c2.getString(9);
							cliprovin = c2.getString(6);
							clipais = c2.getString(7);
							cliente = new Cliente(c.getInt(0),
									cliNom, dir, clipais, cliprovin,
									c2.getString(5), ciud, nif, clitelefono,
									c2.getString(2));

						}
					}
				}
				String sNum=((EditText) findViewById(R.id.editNumero)).getText().toString();
				// An empty number field is treated as 0.
				if(sNum.length()==0)
					sNum="0";
				int num = Integer.valueOf(sNum);
				// The dialog is cancelable, so a cancelled dialog skips generation; the check is
				// repeated before the file is written.
				if (pDialog.isShowing()) {
					
					if(((RadioButton) findViewById(R.id.radioFactura))
							.isChecked()){
						pdf = new GestorPdf(nombArt, codArt,
								cantArt, precArt, porcIva, BIcondescuentos, descuento,
								descProd, porcEqui, porcRet2, montoDescBI, subtotal, coment, tipo,
								pref, num, fecha, fechaVen, actividad, mDbHelper,
								cliente,MontosUnitariosConDescuentos, retencion, baseImp,MostrarPvp,
								TipoDeCalculo0,IVA_TOT1,IVA_TOT2,IVA_TOT3,Recargo_TOT1,
								  Recargo_TOT2, Recargo_TOT3, BI_TOT0_SINIVA, BI_TOT1, BI_TOT2,BI_TOT3,porc_IVA_TOT1,porc_IVA_TOT2,porc_IVA_TOT3,porc_EQUI_TOT1,
								  porc_EQUI_TOT2,porc_EQUI_TOT3, false,tipoDocumento,redondearTotales,importeIvaAlbaran,importeRecargoAlbaran);
					}else{
						pdf = new GestorPdf(nombArt, codArt,
							cantArt, precArt, porcIva, BIcondescuentos, descuento,
							descProd, porcEqui, porcRet2, montoDescBI, subtotal, coment, tipo,
							pref, num, fecha, fechaVen, actividad, mDbHelper,
							cliente,MontosUnitariosConDescuentos, retencion, baseImp,MostrarPvp,
							TipoDeCalculo0,IVA_TOT1,IVA_TOT2,IVA_TOT3,Recargo_TOT1,
							  Recargo_TOT2, Recargo_TOT3, BI_TOT0_SINIVA, BI_TOT1, BI_TOT2,BI_TOT3,porc_IVA_TOT1,porc_IVA_TOT2,porc_IVA_TOT3,porc_EQUI_TOT1,
							  porc_EQUI_TOT2,porc_EQUI_TOT3,false,tipoDocumento,redondearTotales,importeIvaAlbaran,importeRecargoAlbaran);
					}

					pdf.setMostrarPrecios(mostrarPrecio);
					// Marked paid if the toggle is on or the stored invoice is already paid.
					if (pagadototal.isChecked()
							|| (IDFactura > 0 && mDbHelper.isFacturaPagada(IDFactura)))
						pdf.setPagada(true);
					if (pDialog.isShowing()) {
						// The previous PDF is deleted before a new one is written, so only the
						// latest file remains.
						if (ruta != null) {
							File arch = new File(ruta);
							if (arch.exists())
								arch.delete();
						}

						// A format outside 1 to 10 writes nothing and leaves ruta unchanged.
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
						runOnUiThread(new Runnable() {
							public void run() {
								if (pDialog.isShowing())
									try {
										// Dismiss can throw if the window is gone; the exception
										// is ignored.
										pDialog.dismiss();
									} catch (Exception x) {
									}
								// The print dialog opens only for a plain generation, not while
								// deleting a payment, updating or sending.
								if (!borrandoPago && !actualizar && !enviar)
									abrirDialogoImprimir();

							}
						});

						// Posted after the dismiss runnable, so it runs after it on the UI thread.
						runOnUiThread(OnGenerateFinished);
					}

				}

			}
		});
		trd.start();
		return ruta;
	}

	public DbAdapter mDbHelper;
}
