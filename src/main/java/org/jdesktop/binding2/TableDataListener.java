package org.jdesktop.binding2;

/**
 * Hears the row changes of a table provider as well as its cursor changes.
 */
public interface TableDataListener extends DataListener {
    /**
     * The value of dataKey in row changed; a null dataKey stands for the whole row.
     */
    void valueChanged(TableDataProvider provider, int row, DataKey dataKey, Object oldValue, Object newValue);

    /**
     * row is the index the new row now holds; the tests show the rows after it move down by one.
     */
    void rowAdded(TableDataProvider provider, int row);

    void rowRemoved(TableDataProvider provider, int row);
}
