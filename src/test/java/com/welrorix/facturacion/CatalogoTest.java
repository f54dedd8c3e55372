/*
 * Robolectric tests of the catalogue screens. Most tests run Anfitrion.primeraEjecucion, reach
 * CatalogoDatos through main-menu row 5 and pick its rows by id (3 clients, 4 suppliers, 5
 * sellers, 6 products, 7 categories), then fill and save the forms as a user would. They check the
 * DBFacturacion tables with raw SQL through fila and columna, and the lists through their
 * adapters. Data a test needs beforehand is written straight into the tables with sql, articulo
 * and factura, each opening and closing its own connection. Excel files are built and read with
 * Apache POI's HSSF classes and chosen through FileExplorer, whose result goes back with
 * Anfitrion.devolver.
 */
package com.welrorix.facturacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.adaptadores.AdaptadorMenu;
import com.welrorix.facturacion.fileExplorer.FileExplorer;
import com.welrorix.facturacion.objetos.ElementoMenu;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

/** The catalogue: clients, suppliers, sellers, products and their categories. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {


	@Test
	public void clientesYProveedoresDesdeListaYFactura() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		CatalogoDatos catalogo = menu(principal, 5);

		ListaPersonas clientes = opcionCatalogo(catalogo, 3);
		Activity form = nuevo(clientes);
		escribir(form, R.id.editNombre, "Ferreteria Ruiz");
		escribir(form, R.id.editNombreComercial, "Ruiz SL");
		guardar(clientes, form);
		// A new client is saved with TipoPersona 0 and the first free NumCliente, 1.
		assertEquals("Ferreteria Ruiz|0|1", fila("SELECT Nombre, TipoPersona, NumCliente FROM Clientes"));

		// Tapping the row edits that same client: the count stays 1 and the typed city is stored.
		shadowOf(lista(clientes)).performItemClick(0);
		form = Anfitrion.siguiente(clientes);
		assertEquals("Ferreteria Ruiz", texto(form, R.id.editNombre));
		escribir(form, R.id.editCiudad, "Sevilla");
		guardar(clientes, form);
		assertEquals("Sevilla|1", fila("SELECT Ciudad, COUNT(*) FROM Clientes"));
		assertEquals("Ferreteria Ruiz;", titulos(clientes));

		ListaPersonas proveedores = opcionCatalogo(catalogo, 4);
		form = nuevo(proveedores);
		escribir(form, R.id.editNombre, "Maderas Norte");
		escribir(form, R.id.editNombreComercial, "Maderas Norte");
		guardar(proveedores, form);
		assertEquals("Maderas Norte;", titulos(proveedores));
		// Suppliers live in the same Clientes table and are told apart by TipoPersona 1.
		assertEquals("1", fila("SELECT TipoPersona FROM Clientes WHERE Nombre='Maderas Norte'"));

		// The invoice's new-client button: the client is saved and chosen in the client spinner.
		AltaFacturas factura = menu(principal, 1);
		factura.findViewById(R.id.botonclientenuevo).performClick();
		form = Anfitrion.siguiente(factura);
		escribir(form, R.id.editNombre, "Bar Central");
		escribir(form, R.id.editNombreComercial, "Bar Central");
		guardar(factura, form);
		Spinner sp = (Spinner) factura.findViewById(R.id.spinnerCliente);
		// The spinner lists only the clients, Ferreteria Ruiz and Bar Central, not the supplier,
		// and selects the one just made.
		assertEquals(2, sp.getCount());
		assertEquals(fila("SELECT IdCliente FROM Clientes WHERE Nombre='Bar Central' AND TipoPersona=0"),
				String.valueOf(sp.getSelectedItemId()));

		// The purchase order's button makes a supplier.
		AltaFacturas orden = menu(principal, 3);
		orden.findViewById(R.id.botonclientenuevo).performClick();
		form = Anfitrion.siguiente(orden);
		escribir(form, R.id.editNombre, "Papeles Sur");
		escribir(form, R.id.editNombreComercial, "Papeles Sur");
		guardar(orden, form);
		sp = (Spinner) orden.findViewById(R.id.spinnerCliente);
		// Here the two entries are the suppliers Maderas Norte and Papeles Sur.
		assertEquals(2, sp.getCount());
		assertEquals(fila("SELECT IdCliente FROM Clientes WHERE Nombre='Papeles Sur' AND TipoPersona=1"),
				String.valueOf(sp.getSelectedItemId()));
	}

	@Test
	public void importarClientesDeExcel() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		File xls = new File(Environment.getExternalStorageDirectory(), "clientes.xls");
		// escribirXls puts the header in row 0 and each further array in a row of its own, one
		// string cell per column.
		escribirXls(xls, new String[] { "Nombre", "Dir", "Ciudad", "CP", "Prov", "Pais", "NIF", "Tel", "Movil", "Part",
				"Fax", "Mail", "Comercial", "Num", "TaxId", "Contacto", "Cuenta", "Horario", "Notas", "Alta", "Rec", "Iva",
				"Reg", "Ocultar" },
				new String[] { "Talleres Gomez", "C/ Mayor 1", "Burgos", "09001", "Burgos", "Espana", "B123", "947000000",
						"", "", "", "t@gomez.es", "Talleres Gomez", "7", "", "", "", "", "", "", "N", "S", "N", "N" },
				new String[] { "Pinturas Lara", "", "Soria", "", "", "", "", "", "", "", "", "", "Pinturas Lara", "8", "", "",
						"", "", "", "", "N", "N", "N", "N" });
		// A client already there by the same name is updated, not doubled.
		sql("INSERT INTO Clientes (Nombre, NombreComercial, Ciudad, Idusuario) VALUES ('Talleres Gomez', 'TG', 'Vieja', "
				+ idUsuario() + ")");
		// The existing client is inserted before the list opens, so that both the list and the
		// import see it.
		ListaPersonas clientes = opcionCatalogo(menu(principal, 5), 3);

		// Excel icon, entry 0 (import), confirmation, then the file explorer; the chosen path
		// comes back through devolver.
		clientes.findViewById(R.id.imagenExcel2).performClick();
		elegir(0);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		FileExplorer explorador = Anfitrion.siguiente(clientes);
		pulsarArchivo(explorador, "clientes.xls");
		Anfitrion.devolver(clientes, explorador);
		// The import ends on another thread, so the titles are polled for up to 5000 ms.
		Anfitrion.esperarHasta(() -> titulos(clientes).equals("Pinturas Lara;Talleres Gomez;"), 5000);

		assertEquals("Pinturas Lara;Talleres Gomez;", titulos(clientes));
		// Talleres Gomez took the sheet's city, mail and number 7, the "S" in its Iva column
		// became AplicarIva 1, and the table holds two rows, so the existing row was updated.
		assertEquals("Burgos|t@gomez.es|7|1|0|2",
				fila("SELECT Ciudad, MailCli, NumCliente, AplicarIva, TipoPersona, (SELECT COUNT(*) FROM Clientes) FROM Clientes WHERE Nombre='Talleres Gomez'"));
	}

	@Test
	public void exportarClientesAExcel() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		ListaPersonas proveedores = opcionCatalogo(menu(principal, 5), 4);
		Activity form = nuevo(proveedores);
		escribir(form, R.id.editNombre, "Maderas Norte");
		escribir(form, R.id.editNombreComercial, "Maderas Norte");
		escribir(form, R.id.editCiudad, "Leon");
		escribir(form, R.id.editNifCif, "B24000000");
		escribir(form, R.id.mailcli, "pedidos@mn.es");
		guardar(proveedores, form);

		// Entry 1 of the Excel menu exports the list and ends in the open question.
		proveedores.findViewById(R.id.imagenExcel2).performClick();
		elegir(1);
		Intent ver = abrirExcel(proveedores);
		assertEquals(Intent.ACTION_VIEW, ver.getAction());
		assertEquals("application/vnd.ms-excel", ver.getType());
		Sheet hoja = leerXls(ver.getData());
		// Data starts at row 1; columns 0, 2, 6 and 11 hold name, city, NIF and mail, the same
		// places as in the import's header.
		assertEquals("Maderas Norte", hoja.getRow(1).getCell(0).getStringCellValue());
		assertEquals("Leon", hoja.getRow(1).getCell(2).getStringCellValue());
		assertEquals("B24000000", hoja.getRow(1).getCell(6).getStringCellValue());
		assertEquals("pedidos@mn.es", hoja.getRow(1).getCell(11).getStringCellValue());
		// The file's path names the supplier list.
		assertTrue(ver.getData().getPath().contains("Proveedores"));
	}

	@Test
	public void vendedores() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		ListaPersonas vendedores = opcionCatalogo(menu(principal, 5), 5);
		Activity form = nuevo(vendedores);
		// The sellers' list opens FormularioVendedor instead of the client form.
		assertTrue(form instanceof FormularioVendedor);
		escribir(form, R.id.editNombre, "Luis Perez");
		escribir(form, R.id.editapodo, "Luisito");
		escribir(form, R.id.editComision, "5");
		form.findViewById(R.id.cbvendedordef).performClick();
		guardar(vendedores, form);
		// A seller is stored with TipoPersona 2, its commission and personapordefecto 1 from the
		// checkbox.
		assertEquals("Luis Perez|2|5|1",
				fila("SELECT Nombre, TipoPersona, comision, personapordefecto FROM Clientes"));
		assertEquals(1, lista(vendedores).getAdapter().getCount());

		// The default seller comes chosen in a new invoice.
		AltaFacturas factura = menu(principal, 1);
		Spinner sp = (Spinner) factura.findViewById(R.id.spVendedor);
		// The table holds only this seller, so its IdCliente is the id the invoice's seller
		// spinner must have preselected.
		assertEquals(fila("SELECT IdCliente FROM Clientes"), String.valueOf(sp.getSelectedItemId()));

		// Long press, delete, yes.
		pulsacionLarga(lista(vendedores), 0);
		elegir(0);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", fila("SELECT COUNT(*) FROM Clientes"));
		// An empty list leaves the ListView without an adapter.
		assertNull(lista(vendedores).getAdapter());
	}

	@Test
	public void productoConCodigoDeBarrasFotoYRemesa() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		Productos productos = opcionCatalogo(menu(principal, 5), 6);
		productos.findViewById(R.id.boton1).performClick();
		FormularioProducto form = Anfitrion.siguiente(productos);
		escribir(form, R.id.editDescripcion, "Martillo");
		escribir(form, R.id.editCodigo, "M01");
		escribir(form, R.id.editPrecio, "12");
		// Markup: 20% on a cost of 10 gives a sale price of 12.
		form.findViewById(R.id.cbPorcent).performClick();
		escribir(form, R.id.editPorcent, "20");
		escribir(form, R.id.editPrecioCompra, "10");
		assertEquals("12.00", texto(form, R.id.editPrecio));

		// The scanner app returns a barcode.
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "CaptureActivity";
		shadowOf(form.getPackageManager()).addResolveInfoForIntent(scan, ri);
		form.findViewById(R.id.icScanner).performClick();
		// Taking the Intent started for a result lets receiveResult send the reply back to the
		// form with the same request code.
		Intent pedido = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", pedido.getAction());
		// The code read arrives in the SCAN_RESULT extra and ends up in editCodigoBarra.
		shadowOf(form).receiveResult(pedido, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "8412345678901").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		assertEquals("8412345678901", texto(form, R.id.editCodigoBarra));

		// A photo from the gallery.
		form.findViewById(R.id.botonCambiarImagen).performClick();
		pedido = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pedido.getAction());
		// A blank 240 by 200 PNG in the cache folder, returned by its file Uri as the image picked
		// from the gallery.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.png");
		ImageIO.write(new BufferedImage(240, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(form).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

		form.findViewById(R.id.botonGuardar).performClick();
		assertTrue(form.isFinishing());
		Anfitrion.devolver(productos, form);
		String id = fila("SELECT Id FROM Articulos");
		// The photo is saved under the product's id: with id 1 the Foto column holds prod1.png.
		assertEquals("Martillo|M01|12|8412345678901|prod" + id + ".png",
				fila("SELECT Descripcion, Codigo, PrecioUnitario, CodigoBarra, Foto FROM Articulos"));
		// The image file itself is somewhere under external storage, found by a depth-first
		// search.
		assertNotNull(buscar(Environment.getExternalStorageDirectory(), "prod" + id + ".png"));
		// The product list fills on another thread.
		Anfitrion.esperarHasta(() -> lista(productos).getAdapter().getCount() == 1, 5000);

		// A batch of the product, from its form.
		shadowOf(lista(productos)).performItemClick(0);
		form = Anfitrion.siguiente(productos);
		// The batch button opens a second FormularioProducto from the first, already filled with
		// the description.
		form.findViewById(R.id.icAddRemesa).performClick();
		FormularioProducto remesa = Anfitrion.siguiente(form);
		assertEquals("Martillo", texto(remesa, R.id.editDescripcion));
		escribir(remesa, R.id.editPrecio, "15");
		remesa.findViewById(R.id.botonGuardar).performClick();
		Anfitrion.devolver(form, remesa);
		// The batch is an Articulos row of its own that points back through IdProdOriginal, with
		// its own price of 15 and a non-empty IdRemesa.
		assertEquals("Martillo|15|1", fila("SELECT Descripcion, PrecioUnitario, IdRemesa<>'' FROM Articulos WHERE IdProdOriginal=" + id));
		// The form lists the main product and its batch (each row followed by a divider).
		assertEquals(4, ((ViewGroup) form.findViewById(R.id.listaRemesas)).getChildCount());
	}

	@Test
	public void importarProductosNormalYDeProveedor() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		Productos productos = opcionCatalogo(menu(principal, 5), 6);
		File xls = new File(Environment.getExternalStorageDirectory(), "productos.xls");
		String[] cabecera = { "Descripcion", "Precio", "Categoria", "Codigo", "Inventario", "Compra", "Barras", "Lote",
				"Unidad", "Cantidad", "Iva", "Caducidad", "Especif", "Libre", "Ocultar", "Proveedor", "Remesa" };
		escribirXls(xls, cabecera,
				new String[] { "Tornillo M6", "0.25", "Ferreteria", "T6", "100", "0.10", "8410000000017", "N", "kg",
						"", "Reducido", "", "", "", "N", "", "" });
		// Entry 0 of the Excel menu is the plain import.
		importarProductos(productos, 0, xls);
		// The sheet's text values arrive as numbers: unit "kg" and tax "Reducido" are both stored
		// as 1, and the cost 0.10 reads back as 0.1.
		assertEquals("0.25|T6|100|0.1|1|1",
				fila("SELECT PrecioUnitario, Codigo, Inventario, PrecioCompra, UnMedida, IvaProd FROM Articulos WHERE Descripcion='Tornillo M6'"));
		// The category named in the sheet is created and linked to the product by its id.
		assertEquals("Ferreteria", fila("SELECT c.Descripcion FROM Articulos a JOIN CategoriasArticulo c ON c.IdCategoria=a.Categoria"));

		// A supplier's list: prices and stock of known products are kept, the cost is taken.
		escribirXls(xls, cabecera,
				new String[] { "Tornillo M6", "9.99", "Ferreteria", "T6", "5", "0.12", "8410000000017", "N", "kg",
						"", "Reducido", "", "", "", "N", "", "" },
				new String[] { "Tuerca M6", "9.99", "Ferreteria", "U6", "5", "0.05", "", "N", "", "", "", "", "", "", "N", "",
						"" });
		// Entry 2 is the supplier import; the new Tuerca M6 gets price 0 and stock 0 with its cost
		// 0.05, and Ferreteria is not created a second time.
		importarProductos(productos, 2, xls);
		assertEquals("0.25|100|0.12",
				fila("SELECT PrecioUnitario, Inventario, PrecioCompra FROM Articulos WHERE Descripcion='Tornillo M6'"));
		assertEquals("0|0|0.05",
				fila("SELECT PrecioUnitario, Inventario, PrecioCompra FROM Articulos WHERE Descripcion='Tuerca M6'"));
		assertEquals("1", fila("SELECT COUNT(*) FROM CategoriasArticulo WHERE Descripcion='Ferreteria'"));
	}

	@Test
	public void exportarProductosAExcel() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		articulo("Martillo", 12, 3);
		Productos productos = opcionCatalogo(menu(principal, 5), 6);

		// Tools entry 2 is the Excel menu, and its entry 1 exports.
		herramienta(productos, 2);
		elegir(1);
		Intent ver = abrirExcel(productos);
		assertEquals("application/vnd.ms-excel", ver.getType());
		Sheet hoja = leerXls(ver.getData());
		assertEquals("Martillo", hoja.getRow(1).getCell(0).getStringCellValue());

		// The list "for clients" is shared by e-mail.
		herramienta(productos, 2);
		// Entry 3 shares the list for clients; the chooser arrives only after background work, so
		// it is polled.
		elegir(3);
		Intent chooser = esperarIntent(productos);
		Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("application/vnd.ms-excel", envio.getType());
		Uri adjunto = envio.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment's URI leads to a readable .xls with the product in row 1.
		assertEquals("Martillo", leerXls(adjunto).getRow(1).getCell(0).getStringCellValue());
	}

	@Test
	public void eliminarVariosYSumarInventario() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		// Stock control is turned on before the product screen opens.
		principal.getSharedPreferences("PreferenciasFactura", 0).edit().putBoolean("controlInventario", true).commit();
		// Stocks of 1, 2 and 10, listed by description as Alicates, Brocas, Clavos.
		articulo("Alicates", 8, 1);
		articulo("Brocas", 4, 2);
		articulo("Clavos", 1, 10);
		// Brocas is on an invoice line, so it stays.
		sql("INSERT INTO ArticulosPorFactura (CodigoArticulo, NumeroFactura, Cantidad, PrecioUnitario) "
				+ "SELECT Id, 1, 1, 4 FROM Articulos WHERE Descripcion='Brocas'");
		Productos productos = opcionCatalogo(menu(principal, 5), 6);
		Anfitrion.esperarHasta(() -> lista(productos).getAdapter().getCount() == 3, 5000);

		// Tools entry 3 deletes several: rows 0 and 1, Alicates and Brocas, are ticked and
		// confirmed; Brocas survives because of its invoice line, and the toast says so.
		herramienta(productos, 3);
		elegir(0);
		elegir(1);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Brocas;Clavos;", columna("SELECT Descripcion FROM Articulos ORDER BY Descripcion"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(productos.getString(R.string.elim_restringida_prod)));
		Anfitrion.esperarHasta(() -> lista(productos).getAdapter().getCount() == 2, 5000);

		// Tools entry 4 adds stock: row 1 of the remaining list, Clavos, is ticked, and 5 typed in
		// the next dialog gives 10 + 5 = 15, while Brocas keeps 2.
		herramienta(productos, 4);
		elegir(1);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// The amount field is the first EditText in the dialog's view tree.
		campo(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText("5");
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2;15;", columna("SELECT CAST(Inventario AS INTEGER) FROM Articulos ORDER BY Descripcion"));
	}

	@Test
	public void informeDeVentasDeProducto() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		// A product with no stock, and a client for factura to take as MIN(IdCliente).
		articulo("Martillo", 12, 0);
		sql("INSERT INTO Clientes (Nombre, NombreComercial, Idusuario) VALUES ('Bar Central', 'Bar Central', "
				+ idUsuario() + ")");
		// Sold: 3 today and 7 forty days ago on invoices, 50 on a quote; the report counts 30 days of invoices.
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
		Calendar hace40 = Calendar.getInstance();
		hace40.add(Calendar.DAY_OF_MONTH, -40);
		factura(1, f.format(new Date()), 3);
		factura(1, f.format(hace40.getTime()), 7);
		factura(2, f.format(new Date()), 50);
		Productos productos = opcionCatalogo(menu(principal, 5), 6);
		Anfitrion.esperarHasta(() -> lista(productos).getAdapter().getCount() == 1, 5000);

		// Long press, entry 0 (report), entry 0 (quantity sold) gives 3.00: neither the 7 from
		// forty days ago nor the quoted 50 is added.
		pulsacionLarga(lista(productos), 0);
		elegir(0);
		elegir(0);
		Dialog informe = ShadowDialog.getLatestDialog();
		assertEquals("Martillo", textoDe(informe, R.id.prodinf_txName));
		assertEquals("3.00", textoDe(informe, R.id.prodinf_txCant));

		// Entry 1 of the report lists the buyers: one row, Bar Central.
		pulsacionLarga(lista(productos), 0);
		elegir(0);
		elegir(1);
		informe = ShadowDialog.getLatestDialog();
		ViewGroup clientes = (ViewGroup) informe.findViewById(R.id.prodinf_layClients);
		assertEquals(1, clientes.getChildCount());
		assertEquals("Bar Central", ((TextView) clientes.getChildAt(0).findViewById(R.id.itemtext_tx1)).getText().toString());
	}

	@Test
	public void categoriasDeProductos() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		CatalogoDatos catalogo = menu(principal, 5);
		CategoriasProductos categorias = opcionCatalogo(catalogo, 7);
		ListView l = (ListView) categorias.findViewById(R.id.listaCateg);

		// The add button opens a dialog; accepting it inserts the category.
		categorias.findViewById(R.id.button1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editDescrip)).setText("Bebidas");
		d.findViewById(R.id.botonAceptar).performClick();
		Anfitrion.esperar();
		String id = fila("SELECT IdCategoria FROM CategoriasArticulo WHERE Descripcion='Bebidas'");
		assertNotNull(id);
		// Two rows: the seeded "-" and Bebidas.
		assertEquals(2, l.getAdapter().getCount());

		// Tap: rename.
		shadowOf(l).performItemClick(posicion(l, "Bebidas"));
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editDescrip)).setText("Refrescos");
		d.findViewById(R.id.botonAceptar).performClick();
		Anfitrion.esperar();
		assertEquals("Refrescos", fila("SELECT Descripcion FROM CategoriasArticulo WHERE IdCategoria=" + id));

		// Long press: delete; its products move to category 1.
		sql("INSERT INTO Articulos (Descripcion, PrecioUnitario, Categoria, Idusuario) VALUES ('Agua', 1, " + id + ", "
				+ idUsuario() + ")");
		// After confirmation the category row is gone and Agua has moved to Categoria 1.
		pulsacionLarga(l, posicion(l, "Refrescos"));
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", fila("SELECT COUNT(*) FROM CategoriasArticulo WHERE IdCategoria=" + id));
		assertEquals("1", fila("SELECT Categoria FROM Articulos WHERE Descripcion='Agua'"));
		assertEquals(1, l.getAdapter().getCount());

		// A shared category (Idusuario 0) is not the user's: deleting it leaves its products where they are.
		sql("INSERT INTO CategoriasArticulo (Descripcion, Idusuario) VALUES ('Lacteos', 0)");
		String comun = fila("SELECT IdCategoria FROM CategoriasArticulo WHERE Descripcion='Lacteos'");
		sql("INSERT INTO Articulos (Descripcion, PrecioUnitario, Categoria, Idusuario) VALUES ('Leche', 1, " + comun + ", "
				+ idUsuario() + ")");
		// The category list is opened again so that it loads Lacteos.
		ListView l2 = (ListView) opcionCatalogo(catalogo, 7).findViewById(R.id.listaCateg);
		pulsacionLarga(l2, posicion(l2, "Lacteos"));
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals(comun, fila("SELECT Categoria FROM Articulos WHERE Descripcion='Leche'"));
	}

	// ---- rules ----

	@Test
	public void fichaDeClienteRechazaNombreCortoYNumeroRepetido() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		CatalogoDatos catalogo = menu(principal, 5);
		ListaPersonas clientes = opcionCatalogo(catalogo, 3);
		Activity form = nuevo(clientes);
		// A new client form offers number 1; a three-letter name is refused with
		// nombre_cliente_corto.
		assertEquals("1", texto(form, R.id.edNumCli));
		escribir(form, R.id.editNombre, "Ana");
		form.findViewById(R.id.botonGuardar).performClick();
		assertRechazado(form, R.string.nombre_cliente_corto);
		escribir(form, R.id.editNombre, "Ana Lopez");
		guardar(clientes, form);

		// The next form offers the next free number; the one in use is refused.
		form = nuevo(clientes);
		assertEquals("2", texto(form, R.id.edNumCli));
		escribir(form, R.id.editNombre, "Bar Central");
		// A number already in use is refused; the generate button puts back the next free one, 2.
		escribir(form, R.id.edNumCli, "1");
		form.findViewById(R.id.botonGuardar).performClick();
		assertRechazado(form, R.string.num_identif_repetido);
		form.findViewById(R.id.btGenerarNumCli).performClick();
		assertEquals("2", texto(form, R.id.edNumCli));
		guardar(clientes, form);

		// A client keeps its own number on edit; suppliers count apart; trade names when shown.
		shadowOf(lista(clientes)).performItemClick(0);
		form = Anfitrion.siguiente(clientes);
		// Editing keeps number 1 instead of taking a new one.
		assertEquals("1", texto(form, R.id.edNumCli));
		guardar(clientes, form);
		// With vernombrecomercial set in PreferenciasOrdenCompra, the supplier form also checks
		// the trade name, so "MN" is refused.
		principal.getSharedPreferences("PreferenciasOrdenCompra", 0).edit().putBoolean("vernombrecomercial", true).commit();
		ListaPersonas proveedores = opcionCatalogo(catalogo, 4);
		form = nuevo(proveedores);
		// Supplier numbers are counted on their own and start again at 1.
		assertEquals("1", texto(form, R.id.edNumCli));
		escribir(form, R.id.editNombre, "Maderas Norte");
		escribir(form, R.id.editNombreComercial, "MN");
		form.findViewById(R.id.botonGuardar).performClick();
		assertRechazado(form, R.string.nombrecomercial_cliente_corto);
		escribir(form, R.id.editNombreComercial, "Maderas MN");
		guardar(proveedores, form);
		// Clients 1 and 2 and supplier 1, in the order they were inserted.
		assertEquals("Ana Lopez|1;Bar Central|2;Maderas Norte|1;",
				columna("SELECT Nombre || '|' || NumCliente FROM Clientes ORDER BY IdCliente"));
	}

	@Test
	public void listaDePersonasBuscaOcultaYBorraConSusDocumentos() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		// An empty file whose path is stored in Facturas.Pdf below; deleting the client must
		// remove it.
		File pdf = new File(Environment.getExternalStorageDirectory(), "fac1.pdf");
		pdf.createNewFile();
		sql("INSERT INTO Clientes (Nombre, NombreComercial, Idusuario) VALUES ('Ana Lopez', 'Ana', " + idUsuario() + ")");
		sql("INSERT INTO Clientes (Nombre, NombreComercial, Idusuario) VALUES ('Bar Central', 'Bar', " + idUsuario() + ")");
		articulo("Martillo", 12, 0);
		// An invoice for Ana Lopez, the lowest IdCliente, with one line of Martillo.
		factura(1, "01/02/2024", 2);
		sql("UPDATE Facturas SET Pdf='" + pdf.getPath() + "'");
		ListaPersonas clientes = opcionCatalogo(menu(principal, 5), 3);

		// The search ignores case: "central" finds Bar Central.
		escribir(clientes, R.id.editBusqueda, "central");
		assertEquals("Bar Central;", titulos(clientes));
		escribir(clientes, R.id.editBusqueda, "");

		// Hidden people leave the list until the eye icon shows them again.
		pulsacionLarga(lista(clientes), 1);
		elegir(2);
		assertEquals("Ana Lopez;", titulos(clientes));
		clientes.findViewById(R.id.icOcultar).performClick();
		assertEquals("Ana Lopez;Bar Central;", titulos(clientes));

		// Deleting a client takes its documents, their lines and their PDFs along.
		pulsacionLarga(lista(clientes), 0);
		elegir(1);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bar Central;", titulos(clientes));
		assertEquals("0|0", fila("SELECT (SELECT COUNT(*) FROM Facturas), COUNT(*) FROM ArticulosPorFactura"));
		assertTrue(!pdf.exists());
	}

	@Test
	public void fichasDeVendedorProductoYCategoriaRechazanCamposVacios() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		CatalogoDatos catalogo = menu(principal, 5);
		// A nickname of two letters is refused with apodo_cliente_corto.
		Activity form = nuevo(opcionCatalogo(catalogo, 5));
		escribir(form, R.id.editNombre, "Luis Perez");
		escribir(form, R.id.editapodo, "Lu");
		form.findViewById(R.id.botonGuardar).performClick();
		assertRechazado(form, R.string.apodo_cliente_corto);

		Productos productos = opcionCatalogo(catalogo, 6);
		productos.findViewById(R.id.boton1).performClick();
		form = Anfitrion.siguiente(productos);
		// A two-letter description is refused, then a lot quantity of 0 with cant_incorrecta;
		// nothing reaches Clientes or Articulos.
		escribir(form, R.id.editDescripcion, "Ma");
		form.findViewById(R.id.botonGuardar).performClick();
		assertRechazado(form, R.string.nombre_articulo_corto);
		escribir(form, R.id.editDescripcion, "Martillo");
		form.findViewById(R.id.cbLote).performClick();
		escribir(form, R.id.edCantLote, "0");
		form.findViewById(R.id.botonGuardar).performClick();
		assertRechazado(form, R.string.cant_incorrecta);
		assertEquals("0|0", fila("SELECT (SELECT COUNT(*) FROM Clientes), COUNT(*) FROM Articulos"));

		// Categories: an empty or repeated name adds nothing; "-" can be neither edited nor deleted.
		CategoriasProductos categorias = opcionCatalogo(catalogo, 7);
		ListView l = (ListView) categorias.findViewById(R.id.listaCateg);
		// Neither the empty name nor a second "-" adds a row, so only the seeded one is left.
		for (String nombre : new String[] { "", "-" }) {
			categorias.findViewById(R.id.button1).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.editDescrip)).setText(nombre);
			d.findViewById(R.id.botonAceptar).performClick();
			Anfitrion.esperar();
		}
		assertEquals("1", fila("SELECT COUNT(*) FROM CategoriasArticulo"));
		// Tapping "-" shows txerrmsg7 and a long press shows txerrmsg6; the row is left as it was.
		shadowOf(l).performItemClick(0);
		assertEquals(categorias.getString(R.string.txerrmsg7), ShadowToast.getTextOfLatestToast());
		pulsacionLarga(l, 0);
		assertEquals(categorias.getString(R.string.txerrmsg6), ShadowToast.getTextOfLatestToast());
		assertEquals("-", fila("SELECT Descripcion FROM CategoriasArticulo"));
	}

	@Test
	public void exploradorFiltraPorExtensionYRecorreCarpetas() throws Exception {
		Anfitrion.preparar();
		// A folder with a subfolder, two Excel files with extensions in different case, a text
		// file and one nested file.
		File inicio = new File(Environment.getExternalStorageDirectory(), "datos");
		new File(inicio, "sub").mkdirs();
		for (String f : new String[] { "a.xls", "b.XLSX", "c.txt", "sub/d.xls" })
			new File(inicio, f).createNewFile();
		// Starts in datos, allows folders to be chosen and filters by .xls and .xlsx.
		Intent pedido = new Intent(RuntimeEnvironment.getApplication(), FileExplorer.class)
				.putExtra("START_PATH", inicio.getPath()).putExtra("CAN_SELECT_DIR", true).putExtra("SELECTION_MODE", 1)
				.putExtra("FORMAT_FILTER", new String[] { ".xls", ".xlsx" });
		FileExplorer explorador = Anfitrion.abrir(pedido);
		// "../" comes first and folders come before files; b.XLSX shows, so the filter ignores
		// case, while c.txt is left out.
		assertEquals("../;sub/;a.xls;b.XLSX;", filas(explorador));

		pulsarArchivo(explorador, "sub/");
		assertEquals("../;d.xls;", filas(explorador));
		assertEquals(new File(inicio, "sub").getPath(), ((TextView) explorador.findViewById(R.id.path)).getText().toString());
		// Back inside a subfolder goes up one level instead of finishing.
		explorador.onBackPressed();
		assertEquals("../;sub/;a.xls;b.XLSX;", filas(explorador));
		assertTrue(!explorador.isFinishing());
		// "../" from the start folder goes to its parent, external storage, where datos shows as a
		// folder.
		pulsarArchivo(explorador, "../");
		assertTrue(filas(explorador).contains("datos/;"));
		pulsarArchivo(explorador, "datos/");

		// A long press on a folder returns it; a tap on a file returns the file.
		explorador.getListView().getOnItemLongClickListener().onItemLongClick(explorador.getListView(), null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(explorador).getResultCode());
		assertEquals(new File(inicio, "sub").getPath(), shadowOf(explorador).getResultIntent().getStringExtra("RESULT_PATH"));
		explorador = Anfitrion.abrir(pedido);
		pulsarArchivo(explorador, "b.XLSX");
		assertEquals(new File(inicio, "b.XLSX").getPath(), shadowOf(explorador).getResultIntent().getStringExtra("RESULT_PATH"));

		// Without a filter every file shows; back at the start folder cancels.
		explorador = Anfitrion.abrir(sinFiltro(pedido));
		assertEquals("../;sub/;a.xls;b.XLSX;c.txt;", filas(explorador));
		// Back in the start folder finishes with RESULT_CANCELED.
		explorador.onBackPressed();
		assertTrue(explorador.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(explorador).getResultCode());
	}

	// ---- helpers ----

	/** The first EditText inside a view, such as the one a dialog was given. */
	private static EditText campo(android.view.View v) {
		// Depth-first over the view tree; null when no EditText is found.
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = campo(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/**
	 * Finds the main-menu row by its ElementoMenu id, taps it and starts the Activity it launched;
	 * the caller's variable fixes T, so the wrong screen fails with a ClassCastException there.
	 */
	private static <T extends Activity> T menu(ActividadPrincipal principal, int id) {
		ListView l = principal.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (((ElementoMenu) l.getAdapter().getItem(i)).getId() == id) {
				shadowOf(l).performItemClick(i);
				return Anfitrion.siguiente(principal);
			}
		}
		throw new AssertionError("menu " + id);
	}

	/**
	 * The same for the catalogue list, whose adapter is an AdaptadorMenu.
	 */
	private static <T extends Activity> T opcionCatalogo(CatalogoDatos catalogo, int id) {
		ListView l = (ListView) catalogo.findViewById(R.id.listaCatalogo);
		AdaptadorMenu a = (AdaptadorMenu) l.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i).getId() == id) {
				shadowOf(l).performItemClick(i);
				return Anfitrion.siguiente(catalogo);
			}
		}
		throw new AssertionError("catalogo " + id);
	}

	/**
	 * ListaPersonas has listaPersonas and Productos has listaProductos; the second id is used when
	 * the first is not found.
	 */
	private static ListView lista(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.listaPersonas);
		return l != null ? l : (ListView) a.findViewById(R.id.listaProductos);
	}

	/**
	 * Reads the titles from the adapter's item array, not from the row views.
	 */
	private static String titulos(ListaPersonas l) {
		StringBuilder sb = new StringBuilder();
		AdaptadorLista a = (AdaptadorLista) lista(l).getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(a.getItemsList()[i].getTitulo()).append(';');
		return sb.toString();
	}

	/**
	 * Matches each item's toString against the text; fails if none matches.
	 */
	private static int posicion(ListView l, String texto) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (texto.equals(l.getAdapter().getItem(i).toString()))
				return i;
		throw new AssertionError(texto);
	}

	private static void pulsacionLarga(ListView l, int pos) {
		// Calls the long-press listener directly, with no view and the position as id, then waits.
		l.getOnItemLongClickListener().onItemLongClick(l, null, pos, pos);
		Anfitrion.esperar();
	}

	/** Picks a row of the latest list dialog. */
	private static void elegir(int pos) {
		// Taps an entry of the latest AlertDialog's list by index, then waits.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pos);
		Anfitrion.esperar();
	}

	/** Opens the Productos tools pop-up and presses its entry at pos. */
	private static void herramienta(Productos productos, int pos) {
		// Productos has its own tools icon, icTools; the pop-up entries again come from tracks.
		productos.findViewById(R.id.icTools).performClick();
		ViewGroup opciones = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.tracks);
		opciones.getChildAt(pos).performClick();
		Anfitrion.esperar();
	}

	private static Activity nuevo(Activity lista) {
		// button1 on a list screen opens an empty form.
		lista.findViewById(R.id.button1).performClick();
		return Anfitrion.siguiente(lista);
	}

	private static void guardar(Activity origen, Activity form) {
		form.findViewById(R.id.botonGuardar).performClick();
		Anfitrion.esperar();
		// The latest toast goes into the failure message, so a refused save shows its reason.
		assertTrue("el formulario sigue abierto: " + ShadowToast.getTextOfLatestToast(), form.isFinishing());
		Anfitrion.devolver(origen, form);
	}

	private static void escribir(Activity a, int id, String valor) {
		((EditText) a.findViewById(id)).setText(valor);
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String textoDe(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * A copy of the request without FORMAT_FILTER, with the same start folder and options.
	 */
	private static Intent sinFiltro(Intent pedido) {
		Intent i = new Intent(pedido);
		i.removeExtra("FORMAT_FILTER");
		return i;
	}

	private static String filas(FileExplorer explorador) {
		StringBuilder sb = new StringBuilder();
		ListView l = explorador.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			sb.append(((Map<?, ?>) l.getAdapter().getItem(i)).get("key")).append(';');
		return sb.toString();
	}

	/** The form stayed open, saying why. */
	private static void assertRechazado(Activity form, int mensaje) {
		// Waits first, since some forms refuse only after posted work; showedToast looks at every
		// toast shown, not just the latest.
		Anfitrion.esperar();
		assertTrue(ShadowToast.showedToast(form.getString(mensaje)));
		assertTrue(!form.isFinishing());
	}

	/** Picks a file in the file explorer by its name, as the user taps it. */
	private static void pulsarArchivo(FileExplorer explorador, String nombre) {
		// Taps by the "key" text and does not wait, since the result is read or handed back
		// straight after.
		ListView l = explorador.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (nombre.equals(((Map<?, ?>) l.getAdapter().getItem(i)).get("key"))) {
				shadowOf(l).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(nombre);
	}

	/** Both Excel exports end in the "open it?" question, then the viewer's Intent. */
	private static Intent abrirExcel(Activity a) {
		// Waits up to 5000 ms for the open question with the txmsg17 text, answers yes and takes
		// the viewer Intent.
		Anfitrion.esperarHasta(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& a.getString(R.string.txmsg17).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		return shadowOf(a).getNextStartedActivity();
	}

	private static Intent esperarIntent(Activity a) {
		Anfitrion.esperarHasta(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Tools entry 2, the given Excel option, confirmation, explorer, file and result; the latest
	 * dialog closing is taken as the sign that the import ended.
	 */
	private static void importarProductos(Productos productos, int opcion, File xls) {
		herramienta(productos, 2);
		elegir(opcion);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		FileExplorer explorador = Anfitrion.siguiente(productos);
		pulsarArchivo(explorador, xls.getName());
		Anfitrion.devolver(productos, explorador);
		Anfitrion.esperarHasta(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		Anfitrion.esperar();
	}

	/** The first sheet of the .xls that a FileProvider URI names. */
	private static Sheet leerXls(Uri uri) throws Exception {
		// A FileProvider content URI whose first path segment names the provider's root; the rest
		// is relative to external storage, so for "/r/Facturas/p.xls" the file is Facturas/p.xls
		// there.
		assertEquals("content", uri.getScheme());
		File f = new File(Environment.getExternalStorageDirectory(), uri.getPath().substring(uri.getPath().indexOf('/', 1)));
		try (InputStream in = new java.io.FileInputStream(f)) {
			return new HSSFWorkbook(in).getSheetAt(0);
		}
	}

	private static void escribirXls(File f, String[]... filas) throws Exception {
		// One row per array, text cells only, on a sheet named Hoja1; the workbook and the stream
		// are closed even on error.
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet hoja = wb.createSheet("Hoja1");
			for (int i = 0; i < filas.length; i++) {
				Row r = hoja.createRow(i);
				for (int j = 0; j < filas[i].length; j++)
					r.createCell(j).setCellValue(filas[i][j]);
			}
			wb.write(out);
		}
	}

	/**
	 * Depth-first search by exact name; null when nothing matches or a folder cannot be listed.
	 */
	private static File buscar(File dir, String nombre) {
		File[] hijos = dir.listFiles();
		if (hijos != null)
			for (File h : hijos) {
				if (h.getName().equals(nombre))
					return h;
				File f = h.isDirectory() ? buscar(h, nombre) : null;
				if (f != null)
					return f;
			}
		return null;
	}

	private static int idUsuario() {
		// The id of the user the first run created, so that inserted rows belong to that user.
		return GestionUsuarios.getIdUsuario(RuntimeEnvironment.getApplication());
	}

	/** A product of the current user in the seeded category. */
	private static void articulo(String descripcion, float precio, float inventario) {
		// The category is the lowest IdCategoria; the floats enter the SQL as Java prints them, 12
		// as 12.0.
		sql("INSERT INTO Articulos (Descripcion, PrecioUnitario, Categoria, Inventario, Idusuario) VALUES ('" + descripcion
				+ "', " + precio + ", (SELECT MIN(IdCategoria) FROM CategoriasArticulo), " + inventario + ", " + idUsuario()
				+ ")");
	}

	/** A document of the given type for the first client, with one line of the first product. */
	private static void factura(int tipo, String fecha, float cantidad) {
		// MAX(id) of Facturas is the document just inserted, so the line belongs to it; the unit
		// price is fixed at 12.
		sql("INSERT INTO Facturas (Cliente, Tipo, Total, Fecha, Idusuario) VALUES ((SELECT MIN(IdCliente) FROM Clientes), "
				+ tipo + ", 0, '" + fecha + "', " + idUsuario() + ")");
		sql("INSERT INTO ArticulosPorFactura (CodigoArticulo, NumeroFactura, Cantidad, PrecioUnitario, Idusuario) VALUES "
				+ "((SELECT MIN(Id) FROM Articulos), (SELECT MAX(id) FROM Facturas), " + cantidad + ", 12, " + idUsuario() + ")");
	}

	/**
	 * A new read-write connection to the app's database, closed by the caller.
	 */
	private static SQLiteDatabase db() {
		return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("DBFacturacion").getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
	}

	private static void sql(String sql) {
		SQLiteDatabase db = db();
		try {
			db.execSQL(sql);
		} finally {
			db.close();
		}
	}

	/** The first row of a query, its columns joined by '|'. */
	private static String fila(String sql) {
		// For example three columns give "a|b|c"; a NULL column is appended as "null", and a query
		// with no row gives null.
		SQLiteDatabase db = db();
		try (Cursor c = db.rawQuery(sql, null)) {
			if (!c.moveToFirst())
				return null;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i > 0 ? "|" : "").append(c.getString(i));
			return sb.toString();
		} finally {
			db.close();
		}
	}

	/** The first column of every row, each followed by ';'. */
	private static String columna(String sql) {
		// An empty string when the query returns no rows.
		SQLiteDatabase db = db();
		try (Cursor c = db.rawQuery(sql, null)) {
			StringBuilder sb = new StringBuilder();
			while (c.moveToNext())
				sb.append(c.getString(0)).append(';');
			return sb.toString();
		} finally {
			db.close();
		}
	}
}
