/*
 * Drives the providers from a main method and prints what they hold. Three Book beans go through
 * an ObjectListDataProvider, one of them appended and filled through setValue. A CITY table is
 * then created in an H2 in-memory database, and its data source is bound under a JNDI name that
 * JdbcTableDataProvider looks up when it connects. One value is changed and one row appended, and
 * both are written with commitChanges. The rows are then sorted by population with the provider
 * acting as its own sorter. Finally the provider is disconnected.
 */
package org.jdesktop.binding2.example;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.TableDataProvider;
import org.jdesktop.binding2.TableDataSorter;
import org.jdesktop.binding2.impl.JdbcTableDataProvider;
import org.jdesktop.binding2.impl.ObjectListDataProvider;

/**
 * Uses the library as a caller would: a few beans through ObjectListDataProvider, then a table of
 * an in-memory H2 database, bound under a JNDI name with simple-jndi, read and changed through
 * JdbcTableDataProvider.
 */
public class Example {
    /**
     * Its getters and setters make title and year the DataKeys that books.getDataKey finds by
     * name.
     */
    public static class Book {
        private String title;
        private int year;

        public Book() {
        }

        public Book(String title, int year) {
            this.title = title;
            this.year = year;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }
    }

    public static void main(String[] args) throws Exception {
        ObjectListDataProvider books = new ObjectListDataProvider(Arrays.asList(
                new Book("Emma", 1815), new Book("Dune", 1965)));
        // appendRow returns the new row's index, here 2, after Emma and Dune.
        int row = books.appendRow();
        books.setValue(row, books.getDataKey("title"), "Solaris");
        books.setValue(row, books.getDataKey("year"), Integer.valueOf(1961));
        print("Books", books);

        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // Without it the table would vanish when the try block below closes conn, before the
        // provider connects.
        dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE CITY (ID INT PRIMARY KEY, NAME VARCHAR(40), PEOPLE INT)");
            st.execute("INSERT INTO CITY VALUES (1, 'Oslo', 709000), (2, 'Bergen', 291000), (3, 'Tromso', 77000)");
        }
        // rebind replaces any earlier binding of the name. setDataSourceName below refers to the
        // data source by this name, not by the object.
        new InitialContext().rebind("exampleDataSource", dataSource);

        JdbcTableDataProvider cities = new JdbcTableDataProvider();
        cities.setDataSourceName("exampleDataSource");
        cities.setCommand("SELECT ID, NAME, PEOPLE FROM CITY ORDER BY ID");
        // Connecting looks up the name and runs the command. The rows, in ID order, become rows 0
        // to 2.
        cities.setConnected(true);
        print("Cities", cities);

        // Row 2 is Tromso because the command orders by ID. The change stays in the provider until
        // commitChanges.
        cities.setValue(2, cities.getDataKey("PEOPLE"), Integer.valueOf(78000));
        row = cities.appendRow();
        // ID is set by hand because it is the table's primary key and the insert needs it.
        cities.setValue(row, cities.getDataKey("ID"), Integer.valueOf(4));
        cities.setValue(row, cities.getDataKey("NAME"), "Bodo");
        cities.setValue(row, cities.getDataKey("PEOPLE"), Integer.valueOf(53000));
        cities.commitChanges();
        print("Cities after commit", cities);

        // One criterion on PEOPLE with ascending false, so the largest population comes first.
        cities.setSortCriteria(new TableDataSorter.Criteria[] {
            new TableDataSorter.Criteria(cities.getDataKey("PEOPLE"), false)});
        // Returns row indexes, not values. Here Oslo 709000, Bergen 291000, Tromso 78000 and Bodo
        // 53000 come back as 0, 1, 2, 3, which by chance is also their ID order.
        int[] order = cities.sort(cities);
        StringBuilder sb = new StringBuilder("Cities by people:");
        for (int i = 0; i < order.length; i++) {
            sb.append(' ').append(cities.getValue(order[i], cities.getDataKey("NAME")));
        }
        System.out.println(sb);
        cities.setConnected(false);
    }

    /**
     * Prints a header of the key ids, then one line per row with each key's value.
     * StringBuilder.append writes a null value as "null".
     */
    private static void print(String title, TableDataProvider provider) {
        DataKey[] keys = provider.getDataKeys();
        StringBuilder sb = new StringBuilder(title).append(':');
        for (int i = 0; i < keys.length; i++) {
            sb.append(' ').append(keys[i].getId());
        }
        System.out.println(sb);
        for (int row = 0; row < provider.getRowCount(); row++) {
            sb = new StringBuilder(" ");
            for (int i = 0; i < keys.length; i++) {
                sb.append(' ').append(provider.getValue(row, keys[i]));
            }
            System.out.println(sb);
        }
    }
}
