/*
 * Wraps one IpodUID with row display state and forwards nearly every IpodUID call to the wrapped
 * uid. Instances live in a static registry keyed by uid: getOrCreate returns the registered
 * wrapper or builds and registers a new one. unregister drops the entry, so a later getOrCreate
 * builds a fresh wrapper. The pod type and server type getters and setters and set_connector are
 * not forwarded; they return null or false, or do nothing.
 */
package com.norlavio.mobisense;

import android.view.View;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.frame.Isensor2;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.util.LocalMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class PodDisplayImpl implements PodDisplay {

    /**
     * Maps each IpodUID to its single wrapper, so lookups depend on the equals and hashCode of the
     * uid type.
     */
    static Map registry = new HashMap();

    protected Object tag;

    private IpodUID uid;

    private boolean selected;

    private boolean highlighted;

    /**
     * True on creation and after a setSelected call that flips the selection; false after one that
     * keeps it.
     */
    private boolean changed = true;

    View view = null;

    /**
     * Registration happens in the constructor, so a second wrapper for a uid already in the
     * registry is refused with an exception instead of replacing the first.
     */
    private PodDisplayImpl(IpodUID pUid) throws Exception {
        this.uid = pUid;
        this.selected = false;
        if (registry.containsKey(pUid)) {
            throw new Exception("PodDisplayTry to create existing UID " + pUid.get_address_part());
        }
        registry.put(pUid, this);
    }

    public static PodDisplay find(IpodUID pUid) {
        return (PodDisplay) registry.get(pUid);
    }

    /**
     * Synchronized so that the find-then-construct pair cannot interleave with another getOrCreate
     * call. A construction failure is logged and yields null, so callers must handle a null
     * result.
     */
    public static synchronized PodDisplay getOrCreate(IpodUID pUid) {
        PodDisplay retour = null;
        retour = find(pUid);
        if (retour == null) {
            try {
                retour = new PodDisplayImpl(pUid);
            } catch (Exception e) {
                MyLog.d("PodDisplay", e.toString());
                e.printStackTrace();
                retour = null;
            }
        }
        return retour;
    }

    @Override
    public final int batteryLevel(float level) {
        return SenseApi.instance().battery_level(level);
    }

    @Override
    public final void unregister() {
        PodDisplayImpl.registry.remove(this.uid);
    }

    @Override
    public final void setView(View v) {
        this.view = v;
    }

    @Override
    public final void setTag(Object pTag) {
        this.tag = pTag;
    }

    @Override
    public final void setSelected(boolean pSelected) {
        // XOR marks a change only when the flag flips: with selected false, setSelected(true)
        // gives changed true, and a second setSelected(true) gives false.
        this.changed = this.selected ^ pSelected;
        this.selected = pSelected;
    }

    @Override
    public final void setHighlighted(boolean pHighlighted) {
        this.highlighted = pHighlighted;
    }

    @Override
    public final boolean isSelected() {
        return this.selected;
    }

    @Override
    public final boolean isHighlighted() {
        return this.highlighted;
    }

    /**
     * Every wrapper compares equal to every other object, so a stable sort leaves a list of them
     * in its existing order.
     */
    @Override
    public final int compareTo(Object another) {
        return 0;
    }

    @Override
    public final boolean connect() {
        return this.uid.connect();
    }

    @Override
    public final Object getTag() {
        return this.tag;
    }

    @Override
    public final void disconnect() {
        this.uid.disconnect();
    }

    @Override
    public final IpodUID getUid() {
        return this.uid;
    }

    @Override
    public final byte[] get_MAC8_byte_array_hexa() {
        return this.uid.get_MAC8_byte_array_hexa();
    }

    @Override
    public final String get_address_part() {
        return this.uid.get_address_part();
    }

    @Override
    public final byte[] get_byte_array_MAC8() {
        return this.uid.get_byte_array_MAC8();
    }

    @Override
    public final LocalMessage get_clone_last_brute_float_values() {
        return this.uid.get_clone_last_brute_float_values();
    }

    @Override
    public final PodConnector get_connector() {
        return this.uid.get_connector();
    }

    @Override
    public final String get_device_address() {
        return this.uid.get_device_address();
    }

    @Override
    public final String get_dotted_MAC8() {
        return this.uid.get_dotted_MAC8();
    }

    @Override
    public final Map get_last_brute_float_values() {
        return this.uid.get_last_brute_float_values();
    }

    @Override
    public final Map get_map_sensor() {
        return this.uid.get_map_sensor();
    }

    @Override
    public final String get_name() {
        return this.uid.get_name();
    }

    @Override
    public final String get_pod_server_type() {
        return null;
    }

    @Override
    public final String get_pod_type() {
        return null;
    }

    @Override
    public final Isensor2 get_sensor(String paramString) {
        return this.uid.get_sensor(paramString);
    }

    @Override
    public final Collection get_sensor_list() {
        return this.uid.get_sensor_list();
    }

    @Override
    public final String get_source_part() {
        return this.uid.get_source_part();
    }

    @Override
    public final boolean isAccessible() {
        return this.uid.isAccessible();
    }

    @Override
    public final boolean isConnected() {
        return this.uid.isConnected();
    }

    @Override
    public final boolean isConnectedOrConnecting() {
        return this.uid.isConnectedOrConnecting();
    }

    @Override
    public final boolean is_local() {
        return this.uid.is_local();
    }

    /**
     * Ignores the connector; get_connector still reads from the wrapped uid.
     */
    @Override
    public final void set_connector(PodConnector connector) {
    }

    @Override
    public final void set_name(String paramString) {
        this.uid.set_name(paramString);
    }

    /**
     * Ignores the value; get_pod_server_type always returns null.
     */
    @Override
    public final void set_pod_server_type(String paramString) {
    }

    @Override
    public final boolean set_pod_type(String paramString) {
        return false;
    }

    @Override
    public final int toInt() {
        return this.uid.toInt();
    }

}
