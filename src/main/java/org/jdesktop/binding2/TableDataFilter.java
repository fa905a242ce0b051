package org.jdesktop.binding2;

/**
 * Tells which rows of a table provider pass.
 */
public interface TableDataFilter {
    /**
     * Tells whether a value of one DataKey passes.
     */
    abstract class Criteria {
        /**
         * The key whose values accept judges; a row passes only when every criterion accepts.
         */
        protected DataKey dataKey;

        public Criteria(DataKey dataKey) {
            this.dataKey = dataKey;
        }

        public DataKey getDataKey() {
            return dataKey;
        }

        public abstract boolean accept(Object value);
    }

    void setFilterCriteria(Criteria[] filterCriteria);

    Criteria[] getFilterCriteria();

    /**
     * True when the row of provider passes every criterion.
     */
    boolean accept(TableDataProvider provider, int row);
}
