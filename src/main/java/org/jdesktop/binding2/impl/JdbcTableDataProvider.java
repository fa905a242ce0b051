package org.jdesktop.binding2.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.jdesktop.binding2.CachingDataListener;
import org.jdesktop.binding2.CachingDataProvider;
import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.RefreshableDataListener;
import org.jdesktop.binding2.RefreshableDataProvider;
import org.jdesktop.binding2.TableDataFilter;
import org.jdesktop.binding2.TableDataProvider;
import org.jdesktop.binding2.TableDataSorter;

/**
 * Table provider of the rows of a SQL command, run on a data source found by its JNDI name. Changes
 * are cached until they are committed to the DML tables or reverted. It also sorts and filters the
 * rows of any table provider.
 */
public class JdbcTableDataProvider
        extends AbstractTableDataProvider
        implements CachingDataProvider, RefreshableDataProvider, TableDataSorter, TableDataFilter {
    /**
     * Keys for the data in this provider
     */
    private DataKey[] dataKeys;
    /**
     * Types of the data keys
     */
    private Class[] dataKeyTypes;
    /**
     * Static Object, which is used internally to check when a row has been modified or not
     */
    private static final Object UNMODIFIED = new Object();
    /**
     * Constant, indicating that the index specified when calling getMarkedIndexes() is for indexes to add
     */
    private static final int INDEXES_TO_ADD = 0;
    /**
     * Constant, indicating that the index specified when calling getMarkedIndexes() is for indexes to remove
     */
    private static final int INDEXES_TO_REMOVE = 1;
    /**
     * Constant, indicating that the index specified when calling getMarkedIndexes() is for indexes to update
     */
    private static final int INDEXES_TO_UPDATE = 2;

    private String dataSourceName;
    private String command;
    private String replaceableWhereFragment;
    private String[] dmlCommandTables;
    /**
     * Tables of the loaded columns
     */
    private String[] tables;
    /**
     * Column name and table of each data key
     */
    private String[] columnNames;
    private String[] columnTables;
    /**
     * True for each data key whose column is a primary key column of its table
     */
    private boolean[] primaryKeyColumns;
    private Connection connection;
    /**
     * Loaded rows, and for each the changes not yet written
     */
    private RowHolder rowHolder = new RowHolder();
    private ChangedRowHolder changedRowHolder = new ChangedRowHolder();
    private List refreshableDataListeners = new ArrayList();
    private List cachingDataListeners = new ArrayList();
    private TableDataSorter.Criteria[] sortCriteria;
    private Locale sortLocale;
    private TableDataFilter.Criteria[] filterCriteria;

    /**
     * Gets the number of rows in this provider
     * <br>
     * Clients are still required to check row availability with isRowAvailable() to make sure that a row is actually
     * available, as it's not guaranteed that a row is made available immidiately after insert.
     *
     * @return the number of rows in this provider
     */
    public int getRowCount() {
        return rowHolder.rows.size();
    }

    /**
     * Returns true if the row is available for the calling objects
     * <br>
     * If a row has been inserted, clients might need to wait a rather long time before the data becomes available, and
     * to avoid this the provider should check that the requested row is available.
     * <br>
     * Implementations of this method <b>must</b> do the check within the method.
     * If the row is not available, the client should return false.
     * <br>
     * This method is usefull for client which needs to check for available insertions.
     * <br>
     * If a row is available, clients are guaranteed access to all the DataKeys in the row.
     *
     * @param row the row to check
     * @return true if the row is available
     */
    public boolean isRowAvailable(int row) {
        return rowHolder.isAvailable(row);
    }

    /**
     * Gets the type of the data from the provider at the specified row, for the DataKey dataKey.
     * <br>
     * If the dataKey represents an array, the returned Class should
     * represent the component type of the array.
     *
     * @param row     the row number to get the value from
     * @param dataKey the DataKey to get the Class from
     * @return the type of the data or null if the data is not available
     */
    public Class getType(int row, DataKey dataKey) {
        if (!isRowAvailable(row)) {
            return null;
        }
        return dataKeyTypes[findDataKey(dataKey)];
    }

    /**
     * Gets the value from the provider at the specified row, for the DataKey dataKey.
     *
     *
     * @param row     the row number to get the value from
     * @param dataKey the DataKey to get the value from
     * @return the value or null if not available
     */
    public Object getValue(int row, DataKey dataKey) {
        if (!isRowAvailable(row)) {
            return null;
        }
        ChangedRowHolder.ChangedRow changedRow = (ChangedRowHolder.ChangedRow)changedRowHolder.getRow(row);
        return changedRow.containsDataKey(dataKey) ? changedRow.getValue(dataKey) : rowHolder.getValue(row, dataKey);
    }

    /**
     * Checks if the value is read only
     *
     * @param row     the row number to check
     * @param dataKey the DataKey to check
     * @return true if read only
     */
    public boolean isReadOnly(int row, DataKey dataKey) {
        // A column of a table outside the DML tables is never written.
        String table = columnTables[findDataKey(dataKey)];
        String[] dmlTables = getDmlTables();
        for (int i = 0; i < dmlTables.length; i++) {
            if (dmlTables[i].equalsIgnoreCase(table)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets a new value on the data from the provider at the specified row, for the DataKey.
     * <br>
     * Clients are guaranteed that the value corresponds to the specified DataKey and row.
     * <b>Clients are NOT guaranteed, that the DataKey will be editable.</b>
     * If the DataKey is not editable, this method should never be called, however clients are encouraged to check this
     * explicitly, before calling this method.
     *
     * @param row     the row number to modify
     * @param dataKey the DataKey to modify
     * @param value   the new value
     */
    public void setValue(int row, DataKey dataKey, Object value) {
        Object oldValue = getValue(row, dataKey);
        changedRowHolder.setValue(row, dataKey, value);

        fireValueChanged(row, dataKey, oldValue, value);

        if (row == cursorIndex) {
            fireValueChanged(dataKey, oldValue, value);
        }
    }

    /**
     * Gets the primary key for the requested table row.
     * <br>
     * If the requested row is not available, this method should attempt to find the primary key in the underlying
     * datasource.
     * <br>
     * If this is not possible, null will be returned.
     *
     * @param row the requested row
     * @return the primary key of the row
     */
    public Object getPrimaryKey(int row) {
        return isRowAvailable(row) ? rowHolder.getPrimaryKey(row) : null;
    }

    /**
     * Finds a row number based on a primary key.
     * <br>
     * If the row was not found, this method should attempt to find the row in the underlying datasource.
     * <br>
     * If this is not possible, -1 will be returned.
     *
     * @param primaryKey the primary key to find a row number from
     * @return the row number or -1 if not found
     */
    public int findRow(Object primaryKey) {
        return rowHolder.findRow(primaryKey);
    }

    /**
     * Returns true if the provider supports adding rows
     *
     * @return true if the provider supports adding rows
     */
    public boolean canAddRows() {
        return true;
    }

    /**
     * Inserts a new row into the provider.
     * <br>
     * Note that more than one row might need to be available to work with the row, even though it's inserted at
     * a specific index.
     * <br>
     * Clients are guaranteed to provide a valid argument for 'row', that means that row is within the range.
     *
     * @param row the row to insert
     */
    public void insertRow(int row) {
        rowHolder.insertRow(row, true);
        changedRowHolder.insertRow(row);
        changedRowHolder.setMarkedForAddition(row, true);
        fireIndexAdded(row);
    }

    /**
     * Appends a new row into the provider.
     * <br>
     * This method should return the row number or -1 if the row could not be appended.
     * <br>
     * Note that more than one row might need to be available to work with the row, even though it's inserted at
     * the end of the row set.
     * <br>
     * The row is automatically appended at the end of the rowset, so there's no reason to insert the client at row
     * getRowCount() - 1.
     *
     * @return the row number
     */
    public int appendRow() {
        int row = getRowCount();
        insertRow(row);
        return row;
    }

    /**
     * Returns true if the provider supports removing rows.
     *
     * @return true if the provider supports removing rows
     */
    public boolean canRemoveRows() {
        return true;
    }

    /**
     * Removes the specified row from the provider.
     *
     * @param row the row to remove
     */
    public void removeRow(int row) {
        // The row stays, marked, until the changes are written.
        changedRowHolder.setMarkedForRemoval(row, true);
    }

    /**
     * Commits the changes made.
     */
    public void commitChanges() {
        updateChanges(connection);
        refresh();

        CachingDataListener[] listeners = getCachingDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].changesCommitted(this);
        }
    }

    /**
     * Reverts the changes made.
     */
    public void revertChanges() {
        // Keeps the loaded rows, renumbered without the added ones, with fresh change records.
        Map rows = new HashMap();
        for (int row = 0; row < getRowCount(); row++) {
            if (!isMarkedForAddition(row)) {
                rows.put(new Integer(rows.size()), rowHolder.getRow(row));
            }
        }
        rowHolder.clear();
        rowHolder.rows.putAll(rows);
        changedRowHolder.clear();
        for (int row = 0; row < rows.size(); row++) {
            changedRowHolder.insertRow(row);
        }
        fireProviderChanged();

        CachingDataListener[] listeners = getCachingDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].changesReverted(this);
        }
    }

    public void addCachingDataListener(CachingDataListener listener) {
        cachingDataListeners.add(listener);
    }

    public void removeCachingDataListener(CachingDataListener listener) {
        cachingDataListeners.remove(listener);
    }

    public CachingDataListener[] getCachingDataListeners() {
        return (CachingDataListener[])cachingDataListeners.toArray(new CachingDataListener[cachingDataListeners.size()]);
    }

    public void refresh() {
        if (!isConnected()) {
            return;
        }
        try {
            load();
        } catch (Exception x) {
            x.printStackTrace();
            return;
        }

        RefreshableDataListener[] listeners = getRefreshableDataListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].refreshed(this);
        }
    }

    public void addRefreshableDataListener(RefreshableDataListener listener) {
        refreshableDataListeners.add(listener);
    }

    public void removeRefreshableDataListener(RefreshableDataListener listener) {
        refreshableDataListeners.remove(listener);
    }

    public RefreshableDataListener[] getRefreshableDataListeners() {
        return (RefreshableDataListener[])refreshableDataListeners.toArray(new RefreshableDataListener[refreshableDataListeners.size()]);
    }

    public void setSortCriteria(TableDataSorter.Criteria[] sortCriteria) {
        this.sortCriteria = sortCriteria;
    }

    public TableDataSorter.Criteria[] getSortCriteria() {
        return sortCriteria;
    }

    public void setSortLocale(Locale locale) {
        sortLocale = locale;
    }

    public Locale getSortLocale() {
        return sortLocale;
    }

    public int[] sort(TableDataProvider provider) {
        final Collator collator = Collator.getInstance(sortLocale != null ? sortLocale : Locale.getDefault());
        Integer[] rows = new Integer[provider.getRowCount()];
        for (int row = 0; row < rows.length; row++) {
            rows[row] = new Integer(row);
        }

        Arrays.sort(rows, new Comparator() {
            public int compare(Object o1, Object o2) {
                for (int i = 0; sortCriteria != null && i < sortCriteria.length; i++) {
                    DataKey dataKey = sortCriteria[i].getDataKey();
                    Object v1 = provider.getValue(((Integer)o1).intValue(), dataKey);
                    Object v2 = provider.getValue(((Integer)o2).intValue(), dataKey);
                    int c;
                    if (v1 == null || v2 == null) {
                        // No value comes before any value.
                        c = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
                    } else if (v1 instanceof String) {
                        c = collator.compare(v1, v2);
                    } else {
                        c = ((Comparable)v1).compareTo(v2);
                    }

                    if (c != 0) {
                        return sortCriteria[i].isAscending() ? c : -c;
                    }
                }
                return 0;
            }
        });

        int[] indexes = new int[rows.length];
        for (int row = 0; row < rows.length; row++) {
            indexes[row] = rows[row].intValue();
        }
        return indexes;
    }

    public void setFilterCriteria(TableDataFilter.Criteria[] filterCriteria) {
        this.filterCriteria = filterCriteria;
    }

    public TableDataFilter.Criteria[] getFilterCriteria() {
        return filterCriteria;
    }

    public boolean accept(TableDataProvider provider, int row) {
        for (int i = 0; filterCriteria != null && i < filterCriteria.length; i++) {
            if (!filterCriteria[i].accept(provider.getValue(row, filterCriteria[i].getDataKey()))) {
                return false;
            }
        }
        return true;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /**
     * Sets whether the provider should be connected.
     *
     * @param b true if the provider should be connected - false if not
     */
    public void setConnected(boolean b) {
        try {
            if (b && connection == null) {
                DataSource dataSource = (DataSource)new InitialContext().lookup(dataSourceName);
                connection = dataSource.getConnection();
                load();
            } else if (!b && connection != null) {
                Connection open = connection;
                connection = null;
                open.close();
            }
        } catch (Exception x) {
            x.printStackTrace();
            // A name that is not bound or a command that fails leaves the provider unconnected.
            if (b) {
                setConnected(false);
            }
        }
    }

    /**
     * Sets the primary key
     *
     * @param row        the row number
     * @param primaryKey the primary Key
     */
    public void setPrimaryKey(int row, Object primaryKey) {
        rowHolder.setPrimaryKey(row, primaryKey);
    }

    /**
     * Updates the changes made to the data using the given connection.
     *
     * @param conn the java.sql.Connection to use
     */
    public void updateChanges(Connection conn) {
        try {
            String[] dmlTables = getDmlTables();
            for (int i = 0; i < dmlTables.length; i++) {
                String table = dmlTables[i];
                write(conn, getDeleteCommand(table), changedRowHolder.getIndexesToRemove(), table, false, true);
                write(conn, getInsertCommand(table), changedRowHolder.getIndexesToAdd(), table, true, false);
                write(conn, getUpdateCommand(table), changedRowHolder.getIndexesToUpdate(), table, true, true);
            }
        } catch (SQLException x) {
            throw new IllegalStateException("could not update changes: " + x.getMessage(), x);
        }
    }

    /**
     * Gets the dataSourceName.
     *
     * @return the dataSourceName - null if not set.
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Sets the dataSourceName.
     *
     * @param dataSourceName the dataSourceName to set.
     */
    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Gets the command.
     *
     * @return the command, null if none set
     */
    public String getCommand() {
        return command;
    }

    /**
     * Sets the command.
     *
     * @param command the command.
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Gets the replaceableWhereFragment - the fragment to the right of the WHERE-clause in a SELECT statement.
     *
     * @return the replaceableWhereFragment, null if not set
     */
    public String getReplaceableWhereFragment() {
        return replaceableWhereFragment;
    }

    /**
     * Sets the replaceableWhereFragment
     *
     * @param replaceableWhereFragment the replaceableWhereFragment to set
     */
    public void setReplaceableWhereFragment(String replaceableWhereFragment) {
        this.replaceableWhereFragment = replaceableWhereFragment;
    }

    /**
     * Gets the modified command
     *
     * @return the modified command
     */
    public String getModifiedCommand() {
        if (replaceableWhereFragment == null) {
            return command;
        }
        int where = command.toUpperCase().indexOf("WHERE");
        if (where < 0) {
            return command + " WHERE " + replaceableWhereFragment;
        }
        return command.substring(0, where + "WHERE".length()) + " " + replaceableWhereFragment;
    }

    /**
     * Gets an array of the table(s) which the client is currently connected to.
     *
     * @return string array containing the table(s) the client is currently connected to, null if none
     */
    public String[] getTables() {
        return tables;
    }

    /**
     * Gets the Insert command for the specified table
     *
     * @param table the table to get the Insert command for
     * @return the Insert command
     */
    public String getInsertCommand(String table) {
        return "INSERT INTO " + table + " (" + columns(table, false, "%s", ", ") +
               ") VALUES (" + columns(table, false, "?", ", ") + ")";
    }


    /**
     * Gets the Delete command for the specified table
     *
     * @param table the table to get the Delete command for
     * @return the Delete command
     */
    public String getDeleteCommand(String table) {
        return "DELETE FROM " + table + " WHERE " + columns(table, true, "%s = ?", " AND ");
    }

    /**
     * Gets the Update command for the specified table
     *
     * @param table the table to get the Update command for
     * @return the Update command
     */
    public String getUpdateCommand(String table) {
        return "UPDATE " + table + " SET " + columns(table, false, "%s = ?", ", ") +
               " WHERE " + columns(table, true, "%s = ?", " AND ");
    }

    /**
     * Gets the tables which INSERT,UPDATE and DELETE statements will be created for
     *
     * @return a string array containing the tables, which data adjustments will be created for - null if not set
     */
    public String[] getDmlCommandTables() {
        return dmlCommandTables;
    }

    /**
     * Sets the tables which INSERT, UPDATE and DELETE statements will be created for
     *
     * @param tables the tables, which data adjustments will be created for
     */
    public void setDmlCommandTables(String[] tables) {
        dmlCommandTables = tables;
    }

    /**
     * Sets the markedForAddition property of the row. When true, this
     * indicates, that the associated row will be inserted when updating the data source with
     * updateChanges()
     *
     * @param row the row number
     * @param b   true if the row should be marked for addition
     */
    public void setMarkedForAddition(int row, boolean b) {
        changedRowHolder.setMarkedForAddition(row, b);
    }

    /**
     * Checks if the row is marked for addition.
     *
     * @param row the row number to check
     * @return true if the row is marked for addition
     */
    public boolean isMarkedForAddition(int row) {
        return changedRowHolder.isMarkedForAddition(row);
    }

    /**
     * Sets the markedForRemoval property of the row. When true, this
     * indicates, that the associated row will be deleted when updating the data source with
     * updateChanges()
     *
     * @param row the row number
     * @param b   true if the row should be marked for removal
     */
    public void setMarkedForRemoval(int row, boolean b) {
        changedRowHolder.setMarkedForRemoval(row, b);
    }

    /**
     * Checks if the row is marked for removal.
     *
     * @param row the row number to check
     * @return true if the row is marked for removal
     */
    public boolean isMarkedForRemoval(int row) {
        return changedRowHolder.isMarkedForRemoval(row);
    }

    /**
     * Finds the matching row index.
     *
     * @param dataKeys the data keys to look for
     * @param values   the values to look for
     * @return the row index
     */
    public int findIndex(DataKey[] dataKeys, Object[] values) {
        return rowHolder.findIndex(dataKeys, values);
    }

    /**
     * Runs the modified command and loads its columns, tables, rows and their primary keys;
     * unsaved changes are dropped.
     */
    private void load() throws Exception {
        Statement statement = connection.createStatement();
        try {
            ResultSet rs = statement.executeQuery(getModifiedCommand());
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            dataKeys = new DataKey[columnCount];
            dataKeyTypes = new Class[columnCount];
            columnNames = new String[columnCount];
            columnTables = new String[columnCount];
            primaryKeyColumns = new boolean[columnCount];
            // For each table, the names of its primary key columns
            Map keyColumnNames = new HashMap();
            List tableList = new ArrayList();

            for (int i = 0; i < columnCount; i++) {
                dataKeys[i] = new DataKey(metaData.getColumnLabel(i + 1));
                dataKeyTypes[i] = Class.forName(metaData.getColumnClassName(i + 1));
                columnNames[i] = metaData.getColumnName(i + 1);
                columnTables[i] = metaData.getTableName(i + 1);

                List names = (List)keyColumnNames.get(columnTables[i]);
                if (names == null) {
                    names = new ArrayList();
                    ResultSet keys = connection.getMetaData().getPrimaryKeys(null, null, columnTables[i]);
                    while (keys.next()) {
                        names.add(keys.getString("COLUMN_NAME"));
                    }
                    keys.close();
                    keyColumnNames.put(columnTables[i], names);
                    // A computed column belongs to no table.
                    if (columnTables[i].length() > 0) {
                        tableList.add(columnTables[i]);
                    }
                }
                primaryKeyColumns[i] = names.contains(columnNames[i]);
            }
            tables = (String[])tableList.toArray(new String[tableList.size()]);
            clearDataKeys();
            addDataKeys(dataKeys);

            rowHolder.clear();
            changedRowHolder.clear();
            for (int row = 0; rs.next(); row++) {
                rowHolder.insertRow(row, false);
                changedRowHolder.insertRow(row);
                List primaryKey = new ArrayList();
                for (int i = 0; i < columnCount; i++) {
                    Object value = rs.getObject(i + 1);
                    rowHolder.setValue(row, dataKeys[i], value);
                    if (primaryKeyColumns[i]) {
                        primaryKey.add(value);
                    }
                }
                // One key column gives its value, several a List of their values.
                rowHolder.setPrimaryKey(row, primaryKey.isEmpty() ? null : (primaryKey.size() == 1 ? primaryKey.get(0) : primaryKey));
            }
        } finally {
            statement.close();
        }

        fireProviderChanged();
    }

    /**
     * The tables that changes are written to: the DML command tables, or else the loaded tables.
     */
    private String[] getDmlTables() {
        return dmlCommandTables != null ? dmlCommandTables : getTables();
    }

    private boolean isColumnOf(int column, String table, boolean keysOnly) {
        return table.equalsIgnoreCase(columnTables[column]) && (!keysOnly || primaryKeyColumns[column]);
    }

    /**
     * Lists the table's columns (or its primary key columns), each as format gives it with its name.
     */
    private String columns(String table, boolean keysOnly, String format, String separator) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dataKeys.length; i++) {
            if (isColumnOf(i, table, keysOnly)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(String.format(format, columnNames[i]));
            }
        }
        return sb.toString();
    }

    /**
     * Runs command once for each of rows with, as parameters, the current values of the table's
     * columns when values is set, then the original values of its key columns when keys is set.
     * With both set it is an UPDATE, run only for a row with a changed value in the table.
     */
    private void write(Connection conn, String command, int[] rows, String table, boolean values, boolean keys)
            throws SQLException {
        PreparedStatement ps = null;
        try {
            for (int r = 0; r < rows.length; r++) {
                if (values && keys && !isChanged(rows[r], table)) {
                    continue;
                }

                if (ps == null) {
                    ps = conn.prepareStatement(command);
                }
                int parameter = 1;
                for (int i = 0; values && i < dataKeys.length; i++) {
                    if (isColumnOf(i, table, false)) {
                        ps.setObject(parameter++, getValue(rows[r], dataKeys[i]));
                    }
                }
                for (int i = 0; keys && i < dataKeys.length; i++) {
                    if (isColumnOf(i, table, true)) {
                        ps.setObject(parameter++, rowHolder.getValue(rows[r], dataKeys[i]));
                    }
                }
                ps.executeUpdate();
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    private boolean isChanged(int row, String table) {
        ChangedRowHolder.ChangedRow changedRow = (ChangedRowHolder.ChangedRow)changedRowHolder.getRow(row);
        for (int i = 0; i < dataKeys.length; i++) {
            if (isColumnOf(i, table, false) && changedRow.containsDataKey(dataKeys[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a DataKey to its column position in dataKeys using equals, so a key that is equal but
     * not identical still resolves; an unknown key throws rather than returning -1.
     */
    private int findDataKey(DataKey dataKey) {
        // Requires dataKeys to be set; with a null array this fails with a NullPointerException.
        for (int i = 0; i < dataKeys.length; i++) {
            if (dataKeys[i].equals(dataKey)) return i;
        }

        throw new IllegalArgumentException("could not find dataKey [" + dataKey + "]");
    }

    /**
     * The RowHolder class is used internally in the JdbcTableDataProvider for caching rows by their index.
     * <br>
     * Each row holds its primary key and one value per data key of the provider.
     */
    private class RowHolder {
        /**
         * Key: Integer<br>Value: Row
         */
        Map rows;

        /**
         * Creates a new instance of RowHolder
         */
        public RowHolder() {
            rows = new HashMap();
        }

        class Row {
            Object primaryKey;
            Object[] data;

            public Row() {
                // Row width is fixed at construction from dataKeys.length; changing dataKeys
                // afterwards leaves existing rows with the old width.
                data = new Object[dataKeys.length];
            }

            public Object getPrimaryKey() {
                return primaryKey;
            }

            public void setPrimaryKey(Object pk) {
                // A primary key may be assigned once; clearing it with null is always allowed, and
                // a non-null key may only replace null.
                if (pk != null && primaryKey != null) {
                    throw new IllegalStateException("cannot set primary key [" + pk + "] on row, since " +
                                                    "primaryKey [" + primaryKey + "] already exists for row");
                }

                primaryKey = pk;
            }

            public Object getValue(DataKey dataKey) {
                int dkPos = findDataKey(dataKey);
                return data[dkPos];
            }

            public void setValue(DataKey dataKey, Object value) {
                int dkPos = findDataKey(dataKey);
                data[dkPos] = value;
            }

            public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append('<').append(getClass().getName()).append(">\n");
                sb.append("\tprimaryKey: [").append(primaryKey).append("]\n" + "\tdata:\n");

                for (int i = 0; i < dataKeys.length; i++) {
                    sb.append("\t\t").append(dataKeys[i].getDisplayName()).append(": [")
                            .append(data[i]).append("]\n");
                }

                sb.append('<').append(getClass().getName()).append("/>\n");
                return sb.toString();
            }
        }

        /**
         * Returns true if the row is available in the RowHolder
         *
         * @param row the row to check
         * @return true if the row is available
         */
        public boolean isAvailable(int row) {
            synchronized (rows) {
                // Must be called with the rows lock held or accept a racy answer; the lock is
                // reentrant, so callers already inside synchronized(rows) may call it.
                return rows.containsKey(new Integer(row));
            }
        }

        /**
         * Gets the values from a specific row.
         * <br>
         * If the row is not available, an IllegalArgumentException will be thrown.
         *
         * @param row the row to get values from
         * @return the row
         * @throws java.lang.IllegalArgumentException if the row is not available
         */
        Row getRow(int row) {
            synchronized (rows) {
                // Check and fetch happen under one lock so the row cannot vanish between them.
                if (!isAvailable(row)) {
                    throw new IllegalArgumentException("row " + row + " was not available");
                }

                return (Row)rows.get(new Integer(row));
            }
        }

        /**
         * Gets the primary key of a specific row.
         *
         * @param rowIndex the row index to get the primary Key from
         * @return the primary key
         * @throws java.lang.IllegalArgumentException if the row is not available
         */
        public Object getPrimaryKey(int rowIndex) {
            Row row = getRow(rowIndex);
            return row.getPrimaryKey();
        }

        /**
         * Sets the primary key for a specific row.
         *
         * @param rowIndex the rowIndex to set the primary key to
         * @param pk       the primary Key
         * @throws java.lang.IllegalArgumentException if the row is not available
         * @throws java.lang.IllegalStateException    if the row already has a primary key assigned
         */
        public void setPrimaryKey(int rowIndex, Object pk) {
            Row row = getRow(rowIndex);
            row.setPrimaryKey(pk);
        }

        /**
         * Finds a row number based on a primary key.
         * <br>
         * If the row was not found, -1 argument will be returned.
         *
         * @param pk the primary key to find a row number from
         * @return the row number or -1 if not found
         */
        public int findRow(Object pk) {
            // A null key never matches, even a row whose primary key is still null.
            if (pk == null) return -1;

            synchronized (rows) {
                Set rowEntries = rows.entrySet();
                Iterator iter = rowEntries.iterator();

                // HashMap order is unspecified, so with duplicate primary keys the index returned
                // is not necessarily the lowest.
                while (iter.hasNext()) {
                    Map.Entry rowEntry = (Map.Entry)iter.next();
                    Row row = (Row)rowEntry.getValue();
                    Object rowPk = row.getPrimaryKey();

                    if (pk == rowPk || pk.equals(rowPk)) {
                        Integer foundIndex = (Integer)rowEntry.getKey();
                        return foundIndex.intValue();
                    }
                }

                return -1;
            }
        }

        /**
         * Finds the matching row index.
         *
         * @param dks    the data keys to look for
         * @param values the values to look for
         * @return the row index
         * @throws java.lang.IllegalArgumentException if the parameters are null or the array sizes does not match
         */
        public int findIndex(DataKey[] dks, Object[] values) {
            // Rejects mismatched arguments up front so the loop can index values by dks position.
            if (dks == null) {
                throw new IllegalArgumentException("dks was null");
            }

            if (values == null) {
                throw new IllegalArgumentException("values was null");
            }

            if (dks.length != values.length) {
                throw new IllegalArgumentException("dks.length was " + dks.length + ", while values.length was " + values.length);
            }

            synchronized (rows) {
                Set rowEntries = rows.entrySet();
                Iterator iter = rowEntries.iterator();

                while (iter.hasNext()) {
                    Map.Entry rowEntry = (Map.Entry)iter.next();
                    Row row = (Row)rowEntry.getValue();
                    boolean isMatch = true;

                    // A row matches only if every given key matches; null matches null only. With
                    // empty arrays the first row visited matches.
                    for (int i = 0; i < dks.length; i++) {
                        DataKey dk = dks[i];
                        Object value = values[i];
                        // Row.getValue throws for a key outside dataKeys, so an unknown key aborts
                        // the search instead of failing to match.
                        Object rowValue = row.getValue(dk);

                        if (value == null) {
                            if (rowValue == null) {
                                ;
                            } else {
                                isMatch = false;
                                break;
                            }
                        } else if (value == rowValue || value.equals(rowValue)) {
                            ;
                        } else {
                            isMatch = false;
                            break;
                        }
                    }

                    if (isMatch) {
                        Integer foundIndex = (Integer)rowEntry.getKey();
                        return foundIndex.intValue();
                    }
                }

                return -1;
            }
        }

        /**
         * Gets the value from the RowHolder at the specified row, for the DataKey dataKey
         *
         * @param rowIndex the row number to get the value from
         * @param dk       the DataKey to get the value from
         * @return the value or null if not available
         * @throws java.lang.IllegalArgumentException if the row is not available
         */
        public Object getValue(int rowIndex, DataKey dk) {
            Row row = getRow(rowIndex);
            return row.getValue(dk);
        }

        /**
         * Sets the new value in the RowHolder at the specified row, for the DataKey dataKey.
         *
         * @param rowIndex the row number to change the value
         * @param dk       the DataKey to change the value
         * @param value    the new value
         * @throws java.lang.IllegalArgumentException if the row is not available
         */
        public void setValue(int rowIndex, DataKey dk, Object value) {
            Row row = getRow(rowIndex);
            row.setValue(dk, value);
        }

        /**
         * Remove all rows from the RowHolder.
         */
        public void clear() {
            synchronized (rows) {
                rows.clear();
            }
        }

        /**
         * Gets the highest index available in the RowHolder
         *
         * @return the highest index available in the RowHolder
         */
        public int getHighestIndex() {
            // Keys are copied under the lock so the sort runs without holding it.
            List rowList = new ArrayList();
            synchronized (rows) {
                rowList.addAll(rows.keySet());
            }
            Collections.sort(rowList);
            // On an empty holder this throws IndexOutOfBoundsException, as there is no highest
            // index.
            Integer highestIndex = (Integer)rowList.get(rowList.size() - 1);
            return highestIndex.intValue();
        }

        /**
         * Factory hook so subclasses store their own Row type; ChangedRowHolder returns
         * ChangedRow.
         */
        Row getNewRow() {
            return new Row();
        }

        /**
         * Inserts a new row in the RowHolder at the specified row. If the old row is occupied, the old row will be
         * shifted "up" if shift is true, otherwise an IllegalStateException will be thrown!
         *
         * @param rowIndex the row number to insert at
         * @param shift    true if old row data should be moved
         * @throws java.lang.IllegalStateException if shifting is not allowed, but the row to insert
         *                                         at is occupied by an old row
         * @throws java.lang.IndexOutOfBoundsException if the row is less than 0
         */
        public void insertRow(int rowIndex, boolean shift) {
            if (rowIndex < 0) {
                throw new IndexOutOfBoundsException("row was less than zero: " + rowIndex);
            }

            synchronized (rows) {
                if (!shift && isAvailable(rowIndex)) {
                    throw new IllegalStateException("shift was false and row at index " +
                                                    rowIndex + " was available");
                }

                // Every index at or above rowIndex moves up by one, e.g. rows {2,3,5} with insert
                // at 3 become {2,4,6} and a new row at 3.
                if (shift) {
                    List rowList = new ArrayList();
                    rowList.addAll(rows.keySet());
                    Collections.sort(rowList);

                    // Walks from the highest index down so each move lands on an index already
                    // vacated; ascending order would overwrite the next row.
                    for (int i = rowList.size() - 1; i >= 0; i--) {
                        Integer anIndexInt = (Integer)rowList.get(i);
                        int anIndex = anIndexInt.intValue();

                        // Keys are sorted, so the first smaller index means all remaining ones are
                        // below rowIndex too.
                        if (anIndex < rowIndex) {
                            break;
                        }

                        Object row = rows.remove(anIndexInt);
                        rows.put(new Integer(anIndex + 1), row);
                    }
                }

                rows.put(new Integer(rowIndex), getNewRow());
            }
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append('<').append(getClass().getName()).append(">\n");

            synchronized (rows) {
                Set rowEntries = rows.entrySet();
                Iterator iter = rowEntries.iterator();

                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    Integer rowIndexInt = (Integer)entry.getKey();
                    Row row = (Row)entry.getValue();

                    sb.append("<item row=\"").append(rowIndexInt).append("\">\n");
                    sb.append(row);
                    sb.append("</item>\n");
                }
            }

            sb.append('<').append(getClass().getName()).append("/>\n");
            return sb.toString();
        }
    }

    /**
     * The ChangedRowHolder class is used internally in the JdbcTableDataProvider to keep track of new, removed and
     * updated rows.
     * <br>
     * Values which have not been changed are held as UNMODIFIED, and each row can be marked for addition or removal.
     */
    private class ChangedRowHolder extends RowHolder {
        private ChangedRowHolder() {
            super();
        }

        class ChangedRow extends RowHolder.Row {
            private boolean markedForAddition;
            private boolean markedForRemoval;

            public ChangedRow() {
                super();

                for (int i = 0; i < data.length; i++) {
                    // UNMODIFIED distinguishes "not changed" from an explicit change to null.
                    data[i] = UNMODIFIED;
                }
            }

            public boolean isMarkedForAddition() {
                return markedForAddition;
            }

            public void setMarkedForAddition(boolean b) {
                markedForAddition = b;
            }

            public boolean isMarkedForRemoval() {
                return markedForRemoval;
            }

            public void setMarkedForRemoval(boolean b) {
                markedForRemoval = b;
            }

            public Object getValue(DataKey dataKey) {
                Object value = super.getValue(dataKey);

                // UNMODIFIED never leaks out; an unchanged value reads as null, so use
                // containsDataKey to tell it from a null that was set.
                if (value == UNMODIFIED) {
                    return null;
                } else {
                    return value;
                }
            }

            public boolean containsDataKey(DataKey dataKey) {
                int dkPos = findDataKey(dataKey);
                Object value = data[dkPos];
                return value != UNMODIFIED;
            }

            public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append('<').append(getClass().getName()).append(">\n");
                sb.append("\tprimaryKey: [").append(primaryKey).append("]\n" + "\tmarkedForAddition: ").
                        append(markedForAddition+"\n" + "\tmarkedForRemoval: ").
                        append(markedForRemoval+"\n" +
                               "\tdata:\n");

                for (int i = 0; i < dataKeys.length; i++) {
                    sb.append("\t\t").append(dataKeys[i].getDisplayName()).append(": [")
                            .append(data[i] == UNMODIFIED? "UNMODIFIED" : data[i]).append("]\n");
                }

                sb.append('<').append(getClass().getName()).append("/>\n");
                return sb.toString();
            }
        }

        /**
         * Inserts a new row at the specified row. If the row to insert to is occupied, then the old row will be
         * shifted "up".
         * <br>
         * This method must <b>never</b> be called with shift as false, otherwise an IllegalArgumentException will be
         * thrown.
         *
         * @param row   the row number to insert at
         * @param shift must be true
         * @throws java.lang.IllegalArgumentException if shift is false
         */
        public void insertRow(int row, boolean shift) {
            // A ChangedRowHolder never overwrites an existing change record, so shifting is
            // mandatory.
            if (!shift) {
                throw new IllegalArgumentException("shifting is required in ChangedRowHolder when inserting");
            }

            super.insertRow(row, true);
        }

        /**
         * Inserts a new row at the specified row. If the row to insert to is occupied, then the old row will be shifted
         * "up".
         *
         * @param row the row number to insert at
         */
        public void insertRow(int row) {
            insertRow(row, true);
        }

        public boolean isMarkedForAddition(int row) {
            // The cast holds because getNewRow here always creates ChangedRow instances.
            ChangedRow chRow = (ChangedRow)getRow(row);
            return chRow.isMarkedForAddition();
        }

        public void setMarkedForAddition(int row, boolean b) {
            ChangedRow chRow = (ChangedRow)getRow(row);
            chRow.setMarkedForAddition(b);
        }

        public boolean isMarkedForRemoval(int row) {
            ChangedRow chRow = (ChangedRow)getRow(row);
            return chRow.isMarkedForRemoval();
        }

        public void setMarkedForRemoval(int row, boolean b) {
            ChangedRow chRow = (ChangedRow)getRow(row);
            chRow.setMarkedForRemoval(b);
        }

        /**
         * A row flagged for both addition and removal falls in none of the three lists, so an
         * added-then-removed row produces no statement. Every unflagged row counts as an update.
         */
        private int[] getMarkedIndexes(int type) {
            if (type != INDEXES_TO_ADD && type != INDEXES_TO_REMOVE && type != INDEXES_TO_UPDATE) {
                throw new IllegalArgumentException("illegal value for rowType");
            }

            List rowList = new ArrayList();
            synchronized (rows) {
                Set rowEntries = rows.entrySet();
                Iterator iter = rowEntries.iterator();

                while (iter.hasNext()) {
                    Map.Entry rowEntry = (Map.Entry)iter.next();
                    Integer chRowIndexInt = (Integer)rowEntry.getKey();
                    ChangedRow chRow = (ChangedRow)rowEntry.getValue();

                    switch (type) {
                        case INDEXES_TO_ADD:
                            if (chRow.isMarkedForAddition() && !chRow.isMarkedForRemoval()) {
                                rowList.add(chRowIndexInt);
                            }
                            break;
                        case INDEXES_TO_REMOVE:
                            if (!chRow.isMarkedForAddition() && chRow.isMarkedForRemoval()) {
                                rowList.add(chRowIndexInt);
                            }
                            break;
                        case INDEXES_TO_UPDATE:
                            if (!chRow.isMarkedForAddition() && !chRow.isMarkedForRemoval()) {
                                rowList.add(chRowIndexInt);
                            }
                            break;
                    }
                }
            }

            // Indexes come out ascending regardless of HashMap iteration order.
            Collections.sort(rowList);
            int[] indexes = new int[rowList.size()];
            int i = 0;
            Iterator iter = rowList.iterator();

            while (iter.hasNext()) {
                Integer rowInt = (Integer)iter.next();
                indexes[i] = rowInt.intValue();
                i++;
            }

            return indexes;
        }

        /**
         * Gets an integer array of all rows which is marked for addition.
         *
         * @return an integer array of all rows which is marked for addition
         */
        public int[] getIndexesToAdd() {
            return getMarkedIndexes(INDEXES_TO_ADD);
        }

        /**
         * Gets an integer array of all rows which is marked for removal
         *
         * @return an integer array of all rows which is marked for removal
         */
        public int[] getIndexesToRemove() {
            return getMarkedIndexes(INDEXES_TO_REMOVE);
        }

        /**
         * Gets an integer array of all rows which is marked for update
         *
         * @return an integer array of all rows which is marked for update
         */
        public int[] getIndexesToUpdate() {
            return getMarkedIndexes(INDEXES_TO_UPDATE);
        }

        RowHolder.Row getNewRow() {
            return new ChangedRow();
        }
    }
}
