package org.jdesktop.binding2.impl;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jdesktop.binding2.DataKey;

/*
 * This class exposes a JavaBean object as a single row of data.  For each bound
 * property or public field of that object, a property name is entered as an
 * DataKey.  When that column is accessed by a user of this DataModel, the bound
 * property will fetch/set the value.  Note that a single ObjectDataProvider can be
 * used anywhere a row or cursor is required.  A ObjectDataProvider is also often used
 * in conjunction with an ObjectListDataProvider.  For each of the collection objects ObjectListDataProvider
 * manages a single row, the ObjectDataProvider fetches and updates data from each
 * collection member automatically as row/cursor movement is followed.
 */
public class ObjectDataProvider extends AbstractDataProvider implements Serializable {
	protected Object object;
	
	public ObjectDataProvider() { }
	
	public ObjectDataProvider(Object pObject) {
		setObject(pObject);
	}
	
	public ObjectDataProvider(Object pObject, boolean pIncludeFields)
	{
		includeFields = pIncludeFields;
		setObject(pObject);
	}
	
	public Object getObject() {
		return object;
	}
	
	/**
	 * Clears and refills both maps. A public field whose name matches a bean property goes only
	 * into propMap, so properties take precedence. If introspection fails, the maps stay cleared.
	 */
	public static void introspectType(Class objectType, Map propMap, Map fieldMap) {
		try {
			// Determine all the JavaBean properties of the supported Class ...
			BeanInfo bi = Introspector.getBeanInfo(objectType);
			PropertyDescriptor[] props = bi.getPropertyDescriptors();
			propMap.clear();
			for (int i=0;i<props.length;i++)
				propMap.put(props[i].getName(), props[i]);
			
			// Determine public fields of the Class which are NOT bound properties ...
			Field[] fields = objectType.getFields();
			fieldMap.clear();
			for (int i=0;i<fields.length;i++) {
				if ( ! ((fields[i].getModifiers() & Modifier.PUBLIC) != 0) || propMap.containsKey(fields[i].getName()))
					continue;
				
				fieldMap.put(fields[i].getName(),fields[i]);
			}
		}
		catch (IntrospectionException ix) {
			ix.printStackTrace();
		}
	}
	
	/**
	 * Keys are rebuilt from the runtime class of the new object: property names, then field names
	 * if includeFields is set, then sorted. A null object leaves no keys, but providerChanged is
	 * still fired.
	 */
	public void setObject(Object pObject) {
		object = pObject;
		
		clearDataKeys();
		if (object != null) {
			// Determine all the JavaBean properties of the supported Class ...
			introspectType(object.getClass(), propMap, fieldMap);
			
			ArrayList allKeys = new ArrayList();
			Iterator pit = propMap.keySet().iterator();
			while (pit.hasNext())
				allKeys.add(new DataKey(String.valueOf(pit.next())));
			if (includeFields) {
				Iterator fit = fieldMap.keySet().iterator();
				while (fit.hasNext())
					allKeys.add(new DataKey(String.valueOf(fit.next())));
			}
			addDataKeys((DataKey[])allKeys.toArray(new DataKey[allKeys.size()]));
			
			sortDataKeys();
		}
		
		fireProviderChanged();
	}
	
	/**
	 * TreeMap keeps names in sorted order, so keys are built in a stable order.
	 */
	protected Map propMap = new TreeMap();
	protected Map fieldMap = new TreeMap();
	
	protected boolean includeFields = true;
	
	/**
	 * Re-runs setObject so the key set matches the new flag.
	 */
	public void setIncludeFields(boolean pIncludeFields) {
		includeFields = pIncludeFields;
		setObject(object);
	}
	
	public boolean isIncludeFields() {
		return includeFields;
	}
	
