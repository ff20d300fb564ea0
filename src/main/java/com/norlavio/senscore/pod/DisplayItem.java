/*
 * Holds one node of a display tree: a string attribute map copied from a JSON object, links to a
 * parent and a container, and plain fields such as caption, name, path and value. Attribute
 * getters return null or -1 when the map is absent or the key is missing, and some of them read
 * the parent's attributes instead of this node's. colorFor picks a color for a value from the
 * parent's thresholds attribute, parsing it on first use and caching the outcome in
 * thresholdState, thresholds and colors.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.log.MyLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DisplayItem{ 
	
    float thresholds[];
    int colors[];
    int palette[];
    /**
     * -1 means the parent's thresholds have not been read yet, 0 means none are usable, and 1
     * means thresholds and colors hold one entry per threshold.
     */
    int thresholdState;

	
	public void setCaption(String caption) {
		this.caption = caption;
	}


	public DisplayItem getContainer() {
		return container;
	}


	private IpodUID ipodUid;
	Stack path;
	public int index;
	private String name;
	private String caption;
    public void setValue(float value) {
		this.value = value;
	}


	private float value;


	public Stack getPath() {
		return path;
	}

	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

    public void setContainer(DisplayItem container) {
		this.container = container;
	}


	private DisplayItem parent;// parent node
	private DisplayItem container;
    /**
     * Returns -1 when there is no attribute map, no such key or a value that is not an integer, so
     * a stored "-1" cannot be told apart from these cases.
     */
    public int getIntAttribute(String s)
    {
        if(attributes == null)
            return -1;
        String s1 = (String)attributes.get(s);
        if(s1 == null)
            return -1;
        try
        {
            return Integer.parseInt(s1);
        }
        catch(Exception exception)
        {
            return -1;
        }
    }


	public String getUnit()
    {
        return getAttribute("unit");
    }

    /**
     * Leaves attributes null, so for a node built this way getAttribute returns null and
     * getIntAttribute returns -1.
     */
    public DisplayItem()
    {
        thresholds = null;
        colors = null;
        // The palette has 13 entries, and colorFor spreads its thresholds across it from the first
        // entry toward the last.
        palette = (new int[] {
            -16711936, -13893888, -11141376, -8323328, -5570816, -2752768, -256, -11008, -22016, -32768, 
            -43776, -54528, -65536
        });
        thresholdState = -1;
        container = null;
    }

    public void setParent(DisplayItem displayitem)
    {
        parent = displayitem;
    }

	public DisplayItem getParent()
    {
        return parent;
    }

    public DisplayItem(com.norlavio.senscore.pod.PodDisplayInfo displayInfo, JSONObject jsonobject)
    {
        thresholds = null;
        colors = null;
        palette = (new int[] {
            -16711936, -13893888, -11141376, -8323328, -5570816, -2752768, -256, -11008, -22016, -32768, 
            -43776, -54528, -65536
        });
        thresholdState = -1;
        container = null;
        attributes = new HashMap();
        this.displayInfo = displayInfo;
        // Each key's value is stored as a string; a key whose value getString rejects is logged
        // and left out, and the remaining keys are still copied.
        Iterator iterator = jsonobject.keys();
        while(iterator.hasNext())
        {
            String s = (String)iterator.next();
            try
            {
                attributes.put(s, jsonobject.getString(s));
            }
            catch(JSONException jsonexception)
            {
                MyLog.e("SensorDisplay", jsonexception.toString());
            }
        }

    }

    /**
     * Thresholds are parsed only on the first call, so later changes to the parent's attribute are
     * not seen, and a parent must be set by then. The first threshold the value is below picks its
     * color, and a value at or above every threshold gets the last color. The thresholds need not
     * be sorted, and defCol comes back only when no thresholds are usable.
     */
    public int colorFor(float f, int defCol)
    {
        int i;
        if(thresholdState < 0)
        {
            String s = getParent().getAttribute("thresholds");
            if(s == null)
            {
                thresholdState = 0;
            }
            else
            {
                try
                {
                    JSONArray jsonarray = new JSONArray(s);
                    int k = jsonarray.length();
                    if(k > 0)
                    {
                        int l;
                        // Allocates both arrays with one slot per threshold and starts the index
                        // at 0; the for body runs once.
                        for(thresholds = new float[k]; true;)
                        {
                            colors = new int[k];
                            l = 0;
                            break;
                        }
                        do
                        {
                            if(l >= k)
                                break;
                            thresholds[l] = (float)jsonarray.getDouble(l);
                            // Maps threshold l to palette slot l*13/k, clamped to the last slot.
                            // With thresholds [10,20,30], k=3 gives slots 0, 4 and 8, so 5 gets
                            // palette[0], 15 gets palette[4] and 35 gets palette[8].
                            int k1 = Math.min(l * palette.length / k, palette.length - 1);
                            colors[l] = palette[k1];
                            l++;
                        } while(true);
                        thresholdState = 1;
                    } else
                    {
                        thresholdState = 0;
                    }
                }
                catch(JSONException jsonexception)
                {
                    // A malformed array or a non-numeric entry leaves the state at 0, so parsing
                    // is not tried again and defCol is always returned.
                    thresholdState = 0;
                }
            }
        }
        if(thresholdState > 0)
        {
            i = 0;
            while(i < thresholds.length) 
            {
                if(f < thresholds[i])
                {
                    defCol = colors[i];
                    break;
                }
                i++;
            }
            if(i == thresholds.length)
                defCol = colors[i - 1];
        }
        return defCol;
    }

    public final String getAttribute(String s)
    {
        if(attributes == null)
            return null;
        else
            return (String)attributes.get(s);
    }

    private com.norlavio.senscore.pod.PodDisplayInfo displayInfo;
    Map attributes;

    /**
     * The parent's display info is copied once and kept; only the direct parent is consulted.
     */
    public PodDisplayInfo getDisplayInfo()
    {
        if(displayInfo != null)
            return displayInfo;
        // If neither this node nor its parent has display info, null is returned and the lookup is
        // tried again on the next call.
        if(parent != null && parent.displayInfo != null)
            displayInfo = parent.displayInfo;
        return displayInfo;
    }



    public String getConvertFormula()
    {
        return getAttribute("convertFormula");
    }

    /**
     * The parent is dereferenced directly, so one must have been set.
     */
    public int getParentIntAttribute(String s)
    {
        return getParent().getIntAttribute(s);
    }

    public String getParentUnit()
    {
        return getParent().getAttribute("unit");
    }

	public IpodUID getIpodUid() {
		return this.ipodUid;
	}

	public String getCaption() {
		return caption;
	}

	public void setIpodUid(IpodUID ipodUid) {
		this.ipodUid = ipodUid;
	}


	public void setPath(Stack path) {
		this.path = path;
	}
}
