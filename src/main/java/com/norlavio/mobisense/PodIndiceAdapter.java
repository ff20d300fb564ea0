/*
 * Fills and refreshes pod rows. initPodView binds a pod's header views and nine detail rows, and
 * attaches click listeners that report to the listeners added through addListener.
 * refreshPodHeader and refreshPodValues both call updatePodDetails. For a selected pod, it builds
 * a list of display items once per holder from the pod type's display order; when there is no
 * display order, it shows the pod's own sensors directly. Each display item points at a
 * calibration whose formula computeDisplayValue applies to the latest values. Calibrations of one
 * display are linked in a container chain, which is closed back to its root when it is short
 * enough.
 */
package com.norlavio.mobisense;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.frame.Isensor2;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.DisplayItem;
import com.norlavio.senscore.pod.PodDisplayInfo;
import com.norlavio.senscore.pod.PodInfo;
import com.norlavio.senscore.util.FormulaInterpreter;
import com.norlavio.senscore.util.LocalMessage;
import com.norlavio.senscore.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

/**
 * 
 * customize the pod rows with all the informations we have
 * 
 */
public final class PodIndiceAdapter 
{
	private final static String TAG = "PodIndiceAdapter";
	/**
	 * Sensor ids that start with any of these prefixes are left out of the raw sensor listing.
	 * Matching uses startsWith and is case sensitive, so "battery" is skipped but "Batt_x" is not.
	 */
	private final static String[] ignoredSensorPrefixes = {
		"batt", "epoch", "GP", "unit", "gps", "point", "status", "SENSOR_GPS_", "note", "Comas"
	};
	/**
	 * Filled from the prefixes in the static block; every entry is tested in the listing loop, so
	 * the set's order does not matter.
	 */
	private final static Set ignoredSensorIds = new HashSet<String>();
	
	private Context context;
	private LayoutInflater inflater;
	Map podsById = new HashMap();
	/**
	 * Cache from sensor id to drawable resource id, filled by getIconResource, including ids that
	 * fell back to the unknown icon.
	 */
	Map iconIds = new HashMap();
	/**
	 * Registered PodIndiceListener objects; the click listeners read this list directly and call
	 * it from the last entry back to the first.
	 */
	ArrayList listeners = new ArrayList();
	/**
	 * Shared by every detail row; a row's lifeOn flag picks which of these two drawables it shows.
	 */
	public static Drawable lifeIconOn;
	public static Drawable lifeIconOff;
	
	/**
	 * Runs once at class load and requires the SensApplication instance to exist then, because
	 * both life drawables are fetched from its resources.
	 */
	static
	{
		for (String prefix: ignoredSensorPrefixes)
		{
			ignoredSensorIds.add(prefix);
		}
		
		lifeIconOn = SensApplication.getInstance().getResources().getDrawable(R.drawable.life_1);
		lifeIconOff = SensApplication.getInstance().getResources().getDrawable(R.drawable.life_2);
	}
	
