/*
 * Builds a title-less dialog from layoutdialogoverresultado that shows a result text and offers
 * close, rate, manual, recommend and question actions. The constructor inflates the layout, looks
 * up the views and attaches all click listeners, so the dialog works as soon as it is built. Each
 * listener starts its activity from the context captured here. Callers fill the text afterwards
 * through mostrarResultado or mostrarResultadoconhtml, which return the dialog itself so the call
 * can be chained with show().
 */
package com.welrorix.facturacion.utiles;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.R;

public class DialogoResultado extends Dialog{

	private TextView mdTextViewResultado;
	private ImageView mdImageViewCerrar;
	private TextView mdTextViewDatosResultadocerrar;
	private ImageButton btn_damecinco;
	private Button btn_recomendar;
	private Button btn_manual;
	private Button btn_pregunta;
	
	Context actividad;
	
	public DialogoResultado(final Context context){
		super(context);
		// The title feature has to be requested before setContentView, which is why it comes
		// first; the transparent background lets the layout's own shape show instead of the
		// default dialog frame.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.layoutdialogoverresultado);
		mdTextViewResultado = (TextView) this.findViewById(R.id.TextViewResultado);
		mdImageViewCerrar = (ImageView) this.findViewById(R.id.ImageViewCerrar);
		setMdTextViewDatosResultadocerrar((TextView) this.findViewById(R.id.TextViewResultado));		
		btn_damecinco = (ImageButton) this.findViewById(R.id.damecinco);
		btn_recomendar = (Button) this.findViewById(R.id.btn_recomendar);
		btn_manual = (Button) this.findViewById(R.id.btn_manual);
		btn_pregunta = (Button) this.findViewById(R.id.btn_pregunta);
		mdImageViewCerrar.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        dismiss();    
		    }
        });
		
		// Opens the store link from marketfacturacion; if starting it throws, for example because
		// no app handles that URI, the same click retries with the web link from
		// marketwebfacturacion.
		btn_damecinco.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent;
				
				try{
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(context.getString(R.string.marketfacturacion)));
					context.startActivity(intent);
				}catch(Exception e){
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(context.getString(R.string.marketwebfacturacion)));
					context.startActivity(intent);
				}
				
			}});
		
		btn_manual.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Uri uri = Uri.parse(context.getString(R.string.manuallink));; 
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri); 
				context.startActivity(sendIntent);
			}});
		
		// Prepares a share message with blank recipient, CC and BCC lists, a subject from
		// txsubject2 and a body that joins txbody2, the web store link and txbody3, parsed as
		// HTML; the user picks the sending app in a chooser with an empty title.
		btn_recomendar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
				String aEmailList[] = new String[1];
				aEmailList[0]="";
				String[] aEmailCCList = { "" };  
				String[] aEmailBCCList = {""};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);                    
				emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);  
				emailIntent.putExtra(android.content.Intent.EXTRA_BCC, aEmailBCCList);                 
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.txsubject2));  
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(context.getString(R.string.txbody2) +
						context.getString(R.string.marketwebfacturacion) +"\n"+context.getString(R.string.txbody3)));  
				emailIntent.setType("text/html");  
				context.startActivity(Intent.createChooser(emailIntent, ""));  
				
			}});
		
		// Prepares a message to the fixed support recipient with subject txsubject3 and no body,
		// again through a chooser.
		btn_pregunta.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
				String aEmailList[] = new String[1];
				aEmailList[0]="soporte@facturacion.example";
				String[] aEmailCCList = { "" };  
				String[] aEmailBCCList = {""};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);                    
				emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);  
				emailIntent.putExtra(android.content.Intent.EXTRA_BCC, aEmailBCCList);                 
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.txsubject3));  
				emailIntent.setType("plain/text");  
				context.startActivity(Intent.createChooser(emailIntent, ""));  
			}});
	}
	
	/**
	 * Parses the string as HTML, so tags such as bold or line breaks are shown as styling in the
	 * result view; returns this for chaining.
	 */
	public DialogoResultado mostrarResultadoconhtml(String cadenaPintar) {
		
		String text = cadenaPintar;
		mdTextViewResultado.setText( Html.fromHtml( text ));
		return this;
	}
	
	
	/**
	 * Shows the string as plain text, with any markup left visible.
	 */
	public DialogoResultado mostrarResultado(String cadenaPintar) {
		mdTextViewResultado.setText(cadenaPintar);
		return this;
	}

	public void setMdTextViewDatosResultadocerrar(
			TextView mdTextViewDatosResultadocerrar) {
		this.mdTextViewDatosResultadocerrar = mdTextViewDatosResultadocerrar;
	}

	public TextView getMdTextViewDatosResultadocerrar() {
		return mdTextViewDatosResultadocerrar;
	}
	
}
