/*
 * Picks localized texts for screens shared by invoices, purchase orders and sellers, chosen by the
 * tipo constants below. FACTURAS gives the client and invoice texts, ORDENES_COMPRA the supplier
 * and order texts. VENDEDORES gives the seller texts where a method has them.
 */
package com.welrorix.facturacion.utiles;

import android.content.Context;

import com.welrorix.facturacion.R;

public class Strings {

	/**
	 * The values 0, 1 and 2 are what callers pass as tipo to each method here.
	 */
	public static final int FACTURAS=0;
	public static final int ORDENES_COMPRA=1;
	public static final int VENDEDORES=2;


	/**
	 * Any tipo other than FACTURAS, VENDEDORES included, gets the supplier text; the other two-way
	 * ternary methods below work the same way.
	 */
	public static String getCliProv(Context ctx, int tipo) {

        return tipo == FACTURAS ? ctx.getString(R.string.clientes) : ctx.getString(R.string.proveedores);
    }


    /**
     * VENDEDORES and any unknown tipo fall back to the invoices text.
     */
    public static String getFacturasOrdenes(Context ctx, int tipo) {

        String cadena;

        switch(tipo){
            case FACTURAS:
                cadena = ctx.getString(R.string.facturas);
                break;
            case ORDENES_COMPRA:
                cadena = ctx.getString(R.string.ordenes_de_compra);
                break;
            default:
                cadena = ctx.getString(R.string.facturas);
        }

        return cadena;
    }


    /**
     * Same fallback as getFacturasOrdenes, for the singular name.
     */
    public static String getFacturaOrden(Context ctx, int tipo) {

        String cadena;

        switch(tipo){
            case FACTURAS:
                cadena = ctx.getString(R.string.factura);
                break;
            case ORDENES_COMPRA:
                cadena = ctx.getString(R.string.orden_de_compra);
                break;
            default:
                cadena = ctx.getString(R.string.factura);
        }

        return cadena;
    }

    /**
     * Any unknown tipo falls back to the no-clients text.
     */
    public static String getTxNoHayCliProv(Context ctx, int tipo) {
        String cadena;

        switch(tipo){
            case FACTURAS:
                cadena = ctx.getString(R.string.txenohayclientes);
                break;
            case ORDENES_COMPRA:
                cadena = ctx.getString(R.string.txenohayproveedores);
                break;
            case VENDEDORES:
                cadena = ctx.getString(R.string.txenohayvendedores);
                break;
            default:
                cadena = ctx.getString(R.string.txenohayclientes);
        }

        return cadena;
    }


    /**
     * VENDEDORES builds its question from eliminar_vendedor plus "?"; an unknown tipo gives an
     * empty string.
     */
    public static String getConfElimCliProvVend(Context ctx, int tipo) {
        String cadena;

        switch(tipo){
            case FACTURAS:
                cadena = ctx.getString(R.string.txmsg15);
                break;
            case ORDENES_COMPRA:
                cadena = ctx.getString(R.string.txelimprov);
                break;
            case VENDEDORES:
                cadena = ctx.getString(R.string.eliminar_vendedor)+"?";
                break;
            default:
                cadena = "";

        }

        return cadena;
    }

    /**
     * VENDEDORES gets a single space instead of a resource text; an unknown tipo falls back to
     * txmsg16.
     */
    public static String getTextoElimFacAsoc(Context ctx, int tipo) {
        String cadena;

        switch(tipo){
            case FACTURAS:
                cadena = ctx.getString(R.string.txmsg16);
                break;
            case ORDENES_COMPRA:
                cadena = ctx.getString(R.string.txelimordasoc);
                break;
            case VENDEDORES:
                cadena = " ";
                break;
            default:
                cadena = ctx.getString(R.string.txmsg16);
        }

        return cadena;
    }

    public static String getCrearFacOrd(Context ctx,int tipo) {

        return tipo == FACTURAS ? ctx.getString(R.string.crear_factura) : ctx.getString(R.string.crear_orden_comp);

    }


    /**
     * Any unknown tipo falls back to eliminar_cliente.
     */
    public static String getElimPersona(Context ctx,int tipo) {
        String cadena;

        switch(tipo){
            case FACTURAS:
                cadena = ctx.getString(R.string.eliminar_cliente);
                break;
            case ORDENES_COMPRA:
                cadena = ctx.getString(R.string.eliminar_proveedor);
                break;
            case VENDEDORES:
                cadena = ctx.getString(R.string.eliminar_vendedor);
                break;
            default:
                cadena = ctx.getString(R.string.eliminar_cliente);
        }

        return cadena;
    }


    /**
     * Picks the export-only label; getExpOrdFacProd below picks the export-with-products label the
     * same way.
     */
    public static String getExpOrdFac(Context ctx,int tipo) {

        return tipo == FACTURAS ? ctx.getString(R.string.exportar_fac_solo) : ctx.getString(R.string.exportar_ord_solo);

    }

    public static String getExpOrdFacProd(Context ctx,int tipo) {
        return tipo == FACTURAS ? ctx.getString(R.string.exportar_fac_prod) : ctx.getString(R.string.exportar_ord_prod);
    }

    public static String getEditCliProv(Context ctx, int tipo) {
        return tipo == FACTURAS ? ctx.getString(R.string.editar_cliente) : ctx.getString(R.string.editar_proveedor);
    }


    /**
     * Returns the supplier import label for ORDENES_COMPRA and VENDEDORES alike.
     */
    public static String getImportCliProv(Context ctx, int tipo) {
        return tipo == FACTURAS ? ctx.getString(R.string.importar_clientes) : ctx.getString(R.string.importar_proveedores);
    }



    public static String getExportCliProv(Context ctx, int tipo) {
        return tipo == FACTURAS ? ctx.getString(R.string.exportar_clientes) : ctx.getString(R.string.exportar_proveedores);
    }
}
