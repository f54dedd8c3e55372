/*
 * Imports spreadsheets into row maps and exports application data as legacy .xls workbooks. read
 * parses the first sheet of the constructor's file with the jxl library. The four static exporters
 * each build an Apache POI HSSF workbook in memory: a client list, a product list, a per-document
 * listing with optional product lines, and period reports with quarterly subtotals. Each exporter
 * styles its header cells, fills rows from the database or from passed objects, sets column widths
 * and writes the file once at the end, logging write errors and returning null or false instead of
 * throwing. Report rows and subtotal rows share one column layout, which setCellValues produces.
 */
package com.welrorix.facturacion.utiles;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.Informes;
import com.welrorix.facturacion.PersonalizacionTextos;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.adaptadores.AdaptadorMeses;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.objetos.ProductoPorFactura;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import jxl.WorkbookSettings;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Only read needs an instance, because it reads the path stored by the constructor; every export
 * method is static and receives its context, database and output location as arguments.
 */
public class ExcelHandler {
	/**
	 * Shared by all calls; generarExcelFacturas passes every per-line discount, tax, surcharge and
	 * base amount through its redondeo, while exportarProductos declares a local DecimalFormat
	 * with the same name that hides this field.
	 */
	static private DecimalFormatter df = new DecimalFormatter();
	/**
	 * Passed to every setBorder call; in POI the border code 1 is the thin line style, so all
	 * styled cells get a thin frame on four sides.
	 */
	static private final short BORDER = 1;
	/**
	 * Path of the workbook that read opens; it is fixed at construction, so reading another file
	 * needs a new instance.
	 */
	private String inputFile;
	private Activity actividad;

	public ExcelHandler(Activity _actividad, String inputFile) {
		this.actividad = _actividad;
		this.inputFile = inputFile;

	}


	 /**
	  * Returns one map per sheet row, keyed by the names in columnas, or null when the sheet is
	  * too narrow or anything fails. Cell i of a row is stored under columnas.get(i), so the
	  * spreadsheet's column order must match the order of columnas. Declared IOException is never
	  * thrown out of here, because every exception is caught and turned into a null result, so
	  * callers must check for null rather than catch.
	  */
	 public Vector<HashMap> read(boolean tieneCabecera, Vector<String> columnas, String tipo) throws IOException
	  {
		// For tipo "productos" one column fewer is both required and read, so the last name in
		// columnas never gets a map entry. Example: five names and "productos" gives a minimum of
		// 4 sheet columns and maps with 4 keys.
		int corrector = 0;
		if (tipo.equals("productos"))
			corrector = 1;
		 
	    // Only the first sheet (index 0) of this file is ever consulted; other sheets are ignored.
	    File inputWorkbook = new File(inputFile);
	    jxl.Workbook w;
	    WorkbookSettings ws = new WorkbookSettings();
	    // Cp1252 tells jxl how to decode text in older workbooks whose strings are not stored as
	    // Unicode.
	    ws.setEncoding("Cp1252");
	    Vector<HashMap> retorno = new Vector<HashMap>();
	    Utiles.getDateFormatShow();
	    
	    try {
	      w = jxl.Workbook.getWorkbook(inputWorkbook, ws);

	      jxl.Sheet sheet = w.getSheet(0);

	      // Extra columns beyond the required count are ignored; too few columns fails the whole
	      // file with null instead of returning partial rows.
	      if (sheet.getColumns()>=columnas.size()-corrector) {// si el excel tiene las columnas que se necesitan

	    	// Starting at 1 skips a header row. Every remaining row becomes a map, including blank
	    	// rows inside the sheet's used range, whose values come back as empty strings.
	    	for(int j = tieneCabecera ? 1 : 0; j < sheet.getRows(); j++) {//por cada fila
	          HashMap celdas = new HashMap();//generamos un hashmap con el valor de las columnas
		         
	          for(int i = 0; i < columnas.size()-corrector; i++) {
	           
	          // Column index comes first in jxl's getCell(column, row), unlike the row-then-column
	          // loops around it.
	          jxl.Cell cell = sheet.getCell(i,j);        
	            cell.getType();
	         	 // Cell text is trimmed, encoded to UTF-8 bytes and decoded again with the
	         	 // platform default charset, so the text comes back unchanged where that default
	         	 // is UTF-8, as on Android.
	         	 String valorCelda= new String(cell.getContents().trim().getBytes("UTF-8"));
	                   celdas.put(columnas.get(i), valorCelda);

	          }
	     
	         // Maps are appended in sheet order, so index k of the result is sheet row k, or k+1
	         // when there is a header.
	         retorno.add(celdas);
	      }
	    }else{
	    	// A sheet that is too narrow yields null, the same signal as a read failure, so
	    	// callers cannot tell the two apart.
	    	retorno=null;
	    }
	    
	    }catch (Exception e) {
	    	// Any failure, from a missing file to a malformed workbook, lands here; the stack
	    	// trace is printed and the partial result is dropped.
	    	retorno = null;
	    	e.printStackTrace();
	        
	      }
	   
	    return retorno;
	  }
	/**
	 * Writes the current user's contacts, filtered by tipopersona, to a new .xls file in rutaDir
	 * and returns its absolute path, or null if writing failed. Database errors before the write
	 * are not caught and propagate to the caller. The header row and the per-client rows are
	 * written by two hand-kept sequences of 24 cells each, so a column added to one must be added
	 * to the other at the same position and given a width below.
	 */
	public static String exportarClientes(Context ctx, DbAdapter db, File rutaDir, int tipopersona){
	    


        // The user id comes from ConfiguracionUsuario, so only contacts of the signed-in user are
        // exported.
        int idUsuario = ConfiguracionUsuario.getIdUsuario(ctx);
        ArrayList<Cliente> clientes = db.getClientesUsuario(idUsuario, tipopersona);

        // HSSFWorkbook produces the binary .xls format, which matches the extension given to the
        // file name further down.
        Workbook wb = new HSSFWorkbook();
        CreationHelper factory = wb.getCreationHelper();
        // Header style: solid lime fill plus a thin border on each side; data cells get no style
        // at all.
        CellStyle cs = wb.createCellStyle();
        cs.setFillForegroundColor(HSSFColor.LIME.index);
        cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cs.setBorderBottom(BORDER);
        cs.setBorderLeft(BORDER);
        cs.setBorderRight(BORDER);
        cs.setBorderTop(BORDER);
        
        Sheet sheet1 = wb.createSheet(ctx.getString(R.string.clientes));

        // Column_aux is a running cursor: each header cell is created at its current value and the
        // cursor then moves right, so the header order here defines the column numbers used by the
        // data loop.
        int Column_aux = 0;
        int Row_aux = 0;
        Row row = sheet1.createRow(Row_aux);
        Cell c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.txnombre));
        c.setCellStyle(cs);
        Column_aux++;

        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.domicilio));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.ciudad));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.codigopostal));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.provincia));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.pais));
        c.setCellStyle(cs);
        Column_aux++;

        c = row.createCell(Column_aux);
        // The tax-id header label comes from PersonalizacionTextos rather than a string resource,
        // unlike the neighbouring labels.
        c.setCellValue(PersonalizacionTextos.getNif(ctx));
        c.setCellStyle(cs);
        Column_aux++;

        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.telefono));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.telefonomovil));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.telefonoparticular));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.fax));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.email));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.nombreComercial));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.num_idetif_abrev));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.tax_rate_id_opc));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.personadecontacto));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.cuentacorriente));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.horarios));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.notas));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.fechadealta));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.Acogidoa));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.AplicarImpuesto));
        c.setCellStyle(cs);
        Column_aux++;
        
        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.RegimenEspecial));
        c.setCellStyle(cs);
        
		// At this point c is still the header cell in column 22, because the cursor has not
		// advanced since its creation, so the note below is attached to that cell.
		Drawing drawing = sheet1.createDrawingPatriarch();
		CreationHelper factoryComents = sheet1.getWorkbook().getCreationHelper();
		ClientAnchor anchor1 = factoryComents.createClientAnchor();
		// The anchor spans two columns and two rows starting at the cell, which sets the size of
		// the note box when it is shown.
		anchor1.setCol1(c.getColumnIndex());
		anchor1.setCol2(c.getColumnIndex() + 2);
		anchor1.setRow1(row.getRowNum());
		anchor1.setRow2(row.getRowNum() + 2);
		// Create the comment and set the text
		Comment comment = drawing.createCellComment(anchor1);
		// The note text is the same comm_ocultar_cli_prod string that is attached again to column
		// 23 and, in exportarProductos, to the hide column.
		RichTextString rtf = factoryComents
				.createRichTextString(ctx.getString(R.string.comm_ocultar_cli_prod));
		comment.setString(rtf);
		// Assign the comment to the cell
		c.setCellComment(comment);

        // Advancing only after the note is attached keeps c and the cursor pointing at column 22
        // while the anchor is built; column 23 comes next.
        Column_aux++;

        c = row.createCell(Column_aux);
        c.setCellValue(ctx.getString(R.string.ocultar2));
        c.setCellStyle(cs);
		drawing = sheet1.createDrawingPatriarch();
		factoryComents = sheet1.getWorkbook().getCreationHelper();
		ClientAnchor anchor4 = factoryComents.createClientAnchor();
		anchor4.setCol1(c.getColumnIndex());
		anchor4.setCol2(c.getColumnIndex() + 2);
		anchor4.setRow1(row.getRowNum());
		anchor4.setRow2(row.getRowNum() + 2);
		Comment comment2 = drawing.createCellComment(anchor4);
		RichTextString rtf1 = factoryComents
				.createRichTextString(ctx.getString(R.string.comm_ocultar_cli_prod));
		comment2.setString(rtf1);
		// Assign the comment to the cell
		c.setCellComment(comment2);

		// Data begins at row 1, directly under the single header row.
		Row_aux++;


        // Boolean fields are written as these localized letters, not as spreadsheet boolean
        // values, so the text depends on the device language.
        String si = ctx.getString(R.string.si_letra);
        String no = ctx.getString(R.string.no_letra);      
      // One row per client, in the order the database call returned them; the cursor resets to 0
      // and retraces the header order for each row.
      for (Cliente cli : clientes){
          Column_aux = 0;
          row = sheet1.createRow(Row_aux);

          c = row.createCell(Column_aux);
          c.setCellValue(cli.getNombre());
          Column_aux++;

          // A non-blank free-form address, after trimming, takes priority over the structured
          // address; getDireccionLibre is dereferenced here, so it must not be null.
          c = row.createCell(Column_aux);
          if (cli.getDireccionLibre().trim().length()>0)
        	  c.setCellValue(cli.getDireccionLibre().trim());
          else
        	  c.setCellValue(cli.getDireccion());
          Column_aux++;

          c = row.createCell(Column_aux);
          c.setCellValue(cli.getCiudad());
          Column_aux++;


          c = row.createCell(Column_aux);
          c.setCellValue(cli.getCodigoPostal());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getProvincia());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getPais());
          Column_aux++;

          c = row.createCell(Column_aux);
          c.setCellValue(cli.getNif());
          Column_aux++;

          c = row.createCell(Column_aux);
          c.setCellValue(cli.getTelefono());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getTelefonoMov());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getTelefonoparticular());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getFax());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getEmail());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getNombrecomercial());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getNumeroIdentificativo());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getTaxRateId());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getPersonacontacto());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getCuentacorriente());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getHorarios());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getNotas());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getFechaalta());
          Column_aux++;
          
          c = row.createCell(Column_aux);
          // Columns 20 to 23 hold, in order, getAplicarRecargo, getAplicarIva, getRegimenEspecial1
          // and isOcultar, matching the Acogidoa, AplicarImpuesto, RegimenEspecial and ocultar2
          // headers.
          c.setCellValue(cli.getAplicarRecargo()?si:no);
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getAplicarIva()?si:no);
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(cli.getRegimenEspecial1()?si:no);
          Column_aux++;
          
          c = row.createCell(Column_aux);
          // The last cell needs no cursor step because the next row resets Column_aux to 0.
          c.setCellValue(cli.isOcultar()?si:no);

          Row_aux++;
      }

      // POI widths are in 1/256 of a character width, so 3450 is about 13.5 characters and 150*15
      // = 2250 is about 8.8.
      int colWidth = 3450;
      sheet1.setColumnWidth(0, colWidth);// nombre cliente
      sheet1.setColumnWidth(1, 4500);  //direccion
      sheet1.setColumnWidth(2, colWidth);//Ciudad
      sheet1.setColumnWidth(3, colWidth);//CP
      sheet1.setColumnWidth(4, colWidth);//provincia
      sheet1.setColumnWidth(5, colWidth);//pais
      sheet1.setColumnWidth(6, colWidth);//NIF
      sheet1.setColumnWidth(7, colWidth);//Telefono
      sheet1.setColumnWidth(8, 4500);  //Tel movil
      sheet1.setColumnWidth(9, 3750+75);  //Tel particular
      sheet1.setColumnWidth(10, colWidth);//fax
      sheet1.setColumnWidth(11, colWidth);//mail
      sheet1.setColumnWidth(12, 150*15);  //Nombre Comercial
      sheet1.setColumnWidth(13, 150*15); //identificador
      sheet1.setColumnWidth(14, colWidth);//tax id
      sheet1.setColumnWidth(15, colWidth);//Persona de contacto
      sheet1.setColumnWidth(16, colWidth);//cuenta
      sheet1.setColumnWidth(17, colWidth);//Horarios
      sheet1.setColumnWidth(18, colWidth);//notas
      sheet1.setColumnWidth(19, colWidth);//fecha de alta
      sheet1.setColumnWidth(20, colWidth);//recargo eq
      sheet1.setColumnWidth(21, colWidth);//aplicar iva
      sheet1.setColumnWidth(22, colWidth);//regimen especial
      sheet1.setColumnWidth(23, colWidth);//ocultar
      sheet1.setColumnWidth(24, colWidth);
      
      // The pattern contains no colon or slash, so the timestamp can sit in a file name; two
      // exports within the same minute produce the same name, and the second overwrites the first.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm");
      // The file name prefix comes from Strings.getCliProv, so it varies with tipopersona in the
      // same way as the exported rows.
      String ruta = Strings.getCliProv(ctx, tipopersona) + " " + dateFormat.format(new Date()) + ".xls";
      File file = new File(rutaDir, ruta);
      FileOutputStream os = null;

        String absolutePath = null;
        // absolutePath is set only after wb.write returns, so a null result means the workbook was
        // not written completely.
        try {
            os = new FileOutputStream(file);
            wb.write(os);
            Log.w("FileUtils", "Writing file" + file);
            absolutePath = file.getAbsolutePath();
        }
        catch (IOException e) { Log.w("FileUtils", "Error writing " + file, e); }
        catch (Exception e) { Log.w("FileUtils", "Failed to save file", e); }
        finally {
            // The stream is closed whether or not writing succeeded; an error while closing is
            // ignored and does not change the returned path.
            try { if (null != os) os.close(); } catch (Exception e) {}
        }
        return absolutePath;
    }

	/**
	 * Writes one totals row at row index fila: the title at column posicion, a blank cell at
	 * posicion+1, then the summed amounts for facturas starting at posicion+1. Example with
	 * posicion 3 in a sales report: title in column 3, blank in 4, then setCellValues gets 3 and
	 * creates a new total cell at column 4 in place of the blank one. The row and c arguments are
	 * only reassigned locally; the caller's variables are not changed.
	 */
	private static void showTotal(Row row, int fila, Cell c, Sheet sheet1, ArrayList<Factura> facturas, String titulo, CellStyle cs2, int tipoInforme, int posicion, boolean redondear){
		row = sheet1.createRow(fila);

			 c = row.createCell(posicion);
			 c.setCellValue(titulo);
			 c.setCellStyle(cs2);
		posicion++;
			 c = row.createCell(posicion);
			 c.setCellValue("");
			 c.setCellStyle(cs2);

		// The merged region always covers columns 0 and 1 of this row, whatever posicion is.
		sheet1.addMergedRegion (new CellRangeAddress(fila, fila, 0, 1));
		// Stays null for a tipoInforme not listed below; setCellValues then writes nothing because
		// it has no matching case either.
		float[] importes = null;
		switch (tipoInforme){
			case Informes.IMPUESTOS_REPERCUTIDOS:
			case Informes.IMPUESTOS_SOPORTADOS:
				// The three tax sums appear in the same order as the tax report header: tax,
				// withholding, equivalence surcharge.
				importes = new float[]{ArrayFacturasInformes.getTotalIva(facturas), ArrayFacturasInformes.getTotalRetencion(facturas), ArrayFacturasInformes.getTotalEquivalencia(facturas)};
				break;
			case Informes.BENEFICIOS:
				importes = new float[]{ArrayFacturasInformes.getTotalBeneficioPagado(facturas), ArrayFacturasInformes.getTotalBeneficio(facturas)};
				break;
			case Informes.COMPRAS:
			case Informes.VENTAS:
				importes = new float[]{(float)ArrayFacturasInformes.getTotalVentas(facturas)};
				break;
			case Informes.IMPAGADOS:
				// Only the unpaid total receives the rounding setting; the other sums are taken as
				// ArrayFacturasInformes returns them.
				importes = new float[]{(float)ArrayFacturasInformes.getTotalImpagadas(facturas, redondear)};
				break;
			case Informes.COSTOS:
				importes = new float[]{ArrayFacturasInformes.getTotalCostos(facturas)};
				break;
			case Informes.COMISIONES:
				importes = new float[]{ArrayFacturasInformes.getTotalComisionesFacturasPagadas(facturas), ArrayFacturasInformes.getTotalComisionesFacturasNoPagadas(facturas)};
				break;
		}
		// posicion was incremented once above, so posicion - 1 is the title column again, and
		// setCellValues increments before each write.
		setCellValues(importes, tipoInforme, row, c, cs2, posicion - 1);
	}

