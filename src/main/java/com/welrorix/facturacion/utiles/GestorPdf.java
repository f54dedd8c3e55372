/*
 * Draws each document as a PDF with pdfjet, from the line arrays and totals given to the
 * constructor plus settings from ConfiguracionFactura and the user's preferences. generar opens
 * the output file, loads fonts, colours and images into fields with prepararRecursos, then draws
 * each page through dibujarPagina and optionally dibujarAnexo. Every drawing method accepts a null
 * Page: it then draws nothing and only returns the y it would reach. generar uses this to measure
 * ticket heights and the room left for lines on A4. y grows downwards from the top margin. The
 * setters and configurarParcial must be called before a generarXxx to affect it.
 */
package com.welrorix.facturacion.utiles;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.pdfjet.A4;
import com.pdfjet.Box;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.TextLine;
import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.PersonalizacionTextos;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.Tienda;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.Cliente;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Genera el pdf de facturas, presupuestos, albaranes, órdenes de compra y rectificativas, en los
 * formatos 1 a 8 (A4) y en ticket, y el de cada pago parcial. Cada generarXxx escribe el archivo
 * en la carpeta del cliente dentro de la del usuario y devuelve su ruta absoluta.
 * Los formatos comparten una sola rutina de dibujo (generar), que recibe las diferencias en un
 * Formato: estilo de cabecera (1 imagen de cabecera, 2 recuadros con el color de la cabecera), si
 * lleva impuestos, la columna extra y los tamaños de letra.
 * Páginas: 16 líneas por página (8 con OchoLineas) y cant/lineas+1 páginas, más la hoja anexa si
 * está activada, igual que AltaFacturas.getCantPaginas().
 */
public class GestorPdf {

	private static final String TAG = "GestorPdf";

	private static final int ARTICULOS_POR_PAGINA = 16;
	private static final int ARTICULOS_POR_PAGINA_OCHO_LINEAS = 8;

	// Ticket de 80 mm
	private static final float ANCHO_TICKET = 226f;
	// Espacio reservado al pie de las páginas A4
	private static final float ALTO_PIE = 42f;

	/**
	 * Colours are 0xRRGGBB ints, as passed to pdfjet's setColor here.
	 */
	private static final int COLOR_NEGRO = 0x000000;
	private static final int COLOR_GRIS = 0x999999;
	private static final int COLOR_GRIS_CLARO = 0xE6E6E6;
	private static final int COLOR_ROJO = 0xCC0000;

	/**
	 * Column kinds. getColumnas adds them in this order, so the table always starts with code,
	 * description and quantity, then the optional price columns.
	 */
	private static final int COL_CODIGO = 0;
	private static final int COL_DESCRIPCION = 1;
	private static final int COL_CANTIDAD = 2;
	private static final int COL_PRECIO = 3;
	private static final int COL_EXTRA = 4;
	private static final int COL_PRECIO_DTO = 5;
	private static final int COL_PVP = 6;
	private static final int COL_IMPORTE = 7;

	/**
	 * Per-line arrays indexed by line number. nombArt sets the line count, and the other arrays
	 * need an entry for every line drawn.
	 */
	private String[] nombArt;
	private String[] codArt;
	private float[] cantArt;
	private float[] precArt;
	private float[] porcIva;
	private float[] BIcondescuentos;
	private float descuento;
	private float descProd;
	private float[] porcEqui;
	private float porcRet;
	private float montoDescBI;
	private float subtotal;
	private String comentario;
	/**
	 * Values 3-4 take the P prefix and the quote titles, 5-6 take the A prefix and the
	 * delivery-note titles, and anything else is an invoice. Values 2, 4 and 6 also force the
	 * withholding row in getFilasTotales.
	 */
	private int tipo;
	private SharedPreferences prefUsuarios;
	private int numero;
	private String fecha;
	private String fechaVen;
	private Activity actividad;
	private DbAdapter mDbHelper;
	private Cliente cliente;
	private float[] montosUnitariosConDescuentos;
	private float retencion;
	private float baseImp;
	private boolean mostrarPvp;
	private boolean tipoDeCalculo0;
	/**
	 * Three tax bands filled from the constructor's numbered parameters; index k holds band k+1.
	 */
	private float[] ivaTot = new float[3];
	private float[] recargoTot = new float[3];
	private float biTot0SinIva;
	private float[] biTot = new float[3];
	private float[] porcIvaTot = new float[3];
	private float[] porcEquiTot = new float[3];
	private boolean esRectificativa;
	/**
	 * 1 marks a purchase order and takes precedence over tipo for titles, labels and the file
	 * prefix. archivoPreferencias uses the invoice preferences only for 0.
	 */
	private int tipoDocumento;
	private boolean redondearTotales;
	/**
	 * Tax and surcharge amounts already computed per line; getPvp uses them when the tax amount is
	 * positive.
	 */
	private float[] importeIvaAlbaran;
	private float[] importeRecargoAlbaran;

	private boolean mostrarPrecios = true;
	private boolean pagada = false;

	// Pago parcial: una vez configurado, cada generarXxx escribe el justificante de ese pago
	private boolean parcial = false;
	/**
	 * Amounts of the partial payment. dibujarTotales shows the amount still due as getTotal()
	 * minus pagadoAntes minus importeParcial, floored at 0.
	 */
	private float importeParcial;
	private float pagadoAntes;
	private int nroPago;
	private String fechaParcial = "";
	private String fechaVenParcial = "";

	private String archivoPreferencias;
	private DecimalFormat dfImporte;
	private DecimalFormat dfPrecio;
	private DecimalFormat dfCantidad;
	private DecimalFormatter redondeador = new DecimalFormatter();

	// Recursos del pdf en curso
	private Font fTitulo;
	/**
	 * Fonts are built from the PDF in prepararRecursos, so every generar call makes new ones.
	 */
	private Font fNormal;
	private Font fNegrita;
	private Font fEmpresa;
	private Font fEmpresaNegrita;
	private Font fProd;
	private Font fProdNegrita;
	private Font fPequena;
	private Font fTotal;
	private Font fMarcaAgua;
	private Font fAnexo;
	private Image imgLogo;
	private Image imgCabecera;
	/**
	 * colorBanda is the header colour without alpha. When it equals 0xFFFFFF (white), estilo 2
	 * falls back to colorTxCabecera or grey.
	 */
	private int colorBanda;
	private int colorTxCabecera;
	private int colorEmpresa;
	private int colorPie;
	private int colorMarcaAgua;
	/**
	 * Upper limit on wrapped rows for one description, set in generar so that a full page of lines
	 * still fits above the totals.
	 */
	private int maxFilasPorLinea = 1;

	/**
	 * Diferencias entre los formatos del documento.
	 */
	private static class Formato {
		boolean ticket;
		// 1: banda con la imagen de cabecera; 2: título y recuadros con el color de la cabecera
		int estilo;
		/**
		 * false removes the tax breakdown in getFilasTotales, and it turns the extra column into a
		 * discount percentage.
		 */
		boolean conImpuestos;
		// Formatos 2 y 4: columna de % de impuesto (o de % de descuento si no lleva impuestos)
		boolean columnaExtra;
		/**
		 * Page width in points: A4 portrait width, or ANCHO_TICKET for tickets, whose height is
		 * measured page by page.
		 */
		float ancho;
		float margen;
		float tamTitulo;
		float tamTexto;
		float tamProd;

		/**
		 * A4 constructor. The title is 18 pt with a header band (estilo 1) and 16 pt otherwise.
		 */
		Formato(int estilo, boolean conImpuestos, boolean columnaExtra, float tamProd) {
			this.ticket = false;
			this.estilo = estilo;
			this.conImpuestos = conImpuestos;
			this.columnaExtra = columnaExtra;
			this.ancho = A4.PORTRAIT[0];
			this.margen = 30f;
			this.tamTitulo = estilo == 1 ? 18f : 16f;
			this.tamTexto = 8f;
			this.tamProd = tamProd;
		}

		/**
		 * Ticket constructor: always estilo 2 and no extra column. dibujarLineas replaces the
		 * table with the ticket listing.
		 */
		Formato(boolean conImpuestos) {
			this.ticket = true;
			this.estilo = 2;
			this.conImpuestos = conImpuestos;
			this.columnaExtra = false;
			this.ancho = ANCHO_TICKET;
			this.margen = 10f;
			this.tamTitulo = 11f;
			this.tamTexto = 7f;
			this.tamProd = 7f;
		}
	}

	/**
	 * One table column. getColumnas fills x once all widths are known, and derecha right-aligns
	 * both the heading and the values.
	 */
	private static class Columna {
		int tipo;
		String titulo;
		float ancho;
		boolean derecha;
		float x;

		Columna(int tipo, String titulo, float ancho, boolean derecha) {
			this.tipo = tipo;
			this.titulo = titulo;
			this.ancho = ancho;
			this.derecha = derecha;
		}
	}

