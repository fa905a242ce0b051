package org.jdesktop.binding2.impl;

import java.lang.reflect.Method;

import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.RefreshableDataProvider;

/**
 * Specifies a abstract implementation of the DataProvider capable og refreshing the object carrying data from calling
 * a specific method.<br>
 * To use this implementation you have to implement the method getMethodArguments
 */
public abstract class MethodResultDataProvider extends ObjectDataProvider implements RefreshableDataProvider {
    /**
     * Target instance on which retrieveDataMethod is invoked; null is suitable only for a static
     * method.
     */
    protected Object classInstance;
    protected Method retrieveDataMethod;
    protected boolean resetCache = true;



    /**
     * Empty constructor
     */
    public MethodResultDataProvider() {
    }

    /**
     * Constructor with the class to convert and the method to retrieve the object from
     *
     * @param classInstance the class to convert data from
     * @param method the method to retreive the result from
     * @param obj the result object from invoking the method
     */
    public MethodResultDataProvider(Object classInstance, Method method, Object obj) {
        super(obj);
        this.classInstance = classInstance;
        this.retrieveDataMethod = method;
        resetCache = true;
    }

    /**
     * Constructor with the class to convert and the method to retrieve the object from
     *
     * @param classInstance the class to convert data from
     * @param method the method to retreive the result from
     * @param objectClassName the name of the object to create in the instance
     */
    public MethodResultDataProvider(Object classInstance, Method method, String objectClassName) {
        this.classInstance = classInstance;
        this.retrieveDataMethod = method;
        try {
            // On any failure the exception is only printed, leaving the object unset; getValue
            // then fetches it from the method on first use.
            Class cls = Class.forName(objectClassName);
            Object obj = cls.newInstance();
            super.setObject(obj);

        } catch (Exception e) {
            e.printStackTrace();
        }
        resetCache = true;
    }

    /**
     * Gets the parameters to use to invoke the methods with
     *
     * @return all the parameters in the specified order
     */
    abstract public Object[] getMethodArguments();




    /**
     * Gets the value to the corresponding data key<br>
     * If the object in the instance is null or the resetCache property has been set to true,
     * the instance will attempt to retrieve the data from invoking the method.
     *
     * @param dataKey the DataKey to get value from
     * @return The data to get - null if not found.
     */
    public Object getValue(DataKey dataKey) {
        // The method is invoked at most once per refresh; the result replaces the object
        // wholesale.
        if (object == null || resetCache) {

            try {
                Object[] args = getMethodArguments();
                object = retrieveDataMethod.invoke(classInstance, args);
                // Reached only on success, so a failing call is retried on every later getValue
                // and the old object stays in place.
                resetCache = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.getValue(dataKey);
    }

    /**
     * Marks the cached object as stale, so that the next call to getValue retrieves the object again by calling the
     * method specified in the constructor.
     */
    public void refresh() {
       // Only marks the cache stale; the method runs on the next getValue.
       resetCache = true;
    }
}
