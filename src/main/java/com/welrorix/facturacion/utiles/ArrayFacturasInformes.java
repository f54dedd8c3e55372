/*
 * Holds invoices for reports and derives views of them. It builds month lists for an
 * AdaptadorMeses, orders invoices by issue date, and selects them by month or by month and year.
 * Static methods sum over any invoice list. Month labels are built as "M/YYYY" from the issue
 * date, and the String overloads read the year back out of that same text through filtrarAnio, so
 * the label format and the parsing must change together. The Activity is kept only to build the
 * adapters.
 */
package com.welrorix.facturacion.utiles;

import android.app.Activity;

import com.welrorix.facturacion.adaptadores.AdaptadorMeses;
import com.welrorix.facturacion.objetos.Factura;

import java.util.ArrayList;
import java.util.Date;

public class ArrayFacturasInformes extends ArrayList<Factura> {

    private Activity ctx;
    private static final long serialVersionUID = 1L;

    public ArrayFacturasInformes(Activity ctx) {
        super();
        this.ctx = ctx;
    }

    /**
     * Builds one label per distinct issue month across all years. Invoices without an issue date
     * are skipped, and duplicates are caught by getPosition returning -1. Date.getMonth() is
     * 0-based and getYear() counts from 1900, so getMonth() 0 with getYear() 99 gives "1/1999".
     */
    public AdaptadorMeses getMeses() {
        AdaptadorMeses adap = new AdaptadorMeses(ctx, android.R.layout.simple_list_item_1);
        for (int i = 0; i < size(); i++) {
            Date fecha = get(i).getFechaEmision();
            if (fecha != null) {
                String mes = (fecha.getMonth() + 1) + "/" + (fecha.getYear() + 1900);
                if (adap.getPosition(mes) == -1) {
                    adap.addItem(mes);
                }
            }
        }
        adap.order(true);
        return adap;
    }

    public AdaptadorMeses getMesesImpagadas() {
        AdaptadorMeses adap = new AdaptadorMeses(ctx, android.R.layout.simple_list_item_1);
        for (int i = 0; i < size(); i++) {
            Date fecha = get(i).getFechaEmision();
            Boolean pagada = get(i).isPagada();
            if (fecha != null) {
                String mes = (fecha.getMonth() + 1) + "/" + (fecha.getYear() + 1900);
                // Same labels, but a month is added only when an unpaid invoice falls in it; a
                // month holding only paid invoices is left out.
                if (adap.getPosition(mes) == -1&&!pagada) {
                    adap.addItem(mes);
                }
            }
        }
        adap.order(true);
        return adap;
    }

