package com.welrorix.facturacion.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import java.util.Arrays;
import java.util.Vector;

public class DbAdapter {

    // Variables que manejan la informacion de las bases de datos.
    private static DataBaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    /**
     * Recalcula los porcentajes de retencion y recargo de cada factura a partir
     * de los importes guardados y los descuentos de sus articulos.
     */
    private static void CalcularRetencionYRecargo(SQLiteDatabase db) {
        float totalDescProdPorFactura = 0.0F;
        DecimalFormatter df = new DecimalFormatter();
        Cursor cur = db.rawQuery("SELECT id, Retencion, Equivalencia, Total, PorcDescTot FROM Facturas ", null);
        if (cur.moveToFirst()) {
            do {
                Cursor curArt = db.rawQuery("SELECT Cantidad, PrecioUnitario, Descuento FROM ArticulosPorFactura WHERE NumeroFactura="
                        + cur.getInt(0), null);
                totalDescProdPorFactura = 0.0F;
                if (curArt.moveToFirst()) {
                    do {
                        float descuento = df.redondeo(curArt.getFloat(0)) * df.redondeo(curArt.getFloat(1))
                                * (df.redondeo(curArt.getFloat(2)) / 100.0F);
                        totalDescProdPorFactura += descuento;
                    } while (curArt.moveToNext());
                }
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
                db.execSQL("UPDATE Facturas SET PorcRet=" + RetencionCalculada + " WHERE id =" + cur.getInt(0) + ";");
                db.execSQL("UPDATE Facturas SET PorcRec=" + RecargoCalculado + " WHERE id =" + cur.getInt(0) + ";");
            } while (cur.moveToNext());
        }
    }

