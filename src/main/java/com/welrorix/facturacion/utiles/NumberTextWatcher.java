/*
 * Reformats the number typed into an EditText with the DecimalFormat from ConfiguracionFactura,
 * keeping the decimal separator that format expects. After each change it drops a repeated decimal
 * separator, turns a typed '.' or ',' into that separator, or else strips grouping separators,
 * parses and reformats the value. It then puts the cursor back.
 */
package com.welrorix.facturacion.utiles;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.welrorix.facturacion.ConfiguracionFactura;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * watcher para el control de edit text y edita los números
 *
 */
public class NumberTextWatcher implements TextWatcher {

	private DecimalFormat df;

	private EditText et;
	private static final String TAG = "NumberTextWatcher";
	/**
	 * Read once from the format's symbols; typed characters are compared against these two.
	 */
	private final char sepDf ;
	private final char sepMiles ;
	
	/**
	 * watcher para el control de edit text y edita los números
	 */
	public NumberTextWatcher(EditText et,Context ctx) {
		df = ConfiguracionFactura.getDecimalFormatEditText(ctx);
		this.et = et;
		
		
		
		
		sepDf = df.getDecimalFormatSymbols().getDecimalSeparator();
		sepMiles = df.getDecimalFormatSymbols().getGroupingSeparator();
		
	}

	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// Detached while it edits because each setText fires the watchers again; it is reattached
		// at the end on every path.
		et.removeTextChangedListener(this);

		int oldSel = et.getSelectionEnd();
		String sNum = s.toString();
		
		// Empty text and text that starts with the decimal separator are left as typed.
		if(sNum.length()>0){//Si es diferente de cadena vacia
			if( sNum.charAt(0)!=sepDf){

				int origLength = sNum.length();
				try {





					// -1 marks a cursor that was at the end, which is then restored to the end of
					// the new text.
					if (oldSel == origLength)
						oldSel = -1;
					
					final char sepEd = sNum.charAt(sNum.length() -1);
					int index = sNum.lastIndexOf(sepDf);
					
					// Two occurrences mean a second separator was typed; the last one is removed,
					// so "1,2,3" with ',' becomes "1,23".
					if(sNum.indexOf(sepDf)!=index && index!=-1){
						try{
							StringBuilder sb = new StringBuilder(sNum);
							sb.setCharAt(index, ' ');
							sNum = sb.toString().replace(" ", "");
							et.setText(sNum);
						}catch(IndexOutOfBoundsException e){
							e.printStackTrace();
						}
					}
					
					
					// A separator typed at the end that differs from the format's: "12." becomes
					// "12," when ',' is the decimal separator, and it is dropped if a decimal
					// separator is already present.
					if(String.valueOf(sepEd).equals(".") || String.valueOf(sepEd).equals(",")){
						
						if(sepEd!=sepDf){
							
							StringBuilder sb = new StringBuilder(sNum);
							
							if(!sNum.contains(sepDf+"")){
								sb.setCharAt(sNum.length()-1, sepDf);
							}else{
								sb.setCharAt(sNum.length()-1,' ');
							}

							et.setText(sb.toString().replace(" ", ""));
						}
						
					}else{

							try{
								sNum = sNum.replace(sepMiles, ' ').replaceAll(" ","");

									Number num = df.parse(sNum);
									String newNum = df.format(num);
									
									if(sNum.contains(sepDf+"")){
										
										
										
										// Re-appends trailing zeros that the reformat can drop, so
										// "3,0" or "1,50" stay as typed while more digits may
										// follow.
										if(sNum.endsWith(sepDf+"0")){
											newNum = newNum + sepDf + "0";
										}else if(sNum.endsWith(sepDf+"00")){
											newNum = newNum +sepDf+"00";
										}else if(sNum.endsWith("0") && newNum.contains(sepDf+"")){
											newNum = newNum + "0";
										}
									}
									
									et.setText(newNum);
								

								}catch(NumberFormatException e){
									e.printStackTrace();
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
					
					
					if (oldSel == -1) {
						et.setSelection(et.getText().length());
					} else {
						// Shifts the cursor by the change in length, so grouping separators added
						// by the format move it right by that many.
						int dif = et.length() - origLength;
						et.setSelection(oldSel + dif);
					}

				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}

	    et.addTextChangedListener(this);
	}

	

}