/**
 * Writes the amounts in importes into consecutive cells to the right of posicion, each rounded to
 * two decimals, stored as a number and styled with cs3. The number of cells per report type is the
 * same as the number of amount headers in generarInformeExcel: three for the tax reports, two for
 * profits and commissions, and one for the rest. Example of the rounding: 7.456 becomes 745.6,
 * rounds to 746 and is written as 7.46. Because the input is a float, a value such as 12.345f is
 * really slightly below 12.345 and comes out as 12.34.
 */
private static void setCellValues(float[] importes, int tipoInforme, Row row, Cell c, CellStyle cs3, int posicion){
	switch (tipoInforme){
		case Informes.IMPUESTOS_REPERCUTIDOS:
		case Informes.IMPUESTOS_SOPORTADOS: {
			posicion++;
			c = row.createCell(posicion);
			// Math.round of a double returns a long, and dividing by 100.0 turns it back into a
			// double with at most two decimals.
			c.setCellValue(Math.round(importes[0] * 100.0) / 100.0);
			c.setCellStyle(cs3);

			posicion++;
			c = row.createCell(posicion);
			c.setCellValue(Math.round(importes[1] * 100.0) / 100.0);
			c.setCellStyle(cs3);

			posicion++;
			c = row.createCell(posicion);
			c.setCellValue(Math.round(importes[2] * 100.0) / 100.0);
			c.setCellStyle(cs3);
			break;
		}
		case Informes.BENEFICIOS:
			posicion++;
			c = row.createCell(posicion);
			c.setCellValue(Math.round(importes[0] * 100.0) / 100.0);
			c.setCellStyle(cs3);

			posicion++;
			c = row.createCell(posicion);
			c.setCellValue(Math.round(importes[1] * 100.0) / 100.0);
			c.setCellStyle(cs3);

		break;
		// A null importes, used for purchase documents with hidden prices, produces one styled
		// empty cell at the amount column; a non-null array falls through into the VENTAS case and
		// is written like a sale.
		case Informes.COMPRAS:
			if (importes==null){
				c = row.createCell(posicion + 1);
				c.setCellStyle(cs3);
				break;
			}
		case Informes.VENTAS:
			posicion++;
			c = row.createCell(posicion);
		  	c.setCellValue(Math.round(importes[0] * 100.0) / 100.0);
			c.setCellStyle(cs3);

			break;
		case Informes.IMPAGADOS:
			posicion++;
			c = row.createCell(posicion);
			c.setCellValue(Math.round(importes[0] * 100.0) / 100.0);
			c.setCellStyle(cs3);
			break;
		case Informes.COSTOS:
			posicion++;
			c = row.createCell(posicion);
			c.setCellValue(Math.round(importes[0] * 100.0) / 100.0);
			c.setCellStyle(cs3);
			break;
		case Informes.COMISIONES:
			posicion++;
			c = row.createCell(posicion);
			c.setCellValue(Math.round(importes[0] * 100.0) / 100.0);
			c.setCellStyle(cs3);
			posicion++;
			c = row.createCell(posicion);
			c.setCellValue(Math.round(importes[1] * 100.0) / 100.0);
			c.setCellStyle(cs3);
			break;
	}
}


	/**
	 * Builds a report sheet with a header row, one row per invoice (only unpaid ones for
	 * IMPAGADOS), a subtotal row after each calendar quarter and a final total row, then writes it
	 * to the user's reports folder. Returns the absolute path, or null if the write failed. The
	 * quarter logic reads each invoice's following neighbour, so facturas must already be sorted
	 * by emission month. Header, detail and total rows all start the amounts right after the
	 * number column (or after the seller column for commissions), so the three must stay aligned.
	 */
	public static String generarInformeExcel(Activity ctx, ArrayFacturasInformes facturas, int tipoInforme) {
		boolean success = false;
		Workbook wb = new HSSFWorkbook();
		Cell c = null;

		CellStyle cs = wb.createCellStyle();
		// Column 0 is labelled client by default; purchase and input-tax reports relabel it as
		// provider, and the commissions report as seller.
		String nombre = ctx.getString(R.string.cliente);
		cs.setFillForegroundColor(HSSFColor.LIME.index);
		cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
		cs.setBorderBottom(BORDER);
		cs.setBorderLeft(BORDER);
		cs.setBorderRight(BORDER);
		cs.setBorderTop(BORDER);

		CellStyle cs3 = wb.createCellStyle();
		cs3.setBorderBottom(BORDER);
		cs3.setBorderLeft(BORDER);
		cs3.setBorderRight(BORDER);
		cs3.setBorderTop(BORDER);
		Sheet sheet1 = wb.createSheet(ctx.getString(R.string.txexcelinforme));

		// The four leading columns (party, tax id, issue date, number) are common to every report
		// type; the colon is stripped from the date label.
		Row row = sheet1.createRow(0);
		int posicion = 0;
		c = row.createCell(posicion);
		if (tipoInforme==Informes.COMPRAS || tipoInforme==Informes.IMPUESTOS_SOPORTADOS)
			nombre = ctx.getString(R.string.proveedor);

		if (tipoInforme == Informes.COMISIONES)
			nombre = ctx.getString(R.string.vendedor);

		c.setCellValue(nombre);
		c.setCellStyle(cs);
		posicion++;
		c = row.createCell(posicion);
		c.setCellValue(PersonalizacionTextos.getNif(ctx));
		c.setCellStyle(cs);
		posicion++;
		c = row.createCell(posicion);
		c.setCellValue(ctx.getString(R.string.fecha_emision).replace(":", ""));
		c.setCellStyle(cs);
		posicion++;
		c = row.createCell(posicion);
		c.setCellValue(ctx.getString(R.string.txnumero));
		c.setCellStyle(cs);

		// The amount headers added after column 3 must match the cell count that setCellValues
		// writes for the same type. For COMISIONES a seller column at 4 comes first, so its two
		// amounts sit at 5 and 6, matching the detail rows.
		switch (tipoInforme){
			case Informes.IMPUESTOS_REPERCUTIDOS:
			case Informes.IMPUESTOS_SOPORTADOS:{
				posicion++;
				c = row.createCell(posicion);
				c.setCellValue(ConfiguracionFactura.getImpuesto(ctx));
				c.setCellStyle(cs);
				posicion++;
				c = row.createCell(posicion);
				c.setCellValue(PersonalizacionTextos.getRetencion(ctx));
				c.setCellStyle(cs);
				posicion++;
				c = row.createCell(posicion);
				c.setCellValue(PersonalizacionTextos.getEquivalencia(ctx));
				c.setCellStyle(cs);
				break;
			}
			case Informes.BENEFICIOS:
				posicion++;
				c = row.createCell(posicion);
				c.setCellValue(ctx.getString(R.string.beneficio));
				c.setCellStyle(cs);
				posicion++;
				c = row.createCell(posicion);
				c.setCellValue(ctx.getString(R.string.beneficio_total));
				c.setCellStyle(cs);
			break;
			case Informes.COMISIONES:
				posicion++;
				c = row.createCell(posicion);
				c.setCellValue(ctx.getString(R.string.vendedor));
				c.setCellStyle(cs);
				posicion++;
				c = row.createCell(posicion);
				c.setCellValue(ctx.getString(R.string.ComisionAntesImpuestos));
				c.setCellStyle(cs);
				posicion++;
				c = row.createCell(posicion);
				c.setCellValue(ctx.getString(R.string.ComisionAntesImpuestosPendientes));
				c.setCellStyle(cs);
			break;
			case Informes.COSTOS:
			case Informes.COMPRAS:
			case Informes.VENTAS:
			// The four single-amount reports share one header column, labelled cost for COSTOS and
			// amount for the others.
			case Informes.IMPAGADOS:{
				posicion++;
				c = row.createCell(posicion);
				c.setCellValue(ctx.getString(tipoInforme==Informes.COSTOS?R.string.costo:R.string.importe));
				c.setCellStyle(cs);
				break;
			}
		}

		// Grey, centered style reserved for the subtotal and final total rows so they stand out
		// from the bordered detail rows.
		CellStyle cs2 = wb.createCellStyle();
		cs2.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		cs2.setFillPattern(CellStyle.SOLID_FOREGROUND);
		cs2.setBorderBottom(BORDER);
		cs2.setBorderLeft(BORDER);
		cs2.setBorderRight(BORDER);
		cs2.setBorderTop(BORDER);
		cs2.setAlignment(CellStyle.ALIGN_CENTER);

		// Detail rows start at 1 under the header. proxFinTrim is the last month (1 to 12) of the
		// quarter being filled, starting at 3 for the first quarter.
		int Row_aux = 1;
		int proxFinTrim = 3;

		// The unpaid report takes its month list from the unpaid invoices, so its first quarter is
		// based on the first unpaid month.
		AdaptadorMeses meses;
		if (tipoInforme==Informes.IMPAGADOS)
			meses = facturas.getMesesImpagadas();
		else
			meses = facturas.getMeses();

		// Moves proxFinTrim to the end of the quarter that holds the first listed month: a first
		// month of 5 takes it from 3 to 6. An empty month list throws on getValue(0), the
		// exception is only printed, and proxFinTrim stays 3.
		try {
			int primerMes = AdaptadorMeses.getMes(meses.getValue(0));
			while (proxFinTrim < primerMes){
				proxFinTrim +=3;
			}
		} catch (IndexOutOfBoundsException ex){
			ex.printStackTrace();
		}

		// Read once here and applied both to each row amount and to the unpaid total in showTotal.
		boolean redondear = ConfiguracionFactura.redondearTotales(ctx);

			for (int i=0;i<facturas.size();i++) {
				Factura fac = facturas.get(i);
					// && binds tighter than ||, so this reads as unpaid-only for IMPAGADOS and
					// every invoice for any other type.
					if (tipoInforme == Informes.IMPAGADOS && !fac.isPagada() || tipoInforme != Informes.IMPAGADOS) {
						row = sheet1.createRow(Row_aux);
						Row_aux++;
						posicion = 0;
						c = row.createCell(posicion);
						c.setCellValue(fac.getNombrecli());
						c.setCellStyle(cs3);
						posicion++;
						c = row.createCell(posicion);
						c.setCellValue(fac.getNifCli());
						c.setCellStyle(cs3);
						posicion++;
						c = row.createCell(posicion);
						c.setCellValue(fac.getFechaEmisionShow());
						c.setCellStyle(cs3);
						posicion++;
						c = row.createCell(posicion);
						c.setCellValue(fac.getNumero());
						c.setCellStyle(cs3);

						// Starts as an empty array; each listed type replaces it, and COMPRAS with
						// hidden prices sets it to null.
						float[] importes = new float[0];
						switch (tipoInforme) {
							case Informes.IMPUESTOS_REPERCUTIDOS:
							case Informes.IMPUESTOS_SOPORTADOS:
								importes = new float[]{fac.getIva(), fac.getRetencion(), fac.getEquivalencia()};
								break;
							case Informes.BENEFICIOS:
								importes = new float[]{(float) fac.getBeneficioPagado(), (float) fac.getBeneficio()};
								break;
							case Informes.IMPAGADOS:
								// Math.round of a float returns an int, so with rounding on, an
								// amount of 10.5 becomes 11 and is widened back to float.
								importes = new float[]{redondear ? Math.round(fac.getTotal()) : fac.getTotal()};
								break;
							// For purchases with hidden prices, null makes setCellValues leave a
							// blank styled cell; otherwise execution falls through to the VENTAS
							// case.
							case Informes.COMPRAS:
								if (fac.isOcultarPrecios()) {
									importes = null;
									break;
								}
							case Informes.VENTAS:
								importes = new float[]{redondear ? Math.round(fac.getTotal()) : fac.getTotal()};
								break;
							// The seller name goes in column 4 and moves posicion, so the two
							// commission amounts land in columns 5 and 6 under their headers.
							case Informes.COMISIONES:
								posicion++;
								c = row.createCell(posicion);
								c.setCellValue(fac.getNombreVend());
								c.setCellStyle(cs3);
								importes = new float[]{fac.getImporteComisionFacPagada(), fac.getImporteComisionFacImpag()};
								break;
							case Informes.COSTOS:
								importes = new float[]{fac.getCosto()};
								break;
						}
						// The amounts start one column right of posicion, which is 3 after the
						// number column or 4 after the seller column.
						setCellValues(importes, tipoInforme, row, c, cs3, posicion);

						// Quarter break. The list must be ordered by emission month. getMonth() is
						// 0-based, hence the +1. While the next invoice's month (for the unpaid
						// report, the next unpaid one) is still within proxFinTrim, no subtotal
						// is written yet. Example: invoices in months 2,
						// 3 and 5 with proxFinTrim 3 get a subtotal after the month-3 row, then
						// proxFinTrim moves to 6. After the last invoice mes stays 0, so its
						// quarter is always closed.
						int pos = i + 1;
						// Skipping paid invoices makes pos land on the next row that will actually
						// be printed, or on facturas.size() when none is left.
						while (tipoInforme == Informes.IMPAGADOS && pos < facturas.size() && facturas.get(pos).isPagada())
							pos++;

						int mes = 0;
						if (pos != facturas.size()) {
							Factura facSig = facturas.get(pos);
							mes = facSig.getFechaEmision().getMonth() + 1;
							if (mes <= proxFinTrim)
								continue;
						}

						// The subtotal is summed from the three months ending at proxFinTrim,
						// fetched from facturas again, not from the rows printed so far. Example:
						// proxFinTrim 6 collects months 6, 5 and 4.
						ArrayList<Factura> facs = new ArrayList<Factura>();
						if (tipoInforme != Informes.IMPAGADOS) {
							facs.addAll(facturas.getFacturasMes(proxFinTrim));
							facs.addAll(facturas.getFacturasMes(proxFinTrim - 1));
							facs.addAll(facturas.getFacturasMes(proxFinTrim - 2));
						} else {
							facs.addAll(facturas.getFacturasMesImpagadas(proxFinTrim));
							facs.addAll(facturas.getFacturasMesImpagadas(proxFinTrim - 1));
							facs.addAll(facturas.getFacturasMesImpagadas(proxFinTrim - 2));
						}

						// The subtotal row takes the next free row, and posicion (the last column
						// of the row just printed) puts its title in the number column.
						showTotal(row, Row_aux, c, sheet1, facs, ctx.getString(R.string.total_trimestre), cs2, tipoInforme, posicion, redondear);
						Row_aux++;
						// Jumps to the quarter of the next printed invoice: with proxFinTrim 6 and
						// a next invoice in month 11, it goes 6, 9, 12, so an empty third quarter
						// gets no subtotal row. When mes is 0 the loop does not run.
						while (proxFinTrim < mes){
							proxFinTrim +=3;
						}
					}
			}
				// The final total sums the whole facturas list, which is passed directly as an
				// ArrayList of Factura. posicion comes from the last printed row; if no row was
				// printed, it is the last header column, so the title lands further right. For
				// example, an empty sales report puts it at column 4.
				showTotal(row, Row_aux, c, sheet1, facturas, ctx.getString(R.string.total_final), cs2, tipoInforme, posicion, redondear);

		sheet1.setColumnWidth(0, 3450);
		sheet1.setColumnWidth(1, 3450);
		sheet1.setColumnWidth(2, 3450);
		sheet1.setColumnWidth(3, 3450);
		sheet1.setColumnWidth(4, 3450);
		sheet1.setColumnWidth(5, 3450);
		sheet1.setColumnWidth(6, 3450);
		sheet1.setColumnWidth(7, 3450);
		sheet1.setColumnWidth(8, 3450);


		// The user id comes from preferences with a default of 0, and it selects the folder the
		// report is saved in.
		SharedPreferences preferencias = ctx.getSharedPreferences("PreferenciasUsuarios",ctx.MODE_PRIVATE);
		int idUser = preferencias.getInt("idUsuario", 0);
		// The database adapter is opened only so that Utiles.getRutaArchivosRutaPrin can resolve
		// the reports folder for this user.
		DbAdapter dbConexion = new DbAdapter(ctx);
		dbConexion = dbConexion.open();
		File file = Utiles.getRutaArchivosRutaPrin(ctx, idUser, ctx.getString(R.string.informes), dbConexion);
		String nombreLibro = "";
		// The file name starts with the report type's label; a type not listed here leaves it
		// empty, so the name begins with the separator.
		switch (tipoInforme){
			case Informes.VENTAS:
				nombreLibro = ctx.getString(R.string.informe_ventas);
				break;
			case Informes.COMPRAS:
				nombreLibro = ctx.getString(R.string.informe_compras);
				break;
			case Informes.BENEFICIOS:
				nombreLibro = ctx.getString(R.string.informe_beneficios);
				break;
			case Informes.IMPUESTOS_REPERCUTIDOS:
				nombreLibro = ctx.getString(R.string.informe_impuestos_repercutidos);
				break;
			case Informes.IMPUESTOS_SOPORTADOS:
				nombreLibro = ctx.getString(R.string.informe_impuestos_soportados);
				break;
			case Informes.COSTOS:
				nombreLibro = ctx.getString(R.string.informe_costos);
				break;
			case Informes.COMISIONES:
				nombreLibro = ctx.getString(R.string.informe_comisiones);
				break;
			case Informes.IMPAGADOS:
				nombreLibro = ctx.getString(R.string.informe_impagados);
				break;
		}
      // The stamp has day precision only, so a second report of the same type on the same day
      // overwrites the first.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");
      nombreLibro += " _ " + dateFormat.format(new Date()) + ".xls";
      File file2 = new File(file, nombreLibro);
      FileOutputStream os = null;
        try
        {
            os = new FileOutputStream(file2);
            wb.write(os);
            Log.w("FileUtils", "Writing file" + file2);
            success = true;
        }
        catch (IOException e) { Log.w("FileUtils", "Error writing " + file2, e); }
        catch (Exception e) { Log.w("FileUtils", "Failed to save file", e); }
        finally {
            try { if (null != os) os.close(); } catch (Exception e) {}
        }
		// A path is returned only when wb.write completed; a failed or partial write yields null.
		return success? file2.getAbsolutePath(): null;
	}

	/**
	 * Writes each document in facts as a row whose totals are recomputed from its
	 * ArticulosPorFactura lines, repeats header rows where needed, optionally adds the product
	 * lines under each document, and ends with grand totals. The workbook goes to nombreLibro, and
	 * the method returns true only if the write succeeded. ordenCompra chooses the purchase-order
	 * tax-rate preferences and the provider label, and together with a document's hidden-price
	 * flag it suppresses all amounts. tipoexport 0 adds the product block and a header before
	 * every document.
	 */
	public static boolean generarExcelFacturas(Context ctx, DbAdapter dbConexion, ArrayList<Factura> facts, String nombreLibro, boolean ordenCompra, int tipoexport){


    boolean success = false;
    Workbook wb = new HSSFWorkbook();
    CellStyle cs = wb.createCellStyle();
    cs.setFillForegroundColor(HSSFColor.LIME.index);
    cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
    cs.setBorderBottom(BORDER);
    cs.setBorderLeft(BORDER);
    cs.setBorderRight(BORDER);
    cs.setBorderTop(BORDER);
    Sheet sheet1 = wb.createSheet(ctx.getString(R.string.txcflistafacturas));

    Row row;
    Cell c;

    // Three styles: lime cs for headers and totals labels, grey cs2 for total values, and
    // light-blue cs3 for the product-block headers.
    CellStyle cs2 = wb.createCellStyle();
    cs2.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
    cs2.setFillPattern(CellStyle.SOLID_FOREGROUND);
    cs2.setBorderBottom(BORDER);
    cs2.setBorderLeft(BORDER);
    cs2.setBorderRight(BORDER);
    cs2.setBorderTop(BORDER);

    CellStyle cs3 = wb.createCellStyle();
    cs3.setFillForegroundColor(HSSFColor.LIGHT_BLUE.index);
    cs3.setFillPattern(CellStyle.SOLID_FOREGROUND);
    cs3.setBorderBottom(BORDER);
    cs3.setBorderLeft(BORDER);
    cs3.setBorderRight(BORDER);
    cs3.setBorderTop(BORDER);
    
        int Row_aux = 0;
    	int Column_aux = 0;
    	// Money is written as text through this pattern: at most two decimals, no trailing zeros,
    	// and the default locale's decimal separator. So 12.50 shows as "12.5" and 3.0 as "3", and
    	// the cells hold strings, not numbers.
    	DecimalFormat format = new DecimalFormat("0.##");
      	int idUser = ctx.getSharedPreferences("PreferenciasUsuarios", ctx.MODE_PRIVATE).getInt("idUsuario", 0);

      	float baseImpTot = 0;
      	// mostrarBI1 to mostrarBI3 record whether any line of the current document fell into tax
      	// slot 1, 2 or 3. The _ant copies keep the previous document's values, so a new header row
      	// is written only when that pattern changes. mostrarBI1 also lets a new rate claim slot 2.
      	boolean mostrarBI1 = false;
      	boolean mostrarBI2 = false;
      	boolean mostrarBI3 = false;
      	boolean mostrarBI1_ant = false;
      	boolean mostrarBI2_ant = false;
      	boolean mostrarBI3_ant = false;
  		// Column of the total header in the most recent header row that contained price columns;
  		// the grand totals at the bottom are aligned to it. It stays 0 if no such header was
  		// written.
  		int COL_TOTAL_FINAL = 0;
  		// Grand totals by document type: invoices (1) and purchase orders (3) share TOTALFINALFAC,
  		// budgets (2) and delivery notes (4) have their own totals, and TOTALPAGADOFINAL sums the
  		// paid amounts of every type.
  		float TOTALFINALFAC = 0;
  		float TOTALFINALPRE = 0;
  		float TOTALFINALALB = 0;
  		float TOTALPAGADOFINAL = 0;
  		// Reassigned from the document's calculation type inside the line loop and read again in
  		// the product block; a document with no lines keeps the value left by the previous
  		// document.
  		boolean TipoDeCalculo0 = true;
  		boolean redondear = ConfiguracionFactura.redondearTotales(ctx);
  		
	      // Documents are written in the order of facts; nothing is sorted here.
	      for (int idFacturacount=0; idFacturacount < facts.size(); idFacturacount++){
	          
	    	  Factura factura = facts.get(idFacturacount);
	    	  int idfac = factura.getId();
	    	  factura.getIdCli();
	    	  int NumeroFac = factura.getNumFac();
	    	  String nombrecli = factura.getNombrecli();
	    	  int tipo = factura.getTipo();
	    	  float subtotal = factura.getSubtotal();
			  float total;
	    	  float retencion = factura.getRetencion();
	    	  String Fechaemi = factura.getFechaEmisionShow();
	    	  String Fechavenc = factura.getFechaVencimShow();
	    	  int NumeroPre= factura.getNumPre();
	    	  String MailCli = factura.getMailCli();
	    	  boolean pagada = factura.isPagada();

              String ValorNifCif = factura.getNifCli();
              
              float PorcDescTot = factura.getPorcDescTot();
              int TipoCalculoOriginal = factura.getTipoCalculo();
              float PVP = 0;
              
              boolean OcultarPrecios = factura.isOcultarPrecios();
              
              // The row for this document starts at Row_aux; if a header is needed it is written
              // on this row, and the data moves to the next one.
              row = sheet1.createRow(Row_aux);
              Column_aux = 0;

	    	// INICIO MIRO SI TENGO QUE MOSTRAR LOS IMPUESTOS PARA HACER CABECERAS PERO AL
	    	// MENOS DEBO DE PASAR UNA VEZ POR AQUI
	    	Cursor cArt = dbConexion.getmDb().rawQuery("SELECT Cantidad, Iva, PrecioUnitario, Descuento,Equivalencia"
	    	+ " FROM ArticulosPorFactura WHERE NumeroFactura=" + idfac + " AND Idusuario=" + idUser, null);
	    	
	      	// The three configured tax rates and three equivalence-surcharge rates seed the three
	      	// slots of each kind; the line loop may replace them with rates found on the
	      	// document's lines.
	      	float porcentajeiva1 = 0;
	      	float porcentajeiva2 = 0;
	      	float porcentajeiva3 = 0;
	      	float porcentajeEqui1 = 0;
	      	float porcentajeEqui2 = 0;
	      	float porcentajeEqui3 = 0;
	      	
			// Purchase orders read their rates from PreferenciasOrdenCompra and all other
			// documents from PreferenciasFactura, under the same six keys. The String round trip
			// returns the same float.
			SharedPreferences preferenciasFactura;
	      	if(ordenCompra){
		      	preferenciasFactura = ctx.getSharedPreferences("PreferenciasOrdenCompra", ctx.MODE_PRIVATE);
		      	porcentajeiva1 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva", 0)));
		      	porcentajeiva2 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva2", 0)));
		      	porcentajeiva3 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva3", 0)));
		      	porcentajeEqui1 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia", 0)));
		      	porcentajeEqui2 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia2", 0)));
		      	porcentajeEqui3 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia3", 0)));
	      	
	      	}else{
	      		preferenciasFactura = ctx.getSharedPreferences("PreferenciasFactura", ctx.MODE_PRIVATE);
		      	porcentajeiva1 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva", 0)));
		      	porcentajeiva2 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva2", 0)));
		      	porcentajeiva3 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva3", 0)));
		      	porcentajeEqui1 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia", 0)));
		      	porcentajeEqui2 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia2", 0)));
		      	porcentajeEqui3 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia3", 0)));
	      		
	      	}
	      		
	      	// Per-document accumulators: IVA_TOT, Recargo_TOT and BI_TOT hold the tax, surcharge
	      	// and taxable base of each slot; BI_TOT0_SINIVA holds the base of lines at rate 0 or
	      	// -1.
	      	float cantidad ;
	    	float precio;
	    	float porcEquiv;
	    	float IVA_TOT1 = 0;
	    	float IVA_TOT2 = 0;
	    	float IVA_TOT3 = 0;
	    	float Recargo_TOT1 = 0;
	    	float Recargo_TOT2 = 0;
	    	float Recargo_TOT3 = 0;
	    	float porcIva;
	    	float BI_TOT1 = 0;
	    	float BI_TOT2 = 0;
	    	float BI_TOT3 = 0;
	    	float BI_TOT0_SINIVA = 0;
	    	// Rates recorded for display in the header labels, set whenever a line is added to the
	    	// matching slot.
	    	float porc_IVA_TOT1 = 0;
	    	float porc_IVA_TOT2 = 0;
	    	float porc_IVA_TOT3 = 0;
	    	float porc_EQUI_TOT1 = 0;
	    	float porc_EQUI_TOT2 = 0;
	    	float porc_EQUI_TOT3 = 0;
	    				
	    	// Each flag lets its slot be replaced by an unconfigured rate at most once per
	    	// document.
	    	boolean iva1Cambiado = false;
	    	boolean iva2Cambiado = false;
	    	boolean iva3Cambiado = false;
	    	
	    	boolean equi1Cambiado = false;
	    	boolean equi2Cambiado = false;
	    	boolean equi3Cambiado = false;
	    	
	    	// Discount work values: per-unit product discount, per-unit share of the document
	    	// discount, and their line totals. The two sums feed the discount column.
	    	float descuentoPorProdUni;
	    	float descFacPorProd;
	    	float descuentoPorProdUniTot;
	    	float DescuentoFacTot;
	    	float SumatorioDescPorProducto = 0;
	    	float SumatoriodescFac = 0;

	    	// Cursor columns follow the SELECT above: 0 quantity, 1 tax rate, 2 unit price, 3
	    	// discount percent, 4 equivalence rate.
	    	if (cArt.moveToFirst()){
	    		do{
	    			  cantidad = cArt.getFloat(0);
	    			  precio = cArt.getFloat(2);
	    			  porcEquiv = cArt.getFloat(4);
	    			  porcIva = cArt.getFloat(1);
		    			  // Worked numbers, ignoring rounding: price 20 at a 10% line discount
		    			  // gives 2 per unit; with a 5% document discount the share is
		    			  // (20-2)*5/100 = 0.90 per unit.
		    			  descuentoPorProdUni = df.redondeo((precio*cArt.getFloat(3))/100);// descuento por producto, por unidad
		    			  descFacPorProd = df.redondeo(((precio-descuentoPorProdUni)*PorcDescTot)/100);// parte del descuento de factura, por unidad
		    			  // With quantity 3 the line's product discount is 3 * 2 = 6, added to the
		    			  // document's running sum.
		    			  descuentoPorProdUniTot = cantidad*descuentoPorProdUni;
		    			  SumatorioDescPorProducto += descuentoPorProdUniTot;

	    			  // Calculation type 0 rounds per unit and multiplies by quantity; any other
	    			  // type rounds once on the whole line. The choice is the same for every line
	    			  // of a document.
	    			  if (TipoCalculoOriginal == 0)
	    				  TipoDeCalculo0 = true;
	    			  else
	    				  TipoDeCalculo0 = false;

	    			  // Type 0 gives 3 * 0.90 = 2.70 for the example line; the other type computes
	    			  // (20-2)*3*5/100 = 2.70 in one step. The two can differ by cents once
	    			  // per-unit rounding applies.
	    			  if (TipoDeCalculo0)
	    				  DescuentoFacTot = cantidad*descFacPorProd;
	    			  else
	    				  DescuentoFacTot = df.redondeo(((precio-descuentoPorProdUni)*cantidad)*(PorcDescTot/100));
	    			  // Summed discounts are shown later as the document's discount amount.
	    			  SumatoriodescFac += DescuentoFacTot;

	    			  // mirar si hay alguna linea con otro porcentaje diferente
	    			  if (porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 && iva1Cambiado == false && !mostrarBI1){
	    				  // A rate matching none of the three slots claims slot 1, then slot 2,
	    				  // then slot 3, each once. Example: configured 21, 10, 4 and lines at 21
	    				  // then 7. The first line sets mostrarBI1, so 7 takes slot 2 in place of
	    				  // 10. A 0 or -1 rate marks the slot as used without changing it.
	    				  iva1Cambiado = true;
	    				  if (porcIva != -1 && porcIva != 0){
	    					  porcentajeiva1 = porcIva;
	    				  }
	    			  }else if ((iva1Cambiado || mostrarBI1) && porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 && iva2Cambiado == false){
	    				  iva2Cambiado = true;
	    				  if (porcIva != -1 && porcIva != 0){
	    					  porcentajeiva2 = porcIva;
	    				  }
	    			  }else if ((iva1Cambiado || mostrarBI1) && iva2Cambiado && porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 && iva3Cambiado == false){
	    				  iva3Cambiado = true;
	    				  if (porcIva != -1 && porcIva != 0){
	    					  porcentajeiva3 = porcIva;
	    				  }
	    			  }
	    			  // Type 0 rounds the per-unit net and its tax. For the example line the net
	    			  // is 20-2-0.90 = 17.10, so the base adds 17.10*3 = 51.30, and at 21% the tax
	    			  // adds the rounded 3.591 times 3.
	    			  if (TipoDeCalculo0){
						  if (porcentajeiva1 == porcIva){
							  IVA_TOT1 += df.redondeo(((precio-descuentoPorProdUni-descFacPorProd) * porcIva)/100)*cantidad;
							  porc_IVA_TOT1 = porcIva;
							  BI_TOT1 += df.redondeo(precio-descuentoPorProdUni-descFacPorProd)*cantidad;
							  mostrarBI1 = true;
						  }else if(porcentajeiva2 == porcIva){
							  IVA_TOT2 += df.redondeo(((precio-descuentoPorProdUni-descFacPorProd) * porcIva)/100)*cantidad;
							  porc_IVA_TOT2 = porcIva;
							  BI_TOT2 += df.redondeo(precio-descuentoPorProdUni-descFacPorProd)*cantidad;
							  mostrarBI2 = true;
						  }else if( porcentajeiva3 == porcIva){
							  IVA_TOT3 += df.redondeo(((precio-descuentoPorProdUni-descFacPorProd) * porcIva)/100)*cantidad;
							  porc_IVA_TOT3 = porcIva;
							  BI_TOT3 += df.redondeo(precio-descuentoPorProdUni-descFacPorProd)*cantidad;
							  mostrarBI3 = true;
						  }else if (porcIva == 0 || porcIva == -1){
							  BI_TOT0_SINIVA += df.redondeo(precio-descuentoPorProdUni-descFacPorProd)*cantidad;
						  }

					  }else{
						  // The other type works on the line: 18*3 - 2.70 = 51.30 of base, and
						  // 51.30 * 21% = 10.773, rounded once.
						  if (porcentajeiva1 == porcIva){
							  IVA_TOT1 += df.redondeo((((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot ) * (porcIva/100));
							  porc_IVA_TOT1 = porcIva;
							  BI_TOT1 += df.redondeo(((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot );
							  mostrarBI1 = true;
						  }else if(porcentajeiva2 == porcIva){
							  IVA_TOT2 += df.redondeo((((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot ) * porcIva/100);
							  porc_IVA_TOT2 = porcIva;
							  BI_TOT2 += df.redondeo(((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot );
							  mostrarBI2 = true;
						  }else if(porcentajeiva3 == porcIva){
							  IVA_TOT3 += df.redondeo((((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot ) * porcIva/100);
							  porc_IVA_TOT3 = porcIva;
							  BI_TOT3 += df.redondeo(((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot );
							  mostrarBI3 = true;
						  }else if (porcIva == 0 || porcIva == -1){
							  BI_TOT0_SINIVA += df.redondeo(((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot );
						  }
					  }

					  // Recomputed after every line, so after the loop it holds the document's
					  // total taxable base across all slots.
					  baseImpTot = BI_TOT1 + BI_TOT2 + BI_TOT3 + BI_TOT0_SINIVA;
	    			  // ahora miro las equivalencias
	    			  if (porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 && equi1Cambiado == false){
	    				  // Equivalence slots follow the same claim-once scheme as tax rates, but
	    				  // without the mostrarBI guard, so the first unknown surcharge rate
	    				  // always takes slot 1.
	    				  equi1Cambiado = true;
	    				  if (porcEquiv != -1 && porcEquiv != 0){
	    					  porcentajeEqui1 = porcEquiv;
	    				  }
	    			  }else if (equi1Cambiado && porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 && equi2Cambiado == false){
	    				  equi2Cambiado = true;
	    				  if (porcEquiv != -1 && porcEquiv != 0){
	    					  porcentajeEqui2 = porcEquiv;
	    				  }
	    			  }else if (equi1Cambiado && equi2Cambiado && porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 && equi3Cambiado == false){
	    				  equi3Cambiado = true;
	    				  if (porcEquiv != -1 && porcEquiv != 0){
	    					  porcentajeEqui3 = porcEquiv;
	    				  }
	    			  }
	    			  // The surcharge uses the same net amounts as the tax and adds nothing to the
	    			  // bases.
	    			  if (TipoDeCalculo0){
						  if (porcentajeEqui1 == porcEquiv){
							  Recargo_TOT1 += df.redondeo(((precio-descuentoPorProdUni-descFacPorProd) * porcEquiv)/100)*cantidad;
							  porc_EQUI_TOT1 = porcEquiv;
						  }else if(porcentajeEqui2 == porcEquiv){
							  Recargo_TOT2 += df.redondeo(((precio-descuentoPorProdUni-descFacPorProd) * porcEquiv)/100)*cantidad;
							  porc_EQUI_TOT2 = porcEquiv;
						  }else if(porcentajeEqui3 == porcEquiv){
							  Recargo_TOT3 += df.redondeo(((precio-descuentoPorProdUni-descFacPorProd) * porcEquiv)/100)*cantidad;
							  porc_EQUI_TOT3 = porcEquiv;
						  }
					  }else{
						  if (porcentajeEqui1 == porcEquiv){
							  Recargo_TOT1 += df.redondeo((((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot) * porcEquiv/100);
							  porc_EQUI_TOT1 = porcEquiv;
						  }else if (porcentajeEqui2 == porcEquiv){
							  Recargo_TOT2 += df.redondeo((((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot) * porcEquiv/100);
							  porc_EQUI_TOT2 = porcEquiv;
						  }else if (porcentajeEqui3 == porcEquiv){
							  Recargo_TOT3 += df.redondeo((((precio-descuentoPorProdUni)*cantidad) - DescuentoFacTot) * porcEquiv/100);
							  porc_EQUI_TOT3 = porcEquiv;
						  }
					  }

	    			  
	    		} while (cArt.moveToNext());
	    	} // FIN MIRO LOS PRODUCTOS
	    	// The line cursor is closed before the next document's query is opened.
	    	cArt.close();
		// VAMOS A VER SI YA TENEMOS LA VARIABLE BI1 Y BI2 Y BI3 CARGADAS PARA PONER LAS CABECERAS CON SU NOMBRE

		boolean mostrarPrecios;
		// Amounts are hidden only for purchase orders whose document has the hide-prices flag;
		// other documents always show them.
		if (ordenCompra && OcultarPrecios) //si no queremos mostrar los precios
			mostrarPrecios = false;
		else
			mostrarPrecios = true;
		// A header row is written before every document when tipoexport is 0, since a product
		// block sits between documents. It is also written for the first document, and whenever
		// the set of used tax slots differs from the previous document's.
		if(tipoexport == 0 || idFacturacount == 0 || (mostrarBI1 != mostrarBI1_ant || mostrarBI2 != mostrarBI2_ant || mostrarBI3 != mostrarBI3_ant)){
	          c = row.createCell(Column_aux);
	    	  if (ordenCompra){
	    		  c.setCellValue(ctx.getString(R.string.proveedor));
	    	  }else{
	    		  c.setCellValue(ctx.getString(R.string.cliente));
	    	  }
	          c.setCellStyle(cs);
	          
	          Column_aux++;
	          
      		  c = row.createCell(Column_aux);
      		  c.setCellValue(ctx.getString(R.string.nifcif));
      		  c.setCellStyle(cs);
	          
	          Column_aux++;
	          
            c = row.createCell(Column_aux);
            c.setCellValue(ctx.getString(R.string.email));
            c.setCellStyle(cs);
      		  
      		  Column_aux++;
      		  
      		  c = row.createCell(Column_aux);
      		  c.setCellValue(ctx.getString(R.string.tipodocum));
      		  c.setCellStyle(cs);
      		  
      		  Column_aux++;
      		  
		  c = row.createCell(Column_aux);
      		c.setCellValue(ctx.getString(R.string.numero_fac));
      		c.setCellStyle(cs);

          Column_aux++;

          c = row.createCell(Column_aux);
          c.setCellValue(ctx.getString(R.string.fecha_factura));
          c.setCellStyle(cs);

          Column_aux++;
    		  
    		  c = row.createCell(Column_aux);
    		  c.setCellValue(ctx.getString(R.string.fecha_vencimiento));
    		  c.setCellStyle(cs);
    		  
	    	    // Amount headers appear for tipoexport 1 even when prices are hidden. The data row
	    	    // below adds amounts only when mostrarPrecios is true, so such a row has those
	    	    // header columns empty.
	    	    if (tipoexport == 1 || mostrarPrecios){

		          Column_aux++;
	    		  
	    		  c = row.createCell(Column_aux);
	    		  c.setCellValue(ctx.getString(R.string.subtotal));
	    		  c.setCellStyle(cs);

	    		  Column_aux++;

	              c = row.createCell(Column_aux);
	              c.setCellValue(PersonalizacionTextos.getPersTextoBaseImp(ctx));
	              c.setCellStyle(cs);

		      	  // Per-slot base columns are added only when at least two slots have a non-zero
		      	  // base. Example: bases 100, 0 and 50 add columns -1 and -3; a single slot is
		      	  // covered by the overall base column.
		      	  if ( (BI_TOT1 != 0 && BI_TOT2 != 0) || (BI_TOT1 != 0 && BI_TOT3 != 0) ||(BI_TOT2 != 0 && BI_TOT3 != 0)){

					if (BI_TOT1 != 0){
		              Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(PersonalizacionTextos.getPersTextoBaseImp(ctx) +"-1");
					  c.setCellStyle(cs);
					}
					if(BI_TOT2 != 0){
		              Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(PersonalizacionTextos.getPersTextoBaseImp(ctx) +"-2");
					  c.setCellStyle(cs);
					}
						if(BI_TOT3 != 0){
		              Column_aux++;

						c = row.createCell(Column_aux);
						c.setCellValue(PersonalizacionTextos.getPersTextoBaseImp(ctx) +"-3");
						c.setCellStyle(cs);
			          }
		          
				  }



	    		  // One tax column per non-zero base, labelled with the slot's rate, such as the
	    		  // tax name followed by "21.0%".
	    		  if (BI_TOT1 != 0){
	    			  Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(ConfiguracionFactura.getImpuesto(ctx) + " " + porc_IVA_TOT1 + "%");
					  c.setCellStyle(cs);
				  }


		          if (BI_TOT2 != 0){
		              Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(ConfiguracionFactura.getImpuesto(ctx) + " " + porc_IVA_TOT2 + "%");
					  c.setCellStyle(cs);
				  }


		          if (BI_TOT3 != 0){
		              Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(ConfiguracionFactura.getImpuesto(ctx) + " " + porc_IVA_TOT3 + "%");
					  c.setCellStyle(cs);
				  }


	              // Equivalence columns depend on the base, not on the surcharge amount, so a slot
	              // with a base but no surcharge still gets a column, showing 0.
	              if (BI_TOT1 != 0){
	            	  Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(PersonalizacionTextos.getEquivalencia(ctx) + " " + porc_EQUI_TOT1 + "%");
					  c.setCellStyle(cs);
				  }


				  if (BI_TOT2 != 0){
					  Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(PersonalizacionTextos.getEquivalencia(ctx) + " " + porc_EQUI_TOT2 + "%");
					  c.setCellStyle(cs);
				  }


				  if (BI_TOT3 != 0){
					  Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(PersonalizacionTextos.getEquivalencia(ctx) + " " + porc_EQUI_TOT3 + "%");
					  c.setCellStyle(cs);
				  }
				  
				  // The withholding, discount, total, paid and paid-flag headers follow the
				  // variable columns, so their positions shift with the number of slots.
				  Column_aux++;

  			      c = row.createCell(Column_aux);
  			      c.setCellValue(PersonalizacionTextos.getRetencion(ctx));
  			      c.setCellStyle(cs);
		  
		  
	          Column_aux++;
	          c = row.createCell(Column_aux);
	          c.setCellValue(ctx.getString(R.string.descuento));
	          c.setCellStyle(cs);
	          

    		  Column_aux++;
    		  // Recorded so the grand totals at the bottom line up under the total column of the
    		  // last such header.
    		  COL_TOTAL_FINAL = Column_aux;
	    	  c = row.createCell(Column_aux);
	    	  c.setCellValue(ctx.getString(R.string.total));
	    	  c.setCellStyle(cs);
	          
    		  Column_aux++;

    		  c = row.createCell(Column_aux);
    		  c.setCellValue(ctx.getString(R.string.monto_pagado).replace(':',' '));
    		  c.setCellStyle(cs);
	          
    		  Column_aux++;
	          
              c = row.createCell(Column_aux);
              c.setCellValue(ctx.getString(R.string.txpagada) + "?");
              c.setCellStyle(cs);
	          
	    	}//FIN CABECERAS DE LA TABLA ALBARAN FACTURA
    		  // The document's data goes on the next row, directly below its header.
    		  Row_aux++;
    		  row = sheet1.createRow(Row_aux);
    	}//FIN POR SI SON IGUALES LOS BI LAS CABECERAS
	      
    	  // Data cells follow the header order; the variable slot columns are emitted under the
    	  // same conditions as their headers, so they stay aligned.
    	  Column_aux =0;

          c = row.createCell(Column_aux);
          c.setCellValue(nombrecli);  
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue( ValorNifCif );
          Column_aux++;              
          
          c = row.createCell(Column_aux);
          c.setCellValue( MailCli );
          
          Column_aux++;             
    	  
          c = row.createCell(Column_aux);
          // Document types 1 to 4 get a label; any other type leaves the cell blank.
          switch (tipo){
              case 1:                  	   
                  c.setCellValue(ctx.getString(R.string.factura));
                  break;
              case 2:                    	   
                  c.setCellValue(ctx.getString(R.string.presup));                    	   
                  break;
              case 3:                    	   
                  c.setCellValue(ctx.getString(R.string.orden_de_compra));                    	   
                  break;
              case 4:                    	   
                  c.setCellValue(ctx.getString(R.string.albaran));
                  break;

          }

    	  // A document with number 0 shows its budget number instead.
    	  if (NumeroFac == 0){
              Column_aux++;
	          c = row.createCell( Column_aux );
	          c.setCellValue(NumeroPre);
    	  }else{
              Column_aux++;
	    	  c = row.createCell(Column_aux);
	    	  c.setCellValue(NumeroFac);
    	  }
    	  
          Column_aux++;
          
    	  c = row.createCell(Column_aux);
    	  c.setCellValue(Fechaemi);              
          
          Column_aux++;
          
          c = row.createCell(Column_aux);
          c.setCellValue(Fechavenc);
          
          // When prices are hidden, none of the amount cells are written and the document adds
          // nothing to the grand totals.
          if (mostrarPrecios){
	          Column_aux++;
	
	          c = row.createCell(Column_aux);
	          // Subtotal comes from the stored document, while the base and taxes below are the
	          // values recomputed from its lines.
	          c.setCellValue(format.format(Math.round(subtotal * 100.0) / 100.0));
	
	          Column_aux++;
	
	          c = row.createCell(Column_aux);
	          c.setCellValue(format.format(Math.round(baseImpTot * 100.0) / 100.0));
	
	          if ((BI_TOT1 != 0 && BI_TOT2 != 0) || (BI_TOT1 != 0 && BI_TOT3 != 0) || (BI_TOT2 != 0 && BI_TOT3 != 0)) {
				  if (BI_TOT1 != 0) {
					  Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(format.format(Math.round(BI_TOT1 * 100.0) / 100.0));
				  }
				  if (BI_TOT2 != 0) {
					  Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(format.format(Math.round(BI_TOT2 * 100.0) / 100.0));
				  }
				  if (BI_TOT3 != 0) {
					  Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(format.format(Math.round(BI_TOT3 * 100.0) / 100.0));
				  }
			  }
			  if (BI_TOT1 != 0) {
				  Column_aux++;

				  c = row.createCell(Column_aux);
				  c.setCellValue(format.format(Math.round(IVA_TOT1 * 100.0) / 100.0));
			  }
			  if (BI_TOT2 != 0) {
				  Column_aux++;

				  c = row.createCell(Column_aux);
				  c.setCellValue(format.format(Math.round(IVA_TOT2 * 100.0) / 100.0));
			  }
			  if (BI_TOT3 != 0) {
				  Column_aux++;

				  c = row.createCell(Column_aux);
				  c.setCellValue(format.format(Math.round(IVA_TOT3 * 100.0) / 100.0));
			  }
			  if (BI_TOT1 != 0) {
				  Column_aux++;

				  c = row.createCell(Column_aux);
				  c.setCellValue(format.format(Math.round(Recargo_TOT1 * 100.0) / 100.0));
			  }
			  if (BI_TOT2 != 0) {
				  Column_aux++;

				  c = row.createCell(Column_aux);
				  c.setCellValue(format.format(Math.round(Recargo_TOT2 * 100.0) / 100.0));
			  }
			  if (BI_TOT3 != 0) {
				  Column_aux++;

				  c = row.createCell(Column_aux);
				  c.setCellValue(format.format(Math.round(Recargo_TOT3 * 100.0) / 100.0));
			  }
			  Column_aux++;

			  c = row.createCell(Column_aux);
			  c.setCellValue(format.format(Math.round(retencion * 100.0) / 100.0));

			  // MONTO DESCUENTOS
			  Column_aux++;

			  c = row.createCell(Column_aux);
			  // Discount shown is the line discounts plus the document-discount shares, 6 + 2.70 =
			  // 8.70 for the example line.
			  float montoDescTot = SumatorioDescPorProducto + SumatoriodescFac;
			  c.setCellValue(format.format(Math.round(montoDescTot * 100.0) / 100.0));

			  // FIN MONTO DESCUENTOS
              Column_aux++;
    	  
	          c = row.createCell(Column_aux);
			  // The total is rebuilt from the recomputed bases, taxes and surcharges minus the
			  // stored withholding. Example: 100 base + 21 tax - 15 withholding = 106.
			  total = BI_TOT0_SINIVA + BI_TOT1 + BI_TOT2 + BI_TOT3 + IVA_TOT1 + IVA_TOT2 + IVA_TOT3 + Recargo_TOT1 + Recargo_TOT2 + Recargo_TOT3 - retencion;
			  if (redondear)
				  total = Math.round(total);

	          // Rounding to whole units applies first; a negative result is then shown and
	          // accumulated as 0.
	          if (total < 0)
	        	  total = 0;
	          
	          c.setCellValue(format.format(Math.round(total * 100.0) / 100.0));
	          
              c.setCellStyle(cs2);
              
              // Purchase orders (3) are added to the invoice total, so the first grand total mixes
              // both types.
              switch (tipo) {
			        case 1:    
			        	TOTALFINALFAC += total;
			            break;
			        case 2:   
			        	TOTALFINALPRE += total;
			            break;
			        case 3:   
			        	TOTALFINALFAC += total;
			            break;
			        case 4:   
			        	TOTALFINALALB += total;
			            break;
              }
              // The cursor skips the paid-amount column to write the paid flag at total+2, then
              // steps back to fill the amount at total+1.
              Column_aux++;
              Column_aux++;
	    	  c = row.createCell(Column_aux);              
	    	  // Unpaid documents show "no", except delivery notes and budgets, which show "-". The
	    	  // paid amount is the sum of partial payments marked paid, or 0 when the cursor has
	    	  // no first row.
	    	  if (!pagada){
	    		  c.setCellValue( ctx.getString(R.string.no) );
	    		  if ( 4 == tipo || 2 == tipo)
	    			  c.setCellValue("-" );
	    		  
	      		Cursor curPagos = dbConexion.getmDb().rawQuery("SELECT SUM(monto) FROM PagosParciales WHERE idFactura="+idfac+" AND pagada = 1", null);
	      		float pagado= 0f;
		        if (curPagos.moveToFirst())	                  
		        	pagado = curPagos.getFloat(0);
		        curPagos.close();

    		      Column_aux--;            
	    		  c = row.createCell(Column_aux);
	    		  c.setCellValue(format.format(Math.round(pagado * 100.0) / 100.0));
    		  
	    		  TOTALPAGADOFINAL += pagado;
	    	  }else{
	    		  c.setCellValue( ctx.getString(R.string.si) );

    		      Column_aux--;            
	    		  c = row.createCell(Column_aux);
	    		  c.setCellValue(format.format(Math.round(total * 100.0) / 100.0));

	    		  TOTALPAGADOFINAL += total;
	    	  }	    	  
          }
    	  
    	  Row_aux++;

    	  // The flags are kept for the header decision on the next document and then cleared, so
    	  // each document starts with no slots marked.
    	  mostrarBI1_ant = mostrarBI1;
    	  mostrarBI2_ant = mostrarBI2;
    	  mostrarBI3_ant = mostrarBI3;
    	  mostrarBI1 = false;
    	  mostrarBI2 = false;
    	  mostrarBI3 = false;
    	  
 	    // The product block is written only for tipoexport 0, directly under the document row.
 	    if (tipoexport == 0){    	  
	    	  ArrayList<ProductoPorFactura> prods = dbConexion.getProductosDeFactura(idfac, true);
	    	  
	      	  
	      	  // Tax and surcharge percentage columns appear only if at least one product has a
	      	  // positive rate.
	      	  boolean mostrarEquivalencia = false;
	      	  boolean mostrarIva = false;
	      	  for (ProductoPorFactura prod : prods){
	      		  if (prod.getImpuesto() > 0){
		      		  mostrarIva = true;
	      		  }
	      		  if (prod.getEquivalencia() > 0){
		      		  mostrarEquivalencia = true;
	      		  }
	      	  }

	      	  row = sheet1.createRow(Row_aux);
	      	  
	      	  // The block starts at column 4 and moves left by 2 when tax columns are shown and by
	      	  // 1 for surcharge columns. With both it starts at column 1, which gives the extra
	      	  // columns room under the document row.
	      	  Column_aux = 4;
	      	  if (mostrarIva)
		      	  Column_aux = Column_aux - 2;

	      	  if (mostrarEquivalencia)
		      	  Column_aux = Column_aux - 1;
	          
	    	  c = row.createCell(Column_aux);
	    	  c.setCellValue(ctx.getString(R.string.producto));
	    	  c.setCellStyle(cs3);

	          Column_aux++;
	    	  
	          c = row.createCell(Column_aux);
	          c.setCellValue(ctx.getString(R.string.cant));
	          c.setCellStyle(cs3);

	         

	          // Price headers follow the same hidden-price rule as the document row; code and
	          // barcode are always shown.
	          if (mostrarPrecios){
		          Column_aux++;

		          c = row.createCell(Column_aux);
		          c.setCellValue(ctx.getString(R.string.preciounitario));
		          c.setCellStyle(cs3);



		          if (mostrarIva) {
			       	  Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue("%" + ConfiguracionFactura.getImpuesto(ctx));
					  c.setCellStyle(cs3);
		          }

		          if (mostrarEquivalencia) {
			       	  Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue("%" + ConfiguracionFactura.getRecargo(ctx));
					  c.setCellStyle(cs3);
		          }

		          if (mostrarIva || mostrarEquivalencia) {
			          Column_aux++;

					  c = row.createCell(Column_aux);
					  c.setCellValue(ctx.getString(R.string.pvp));
					  c.setCellStyle(cs3);
		          }
	
			      
			      Column_aux++;
			      c = row.createCell(Column_aux);
			      c.setCellValue(ctx.getString(R.string.subtotal_prod));
			      c.setCellStyle(cs3);
			  // impuestos por producto
			      Column_aux++;
	
			      c = row.createCell(Column_aux);
			      c.setCellValue(ConfiguracionFactura.getImpuesto(ctx));
			      c.setCellStyle(cs3);
			  
			      Column_aux++;
	
			      c = row.createCell(Column_aux);
			      c.setCellValue(ConfiguracionFactura.getRecargo(ctx));
			      c.setCellStyle(cs3);
			  // FIN impuestos por producto
			  
			      Column_aux++;
	
			      c = row.createCell(Column_aux);
			      c.setCellValue(ctx.getString(R.string.descuento_producto_abrev));
			      c.setCellStyle(cs3);
	
			      Column_aux++;
	      			  
			      c = row.createCell(Column_aux);
			      c.setCellValue(ctx.getString(R.string.descuento_factura_abrev));
			  
			      c.setCellStyle(cs3);
			      Column_aux++;
	    	  
			      c = row.createCell(Column_aux);
			      c.setCellValue(ctx.getString(R.string.total_prod));
			      c.setCellStyle(cs3);
		      }

	    	  Column_aux++;
		      c = row.createCell(Column_aux);
		      c.setCellValue(ctx.getString(R.string.codigo));
		      c.setCellStyle(cs3);

	    	  Column_aux++;
	      c = row.createCell(Column_aux);
		  c.setCellValue(ctx.getString(R.string.codigo_barra));
		  c.setCellStyle(cs3);
		      
	  	  Row_aux++;
		  // Each product row repeats the start-column rule of the header so its cells line up
		  // below it.
		  for (ProductoPorFactura prod : prods){
			  row = sheet1.createRow(Row_aux);
		
		      
		      Row_aux++;
	      	  Column_aux =4;

	      	  if (mostrarIva)
		      	  Column_aux = Column_aux - 2;

	      	  if (mostrarEquivalencia)
		      	  Column_aux = Column_aux - 1;
	      	  
			  c = row.createCell(Column_aux);
			  c.setCellValue(prod.getNombre()); 
                         
		      Column_aux++;
    	  
	         c = row.createCell(Column_aux);
	      	 c.setCellValue(prod.getCantidad());
	
	      	 if (mostrarPrecios) {


				 Column_aux++;
	
				 c = row.createCell(Column_aux);
				 c.setCellValue(format.format(Math.round(prod.getPrecioUn() * 100.0) / 100.0));



				 if (mostrarIva) {
					 Column_aux++;

					 c = row.createCell(Column_aux);
					 // The tax rate is written as a number, while the other amounts in this block
					 // are formatted text.
					 c.setCellValue(Math.round(prod.getImpuesto() * 100.0) / 100.0);
				 }
				 if (mostrarEquivalencia) {
					 Column_aux++;

					 c = row.createCell(Column_aux);
					 c.setCellValue(format.format(Math.round(prod.getEquivalencia() * 100.0) / 100.0));
				 }
				 if (mostrarEquivalencia || mostrarIva) {
					 Column_aux++;

					 c = row.createCell(Column_aux);
					 // Type 0 takes the stored unit price. Otherwise the unit price is (subtotal +
					 // tax + surcharge) / quantity, for example (51.30 + 10.77) / 3 = 20.69. A
					 // quantity of 0 gives an infinite or NaN result.
					 if (TipoDeCalculo0) {
						 PVP = prod.getPvP();
					 } else {
						 float BI1_DESP_DESC = (float) (prod.getSubtotal() + prod.getMontoImpuestoTipocalculo1() + prod.getMontoEquivalenciaTipoCalculo1());
						 PVP = df.redondeo(BI1_DESP_DESC) / prod.getCantidad();
					 }

					 c.setCellValue(format.format(Math.round(PVP * 100.0) / 100.0));
				 }


	

			         Column_aux++;

			         c = row.createCell(Column_aux);
			         c.setCellValue(format.format(prod.getSubtotal()));


			       // impuestos
			          Column_aux++;
	
			          c = row.createCell(Column_aux);
				          // Tax and surcharge amounts come from the product getter that matches
				          // the document's calculation type.
				          if (TipoDeCalculo0)
				        	  c.setCellValue(format.format(prod.getMontoImpuestoTipoCalculo0()));
				          else
				        	  c.setCellValue(format.format(prod.getMontoImpuestoTipocalculo1()));
	
			          Column_aux++;
	
			          c = row.createCell(Column_aux);
				          if (TipoDeCalculo0)
				        	  c.setCellValue(format.format(prod.getMontoEquivalencia()));
				          else
				        	  c.setCellValue(format.format(prod.getMontoEquivalenciaTipoCalculo1()));
			          
			          
			       // fin impuestos


			          Column_aux++;

			          c = row.createCell(Column_aux);
			          c.setCellValue(format.format(prod.getMontoDescuento()));
	
			          Column_aux++;
			          c = row.createCell(Column_aux);
			          if (TipoDeCalculo0)
			        	  c.setCellValue(format.format(prod.getMontoDescuentoFacturaTipoCalculo0()));
			          else
			        	  c.setCellValue(format.format(prod.getMontoDescuentoFacturaTipoCalculo0()));
	
			          Column_aux++;

			          c = row.createCell(Column_aux);
			          c.setCellValue(format.format(prod.getTotalTipoCalculo0()));
			          
	      		}

		          Column_aux++;
			          c = row.createCell(Column_aux);
				      c.setCellValue(prod.getCodigoProd());

		            Column_aux++;
				      c = row.createCell(Column_aux);
				      c.setCellValue(prod.getCodigoBarras());
		  }
    	}
	  }



	  // One blank row separates the documents from the grand-totals block, whose labels start at
	  // the recorded total column.
	  Row_aux++;
  	  
      row = sheet1.createRow(Row_aux); 
      // Labels for total, paid and outstanding sit in three adjacent columns starting at
      // COL_TOTAL_FINAL.
      Column_aux = COL_TOTAL_FINAL;
      
      c = row.createCell(Column_aux);
      c.setCellValue(ctx.getString(R.string.total)+" TOT");
      c.setCellStyle(cs);
      
      Column_aux++;
      
      c = row.createCell(Column_aux);
      c.setCellValue(ctx.getString(R.string.monto_pagado).replace(':',' ')+" TOT");
      c.setCellStyle(cs);

      Column_aux++;
      
      c = row.createCell(Column_aux);
      c.setCellValue(ctx.getString(R.string.monto_por_pagar).replace(':',' '));
      c.setCellStyle(cs);      
      
      Row_aux++;
	  row = sheet1.createRow(Row_aux); 
      Column_aux = COL_TOTAL_FINAL;
      
      
      c = row.createCell(Column_aux);
      c.setCellValue( format.format( Math.round(TOTALFINALFAC * 100.0) / 100.0 ) );
      c.setCellStyle(cs2);
      
      Column_aux++;
      c = row.createCell(Column_aux);
      c.setCellValue( format.format( Math.round(TOTALPAGADOFINAL * 100.0) / 100.0 ) );
      c.setCellStyle(cs2);
      
      Column_aux++;
      c = row.createCell(Column_aux);
      // Outstanding is invoices plus purchase orders minus everything paid. Example: 500 total and
      // 300 paid gives 200. Paid amounts of other document types are included in the subtraction.
      c.setCellValue( format.format( Math.round((TOTALFINALFAC-TOTALPAGADOFINAL) * 100.0) / 100.0 ) );
      c.setCellStyle(cs2);
      
      // Delivery-note and budget totals get their own label and value rows only when positive,
      // stacked under the main totals.
      if (TOTALFINALALB > 0){
    	  Row_aux++;
		  row = sheet1.createRow(Row_aux);
	      Column_aux = COL_TOTAL_FINAL;
	      
	      c = row.createCell(Column_aux);
	      c.setCellValue( ctx.getString(R.string.albaran) +" TOT" );
	      c.setCellStyle(cs);
	      
    	  Row_aux++;
		  row = sheet1.createRow(Row_aux);
	      Column_aux = COL_TOTAL_FINAL;
	      
	      c = row.createCell(Column_aux);
	      c.setCellValue( format.format( Math.round(TOTALFINALALB * 100.0) / 100.0 ) );
	      c.setCellStyle(cs2);
      }
      
      if (TOTALFINALPRE > 0){
    	  Row_aux++;
		  row = sheet1.createRow(Row_aux);
	      Column_aux = COL_TOTAL_FINAL;
	      
	      c = row.createCell(Column_aux);
	      c.setCellValue( (ctx.getString(R.string.presup) +" TOT").toUpperCase() );
	      c.setCellStyle(cs);
	      
    	  Row_aux++;
		  row = sheet1.createRow(Row_aux);
	      Column_aux = COL_TOTAL_FINAL;
	      
	      c = row.createCell(Column_aux);
	      c.setCellValue( format.format( Math.round(TOTALFINALPRE * 100.0) / 100.0 ) );
	      c.setCellStyle(cs2);
      }

      // Columns 7 to 20 get a uniform width, so wider slot layouts keep the default width beyond
      // column 20.
      int colWidth = 3450;
      sheet1.setColumnWidth(0, colWidth);// NOMBRE CLIENTE
      sheet1.setColumnWidth(1, colWidth);  //NIF CLIENTE
      sheet1.setColumnWidth(2, 3680);  //MAIL CLIENTE
      sheet1.setColumnWidth(3, colWidth);//TIPO DOC.
      sheet1.setColumnWidth(4, 3680);//NUM FAC
      sheet1.setColumnWidth(5, colWidth);//FECHA FAC
      sheet1.setColumnWidth(6, colWidth);//FECHA VENC
      sheet1.setColumnWidth(7, colWidth);
      sheet1.setColumnWidth(8, colWidth);
      sheet1.setColumnWidth(9, colWidth);
      sheet1.setColumnWidth(10, colWidth);
      sheet1.setColumnWidth(11, colWidth);
      sheet1.setColumnWidth(12, colWidth);
      sheet1.setColumnWidth(13, colWidth);
      sheet1.setColumnWidth(14, colWidth);
      sheet1.setColumnWidth(15, colWidth);
      sheet1.setColumnWidth(16, colWidth);
      sheet1.setColumnWidth(17, colWidth);
      sheet1.setColumnWidth(18, colWidth);
      sheet1.setColumnWidth(19, colWidth);
      sheet1.setColumnWidth(20, colWidth);
    	    
    	    
    
      // nombreLibro is used as the complete file path, so the caller chooses folder and name; an
      // existing file is overwritten.
      File file = new File(nombreLibro);
      FileOutputStream os = null;

        try
        {
            os = new FileOutputStream(file);
            wb.write(os);
            Log.w("FileUtils", "Writing file" + file);
            success = true;
        }
        catch (IOException e) { Log.w("FileUtils", "Error writing " + file, e); }
        catch (Exception e) { Log.w("FileUtils", "Failed to save file", e); }
        finally {
            try { if (null != os) os.close(); } catch (Exception e) {}
        }

      return success;
    }

	/**
	 * Exports every non-temporary product of idUsuario, sorted by description, to a 17-column .xls
	 * file in rutaDir. Returns the absolute path, or null if writing failed. tipoExport 0 writes
	 * the sale price and purchase price. Any other value writes "-" for the sale price, puts the
	 * sale price in the purchase price column and adds a label to the file name.
	 */
	public static String exportarProductos(Context ctx, SQLiteDatabase db, File rutaDir, int idUsuario, int tipoExport){

		Cursor cur;
		// The INNER JOIN leaves out products whose category has no matching row; the LEFT JOIN
		// keeps products without a provider, whose proveedor value is then null.
		cur = db.rawQuery("SELECT a.*,c.Descripcion AS DescripCateg,p.Nombre AS proveedor FROM Articulos a "
		+" INNER JOIN CategoriasArticulo c ON c.IdCategoria=a.Categoria "
		+" LEFT JOIN Clientes p ON p.IdCliente=a.IdProveedor "
		+" WHERE a.Idusuario=" + idUsuario + " AND a.Temporal=0 ORDER BY a.Descripcion ASC", null);

		// Only the joined and remesa fields are looked up by name. The other fields are read by
		// position from a.*, so the column order of the Articulos table decides which value lands
		// in each cell.
		final int COL_PROVEEDOR = cur.getColumnIndex("proveedor");
		final int COL_ID_REMESA = cur.getColumnIndex("IdRemesa");

		// Local pattern for plain numeric text; it hides the shared field of the same name for
		// this method.
		DecimalFormat df = new DecimalFormat("0.##");
		
        Workbook wb = new HSSFWorkbook();
        CreationHelper factory = wb.getCreationHelper();
        CellStyle cs = wb.createCellStyle();
        cs.setFillForegroundColor(HSSFColor.LIME.index);
        cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cs.setBorderBottom(BORDER);
        cs.setBorderLeft(BORDER);
        cs.setBorderRight(BORDER);
        cs.setBorderTop(BORDER);

        Sheet sheet1 = wb.createSheet(ctx.getString(R.string.listaproductos));

		  // A single drawing serves every header note on this sheet.
		  Drawing drawing = sheet1.createDrawingPatriarch();

        Row row = sheet1.createRow(0);
        Cell c = row.createCell(0);
        c.setCellValue(ctx.getString(R.string.descripcion));
        c.setCellStyle(cs);

        c = row.createCell(1);
        c.setCellValue(ctx.getString(R.string.txprecioun));
        c.setCellStyle(cs);

        c = row.createCell(2);
        c.setCellValue(ctx.getString(R.string.categoria));
        c.setCellStyle(cs);

        c = row.createCell(3);
        c.setCellValue(ctx.getString(R.string.codigo));
        c.setCellStyle(cs);
        
        c = row.createCell(4);
        c.setCellValue(ctx.getString(R.string.inventario));
        c.setCellStyle(cs);
        
        c = row.createCell(5);
        c.setCellValue(ctx.getString(R.string.precio_compra));
        c.setCellStyle(cs);
        
        c = row.createCell(6);
        c.setCellValue(ctx.getString(R.string.codigo_barra));
        c.setCellStyle(cs);
        
        c = row.createCell(7);
        c.setCellValue(ctx.getString(R.string.es_lote));
        c.setCellStyle(cs);
        
		  // Each note box is anchored at its header cell; the width and height in cells are chosen
		  // per note, up to six rows for the tax type note.
		  CreationHelper fCom = sheet1.getWorkbook().getCreationHelper();
		  ClientAnchor anchor2 = fCom.createClientAnchor();
		  anchor2.setCol1(c.getColumnIndex());
		  anchor2.setCol2(c.getColumnIndex() + 2);
		  anchor2.setRow1(row.getRowNum());
		  anchor2.setRow2(row.getRowNum() + 2);
		  Comment comment2 = drawing.createCellComment(anchor2);
		  RichTextString rtf2 = fCom.createRichTextString(ctx.getString(R.string.comm_lote));
		  comment2.setString(rtf2);
		  c.setCellComment(comment2);

		  c = row.createCell(8);
	      c.setCellValue(ctx.getString(R.string.un_medida));
	      c.setCellStyle(cs);

		  ClientAnchor anchor3 = fCom.createClientAnchor();
		  anchor3.setCol1(c.getColumnIndex());
		  anchor3.setCol2(c.getColumnIndex() + 2);
		  anchor3.setRow1(row.getRowNum());
		  anchor3.setRow2(row.getRowNum() + 5);
		  comment2 = drawing.createCellComment(anchor3);
		  rtf2 = fCom.createRichTextString(ctx.getString(R.string.comm_unid_medida));
		  comment2.setString(rtf2);
		  c.setCellComment(comment2);


	      c = row.createCell(9);
	      c.setCellValue(ctx.getString(R.string.cant_lote_short));
	      c.setCellStyle(cs);

	      c = row.createCell(10);
	      c.setCellValue(ctx.getString(R.string.tipo_iva));
	      c.setCellStyle(cs);


		  ClientAnchor anchor4 = fCom.createClientAnchor();
		  anchor4.setCol1(c.getColumnIndex());
		  anchor4.setCol2(c.getColumnIndex() + 2);
		  anchor4.setRow1(row.getRowNum());
		  anchor4.setRow2(row.getRowNum() + 6);
		  comment2 = drawing.createCellComment(anchor4);
		  rtf2 = fCom.createRichTextString(ctx.getString(R.string.comm_tipo_iva));
		  comment2.setString(rtf2);
		  c.setCellComment(comment2);


	      c = row.createCell(11);
	      c.setCellValue(ctx.getString(R.string.fecha_caducidad));
	      c.setCellStyle(cs);


		  ClientAnchor anchor5 = fCom.createClientAnchor();
		  anchor5.setCol1(c.getColumnIndex());
		  anchor5.setCol2(c.getColumnIndex() + 3);
		  anchor5.setRow1(row.getRowNum());
		  anchor5.setRow2(row.getRowNum() + 2);
		  comment2 = drawing.createCellComment(anchor5);
		  rtf2 = fCom.createRichTextString(ctx.getString(R.string.comm_formato_fecha));
		  comment2.setString(rtf2);
		  c.setCellComment(comment2);


	      c = row.createCell(12);
	      c.setCellValue(ctx.getString(R.string.especif_tecnicas));
	      c.setCellStyle(cs);


	      c = row.createCell(13);
	      c.setCellValue(ctx.getString(R.string.campo_libre));
	      c.setCellStyle(cs);

		  c = row.createCell(14);
	      c.setCellValue(ctx.getString(R.string.ocultar));
	      c.setCellStyle(cs);


		  ClientAnchor anchor6 = fCom.createClientAnchor();
		  anchor6.setCol1(c.getColumnIndex());
		  anchor6.setCol2(c.getColumnIndex() + 2);
		  anchor6.setRow1(row.getRowNum());
		  anchor6.setRow2(row.getRowNum() + 2);
		  comment2 = drawing.createCellComment(anchor6);
		  rtf2 = fCom.createRichTextString(ctx.getString(R.string.comm_ocultar_cli_prod));
		  comment2.setString(rtf2);
		  c.setCellComment(comment2);


	      c = row.createCell(15);
	      c.setCellValue(ctx.getString(R.string.proveedor));
	      c.setCellStyle(cs);


		  c = row.createCell(16);
	      c.setCellValue(ctx.getString(R.string.id_remesa));
	      c.setCellStyle(cs);


		  anchor6 = fCom.createClientAnchor();
		  anchor6.setCol1(c.getColumnIndex());
		  anchor6.setCol2(c.getColumnIndex() + 3);
		  anchor6.setRow1(row.getRowNum());
		  anchor6.setRow2(row.getRowNum() + 3);
		  comment2 = drawing.createCellComment(anchor6);
		  rtf2 = fCom.createRichTextString(ctx.getString(R.string.comm_id_remesa));
		  comment2.setString(rtf2);
		  c.setCellComment(comment2);


		// Stored unit and tax-type values are indexes into these resource arrays; an index outside
		// the array, negative or too large, falls back to element 1.
		String[] naUn = ctx.getResources().getStringArray(R.array.unidMedida);
		String[] naTiIva = ctx.getResources().getStringArray(R.array.tiposIva);
		

		// Expiry dates are stored as yyyyMMdd text and written as real dates with the d/m/yyyy
		// display format; text that fails to parse leaves the created cell empty.
		final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
		Utiles.getDateFormatShow();
		
        String si = ctx.getString(R.string.yes_letra);
        String no = ctx.getString(R.string.no_letra);

		CellStyle styleDate = wb.createCellStyle();
		// The date style is created once and reused, since each workbook has a limited number of
		// cell styles.
		styleDate.setDataFormat(factory.createDataFormat().getFormat("d/m/yyyy"));

		if (cur.moveToFirst()){

            do{ 
				// Sheet row = cursor position + 1, so row 0 stays the header and products follow
				// the query order.
				row = sheet1.createRow(cur.getPosition() + 1);
            
            c = row.createCell(0);
            c.setCellValue(cur.getString(1));

            c = row.createCell(1);
				// With tipoExport other than 0, the sale price cell shows "-" instead of a value.
				if (tipoExport == 0)
			c.setCellValue(df.format(cur.getFloat(2)));
				else
				c.setCellValue("-");

            c = row.createCell(2);
            c.setCellValue(cur.getString(cur.getColumnIndex("DescripCateg")));

            
            c = row.createCell(3);
            c.setCellValue(cur.getString(4));

            c = row.createCell(4);
            c.setCellValue(df.format(cur.getFloat(5)));

            c = row.createCell(5);
				// With tipoExport other than 0, column 5 receives the sale price rather than the
				// purchase price, under the same header.
				if (tipoExport == 0)
            c.setCellValue(df.format(cur.getFloat(7)));
				else
				c.setCellValue(df.format(cur.getFloat(2))); //precio unitario

            c = row.createCell(6);
            c.setCellValue(cur.getString(8));
          	 // The cell is forced to text type so that codes such as barcodes are kept as typed
          	 // strings.
          	 c.setCellType(Cell.CELL_TYPE_STRING);
        	 
        	 
            c = row.createCell(7);
           	 c.setCellValue(cur.getInt(10) == 1 ? si : no);
        
        c = row.createCell(8);
       	// Unit and lot quantity are filled only for products flagged as lots (field 10 equal to
       	// 1); others show "-".
       	if (cur.getInt(10) == 1)
       		try {
       			c.setCellValue(naUn[cur.getInt(11)]);
       		} catch (IndexOutOfBoundsException ex){
       			c.setCellValue(naUn[1]);
       		}
       	else
       		c.setCellValue("-");

        c = row.createCell(9);
        if (cur.getInt(10) == 1)
       		c.setCellValue(df.format(cur.getFloat(12)));
        else
       		c.setCellValue("-");

        c = row.createCell(10);
        // The tax-type index is mapped through tiposIva, with the same fallback to element 1 when
        // it is out of range.
        try{
        	c.setCellValue(naTiIva[cur.getInt(13)]);
       	}catch (IndexOutOfBoundsException ex){
   			c.setCellValue(naTiIva[1]);
   		}


          try{
			c = row.createCell(11);
			c.setCellValue(dateFormat2.parse(cur.getString(15)));
			c.setCellStyle(styleDate);
		  	} catch (ParseException ex){

		  	}

       
        c = row.createCell(12);
        c.setCellValue(cur.getString(16));
       	 c.setCellType(Cell.CELL_TYPE_STRING);
    	 
    	 
        c = row.createCell(13);
        c.setCellValue(cur.getString(17));
       	 c.setCellType(Cell.CELL_TYPE_STRING);

			c = row.createCell(14);
			// The hide flag is written with the same si/no letters as the lot column.
			c.setCellValue(cur.getInt(19) == 1 ? si : no);
			c.setCellType(Cell.CELL_TYPE_STRING);

			c = row.createCell(15);
			// Provider and remesa are read by name through the indexes looked up after the query.
			c.setCellValue(cur.getString(COL_PROVEEDOR));
			c.setCellType(Cell.CELL_TYPE_STRING);

			c = row.createCell(16);
			c.setCellValue(cur.getString(COL_ID_REMESA));
			c.setCellType(Cell.CELL_TYPE_STRING);

         }while (cur.moveToNext());
		}
		cur.close();

      // Description is twice the standard width; provider and remesa get 4600 units, about 18
      // characters.
      int colWidth = 3450;
      sheet1.setColumnWidth(0, colWidth*2);
      sheet1.setColumnWidth(1, colWidth);
      sheet1.setColumnWidth(2, colWidth);
      sheet1.setColumnWidth(3, colWidth);
      sheet1.setColumnWidth(4, colWidth);
      sheet1.setColumnWidth(5, colWidth);
      sheet1.setColumnWidth(6, colWidth);
      sheet1.setColumnWidth(7, colWidth);
      sheet1.setColumnWidth(8, colWidth);
      sheet1.setColumnWidth(9, colWidth);
      sheet1.setColumnWidth(10, colWidth);
      sheet1.setColumnWidth(11, colWidth);
      sheet1.setColumnWidth(12, colWidth);
      sheet1.setColumnWidth(13, colWidth);
      sheet1.setColumnWidth(14, colWidth);
      sheet1.setColumnWidth(15, 4600);
      sheet1.setColumnWidth(16, 4600);
	  
	  
	  
      SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH-mm");
      
      // Minute-precision stamp, with a label for the reduced export, so full and reduced lists
      // from the same minute get different names.
      String ruta = ctx.getString(R.string.listaproductos) + " " + (tipoExport == 0?"":ctx.getString(R.string.para_clientes)+" ") + dateFormat3.format(new Date()) + ".xls";
      File file = new File(rutaDir, ruta);
      FileOutputStream os = null;

        String absolutePath = null;
        try {
            os = new FileOutputStream(file);
            wb.write(os);
            Log.w("FileUtils", "Writing file" + file);
            absolutePath = file.getAbsolutePath();
        }
        catch (IOException e) { Log.w("FileUtils", "Error writing " + file, e); }
        catch (Exception e) { Log.w("FileUtils", "Failed to save file", e); }
        finally {
            try { if (null != os) os.close(); } catch (Exception e) {}
        }
       
      // Null means the workbook could not be written; query errors before that point are not
      // caught and propagate to the caller.
      return absolutePath;
	}
}
