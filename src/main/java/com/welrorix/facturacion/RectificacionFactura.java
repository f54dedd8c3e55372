package com.welrorix.facturacion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.GestorPdf;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Fields used for invoice rectification (totals, taxes, surcharges, payment
 * state and column indexes) and their initial values.
 */
public class RectificacionFactura  extends android.app.Activity {

    Activity actividad;
    
    private android.database.sqlite.SQLiteDatabase baseDatos;
    
    private String archivoPreferencias;
    
    public  DbAdapter mDbHelper;
    private  int nroFactura=0, nroPresupuesto=0, IDFactura=0, idCategFiltro=0, idArtTemp=-1;
    private  int auxNum;
    private  DecimalFormat formateador;
    private  DecimalFormat formateadorPrecio;
    private  DecimalFormat formatConDec;
    private  DecimalFormatter df;
    private  Bundle param;
    private  AdaptadorCajon productos=null;
    /**
     * These amounts are float, so they carry binary rounding: for example, 0.1f is not exactly
     * 0.1, and sums can drift by small fractions.
     */
    private  float subtotal=0, porcRet, retencion=0, descuento=0, descProd=0, baseImp=0, montoPagado=0, montoPagosSinPagar=0;
    private  String ruta=null, textoAyuda="";
    private  CheckBox cbIva, cbEquiv, cbRetencionEspecial;
    private  CheckBox mcbEnviada, mcbPagada=null;
    private  boolean[] seleccion;
    boolean TipoDeCalculo0;
    private  boolean RegimenEspecial1_tablaClientes=false, RegimenEspecial1_tablaFactura=false,
            enviar=false, modificar=false,
            borrandoPago=false, editandoMontoPago=false,
            cargando=false, editandoDescuentos=false;
    private  ArrayList<Item> modificaciones=null;
    private  ImageView calculadora, helpimprimir;
    private  ToggleButton pagadototal;
    private  GestorPdf pdf=null;
    private  Intent intent1;
    private  Dialog dialog;

    private  boolean actualizar=false;

    /**
     * Values 1 to 5 are distinct so each option can be told apart; new options need unused values.
     */
    private static final   int MNU_OPC1=1, MNU_OPC2=2, MNU_OPC3=3, MNU_OPC4=4, MNU_OPC5=5;
    private  boolean radfacInicial=false, radAlbInicial=false, codBarraDialogo=false;
    private  Spinner spinnerDIAS;
    /**
     * Suffixes 1 to 3 line up across the IVA, percentage, surcharge, base and equivalence fields,
     * and the change flags declared below.
     */
    private  float IVA_TOT1;
    private  float IVA_TOT2;
    private  float IVA_TOT3;
    private  float porc_IVA_TOT1;
    private  float porc_IVA_TOT2;
    private  float porc_IVA_TOT3;
    private  float Recargo_TOT1;
    private  float Recargo_TOT2;
    private  float Recargo_TOT3;
    private  float BI_TOT1;
    private  float BI_TOT2;
    private  float BI_TOT3;
    private  float BI_TOT0_SINIVA;//base imponible sin IVA
    private  float porc_EQUI_TOT1;
    private  float porc_EQUI_TOT2;
    private  float porc_EQUI_TOT3;
    private  boolean NoVariarInventarioImport;
    private  boolean numeracionseparada;
    DatePicker.OnDateChangedListener listDate;

    /**
     * Together with the next three lines these indexes cover 0 to 9, each used once. Two constants
     * with the same value would read or write the same position.
     */
    private  final int C_PRECIO_COMPRA=5, C_CODIGO_BARRA=6;
    private  final int C_PRECIO_UNITARIO=2, C_CODIGO=3, C_INVENTARIO=4;
    private  final int C_DESCRIPCION=1, C_ID=0;
    private  final int C_LOTE=7, C_CANTIDAD=8, C_UN_MEDIDA=9;

       
    /**
     * 25 and 30 differ from each other and from the option values 1 to 5.
     */
    private static final int IMPORTAR_LISTADO=25;
    private static final int AGREGAR_PRODUCTO=30;
    private  int tipoDocumento=0;
    

    /**
     * Every reader and writer of this value must use this exact key text.
     */
    public static final String ID_IMPORT="idImport";

    boolean iva1Cambiado=false, iva2Cambiado=false, iva3Cambiado=false, equi1Cambiado=false, equi2Cambiado=false, equi3Cambiado=false;


    private  boolean mostrarPrecio=true; //variable bandera para decidir si al imprimir muestro el precio o no 

    
    private  boolean redondearTotales=false;
    private  boolean mostrarRegimenEspecial1;

    private  boolean AplicarRecargo = false;

    private boolean AplicarIva = false;

    private  boolean ComprobacionInicialEnAlta=true;


    private  boolean OchoLineas=false;//8 lineas de Articulos en PDF



}
