package com.welrorix.facturacion.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.PersonalizacionTextos;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.objetos.ProductoPorFactura;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import java.util.ArrayList;

/**
 * Reads and writes the app's SQLite tables through mDb, and keeps running tax totals for invoices
 * and albaranes in its fields. The totals only ever grow with +=, so call the matching reset
 * method before adding the lines of a new document.
 */
public class DbAdapter {

	private final Context mCtx;

	private SQLiteDatabase mDb;

	/**
	 * There are three IVA slots for an invoice. Slot n always pairs IVA_TOTn, BI_TOTn and
	 * porc_IVA_TOTn for one rate. BI_TOT0_SINIVA collects the base of lines whose rate is 0 or -1.
	 */
	private float IVA_TOT1, IVA_TOT2, IVA_TOT3;
	private float BI_TOT1, BI_TOT2, BI_TOT3, BI_TOT0_SINIVA;
	private float porc_IVA_TOT1, porc_IVA_TOT2, porc_IVA_TOT3;

	/**
	 * These have the same layout as the invoice totals, kept in separate fields so an albaran can
	 * be totalled without touching the invoice sums.
	 */
	private float IVA_TOT1_ALB, IVA_TOT2_ALB, IVA_TOT3_ALB;
	private float BI_TOT1_ALB, BI_TOT2_ALB, BI_TOT3_ALB, BI_TOT0_SINIVA_ALB;
	private float porc_IVA_TOT1_ALB, porc_IVA_TOT2_ALB,
			porc_IVA_TOT3_ALB;
	/**
	 * Each flag marks a slot already taken by a rate that differs from all three preference rates.
	 * The flags survive between calls until InicializarImportesImpuestosAlbaran clears them.
	 */
	boolean iva1Cambiado_ALB = false, iva2Cambiado_ALB = false,
			iva3Cambiado_ALB = false;
	boolean equi1Cambiado_ALB = false, equi2Cambiado_ALB = false,
			equi3Cambiado_ALB = false;

	private float Recargo_TOT1, Recargo_TOT2, Recargo_TOT3;
	private float Recargo_TOT1_ALB, Recargo_TOT2_ALB, Recargo_TOT3_ALB;

	private float  porc_EQUI_TOT1_ALB,
			porc_EQUI_TOT2_ALB, porc_EQUI_TOT3_ALB;
	boolean iva1Cambiado = false, iva2Cambiado = false,
			iva3Cambiado = false;
	boolean equi1Cambiado = false, equi2Cambiado = false,
			equi3Cambiado = false;

	private float porc_EQUI_TOT1, porc_EQUI_TOT2,
			porc_EQUI_TOT3;

	private float baseImp;
	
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

