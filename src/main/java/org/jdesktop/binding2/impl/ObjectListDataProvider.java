package org.jdesktop.binding2.impl;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jdesktop.binding2.DataKey;

/*
 * This class exposes a collection of objects as a row set/table.
 * Each element in the collection exposed by this DataModel should
 * be of the same type, so that its bound properties/fields can
 * all be exposed as DataKeys for each row.
 *
 * This class uses a declared DataKey object's id as the bound
 * property name/field name of the JavaBean objects exposed by
 * the DataModel.  Data is exposed by wrapping member objects of
 * the exposed collection in ObjectDataProvider objects.  These are
 * essentially single row objects of their own.
 */
public class ObjectListDataProvider extends AbstractTableDataProvider implements Serializable {
	/**
	 * Each row is an ObjectDataProvider, and every row accessor casts to it.
	 */
	protected ArrayList odpList = new ArrayList();
	
	// Create an DataModel out of an existing collection of JavaBean objects ...
	public ObjectListDataProvider(Collection c) {
		Iterator it = c.iterator();
		while (it.hasNext())
			addObject(it.next());
	}
	
	// Create an DataModel out of an existing collection of ObjectDataProviders ...
	public ObjectListDataProvider(ArrayList l) {
		odpList.addAll(l);
	}
	
	// Create an empty DataModel to which JavaBean objects can be added later ...
	public ObjectListDataProvider() {}
	
	// Create an empty DataModel with no data but with known structure ...
	public ObjectListDataProvider(Class objectType) {
		setObjectType(objectType);
	}
	
	protected boolean includeFields = true;
	
	public void setIncludeFields(boolean pIncludeFields) {
		includeFields = pIncludeFields;
		// Rebuilds the key set from the current objectType using the new flag.
		setObjectType(objectType);
	}
	
	public boolean isIncludeFields() {
		return includeFields;
	}
	
	protected Class objectType;
	
