/*
 * Shared numeric codes and string keys used across the app: output modes, sent and paid flags,
 * menu and request codes, import, send and theme actions, permission request codes and preference
 * key names.
 */
package com.welrorix.facturacion.utiles;

public class Constantes {

    public static final int solopdf=0;
    public static final int pdfysalvo=1;

    public static final String FTYPE1=".pdf";

    public static final int NO_ENVIADA = 0;
    public static final int ENVIADA=1;

    public static final int NO_PAGADA = 0;
    public static final int PAGADA = 1;


    /**
     * Some codes here share a value: RESTAURAR and EMAIL_REQUEST are both 3, and ENVIARBACKUP and
     * CREAR_FACTURA are both 4. Such pairs cannot be told apart by value or used as labels in the
     * same switch.
     */
    public static final int ELEGIR_TEMA=0;
    public static final int CERRAR_ANIO=1;
    public static final int BACKUP=2;
    public static final int RESTAURAR=3;
    public static final int EMAIL_REQUEST=3;
    public static final int ENVIARBACKUP=4;
    public static final int CREAR_FACTURA=4;
    public static final int PLUSTOOLS=5;

    public static final int IMPORTAR_EXCELCLI=0;
    public static final int IMPORTAR_EXCELPROD=1;

    public static final int ACTION_ENVIO_UNICO=0;
    public static final int ACTION_ENVIO_TOTAL=1;
    public static final int ACTION_ENVIO_SELECTIVO=2;
    public static final String NOMBRE_FICHERO = "NOMBRE_FICHERO";
    public static final int NO_PERSONA_POR_DEFECTO=0;

    public static final int LISTAR_CLIENTES=2;
    public static final int LISTAR_PRODUCTOS=3;

    public static final String EXISTE="exis92!&";

    public static final int ACTION_THEME1=0;
    public static final int ACTION_THEME2=1;
    public static final int ACTION_THEME3=2;

    public static final String ADMIN_PASSWORD="ADMIN_PASSWORD";
    public static final String SELLER_PASSWORD="SELLER_PASSWORD";

    /**
     * Permission request codes 1 to 6 are distinct, so a permission result can be matched to the
     * action that asked for it.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_IMPRESION = 2;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ENVTODOSPDF = 3;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ENVIARPDF = 4;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ENVIARPDFIMP = 5;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ENVIARIMAGEN = 6;

    public static final String LOGED="loged";
    public static final String PRIVATE_MODE_SELLER="PRIVATE_MODE_SELLER";
    public static final String PRIVATE_MODE_ADMIN="PRIVATE_MODE_ADMIN";

    public static final int EXPLORADOR=99;
}
