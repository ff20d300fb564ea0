package com.norlavio.mobisense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.log.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter showing the favorite pods
 */
public final class PodAdapter extends BaseAdapter {

 	/** private properties */
	private Context context;
    /**
     * Inflates the row layout for each fresh view; built once from the context given to the
     * constructor.
     */
    private LayoutInflater inflater;

    /**
     * Listeners are notified in reverse order, so the last one added is signaled first.
     */
    ArrayList <PodChoiceListener> listeners = new ArrayList <PodChoiceListener> ();
	/** 
	 * The list of pods
	 */
	List uids;

	/**
	 * Add PodChoiceListener to be signaled when a pod click choice occurs
	 * @param listener
	 */
	public final void addListener(PodChoiceListener listener) {
		// There is no duplicate check, so a listener added twice is signaled twice for each
		// choice.
		listeners.add(listener);
	}

	/**
	 * Signal a pod choice to the listeners, last added first
	 * @param uid
	 */
	void notifyPodChoice(IpodUID uid) {
		// Counting down from the end gives the last-added-first order promised above.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			listeners.get(i).onPodChosen(uid);
		}
	}

	/**
	 * Signal a pod removal to the listeners, last added first
	 * @param uid
	 */
	void notifyPodRemoval(IpodUID uid) {
		// Same reverse order as notifyPodChoice, so the last added listener hears of a removal
		// first.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			listeners.get(i).onRemoveRequested(uid);
		}
	}

	/**
	 * Static entry points used by the row click listeners, which hold only the adapter.
	 */
	static void requestRemoval(PodAdapter adapter, IpodUID uid) {
		adapter.notifyPodRemoval(uid);
	}

	static void choosePod(PodAdapter adapter, IpodUID uid) {
		adapter.notifyPodChoice(uid);
	}

    /**
     * 
     * @param context
     * @param uids
     */
	public PodAdapter(Context context, List uids) {
		this.context=context;
		// The list is kept by reference, not copied, so the caller's later changes show on the
		// next refresh. Every element must be an IpodUID, since getView casts it.
		this.uids = uids;
		// The inflater is built once here; getView reuses it for every fresh row.
		inflater = LayoutInflater.from(this.context);
	}

    private boolean removable;

    /**
     * Remove button appears or not in each item
     * @param removableIn
     */
    public final void setRemovable(boolean removableIn) {
        // Takes effect only when rows are next drawn; this method does not refresh the list
        // itself.
        removable = removableIn;
    }


    
    
	/**
	 * Calculate the size of list
	 */
    @Override
    public final int getCount() {
    	// Reads the shared list live, so the count follows the caller's changes at each refresh.
    	return uids.size();
    }
    
	/**
	 * Item
	 */
    @Override
    public final Object getItem(int position) {
      // Returns the element uncast; callers cast it to IpodUID as getView does.
      return uids.get(position);
    }
    
	/**
	 * Item id
	 */
    @Override
    public final long getItemId(int position) {
    	// The id is just the position, so ids are not stable when items are added or removed.
    	return position;
    }
    
    /**
     * get View
     */
    @Override
    public final synchronized View getView(int position, View convertView, ViewGroup parent) {
        //Create or reuse View
        LinearLayout layout;
        
        // Get our layout
        if (convertView == null) {
            // Passing the parent with attachToRoot false keeps its layout params while the list
            // view attaches the row itself.
            layout = (LinearLayout) inflater.inflate(R.layout.pod_favorite, parent, false);
        } else {
            // A recycled row is used as it was last drawn; every field below is set again for the
            // new position.
            layout = (LinearLayout) convertView;
        }

        // Get our data
    	IpodUID uid = (IpodUID) uids.get(position);

    	//show data
    	TextView tv_uid = (TextView) layout.findViewById(R.id.TV_UID);
    	TextView tv_name = (TextView) layout.findViewById(R.id.TV_name);
		// Logs once per row drawn, recycled rows included.
		MyLog.d("PodFavoAdapter","refresh "+uid.get_address_part());
    	tv_uid.setText(uid.get_address_part());
    	tv_name.setText(uid.get_name());

    	ImageView iv_pod = (ImageView) layout.findViewById(R.id.img_pod);
    	// The icon is always hidden in this list, for fresh and recycled rows alike.
    	iv_pod.setVisibility(View.GONE);
    	
        //address listener
    	tv_uid.setTag(Integer.valueOf(position));
    	// Click listeners go only on fresh rows; a recycled row keeps its listeners, which read
    	// the position from the tag set just above on every draw.
    	if(convertView == null) {
			tv_uid.setOnClickListener(new PodChoiceClickListener(this));
    	}
    	
    	//name listener
    	tv_name.setTag(Integer.valueOf(position));
    	if(convertView == null) {
			tv_name.setOnClickListener(new PodChoiceClickListener(this));
    	}
    	
    	//icon listener

    	iv_pod.setTag(Integer.valueOf(position));
    	if(convertView == null) {
			iv_pod.setOnClickListener(new PodChoiceClickListener(this));
    	}
    	
    	// remove button, shown only when removable
    	View pod_remove = layout.findViewById(R.id.img_remove);
        // Visibility is set in both branches because a recycled row keeps whatever state it was
        // last given.
        if (removable) {
            // The tag is refreshed on every draw, so a recycled row's click removes the pod now
            // shown, not the one drawn before.
            pod_remove.setTag(Integer.valueOf(position));
            pod_remove.setVisibility(View.VISIBLE);
            // remove button listener, also on a recycled row first drawn while not removable
            if (!pod_remove.hasOnClickListeners()) {
            	pod_remove.setOnClickListener(new PodRemoveRequestClickListener(this));    
            }
        } else {
            // A hidden button keeps its listener and old tag, but it cannot be clicked while GONE.
            pod_remove.setVisibility(View.GONE);
        }
    	

        return layout;
    }
}
