/*
 * Records each TableDataListener callback as one short text entry in the public events list, in
 * the order the callbacks arrive, so a test can compare the list with the callbacks it expects.
 */
package org.jdesktop.binding2.impl;

import java.util.ArrayList;
import java.util.List;

import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.TableDataListener;
import org.jdesktop.binding2.TableDataProvider;

/**
 * Writes down each event it hears, as one short line.
 */
public class RecordingListener implements TableDataListener {
    /**
     * Nothing here clears this list, so it keeps growing; a test reads it or clears it directly.
     */
    public final List<String> events = new ArrayList<>();

    public void providerChanged(Object provider) {
        events.add("provider");
    }

    public void valueChanged(Object provider, DataKey dataKey, Object oldValue, Object newValue) {
        // A null key is written as the word null, for example "cursor null 1->2", instead of
        // throwing.
        events.add("cursor " + (dataKey == null ? null : dataKey.getId()) + " " + oldValue + "->" + newValue);
    }

    public void valueChanged(TableDataProvider provider, int row, DataKey dataKey, Object oldValue, Object newValue) {
        events.add("row " + row + " " + (dataKey == null ? null : dataKey.getId()) + " " + oldValue + "->" + newValue);
    }

    public void rowAdded(TableDataProvider provider, int row) {
        events.add("added " + row);
    }

    public void rowRemoved(TableDataProvider provider, int row) {
        events.add("removed " + row);
    }
}
