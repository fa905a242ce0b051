package org.jdesktop.binding2;

import java.util.EventListener;

/**
 * Hears the changes of a data provider; for a table provider, the value changes here are those of
 * the cursor row.
 */
public interface DataListener extends EventListener {
    /**
     * The provider's keys or data changed as a whole.
     */
    void providerChanged(Object provider);

    /**
     * The value of dataKey changed; a null dataKey stands for the whole row.
     */
    void valueChanged(Object provider, DataKey dataKey, Object oldValue, Object newValue);
}
