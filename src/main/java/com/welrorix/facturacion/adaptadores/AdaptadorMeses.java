/*
 * Feeds an ArrayAdapter with month/year strings such as "5/2021", showing each as a month name
 * from the meses array plus the year, while keeping the raw string for lookups. Every constructor
 * sorts the list passed in, in place, newest first unless ascending is requested. Items added with
 * addItem stay where they were appended until order is called again.
 */
package com.welrorix.facturacion.adaptadores;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welrorix.facturacion.R;

import java.util.ArrayList;

public class AdaptadorMeses extends ArrayAdapter<String>{
	
	/**
	 * This is the caller's own list, not a copy, so order() clearing and refilling it reorders the
	 * caller's list too.
	 */
	private ArrayList<String> strings;
	private Context ctx;
	
	public AdaptadorMeses(Context ctx,int idRecurso, ArrayList<String> muestras) {
		// The base adapter gets no items, so counting and lookup go through strings by way of the
		// overrides below.
		super(ctx, idRecurso);
		this.strings = muestras;
		this.ctx = ctx;
		order(false);
	}
	
	public AdaptadorMeses(Context ctx,int idRecurso, ArrayList<String> muestras, boolean ascendente) {
		super(ctx, idRecurso);
		this.strings = muestras;
		this.ctx = ctx;
		order(ascendente);
	}
	
	public AdaptadorMeses(Context ctx,int idRecurso) {
		super(ctx, idRecurso);
		this.strings = new  ArrayList<String>();
		this.ctx = ctx;
		order(false);
	}
	
	/** Devuelve el texto del mes y año de la posición indicada
	 * @param pos
	 */
	public String getItem(int pos){
		String ret;
		// Splits at the slash: for "5/2021", "5" picks meses[4] and "2021" is appended after a
		// space.
		int guion = strings.get(pos).indexOf("/");
		ret = strings.get(pos).substring(0, guion);
		String anio = strings.get(pos).substring(guion + 1);
		String[] meses = ctx.getResources().getStringArray(R.array.meses);
		
		// A month that isn't a number, or is outside 1 to the array length, is caught here and
		// gives an empty label.
		try{
			int mes = Integer.valueOf(ret);
			ret = meses[mes-1] + " " + anio;
		}catch(Exception e){
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}
	
	public String getValue(int pos){
		return strings.get(pos);
	}
	
	public int getCount() {
		return strings.size();
	}
	
	/** Método para agregar un String al adaptador
	 * @param mes
	 */
	public void addItem(String mes){
		strings.add(mes);
	}
	
	public int getPosition(String item) {
		return strings.indexOf(item);
	}
	
	//ordena el conjunto de fechas
	public void order(boolean ascendente){
		// Insertion sort into a new list. p is the compare result meaning s2 goes before sAux[j]:
		// 1 (s2 later) for newest first, -1 (s2 earlier) for oldest first.
		ArrayList<String> sAux = new ArrayList<String>();
		int p;
		if(ascendente){
			p = -1;
		}else{
			p = 1;
		}
		for(int i=0;i<getCount();i++){
			String s2 = strings.get(i);
			boolean bn = false;
			for(int j=0;j<sAux.size() && !bn;j++){
				int comp = compare(sAux.get(j), s2);
				// Example, descending: sAux is [3/2020] and s2 is 5/2021, so compare gives 1 == p
				// and 5/2021 goes to index 0. Equal dates give 0 and fall through, so they keep
				// their input order.
				if(comp == p){
					sAux.add(j, s2);
					bn=true;
				}
			}
			if(!bn){
				sAux.add(s2);
			}
		}
		strings.clear();
		strings.addAll(sAux);
	}
	
	//compara 2 fechas para el ordenamiento
	private int compare(String s1, String s2){
		// Returns 1 if s2 is later than s1 and -1 if it is earlier, checking year then month.
		// Equal or unparsable dates give 0, so such an entry is never inserted ahead of another.
		int r = 0;
		int anio1 = getAnio(s1);
		int anio2 = getAnio(s2);
		if(anio1!=-1 && anio2!=-1){
			if(anio2<anio1){
				r = -1;
			}else if(anio2>anio1){
				r = 1;
			}else{
				int mes1 = getMes(s1);
				int mes2 = getMes(s2);
				if(mes1!=-1 && mes2!=-1){
					if(mes2<mes1){
						r = -1;
					}else if(mes2>mes1){
						r = 1;
					}
				}
			}
		}
		return r;
	}
	
	//obtiene a partir de un String, el valor del mes
	public static int getMes(String mes){
		int i = -1;
		try{
			String s = mes.substring(0, mes.indexOf('/'));
			i = Integer.valueOf(s);
		}catch(NumberFormatException e){
			
		}
		return i;
	}
	
	//obtiene el año a partir de un String de fecha
	public static int getAnio(String mes){
		int i = -1;
		try{
			// With no slash, indexOf gives -1, so the whole string is parsed as the year.
			String s = mes.substring(mes.indexOf('/')+1);
			i = Integer.valueOf(s);
		}catch(NumberFormatException e){
			
		}
		return i;
	}
}
