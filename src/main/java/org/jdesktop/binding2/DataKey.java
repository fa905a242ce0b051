package org.jdesktop.binding2;

/**
 * Names one column of a data provider. Two keys are equal when their ids are equal.
 */
public class DataKey {
    protected String id;

    public DataKey(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The name shown to a user, which is the id.
     */
    public String getDisplayName() {
        return id;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DataKey)) {
            return false;
        }
        String oId = ((DataKey)o).id;
        // The identity test lets two null ids count as equal, which the plain equals call alone
        // could not.
        return id == oId || (id != null && id.equals(oId));
    }

    public int hashCode() {
        // A null id hashes to 0, in step with equals treating two null ids as equal.
        return id != null ? id.hashCode() : 0;
    }

    public String toString() {
        return getClass().getName() + "[" + id + "]";
    }
}
