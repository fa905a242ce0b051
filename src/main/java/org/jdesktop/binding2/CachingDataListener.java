/*
 * Receives notice once a caching provider has committed or reverted its held changes.
 */
package org.jdesktop.binding2;

import java.util.EventListener;

public interface CachingDataListener extends EventListener {
    void changesCommitted(CachingDataProvider provider);

    void changesReverted(CachingDataProvider provider);
}
