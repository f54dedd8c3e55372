/*
 * Adapts a list of ItemLista to rows whose layout, colours and extra widgets depend on the list
 * type and on the chosen layout. The adapter keeps its own itemsList and overrides getCount,
 * getItem and clear, so the ArrayAdapter's internal list is not the data source. With the
 * itemlista2 layout, each row asks DbAdapter for the sent and received state of its invoice
 * number. Otherwise, once multi-selection is enabled, a checkbox per row writes into checkeds,
 * which getCheckedItems reads back.
 */
package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.utiles.Utiles;

import java.util.ArrayList;
import java.util.Arrays;

public class AdaptadorLista extends ArrayAdapter {

	public static final int PRODUCTOS = 1;
	public static final int FACTURAS = 2;
	public static final int GASTOS = 3;
	public static final int PERSONA = 4;
	
	/**
	 * Selects per-type styling in getView; the DbAdapter constructor leaves it at 0, which matches
	 * none of the constants.
	 */
	private int tipoLista=0; // personalizar tipo de rellenado

	private Activity contexto;
	private ArrayList<ItemLista> itemsList;
	private int layoutSeleccionado;
	private boolean multiSelect = false;
	/**
	 * Checked flags by position, allocated only by setAdapterMultiSelect(true) and sized to the
	 * list at that moment.
	 */
	private boolean[] checkeds;
	private DbAdapter mdbHelper;

	/**
	 * Keeps the caller's list itself, so later changes to it reach the adapter; the array
	 * constructors copy into a new list instead.
	 */
	public AdaptadorLista(Activity context, ArrayList<ItemLista> items) {
		super(context, R.layout.itemlista3);
		contexto = context;
		itemsList = items;
		layoutSeleccionado = R.layout.itemlista3;
		tipoLista = PRODUCTOS;
	}

	public AdaptadorLista(Activity context, ItemLista[] items, int tipoLista) {
		super(context, R.layout.itemlista1);
		contexto = context;
		itemsList = new ArrayList<ItemLista>();
		itemsList.addAll(Arrays.asList(items));
		layoutSeleccionado = R.layout.itemlista1;
		this.tipoLista = tipoLista;
	}

	/**
	 * Only constructor that sets mdbHelper, which getView needs when layoutLista is itemlista2.
	 */
	public AdaptadorLista(Activity context, ItemLista[] items, int layoutLista, DbAdapter helper) {
		super(context, layoutLista);

		contexto = context;
		itemsList = new ArrayList<ItemLista>();
		itemsList.addAll(Arrays.asList(items));
		layoutSeleccionado = layoutLista;
		mdbHelper = helper;

	}

	@Override
	public int getCount() {
		return itemsList.size();
	}

	/**
	 * Enabling resets every flag to false and sizes the array to the current items; items added
	 * later have no slot, which isChecked and the checkbox listener guard against. Disabling keeps
	 * the old array.
	 */
	public void setAdapterMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;