	/**
	 * Keys come from the class, not from any row object. A null type leaves no keys. Listeners are
	 * notified either way.
	 */
	public void setObjectType(Class objectType) {
		this.objectType = objectType;
		
		clearDataKeys();
		if (objectType != null) {
			// Determine all the JavaBean properties of the supported Class ...
			Map propMap = new TreeMap();
			Map fieldMap = new TreeMap();
			ObjectDataProvider.introspectType(objectType, propMap, fieldMap);
			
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
	
	public Class getObjectType() {
		return objectType;
	}
	
	public void addObject(int row, Object pObject) {
		// The first added object sets the row type when none is known yet, so pObject must not be
		// null at that point.
		if (objectType == null)
			setObjectType(pObject.getClass());
		odpList.add(row, pObject instanceof ObjectDataProvider ? pObject : new ObjectDataProvider(pObject));
		
		// The row event fires first. The cursor value event fires only when the new row sits at
		// the cursor.
		fireIndexAdded(row);
		
		if (getCursor() == row)
			fireValueChanged(null, null, pObject);
	}
	
	public void addObject(Object pObject) {
		if (objectType == null)
			setObjectType(pObject.getClass());
		
		odpList.add(pObject instanceof ObjectDataProvider ? pObject : new ObjectDataProvider(pObject));
		
		fireIndexAdded(getRowCount() - 1);
		
		if (getCursor() == getRowCount() - 1)
			fireValueChanged(null, null, pObject);
	}
	
	/**
	 * A wrapper is matched by list equality. Any other object is matched by identity or equals
	 * against each wrapped object, and only the first match is removed.
	 */
	public void removeObject(Object pObject) {
		if (pObject instanceof ObjectDataProvider) {
			int row = odpList.indexOf(pObject);
			if (row > -1) {
				odpList.remove(pObject);
				fireIndexRemoved(row);
			}
		}
		else {
			for (int i = 0; i < odpList.size(); i++) {
				final Object o = ((ObjectDataProvider)odpList.get(i)).getObject();
				if (o != pObject && (o == null || ! o.equals(pObject)))
					continue;
				
				odpList.remove(i);
				
				fireIndexRemoved(i);
				
				if (getCursor() == i)
					fireValueChanged(null, o, null);
				return;
			}
		}
	}
	
	/**
	 * The wrapped object is read before removal so the cursor event can report it as the old
	 * value.
	 */
	public void removeObject(int row) {
		final Object o = ((ObjectDataProvider)odpList.get(row)).getObject();
		odpList.remove(row);
		
		fireIndexRemoved(row);
		
		if (getCursor() == row)
			fireValueChanged(null, o, null);
	}
	
	public Object getObject(int row) {
		return ((ObjectDataProvider)odpList.get(row)).getObject();
	}
	
	public void setObject(int row, Object pObject) {
		final Object o = getObject(row);
		odpList.set(row, pObject instanceof ObjectDataProvider ? pObject : new ObjectDataProvider(pObject));
		
		fireValueChanged(row, null, o, pObject);
		
		if (getCursor() == row)
			fireValueChanged(null, o, pObject);
	}
	
	protected DataKey[] primaryDataKeys;
	
	// Keys whose values together identify a row, see getPrimaryKey.
	public void setPrimaryDataKeys(DataKey[] keys) {
		primaryDataKeys = keys;
	}
	
	public DataKey[] getPrimaryDataKeys() {
		return primaryDataKeys;
	}
	
	// Identity of a row, made of the values of its primary data keys.
	protected class PrimaryKey {
		public Object[] keyValues;
		
		public PrimaryKey(Object[] keyValues) {
			this.keyValues = keyValues;
		}
		
		public boolean equals(Object o) {
			if ( ! (o instanceof PrimaryKey))
				return false;
			Object[] kValues = ((PrimaryKey)o).keyValues;
			if (kValues == null || kValues.length != keyValues.length)
				return false;
			for (int i=0;i<kValues.length;i++) {
				Object o1 = kValues[i];
				Object o2 = keyValues[i];
				if (o1 != o2 && (o1 == null || ! o1.equals(o2)))
					return false;
			}
			return true;
		}
		
		public int hashCode() {
			return Arrays.hashCode(keyValues);
		}
	}
	
	// Return the object which represents the identity of the given row.
	// Without primary data keys, the superclass implementation is used.
	public Object getPrimaryKey(int row) {
		// One value per primary data key, read in array order. Keys {id, name} give a two-element
		// key.
		if (primaryDataKeys != null && primaryDataKeys.length > 0) {
			Object[] keyValues = new Object[primaryDataKeys.length];
			for (int i=0;i<keyValues.length;i++) {
				keyValues[i] = getValue(row, primaryDataKeys[i]);
			}
			return new PrimaryKey(keyValues);
		}
		else
			return super.getPrimaryKey(row);
	}
	
	public int getRowCount() {
		return odpList.size();
	}
	
	public boolean isRowAvailable(int row) {
		return row >= 0 && odpList.size() > row;
	}
	
	public Class getType(int row, DataKey dataKey) {
		return ((ObjectDataProvider)odpList.get(row)).getType(dataKey);
	}
	
	public Object getValue(int row, DataKey dataKey) {
		// Delegate to the data provider object at the given row ...
		return ((ObjectDataProvider)odpList.get(row)).getValue(dataKey);
	}
	
	public boolean isReadOnly(int row, DataKey dataKey) {
		return ((ObjectDataProvider)odpList.get(row)).isReadOnly(dataKey);
	}
	
	public void setValue(int row, DataKey dataKey, Object value) {
		// Delegate to the data provider object at the given row ...
		final ObjectDataProvider odp = (ObjectDataProvider)odpList.get(row);
		// The old value is read before the write. A row event fires, plus a cursor event when the
		// row is at the cursor.
		final Object oldValue = odp.getValue(dataKey);
		odp.setValue(dataKey, value);
		
		fireValueChanged(row, dataKey, oldValue, value);
		
		if (getCursor() == row)
			// Fire the value change on the cursor values ...
			fireValueChanged(dataKey, oldValue, value);
	}
	
	// Allow rows to be modified by this DataModel?
	protected boolean userResizable = true;
	
	public void setUserResizable(boolean resizable) {
		userResizable = resizable;
	}
	
	public boolean isUserResizable() {
		return userResizable;
	}
	
	/**
	 * Rows can be added only when the provider is resizable, the row type is known, and that type
	 * has a public no-argument constructor.
	 */
	public boolean canAddRows() {
		if ( ! userResizable)
			return false;
		
		if (objectType != null) {
			try {
				Constructor con = objectType.getConstructor();
				if (con == null)
					return false;
				return Modifier.isPublic(con.getModifiers());
			}
			catch (NoSuchMethodException x) {
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * If construction fails, the exception is swallowed and the table is left unchanged.
	 */
	public void insertRow(int row) {
		if ( ! canAddRows())
			throw new IllegalStateException("This ObjectListDataProvider is not resizable.");
		
		try {
			Constructor con = objectType.getConstructor();
			if (con != null) {
				Object o = con.newInstance();
				if (o != null) {
					addObject(row, o);
				}
			}
		}
		catch (Exception x) {
			// Instantiation failures leave the table unchanged.
		}
	}
	
	/**
	 * Returns the index of the new last row, or -1 if the object could not be built.
	 */
	public int appendRow() {
		if ( ! canAddRows())
			throw new IllegalStateException("This ObjectListDataProvider is not resizable.");
		
		try {
			Constructor con = objectType.getConstructor();
			if (con == null)
				return -1;
			
			Object o = con.newInstance();
			if (o == null)
				return -1;
			
			addObject(o);
			return getRowCount() - 1;
		}
		catch (Exception x) {
			return -1;
		}
	}
	
	/**
	 * Removal depends only on userResizable; no type check is needed.
	 */
	public boolean canRemoveRows() {
		return userResizable;
	}
	
	public void removeRow(int row) {
		if ( ! canRemoveRows())
			throw new IllegalStateException("This ObjectListDataProvider is not resizable.");
		
		removeObject(row);
	}
}
