/*
 * Gives table providers their cursor and the plumbing for row events. The single-row getValue,
 * getType, isReadOnly and setValue of AbstractDataProvider are routed to the row held in
 * cursorIndex. A row's primary key defaults to its index, and findRow scans every row for a
 * matching key. The fire methods send row events only to those registered DataListeners that are
 * also TableDataListeners; plain DataListeners get only the events fired by AbstractDataProvider.
 */
package org.jdesktop.binding2.impl;

import java.util.ArrayList;
import java.util.List;

import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.DataListener;
import org.jdesktop.binding2.TableDataListener;
import org.jdesktop.binding2.TableDataProvider;

/**
 * A table provider whose single-row calls act on the cursor row. Row events reach the listeners
 * that are TableDataListeners.
 */
public abstract class AbstractTableDataProvider extends AbstractDataProvider implements TableDataProvider {
    /**
     * Starts at row 0 and is stored by setCursor without any check against getRowCount, so an
     * out-of-range cursor reaches the subclass's row methods unchanged.
     */
    protected int cursorIndex = 0;

    public int getCursor() {
        return cursorIndex;
    }

    public void setCursor(int row) {
        cursorIndex = row;
    }

    public Object getValue(DataKey dataKey) {
        return getValue(cursorIndex, dataKey);
    }

    public Class getType(DataKey dataKey) {
        return getType(cursorIndex, dataKey);
    }

    public boolean isReadOnly(DataKey dataKey) {
        return isReadOnly(cursorIndex, dataKey);
    }

    public void setValue(DataKey dataKey, Object value) {
        setValue(cursorIndex, dataKey, value);
    }

    /**
     * By default a row is identified by its index.
     */
    public Object getPrimaryKey(int row) {
        // Integer equality goes by value, so with this default findRow(Integer 2) returns row 2.
        return new Integer(row);
    }

    /**
     * Linear scan calling getPrimaryKey for each row, so it costs one key build per row.
     * primaryKey must not be null, because equals is called on it. Returns the first match, or -1
     * when none matches.
     */
    public int findRow(Object primaryKey) {
        for (int row = 0; row < getRowCount(); row++) {
            if (primaryKey.equals(getPrimaryKey(row))) {
                return row;
            }
        }
        return -1;
    }

    /**
     * The registered listeners that hear row events.
     */
    private TableDataListener[] getTableDataListeners() {
        // getDataListeners hands back a fresh array, so a listener added or removed while an event
        // is being fired does not change the loop in progress.
        DataListener[] listeners = getDataListeners();
        List tableListeners = new ArrayList();
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] instanceof TableDataListener) {
                tableListeners.add(listeners[i]);
            }
        }
        return (TableDataListener[])tableListeners.toArray(new TableDataListener[tableListeners.size()]);
    }

    /**
     * Overloads the base fireValueChanged(DataKey, ...), which reaches every DataListener. This
     * one carries the row and reaches only the table listeners.
     */
    protected void fireValueChanged(int row, DataKey dataKey, Object oldValue, Object newValue) {
        TableDataListener[] listeners = getTableDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].valueChanged(this, row, dataKey, oldValue, newValue);
        }
    }

    /**
     * The row is the index the new row now has.
     */
    protected void fireIndexAdded(int row) {
        TableDataListener[] listeners = getTableDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].rowAdded(this, row);
        }
    }

    /**
     * The row is the index the row had before it was removed.
     */
    protected void fireIndexRemoved(int row) {
        TableDataListener[] listeners = getTableDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].rowRemoved(this, row);
        }
    }
}
