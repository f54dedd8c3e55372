/*
 * Binds Negocio entries to tiles that show a name, a slogan and a logo area in one of three
 * states. The logo area shows the loaded Bitmap, or a spinner over a white placeholder when
 * getsLogo() is non-empty but no Bitmap is set yet, or a default image. The list passed in is
 * shared with ArrayAdapter and kept here, so addItems appends to it and notifies observers, and
 * getItems returns it. Row views are recycled through a ViewHolder tag.
 */
package com.welrorix.facturacion.directorioempresas.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.objetos.Negocio;

import java.util.ArrayList;

public class AdaptadorNegocios extends ArrayAdapter<Negocio> {
    private final Activity ctx;
    private final ArrayList<Negocio> items ;

    public AdaptadorNegocios(Activity context, ArrayList<Negocio> items) {
        super(context, android.R.layout.simple_list_item_1, items);

        this.ctx = context;
        this.items = items;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = ctx.getLayoutInflater();
            rowView = inflater.inflate(R.layout.itemboxicon, null);

            holder = new ViewHolder();
            holder.nombre = (TextView)rowView.findViewById(R.id.txNombre);
            holder.slogan = (TextView)rowView.findViewById(R.id.txSlogan);
            holder.logo = (ImageView)rowView.findViewById(R.id.icLogo);
            holder.progressLogo = (ProgressBar)rowView.findViewById(R.id.progressLogo);

            rowView.setTag(holder);
        }else {
            holder = (ViewHolder)rowView.getTag();
        }
        final Negocio negocio = items.get(position);
        holder.nombre.setText(negocio.getNombre());
        holder.slogan.setText(negocio.getSlogan());
        // Every branch sets both the spinner visibility and the image, because a recycled tile may
        // still hold another business's logo state.
        if(negocio.getLogo()!=null){
            holder.progressLogo.setVisibility(View.GONE);
            holder.logo.setImageBitmap(negocio.getLogo());
        }else if(negocio.getsLogo().length()>0){
            holder.logo.setImageResource(R.color.white);
            holder.progressLogo.setVisibility(View.VISIBLE);
        }else {
            // An empty getsLogo() with no Bitmap means there is nothing to wait for, so the
            // default image is shown without a spinner.
            holder.progressLogo.setVisibility(View.GONE);
            holder.logo.setImageResource(R.drawable.ic_default_emp);
        }

        return  rowView;
    }

    @Override
    public int getCount() {
        return items==null ? 0 : items.size();
    }


    @Override
    public Negocio getItem(int position) {
        // An out-of-range position logs the stack trace and returns null instead of throwing.
        Negocio negocio = null;
        try {
            negocio = items.get(position);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return negocio ;
    }

    @Override
    public void clear() {
        super.clear();
        if(items!=null) items.clear();
    }

    /**
     * The parameter shadows the field, hence this.items for the target list.
     */
    public void addItems(ArrayList<Negocio> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView nombre, slogan ;
        ImageView logo;
        ProgressBar progressLogo;
    }

    public ArrayList<Negocio> getItems() {
        return items;
    }
}