    /**
     * Asigna el porcentaje de equivalencia a los articulos de las facturas que tienen recargo.
     */
    private static void CalcularRecargoProd(SQLiteDatabase db, float PorcEquiv) {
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
        if (mDbHelper == null)
            mDbHelper = new DataBaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public SQLiteDatabase openForContentProvider() throws SQLException {
        mDbHelper = new DataBaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return mDb;
    }

    // La conexion se deja abierta; no se cierra nada aqui.
    public void close() {
    }

    public boolean eliminaRegistros(String Tabla, String campo, long id) {
        return mDb.delete(Tabla, campo + "=" + id, null) > 0;

    }

    public boolean eliminaRegistros(String Tabla, String campo, String id) {
        return mDb.delete(Tabla, campo + "= ?", new String[]{id}) > 0;
    }

    public boolean eliminaRegistro(String Tabla, long Id) {
        return mDb.delete(Tabla, "id=" + Id, null) > 0;
    }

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
        Cursor mCursor =
                mDb.query(true, Tabla, recuperaColumnas(Tabla),
                        "id=" + IdRegistro, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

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
        Cursor mCursor =
                mDb.query(false, Tabla, recuperaColumnas(Tabla),
                        Columna + "=" + IdRegistro, null, null, null, null, null);
        return mCursor;
    }

    public Cursor RecuperaRegistrosEnCursorLike(String Tabla, String Columna, String IdRegistro)
            throws SQLException {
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

        String Columnas[] = recuperaColumnas(Tabla);
        ContentValues ValoresIniciales = new ContentValues();
        for (int i = 1; i < Valores.length; i++) {
            if (discardNegOneValues && Valores[i].equals("-1")) {
                ValoresIniciales.put(Columnas[i].toString(), "0");
            } else
                ValoresIniciales.put(Columnas[i].toString(), Valores[i].toString());
            Log.i("creaRegistro()", "Columna[" + i + "]=" + Columnas[i].toString() +
                    " Valor[" + i + "]=" + Valores[i].toString());
        }
        return mDb.insert(Tabla, null, ValoresIniciales);
    }


    /**
     * Anade el nuevo registro a la base de datos pero dando valor en la columna AUTOINCREMENT
     *
     * @param Valores Vector con todos los valores de las columnas
     *                retorno el identificador del registro nuevo en la BBDD
     */

    public Long creaRegistroWithOutAutoIncrement(String Tabla, String Valores[]) {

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
        String Columnas[] = recuperaColumnas(Tabla);
        ContentValues ValoresIniciales = new ContentValues();
        for (int i = 1; i < Valores.length; i++) {
            if (!discardNegOneValues || !Valores[i].equals("-1")) {
                ValoresIniciales.put(Columnas[i], Valores[i]);
                Log.i("actualizaRegistro()", "Columna[" + i + "]=" + Columnas[i].toString() +
                        " Valor[" + i + "]=" + Valores[i].toString());
            }
        }
        return mDb.update(Tabla, ValoresIniciales, nombreColId + "=" + Valores[0], null) > 0;
    }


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

        ListaCursor = RecuperaRegistrosEnCursorCondicionado(tabla, condicion, order);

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

    public int selectCountVend(String tabla, String where) {
        String sql = "SELECT count(*) AS cuantos FROM " + tabla + (where != null && !"".equals(where)? " WHERE " + where : "");
        int sometotal = (int) DatabaseUtils.longForQuery(mDb, sql, null);
        return sometotal;
    }

    /**
     * @param sql   senten cia sql que ejecutamos para devolvernos un cursor con lo datos
     * @param campo nombre de la columna que recuperamos en el caso de existir mas de una
     * @return String con el valor del ultimo registro, o "" si no hay registros
     */
    public String ejecutaQueryRecuperaCampo(String sql, String campo) {
        Cursor cs = mDb.rawQuery(sql, null);
        String retorno = "";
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
        Cursor c = mDb.rawQuery("SELECT Id FROM Articulos WHERE  Descripcion=? AND Idusuario=" + idUsuario + " AND IdRemesa=?", new String[]{String.valueOf(nombre), String.valueOf(idRemesa)});
        if (c.moveToFirst()) {
            idProd = c.getInt(0);
        }
        c.close();
        return idProd;
    }


    // Actualizamos el campo enviada en una factura
    public void actualizaEnviada(String id, String valor) {
        String sql = "update Facturas set Enviado=? where id LIKE ? ";
        mDb.execSQL(sql, new Object[]{valor, id});
    }

    public void actualizaPagada(String id, String valor, String idUser) {
        String sql = "update Facturas set Pagada=? where id LIKE ? and Idusuario=" + idUser;
        mDb.execSQL(sql, new Object[]{valor, id});
    }

    public void actualizaPagada(int id, int valor, int idUser) {
        actualizaPagada(String.valueOf(id), String.valueOf(valor), String.valueOf(idUser));
    }

    public void actualizaTodasEnviada(String id) {
        String sql = "update Facturas set Enviado='" + 1 +
                "' where Cliente LIKE ?";
        mDb.execSQL(sql, new Object[]{id});
    }

    public void actualizaTodasNoPersonaDefecto(String id, int idUser) {
        String sql = "update Clientes set personapordefecto='" + 0 +
                "' where IdCliente NOT LIKE ? and Idusuario=" + idUser;
        mDb.execSQL(sql, new Object[]{id});
    }

    public void actualizarDesvincularVendedorDeFacturas(String id, int idUser) {
        String sql = "update Facturas set Vendedor= " + 0 +
                "  where Vendedor LIKE ? and Idusuario=" + idUser;
        mDb.execSQL(sql, new Object[]{id});
    }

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
        return (CharSequence[]) retorno.toArray(new CharSequence[retorno.size()]);
    }

    public int getUltimaFactura(int usuario) {
        int ret = 0;
        Cursor cur;
        cur = mDb.rawQuery("SELECT MAX(Numero) FROM Facturas WHERE tipo=1 and idusuario=" + usuario, null);
        if (cur.moveToFirst()) {
            int maxNum = cur.getInt(0);
            ret = maxNum;
        }
        cur.close();
        return ret;
    }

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
}