    /**
     * Insertion sort by issue date, ascending: each invoice goes before the first already-placed
     * invoice with a later date, or else at the end. before() is strict, so invoices with equal
     * dates keep their relative order. Every invoice must have a non-null issue date here, unlike
     * the month methods, which skip nulls.
     */
    public void order() {
        ArrayList<Factura> aux = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            Factura fac = get(i);
            boolean added = false;
            for (int j = 0; j < aux.size() && !added; j++) {
                if (fac.getFechaEmision().before(aux.get(j).getFechaEmision())) {
                    aux.add(j, fac);
                    added = true;
                }
            }
            if (!added)
                aux.add(fac);
        }
        // The list is refilled in place from the sorted copy, so existing references to this
        // object see the new order.
        clear();
        addAll(aux);
    }

    /**
     * mes runs from 1 to 12 and is matched in every year; the String overload narrows the result
     * to one year.
     */
    public ArrayList<Factura> getFacturasMes(int mes) {
        ArrayList<Factura> facts = new ArrayList<Factura>();
        for (int i = 0; i < size(); i++) {
            Date fecha = get(i).getFechaEmision();
            if (fecha != null && fecha.getMonth()+1 == mes) {
                facts.add(get(i));
            }
        }
        return facts;
    }

    public ArrayList<Factura> getFacturasMesImpagadas(int mes) {
        ArrayList<Factura> facts = new ArrayList<Factura>();
        for (int i = 0; i < size(); i++) {
            Date fecha = get(i).getFechaEmision();
            Boolean pagada = get(i).isPagada();
            if (fecha != null && fecha.getMonth()+1 == mes &&!pagada) {
                facts.add(get(i));
            }
        }
        return facts;
    }

    /**
     * The int from AdaptadorMeses.getMes selects the month, then filtrarAnio keeps only the year
     * written after the slash in the label.
     */
    public ArrayList<Factura> getFacturasMesImpagadas(String mes) {
        return filtrarAnio(getFacturasMesImpagadas(AdaptadorMeses.getMes(mes)), mes);
    }

    public ArrayList<Factura> getFacturasMes(String mes) {
        return filtrarAnio(getFacturasMes(AdaptadorMeses.getMes(mes)), mes);
    }

    /**
     * With no slash, the list is returned unfiltered. For "3/2024", sep is 1 and anio is 2024;
     * text after the slash that is not an integer throws NumberFormatException. Only dated
     * invoices reach here, because both month filters drop null dates.
     */
    private static ArrayList<Factura> filtrarAnio(ArrayList<Factura> facts, String mes) {
        int sep = mes.indexOf('/');
        if (sep < 0) {
            return facts;
        }
        int anio = Integer.parseInt(mes.substring(sep + 1).trim());
        ArrayList<Factura> res = new ArrayList<Factura>();
        for (Factura f : facts) {
            if (f.getFechaEmision().getYear() + 1900 == anio) {
                res.add(f);
            }
        }
        return res;
    }

    /**
     * The sums below accumulate in a float and return 0 for an empty list.
     */
    public static float getTotalIva(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            total = total + facts.get(i).getIva();
        }
        return total;
    }

    public static float getTotalRetencion(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            total = total + facts.get(i).getRetencion();
        }
        return total;
    }

    public static float getTotalEquivalencia(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            total = total + facts.get(i).getEquivalencia();
        }
        return total;
    }

    public static float getTotalCostos(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            total = total + facts.get(i).getCosto();
        }
        return total;
    }

    public static float getTotalBeneficio(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            total = (float) (total + facts.get(i).getBeneficio());
        }
        return total;
    }

    public static float getTotalBeneficioPagado(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            total = (float) (total + facts.get(i).getBeneficioPagado());
        }
        return total;
    }

    public static float getTotalCostosPagado(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            total = (float) (total + facts.get(i).getCostoPagado());
        }
        return total;
    }

    /**
     * Declared as double, but the running sum is a float, so the result has float precision.
     */
    public static double getTotalVentas(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            Factura fac = facts.get(i);
            // Las facturas de tipo 3 con precios ocultos no suman
            if (fac.getTipo() == 3&&fac.isOcultarPrecios()) {
                continue;
            }
            total = (float) (total + fac.getTotal());
        }
        return total;
    }

    /**
     * For each unpaid invoice, adds its total minus the part already paid, rounding the total to a
     * whole number when redondearTotales is set. A total of 10.6 with 4 paid adds 7 when rounded,
     * or 6.6 when not. Paid invoices add nothing.
     */
    public static double getTotalImpagadas(ArrayList<Factura> facts, boolean redondearTotales) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            if (!facts.get(i).isPagada()) {
                total = (float)(total+ ((redondearTotales ? Math.round(facts.get(i).getTotal()) : facts.get(i).getTotal())-facts.get(i).getTotalImpPartePagada()));
            }
        }
        return total;
    }

    /**
     *
     * @param facts Facturas
     * @param descartarPagadoCompleto Si es true no se suman los importes de las facturas pagadas.
     * @return Total pagado.
     */
    public static double getTotalPagado(ArrayList<Factura> facts, boolean descartarPagadoCompleto) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            // When descartarPagadoCompleto is false, every invoice's paid amount is summed; when
            // true, only partial payments on unpaid invoices count.
            if (!descartarPagadoCompleto||!facts.get(i).isPagada()) {
                total = (float)(total+facts.get(i).getImportePagado());
            }
        }
        return total;
    }

    public static float getTotalIvaImpagadas(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            if (!facts.get(i).isPagada()) {
                total = total + facts.get(i).getIva();
            }
        }
        return total;
    }

    public static float getTotalRetencionImpagadas(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            if (!facts.get(i).isPagada()) {
                total = total + facts.get(i).getRetencion();
            }
        }
        return total;
    }

    public static float getTotalEquivalenciaImpagadas(ArrayList<Factura> facts) {
        float total = 0;
        for (int i = 0; i < facts.size(); i++) {
            if (!facts.get(i).isPagada()) {
                total = total + facts.get(i).getEquivalencia();
            }
        }
        return total;
    }

    /**
     * The commission is a percentage of the pre-tax total, summed over paid invoices: comision 5
     * on 200 adds 10.
     */
    public static float getTotalComisionesFacturasPagadas(ArrayList<Factura> facts){
        float total=0;
        for (int i=0;i<facts.size();i++){
            if (facts.get(i).isPagada()){
                float totalAntesImpuestos=facts.get(i).getTotalAntesImpuestos();
                total=total+(facts.get(i).getComision()*totalAntesImpuestos)/100;
            }
        }
        return total;
    }

    /**
     * Same formula, applied to unpaid invoices.
     */
    public static float getTotalComisionesFacturasNoPagadas(ArrayList<Factura> facts){
        float total=0;
        for (int i=0;i<facts.size();i++){
            if (!facts.get(i).isPagada()){
                float totalAntesImpuestos=facts.get(i).getTotalAntesImpuestos();
                total=total+(facts.get(i).getComision()*totalAntesImpuestos)/100;
            }
        }
        return total;
    }

}
