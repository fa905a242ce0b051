package org.jdesktop.binding2;

/**
 * A provider that can load its data again from where it came from.
 */
public interface RefreshableDataProvider {
    /**
     * Loads the data again, so values and row counts read earlier may differ afterwards.
     */
    void refresh();
}
