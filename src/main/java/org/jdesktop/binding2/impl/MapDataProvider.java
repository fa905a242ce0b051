/*
 * Exposes the entries of a Map as provider values, with one data key for each map key. The data
 * keys are rebuilt from the map's current key set on every getDataKeys or getDataKey call, so keys
 * put into the map directly still appear. Reads and writes go straight to the map, and setValue
 * fires a value change that carries the previous value.
 */
package org.jdesktop.binding2.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdesktop.binding2.DataKey;

public class MapDataProvider extends AbstractDataProvider implements Serializable {
    public class MapDataKey extends DataKey {
        protected Object mapKey;

        public MapDataKey(Object mapKey) {
            // The id is the key's string form, so a null map key gets the id "null".
            super(String.valueOf(mapKey));
            this.mapKey = mapKey;
        }


        public Object getMapKey() {
            return mapKey;
        }


        /**
         * Two MapDataKeys match when their map keys are identical or equal, whatever their ids;
         * any other object is compared as a plain DataKey.
         */
        public boolean equals(Object o) {
            if (o instanceof MapDataKey) {
                MapDataKey mdk = (MapDataKey)o;
                return mapKey == mdk.mapKey || (mapKey != null && mapKey.equals(mdk.mapKey));
            } else {
                return super.equals(o);
            }
        }
    }


    protected Map map;

    public MapDataProvider() {
        map = new HashMap();
    }


    public MapDataProvider(Map map) {
        // No listener is registered yet, and data keys are rebuilt lazily on the next getDataKeys
        // or getDataKey call.
        setMap(map);
    }


    public Map getMap() {
        return map;
    }


    public void setMap(Map map) {
        this.map = map;
        fireProviderChanged();
    }

    /**
     * Reloads the data keys for the instance
     */
    protected void refreshDataKeys() {
        super.clearDataKeys();
        ArrayList keys = new ArrayList();
        Iterator kit = map.keySet().iterator();
        while (kit.hasNext()) {
            Object o = kit.next();
            // A key that is already a DataKey is used as it is; any other key is wrapped so it can
            // still be used as a data key.
            if (o instanceof DataKey) {
                keys.add(o);
            } else {
                keys.add(new MapDataKey(o));
            }
        }
        
        super.addDataKeys((DataKey[])keys.toArray(new DataKey[keys.size()]));
        super.sortDataKeys();
    }

    public DataKey[] getDataKeys() {
        refreshDataKeys();
        return super.getDataKeys();
    }


    public DataKey getDataKey(String id) {
        refreshDataKeys();
        return super.getDataKey(id);
    }


    public Object getValue(DataKey dataKey) {
        if (dataKey instanceof MapDataKey) {
            return map.get(((MapDataKey)dataKey).mapKey);
        } else {
            // A plain DataKey is looked up by its id, so it finds only an entry whose map key
            // equals that id.
            return map.get(dataKey.getId());    
        }
    }


    public Class getType(DataKey dataKey) {
        Object o = getValue(dataKey);
        return o != null ? o.getClass() : null;
    }


    public boolean isReadOnly(DataKey dataKey) {
        return false;
    }


    public void setValue(DataKey dataKey, Object value) {

        // The old value is read before the put so that the event can report it.
        Object oldValue = getValue(dataKey);

        if (dataKey instanceof MapDataKey) {
            map.put(((MapDataKey)dataKey).mapKey, value);
        } else {
            map.put(dataKey.getId(), value);
        }

        fireValueChanged(dataKey, oldValue, value);
    }


}
