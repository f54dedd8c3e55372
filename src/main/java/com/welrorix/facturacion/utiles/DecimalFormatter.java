/*
 * Formats and rounds amounts; the Context constructor takes the pattern from ConfiguracionFactura,
 * and the other constructor uses "#0.00".
 */
package com.welrorix.facturacion.utiles;

import android.content.Context;

import com.welrorix.facturacion.ConfiguracionFactura;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DecimalFormatter {

	private DecimalFormat myCustDecFormatter;
	
	public DecimalFormatter(Context ctx){
		myCustDecFormatter=ConfiguracionFactura.getDecimalFormatter(ctx);		
	}
	
	public DecimalFormatter(){
		myCustDecFormatter= new DecimalFormat("#0.00");
	}
	
	/**
	 * Zero returns "0" without going through the pattern, so with "#0.00" the value 0 gives "0"
	 * while 3.5 gives "3.50".
	 */
	public String formateaDecimal(double cifra){
		if(cifra==0){
			return "0";
		}
		return myCustDecFormatter.format(cifra);
	}
	
	public float redondeo(float cifra){
		BigDecimal bd;
		try {
			// Rounding the float's decimal text avoids binary error: 2.675f prints as "2.675" and
			// rounds half up to 2.68. NaN or infinity makes BigDecimal throw, and 0 is returned.
			bd = new BigDecimal(String.valueOf(cifra)).setScale(2,BigDecimal.ROUND_HALF_UP);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;			
		}
		return  bd.floatValue();
	}
	
	/**
	 * Float.parseFloat also accepts surrounding spaces, "NaN", "Infinity" and a trailing f or d. A
	 * null argument throws NullPointerException, which is not caught.
	 */
	public static boolean checkIfNumber(String in) {   
	    
	  boolean b = false;
	  try {
	    Float.parseFloat(in) ; 
	    b= true ;
	  }
	  catch(NumberFormatException ex) {
	    b = false ;
	  }
	  return b;
	}
	
}
