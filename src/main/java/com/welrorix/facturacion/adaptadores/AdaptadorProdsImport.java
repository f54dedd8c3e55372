/*
 * Shows the products proposed for import into an invoice, one row per ProductoPorFactura. Each row
 * can be matched to an existing Producto through a spinner or a search box, and can be deleted
 * after confirmation. Every row's spinner shares the one adapProds built over prods, and a choice
 * writes that product's id back into the row object. Rows are inflated anew on each redraw, so
 * posEdit carries which row had its search box open across redraws and is shifted when rows are
 * removed.
 */
package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.objetos.ProductoPorFactura;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Adaptador para albergar la lista de productos posibles a importar en una factura
 */
public class AdaptadorProdsImport extends ArrayAdapter<ProductoPorFactura>{

	private ArrayList<ProductoPorFactura> prodsImport;
	private Activity ctx;
	private ArrayAdapter<Producto> adapProds;
	private ArrayList<Producto> prods;
	/**
	 * Position of the row whose search box is open, or -1 for none. getView reopens it after a
	 * redraw, and dialogoEliminarItem keeps it on the same row.
	 */
	private int posEdit = -1;
	private DecimalFormat df;
	
	public AdaptadorProdsImport(Activity ctx, ArrayList<ProductoPorFactura> prodsImp, ArrayList<Producto> prods){
		super(ctx,android.R.layout.simple_list_item_1,prodsImp);
		this.prodsImport = prodsImp;
		this.ctx = ctx;
		// One spinner adapter over prods, shared by every row's spinner.
		this.adapProds = new ArrayAdapter<Producto>(ctx, android.R.layout.simple_spinner_item,prods);
		this.adapProds.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.prods = prods;
		this.df = ConfiguracionFactura.getDecimalFormatter(ctx);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view on every call, with convertView unused, so each row's listeners capture the
		// current position and prod.
		final View item = ctx.getLayoutInflater().inflate(R.layout.itemprodimportar, null);
		final ProductoPorFactura prod = prodsImport.get(position);
		((TextView) item.findViewById(R.id.txNombreArt)).setText((prod.getCodigoProd().length()>0?prod.getCodigoProd()+" : ":"")+prod.getNombre());
		((TextView) item.findViewById(R.id.txCateg)).setText("("+prod.getCategoria()+")");
		((TextView) item.findViewById(R.id.txCant)).setText("x "+ df.format(prod.getCantidad()));
		//el icono para eliminar el item está fijo... este elemento borra el item y redibuja la vista,
		// tendrá este siempre la misma acción
		item.findViewById(R.id.icEliminar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//dialogo para escoger si eliminar o no
				dialogoEliminarItem(position);
			}
		});
		final Spinner spinner = ((Spinner) item.findViewById(R.id.spinnerProducto));
		spinner.setAdapter(adapProds);
		// Only ids above 0 are looked up; otherwise the spinner keeps its default selection.
		if(prod.getIdProd()>0){
			spinner.setSelection(getPosicionProducto(prod.getIdProd()));
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Stores the chosen Producto's id in the row object, which is also held in the
				// list that getProdsImport returns.
				prod.setIdProd((adapProds.getItem(position)).getId());
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		//el icono para buscar se va alternando con el de cerrar
		item.findViewById(R.id.botonBuscarProducto).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				final AutoCompleteTextView edTx =  (AutoCompleteTextView)item.findViewById(R.id.editBusquedaPro);
				// Toggle: if the box is hidden, it replaces the spinner and posEdit marks this
				// row; otherwise the box closes and posEdit is cleared.
				if(edTx.getVisibility() == View.GONE){
					posEdit = position;
					edTx.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);
					// Suggestions come from a separate adapter over the same prods, so filtered
					// positions here differ from the spinner's positions.
					edTx.setAdapter(new ArrayAdapter<Producto>(ctx, android.R.layout.simple_dropdown_item_1line,prods));
					((ImageView)item.findViewById(R.id.botonBuscarProducto)).setImageResource(R.drawable.ic_menu_cerrar);
					edTx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
							Producto itemProd = (Producto) adapter.getItemAtPosition(pos);
							// Maps the picked product back to its index in the full spinner list;
							// if it is not found, the spinner keeps its selection and the box
							// still closes.
							int position = adapProds.getPosition(itemProd);
							if(position!=-1){
								spinner.setSelection(position);
							}
							spinner.setVisibility(View.VISIBLE);
							edTx.setVisibility(View.GONE);
							((ImageView)item.findViewById(R.id.botonBuscarProducto)).setImageResource(R.drawable.ic_busq);
							edTx.setText("");
							posEdit=-1;
						}
					});
				}else{
					edTx.setVisibility(View.GONE);
					edTx.setText("");
					spinner.setVisibility(View.VISIBLE);
					((ImageView)item.findViewById(R.id.botonBuscarProducto)).setImageResource(R.drawable.ic_busq);
					posEdit=-1;
				}
				
			}
		});
		
		// Restores search mode after a redraw: performClick runs the listener above, which opens
		// the box when it is hidden.
		if(posEdit == position){
			item.findViewById(R.id.botonBuscarProducto).performClick();
			item.findViewById(R.id.editBusquedaPro).requestFocus();
		}
		
		return item;
	}
	
	/**
	 * Método para proporcionar el dialog para eliminar el item
	 * @param pos
	 */
	private void dialogoEliminarItem(final int pos){
		AlertDialog.Builder dial = new AlertDialog.Builder(ctx);
		dial.setMessage(R.string.txmsg11);
		
		dial.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The base adapter was built on this same list, so the row also disappears from
				// it.
				prodsImport.remove(pos);
				// Keeps posEdit on the same row. Deleting that row clears it, and deleting an
				// earlier row shifts it down, e.g. posEdit 3 with pos 1 gives 2.
				if(posEdit == pos){
					posEdit = -1;
				}else if(pos < posEdit){
					posEdit--;
				}
				notifyDataSetChanged();
			}
		});
		
		dial.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = dial.create();
		ad.show();
	}
	
	/**
	 * Devuelve la posición del producto dentro del adaptador de productos
	 * @return la posición encontrada, o 0 si no está
	 */
	private int getPosicionProducto(int idProd){
		// Linear search by id. Setting i to the count ends the loop at the first match; with no
		// match 0 is returned, so the spinner shows the first product.
		int p = 0;
		for(int i=0;i<adapProds.getCount();i++){
			if(adapProds.getItem(i).getId()==idProd){
				p = i;
				i = adapProds.getCount();
			}
		}
		return p;
	}
	
	/**
	 * The live list, carrying ids set by spinner choices and without deleted rows.
	 */
	public ArrayList<ProductoPorFactura> getProdsImport() {
		return prodsImport;
	}

	@Override
	public int getCount() {
		return prodsImport.size();
	}

	@Override
	public ProductoPorFactura getItem(int position) {
		return prodsImport.get(position);
	}
}
