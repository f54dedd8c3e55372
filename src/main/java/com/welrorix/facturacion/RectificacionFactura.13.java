package com.welrorix.facturacion;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.Utiles;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RectificacionFactura extends Activity{
	private int nroPresupuesto = 0;		// Sera igual a 0 cuando no hay ningun presupuesto asociado

	private int IDFactura = 0;		// Esta factura se acaba de crear, asi que no tiene Id asignado
	private AdaptadorCajon productos = null;
	private float subtotal = (float) 0.00;
	private float retencion = (float) 0.00;
	private float descuento = (float) 0.00;
	private float descProd = (float) 0.00;
	private float baseImp = (float) 0.00;
	private float montoPagado =(float) 0.00;
	private float montoPagosSinPagar = (float) 0.00;
	private float porcRet;

	private	String ruta = null;		// La ruta donde se ha guardado esta nueva factura
	private CheckBox mcbPagada = null; 
	private CheckBox mcbEnviada;
	private boolean RegimenEspecial1_tablaFactura = false;
	private boolean mostrarPrecio;				   //Si es 'false' estas ocultando los precios en el PDF
	private boolean cargando = false;			//Estoy cargando?
	private boolean radfacInicial = false;
	private boolean radAlbInicial = false;		//Si vengo de editar un albaran en vez de una factura

	private ToggleButton pagadototal;
	private boolean mostrarRegimenEspecial1;

	private int tipoDocumento;
	private boolean redondearTotales;

	/* CARGAR FACTURA */
	private void cargarFormulario(){
		
		// cargando stays true for the whole load and is only set back to false at the end of this
		// method.
		cargando = true;
		if(abrirBaseDatos()){
        	Cursor cur = mDbHelper.getmDb().rawQuery("SELECT * FROM Facturas WHERE id=" + IDFactura +
        			" AND Idusuario=" + GestionUsuarios.getIdUsuario(this),null);
        	// Tax and base accumulators start at zero before products add to them; this also
        	// clears retencion, which is read again below.
        	InicializarImportesImpuestos();
        	if (cur.moveToFirst()){

        		if(tipoDocumento==1){
        			mostrarPrecio = (cur.getInt(cur.getColumnIndex("OcultarPrecios")) == 0) ? true : false;
	        		if(mostrarPrecio == false)	{ //Se marco no mostrar precios
	        			((CheckBox)findViewById(R.id.cbSinPrecio)).setChecked(true);
	        		}
	
	        		((CheckBox) findViewById(R.id.cbProdsRecibidos)).setChecked(cur.getInt(
	        				cur.getColumnIndex("ProdsRecibidos")) == 1?true:false);
        		}

        		// The hidden-client clause keeps the invoice's own client in the list, otherwise
        		// the selection loop below could not find a client hidden after the invoice was
        		// made.
        		Cursor clientes;
        		Spinner spCli = (Spinner)findViewById(R.id.spinnerCliente);
        		//DATOS CLIENTES
        		String oculto = " AND (Ocultar=0 " + (IDFactura > 0?
        				(" OR IdCliente = (SELECT Cliente FROM Facturas WHERE id=" + IDFactura + ")" ) :"")
        				+ ")";		// Mostrar el cliente inicial aun que este oculto
        		if(ConfiguracionFactura.VerNombreComercial(actividad, archivoPreferencias)){
        			clientes = mDbHelper.getmDb().rawQuery("SELECT IdCliente, NombreComercial FROM " +
        					"Clientes WHERE Idusuario=" + GestionUsuarios.getIdUsuario(this) + 
        					" AND " + "TipoPersona" + "=" + tipoDocumento +
        					oculto + " ORDER BY NombreComercial", null);
        		} else{
        			clientes = mDbHelper.getmDb().rawQuery("SELECT IdCliente, Nombre FROM Clientes " +
        					"WHERE Idusuario=" + GestionUsuarios.getIdUsuario(this) + 
        					" AND " + "TipoPersona" + "=" + tipoDocumento +
        					oculto + " ORDER BY Nombre", null);
        		}
        		if (clientes.moveToFirst()){
        			do{
        				// Column 2 of the invoice holds its client id; when it matches, the cursor
        				// jumps to the last row so the loop ends after this pass.
        				if(cur.getInt(2) == clientes.getInt(0)){
        					spCli.setSelection(clientes.getPosition());
        					clientes.moveToLast();//Para terminar el ciclo
        				}
        			}while (clientes.moveToNext());
        		}
        		//Guardo la ruta donde se guarda la factura
        		ruta = cur.getString(10);

        		//Ahora RadioButtons de Opciones -> 1 y 3 = Factura, 2 = Presupuesto, 4 = Albaran
        		if(cur.getInt(3) == 1 || cur.getInt(3) == 3){
        			// Invoices (type 1 or 3) cannot go back to budget or albaran.
        			radfacInicial = true;
        			((RadioButton)findViewById(R.id.radioFactura)).setChecked(true);
        			((RadioButton)findViewById(R.id.radioPresupuesto)).setEnabled(false);
        			((RadioButton)findViewById(R.id.radioAlbaran)).setEnabled(false);
        		} else if (cur.getInt(3) == 2){
        			radfacInicial = false;
        			((RadioButton)findViewById(R.id.radioPresupuesto)).setChecked(true);
        		} //Else, es cualquier otra cosa, no hago nada
        		else if(cur.getInt(3) == 4){
        			radAlbInicial = true;
        			((RadioButton)findViewById(R.id.radioAlbaran)).setChecked(true);
        			// An albaran already linked to an invoice cannot change type or client.
        			int facAsoc = mDbHelper.isAlbaranFacturado(IDFactura);
        			nroPresupuesto=0;
        			if(facAsoc > 0 ){
        				//Ya esta asociado a una factura, bloquear todas las opciones...
        				bloquearFuncionesAlbaran(R.string.cli_bloqueado_albaran_en_uso);
        				((RadioButton)findViewById(R.id.radioPresupuesto)).setEnabled(false);
        				((RadioButton)findViewById(R.id.radioFactura)).setEnabled(false);
        				spCli.setEnabled(false);
        				TextView txAsignado = (TextView) findViewById(R.id.txAsignadoA);
        				txAsignado.setVisibility(View.VISIBLE);
        				// facAsoc is reused: it goes from the linked invoice id to that invoice's
        				// number for display.
        				facAsoc = mDbHelper.getNumeroFactura(facAsoc);
        				txAsignado.setText(this.getString(R.string.asginado_a_factura) + " " + facAsoc);

        			}
        			// The import button is hidden for every albaran, linked or not.
        			findViewById(R.id.btImportarAlbaran).setVisibility(View.GONE);
        		}

        		//FECHAS y MEDIO DE PAGO
        		String fecha;
        		DatePicker pickEmision = ((DatePicker)findViewById(R.id.fechaEmision));
        		int dia,mes,anio,i,j,yearemision=0,monthemision=0,dayOfMonthemision=0,yearvenc=0,monthvenc=0,dayOfMonthvenc=0;
        		fecha = cur.getString(8);
        		// Dates are stored as day/month/year split by "/"; without two slashes substring
        		// or valueOf throws. The month is cut by one because DatePicker months start at
        		// zero.
        		i = fecha.indexOf("/");
        		dia = Integer.valueOf(fecha.substring(0, i));
        		j = fecha.indexOf("/",i + 1);
        		mes = Integer.valueOf(fecha.substring(i+1,j)) - 1;
        		anio = Integer.valueOf(fecha.substring(j+1));
        		yearemision = anio;
        		// The month is raised back by one here so daysBetween2 gets calendar months.
        		monthemision = mes + 1;
        		dayOfMonthemision = dia;

        		pickEmision.updateDate(anio,mes,dia);

        		((DatePicker)findViewById(R.id.fechaEmisionPago)).updateDate(anio,mes,dia);

        		DatePicker pickVencim = ((DatePicker)findViewById(R.id.fechaVencimiento));

        		fecha = cur.getString(13);
        		i = fecha.indexOf("/");
        		dia = Integer.valueOf(fecha.substring(0, i));
        		j = fecha.indexOf("/",i + 1);
        		mes = Integer.valueOf(fecha.substring(i+1,j)) - 1;
        		anio = Integer.valueOf(fecha.substring(j+1));
        		yearvenc = anio;
        		monthvenc = mes + 1;
        		dayOfMonthvenc = dia;

        		pickVencim.updateDate(anio,mes,dia);
        		
        		((DatePicker)findViewById(R.id.fechaVencimientoPago)).updateDate(anio,mes,dia);

        		//Seleccionar los dias de vencimiento segun la diferencia entre las fechas
        		int diferencia = Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision);
        		spinnerDIAS = (Spinner)findViewById(R.id.spDiasVenc);
        		// Only 0, 15, 30, 45, 60 and 90 days map to spinner entries; any other gap leaves
        		// the spinner where it was.
        		switch(diferencia){
        		case 0:
        			spinnerDIAS.setSelection(0);
        			break;
        		case 15:
        			spinnerDIAS.setSelection(1);
        			break;
        		case 30:
        			spinnerDIAS.setSelection(2);
        			break;
        		case 45:
        			spinnerDIAS.setSelection(3);
        			break;
        		case 60:
        			spinnerDIAS.setSelection(4);
        			break;
        		case 90:
        			spinnerDIAS.setSelection(5);
        		}
        		// Runs after the spinner is set so the due date follows the selected term.
        		actualizarVencDias();	//Actualiza la fecha de vencimiento de la factura

        		/*MONTOS
				 * Averiguar el monto de la retencion */
        		if(cur.getFloat(4) != 0){
        			retencion = df.redondeo(cur.getFloat(4));
        			((CheckBox)findViewById(R.id.checkBoxRetencion)).setChecked(true);
        			((TextView)findViewById(R.id.textMontoRetencion)).setText(formateador.format(retencion));
        			// The special regime flag is only read when the invoice has a retention
        			// amount.
        			if(cur.getInt(cur.getColumnIndex("RegimenEspecial1")) != 0){
        				RegimenEspecial1_tablaFactura = 
        						(cur.getInt(cur.getColumnIndex("RegimenEspecial1")) == 1)?true:false;
        				if(RegimenEspecial1_tablaFactura){
        					((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setChecked(true);
        					((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setVisibility(View.VISIBLE);
        				} else{
        					((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setChecked(false);
        				}
        			} else{
        				((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setChecked(false);
        				if(!mostrarRegimenEspecial1)
        					((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setVisibility(View.GONE);
        			}
        		}

        		((EditText)findViewById(R.id.editDescripcion)).setText(cur.getString(16));

        		subtotal = df.redondeo(cur.getFloat(6));
        		((TextView)findViewById(R.id.textSubTot)).setText(formateador.format(subtotal));

        		descProd = 0;
        		Cursor curProd = mDbHelper.getmDb().rawQuery("SELECT * FROM ArticulosPorFactura " +
        				"WHERE NumeroFactura=" + IDFactura + " AND Idusuario=" +
        				this.getSharedPreferences("PreferenciasUsuarios",MODE_PRIVATE).getInt("idUsuario", 0),null);
        		baseImp = 0;
        		float cant,prec,descuentoPorProducto,DescuentoFacturaPorProd,porcIva,porcEquiv,porcdescuentofactura;
        		porcdescuentofactura = cur.getFloat(18);// porcentaje de descuento de la factura
        		
        		boolean hayAlbaranes = false; // Para bloquear funciones en la factura
        		// Each albaran is loaded once per run of consecutive rows with the same IdAux; the
        		// same IdAux further down after other rows is loaded again.
        		int idAux_anterior = 0; // Para no cargar varias veces los albaranes con productos multiplicados
        		
        		if (curProd.moveToFirst()){
        			int colAlbaran = curProd.getColumnIndex("IdAux"); // Si no -1
        			do {
        				
        				CajonProducto cajon = null;
        				int idAux = curProd.getInt(colAlbaran);
        				
        				// IdAux 0 marks a plain product row; any other value is the albaran the
        				// row belongs to.
        				if(idAux == 0){
        					// No es un albaran, sino un producto
	        				Cursor c1 = mDbHelper.getmDb().rawQuery("SELECT * FROM Articulos WHERE Id="
	        						+ curProd.getInt(0), null);
	        				if(c1.moveToFirst()){
	        					String codigo;
	                			//Un codigo nulo se muestra como " "
	                			if(c1.getString(4) == null)
	                				codigo = " ";
	                			else
	                				codigo = c1.getString(4);
	                			
	                			String datosLote = "";
	                			// The lot data is only built when column 10 of the article is 1.
	                			if(c1.getInt(10) == 1){
	                				// Habilitado el lote mas caduco
	                				datosLote = getDatosLote(c1.getFloat(12),curProd.getFloat(5),c1.getInt(11));
	                			}
	                			
	                			cajon = new CajonProducto(c1.getString(1),c1.getInt(0),curProd.getFloat(5),
	                					curProd.getFloat(2),curProd.getFloat(4),codigo,curProd.getInt(6),datosLote,curProd.getFloat(9));
	                			
	                			cajon.setDatosAdic(getDatosAdicionales(c1));
	                			cajon.setIdRemesa(c1.getString(c1.getColumnIndex("IdRemesa")));
	                			
	                			cant = curProd.getFloat(2);
	                			prec = curProd.getFloat(5);
		
	                			// Per-unit product discount, rounded: 10 percent of a 25.00 price
	                			// gives 2.50.
	                			descuentoPorProducto = df.redondeo(curProd.getInt(6) * prec / 100.0f);
		
	                			// Campo 'descuento general de factura'
	                			if(TipoDeCalculo0){// Descuento calculado por unidad
	                				DescuentoFacturaPorProd = df.redondeo((prec - descuentoPorProducto) 
	                						* porcdescuentofactura/100);
	                				df.redondeo((prec - descuentoPorProducto) 
	                						* (porcdescuentofactura/100) * cant);
	                			} else{
	                				DescuentoFacturaPorProd = df.redondeo((prec - descuentoPorProducto) 
	                						* cant * porcdescuentofactura/100);
	                				df.redondeo((prec - descuentoPorProducto) 
	                						* cant * (porcdescuentofactura/100));
	                			}
		
	                			porcIva = curProd.getFloat(curProd.getColumnIndex("Iva"));
	                			porcEquiv = curProd.getFloat(curProd.getColumnIndex("Equivalencia"));
	                			if (porcEquiv == -1) porcEquiv = 0; // -1 equivale a sin recargo
		
	                			//Calcular importe del Iva y BaseImponible
	                			CalcularImportesIvasYBasesImponibles(cant, prec, descuentoPorProducto,
	                					DescuentoFacturaPorProd, porcIva, 0);
		
	                			//actualizar el porcentaje de recargo de equivalencia y calcular el recargo
	                			CalcularRecargosdeEquivalencia(cant, prec, descuentoPorProducto, DescuentoFacturaPorProd, 
	                					porcEquiv, 0);
		
	                			// Per-product discount is rounded per unit and then multiplied by
	                			// quantity, so it matches the per-unit discount computed above.
	                			descProd = descProd + (df.redondeo(curProd.getInt(6)/100.0f*prec))*cant;
	        				}
	        				c1.close();
        				} else{
        					//Cargar productos del albaran
        					hayAlbaranes = true;
        					
        					if(idAux_anterior != idAux){
        						idAux_anterior = idAux;
        						CargarAlbaranes(idAux);
        					}
        				}
        				// The adapter is rebuilt on every product with an array one longer,
        				// keeping the order in which products are read.
        				if(cajon != null){
	        				if(productos == null){
	        					productos = 
	        							new AdaptadorCajon(this, new CajonProducto[]{cajon}
	        							,TipoDeCalculo0,mostrarPrecio);
	        				} else{
	        					CajonProducto[] cajones = new CajonProducto[productos.getListaCajones().length+1];
	        					System.arraycopy(productos.getListaCajones(), 0, cajones, 
	        							0, productos.getListaCajones().length);
	        					cajones[productos.getListaCajones().length] = cajon;
	        					productos = new AdaptadorCajon(this, cajones,TipoDeCalculo0,mostrarPrecio);
	        				}
	        			}
        			}while (curProd.moveToNext());
        			((ListaExpandible)findViewById(R.id.listaProductos)).setAdapter(productos);
        		}
        		curProd.close();
        		
        		// Any albaran row locks the albaran-related functions of this invoice.
        		if(hayAlbaranes)
        			bloquearFuncionesAlbaran(-1);

        		descuento = cur.getFloat(7);

				// Mostrar
        		DecimalFormat format = new DecimalFormat("0"); // El porcentaje en int, quito el nro. luego de la coma
				((TextView)findViewById(R.id.editDescuento)).setText(format.format(porcdescuentofactura));
				((SeekBar)findViewById(R.id.seekDescFac)).setProgress(Integer.valueOf
						(((TextView)findViewById(R.id.editDescuento)).getText().toString()));
				((TextView)findViewById(R.id.textDescuento)).setText(formateador.format(cur.getFloat(7) + descProd));
				//Actualizar ventana de productos
				if(productos != null) {
					productos.setPorcDescuento(Integer.valueOf
							(((TextView)findViewById(R.id.editDescuento)).getText().toString()));
					productos.notifyDataSetChanged();
				}

        		//Mostrar los Ivas, los Bases Imponibles y los Importes Totales
        		MostrarBasesImponibles();

        		float total = getTotal();
        		// The "#" pattern rounds the total to a whole number half to even, so 10.5 shows
        		// as 10.
        		if(redondearTotales)
        			((TextView)findViewById(R.id.textTotal)).setText((new DecimalFormat("#")).format(total));
				else
					((TextView)findViewById(R.id.textTotal)).setText(formateador.format(total));

        		((EditText)findViewById(R.id.editComentario)).setText(cur.getString(9));

        		// porcRet is only replaced when there is a retention; otherwise it keeps its
        		// earlier value, and NaN becomes 0.
        		if(cur.getFloat(4) != 0){
        			//Averiguar el Porcentaha de Retencion de la factura
        			porcRet = cur.getFloat(19);
        		}if(Float.isNaN(porcRet)) porcRet = 0;

        		((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total));
        		if(cur.getInt(11)==1)
        			mcbEnviada.setChecked(true);
        		else
        			mcbEnviada.setChecked(false);
        		// A paid invoice shows "0" left to pay; the partial payment branch below may
        		// overwrite it.
        		if(cur.getInt(12)==1){
        			mcbPagada.setChecked(true);
        			((TextView)findViewById(R.id.textMontoPorPagar)).setText("0");
        		} else {
        			mcbPagada.setChecked(false);
        		}
        	}
        	
        	montoPagado = 0;
        	montoPagosSinPagar = 0;
        	// Payments are read in idPago order and their cursor position is used as the array
        	// index, so each slot is filled once.
        	Cursor curPagos = mDbHelper.getmDb().rawQuery("SELECT * FROM PagosParciales WHERE " +
        			"idFactura" + " =" + cur.getInt(0) + " ORDER BY " +
        			"idPago" + " ASC",null);
        	if(curPagos.moveToFirst()){
        		CajonPagoParcial[] cajones = new CajonPagoParcial[curPagos.getCount()];
        		do{
        			boolean pagada = (curPagos.getInt(6) == 1)?true:false;
        			// Unpaid payments still count in montoPagado on the next line; they are kept
        			// apart here so they can be added back to the amount owed.
        			if(!pagada) montoPagosSinPagar += curPagos.getFloat(2);
        			boolean enviada = (curPagos.getInt(7) == 1)?true:false;
        			montoPagado += curPagos.getFloat(2);
        			cajones[curPagos.getPosition()] = new CajonPagoParcial(
        					curPagos.getString(3),
        					curPagos.getString(4),
        					curPagos.getString(5),
        					curPagos.getFloat(2),
        					curPagos.getInt(0),
        					pagada,
        					enviada);
        		}while(curPagos.moveToNext());
        		
        		AdaptadorPagoParcial adapt = new AdaptadorPagoParcial(this, cajones);
				((ListView)findViewById(R.id.listaPagosParciales)).setAdapter(adapt);
				// Payments already marked paid decide the balance: montoPagado counts every
				// payment and montoPagosSinPagar adds unpaid ones back. Total 100, payments of 30
				// paid and 20 unpaid: montoPagado 50, sinPagar 20, shown paid 30, left to pay 70.
				float montoPorPagar = getTotal()-montoPagado+montoPagosSinPagar;
				if(mostrarPrecio)
					findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado-montoPagosSinPagar));
				((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(montoPorPagar));
				// Once partial payments exist, the paid checkbox and toggle are locked and follow
				// the payment balance instead of user input.
				mcbPagada.setEnabled(false);
				pagadototal.setEnabled(false);
				// Exact float comparison: only a balance that comes out exactly zero marks the
				// invoice as fully paid.
				if(montoPorPagar == 0){
					pagadototal.setChecked(true);
					mcbPagada.setChecked(true);
				}
        	} else if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0")){
        		pagadototal.setChecked(true);
				mcbPagada.setChecked(true);
        	} else{
        		mcbPagada.setChecked(false);
        		pagadototal.setChecked(false);
        	}

        	cur.close();
        }
		TextView txt2 = (TextView)findViewById(R.id.textTotalDescProd);
		txt2.setText(formateador.format(descProd));

		TextView txt21 = (TextView)findViewById(R.id.textTotalDescGral);
		txt21.setText(formateador.format(descuento));

		cargando = false;
	}

	/**
	 * Builds the extra text for a product from expiry date, technical specs and free field; empty
	 * fields are skipped.
	 */
	private String getDatosAdicionales(Cursor cur){
		String datosAdic = "";

		if (ConfiguracionFactura.mostrarDatosAdic(this, archivoPreferencias)){
			String aux = cur.getString(cur.getColumnIndex("FechaCaducidad"));
			// Fecha de caducidad
			if(aux.length()>0){
				// Expiry is stored as yyyyMMdd; if it cannot be parsed it is left out and the
				// other fields are still added.
				try{
					datosAdic += getString(R.string.fecha_cad_abrev_pdf) + ": " 
							+ Utiles.getDateFormatShow().format((new SimpleDateFormat("yyyyMMdd")).parse(aux)) + ". ";
				} catch (ParseException e) {e.printStackTrace();}
			}
			// Especificaciones tecnicas
			aux = cur.getString(cur.getColumnIndex("EspecifTecnicas"));
			if(aux.length()>0)
				datosAdic += getString(R.string.espec_tec_abrev_pdf) + ": " + aux + ". ";
			// Campo libre
			aux = cur.getString(cur.getColumnIndex("CampoLibre"));
			if(aux.length()>0)
				datosAdic += aux;
		}
		return datosAdic;
	}

	/**
	 * Resets the three tax rates, their equivalence surcharges, the bases, the 0 percent base, the
	 * retention and the changed flags before totals are added up again.
	 */
	private void InicializarImportesImpuestos(){
		IVA_TOT1 = 0;
		IVA_TOT2 = 0;
		IVA_TOT3 = 0;
		Recargo_TOT1 = 0;
		Recargo_TOT2 = 0;
		Recargo_TOT3 = 0;
		retencion = 0;
		BI_TOT1 = 0;
		BI_TOT2 = 0;
		BI_TOT3 = 0;// Tipo impositivo 3
		BI_TOT0_SINIVA = 0;	// 0% o exentos
		porc_IVA_TOT1 = 0;
		porc_IVA_TOT2 = 0;
		porc_IVA_TOT3 = 0;
		porc_EQUI_TOT1 = 0;
		porc_EQUI_TOT2 = 0;
		porc_EQUI_TOT3 = 0;
		iva1Cambiado = false;
		iva2Cambiado = false;
		iva3Cambiado = false;
		equi1Cambiado = false;
		equi2Cambiado = false;
		equi3Cambiado = false;
	}

	public DbAdapter mDbHelper;
	boolean TipoDeCalculo0,iva1Cambiado,iva2Cambiado,iva3Cambiado,equi1Cambiado,equi2Cambiado,equi3Cambiado;
	private float IVA_TOT1,IVA_TOT2,IVA_TOT3; //Lleva las sumas de cada tipo
	private float BI_TOT1,BI_TOT2,BI_TOT3;
	private float Recargo_TOT1, Recargo_TOT2, Recargo_TOT3; //Lleva las sumas de cada tipo
	private float porc_IVA_TOT1, porc_IVA_TOT2, porc_IVA_TOT3; //Lleva ese porcentaje
	private float porc_EQUI_TOT1, porc_EQUI_TOT2, porc_EQUI_TOT3; 
	private float BI_TOT0_SINIVA; //Para el caso de 0% iva
	private String archivoPreferencias;
	private Spinner spinnerDIAS;
	private DecimalFormat formateador;
	private	DecimalFormatter df;

	Activity actividad;

}
