package org.jdesktop.binding2;

/**
 * A provider that keeps changes until they are committed to, or reverted from, where its data
 * came from.
 */
public interface CachingDataProvider {
    /**
     * Writes the kept changes back to where the data came from; revertChanges drops them instead.
     */
    void commitChanges();

    void revertChanges();

    void addCachingDataListener(CachingDataListener listener);

    void removeCachingDataListener(CachingDataListener listener);

    CachingDataListener[] getCachingDataListeners();
}
