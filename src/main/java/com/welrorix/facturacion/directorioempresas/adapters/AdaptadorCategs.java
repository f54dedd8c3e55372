/*
 * Binds a list of Categoria objects to rows of an AdapterView in one of two looks fixed at
 * construction: a LIST_VIEW row with the name and an optional bitmap icon, or a BOX_ITEMS tile of
 * fixed height whose text size and background depend on each category. The list given to the
 * constructor is both held here and handed to ArrayAdapter, so rows are read from it, addItems
 * appends to it and notifies observers, and clear empties it. getView recycles row views by
 * storing a ViewHolder as each view's tag.
 */
package com.welrorix.facturacion.directorioempresas.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.objetos.Categoria;

import java.util.ArrayList;

public class AdaptadorCategs extends ArrayAdapter<Categoria> {
    private Activity ctx;
    private ArrayList<Categoria> categs;
    private int layout;
    private final int tipo;
    /**
     * Values for tipo: any value other than LIST_VIEW gets the itembox layout and the box styling
     * in getView, but only BOX_ITEMS also gets the fixed tile height.
     */
    public static int LIST_VIEW = 1, BOX_ITEMS=2;

    private AbsListView.LayoutParams layoutParams = null;
    /**
     * Tile height in pixels. It is read only in the constructor, so changing it afterwards does
     * not alter layoutParams.
     */
    private int minHeight = 150;

    public AdaptadorCategs(Activity context, ArrayList<Categoria> categs, int tipo) {
        super(context, android.R.layout.simple_list_item_1, categs);

        this.ctx = context;
        this.tipo = tipo;
        layout = (tipo== LIST_VIEW ? R.layout.image_item : R.layout.itembox);
        this.categs = categs;

        if(tipo==BOX_ITEMS){
            // One LayoutParams object is shared by every tile this adapter inflates.
            layoutParams  = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, minHeight);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        if (convertView == null) {
            LayoutInflater inflater = ctx.getLayoutInflater();
            // Inflating with a null parent drops the root's layout attributes, which is why box
            // tiles get explicit params on the next line.
            rowView = inflater.inflate(layout, null);
            if(tipo==BOX_ITEMS) rowView.setLayoutParams(layoutParams);

            holder = new ViewHolder();
            holder.texto = (TextView)rowView.findViewById(R.id.textView);
            // Saves the inflated background so a recycled tile can be restored after a type-2
            // category swapped it.
            holder.fondo = rowView.getBackground();
            // icono is looked up only for LIST_VIEW. It stays null in box mode, where it is never
            // touched.
            if(tipo==LIST_VIEW) holder.icono = (ImageView)rowView.findViewById(R.id.icono);

            rowView.setTag(holder);
        }else {
            holder = (ViewHolder)rowView.getTag();
        }
        final Categoria categ = categs.get(position);
        holder.texto.setText(categ.getNombre());
        if(tipo==LIST_VIEW){
            // Visibility is set in both branches because a recycled row may still show an earlier
            // category's icon.
            if(categ.getIcono()==null){
                holder.icono.setVisibility(View.GONE);
            }else {
                holder.icono.setVisibility(View.VISIBLE);
                holder.icono.setImageBitmap(categ.getIcono());
            }
        }else {
            // Names longer than 38 characters drop to 11sp: a 40-character name gets 11sp, a
            // 38-character one 13sp.
            if(categ.getNombre().length()>38){
                holder.texto.setTextSize(11f);
            }else {
                holder.texto.setTextSize(13f);
            }
            // Type 2, the value of Categoria.SUBCATEGORIA, gets boxitem1b. Others get the saved
            // background back, since the recycled view may carry boxitem1b from another row.
            if(categ.getTipo()==2) rowView.setBackgroundResource(R.drawable.boxitem1b);
            else rowView.setBackgroundDrawable(holder.fondo);
        }


        return  rowView;
    }

    @Override
    public int getCount() {
        return categs==null ? 0 : categs.size();
    }


    @Override
    public Categoria getItem(int position) {
        // An out-of-range position logs the stack trace and returns null instead of throwing, so
        // callers must expect null.
        Categoria categoria = null;
        try {
            categoria = categs.get(position);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return categoria ;
    }

    @Override
    public void clear() {
        super.clear();
        if(categs!=null) categs.clear();
    }

    /**
     * Requires the list passed to the constructor to be non-null. New items show after the notify
     * call.
     */
    public void addItems(ArrayList<Categoria> items) {
        categs.addAll(items);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView texto ;
        ImageView icono;
        Drawable fondo;
    }
}
