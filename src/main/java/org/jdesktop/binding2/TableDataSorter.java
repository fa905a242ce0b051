package org.jdesktop.binding2;

import java.util.Locale;

/**
 * Puts the rows of a table provider in order.
 */
public interface TableDataSorter {
    /**
     * Orders rows by the values of one DataKey.
     */
    class Criteria {
        protected DataKey dataKey;
        /**
         * True puts smaller values first; the example passes false to list the largest people
         * count first.
         */
        protected boolean ascending;

        public Criteria(DataKey dataKey, boolean ascending) {
            this.dataKey = dataKey;
            this.ascending = ascending;
        }

        public DataKey getDataKey() {
            return dataKey;
        }

        public boolean isAscending() {
            return ascending;
        }
    }

    void setSortCriteria(Criteria[] sortCriteria);

    /**
     * sort returns row indexes, so callers read row order[i] to walk the rows in sorted order.
     */
    Criteria[] getSortCriteria();

    void setSortLocale(Locale locale);

    Locale getSortLocale();

    /**
     * The row indexes of provider in sorted order.
     */
    int[] sort(TableDataProvider provider);
}