		if (multiSelect) {
			checkeds = new boolean[itemsList.size()];
			for (int i = 0; i < checkeds.length; i++)
				checkeds[i] = false;

		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = contexto.getLayoutInflater();
		View item = inflater.inflate(layoutSeleccionado, null);
		ItemLista itemLista = itemsList.get(position);

		TextView lblTitulo = (TextView) item.findViewById(R.id.textTitulo);
		String titulo = itemLista.getTitulo();
		lblTitulo.setText(titulo);

		TextView lblIzq = (TextView) item.findViewById(R.id.textIzq);
		TextView lblDer = (TextView) item.findViewById(R.id.textDer);

		String izq = itemLista.getIzquierda();

		// Empty left text becomes a single space; for item types 1 and 3 the right label is then
		// tinted green, while a non-empty left text is shown in red.
		if (izq == null || izq.length() == 0) {
			izq = " ";
			lblIzq.setText(izq);

			if (((itemLista.getTipo() == 1) || (itemLista.getTipo() == 3)) ) {

				lblDer.setTextColor(Color.rgb(0, 128, 0));

			}

		} else {
			lblIzq.setText(izq);
			lblIzq.setTextColor(Color.rgb(188, 4, 4));
		}

		if (tipoLista==FACTURAS)
			lblIzq.setTextSize(13);

		String der = itemLista.getDerecha();
		if (der == null || der.length() == 0)
			lblDer.setVisibility(View.GONE);

		else {

			lblDer.setText(der);
		}

		if (itemLista.getIcono() != -1)
			((ImageView) item.findViewById(R.id.imagen)).setImageResource(itemLista.getIcono());

		// Product styling runs after the generic colours and overrides them: left green and right
		// navy, or right red when isColorcaducado is set.
		if (tipoLista==PRODUCTOS) {
			lblIzq.setTextColor(Color.rgb(0, 128, 0));
			lblDer.setTextColor(Color.rgb(0, 0, 128));

			if (itemLista.isColorcaducado())
				lblDer.setTextColor(Color.rgb(188, 4, 4));

			if (itemLista.getImagen() != null)
				Utiles.fileToImageView(contexto, itemLista.getImagen(), (ImageView) item.findViewById(R.id.imagen), false);

		}

		if ((tipoLista==PRODUCTOS || tipoLista==PERSONA) && itemLista.isOculto()) {

			item.findViewById(R.id.imOculto).setVisibility(View.VISIBLE);

		}

		if (layoutSeleccionado == R.layout.itemlista2) {

			// Reads the Enviado field for this invoice number and the stored user id, which
			// defaults to 1; Integer.parseInt throws if the value is not numeric.
			int enviada = Integer.parseInt(mdbHelper.ejecutaQueryRecuperaCampo(mdbHelper.dameSqlEnviadaFactura("" + itemLista.getNumero(), "" + contexto.getSharedPreferences("PreferenciasUsuarios", contexto.MODE_PRIVATE).getInt("idUsuario", 1)), "Enviado"));

			ImageView icEnviada = (ImageView) item.findViewById(R.id.enviada);

			if (1 == enviada)
				icEnviada.setVisibility(View.VISIBLE);

			// A received order replaces the sent image; if the sent icon was hidden, its
			// background is cleared to transparent before the icon is shown.
			boolean recibido= mdbHelper.isOrdenRecibida(itemLista.getNumero());
			if (recibido)
			{
				if (icEnviada.getVisibility()==View.GONE)
					icEnviada.setBackgroundDrawable(new ColorDrawable(0x00000000));

				icEnviada.setImageResource(R.drawable.ic_received);
				icEnviada.setVisibility(View.VISIBLE);

			}



		} else if (multiSelect) {

			// Checkboxes appear only when multi-select is on and the layout is not itemlista2.
			CheckBox cb = ((CheckBox) item.findViewById(R.id.checkBox));
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(isChecked(position));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Positions past the array belong to items added after setAdapterMultiSelect
					// and are not recorded.
					if (position < checkeds.length)
						checkeds[position] = isChecked;
				}
			});

		}

		if (itemLista.getSubtituloChico() != null && itemLista.getSubtituloChico().length() > 0) {
			TextView txSub = (TextView) item.findViewById(R.id.textSubtit2);
			txSub.setText(itemLista.getSubtituloChico());
			txSub.setVisibility(View.VISIBLE);

		}

		if (tipoLista==PRODUCTOS) {

			if (itemLista.getSubtitulo() != null && itemLista.getSubtitulo().length() > 0) {
				TextView txSub = (TextView) item.findViewById(R.id.subtituloprod);
				txSub.setText(itemLista.getSubtitulo());
				txSub.setVisibility(View.VISIBLE);

			}
			if (itemLista.getSubtitulobatch() != null && itemLista.getSubtitulobatch().length() > 0) {
				TextView txSub = (TextView) item.findViewById(R.id.Subtitulobatch);
				txSub.setText(itemLista.getSubtitulobatch());
				txSub.setVisibility(View.VISIBLE);

			}

		} else if (itemLista.getSubtitulo() != null) {
			TextView txtSub = (TextView) item.findViewById(R.id.textSubtit);
			txtSub.setVisibility(View.VISIBLE);
			txtSub.setText(itemLista.getSubtitulo());

		}

		TextView lblCntr = (TextView) item.findViewById(R.id.textCntr);

		if (itemLista.getCentro() != null) {
			lblCntr.setVisibility(View.VISIBLE);

			lblCntr.setText(itemLista.getCentro());

			if (tipoLista==PRODUCTOS) {
				lblCntr.setTextColor(Color.rgb(0, 0, 128));

			}

		}

		return (item);
	}

	@Override
	public Object getItem(int position) {
		return itemsList.get(position);
	}

	/**
	 * An out-of-range position reads as unchecked instead of throwing.
	 */
	private boolean isChecked(int position) {
		boolean marcado = false;

		try {
			marcado = checkeds[position];
		} catch (IndexOutOfBoundsException e) {

		}

		return marcado;
	}

	/**
	 * Toggles one flag and redraws the list; an out-of-range position is ignored.
	 */
	public void checkItem(int pos) {
		try {
			checkeds[pos] = !checkeds[pos];
			notifyDataSetChanged();

		} catch (IndexOutOfBoundsException e) {
		}

	}

	/**
	 * Needs checkeds to have been allocated by setAdapterMultiSelect(true); returns the checked
	 * items in list order.
	 */
	public ArrayList<ItemLista> getCheckedItems() {
		ArrayList<ItemLista> items = new ArrayList<ItemLista>();

		for (int i = 0; i < checkeds.length; i++)

			if (checkeds[i])
				items.add(itemsList.get(i));

		return items;

	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must refresh the view.
	 */
	public void setItemsList(ArrayList<ItemLista> items) {

		itemsList = items;

	}

	public void addItems(ArrayList<ItemLista> items) {

		itemsList.addAll(items);
		notifyDataSetChanged();

	}

	@Override
	public void clear() {
		// Both lists are cleared because getCount reads itemsList, while super.clear empties the
		// ArrayAdapter's own list and by default notifies the change.
		itemsList.clear();
		super.clear();
	}

	public ItemLista[] getItemsList() {

		return itemsList.toArray(new ItemLista[0]);
	}

	/**
	 * Sets the flag only; unlike setAdapterMultiSelect, it neither allocates nor resets checkeds.
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

}