	public PodIndiceAdapter(Context context) 
	{
		MyLog.d(TAG, "constructor");
		
		// The context supplies the resources for icon lookup and the text appearances applied to
		// rows.
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	/**
	 * Returns NaN when the sensor, the message or its extras is null, or when the raw value is
	 * missing or NaN. Otherwise it evaluates the parent calib's formula over the extras and rounds to
	 * nbDecimals. Caption and value are set on sensorCalib only when a message with extras is
	 * present.
	 */
	public static float computeDisplayValue(Isensor2 sensor, DisplayItem sensorCalib
			, LocalMessage msg)
	{
		float resultValue=Float.NaN;
		if (sensor!=null)
		{
			// The parent is the calibration currently chosen for this row; its formula, compiled
			// path and decimal count drive the computation.
			DisplayItem calib =	sensorCalib.getParent();
			if ((msg!=null)&&(msg.extras!=null))
			{
				// The raw value is looked up by sensor id. A missing key gives NaN.
				Float rawValue = (Float) msg.extras.get(sensor.sensor_id());
				resultValue = (rawValue == null) ? Float.NaN : rawValue;
				String formula = calib.getConvertFormula();
				int nbDecimals =calib.getIntAttribute("nbDecimals");
			
				if (SenseApi.debugMode)
				{
					MyLog.d(TAG,"sensor calib float value: "+sensor.sensor_id()+" "+resultValue);
				}
			
				if (!Float.isNaN(resultValue))
				{
					// With the flag set, the path compiled in updatePodDetails is run; if no path
					// was compiled, the raw value is kept unconverted.
					if (SenseApi.enabledFlag)
					{
						final Stack path = calib.getPath();
						if (path != null)
						{
							resultValue = FormulaInterpreter.executeCompiled(path, msg.extras);
						}
					}
					else
					{
						// Without the flag, the formula text is evaluated against the extras on
						// every call.
						resultValue = FormulaInterpreter.evaluateFormula(formula, msg.extras);						
					}
				}
				else
				{
					resultValue = Float.NaN;
				}
				
				// On NaN only the value is stored and the previous caption stays; updatePodDetails
				// shows "--" instead of the caption in that case.
				if (Float.isNaN(resultValue))
				{
					sensorCalib.setValue(resultValue);
				}
				else
				{
					String resultv = Utils.decimal_number(resultValue,nbDecimals);
					if (SenseApi.debugMode)
					{
						MyLog.d(TAG,"sensor to display value: "+sensor.sensor_id()+" "+resultv);
					}
					sensorCalib.setCaption(resultv);
					// The value is parsed back from the rounded caption so the stored number
					// matches the digits shown.
					sensorCalib.setValue(Float.parseFloat(resultv));
				}
			}
		}
		
		return resultValue;
	}
		
	/**
	 * draw the state and type images
	 */
	static void updatePodStateIcon(PodViewHolder vh, PodDisplay pod, IpodUID uid)
	{
	    ImageView iv=vh.stateIcon;
	    // The source part of the uid picks the icon family: void and local sources use pod icons,
	    // remote sources use server icons.
	    final int src_type = SenseApi.instance().src_type(uid.get_source_part());
	
		// Connected is tested before accessible. For example, an accessible but unconnected local
		// pod shows pod_is_on, while a connected one shows pod_is_connected. A source type outside
		// the three cases leaves the current image unchanged.
		if (pod.isConnected()) 
		{
			switch(src_type)
			{
			case Constant.SOURCE_TYPE_VOID   : iv.setImageResource(R.drawable.pod_is_on); break;
			case Constant.SOURCE_TYPE_LOCAL  : iv.setImageResource(R.drawable.pod_is_connected); break;
			case Constant.SOURCE_TYPE_REMOTE : iv.setImageResource(R.drawable.cnx_remote_server_on); break;
			}
		} 
		else if (pod.isAccessible()) 
		{
			switch(src_type)
			{
			case Constant.SOURCE_TYPE_VOID   : iv.setImageResource(R.drawable.pod_is_off); break;
			case Constant.SOURCE_TYPE_LOCAL  : iv.setImageResource(R.drawable.pod_is_on); break;
			case Constant.SOURCE_TYPE_REMOTE : iv.setImageResource(R.drawable.cnx_remote_server_off); break;
			}
		} 
		else 
		{
			switch(src_type)
			{
			case Constant.SOURCE_TYPE_VOID   : iv.setImageResource(R.drawable.pod_is_off); break;
			case Constant.SOURCE_TYPE_LOCAL  : iv.setImageResource(R.drawable.pod_is_off); break;
			case Constant.SOURCE_TYPE_REMOTE : iv.setImageResource(R.drawable.cnx_remote_server_off); break;
			}
		}
	}

	/**
	 * Depluce le pod detail item
	 */
	private void updatePodDetails(PodViewHolder holder, PodDisplay pod, IpodUID uid, boolean selected, boolean valuesOnly) 
	{
		// An unselected pod collapses every detail row and returns before any list is built or
		// value is read.
		if (!selected) 
		{
			for (int i = 0; i < holder.details.length; i++)
			{
				holder.details[i].rowView.setVisibility(View.GONE);
				holder.details[i].iconView.setVisibility(View.GONE);
				holder.details[i].lifeView.setVisibility(View.GONE);
				holder.details[i].valueView.setVisibility(View.GONE);				
				holder.details[i].unitView.setVisibility(View.GONE);
				holder.details[i].separatorView.setVisibility(View.GONE);								
			}
			return;
		}
		
		//lecture des informations del'ipod si ce n'a pas était préfait
		if (holder.detailList == null)
	    {
	    	//get pod type
	    	final PodInfo podInfo=PodInfo.getPod(uid.get_pod_server_type());
	    	// The list is built only on the first selected refresh of this holder. Without pod
	    	// type info or a non-empty display order it stays null, and the raw sensor listing
	    	// further down is used instead.
	    	if (podInfo!=null)
	    	{
	    		//get display order
	    		final TreeMap displayOrder=podInfo.getDisplayOrder();
	    		if ((displayOrder!=null)&&(!displayOrder.isEmpty()))
	    		{
	    			holder.detailList = new ArrayList();
	    			
	    			//trie de chaque affichage
	    			Iterator podInfoDisplayIterator=displayOrder.values().iterator();
	    			// Each display info, taken in display order, yields one detail row per root
	    			// calibration.
	    			while (podInfoDisplayIterator.hasNext()==true)
	    			{
	    				final PodDisplayInfo poddisplayInfo=(PodDisplayInfo)podInfoDisplayIterator.next();
	    				String podName=poddisplayInfo.getName();
	    				
	    				ArrayList podInfoRootCalibSave=new ArrayList();
	    				// calibSave tracks the last displayed calibration within this display info
	    				// only, so chaining never crosses display infos.
	    				DisplayItem calibSave=null;
	    				
	    				if ((SenseApi.debugMode)&&(podName.contains("pm_1_30s")))
	    				{
	    					MyLog.e(TAG,"");
	    				}
	    				
	    				//display les données liées au l'ipod "conversion,indice,nom"
	    				Iterator poddisplayInfoUnitIterator=poddisplayInfo.getDisplayUnits().values().iterator();
	    				while (poddisplayInfoUnitIterator.hasNext()==true)
	    				{
	    					DisplayItem calib=(DisplayItem)poddisplayInfoUnitIterator.next();
	    					// A display value of 0 hides the unit, 1 starts a new root row, and
	    					// any other value chains the unit after the previous displayed one.
	    					// For example, display values 1, 2, 2 give a root R linked to A, then
	    					// A linked to B.
	    					int display=calib.getIntAttribute("display");
							
							if (display==0)
							{
								//not displayed
							}
							else
							{
								// A chained unit with no earlier displayed unit to link to is
								// promoted to a root, so it still gets a row.
								if ((1!=display)&&(calibSave==null))
								{
									MyLog.e(TAG,"erreur have display !=1 : "
											+display+" and not seen yet display = 1 to link to !");
									//try to display
									display=1;
								}
								
								if (1==display)
								{
								    podInfoRootCalibSave.add(calib);

								}
								else //display != 1
								{
									calibSave.setContainer(calib); //link to previous calib
								}
								
								String cf = calib.getConvertFormula();
								if ((cf != null) && (cf.length() != 0))
								{
									// Compiling here lets computeDisplayValue run the stored path
									// instead of parsing the formula text on each refresh.
									calib.setPath(FormulaInterpreter.compile(cf));
								}
								
								calibSave=calib;
							}
						}//for (Iterator
						
	    				Iterator rollListIterator=podInfoRootCalibSave.iterator();
	    				while (rollListIterator.hasNext()==true)
	    				{
	    					calibSave = (DisplayItem) rollListIterator.next();

	    					//copy the sensor calibration log the sensor
		    				DisplayItem podSensor=new DisplayItem(); //create the pod sensor calib 
		    				// The row item keeps the root calibration as its parent;
		    				// DetailItemClickListener later replaces this parent with the next
		    				// calibration in the chain.
		    				podSensor.setParent(calibSave);
		    				podSensor.setName(podName);
		    				podSensor.setIpodUid(uid);
		    				holder.detailList.add(podSensor); //log the pod sensor
		    				//icone
		    				{
		    					// The icon comes from the display info name, so every root of the
		    					// same display info shows the same icon.
		    					podSensor.index=getIconResource(podName);
		    				}
		    				
		    				//append the calib at the end of its container chain and check limit
		    				{
		    					// The walk follows containers from the root and stops at the first
		    					// null or once the count reaches five; below five, the last
		    					// calibration reached is linked back to the root. For R→A→B it
		    					// stops at B with a count of 2, so B links to R and forms a ring.
		    					// A lone root links to itself. A chain that is already a ring
		    					// reaches the limit and is left unchanged.
		    					final int MAX_CONTAINER=5; //max container for a calib
		    					DisplayItem calibContainer=calibSave;
		    					int containerNb=0;
		    					//scan container to find last free
		    					do
		    					{
		    						DisplayItem calibNext=calibContainer.getContainer();
		    						if ((calibNext!=null)&&(++containerNb<MAX_CONTAINER))
		    						{
		    							calibContainer=calibNext;
		    						}
		    						else break;
		    					}while(true);
		    					
		    					if (containerNb<MAX_CONTAINER)
		    					{
		    						calibContainer.setContainer(calibSave);
		    					}
		    				}
	    				}//for displayitem
	    				
	    			}//for infodisplay
	    		}
	    	}//if
	    }
		
		//use the data infos of the ipod
		if (holder.detailList != null)
		{
			try
			{
				int itemIndex = 0; //parcour des detailitemholder
				
				// One clone of the latest values serves every row in this pass and is released
				// after the loop.
				LocalMessage localMsg=pod.get_clone_last_brute_float_values();
				
				//sans le filtrage des ignored sensor liste des sensor de l'ipod
				Iterator to_iterator = holder.detailList.iterator(); //holder.detailList=liste des sensorcalib
				while (to_iterator.hasNext()==true)
				{
					// The row index advances before the skip test. A skipped sensor's row
					// therefore keeps what it showed before rather than being hidden, and rows
					// stay aligned with detailList.
					DetailItemHolder detailItem = holder.details[itemIndex++];
					DisplayItem podSensor=(DisplayItem) to_iterator.next();//podSensor contient calib de base
					final DisplayItem podSensorInfo = podSensor.getParent(); //get info into the informations
					detailItem.podSensor=podSensor;
					String sensorId=podSensor.getName();
					
					if ((SenseApi.debugMode)&&(sensorId.contains("temp")))
					{
						MyLog.e(TAG,"");
					}
					
					Isensor2 sensor=pod.get_sensor(sensorId);
					// A row is skipped when the pod has no sensor of that name. On a header
					// refresh (valuesOnly false), it is also skipped when test_and_reset_value_set
					// returns false.
					if ((sensor==null)||((!valuesOnly)&&(!sensor.test_and_reset_value_set())))
					{
						continue;
					}

					detailItem.rowView.setVisibility(View.VISIBLE);
					//icone de la clef
					final int resId = podSensor.index;
					detailItem.iconView.setImageResource(resId);
					detailItem.iconView.setTag(detailItem);
					// The row is tagged with its holder, which DetailItemClickListener reads back
					// to reach the display item.
					detailItem.rowView.setTag(detailItem);
					detailItem.rowView.setOnClickListener(new DetailItemClickListener(this));
					detailItem.iconView.setVisibility(View.VISIBLE);								
								
					//compute pod_api => mobisense calculation
					//get last_brute_float normalisé,est un clone
					final float sensorValue=computeDisplayValue(sensor,podSensor,localMsg);
					
					detailItem.valueView.setVisibility(View.VISIBLE);								
					detailItem.lifeView.setVisibility(View.VISIBLE);
				
					// The unit comes from the calibration currently chosen, so it changes together
					// with the value when the row is clicked.
					detailItem.unitView.setText(podSensorInfo.getUnit());
					detailItem.unitView.setVisibility(View.VISIBLE);								
					detailItem.separatorView.setVisibility(View.VISIBLE);								
					
					if (Float.isNaN(sensorValue))
					{
						detailItem.valueView.setText("--");
						detailItem.iconView.setImageLevel(0);
					}
					else
					{
						detailItem.valueView.setText(podSensor.getCaption());
					}
									
					// The level is the factor times the value, truncated to int and clamped at 0;
					// a NaN value casts to 0. For example, factor 10 and value 2.57 give level 25.
					int iconLevel = (int) (sensor.get_factor()*sensorValue);
					detailItem.iconView.setImageLevel(iconLevel>0?iconLevel:0);						
				
					//gestion affichage de la life avec le flag
					detailItem.lifeOn = !detailItem.lifeOn;
					detailItem.lifeView.setImageDrawable((detailItem.lifeOn?lifeIconOn:lifeIconOff));
									
					//highlight the selected sensor
					{   
						// The sensor selected on the indice screen gets the highlighted value
						// style. Every other row is set back to the normal style, so a row that
						// loses the selection does not stay highlighted.
						final IndiceActivity ia=(IndiceActivity)IndiceActivity.getInstance();
						if (ia.isSensorSelected(pod, sensorId))
						{
							detailItem.valueView.setTextAppearance(this.context, R.style.style_detail_item_valueSelected);
						}
						else
						{
							detailItem.valueView.setTextAppearance(this.context, R.style.style_detail_item_value);
						}
					}
				}
				
				localMsg.release();
				
				//reset the new value flag of all the sensors of the ipod
				Iterator sensor_iterator=holder.detailList.iterator();
				while (sensor_iterator.hasNext()==true)
				{
					DisplayItem podSensor=(DisplayItem) sensor_iterator.next();
					String sensorId=podSensor.getName();
					if (sensorId != null)
					{
						Isensor2 sensor=pod.get_sensor(sensorId);
						if (sensor != null)
						{
							sensor.reset_value_set();
						}
						else
						{
							MyLog.i(TAG,"sensor2 null for: " + sensorId);
						}
					}
					else
					{
						MyLog.e(TAG,"sensorid null " );
					}
				}
				
				//clean other item (of previous sensor/mesure)
				for (int i = itemIndex; i < holder.details.length; i++)
				{
					holder.details[i].rowView.setVisibility(View.GONE);
					holder.details[i].iconView.setVisibility(View.GONE);
					holder.details[i].lifeView.setVisibility(View.GONE);
					holder.details[i].valueView.setVisibility(View.GONE);				
					holder.details[i].unitView.setVisibility(View.GONE);
					holder.details[i].separatorView.setVisibility(View.GONE);								
				}
			}
			catch(Exception e)
			{
				MyLog.e(TAG,e.toString());
				e.printStackTrace();
			}
		}
		else //cas ou pas de donnée sensor
		{
			//prepare the display list for selected items
			//store the sensor of interest according to pod type
			int item_nb = 0; //dynamic rangée number
			try
			{
				// This fallback lists the pod's own sensors when the pod type gives no display
				// order. Values are shown as the sensor formats them, without any calibration
				// formula.
				final Iterator sensor_iterator=pod.get_sensor_list().iterator();
				while (sensor_iterator.hasNext()==true)
				{
					boolean exceptional_sensor = false;
					final Isensor2 sensor = (Isensor2) sensor_iterator.next();
					final String sensorId = sensor.sensor_id();

					for (Iterator ignored_iterator = ignoredSensorIds
							.iterator(); ignored_iterator.hasNext();) 
					{
						final String ignored_sensor_id = (String) ignored_iterator.next();
						// Prefix test: for example, an id "gps_lat" starts with "gps" and is
						// skipped.
						if (sensorId.startsWith(ignored_sensor_id)) 
						{
							exceptional_sensor = true;
							break;
						}
					}

					if (exceptional_sensor) continue;

					// Sensors beyond the available rows are dropped; the loop keeps going, so each
					// extra sensor is logged.
					if (item_nb >= holder.details.length) 
					{
						MyLog.e(TAG, "too many sensors for display capacities");
						continue;
					}

					final DetailItemHolder detailItem = holder.details[item_nb++];
							
					detailItem.rowView.setVisibility(View.VISIBLE);

					//icone de la clef
					final int resId = getIconResource(sensorId);
					detailItem.iconView.setImageResource(resId);
					detailItem.iconView.setVisibility(View.VISIBLE);
					//float
					final String sensorValue = sensor.get_brute_normalised_string_value();
						
					if (SenseApi.debugMode)
					{
						MyLog.d(TAG,"sensor brute string value: "+sensor.sensor_id()+" "+sensorValue);
					}
					
					detailItem.valueView.setText(sensorValue);
					
					final float temp_float=sensor.get_brute_normalised_float_value();
					// Same level rule as the calibrated rows, applied to the raw normalised value.
					int iconLevel =(int) (temp_float*sensor.get_factor());
				
					detailItem.iconView.setImageLevel(iconLevel>0?
							iconLevel:0);
					
					detailItem.valueView.setVisibility(View.VISIBLE);
				
					if (SenseApi.debugMode)
					{
						MyLog.d(TAG,"sensor brute float-int/icone value: "+sensor.sensor_id()+" "+iconLevel);
					}
					
					//gestion affichage de la life avec le flag
					if (sensor.test_and_reset_value_set() == true) 
					{
						// Here the life icon flips only when the sensor reports a new value,
						// unlike calibrated rows, which flip on every redraw.
						detailItem.lifeOn = !detailItem.lifeOn;
						detailItem.lifeView.setImageDrawable((detailItem.lifeOn?
								lifeIconOn:lifeIconOff));
					}
					detailItem.lifeView.setVisibility(View.VISIBLE);
				
					detailItem.unitView.setText(sensor.get_unit());
					detailItem.unitView.setVisibility(View.VISIBLE);
							
					detailItem.separatorView.setVisibility(View.VISIBLE);
							
				}
			
				//clean other item (of previous sensor/mesure)
				for (int i = item_nb; i < holder.details.length; i++)
				{
					holder.details[i].rowView.setVisibility(View.GONE);
					holder.details[i].iconView.setVisibility(View.GONE);
					holder.details[i].lifeView.setVisibility(View.GONE);
					holder.details[i].valueView.setVisibility(View.GONE);				
					holder.details[i].unitView.setVisibility(View.GONE);
					holder.details[i].separatorView.setVisibility(View.GONE);								
				}
			} 
			catch(Exception e) 
			{
				MyLog.e(TAG, e.toString());
			}
		}
		
		// Requests a redraw of the whole pod row after either path.
		holder.root.invalidate();
	}
	
	/**
	 * initialisation d'un pod
	 * @param podHolder l'holder d'un pod
	 * @param podRootView la vue root (layout) voulu
	 * @param pod la pod a parmutter avec les layouts
	 */
	public final void initPodView(PodViewHolder podHolder, ViewGroup podRootView, PodDisplay pod) 
	{
		MyLog.i(TAG, "init pod " + pod.get_device_address());
		
		// The pod is stored on the holder and set as the tag of each clickable view, so every
		// click listener recovers it with getTag.
		podHolder.pod = pod;
		podHolder.root = podRootView;
		
		podHolder.stateIcon = (ImageView) podRootView.findViewById(R.id.ImageView_pod_state);
		podHolder.stateIcon.setTag(pod);
		podHolder.stateIcon.setOnClickListener(new PodStateClickListener(this));
		
		podHolder.nameView = (TextView) podRootView.findViewById(R.id.TextView_pod_name);
		podHolder.nameView.setTag(pod);
		podHolder.nameView.setOnClickListener(new PodNameClickListener(this));
		podHolder.numberView = (TextView) podRootView.findViewById(R.id.textView_indice_number);
		podHolder.numberView.setTag(pod);
		podHolder.graphicalView = podRootView.findViewById(R.id.textView_icon_graphical);
		// The graphic view may be absent from the layout, so it gets a tag and a listener only
		// when found.
		if (null != podHolder.graphicalView) {
			podHolder.graphicalView.setTag(pod);
			podHolder.graphicalView.setOnClickListener(new PodGraphicClickListener(this));
		}
		podHolder.root.setTag(pod);
		podHolder.root.setOnClickListener(new PodRowClickListener(this));
		podHolder.removeIcon = (ImageView) podRootView.findViewById(R.id.ImageView_pod_list_remove);
		podHolder.removeIcon.setTag(pod);
		podHolder.removeIcon.setOnClickListener(new PodRemoveClickListener(this));
				
		// Exactly nine detail rows exist, which bounds how many sensors one pod row can show;
		// detailList is not touched here.
		podHolder.details = new DetailItemHolder[9];
		podHolder.details[0] = new DetailItemHolder();
        podHolder.details[0].rowView = podRootView.findViewById(R.id.pod_detail_item_0);
        bindDetailItemViews(podHolder.details[0]);
		podHolder.details[1] = new DetailItemHolder();
        podHolder.details[1].rowView = podRootView.findViewById(R.id.pod_detail_item_1);
        bindDetailItemViews(podHolder.details[1]);
		podHolder.details[2] = new DetailItemHolder();
        podHolder.details[2].rowView = podRootView.findViewById(R.id.pod_detail_item_2);
        bindDetailItemViews(podHolder.details[2]);
		podHolder.details[3] = new DetailItemHolder();
        podHolder.details[3].rowView = podRootView.findViewById(R.id.pod_detail_item_3);
        bindDetailItemViews(podHolder.details[3]);
		podHolder.details[4] = new DetailItemHolder();
        podHolder.details[4].rowView = podRootView.findViewById(R.id.pod_detail_item_4);
        bindDetailItemViews(podHolder.details[4]);		
		podHolder.details[5] = new DetailItemHolder();
        podHolder.details[5].rowView = podRootView.findViewById(R.id.pod_detail_item_5);
        bindDetailItemViews(podHolder.details[5]);
		podHolder.details[6] = new DetailItemHolder();
        podHolder.details[6].rowView = podRootView.findViewById(R.id.pod_detail_item_6);
        bindDetailItemViews(podHolder.details[6]);
		podHolder.details[7] = new DetailItemHolder();
        podHolder.details[7].rowView = podRootView.findViewById(R.id.pod_detail_item_7);
        bindDetailItemViews(podHolder.details[7]);
		podHolder.details[8] = new DetailItemHolder();
        podHolder.details[8].rowView = podRootView.findViewById(R.id.pod_detail_item_8);
        bindDetailItemViews(podHolder.details[8]);
	} 
	
	private static void bindDetailItemViews(DetailItemHolder detailItem) 
	{
		// Looks up the row's child views and resets each to a hidden placeholder: the unknown icon
		// and "--" texts. rowView must be set before this call.
		detailItem.rowView.setVisibility(View.GONE);
		
		detailItem.iconView = (ImageView) detailItem.rowView.findViewById(R.id.imageButton_icon);
		detailItem.iconView.setImageResource(R.drawable.s_ukn_00);
		detailItem.iconView.setVisibility(View.GONE);

		detailItem.valueView = (TextView) detailItem.rowView.findViewById(R.id.textView_value);
		detailItem.valueView.setText("--");
		detailItem.valueView.setVisibility(View.GONE);
		
		detailItem.lifeView = (ImageView) detailItem.rowView.findViewById(R.id.img_life);
		detailItem.lifeView.setVisibility(View.GONE);
		
		detailItem.unitView = (TextView) detailItem.rowView.findViewById(R.id.textView_unit);
		detailItem.unitView.setText("--");
		detailItem.unitView.setVisibility(View.GONE);		

		detailItem.separatorView = (ImageView) detailItem.rowView.findViewById(R.id.sensor_sep_line);
		detailItem.separatorView.setVisibility(View.GONE);
	}
	
	/**
	 * 
	 * @param sensorId  sensor id
	 * @return icons resource identifier
	 */
	public final int getIconResource(String sensorId) {

		// Cached ids, including fallbacks, are returned without touching resources.
		Integer id = (Integer) iconIds.get(sensorId);

		if (id != null) {
			return id.intValue();
		}

		String d = "com.norlavio.mobisense";
		Resources r = context.getResources();
		// The drawable is looked up by the name "s_" plus the sensor id, so "temp" becomes
		// "s_temp"; getIdentifier returns 0 when no such drawable exists.
		int i = r.getIdentifier("s_" + sensorId, "drawable", d);

		if (i == 0) {
			MyLog.w(TAG, "cant find icone for " + sensorId);
			i = R.drawable.s_ukn;
		}

		// The fallback id is cached as well, so the missing-icon warning is logged once per sensor
		// id.
		iconIds.put(sensorId, Integer.valueOf(i));

		return i;
	}
	
	public final void addListener(PodIndiceListener listener) {
		// Duplicates are not filtered, so a listener added twice is called twice per click.
		listeners.add(listener);
	}

	/**
	 * refresh the pod name style and the details changed since the last refresh
	 */
	final void refreshPodHeader(PodViewHolder podHolder) 
	{
	    //pod info en gras
	    PodDisplay pod = podHolder.pod;
	    IpodUID uid = pod.getUid();
	    // Highlighted pods get the bold name style. The normal style is set back explicitly, so a
	    // pod that stops being highlighted loses the bold.
	    if (pod.isHighlighted()) 
	    {
			podHolder.nameView.setTextAppearance(context,R.style.mobiPodNameBold);
	    } 
	    else 
	    {
			podHolder.nameView.setTextAppearance(context,R.style.mobiPodName);
	    }
	
		podHolder.nameView.setText(uid.get_name());
		podHolder.numberView.setText("--");
		boolean selected = pod.isSelected();
		// With valuesOnly false, only sensors that received a fresh value are redrawn.
		updatePodDetails(podHolder, pod, uid, selected, false);
	}
	
	/**
	 * refresh the pod name and all the detail values
	 */
	final void refreshPodValues(PodViewHolder podHolder)
	{
	    PodDisplay pod = podHolder.pod;
	    IpodUID uid = pod.getUid();
		podHolder.nameView.setText(uid.get_name());
		podHolder.numberView.setText("--");
		final boolean selected = pod.isSelected();
		// With valuesOnly true, every row with a matching sensor is redrawn whatever its value
		// flag.
		updatePodDetails(podHolder, pod, uid, selected, true);
	}	
}