		// Adds one line's IVA, recargo and taxable base into the _ALB totals. Type 0 subtracts
		// both discounts per unit, rounds per unit and then multiplies by quantity. Any other type
		// applies DescuentoFacturaPorProd once to the line total and rounds that total. Example
		// with precio 10, DescuentoSobreProd 1, DescuentoFacturaPorProd 2, cantidad 3 and IVA 21:
		// type 0 gives a base of 7*3=21 and IVA of 1.47*3=4.41. Any other type gives a base of
		// 9*3-2=25 and IVA of 5.25.
		boolean TipoDeCalculo0;
		SharedPreferences preferenciasFactura = mCtx.getSharedPreferences(
				"PreferenciasFactura",
				Context.MODE_PRIVATE);
		if (TipoCalculoOriginal==0) {
			TipoDeCalculo0=true;
		}
		else TipoDeCalculo0=false;
		// Unset preferences read as 0. So if a preference rate is unset, a line with porcIva 0
		// matches that slot, not the exempt base. A line with porcIva -1 still goes to the exempt
		// base.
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
			// An unknown rate claims the first free slot, in order 1, 2, 3. The replacement is
			// only held in a local variable, so on the next call the slot is read from preferences
			// again. A rate of 0 or -1 sets the flag but leaves the preference rate in place.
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
		// Slots are tested in order 1, 2, 3, so if two preferences hold the same rate, slot 1
		// takes it. There is no exempt bucket for recargo, so an equivalence that matches no slot
		// adds nothing.
		if (porcentajeEqui1 == porcEquiv) {

			// A positive importeRecargo is taken as already computed and added as it is. A value
			// of 0 or less makes the method recompute it from price, discounts and quantity.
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
			// A rate that matches no slot and is neither 0 nor -1 is left out of every IVA and
			// base total. This happens, for example, with a fourth distinct rate once all three
			// slots are used.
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
			// The invoice discount is subtracted once from the line total, not per unit. With
			// precio 10, DescuentoSobreProd 1, discount 2 and cantidad 3, the base is 25 rather
			// than 21.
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
	 * Clears the invoice totals, rates and slot flags, and baseImp. The albaran fields are left
	 * untouched.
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
	 * Clears only the _ALB totals, rates and flags. The invoice totals are left untouched.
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


	public int getIdClienteNuevo(int usuario) {
		int id = 0;
		// Returns the current highest IdCliente for the user. With no clients, MAX yields one NULL
		// row, which getInt reads as 0.
		Cursor cur = mDb.rawQuery("SELECT MAX(IdCliente) FROM "
				+ "Clientes" + " WHERE idusuario="
				+ usuario, null);
		if (cur.moveToFirst()) {
			id = cur.getInt(0);
		}
		cur.close();
		return id;
	}

	
	public ArrayList<Item> getCategorias(int idUsuario) {
		ArrayList<Item> categs = new ArrayList<Item>();

		// Rows with Idusuario 0 are shared, so they are listed for every user alongside the user's
		// own categories.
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
			String sql = "INSERT INTO SubidasPendientes (ruta) VALUES (?)";

			mDb.execSQL(sql, new Object[] { file });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	public void deletePendUpload(String file) {
		// Removes every row with this path, including duplicates.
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
			// The result of each insert is ignored, so a failed file is skipped and the remaining
			// ones are still added.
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


		Cursor c = mDb.rawQuery("SELECT * FROM "
				+ "SubidasPendientes",
				null);
		ArrayList <String> files= new ArrayList <String>();
		if (c.moveToFirst()) {

			do {
				// Only the first column of each row is read as the file path.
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
		// Stays -1 when the article is missing or its Lote is not 1.
		float ret = -1;

		Cursor c = mDb.rawQuery(
				"SELECT Lote, Cantidad FROM " + "Articulos"
						+ " WHERE " + "Id" + "=" + idArt, null);

		if (c.moveToFirst()) {
			if (c.getInt(0) == 1) {
				// Cantidad is read as an int, so any fractional part is dropped before the value
				// is widened back to float.
				ret = c.getInt(1);
			}
		}
		c.close();

		return ret;

	}

	public String getDirLibreCli(int cliCod) {
		// Returns "" when no client has this id, and null when the stored value is NULL.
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
		int tipo=ctx.getSharedPreferences(
				"PreferenciasFactura",
				Context.MODE_PRIVATE).getInt("cabeceraPdf", 0);
		String resp=ctx.getString(R.string.txfacturamayus);
		// Any value other than 0, 1 or 2 keeps the invoice heading set above.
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
				// The indices follow the column order of the Clientes table under SELECT *.
				// Columns 1 and 13 to 15 are not read.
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
		// A null nombre becomes the text "null", so the query finds nothing rather than failing.
		String nombreArg = String.valueOf(nombre);
		// Matches either Nombre or NombreComercial and returns the first row in name order, or
		// null if no row matches.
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
		// Columns 0 to 2 come from the article, and a.* starts at index 3, which is what the
		// getters below rely on. Lines whose article no longer exists are dropped by the INNER
		// JOIN. When cabecera is true, lines with IdAux > 0 are added and described as the albaran
		// label plus the Facturas number. That label is bound to the single ? parameter.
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
			// The discount percentage is fetched once per call, and only when the invoice has at
			// least one line.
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
		// Returned as is when no article has this id.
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

}
