/*
 * Runs a callback when an AbsListView is scrolled to its last item, as long as the checker allows
 * it. The caller sets bottomReached(true) to stop repeat calls while more data loads, and false to
 * allow the next one.
 */
package com.welrorix.facturacion.utiles;

import android.widget.AbsListView;

public class OnBottomScrollListener implements AbsListView.OnScrollListener {

	private final InformScrollChecker inform;
    private final Runnable listener;
    public interface InformScrollChecker {
        public boolean informScroll();
    }
    private boolean reachedBottom = false;

    public OnBottomScrollListener (Runnable listener, InformScrollChecker inform) {
        this.listener = listener;
        this.inform = inform;
    }

    public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	// With first 10, 5 visible and 15 items, 10 + 5 >= 15 counts as the bottom; an empty list
    	// never does.
    	boolean atBottom = inform.informScroll() && totalItemCount > 0 &&
    							(firstVisibleItem + visibleItemCount >= totalItemCount);
    	
    	if(atBottom && !reachedBottom){listener.run();}
    }

    public void onScrollStateChanged (AbsListView view, int scrollState) {
        //do nothing
    }
    
    public void bottomReached(boolean reached){
    	reachedBottom = reached;
    }

}
