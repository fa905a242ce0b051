package org.jdesktop.binding2;

import java.util.EventListener;

/**
 * Told after a refreshable provider has loaded its data again.
 */
public interface RefreshableDataListener extends EventListener {
    /**
     * The provider has loaded its data again.
     */
    void refreshed(RefreshableDataProvider provider);
}
