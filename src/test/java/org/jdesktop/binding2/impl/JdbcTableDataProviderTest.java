/*
 * Checks JdbcTableDataProvider against an H2 in-memory database with a PERSON table and a PET
 * table whose key spans two columns. setUp builds a fresh database per test and binds it under the
 * JNDI name the provider is told to use. Each test then connects the provider and checks reading,
 * refreshing, the WHERE-replaced command, primary keys, refusals, held changes written or dropped
 * by commitChanges and revertChanges, and columns outside the DML tables. The class is itself the
 * refresh and caching listener, so heard records those events in the order they arrive. The query
 * helper reads the tables over a separate connection to see what a commit wrote.
 */
package org.jdesktop.binding2.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.jdesktop.binding2.CachingDataListener;
import org.jdesktop.binding2.CachingDataProvider;
import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.RefreshableDataListener;
import org.jdesktop.binding2.RefreshableDataProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Registered on the provider in setUp, so each test starts with an empty heard list.
 */
public class JdbcTableDataProviderTest implements RefreshableDataListener, CachingDataListener {
    /**
     * Static, so each setUp gives its database a new name (test1, test2, ...) and no test sees
     * rows written by another.
     */
    private static int databases;
    /**
     * Held open until tearDown. An H2 in-memory database without DB_CLOSE_DELAY is dropped when
     * its last connection closes, so this connection keeps the tables alive for the provider.
     */
    private Connection conn;
    private JdbcTableDataProvider provider;
    private final List<String> heard = new ArrayList<>();

    public void refreshed(RefreshableDataProvider source) {
        heard.add("refreshed");
    }

    public void changesCommitted(CachingDataProvider source) {
        heard.add("committed");
    }

    public void changesReverted(CachingDataProvider source) {
        heard.add("reverted");
    }