	public GestorPdf(String[] nombArt, String[] codArt, float[] cantArt,
			float[] precArt, float[] porcIva, float[] BIcondescuentos,
			float descuento, float descProd, float[] porcEqui, float porcRet,
			float montoDescBI, float subtotal, String comentario, int tipo,
			SharedPreferences prefUsuarios, int numero, String fecha,
			String fechaVen, Activity actividad, DbAdapter mDbHelper,
			Cliente cliente, float[] montosUnitariosConDescuentos,
			float retencion, float baseImp, boolean mostrarPvp,
			boolean tipoDeCalculo0, float ivaTot1, float ivaTot2,
			float ivaTot3, float recargoTot1, float recargoTot2,
			float recargoTot3, float biTot0SinIva, float biTot1, float biTot2,
			float biTot3, float porcIvaTot1, float porcIvaTot2,
			float porcIvaTot3, float porcEquiTot1, float porcEquiTot2,
			float porcEquiTot3, boolean esRectificativa, int tipoDocumento,
			boolean redondearTotales, float[] importeIvaAlbaran,
			float[] importeRecargoAlbaran) {
		this.nombArt = nombArt;
		this.codArt = codArt;
		this.cantArt = cantArt;
		this.precArt = precArt;
		this.porcIva = porcIva;
		this.BIcondescuentos = BIcondescuentos;
		this.descuento = descuento;
		this.descProd = descProd;
		this.porcEqui = porcEqui;
		this.porcRet = porcRet;
		this.montoDescBI = montoDescBI;
		this.subtotal = subtotal;
		this.comentario = comentario;
		this.tipo = tipo;
		this.prefUsuarios = prefUsuarios;
		this.numero = numero;
		this.fecha = fecha;
		this.fechaVen = fechaVen;
		this.actividad = actividad;
		this.mDbHelper = mDbHelper;
		this.cliente = cliente;
		this.montosUnitariosConDescuentos = montosUnitariosConDescuentos;
		this.retencion = retencion;
		this.baseImp = baseImp;
		this.mostrarPvp = mostrarPvp;
		this.tipoDeCalculo0 = tipoDeCalculo0;
		this.ivaTot[0] = ivaTot1;
		this.ivaTot[1] = ivaTot2;
		this.ivaTot[2] = ivaTot3;
		this.recargoTot[0] = recargoTot1;
		this.recargoTot[1] = recargoTot2;
		this.recargoTot[2] = recargoTot3;
		this.biTot0SinIva = biTot0SinIva;
		this.biTot[0] = biTot1;
		this.biTot[1] = biTot2;
		this.biTot[2] = biTot3;
		this.porcIvaTot[0] = porcIvaTot1;
		this.porcIvaTot[1] = porcIvaTot2;
		this.porcIvaTot[2] = porcIvaTot3;
		this.porcEquiTot[0] = porcEquiTot1;
		this.porcEquiTot[1] = porcEquiTot2;
		this.porcEquiTot[2] = porcEquiTot3;
		this.esRectificativa = esRectificativa;
		this.tipoDocumento = tipoDocumento;
		this.redondearTotales = redondearTotales;
		this.importeIvaAlbaran = importeIvaAlbaran;
		this.importeRecargoAlbaran = importeRecargoAlbaran;

		// Any tipoDocumento other than 0 reads the header colour, annex and ticket options from
		// the order preferences file.
		archivoPreferencias = tipoDocumento == 0 ? ConfiguracionFactura.ARCH_PREF_FACTURA
				: ConfiguracionFactura.ARCH_PREF_ORDEN;
		// Separate formats for amounts, unit prices, and quantities or percentages, each taken
		// from the app settings.
		dfImporte = ConfiguracionFactura.getDecimalFormatter(actividad);
		dfPrecio = ConfiguracionFactura.getDecimalFormatterPrecio(actividad);
		dfCantidad = ConfiguracionFactura.getDecimalFormatEditText(actividad);
	}

	/**
	 * false: orden de compra sin precios (sin columnas de importes ni totales).
	 */
	public void setMostrarPrecios(boolean mostrarPrecios) {
		this.mostrarPrecios = mostrarPrecios;
	}

	/**
	 * Adds the paid stamp below the totals. It also allows the receipt section when that option is
	 * on.
	 */
	public void setPagada(boolean pagada) {
		this.pagada = pagada;
	}

	/**
	 * A partir de aquí cada pdf generado es el justificante del pago parcial indicado.
	 * @param importe importe de este pago
	 * @param pagadoAntes suma de los pagos anteriores
	 * @param nroPago número del pago, desde 1
	 */
	public void configurarParcial(float importe, float pagadoAntes, int nroPago) {
		// This cannot be undone. Once set, every later generarXxx on this object writes the
		// partial-payment file, named with _nroPago.
		this.parcial = true;
		this.importeParcial = importe;
		this.pagadoAntes = pagadoAntes;
		this.nroPago = nroPago;
	}

	// Fecha de emisión del pago parcial
	public void setFecha(String fecha) {
		// Used only in the partial-payment box and the receipt; the document's own dates stay as
		// given to the constructor.
		this.fechaParcial = fecha;
	}

	// Fecha de vencimiento del pago parcial
	public void setFechaVen(String fechaVen) {
		this.fechaVenParcial = fechaVen;
	}

	/**
	 * Formats 1-4 use the header image band, and the _F2 variants are the same four with coloured
	 * boxes. Even numbers add the extra column; 3 and 4 drop the tax breakdown.
	 */
	public String generarFactura1() {
		return generar(new Formato(1, true, false, getTamProd()));
	}

	public String generarFactura2() {
		return generar(new Formato(1, true, true, getTamProd()));
	}

	public String generarFactura3() {
		return generar(new Formato(1, false, false, getTamProd()));
	}

	public String generarFactura4() {
		return generar(new Formato(1, false, true, getTamProd()));
	}

	public String generarFactura1_F2() {
		return generar(new Formato(2, true, false, getTamProd()));
	}

	public String generarFactura2_F2() {
		return generar(new Formato(2, true, true, getTamProd()));
	}

	public String generarFactura3_F2() {
		return generar(new Formato(2, false, false, getTamProd()));
	}

	public String generarFactura4_F2() {
		return generar(new Formato(2, false, true, getTamProd()));
	}

	/**
	 * Ticket estrecho (80 mm).
	 * @param conImpuestos true muestra el desglose de impuestos
	 */
	public String generarTicket(boolean conImpuestos) {
		// The ticket width is fixed, and each page's height is measured before drawing.
		return generar(new Formato(conImpuestos));
	}

	/**
	 * Clamps the user's product text size to 5-14 pt: 3 becomes 5 and 20 becomes 14.
	 */
	private float getTamProd() {
		float tam = ConfiguracionFactura.getProdTextSize(actividad);
		if (tam < 5)
			tam = 5;
		if (tam > 14)
			tam = 14;
		return tam;
	}

	// ---------------------------------------------------------------------------------------
	// Generación
	// ---------------------------------------------------------------------------------------

