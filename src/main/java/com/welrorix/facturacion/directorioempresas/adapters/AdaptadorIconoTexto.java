/*
 * Shows ItemLista entries as rows with a title and an icon, using the item's Bitmap when it has
 * one and its drawable resource id otherwise. The items live only in this class's own list and are
 * never given to ArrayAdapter. The overridden getCount, getItem and getView therefore all read
 * that list, getItems exposes it, and clear empties it along with the superclass store.
 */
package com.welrorix.facturacion.directorioempresas.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.objetos.ItemLista;

import java.util.ArrayList;
import java.util.Arrays;

public class AdaptadorIconoTexto extends ArrayAdapter<ItemLista> {
    private Activity ctx;
    private ArrayList<ItemLista> items = null;

    public AdaptadorIconoTexto(Activity context, ArrayList<ItemLista> items) {
        // No list goes to the superclass, so its store stays empty and all data comes through the
        // overridden count and item methods.
        super(context, android.R.layout.simple_list_item_1);

        this.items = items;
        this.ctx = context;
    }

    public AdaptadorIconoTexto(Activity context, ItemLista[] items) {
        super(context, android.R.layout.simple_list_item_1);

        // Copies into a new ArrayList because the fixed-size list from Arrays.asList would throw
        // UnsupportedOperationException in clear().
        this.items = new ArrayList<ItemLista>(Arrays.asList(items));
        this.ctx = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = ctx.getLayoutInflater();
            rowView = inflater.inflate(R.layout.image_item, null);
            holder = new ViewHolder();
            holder.texto = (TextView)rowView.findViewById(R.id.textView);
            holder.icono = (ImageView)rowView.findViewById(R.id.icono);
            // Made visible once at inflation; unlike the category adapter, no row here ever hides
            // the icon.
            holder.icono.setVisibility(View.VISIBLE);
            rowView.setTag(holder);
        }else {
            holder = (ViewHolder)rowView.getTag();
        }
        ItemLista elem = items.get(position);
        holder.texto.setText(elem.getTitulo());
        // A set Bitmap wins over the resource id. An item built with icono R.drawable.x and later
        // given a Bitmap shows the Bitmap.
        if(elem.getIconoB()==null){
            holder.icono.setImageResource(elem.getIcono());
        }else {
            holder.icono.setImageBitmap(elem.getIconoB());
        }

        return  rowView;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public ItemLista getItem(int position) {
        // Unlike the other adapters, an out-of-range position throws here instead of returning
        // null.
        return items.get(position);
    }

    public ArrayList<ItemLista> getItems() {
        // Returns the list itself, so edits to it appear in the adapter once notifyDataSetChanged
        // is called.
        return items;
    }

    @Override
    public void clear() {
        super.clear();
        items.clear();
    }

    private static class ViewHolder {
        TextView texto ;
        ImageView icono;
    }
}