	private static Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	
	/**
	 * Tries the property reader first. If there is no reader or it throws, the field lookup finds
	 * nothing, because introspectType never puts property names in fieldMap, so null is returned.
	 * Reflection errors are printed, not rethrown.
	 */
	public Object getValue(DataKey dataKey) {
		if (object == null)
			throw new IllegalStateException("No object set on this ObjectDataProvider.");
		
		// If the DataKey indicates a property, get the value using the PropertyDescriptor read method ...
		PropertyDescriptor pd = (PropertyDescriptor)propMap.get(dataKey.getId());
		if (pd != null) {
			Method reader = pd.getReadMethod();
			if (reader != null) {
				try {
					return reader.invoke(object, EMPTY_OBJECT_ARRAY);
				}
				catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
		
		// Get the value from a Field ...
		if (includeFields && fieldMap != null) {
			Field field = (Field)fieldMap.get(dataKey.getId());
			if (field != null) {
				try {
					return field.get(object);
				}
				catch (Exception x) {
					x.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}
	
	public Class getType(DataKey dataKey) {
		if (object == null)
			throw new IllegalStateException("No object set on this ObjectDataProvider.");
		
		// Find the property for the DataKey and return the value type ...
		PropertyDescriptor pd = (PropertyDescriptor)propMap.get(dataKey.getId());
		if (pd != null)
			return pd.getPropertyType();
		
		if (includeFields && fieldMap != null) {
			Field field = (Field)fieldMap.get(dataKey.getId());
			if (field != null)
				return field.getType();
		}
		return null;
	}
	
	/**
	 * A property without a write method is read-only, and so is a final field. A name found in
	 * neither map is read-only, so setValue rejects unknown keys.
	 */
	public boolean isReadOnly(DataKey dataKey) {
		if (object == null)
			throw new IllegalStateException("No object set on this ObjectDataProvider.");
		
		// If the DataKey indicates a property, determine if it is read-only ...
		PropertyDescriptor pd = (PropertyDescriptor)propMap.get(dataKey.getId());
		if (pd != null)
			return pd.getWriteMethod() == null;
		
		if (includeFields && fieldMap != null) {
			Field field = (Field)fieldMap.get(dataKey.getId());
			return field == null || Modifier.isFinal(field.getModifiers());
		}
		
		return true;
	}
	
	/**
	 * isReadOnly runs first, so getType below is only reached for a known key and does not return
	 * null.
	 */
	public void setValue(DataKey dataKey, Object value) {
		if (isReadOnly(dataKey))
			throw new IllegalStateException("Cannot modify read-only property: '" + dataKey.getDisplayName() + "'");
		
		// If the DataKey is for a property, test the property type declared
		// and that of the passed object.  If they are not compatible,
		// throw an exception.
		Class dType = getType(dataKey);
		// Primitive types are boxed so a wrapper value passes the isAssignableFrom check. For
		// example, an int property accepts an Integer. A null value skips the check.
		if (dType.isPrimitive()) {
			if (dType == Boolean.TYPE)
				dType = Boolean.class;
			else if (dType == Character.TYPE)
				dType = Character.class;
			else if (dType == Byte.TYPE)
				dType = Byte.class;
			else if (dType == Short.TYPE)
				dType = Short.class;
			else if (dType == Integer.TYPE)
				dType = Integer.class;
			else if (dType == Long.TYPE)
				dType = Long.class;
			else if (dType == Float.TYPE)
				dType = Float.class;
			else if (dType == Double.TYPE)
				dType = Double.class;
		}
		
		if ((value != null) &&
		! dType.isAssignableFrom(value.getClass()))
			throw new IllegalArgumentException("Property type mismatch.  Property '" +
		dataKey.getDisplayName() + "' is of type '" + dType.getName() +
		"' and passed value is" +
		" of type '" + value.getClass().getName() + "'.");
		
		// Set the value into the JavaBean using the PropertyDescriptor write
		// method, or fall back to a matching Field.
		PropertyDescriptor pd = (PropertyDescriptor)propMap.get(dataKey.getId());
		if (pd != null) {
			Method reader = pd.getReadMethod();
			
			// Before setting the new object, call the reader to obtain
			// the old object, if possible ...
			Object oldValue = null;
			if (reader != null) {
				try {
					oldValue = reader.invoke(object, EMPTY_OBJECT_ARRAY);
				}
				catch (Exception x) {
					x.printStackTrace();
				}
			}
			
			Method writer = pd.getWriteMethod();
			// If the writer throws, the error is printed and the field path below finds no entry
			// for a property name, so no event fires.
			if (writer != null) {
				try {
					writer.invoke(object, new Object[] {value});
					fireValueChanged(dataKey, oldValue, value);
					return;
				}
				catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
		
		if (includeFields && fieldMap != null) {
			Field field = (Field)fieldMap.get(dataKey.getId());
			if (field != null) {
				try {
					// Field path: the old value is read first for the change event.
					Object oldValue = field.get(object);
					field.set(object, value);
					fireValueChanged(dataKey, oldValue, value);
					return;
				}
				catch (Exception x) {
					x.printStackTrace();
					return;
				}
			}
		}
	}
	
}