	private String generar(Formato f) {
		// The path is chosen first so the file can be deleted if drawing fails.
		File archivo = getArchivo();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(archivo);
			// pdf.close() below writes the end of the document through this buffered stream.
			PDF pdf = new PDF(new BufferedOutputStream(fos));
			pdf.setTitle(getTitulo(f) + " " + getNumeroTexto());
			pdf.setAuthor(getNombreEmpresa());
			prepararRecursos(pdf, f);

			// A null nombArt means no lines: one page with just header, totals and footer.
			int cant = nombArt == null ? 0 : nombArt.length;
			int porPagina = ConfiguracionFactura.OchoLineas(actividad) ? ARTICULOS_POR_PAGINA_OCHO_LINEAS
					: ARTICULOS_POR_PAGINA;
			// There is always room for one more page: 16 lines at 16 per page give 16/16+1 = 2
			// pages, the second holding only totals; 15 lines give 1 page.
			int paginasLineas = cant / porPagina + 1;
			boolean anexo = ConfiguracionFactura.MostrarAnexo(actividad, archivoPreferencias);
			// The annex page counts in the "page n/m" text of every page.
			int totalPaginas = paginasLineas + (anexo ? 1 : 0);

			// Filas que puede ocupar la descripción de cada línea para que quepan todas en la página
			maxFilasPorLinea = 1000;
			// Tickets keep the large limit because their pages grow to fit.
			if (!f.ticket) {
				float altoFila = f.tamProd + 2;
				// Measured with a null page: page height minus the footer, the header, the table
				// heading row and the totals block (measured from y 0), minus 10 pt of slack.
				float disponible = A4.PORTRAIT[1] - ALTO_PIE - dibujarCabecera(null, f)
						- (altoFila + 6) - dibujarTotales(null, f, 0) - 10;
				// Each line gets its share of that space, less a 3 pt gap, divided by the row
				// height, with a minimum of 1. For example, 400 pt for 16 lines with a 10 pt font
				// gives (25 - 3) / 12, which truncates to 1 row.
				maxFilasPorLinea = Math.max(1, (int) ((disponible / porPagina - 3) / altoFila));
			}

			for (int p = 0; p < paginasLineas; p++) {
				int desde = p * porPagina;
				int hasta = Math.min(cant, desde + porPagina);
				// Only the last page carries totals, so the limit above also holds for earlier
				// pages.
				boolean ultima = p == paginasLineas - 1;
				// Ticket pages are drawn twice: first with a null page to get the height they
				// need, then on a page of that height plus the bottom margin.
				float alto = f.ticket ? dibujarPagina(null, f, desde, hasta, ultima, p + 1, totalPaginas, 0) + f.margen
						: A4.PORTRAIT[1];
				Page pagina = new Page(pdf, new float[] { f.ancho, alto });
				// alto is passed so the watermark and the A4 footer can place themselves from the
				// page bottom.
				dibujarPagina(pagina, f, desde, hasta, ultima, p + 1, totalPaginas, alto);
			}
			if (anexo) {
				float alto = f.ticket ? dibujarAnexo(null, f, totalPaginas, 0) + f.margen : A4.PORTRAIT[1];
				Page pagina = new Page(pdf, new float[] { f.ancho, alto });
				dibujarAnexo(pagina, f, totalPaginas, alto);
			}
			// pdf.close writes the rest of the file; fos is then set to null so the catch does not
			// close it again.
			pdf.close();
			fos.close();
			fos = null;
		} catch (Exception e) {
			// Any failure deletes the partial file. The path is still returned, so it may name a
			// file that does not exist.
			Log.e(TAG, "Error generando el pdf", e);
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
				}
			}
			archivo.delete();
		}
		return archivo.getAbsolutePath();
	}

	/**
	 * Archivo de salida: carpeta del cliente (4 primeras letras del nombre y su id, como en
	 * AltaFacturas al enviar todos los pdf) dentro de la carpeta del usuario; nombre por tipo de
	 * documento y número, con el número de pago si es un pago parcial.
	 */
	private File getArchivo() {
		// idUsuario is 0 when the preference is missing.
		int idUsuario = prefUsuarios.getInt("idUsuario", 0);
		String subcarpeta = "";
		if (cliente != null) {
			// The folder uses the trade name, or the name if that is empty. "La Tienda" with id 12
			// gives La_T12, with accents removed.
			String nombre = cliente.getNombrecomercial();
			if (nombre == null || nombre.length() == 0)
				nombre = cliente.getNombre();
			if (nombre == null)
				nombre = "";
			String nombreCli = nombre.substring(0, Math.min(4, nombre.length()));
			nombreCli = Utiles.removerAcentos(nombreCli.replace(' ', '_'));
			subcarpeta = nombreCli + cliente.getId();
		}
		File carpeta = Utiles.getRutaArchivosRutaPrin(actividad, idUsuario, subcarpeta, mDbHelper);
		if (!carpeta.exists())
			carpeta.mkdirs();

		String prefijo;
		// Purchase orders get O whatever tipo is; otherwise P for tipo 3-4, A for 5-6 and F for
		// the rest. esRectificativa adds R in front, so invoice 7, partial payment 2 is RF7_2.pdf.
		if (tipoDocumento == 1)
			prefijo = "O";
		else if (tipo == 3 || tipo == 4)
			prefijo = "P";
		else if (tipo == 5 || tipo == 6)
			prefijo = "A";
		else
			prefijo = "F";
		if (esRectificativa)
			prefijo = "R" + prefijo;
		String nombreArchivo = prefijo + numero + (parcial ? "_" + nroPago : "") + ".pdf";
		return new File(carpeta, nombreArchivo);
	}

	private void prepararRecursos(PDF pdf, Formato f) throws Exception {
		// Familia elegida en tipoletraPdf (tiposletra: Helvetica, Times, Courier), normal y negrita.
		int tipoLetra = actividad.getSharedPreferences(ConfiguracionFactura.ARCH_PREF_FACTURA, 0).getInt("tipoletraPdf", 0);
		// The font choice is always read from the invoice preferences, also for orders. Any value
		// other than 1 or 2 gives Helvetica.
		CoreFont normal = tipoLetra == 1 ? CoreFont.TIMES_ROMAN : tipoLetra == 2 ? CoreFont.COURIER : CoreFont.HELVETICA;
		CoreFont negrita = tipoLetra == 1 ? CoreFont.TIMES_BOLD : tipoLetra == 2 ? CoreFont.COURIER_BOLD : CoreFont.HELVETICA_BOLD;
		fTitulo = fuente(pdf, negrita, f.tamTitulo);
		fNormal = fuente(pdf, normal, f.tamTexto);
		fNegrita = fuente(pdf, negrita, f.tamTexto);
		fEmpresa = fuente(pdf, normal, f.tamTexto);
		// Company name and totals are 2 pt larger than body text.
		fEmpresaNegrita = fuente(pdf, negrita, f.tamTexto + 2);
		fProd = fuente(pdf, normal, f.tamProd);
		fProdNegrita = fuente(pdf, negrita, f.tamProd);
		fPequena = fuente(pdf, normal, f.ticket ? 6f : 7f);
		fTotal = fuente(pdf, negrita, f.tamTexto + 2);
		// Watermark and annex sizes are stored as text. leerTamano falls back to 22 pt and 8 pt
		// when they are not positive numbers.
		fMarcaAgua = fuente(pdf, negrita,
				leerTamano(ConfiguracionFactura.getTextSizeMarcaAgua(actividad), 22f));
		fAnexo = fuente(pdf, normal,
				leerTamano(ConfiguracionFactura.getTextSizeAnexo(actividad), 8f));

		// & 0xFFFFFF drops the alpha byte, so an opaque white becomes 0xFFFFFF and matches the
		// white checks used in estilo 2.
		colorBanda = ConfiguracionFactura.getColorCabecera(actividad, archivoPreferencias) & 0xFFFFFF;
		colorTxCabecera = rgb(ConfiguracionFactura.getColorCabeceraRGB(actividad));
		colorEmpresa = rgb(ConfiguracionFactura.getColorDatosEmpRGB(actividad));
		colorPie = rgb(ConfiguracionFactura.getColorDatosPieRGB(actividad));
		colorMarcaAgua = rgb(ConfiguracionFactura.getColorDatosMarcaAguaRGB(actividad));

		// Logo del usuario (logo.png en su carpeta)
		imgLogo = null;
		// Any failure leaves the document without a logo.
		try {
			File logo = new File(Utiles.getRutaArchivosRutaPrin(actividad,
					prefUsuarios.getInt("idUsuario", 0), "", mDbHelper), "logo.png");
			if (logo.exists()) {
				imgLogo = cargarImagen(pdf, new FileInputStream(logo));
				if (imgLogo != null) {
					float maxAncho = f.ticket ? 150f : 180f;
					float maxAlto = f.ticket ? 45f : 55f;
					// Scales to fit a 180x55 box (150x45 on tickets) and never enlarges. A 360x55
					// logo gets 0.5; a 90x30 logo stays as it is.
					float escala = Math.min(maxAncho / imgLogo.getWidth(), maxAlto / imgLogo.getHeight());
					if (escala < 1f)
						imgLogo.scaleBy(escala);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "No se pudo cargar el logo", e);
			imgLogo = null;
		}

		// Imagen de la cabecera elegida en la configuración (formatos 1 a 4)
		imgCabecera = null;
		if (!f.ticket && f.estilo == 1) {
			try {
				// Unknown or missing names fall back to the blue header in getRawCabecera.
				String cabecera = actividad.getSharedPreferences(archivoPreferencias, Activity.MODE_PRIVATE)
						.getString("cabecera", "cabeceraazul");
				imgCabecera = cargarImagen(pdf, actividad.getResources().openRawResource(getRawCabecera(cabecera)));
				// Stretched to the content width and to 50 pt tall, whatever its aspect ratio,
				// which matches the band height in dibujarCabecera.
				if (imgCabecera != null)
					imgCabecera.scaleBy((f.ancho - 2 * f.margen) / imgCabecera.getWidth(),
							50f / imgCabecera.getHeight());
			} catch (Exception e) {
				Log.e(TAG, "No se pudo cargar la imagen de cabecera", e);
				imgCabecera = null;
			}
		}
	}

	private int getRawCabecera(String nombre) {
		if ("cabeceranaranja".equals(nombre))
			return R.raw.cabeceranaranja;
		if ("cabeceraverde".equals(nombre))
			return R.raw.cabeceraverde;
		if ("cabeceravioleta".equals(nombre))
			return R.raw.cabeceravioleta;
		if ("cabeceraz1blanca".equals(nombre))
			return R.raw.cabeceraz1blanca;
		return R.raw.cabeceraazul;
	}

	// ---------------------------------------------------------------------------------------
	// Páginas (con pg null solo se mide: se devuelve la altura sin dibujar)
	// ---------------------------------------------------------------------------------------

	private float dibujarPagina(Page pg, Formato f, int desde, int hasta, boolean ultima,
			int nroPagina, int totalPaginas, float alto) throws Exception {
		// The watermark goes first so the rest is drawn over it.
		if (pg != null)
			dibujarMarcaAgua(pg, f, alto);
		float y = dibujarCabecera(pg, f);
		y = dibujarLineas(pg, f, y, desde, hasta);
		// Totals start 8 pt below the last line, and only on the last page of lines.
		if (ultima)
			y = dibujarTotales(pg, f, y + 8);
		// For tickets the footer's return value is the page's measured height; on A4 it is just y.
		return dibujarPie(pg, f, y, nroPagina, totalPaginas, alto);
	}

	private float dibujarAnexo(Page pg, Formato f, int nroPagina, float alto) throws Exception {
		if (pg != null)
			dibujarMarcaAgua(pg, f, alto);
		// The annex repeats the full header, then the annex text wrapped to the content width.
		float y = dibujarCabecera(pg, f) + 4;
		// On A4, text that would run into the footer is dropped. Tickets have no limit because
		// their page height follows the text.
		float limite = f.ticket ? Float.MAX_VALUE : alto - ALTO_PIE;
		float altoLinea = fAnexo.getSize() + 2;
		for (String linea : partir(fAnexo, ConfiguracionFactura.getpersTextoAnexo(actividad), f.ancho - 2 * f.margen)) {
			if (y + altoLinea > limite)
				break;
			y += altoLinea;
			texto(pg, fAnexo, linea, f.margen, y - 2, COLOR_NEGRO);
		}
		// The annex is always the last page, so its page number and the total are the same.
		return dibujarPie(pg, f, y, nroPagina, nroPagina, alto);
	}

	/**
	 * Cabecera de cada página: título, empresa con su logo, número y fechas del documento y cliente.
	 * @return posición donde empieza la tabla de líneas
	 */
	private float dibujarCabecera(Page pg, Formato f) throws Exception {
		float x0 = f.margen;
		float x1 = f.ancho - f.margen;
		float ancho = x1 - x0;
		String titulo = getTitulo(f);
		float y = f.margen;

		// The ticket header is one centred column: logo, company, rule, title, document data,
		// optionally the client, then a rule.
		if (f.ticket) {
			if (imgLogo != null) {
				if (pg != null) {
					imgLogo.setPosition((f.ancho - imgLogo.getWidth()) / 2, y);
					imgLogo.drawOn(pg);
				}
				y += imgLogo.getHeight() + 4;
			}
			ArrayList<String> empresa = getLineasEmpresa();
			for (int i = 0; i < empresa.size(); i++)
				y = parrafo(pg, i == 0 ? fEmpresaNegrita : fEmpresa, empresa.get(i), x0, y, ancho, colorEmpresa, true);
			y += 3;
			linea(pg, x0, y, x1, y, COLOR_GRIS, 0.5f);
			y += 3;
			y = parrafo(pg, fTitulo, titulo, x0, y, ancho, colorTxCabecera, true);
			for (String dato : getDatosDocumento())
				y = parrafo(pg, fNormal, dato, x0, y, ancho, COLOR_NEGRO, true);
			// Orders and other documents have separate settings for showing the client on tickets.
			boolean clienteEnTicket = tipoDocumento == 1
					? ConfiguracionFactura.MostrarClienteEnTicketOrdenes(actividad, archivoPreferencias)
					: ConfiguracionFactura.MostrarClienteEnTicket(actividad, archivoPreferencias);
			if (clienteEnTicket && cliente != null) {
				y += 3;
				for (String dato : getLineasCliente())
					y = parrafo(pg, fNormal, dato, x0, y, ancho, COLOR_NEGRO, false);
			}
			y += 3;
			linea(pg, x0, y, x1, y, COLOR_GRIS, 0.5f);
			return y + 3;
		}

		// Banda de cabecera
		if (f.estilo == 1) {
			// 50 pt, the same height the header image is stretched to.
			float altoBanda = 50f;
			if (pg != null) {
				if (imgCabecera != null) {
					imgCabecera.setPosition(x0, y);
					imgCabecera.drawOn(pg);
				} else {
					rectangulo(pg, x0, y, ancho, altoBanda, colorBanda, true);
				}
			}
			// The title is right-aligned inside the band; a third of the font size is used as the
			// baseline offset from the band's middle.
			textoDerecha(pg, fTitulo, titulo, x1 - 10, y + altoBanda / 2 + f.tamTitulo / 3, colorTxCabecera);
			y += altoBanda + 12;
		} else {
			// With a white header colour, the title and rule use the header text colour so they
			// stay visible.
			int color = colorBanda == 0xFFFFFF ? colorTxCabecera : colorBanda;
			textoDerecha(pg, fTitulo, titulo, x1, y + f.tamTitulo, color);
			y += f.tamTitulo + 6;
			linea(pg, x0, y, x1, y, color, 2f);
			y += 10;
		}

		// Columna izquierda: logo y datos de la empresa
		float anchoIzq = ancho * 0.5f - 10;
		// Two half-width columns with a 20 pt gutter. Each is laid out on its own, and the taller
		// one decides where the table starts.
		float yIzq = y;
		if (imgLogo != null) {
			if (pg != null) {
				imgLogo.setPosition(x0, yIzq);
				imgLogo.drawOn(pg);
			}
			yIzq += imgLogo.getHeight() + 6;
		}
		ArrayList<String> empresa = getLineasEmpresa();
		for (int i = 0; i < empresa.size(); i++)
			yIzq = parrafo(pg, i == 0 ? fEmpresaNegrita : fEmpresa, empresa.get(i), x0, yIzq, anchoIzq, colorEmpresa, false);

		// Columna derecha: datos del documento y cliente
		float xDer = x0 + ancho * 0.5f + 10;
		float anchoDer = x1 - xDer;
		float yDer = y;
		ArrayList<String> datos = getDatosDocumento();
		for (int i = 0; i < datos.size(); i++)
			yDer = parrafo(pg, i == 0 ? fNegrita : fNormal, datos.get(i), xDer, yDer, anchoDer, COLOR_NEGRO, false);
		if (cliente != null) {
			yDer += 6;
			// yCaja marks the top of the client box. The box is drawn after its text so its height
			// is known.
			float yCaja = yDer;
			yDer += 3;
			for (String dato : getLineasCliente())
				yDer = parrafo(pg, fNormal, dato, xDer + 4, yDer, anchoDer - 8, COLOR_NEGRO, false);
			yDer += 4;
			// Estilo 2 uses the header colour for the box (grey if it is white); estilo 1 always
			// uses grey.
			rectangulo(pg, xDer, yCaja, anchoDer, yDer - yCaja, f.estilo == 2 ? getColorTrazo() : COLOR_GRIS, false);
		}
		return Math.max(yIzq, yDer) + 12;
	}

	/**
	 * Tabla de líneas del documento, de la línea desde a la anterior a hasta.
	 */
	private float dibujarLineas(Page pg, Formato f, float y, int desde, int hasta) throws Exception {
		float x0 = f.margen;
		float x1 = f.ancho - f.margen;
		float altoFila = f.tamProd + 2;

		if (f.ticket) {
			for (int i = desde; i < hasta; i++) {
				// A ticket line is the wrapped "code - name" rows, then a row with quantity x
				// price. The discounted price is added in brackets when it differs, and the amount
				// is right-aligned.
				String desc = getCodigo(i).length() > 0 ? getCodigo(i) + " - " + texto(nombArt[i]) : texto(nombArt[i]);
				for (String fila : partir(fProd, desc, x1 - x0)) {
					y += altoFila;
					texto(pg, fProd, fila, x0, y - 2, COLOR_NEGRO);
				}
				y += altoFila;
				String detalle = dfCantidad.format(cantArt[i]);
				if (mostrarPrecios) {
					detalle += " x " + dfPrecio.format(precArt[i]);
					// Exact float comparison: any difference, however small, shows the discounted
					// price.
					if (montosUnitariosConDescuentos[i] != precArt[i])
						detalle += " (" + dfPrecio.format(montosUnitariosConDescuentos[i]) + ")";
					textoDerecha(pg, fProd, dfImporte.format(BIcondescuentos[i]), x1, y - 2, COLOR_NEGRO);
				}
				texto(pg, fProd, detalle, x0 + 8, y - 2, COLOR_NEGRO);
				y += 2;
			}
			y += 2;
			linea(pg, x0, y, x1, y, COLOR_GRIS, 0.5f);
			return y + 2;
		}

		// Column widths depend on mostrarPrecios, the format and whether any line has a discount.
		ArrayList<Columna> columnas = getColumnas(f, x1 - x0);
		float yInicio = y;
		float altoCabecera = altoFila + 6;
		if (pg != null) {
			// Heading row fill: the header colour in estilo 2 unless it is white, otherwise light
			// grey.
			rectangulo(pg, x0, y, x1 - x0, altoCabecera, f.estilo == 2 && colorBanda != 0xFFFFFF ? colorBanda : COLOR_GRIS_CLARO, true);
			for (Columna c : columnas) {
				// Headings are cut to fit, not wrapped.
				String titulo = ajustar(fProdNegrita, c.titulo, c.ancho - 4);
				if (c.derecha)
					textoDerecha(pg, fProdNegrita, titulo, c.x + c.ancho - 2, y + altoCabecera - 4, f.estilo == 2 ? colorTxCabecera : COLOR_NEGRO);
				else
					texto(pg, fProdNegrita, titulo, c.x + 2, y + altoCabecera - 4, f.estilo == 2 ? colorTxCabecera : COLOR_NEGRO);
			}
		}
		y += altoCabecera + 2;

		for (int i = desde; i < hasta; i++) {
			ArrayList<String> filas = new ArrayList<String>();
			for (Columna c : columnas)
				if (c.tipo == COL_DESCRIPCION)
					filas = partir(fProd, texto(nombArt[i]), c.ancho - 4);
			// An empty or null name still takes one row.
			if (filas.size() == 0)
				filas.add("");
			// A description longer than maxFilasPorLinea rows is cut, and the last kept row ends
			// in "...". With a limit of 2 and 4 rows, rows 3-4 are dropped and row 2 is shortened
			// to make room for the dots.
			if (filas.size() > maxFilasPorLinea) {
				while (filas.size() > maxFilasPorLinea)
					filas.remove(filas.size() - 1);
				Columna desc = null;
				for (Columna c : columnas)
					if (c.tipo == COL_DESCRIPCION)
						desc = c;
				// The description column is always added by getColumnas, so desc is set here.
				filas.set(filas.size() - 1, ajustar(fProd, filas.get(filas.size() - 1),
						desc.ancho - 4 - fProd.stringWidth("...")) + "...");
			}
			if (pg != null) {
				for (Columna c : columnas) {
					if (c.tipo == COL_DESCRIPCION) {
						for (int k = 0; k < filas.size(); k++)
							texto(pg, fProd, filas.get(k), c.x + 2, y + (k + 1) * altoFila - 2, COLOR_NEGRO);
					} else {
						// Other columns use one row and are cut to fit their width.
						String valor = ajustar(fProd, getValorColumna(c.tipo, i, f), c.ancho - 4);
						if (c.derecha)
							textoDerecha(pg, fProd, valor, c.x + c.ancho - 2, y + altoFila - 2, COLOR_NEGRO);
						else
							texto(pg, fProd, valor, c.x + 2, y + altoFila - 2, COLOR_NEGRO);
					}
				}
			}
			// Row height follows the wrapped description, plus 3 pt of spacing.
			y += filas.size() * altoFila + 3;
			// Estilo 1 separates lines with a light rule; estilo 2 draws a grid after the loop
			// instead.
			if (f.estilo == 1)
				linea(pg, x0, y - 1, x1, y - 1, COLOR_GRIS_CLARO, 0.5f);
		}

		// Estilo 2: rejilla de la tabla
		if (f.estilo == 2 && pg != null) {
			int color = getColorTrazo();
			rectangulo(pg, x0, yInicio, x1 - x0, y - yInicio, color, false);
			// Vertical rules go at each column's left edge except the first, which the outer box
			// already draws.
			for (int k = 1; k < columnas.size(); k++)
				linea(pg, columnas.get(k).x, yInicio, columnas.get(k).x, y, color, 0.5f);
		}
		return y;
	}

	/**
	 * Totales, comentario, marca de pagada, pago parcial y justificante. En la última página.
	 */
	private float dibujarTotales(Page pg, Formato f, float y) throws Exception {
		float x0 = f.margen;
		float x1 = f.ancho - f.margen;
		float ancho = x1 - x0;
		// Importes
		ArrayList<String[]> filas = getFilasTotales(f);
		// getFilasTotales is empty when prices are hidden, so no amounts are drawn. A4 puts the
		// totals in the right half; tickets use the full width.
		float xTot = f.ticket ? x0 : x0 + ancho * 0.5f + 10;
		float yTot = y;
		for (int i = 0; i < filas.size(); i++) {
			// The last row is the grand total: it gets a rule above it and the larger bold font.
			boolean esTotal = i == filas.size() - 1;
			Font fuente = esTotal ? fTotal : fNormal;
			if (esTotal) {
				yTot += 3;
				linea(pg, xTot, yTot, x1, yTot, f.estilo == 2 ? getColorTrazo() : COLOR_GRIS, 0.5f);
				yTot += 2;
			}
			yTot += fuente.getSize() + 3;
			// Labels are cut to 65% of the block so they do not run into the right-aligned
			// amounts.
			texto(pg, fuente, ajustar(fuente, filas.get(i)[0], (x1 - xTot) * 0.65f), xTot + 2, yTot - 2, COLOR_NEGRO);
			textoDerecha(pg, fuente, filas.get(i)[1], x1 - 2, yTot - 2, COLOR_NEGRO);
		}
		if (filas.size() > 0) {
			yTot += 4;
			if (f.estilo == 2 && !f.ticket)
				rectangulo(pg, xTot, y, x1 - xTot, yTot - y, getColorTrazo(), false);
		}

		// Comentario y marca de pagada: a la izquierda en A4, debajo en el ticket
		float xIzq = x0;
		float anchoIzq = f.ticket ? ancho : ancho * 0.5f - 10;
		// On tickets, the comment and stamp go below the totals; on A4 they start beside them at
		// the same y.
		float yIzq = f.ticket ? yTot : y;
		if (comentario != null && comentario.trim().length() > 0) {
			String titulo = ConfiguracionFactura.getpersTextoComentario(actividad);
			// An empty custom heading falls back to the comentario string resource.
			if (titulo.length() == 0)
				titulo = actividad.getString(R.string.comentario);
			yIzq = parrafo(pg, fNegrita, titulo, xIzq, yIzq + 2, anchoIzq, COLOR_NEGRO, false);
			yIzq = parrafo(pg, fNormal, comentario, xIzq, yIzq, anchoIzq, COLOR_NEGRO, false);
		}
		if (pagada) {
			yIzq += 6;
			String txPagada = actividad.getString(R.string.txpagada).toUpperCase();
			Font fuente = f.ticket ? fTotal : fTitulo;
			// The stamp is the text width plus 8 pt of padding on each side; on tickets it is
			// centred.
			float anchoMarca = fuente.stringWidth(limpiar(txPagada)) + 16;
			float xMarca = f.ticket ? (f.ancho - anchoMarca) / 2 : xIzq;
			rectangulo(pg, xMarca, yIzq, anchoMarca, fuente.getSize() + 10, COLOR_ROJO, false);
			texto(pg, fuente, txPagada, xMarca + 8, yIzq + fuente.getSize() + 4, COLOR_ROJO);
			yIzq += fuente.getSize() + 12;
		}
		// Carries on below whichever column ended lower.
		y = Math.max(yTot, yIzq);

		// Pago parcial
		if (parcial) {
			y += 6;
			float yCaja = y;
			y += 2;
			y = parrafo(pg, fNegrita, actividad.getString(R.string.parcial_num) + " " + nroPago, x0 + 4, y, ancho - 8, COLOR_NEGRO, false);
			// The amount still due never goes below 0: a total of 100 with 60 paid before and 50
			// now shows 0.
			float porPagar = getTotal() - pagadoAntes - importeParcial;
			if (porPagar < 0)
				porPagar = 0;
			String[][] datos = {
					{ actividad.getString(R.string.fecha_em_corto), texto(fechaParcial) },
					{ actividad.getString(R.string.fecha_vencim_corto), texto(fechaVenParcial) },
					{ actividad.getString(R.string.importe_pagado), dfImporte.format(pagadoAntes) },
					{ actividad.getString(R.string.importe_parcial), dfImporte.format(importeParcial) },
					{ actividad.getString(R.string.monto_por_pagar), dfImporte.format(porPagar) } };
			for (int i = 0; i < datos.length; i++) {
				// Row 3, this payment's amount, is bold.
				Font fuente = i == 3 ? fNegrita : fNormal;
				y += fuente.getSize() + 3;
				texto(pg, fuente, datos[i][0], x0 + 4, y - 2, COLOR_NEGRO);
				// On A4 the amounts line up at the middle of the content width.
				textoDerecha(pg, fuente, datos[i][1], f.ticket ? x1 - 4 : x0 + ancho * 0.5f, y - 2, COLOR_NEGRO);
			}
			y += 4;
			rectangulo(pg, x0, yCaja, ancho, y - yCaja, f.estilo == 2 ? getColorTrazo() : COLOR_GRIS, false);
		}

		// Justificante de pago (función adquirida en la tienda)
		if ((pagada || parcial) && ConfiguracionFactura.mostrarJustificante(actividad, archivoPreferencias)
				&& Tienda.JustificanteAdquirido(actividad)) {
			// The receipt needs a paid or partial document, the setting on and the purchase from
			// Tienda. It is separated from the rest by a dashed cut line.
			y += 10;
			if (pg != null) {
				Line corte = new Line(x0, y, x1, y);
				// Dash pattern: 3 on, 3 off.
				corte.setPattern("[3 3] 0");
				corte.setColor(COLOR_GRIS);
				corte.drawOn(pg);
			}
			y += 4;
			y = parrafo(pg, fNegrita, ConfiguracionFactura.getJustificante(actividad), x0, y, ancho, COLOR_NEGRO, f.ticket);
			String nombreCli = cliente != null ? texto(cliente.getNombre()) : "";
			// Orders use the entrego_a wording; other documents use recibio_de.
			y = parrafo(pg, fNormal, actividad.getString(tipoDocumento == 1 ? R.string.entrego_a : R.string.recibio_de)
					+ " " + nombreCli, x0, y, ancho, COLOR_NEGRO, false);
			// Partial receipts show the payment date and amount; full receipts show the document
			// date and total.
			y = parrafo(pg, fNormal, getEtiquetaNumero() + " " + getNumeroTexto() + "  "
					+ actividad.getString(R.string.fecha_em_corto) + " " + (parcial ? texto(fechaParcial) : texto(fecha)),
					x0, y, ancho, COLOR_NEGRO, false);
			y = parrafo(pg, fNegrita, actividad.getString(R.string.importe) + ": "
					+ (parcial ? dfImporte.format(importeParcial) : getTotalTexto()) + " " + Utiles.getDivisa(actividad),
					x0, y, ancho, COLOR_NEGRO, false);
			y += 22;
			// The signature line is 150 pt at the right on A4, and half the width, centred, on
			// tickets.
			float xFirma = f.ticket ? x0 + ancho * 0.25f : x1 - 160;
			linea(pg, xFirma, y, xFirma + (f.ticket ? ancho * 0.5f : 150), y, COLOR_NEGRO, 0.5f);
			y += 4;
		}
		return y;
	}

	/**
	 * Pie de página con el texto personalizado y el número de página.
	 */
	private float dibujarPie(Page pg, Formato f, float y, int nroPagina, int totalPaginas, float alto) throws Exception {
		float x0 = f.margen;
		float x1 = f.ancho - f.margen;
		String pie = ConfiguracionFactura.getpersTextoPieDePagina(actividad);
		String txPagina = actividad.getString(R.string.txpagina) + " " + nroPagina + "/" + totalPaginas;
		if (f.ticket) {
			y += 4;
			// Tickets put the footer after the content and show "page n/m" only when there is more
			// than one page. The returned y ends the ticket page height.
			y = parrafo(pg, fPequena, pie, x0, y, x1 - x0, colorPie, true);
			if (totalPaginas > 1)
				y = parrafo(pg, fPequena, txPagina, x0, y, x1 - x0, COLOR_GRIS, true);
			return y;
		}
		// On A4 there are at most two footer lines, 60 pt narrower than the content to leave room
		// for the page number.
		ArrayList<String> lineas = partir(fPequena, pie, x1 - x0 - 60);
		// The footer is anchored to the bottom. With two lines the first starts one line higher,
		// so the last always sits 16 pt above the page edge.
		float yPie = alto - 16 - (Math.min(lineas.size(), 2) - 1) * (fPequena.getSize() + 2);
		for (int i = 0; i < lineas.size() && i < 2; i++) {
			textoCentro(pg, fPequena, lineas.get(i), f.ancho / 2, yPie, colorPie);
			yPie += fPequena.getSize() + 2;
		}
		textoDerecha(pg, fPequena, txPagina, x1, alto - 16, COLOR_GRIS);
		// A4 footers are placed from the page height, so y passes through unchanged.
		return y;
	}

	private void dibujarMarcaAgua(Page pg, Formato f, float alto) throws Exception {
		String marca = ConfiguracionFactura.getpersTextoMarcaDeAgua(actividad);
		// With no watermark text, nothing is drawn.
		if (marca == null || marca.trim().length() == 0)
			return;
		String tx = limpiar(marca);
		// fMarcaAgua is shared, so shrinking it for a ticket carries over to the remaining pages
		// of this document. It never goes below 6 pt.
		Font fuente = fMarcaAgua;
		// En el ticket se reduce para que quepa en el ancho
		if (f.ticket && fuente.stringWidth(tx) > f.ancho - 2 * f.margen)
			fuente.setSize(Math.max(6f, fuente.getSize() * (f.ancho - 2 * f.margen) / fuente.stringWidth(tx)));
		int grados = ConfiguracionFactura.getgradoInclinacionMarcaAgua(actividad);
		double rad = Math.toRadians(grados);
		// The start point moves back along the rotation angle by half the text width, which
		// centres the text on the page centre. At 0 degrees, x is the centre minus half the width.
		float mitad = fuente.stringWidth(tx) / 2;
		float x = (float) (f.ancho / 2 - mitad * Math.cos(rad));
		float y = (float) (alto / 2 + mitad * Math.sin(rad));
		TextLine t = new TextLine(fuente, tx);
		t.setColor(colorMarcaAgua);
		t.setTextDirection(grados);
		t.setPosition(x, y);
		t.drawOn(pg);
	}

	// ---------------------------------------------------------------------------------------
	// Contenido
	// ---------------------------------------------------------------------------------------

	private String getTitulo(Formato f) {
		// Tickets and A4 pages take their titles from separate settings; purchase orders take
		// precedence over tipo, as elsewhere.
		if (f.ticket) {
			if (tipoDocumento == 1)
				return ConfiguracionFactura.getTicketOrdenCompra(actividad);
			if (tipo == 3 || tipo == 4)
				return ConfiguracionFactura.getTicketPresupuesto(actividad);
			if (tipo == 5 || tipo == 6)
				return PersonalizacionTextos.getTicketAlbaran(actividad);
			return ConfiguracionFactura.getTicketFactura(actividad);
		}
		if (tipoDocumento == 1)
			return ConfiguracionFactura.getCabeceraOrdenDeCompra(actividad);
		if (tipo == 3 || tipo == 4)
			return ConfiguracionFactura.getTextoCabeceraPresupuestoPdf(actividad);
		if (tipo == 5 || tipo == 6)
			return PersonalizacionTextos.getCabeceraAlbaran(actividad);
		return ConfiguracionFactura.getTextoCabeceraFacturaPdf(actividad);
	}

	// Rótulo del número del documento
	private String getEtiquetaNumero() {
		if (tipoDocumento == 1)
			return actividad.getString(R.string.cabecera_pdf_orden);
		if (tipo == 3 || tipo == 4)
			return actividad.getString(R.string.cabecera_pdf_pre);
		if (tipo == 5 || tipo == 6)
			return actividad.getString(R.string.cabecera_pdf_albaran);
		return actividad.getString(R.string.cabecera_pdf_fac);
	}

	// Número con el texto de numeración personalizado de las facturas
	private String getNumeroTexto() {
		// Only invoices (tipoDocumento 0, tipo 1 or 2) get the custom numbering prefix: prefix
		// "FA-" and number 15 read "FA-15".
		if (tipoDocumento == 0 && (tipo == 1 || tipo == 2))
			return ConfiguracionFactura.getTextoNumeracion(actividad) + numero;
		return String.valueOf(numero);
	}

	private ArrayList<String> getDatosDocumento() {
		ArrayList<String> datos = new ArrayList<String>();
		datos.add(getEtiquetaNumero() + " " + getNumeroTexto());
		if (esRectificativa)
			datos.add(actividad.getString(tipoDocumento == 1 ? R.string.devolucion_orden : R.string.devolucion_factura));
		datos.add(actividad.getString(R.string.fecha_em_corto) + " " + texto(fecha));
		// The due date line is left out when empty.
		if (fechaVen != null && fechaVen.length() > 0)
			datos.add(actividad.getString(R.string.fecha_vencim_corto) + " " + fechaVen);
		return datos;
	}

	private String getNombreEmpresa() {
		String nombre = prefUsuarios.getString("nombreCompleto", "");
		// Falls back to the short name when the full name is blank.
		if (nombre.trim().length() == 0)
			nombre = prefUsuarios.getString("nombre", "");
		return nombre;
	}

	private ArrayList<String> getLineasEmpresa() {
		ArrayList<String> lineas = new ArrayList<String>();
		agregar(lineas, getNombreEmpresa());
		agregar(lineas, prefUsuarios.getString(ConfiguracionUsuario.DOMICILIO, ""));
		agregar(lineas, (prefUsuarios.getString(ConfiguracionUsuario.CODPOSTAL, "") + " "
				+ prefUsuarios.getString(ConfiguracionUsuario.CIUDAD, "")).trim());
		String provincia = prefUsuarios.getString(ConfiguracionUsuario.PROVINCIA, "").trim();
		String pais = prefUsuarios.getString(ConfiguracionUsuario.PAIS, "").trim();
		// Province and country are joined with " - " only when both exist; otherwise whichever one
		// is present is used, or nothing.
		agregar(lineas, provincia.length() > 0 && pais.length() > 0 ? provincia + " - " + pais : provincia + pais);
		String nif = prefUsuarios.getString(ConfiguracionUsuario.NIFCIF, "").trim();
		if (nif.length() > 0)
			lineas.add(ConfiguracionFactura.getNif(actividad) + ": " + nif);
		String telefono = prefUsuarios.getString(ConfiguracionUsuario.TELEFONO, "").trim();
		if (telefono.length() > 0)
			lineas.add(actividad.getString(R.string.telefono) + ": " + telefono);
		String fax = prefUsuarios.getString(ConfiguracionUsuario.FAX, "").trim();
		if (fax.length() > 0)
			lineas.add(actividad.getString(R.string.fax) + ": " + fax);
		agregar(lineas, prefUsuarios.getString(ConfiguracionUsuario.MAIL, ""));
		return lineas;
	}

	private ArrayList<String> getLineasCliente() {
		ArrayList<String> lineas = new ArrayList<String>();
		// Both callers check that cliente is not null before calling this.
		lineas.add(actividad.getString(R.string.clientepdf) + " " + texto(cliente.getNombre()));
		if (texto(cliente.getDireccion()).trim().length() > 0)
			lineas.add(actividad.getString(R.string.domiciliopdf) + " " + cliente.getDireccion());
		String ciudad = (texto(cliente.getCodigoPostal()) + " " + texto(cliente.getCiudad())).trim();
		if (ciudad.length() > 0)
			lineas.add(actividad.getString(R.string.ciudadpdf) + " " + ciudad);
		String provincia = texto(cliente.getProvincia()).trim();
		String pais = texto(cliente.getPais()).trim();
		agregar(lineas, provincia.length() > 0 && pais.length() > 0 ? provincia + " - " + pais : provincia + pais);
		if (texto(cliente.getNif()).trim().length() > 0)
			lineas.add(actividad.getString(R.string.nifcifpdf) + " " + cliente.getNif());
		if (texto(cliente.getTelefono()).trim().length() > 0)
			lineas.add(actividad.getString(R.string.telefono) + ": " + cliente.getTelefono());
		return lineas;
	}

	private ArrayList<Columna> getColumnas(Formato f, float anchoTotal) {
		ArrayList<Columna> columnas = new ArrayList<Columna>();
		// The starting widths are minimums; the description's 0 is replaced with whatever width is
		// left.
		columnas.add(new Columna(COL_CODIGO, actividad.getString(R.string.codigo), 50, false));
		columnas.add(new Columna(COL_DESCRIPCION, actividad.getString(R.string.descripcion), 0, false));
		columnas.add(new Columna(COL_CANTIDAD, actividad.getString(R.string.cant), 38, true));
		if (mostrarPrecios) {
			columnas.add(new Columna(COL_PRECIO, actividad.getString(R.string.txprecioun), 50, true));
			if (f.columnaExtra)
				columnas.add(new Columna(COL_EXTRA, f.conImpuestos ? "% " + ConfiguracionFactura.getImpuesto(actividad)
						: "% " + actividad.getString(R.string.descuento), 34, true));
			if (hayDescuentos())
				columnas.add(new Columna(COL_PRECIO_DTO, actividad.getString(R.string.preciodescuento), 50, true));
			if (mostrarPvp)
				columnas.add(new Columna(COL_PVP, actividad.getString(R.string.pvp), 50, true));
			columnas.add(new Columna(COL_IMPORTE, actividad.getString(R.string.importe), 58, true));
		}
		// Las columnas de datos se ensanchan hasta su título; la descripción ocupa el resto
		float ocupado = 0;
		for (Columna c : columnas) {
			if (c.tipo != COL_DESCRIPCION) {
				// Other columns widen to their heading width plus 6 pt, up to 90 pt. A 70 pt
				// heading gives 76; a 120 pt heading gives 90.
				c.ancho = Math.min(90, Math.max(c.ancho, fProdNegrita.stringWidth(limpiar(c.titulo)) + 6));
				ocupado += c.ancho;
			}
		}
		float x = f.margen;
		for (Columna c : columnas) {
			if (c.tipo == COL_DESCRIPCION)
				c.ancho = Math.max(60, anchoTotal - ocupado);
			c.x = x;
			x += c.ancho;
		}
		return columnas;
	}

	private String getValorColumna(int tipoColumna, int i, Formato f) {
		switch (tipoColumna) {
		case COL_CODIGO:
			return getCodigo(i);
		case COL_CANTIDAD:
			return dfCantidad.format(cantArt[i]);
		case COL_PRECIO:
			return dfPrecio.format(precArt[i]);
		case COL_EXTRA:
			if (f.conImpuestos)
				return dfCantidad.format(porcIva[i]);
			// Without taxes, the extra column shows the discount percentage from unit prices: 80
			// after discount on a price of 100 gives 20. A zero price shows 0 so there is no
			// division by zero.
			if (precArt[i] == 0)
				return "0";
			return dfCantidad.format(redondeador.redondeo((1 - montosUnitariosConDescuentos[i] / precArt[i]) * 100));
		case COL_PRECIO_DTO:
			return dfPrecio.format(montosUnitariosConDescuentos[i]);
		case COL_PVP:
			return dfPrecio.format(getPvp(i));
		case COL_IMPORTE:
			return dfImporte.format(BIcondescuentos[i]);
		default:
			return "";
		}
	}

	private String getCodigo(int i) {
		if (codArt == null || i >= codArt.length || codArt[i] == null)
			return "";
		return codArt[i];
	}

	private boolean hayDescuentos() {
		// True if any line's discounted unit price differs from its price; this adds the
		// discounted-price column.
		for (int i = 0; i < precArt.length; i++)
			if (montosUnitariosConDescuentos[i] != precArt[i])
				return true;
		return false;
	}

	/**
	 * Precio unitario con descuentos, impuesto y recargo. Las líneas que vienen de un albarán traen
	 * su impuesto ya calculado.
	 */
	private float getPvp(int i) {
		float unitario = montosUnitariosConDescuentos[i];
		// Lines with their own tax amount use it: (amount + tax + surcharge) / quantity, so (100 +
		// 21 + 0) / 2 = 60.5.
		if (importeIvaAlbaran[i] > 0 && cantArt[i] != 0)
			return (BIcondescuentos[i] + importeIvaAlbaran[i] + importeRecargoAlbaran[i]) / cantArt[i];
		// tipoDeCalculo0 rounds the tax and surcharge per unit before adding them. Otherwise it is
		// one multiplication: 10 at 21% tax and 5.2% surcharge gives 10 * 1.262 = 12.62.
		if (tipoDeCalculo0)
			return unitario + redondeador.redondeo(unitario * porcIva[i] / 100f)
					+ redondeador.redondeo(unitario * porcEqui[i] / 100f);
		return unitario * (1 + (porcIva[i] + porcEqui[i]) / 100f);
	}

	/**
	 * Filas de totales {rótulo, importe}; la última es el total.
	 */
	private ArrayList<String[]> getFilasTotales(Formato f) {
		ArrayList<String[]> filas = new ArrayList<String[]>();
		// Hidden prices give no rows at all, not even the total.
		if (!mostrarPrecios)
			return filas;
		filas.add(new String[] { actividad.getString(R.string.subtotal), dfImporte.format(subtotal) });
		// Discount rows appear only when montoDescBI is non-zero, and they are shown as negative
		// amounts.
		if (montoDescBI != 0) {
			if (descProd != 0)
				filas.add(new String[] { actividad.getString(R.string.descuento_producto), dfImporte.format(-descProd) });
			if (descuento != 0)
				filas.add(new String[] { actividad.getString(R.string.descuento_factura), dfImporte.format(-descuento) });
		}
		if (f.conImpuestos) {
			String txBase = PersonalizacionTextos.getPersTextoBaseImp(actividad);
			if (biTot0SinIva != 0)
				filas.add(new String[] { txBase + " " + actividad.getString(R.string.sinimpuestos), dfImporte.format(biTot0SinIva) });
			for (int k = 0; k < 3; k++) {
				// Bands with neither base nor tax are skipped. The first band's label has no
				// number; later bands get 2 and 3.
				if (biTot[k] == 0 && ivaTot[k] == 0)
					continue;
				filas.add(new String[] { txBase + (k > 0 ? " " + (k + 1) : ""), dfImporte.format(biTot[k]) });
				filas.add(new String[] { ConfiguracionFactura.getImpuesto(actividad, dfCantidad.format(porcIvaTot[k])),
						dfImporte.format(ivaTot[k]) });
				if (recargoTot[k] != 0)
					filas.add(new String[] { ConfiguracionFactura.getRecargo(actividad, dfCantidad.format(porcEquiTot[k])),
							dfImporte.format(recargoTot[k]) });
			}
		}
		// The withholding row shows when there is an amount, and always for tipo 2, 4 and 6 with
		// taxes, even at 0.
		if (retencion != 0 || (f.conImpuestos && (tipo == 2 || tipo == 4 || tipo == 6)))
			filas.add(new String[] { ConfiguracionFactura.getRetencion(actividad) + " (" + dfCantidad.format(porcRet) + "%)",
					dfImporte.format(-retencion) });
		filas.add(new String[] { actividad.getString(R.string.total) + " (" + Utiles.getDivisa(actividad) + ")", getTotalTexto() });
		return filas;
	}

	private float getTotal() {
		// Total = base + surcharges + taxes - withholding. With rounding, 120.5 becomes 121.
		float total = baseImp + recargoTot[0] + recargoTot[1] + recargoTot[2] - retencion
				+ ivaTot[0] + ivaTot[1] + ivaTot[2];
		if (redondearTotales)
			total = Math.round(total);
		return total;
	}

	private String getTotalTexto() {
		if (redondearTotales)
			return new DecimalFormat("#").format(getTotal());
		return dfImporte.format(getTotal());
	}

	// ---------------------------------------------------------------------------------------
	// Utilidades de dibujo
	// ---------------------------------------------------------------------------------------

	private Font fuente(PDF pdf, CoreFont tipoFuente, float tam) throws Exception {
		Font fuente = new Font(pdf, tipoFuente);
		fuente.setSize(tam);
		return fuente;
	}

	/**
	 * Empty, non-numeric, zero or negative text gives the default: " 14 " gives 14, and "abc"
	 * gives porDefecto.
	 */
	private float leerTamano(String valor, float porDefecto) {
		try {
			float tam = Float.parseFloat(valor.trim());
			return tam > 0 ? tam : porDefecto;
		} catch (Exception e) {
			return porDefecto;
		}
	}

	private static int rgb(int[] color) {
		// Packs {r, g, b} into 0xRRGGBB, keeping the low 8 bits of each: {255, 128, 0} gives
		// 0xFF8000.
		return ((color[0] & 0xFF) << 16) | ((color[1] & 0xFF) << 8) | (color[2] & 0xFF);
	}

	// Color de recuadros y rejillas del estilo 2: el de la cabecera, o gris si es blanca
	private int getColorTrazo() {
		return colorBanda == 0xFFFFFF ? COLOR_GRIS : colorBanda;
	}

	private static void agregar(ArrayList<String> lista, String valor) {
		// Blank values are skipped, and the others are trimmed.
		if (valor != null && valor.trim().length() > 0)
			lista.add(valor.trim());
	}

	private static String texto(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Adapta el texto a la codificación WinAnsi de las fuentes base del pdf.
	 */
	private static String limpiar(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			// The euro sign goes to 0x80, its WinAnsi position; curly quotes, dashes and the
			// ellipsis become ASCII.
			case '\u20AC':
				sb.append('\u0080');
				break;
			case '\u2018':
			case '\u2019':
				sb.append('\'');
				break;
			case '\u201C':
			case '\u201D':
				sb.append('"');
				break;
			case '\u2013':
			case '\u2014':
				sb.append('-');
				break;
			case '\u2026':
				sb.append("...");
				break;
			case '\t':
				sb.append(' ');
				break;
			case '\r':
				// Carriage returns are dropped, so CRLF text splits on the newline alone.
				break;
			default:
				// Newlines are kept for partir; any other character outside 32-255 becomes ?.
				if (c == '\n' || (c >= 32 && c <= 255))
					sb.append(c);
				else
					sb.append('?');
			}
		}
		return sb.toString();
	}

	/**
	 * Parte el texto en líneas que caben en el ancho, respetando los saltos de línea.
	 */
	private static ArrayList<String> partir(Font fuente, String s, float ancho) {
		ArrayList<String> lineas = new ArrayList<String>();
		if (s == null || s.length() == 0)
			return lineas;
		// Each newline starts a new row, and an empty paragraph still adds an empty row.
		for (String parrafo : limpiar(s).split("\n")) {
			String linea = "";
			// Splitting on single spaces keeps the empty words from double spaces, so the extra
			// space stays in the row.
			for (String palabra : parrafo.split(" ")) {
				String prueba = linea.length() == 0 ? palabra : linea + " " + palabra;
				if (fuente.stringWidth(prueba) <= ancho) {
					linea = prueba;
					continue;
				}
				// A word that does not fit closes the current row. If the word alone is wider than
				// a row, it is cut into pieces of at least one character each, and the last piece
				// starts the next row.
				if (linea.length() > 0)
					lineas.add(linea);
				// Palabra más larga que el ancho: se corta
				while (palabra.length() > 1 && fuente.stringWidth(palabra) > ancho) {
					int n = cabe(fuente, palabra, ancho);
					lineas.add(palabra.substring(0, n));
					palabra = palabra.substring(n);
				}
				linea = palabra;
			}
			lineas.add(linea);
		}
		return lineas;
	}

	// Caracteres del principio del texto que caben en el ancho (al menos 1)
	private static int cabe(Font fuente, String s, float ancho) {
		int n = 1;
		// Grows the prefix while the next longer one still fits. It returns 1 even when one
		// character is too wide, so the cutting loops always move forward.
		while (n < s.length() && fuente.stringWidth(s.substring(0, n + 1)) <= ancho)
			n++;
		return n;
	}

	// Recorta el texto para que quepa en el ancho
	private static String ajustar(Font fuente, String s, float ancho) {
		String tx = limpiar(s);
		if (tx.length() == 0 || fuente.stringWidth(tx) <= ancho)
			return tx;
		// Cuts from the end, with no ellipsis.
		return tx.substring(0, cabe(fuente, tx, ancho));
	}

	/**
	 * Escribe el texto partido en líneas desde y (parte superior) y devuelve la y siguiente.
	 */
	private float parrafo(Page pg, Font fuente, String s, float x, float y, float ancho, int color,
			boolean centrado) throws Exception {
		for (String linea : partir(fuente, s, ancho)) {
			// y is the top of each row; the text baseline sits 2 pt above the next row's top.
			y += fuente.getSize() + 2;
			if (centrado)
				textoCentro(pg, fuente, linea, x + ancho / 2, y - 2, color);
			else
				texto(pg, fuente, linea, x, y - 2, color);
		}
		return y;
	}

	private void texto(Page pg, Font fuente, String s, float x, float y, int color) throws Exception {
		// With a null page nothing is drawn; text is always passed through limpiar before drawing.
		if (pg == null || s == null || s.length() == 0)
			return;
		TextLine t = new TextLine(fuente, limpiar(s));
		t.setColor(color);
		t.setPosition(x, y);
		t.drawOn(pg);
	}

	private void textoDerecha(Page pg, Font fuente, String s, float xDerecha, float y, int color) throws Exception {
		if (s == null)
			return;
		// The width is measured on the cleaned text, the same string texto draws.
		texto(pg, fuente, s, xDerecha - fuente.stringWidth(limpiar(s)), y, color);
	}

	private void textoCentro(Page pg, Font fuente, String s, float xCentro, float y, int color) throws Exception {
		if (s == null)
			return;
		texto(pg, fuente, s, xCentro - fuente.stringWidth(limpiar(s)) / 2, y, color);
	}

	private void linea(Page pg, float xa, float ya, float xb, float yb, int color, float grosor) throws Exception {
		if (pg == null)
			return;
		Line l = new Line(xa, ya, xb, yb);
		l.setColor(color);
		l.setWidth(grosor);
		l.drawOn(pg);
	}

	private void rectangulo(Page pg, float x, float y, float ancho, float alto, int color, boolean relleno)
			throws Exception {
		if (pg == null)
			return;
		Box b = new Box(x, y, ancho, alto);
		b.setColor(color);
		// Every box has a 0.5 pt border; relleno fills it with the same colour.
		b.setLineWidth(0.5f);
		b.setFillShape(relleno);
		b.drawOn(pg);
	}

	/**
	 * Lee una imagen png, jpg o bmp; null si el formato no se reconoce.
	 */
	private Image cargarImagen(PDF pdf, InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			// The whole stream is read into memory first, because the type is chosen from its
			// first bytes.
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
		} finally {
			is.close();
		}
		byte[] datos = bos.toByteArray();
		int tipoImagen;
		// The type comes from the signature at the start of the data, not from the file name.
		// Anything else returns null, and the callers then draw no image.
		if (datos.length > 4 && (datos[0] & 0xFF) == 0x89 && datos[1] == 'P' && datos[2] == 'N' && datos[3] == 'G')
			tipoImagen = ImageType.PNG;
		else if (datos.length > 2 && (datos[0] & 0xFF) == 0xFF && (datos[1] & 0xFF) == 0xD8)
			tipoImagen = ImageType.JPG;
		else if (datos.length > 2 && datos[0] == 'B' && datos[1] == 'M')
			tipoImagen = ImageType.BMP;
		else
			return null;
		return new Image(pdf, new ByteArrayInputStream(datos), tipoImagen);
	}
}