    /**
     * The provider is configured but not connected here. Each test calls setConnected itself, so a
     * test can change the command or the name first.
     */
    @Before
    public void setUp() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:test" + (++databases));
        conn = dataSource.getConnection();
        execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(40), AGE INT)",
                "INSERT INTO PERSON VALUES (1, 'Ann', 30), (2, 'Bob', 25), (3, 'Cy', 41)",
                "CREATE TABLE PET (OWNER INT, NAME VARCHAR(40), PRIMARY KEY (OWNER, NAME))",
                "INSERT INTO PET VALUES (1, 'Rex'), (3, 'Tom')");
        // rebind replaces the previous test's data source bound under the same name.
        new InitialContext().rebind("testDataSource", dataSource);

        provider = new JdbcTableDataProvider();
        provider.setDataSourceName("testDataSource");
        provider.setCommand("SELECT ID, NAME, AGE FROM PERSON ORDER BY ID");
        provider.addRefreshableDataListener(this);
        provider.addCachingDataListener(this);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects the provider before closing conn, since closing conn drops the in-memory
        // database.
        provider.setConnected(false);
        conn.close();
    }

    private void execute(String... commands) throws Exception {
        try (Statement st = conn.createStatement()) {
            for (String command : commands) {
                st.execute(command);
            }
        }
    }

    /**
     * Renders each row as "first second" plus " third" when the result has more than two columns.
     * PET rows give "[1 Rex, 3 Tom]" and PERSON rows give "[1 Ann 30, ...]".
     */
    private String query(String command) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(command)) {
            while (rs.next()) {
                rows.add(rs.getObject(1) + " " + rs.getObject(2) + (rs.getMetaData().getColumnCount() > 2 ? " " + rs.getObject(3) : ""));
            }
        }
        return rows.toString();
    }

    private DataKey key(String id) {
        return provider.getDataKey(id);
    }

    @Test
    public void readsTheCommandsRowsAndSeesNewRowsAfterRefresh() throws Exception {
        RecordingListener listener = new RecordingListener();
        provider.addDataListener(listener);
        provider.setConnected(true);

        assertTrue(provider.isConnected());
        assertEquals("[ID, NAME, AGE]", ProvidersTest.ids(provider.getDataKeys()));
        assertArrayEquals(new String[] {"PERSON"}, provider.getTables());
        assertEquals(3, provider.getRowCount());
        assertEquals("Bob", provider.getValue(1, key("NAME")));
        assertEquals(Integer.class, provider.getType(1, key("AGE")));
        // The primary key of row 1 is Bob's ID 2, not the index 1. findRow(2) therefore returns
        // row 1.
        assertEquals(2, provider.getPrimaryKey(1));
        assertEquals(1, provider.findRow(2));
        assertEquals(2, provider.findIndex(new DataKey[] {key("NAME")}, new Object[] {"Cy"}));

        execute("INSERT INTO PERSON VALUES (4, 'Dan', 52)");
        provider.refresh();
        assertEquals(4, provider.getRowCount());
        assertEquals("Dan", provider.getValue(3, key("NAME")));
        // One providerChanged on connect and one on refresh, while the refresh listener hears only
        // the refresh.
        assertEquals(Arrays.asList("provider", "provider"), listener.events);
        assertEquals(Arrays.asList("refreshed"), heard);

        provider.setConnected(false);
        assertFalse(provider.isConnected());
    }

    @Test
    public void modifiedCommandReplacesTheTextRightOfWhere() {
        provider.setCommand("SELECT ID, NAME FROM PERSON");
        assertEquals("SELECT ID, NAME FROM PERSON", provider.getModifiedCommand());
        provider.setReplaceableWhereFragment("AGE > 28");
        // The fragment is appended after a WHERE the command lacks, and it replaces the text after
        // the WHERE the command already has. With AGE > 28 only Ann (30) and Cy (41) are read,
        // which gives 2 rows.
        assertEquals("SELECT ID, NAME FROM PERSON WHERE AGE > 28", provider.getModifiedCommand());
        provider.setCommand("SELECT ID, NAME FROM PERSON WHERE ID = 2");
        assertEquals("SELECT ID, NAME FROM PERSON WHERE AGE > 28", provider.getModifiedCommand());

        provider.setConnected(true);
        assertEquals(2, provider.getRowCount());
    }

    @Test
    public void primaryKeyOfSeveralColumnsIsAListOfTheirValues() {
        provider.setCommand("SELECT OWNER, NAME FROM PET ORDER BY OWNER");
        provider.setConnected(true);
        // With a two-column key the primary key is the list of the column values. Row 1 is Tom
        // because rows are ordered by OWNER (1 Rex, 3 Tom).
        assertEquals(Arrays.asList(3, "Tom"), provider.getPrimaryKey(1));
        assertEquals(1, provider.findRow(Arrays.asList(3, "Tom")));
    }

    @Test
    public void unboundNameOrFailingCommandLeavesItUnconnected() {
        // The name is bound to nothing, so the lookup fails. The next case fails on a table that
        // does not exist. In both cases isConnected stays false.
        provider.setDataSourceName("nothingBoundHere");
        provider.setConnected(true);
        assertFalse(provider.isConnected());

        provider.setDataSourceName("testDataSource");
        provider.setCommand("SELECT * FROM NOWHERE");
        provider.setConnected(true);
        assertFalse(provider.isConnected());
    }

    @Test
    public void unknownKeyMissingRowAndSecondPrimaryKeyAreRefused() {
        provider.setConnected(true);
        try {
            // A DataKey that is not among the provider's keys is refused with
            // IllegalArgumentException, while a missing row such as 9 answers null.
            provider.getValue(0, new DataKey("SHOE"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertNull(provider.getValue(9, key("NAME")));
        assertNull(provider.getType(9, key("NAME")));
        assertNull(provider.getPrimaryKey(9));
        try {
            // Row 0 came from the database and already has a key, so setting one fails. The
            // appended row below has none, so setPrimaryKey works there and findRow(5) finds it.
            provider.setPrimaryKey(0, 5);
            fail();
        } catch (IllegalStateException expected) {
        }

        int row = provider.appendRow();
        provider.setPrimaryKey(row, 5);
        assertEquals(row, provider.findRow(5));
    }

    @Test
    public void writesChangedAddedAndRemovedRowsOnCommit() throws Exception {
        provider.setConnected(true);
        RecordingListener listener = new RecordingListener();
        provider.addDataListener(listener);

        // The cursor is 0, so changing row 0 fires both a row event and a cursor event. The later
        // changes to row 1 fire row events only.
        provider.setValue(0, key("AGE"), 31);
        assertEquals(31, provider.getValue(0, key("AGE")));
        // Inserting at 1 shifts Bob to 2 and Cy to 3, so removeRow(3) marks Cy. A marked row stays
        // in the count, which remains 4, and no removed event is fired.
        provider.insertRow(1);
        assertEquals(4, provider.getRowCount());
        assertEquals("Bob", provider.getValue(2, key("NAME")));
        provider.setValue(1, key("ID"), 7);
        provider.setValue(1, key("NAME"), "Eve");
        provider.removeRow(3);
        assertTrue(provider.isMarkedForAddition(1));
        assertTrue(provider.isMarkedForRemoval(3));
        assertEquals(4, provider.getRowCount());
        assertEquals(Arrays.asList("row 0 AGE 30->31", "cursor AGE 30->31", "added 1", "row 1 ID null->7", "row 1 NAME null->Eve"),
                     listener.events);

        assertEquals("INSERT INTO PERSON (ID, NAME, AGE) VALUES (?, ?, ?)", provider.getInsertCommand("PERSON"));
        // Every selected column is set, and the row is matched by the key column ID.
        assertEquals("UPDATE PERSON SET ID = ?, NAME = ?, AGE = ? WHERE ID = ?", provider.getUpdateCommand("PERSON"));
        assertEquals("DELETE FROM PERSON WHERE ID = ?", provider.getDeleteCommand("PERSON"));
        // Writes Ann's age, inserts Eve with ID 7 and a null AGE, and deletes Cy. The provider
        // then re-reads, which is why refreshed comes before committed and Eve ends up at row 2 in
        // ID order.
        provider.commitChanges();

        assertEquals("[1 Ann 31, 2 Bob 25, 7 Eve null]", query("SELECT ID, NAME, AGE FROM PERSON ORDER BY ID"));
        assertEquals(3, provider.getRowCount());
        assertEquals("Eve", provider.getValue(2, key("NAME")));
        assertFalse(provider.isMarkedForAddition(2));
        assertEquals(Arrays.asList("refreshed", "committed"), heard);
    }

    @Test
    public void revertDropsEveryUnsavedChange() throws Exception {
        provider.setConnected(true);
        provider.setValue(0, key("AGE"), 99);
        // After the insert at 0 the rows are new, Ann, Bob, Cy, so removeRow(2) marks Bob.
        // revertChanges drops all three changes and fires only reverted, with no refresh.
        provider.insertRow(0);
        provider.removeRow(2);

        provider.revertChanges();
        assertEquals(3, provider.getRowCount());
        assertEquals(30, provider.getValue(0, key("AGE")));
        assertFalse(provider.isMarkedForAddition(0));
        assertFalse(provider.isMarkedForRemoval(1));
        assertEquals(Arrays.asList("reverted"), heard);

        // Nothing is held after the revert, so this commit leaves the table as it was.
        provider.commitChanges();
        assertEquals("[1 Ann 30, 2 Bob 25, 3 Cy 41]", query("SELECT ID, NAME, AGE FROM PERSON ORDER BY ID"));
    }

    @Test
    public void rowAddedThenRemovedWritesNothing() throws Exception {
        provider.setConnected(true);
        int row = provider.appendRow();
        provider.setValue(row, key("ID"), 8);
        // Removing a row that was only appended drops it, so the commit inserts nothing and
        // deletes nothing.
        provider.removeRow(row);
        provider.commitChanges();
        assertEquals("[1 Ann 30, 2 Bob 25, 3 Cy 41]", query("SELECT ID, NAME, AGE FROM PERSON ORDER BY ID"));
    }

    @Test
    public void columnOutsideTheDmlTablesIsReadOnlyAndNeverWritten() throws Exception {
        provider.setCommand("SELECT P.ID, P.NAME, T.NAME AS PET FROM PERSON P JOIN PET T ON T.OWNER = P.ID ORDER BY P.ID");
        // Only PERSON is written, although getTables names both tables in the join. PET's column
        // is read-only and left out of the insert.
        provider.setDmlCommandTables(new String[] {"PERSON"});
        provider.setConnected(true);
        assertArrayEquals(new String[] {"PERSON", "PET"}, provider.getTables());
        assertFalse(provider.isReadOnly(0, key("NAME")));
        assertTrue(provider.isReadOnly(0, key("PET")));
        assertEquals("INSERT INTO PERSON (ID, NAME) VALUES (?, ?)", provider.getInsertCommand("PERSON"));

        provider.setValue(0, key("NAME"), "Anna");
        // The change to the PET column is accepted here but not written, as the PET query after
        // the commit shows.
        provider.setValue(0, key("PET"), "Max");
        provider.commitChanges();
        assertEquals("[1 Anna 30, 2 Bob 25, 3 Cy 41]", query("SELECT ID, NAME, AGE FROM PERSON ORDER BY ID"));
        assertEquals("[1 Rex, 3 Tom]", query("SELECT OWNER, NAME FROM PET ORDER BY OWNER"));
    }
}
