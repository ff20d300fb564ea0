package com.norlavio.mobisense;

import android.view.View;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.Isensor2;
import com.norlavio.senscore.util.LocalMessage;

import java.util.Collection;

/**
 * Extends the pod identity interface with display state for a list row: the bound view, a tag, and
 * selected and highlighted flags. It also adds battery-level conversion, an unregister hook and
 * access to the underlying uid. A few IpodUID methods are redeclared here so that callers holding
 * a PodDisplay see them directly.
 */
public interface PodDisplay extends IpodUID {

    public abstract int batteryLevel(float level);

    public abstract void unregister();

    public abstract void setView(View view);

    public abstract void setTag(Object object);

    public abstract void setSelected(boolean pSelected);

    public abstract void setHighlighted(boolean pHighlighted);

    public abstract boolean isSelected();

    public abstract boolean isHighlighted();

    public abstract Object getTag();

    public abstract IpodUID getUid();

    @Override
    public abstract void disconnect();

    @Override
    public abstract LocalMessage get_clone_last_brute_float_values();

    @Override
    public abstract Isensor2 get_sensor(String string);

    @Override
    public abstract Collection get_sensor_list();

    @Override
    public abstract boolean isConnectedOrConnecting();
}
