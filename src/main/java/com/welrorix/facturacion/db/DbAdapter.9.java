package com.welrorix.facturacion.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.objetos.Factura;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class DbAdapter {

    private SQLiteDatabase mDb;
    private final Context mCtx;

    public Factura getDatosFacturaOrden(int id) {
        Factura fac = null;
        // Returns null when no invoice has this id.
        Cursor c = mDb.rawQuery("SELECT * FROM Facturas WHERE id=" + id, null);
        if (c.moveToFirst()) {
            // Column 0 is id, the first column of Facturas.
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
        // Returns an empty string when the user does not exist. The lowercase table name still
        // matches Usuarios.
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
            // With no users the method returns null, not an empty array.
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
        // LIKE selects paths starting with oldPath, but replace() rewrites every occurrence of
        // oldPath in the value. Only Facturas is limited to idUsuario. The other two tables are
        // updated for every matching path. Column names are case-insensitive in SQLite, so Pdf
        // also matches the pdf column of PagosParciales.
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
        // MAX over no rows still returns one row holding NULL, and getInt reads that as 0. So the
        // result is 0 when the user has no Tipo=4 documents.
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
        // An albaran that has been invoiced appears as a line with CodigoArticulo=0 and IdAux
        // equal to the albaran id. NumeroFactura joins to Facturas.id, so the value returned is
        // the invoice's id, not its Numero. The result is 0 when no such line exists.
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
        // Rows are summed per date, and the range filter runs in Java afterwards. Fecha is parsed
        // as dd/MM/yyyy text, and that text does not sort chronologically. Sales of remesas,
        // meaning articles whose IdProdOriginal is idProd, count toward idProd. Only Tipo=1
        // documents count, and only those of the current user.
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
        // These calls change the caller's Date objects: desde moves to 00:mm of its day and hasta
        // to 23:59. Seconds and milliseconds are left as they were.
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
                    // Both comparisons are strict, but a sale set to noon always falls between
                    // 00:59 and 23:59. So sales on the desde day and on the hasta day both count.
                    // For example, desde 01/03, hasta 05/03 and a sale on 05/03 at 12:00 is
                    // included.
                    if (fecha.after(desde) && fecha.before(hasta)) {
                        cant += c.getFloat(0);
                    }

                } catch (ParseException e) {
                    // A date that fails to parse drops that day's quantity, and the sum goes on
                    // with the next row.
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return cant;
    }

    public Cursor getVentaProdClient(int idProd) {
        // The caller must close the returned cursor. Each row totals one client's quantity,
        // largest first. Fecha comes from a single row of each group.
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
        // With idProdOrig > 0, the original (id) and all its remesas are renamed. Otherwise
        // codArticulo is taken as the original, and only the rows pointing to it change, not
        // codArticulo itself.
        mDb.update("Articulos", reg, idProdOrig > 0 ? ("IdProdOriginal=" + idProdOrig + " OR id=" + idProdOrig) : ("IdProdOriginal=" + codArticulo), null);
    }

    public void asignarIdsRemesas(Set<String> descripRemesas) {
        //Asignar a los articulos remesan el id correspondiente al articulo original
        for (String desc : descripRemesas) {
            // Originals have an empty IdRemesa and remesas a non-empty one, and the two are linked
            // only by equal Descripcion. If several originals share a description, the first row
            // returned is used.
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
        // The listed fields are copied to every remesa of idProdOrig, but not to the original row
        // itself.
        mDb.update("Articulos", reg, "IdProdOriginal=" + idProdOrig, null);
    }

    public boolean existeRemesaProd(int idProdPrincipal, int proveedor, float precioVenta, float precioCompra, String caducidad) {
        boolean existe = false;
        // A remesa already exists when a row of the same product family has the same provider,
        // both prices and the same expiry text.
        Cursor c = mDb.rawQuery("SELECT id FROM Articulos WHERE (id=" + idProdPrincipal + " OR IdProdOriginal=" + idProdPrincipal + ") AND " +
                "IdProveedor=" + proveedor + " AND PrecioUnitario=" + precioVenta + " AND " +
                "PrecioCompra=" + precioCompra + " AND FechaCaducidad=?", new String[]{String.valueOf(caducidad)});
        if (c.moveToFirst()) {
            existe = true;
        }
        c.close();
        return existe;
    }

    private static class DataBaseHelper extends SQLiteOpenHelper {

        private Context ctx;

        DataBaseHelper(Context context) {
            // onCreate only runs when the database file does not exist yet. A schema change for
            // existing installs needs this version, 27, raised.
            super(context, "DBFacturacion", null, 27);
            this.ctx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Any failure skips every later statement and is only logged. The helper still records
            // the database as created, so a partial schema can remain.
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

                // Deleting a client that still has documents in Facturas is aborted. The message
                // is the literal text '@string/msg_integridad'.
                db.execSQL("CREATE TRIGGER trg_del_Clientes BEFORE DELETE ON Clientes FOR EACH ROW BEGIN " +
                        "  SELECT CASE " +
                        "   WHEN ((SELECT Cliente FROM Facturas WHERE Cliente = OLD.IdCliente) IS NOT NULL) " +
                        "   THEN RAISE " +
                        "   (ABORT,'@string/msg_integridad') " +
                        " END;" +
                        "END;");


                db.execSQL("CREATE TABLE [Historico] ([anio] VARCHAR(7) NOT NULL, [idusuario] INTEGER DEFAULT '0')");

                db.execSQL("CREATE TABLE [SubidasPendientes] ([ruta] VARCHAR(100) UNIQUE NOT NULL)");

                // Articulos.Categoria is NOT NULL, so a new database starts with one category,
                // '-'.
                db.execSQL("INSERT INTO CategoriasArticulo (Descripcion) VALUES ('-')");

                db.execSQL("create table parametros (clave text primary key ,valor text not null);");


            } catch (Exception ex1) {
                Log.e("Erro al crear", "Error: " + ex1);
            }
        }
    }

}
