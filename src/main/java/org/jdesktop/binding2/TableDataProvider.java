package org.jdesktop.binding2;

/**
 * Data as rows and columns: each row holds a value for each DataKey. The cursor names the current
 * row.
 */
public interface TableDataProvider {
    DataKey[] getDataKeys();

    DataKey getDataKey(String id);

    /**
     * Index of the current row; the single-row calls of the abstract provider act on it.
     */
    int getCursor();

    void setCursor(int row);

    int getRowCount();

    boolean isRowAvailable(int row);

    Class getType(int row, DataKey dataKey);

    Object getValue(int row, DataKey dataKey);

    boolean isReadOnly(int row, DataKey dataKey);

    void setValue(int row, DataKey dataKey, Object value);

    /**
     * The object that identifies the row.
     */
    Object getPrimaryKey(int row);

    /**
     * The row whose primary key equals primaryKey, or -1.
     */
    int findRow(Object primaryKey);

    boolean canAddRows();

    void insertRow(int row);

    /**
     * Adds a row at the end and returns its index, which equals the old row count: 3 rows before
     * gives index 3.
     */
    int appendRow();

    boolean canRemoveRows();

    void removeRow(int row);
}
