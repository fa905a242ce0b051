package org.jdesktop.binding2.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdesktop.binding2.DataKey;

/**
 * The class ListDataProvider is used to bind a <code>List</code> containing <code>Object</code>s to a widget in an
 * application.<br>
 * This provider can be utilized for storing <code>Object</code>s, which can be upper casted to a combination of
 * primitives and objects. e.g. choosing from a box with <code>String</code> or <code>Boolean</code> values.
 */
public class ListDataProvider extends AbstractTableDataProvider implements Serializable {
    /**
     * Each list element is one row; the DataKey argument is ignored throughout, so the provider
     * behaves as a single column.
     */
    protected List list;

    /**
     * Creates a new instance of ListDataProvider.
     */
    public ListDataProvider() {
        list = new ArrayList();
    }

    /**
     * Creates a new instance of ListDataProvider.
     * @param list the data to be placed in the instance.
     */
    public ListDataProvider(List list) {
        // The list is kept by reference, so outside changes show through without any change event.
        this.list = list;
    }

    /**
     * Gets the List containing all data in this provider.
     *
     * @return the returned list containing all data in this provider
     */
    public List getList() {
        return list;
    }


    /**
     * Sets the List containing all data to be used in this provider.
     *
     * @param list the data to be placed in the instance.
     */
    public void setList(List list) {
        this.list = list;
        fireProviderChanged();
    }


    public Object getValue(int row, DataKey dataKey) {

        // Throws IndexOutOfBoundsException for a row outside the list rather than returning null.
        return list.get(row);
    }


    public Class getType(int row, DataKey dataKey) {
        Object o = getValue(row, dataKey);
        // Reports the runtime class of the current element, so rows may differ in type and a null
        // element gives null.
        return o != null ? o.getClass() : null;
    }


    public boolean isReadOnly(int row, DataKey dataKey) {
        return false;
    }


    public void setValue(int row, DataKey dataKey, Object value) {
        Object oldValue = getValue(row, dataKey);

        list.set(row, value);

        // The row event always fires; the cursor event fires as well only when the changed row is
        // the current cursor row.
        fireValueChanged(row, dataKey, oldValue, value);

        if (row == cursorIndex) {
            fireValueChanged(dataKey, oldValue, value);
        }
    }


    public int getRowCount() {
        return list.size();
    }


    public boolean isRowAvailable(int row) {
        return row >= 0 && list.size() > row;
    }


    public boolean canAddRows() {
        return false;
    }


    public void insertRow(int row) {

    }


    public int appendRow() {
        return -1;
    }


    public boolean canRemoveRows() {
        return false;
    }


    public void removeRow(int row) {

    }
}
