package org.jdesktop.binding2.impl;

import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.DataListener;
import org.jdesktop.binding2.TableDataListener;
import org.jdesktop.binding2.TableDataProvider;

/**
 * A table provider whose single-row calls act on the cursor row. Row events reach the listeners
 * that are TableDataListeners.
 */
public abstract class AbstractTableDataProvider extends AbstractDataProvider implements TableDataProvider {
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
        return new Integer(row);
    }

    public int findRow(Object primaryKey) {
        for (int row = 0; row < getRowCount(); row++) {
            if (primaryKey.equals(getPrimaryKey(row))) {
                return row;
            }
        }
        return -1;
    }

    protected void fireValueChanged(int row, DataKey dataKey, Object oldValue, Object newValue) {
        DataListener[] listeners = getDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] instanceof TableDataListener) {
                ((TableDataListener)listeners[i]).valueChanged(this, row, dataKey, oldValue, newValue);
            }
        }
    }

    protected void fireIndexAdded(int row) {
        DataListener[] listeners = getDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] instanceof TableDataListener) {
                ((TableDataListener)listeners[i]).rowAdded(this, row);
            }
        }
    }

    protected void fireIndexRemoved(int row) {
        DataListener[] listeners = getDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] instanceof TableDataListener) {
                ((TableDataListener)listeners[i]).rowRemoved(this, row);
            }
        }
    }
}
