package org.jdesktop.binding2.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.DataListener;

/**
 * Keeps the DataKeys of a provider and its listeners. Subclasses say how a value is read and
 * written for a DataKey.
 */
public abstract class AbstractDataProvider {
    /**
     * Keys stay in insertion order until sortDataKeys runs; getDataKeys hands out a new array each
     * time.
     */
    private List dataKeys = new ArrayList();
    private List dataListeners = new ArrayList();

    public abstract Object getValue(DataKey dataKey);

    public abstract Class getType(DataKey dataKey);

    public abstract boolean isReadOnly(DataKey dataKey);

    public abstract void setValue(DataKey dataKey, Object value);

    public DataKey[] getDataKeys() {
        return (DataKey[])dataKeys.toArray(new DataKey[dataKeys.size()]);
    }

    /**
     * Gives the key with the given id, or null if there is none.
     */
    public DataKey getDataKey(String id) {
        Iterator it = dataKeys.iterator();
        while (it.hasNext()) {
            DataKey dataKey = (DataKey)it.next();
            // A null id argument finds nothing, since equals(null) is false.
            if (dataKey.getId().equals(id)) {
                return dataKey;
            }
        }
        return null;
    }

    protected void clearDataKeys() {
        dataKeys.clear();
    }

    protected void addDataKeys(DataKey[] keys) {
        for (int i = 0; i < keys.length; i++) {
            dataKeys.add(keys[i]);
        }
    }

    /**
     * Keys stay in the order they were added until this puts them in order of id.
     */
    protected void sortDataKeys() {
        Collections.sort(dataKeys, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Compares with String.compareTo, so uppercase ids sort before lowercase ones.
                return ((DataKey)o1).getId().compareTo(((DataKey)o2).getId());
            }
        });
    }

    public void addDataListener(DataListener listener) {
        // Duplicates are kept, so a listener added twice is told twice, and each remove takes out
        // one copy.
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public DataListener[] getDataListeners() {
        return (DataListener[])dataListeners.toArray(new DataListener[dataListeners.size()]);
    }

    protected void fireProviderChanged() {
        // Works on an array copy, so a listener may add or remove listeners while it is being
        // told.
        DataListener[] listeners = getDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].providerChanged(this);
        }
    }

    protected void fireValueChanged(DataKey dataKey, Object oldValue, Object newValue) {
        DataListener[] listeners = getDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].valueChanged(this, dataKey, oldValue, newValue);
        }
    }
}
