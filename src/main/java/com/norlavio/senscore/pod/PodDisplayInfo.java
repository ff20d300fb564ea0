package com.norlavio.senscore.pod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Group of display unit
 * 
 *
 */
public final class PodDisplayInfo
{
    ///////////////////////////////////////////////////////////////////////
    // Pod group naming, features and display unit
    ///////////////////////////////////////////////////////////////////////
    /**
     * Pod group label
     */
    protected String    label     = null;
    /**
     * Pod group name
     */
    protected String    name;
    
    /**
     * Pod group name (used in persistance)
     */
    protected String    key;

    /**
     * This group display choice order
     */
    protected int       displayPosition;
    
    /**
     * Pod group feature list
     */
    private ArrayList  features;
    
    /**
     * Display units
     */
    protected TreeMap   displayUnits;

    protected Map       properties ;
    
    /////////////////////////////////////////////////////////////////////
    // Pod advice and processing status
    /////////////////////////////////////////////////////////////////////
    /**
     * The default unit to display
     */
    protected String defaultUnit ;
    /**
     * just to know if it has been enabled or not
     */
    protected boolean enabled ;
    /**
     * just to count message annoucing it
     */
    protected int count ;

    /**
     * PodDisplayInfo
     * 
     * @param groupName Pod group name
     */
    public PodDisplayInfo(final String groupName)
    {
        // The constructor sets only key; name stays null until loadDisplay assigns it.
        key = groupName;

        defaultUnit = null;
        enabled = false;
        count = 0 ;
        //corresponding series
        features = new ArrayList();
        //corresponding series
        displayUnits = new TreeMap() ;
        //store customized property
        properties = new HashMap() ;
    }
    
    /**
     * Access property of this group
     * 
     * @return property
     */
    public final String getProperty(final String key)
    {
        return (String) properties.get(key);
    }


    /**
     * Access all data from group feature whatever the serie
     * 
     * @return array of features
     */
    public final ArrayList getFeatures(){
        return features ;
    }

    public final void setDisplayPosition(final int displayPosition)
    {
        this.displayPosition = displayPosition;
    }

    /**
     * Add a display unit declared as displayed
     * 
     * @param pos unit position
     * @param du the display unit
     */
    public final void putDisplayUnit(final int pos,final DisplayItem du)
    {
        // Units are keyed by position, so a repeated position replaces the earlier unit, and the
        // TreeMap keeps them in ascending order.
        displayUnits.put(pos, du) ;
    }


    /**
     * Link a feature to this group
     * 
     * @param feature to add
     */
    public final void addFeature(final PodCalibration f)
    {
        features.add(f);
    }


    public final String getName()
    {
        return name;
    }

    /**
     * Get all displayable and display unique unit
     * 
     * @return units
     */
    public final TreeMap getDisplayUnits()
    {
        return displayUnits ;
    }

}
