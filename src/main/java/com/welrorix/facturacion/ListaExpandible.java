package com.welrorix.facturacion;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that sets its own height to the sum of its rows' heights, so every row is laid out at
 * once.
 */
public class ListaExpandible extends ListView{

    private int old_count = 0;
    private int old_size = 160;
	public ListaExpandible(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private ViewGroup.LayoutParams params;
    /***
     * Called when the view should render its content.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Resizes only when the item count changes. setLayoutParams triggers a new layout, so
        // resizing on every draw would loop.
        if (old_count != getCount())
            updateSize();
        super.onDraw(canvas);
    }

    private int getTotalHeightofListView() {
        ListAdapter mAdapter = this.getAdapter();

        int totalHeight = 0;

        if (mAdapter != null && mAdapter.getCount() > 0) {
            int count = mAdapter.getCount();
            for (int size = 0; size < count; size++) {
                try{
                    // A null convertView builds a new row for each position. Rows are measured
                    // unconstrained, and a row that throws adds 0.
                    View mView = mAdapter.getView(size, null, this);
                    mView.measure(
                            MeasureSpec.makeMeasureSpec(0,
                                    MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0,
                                    MeasureSpec.UNSPECIFIED));
                    totalHeight += mView.getMeasuredHeight();
                }catch(NullPointerException e){
                    e.printStackTrace();
                }
            }
        }
        return totalHeight;
    }

    /***
     * Adjusts the height of the list to the total height of its items.
     * <p/>
     * Called from onDraw only when the number of items differs from
     * the last time the size was adjusted.
     */
    public void updateSize() {
        old_count = getCount();
        params = getLayoutParams();
        // The list gets 15 px beyond the summed row heights.
        params.height = getTotalHeightofListView()+15;
        setLayoutParams(params);
    }

    /**
     * Averages the heights of the attached children and needs at least one item. When a child is
     * missing, the previous height is counted again.
     */
    private int getTotalHeight() {
    	int total = 0;
    	int cant = getCount();
    	int actual = 0;
    	
    	for (int i=0; i<cant;i++)
    	{
	    	try{
	    		actual = getChildAt(i).getHeight();
	    	}catch(NullPointerException e){
	                	e.printStackTrace();
	                }
	    	total = total + actual;
    	}
    
    	//Devolvemos la altura media de una celda en la lista
    	return total/cant;
    }

    /**
     * Any value different from getCount() forces a resize on the next draw.
     */
    public void setOldCount(int old) {
        old_count = old;
    }

}
