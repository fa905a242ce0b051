/*
 * Checks how JdbcTableDataProvider sorts and filters the four Person rows of an
 * ObjectListDataProvider. A sort returns row indices in sorted order, and the filter is asked
 * about one row at a time. JUnit builds a new instance for each test, so row edits in one test
 * don't carry over to the others.
 */
package org.jdesktop.binding2.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;

import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.TableDataFilter;
import org.jdesktop.binding2.TableDataSorter;
import org.junit.Test;

public class SortAndFilterTest {
    private final ObjectListDataProvider people = new ObjectListDataProvider(Arrays.asList(
            new Person(1, "Bob"), new Person(2, "Ann"), new Person(3, null), new Person(4, "Ann")));
    private final DataKey id = people.getDataKey("id");
    private final DataKey name = people.getDataKey("name");
    private final JdbcTableDataProvider sorter = new JdbcTableDataProvider();

    /**
     * Replaces any earlier criteria on the shared sorter, so criteria from one call don't pile
     * onto the next.
     */
    private int[] sortBy(TableDataSorter.Criteria... criteria) {
        sorter.setSortCriteria(criteria);
        return sorter.sort(people);
    }

    @Test
    public void sortsBeanRowsByTheirValues() {
        // Ids 1 to 4 sit in rows 0 to 3, so false gives descending ids 4,3,2,1, which are rows
        // 3,2,1,0.
        assertArrayEquals(new int[] {3, 2, 1, 0}, sortBy(new TableDataSorter.Criteria(id, false)));
    }

    @Test
    public void noValueComesFirstAndASecondCriterionBreaksTies() {
        // Row 2's null name comes first, then the two Ann rows 1 and 3 in row order, then Bob in
        // row 0.
        assertArrayEquals(new int[] {2, 1, 3, 0}, sortBy(new TableDataSorter.Criteria(name, true)));
        // Reversed, null comes last, and the Ann rows tie on name, so descending id puts row 3 (id
        // 4) before row 1 (id 2).
        assertArrayEquals(new int[] {0, 3, 1, 2},
                          sortBy(new TableDataSorter.Criteria(name, false), new TableDataSorter.Criteria(id, false)));
    }

    @Test
    public void stringsFollowTheSortLocalesOrder() {
        people.setValue(0, name, "Zorn");
        people.setValue(1, name, "\u00d6berg");
        people.setValue(2, name, "Olsen");
        people.removeRow(3);
        sorter.setSortLocale(new Locale("de"));
        // Row 1's name ranks among the O names under German rules but after Z under Swedish rules,
        // hence the two orders.
        assertArrayEquals(new int[] {1, 2, 0}, sortBy(new TableDataSorter.Criteria(name, true)));
        sorter.setSortLocale(new Locale("sv"));
        assertArrayEquals(new int[] {2, 0, 1}, sortBy(new TableDataSorter.Criteria(name, true)));
    }

    @Test
    public void acceptsRowsThatPassEveryCriterion() {
        assertTrue(sorter.accept(people, 0));
        sorter.setFilterCriteria(new TableDataFilter.Criteria[] {
            new TableDataFilter.Criteria(name) {
                public boolean accept(Object value) {
                    return "Ann".equals(value);
                }
            },
            new TableDataFilter.Criteria(id) {
                public boolean accept(Object value) {
                    return (Integer)value > 2;
                }
            }
        });
        // Both criteria must pass: row 0 is Bob and row 1 is Ann with id 2, so only row 3 (Ann, id
        // 4) is accepted.
        assertFalse(sorter.accept(people, 0));
        assertFalse(sorter.accept(people, 1));
        assertTrue(sorter.accept(people, 3));
    }
}
