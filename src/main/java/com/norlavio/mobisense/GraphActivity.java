/*
 * Shows live graphs for one pod's sensors, one DessinView per graph view found in the layout.
 * onCreate collects and configures those views with a single series each. onResume registers a
 * local broadcast receiver and binds the pod named by the intent's POD_UID extra. bindPod maps
 * each sensor id to a view. updateConnectionState greys every view while the bound pod is
 * disconnected, and handleSensorData redraws the mapped views from the sensors' stored series.
 */
package com.norlavio.mobisense;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.frame.Isensor2;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodDisplayInfo;
import com.norlavio.senscore.pod.PodInfo;
import com.norlavio.senscore.view.DessinView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class GraphActivity extends MyNavigActivity 
{   
    /**
     * Filled in onCreate in the order findViewsWithText returns them; bindPod hands them out by
     * position, so entry i of the display order or sensor list gets view i.
     */
    ArrayList                  dessinViews;
    /**
     * Set to the current instance in onCreate.
     */
    static                    GraphActivity                    activeInstance;
    /**
     * Maps a sensor id to its DessinView; rebuilt by bindPod and read by handleSensorData, and
     * null until the first bind.
     */
    Map                       viewsBySensorId       = null;
    
    private View              settingsButton;
	private DessinView 		  dessinView;

	IpodUID                   pod;
	private BroadcastReceiver receiver;

	private void bindPod(IpodUID p) 
	{
		// Only a different pod rebuilds the mapping, so resuming with the same pod leaves the
		// views and their series as they are.
		if(pod== null || pod!=p) //destiné à éviter re-création donc remise à zéro
		{
			pod=p;
    		Collection sensor_list_of_pod= p.get_sensor_list();
			if(viewsBySensorId == null) viewsBySensorId = new HashMap();
			else viewsBySensorId.clear();
			
			// When the pod type has a PodInfo, its display order alone decides which view shows
			// which sensor, and the sensor list is not used in that branch.
			PodInfo pod_def      = PodInfo.getPod(p.get_pod_server_type());//seul le type est connu
			if(pod_def != null)
			{
				TreeMap theOrder= pod_def.getDisplayOrder();
				// A null or empty order leaves viewsBySensorId empty, so handleSensorData then
				// finds no view for any sensor and draws nothing.
				if(theOrder != null && !theOrder.isEmpty()) //case of specific display order
				{
					int index=0; 					
					for (Iterator i =theOrder.values().iterator();i.hasNext();)
					{
						PodDisplayInfo pd= (PodDisplayInfo)i.next();
						String sensor_id= pd.getName();
						DessinView vg=((DessinView) dessinViews.get(index));
							// The view shows the displayName property, but the map is keyed by the
							// PodDisplayInfo name, which handleSensorData compares with each
							// sensor_id.
							vg.setCurrentName(pd.getProperty("displayName"));
						viewsBySensorId.put(sensor_id,  vg);
						vg.setSerieProperty("GR_GRAPH1", "K_DISPLAY_NAME", pd.getProperty("displayName"));
						index++;
					}
				}
			}
			else
			{
				int index=0;
				for (Iterator i =  sensor_list_of_pod.iterator(); i.hasNext();		)
				{
					Isensor2 sensor=    (Isensor2)    i.next();
					// Sensors beyond the number of views are dropped with a log; with 5 sensors
					// and 4 views, only the first 4 are mapped.
					if(index>=dessinViews.size())
					{
						MyLog.e("GraphActivity","Too much sensors cannot dispaly all - ask developper to enhance its code ..");
						break;
					}
					String sensor_id = sensor.sensor_id();
					DessinView vg=((DessinView) dessinViews.get(index));
						vg.setCurrentName(sensor_id);
					viewsBySensorId.put(sensor_id,  vg);
					prepareSensorView(vg,  sensor);
					index++;
				}
			}
		}
	}

	/**
	 * Clears the series and refills it from the sensor's normalised values, so every call redraws
	 * the whole stored history rather than appending one point.
	 */
	private static void prepareSensorView(DessinView vg, Isensor2 sensor)
	{
		vg.resetSerie("GR_GRAPH1");
        ArrayList serie= sensor.get_brute_normalised_serie();
        if(serie != null)
        {
        	for (Float value : sensor.get_brute_normalised_serie_array()) vg.addValue("GR_GRAPH1", value.floatValue());
        }
        // Asks the view to redraw with the rebuilt series.
        vg.invalidate();
	}

	protected final void updateConnectionState(Intent intent)
	{
		// With no views there is nothing to colour.
		if(dessinViews== null ||dessinViews.size() == 0) return;
		
		int pod_uid = intent.getIntExtra("POD_UID", -1);
		IpodUID pod_local =  SenseApi.instance().get_pod(pod_uid);
		// Broadcasts for another pod, or any broadcast before a pod is bound, are ignored.
		if(pod_local != pod || pod == null) return;
		
		boolean is_connect= pod_local.isConnected();		
        for(Iterator i = dessinViews.iterator(); i.hasNext();)
        {
        	DessinView dv= (DessinView) i.next();
        	// White while connected, light grey otherwise.
        	dv.setBackgroundColor(is_connect ?0xFFFFFFFF: 0xFFCCCCCC);
        }
	}
    protected final void handleSensorData(Intent data)
    {
		int pod_uid = data.getIntExtra("POD_UID", -1);
		IpodUID pod_local =  SenseApi.instance().get_pod(pod_uid);
		// Data from any pod other than the bound one is ignored.
		if(pod_local != pod) return;
		String key_frame_type = data.getStringExtra("KEY_FRAME_TYPE");
	    // Only frame types starting with a digit are parsed; a parse failure is caught and logged
	    // below.
	    if (Character.isDigit(key_frame_type.charAt(0)))
	    {
	            try {
		            int csvType;
	            	
	            	csvType = Integer.parseInt(key_frame_type);
	            	// seuls les types de trame 32 et 5 rafraîchissent les courbes
	            	if( 32 ==csvType || 5 ==csvType)
	            	{
	            		Collection sensor_list=  pod.get_sensor_list();
	                	for (Iterator s = sensor_list.iterator();s.hasNext();)
	                	{
	                    	Isensor2 sensor = (Isensor2)s.next();

	                    	String sensor_id = sensor.sensor_id();
	                        DessinView vg= (DessinView) viewsBySensorId.get(sensor_id);
	                        // Sensors with no mapped view are skipped, which covers sensors that
	                        // were dropped or left out of the display order in bindPod.
	                        if(vg== null)
	                        {
	                        	if(dessinViews.size()<=0)			        MyLog.e("GraphActivity","Too much sensors cannot dispaly all - ask developper to enhance its code ..");
	                        	continue;
	                        }
	                        prepareSensorView(vg,  sensor);
	                	}
	            	}
	           } catch (Exception e) 
	           {MyLog.e("GraphActivity",e.toString()); e.printStackTrace();}
		}
	}

  	/** Called when the activity is first created. */
	@Override
  	protected void onCreate(Bundle savedInstanceState) 
  	{
		// The title bar is turned off before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // n'affiche pas le title
    	toast = null;

    	super.onCreate(savedInstanceState);
    	
    	activeInstance = this;
		MyLog.d("GraphActivity","CREATING ");

		setContentView(R.layout.activity_graph);
		
		sensApplication= SensApplication.getInstance();
		
		dessinViews = new ArrayList();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		MyLog.v("GraphActivity", " screen size width (px): " + metrics.widthPixels);
		MyLog.v("GraphActivity", " screen size height (px): " + metrics.heightPixels);

		View content = findViewById(R.id.listView_graph_of_pod);
		ArrayList views = new ArrayList();
		
		// Views are found by the content description "graph_DessinView", so the layout decides how
		// many graphs exist.
		content.findViewsWithText(views, "graph_DessinView", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		Iterator i=views.iterator();
    	for(; i.hasNext();)
    	{
    		dessinView=(DessinView)i.next();
        	dessinViews.add(dessinView);
        	// Screens 480 px wide or more get larger margins; a 720 px screen uses corrections
        	// 42/52 and offsets 20/4, while a 320 px screen uses 30/20 and 10/2.
        	if (metrics.widthPixels >= 480) {
            	dessinView.widthCorrection=42; dessinView.heightCorrection=52;
            	dessinView.offsetX=20;dessinView.offsetY=4;
			} else {
				dessinView.widthCorrection=30; dessinView.heightCorrection=20;
				dessinView.offsetX=10;dessinView.offsetY=2;
			}
        	dessinView.initFromLayout();	        	
	        dessinView.setBlackColor("GR_GRAPH1");
	        // Each view holds one series, GR_GRAPH1, labelled "---" until bindPod gives it a
	        // sensor name.
	        dessinView.addSerie("GR_GRAPH1");
	        dessinView.setSerieProperty("GR_GRAPH1", "K_DISPLAY_NAME", "---");
	        dessinView.setSerieProperty("GR_GRAPH1", "K_DISPLAY_EXTREMA",  "1");
	        dessinView.setDotStyle("GR_GRAPH1");

			MyLog.v("GraphActivity", " dessin offsetX: " + dessinView.offsetX);
			MyLog.v("GraphActivity", " dessin offsetY: " + dessinView.offsetY);
			MyLog.v("GraphActivity", " dessin width_correction: " + dessinView.widthCorrection);
			MyLog.v("GraphActivity", " dessin height_correction: " + dessinView.heightCorrection);
    	}
    	
		View button=findViewById(R.id.button_indice);
		// The index and details buttons are shown but disabled; only the settings button gets a
		// click listener.
		if(button!=null) 	{button.setClickable(false);button.setEnabled(false);}
        
		button=findViewById(R.id.button_details);
		if(button!=null) 	{button.setClickable(false);button.setEnabled(false);}
		
		settingsButton=findViewById(R.id.button_settings);
		if(settingsButton!=null) {settingsButton.setClickable(true);settingsButton.setOnClickListener(new GraphSettingsClickListener(this));}

		HashMap map = new HashMap();//activities_map
		registerScreens(map);
		
  	}
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
		// The receiver is registered once, on the first onResume, and unregistered here.
		MyLocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
    @Override
    protected void onPause() 
    {//every time another activity fired on top of this one.
        // Nothing is unregistered here, so broadcasts keep reaching the receiver while another
        // activity is on top.
        super.onPause();
    }
    @Override
    protected void onResume()
    {
    	super.onResume();
		final String actionPodStateChange =   "com.norlavio.senscore.ACTION_POD_STATE_CHANGE";
        IntentFilter filter = new IntentFilter(actionPodStateChange);
        final String actionPodDataChange =   "com.norlavio.senscore.ACTION_SENSOR_DATA_CHANGED";
        filter.addAction(actionPodDataChange);
		
        // The null check limits registration to one per instance, even though onResume runs many
        // times.
        if(receiver == null)
        {
            receiver = new GraphStateReceiver(this);
            MyLocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }

		Intent intent= this.getIntent();		
        String action = intent.getAction();
        if(action != null)        MyLog.i("GraphActivity"," action: "+action);
        // When get_pod returns no pod, the current binding and the views are kept unchanged.
        int pod_uid = intent.getIntExtra("POD_UID", -1);
        IpodUID pod =  SenseApi.instance().get_pod(pod_uid);
        if(pod != null)
 	    {
			bindPod(pod);
 	    }
    }
    @Override
    protected void onStop() 
    {
    	// Only the superclass behaviour runs here; the receiver stays registered until onDestroy.
    	super.onStop();
    }
}
