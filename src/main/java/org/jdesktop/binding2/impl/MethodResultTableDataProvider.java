package org.jdesktop.binding2.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jdesktop.binding2.DataKey;
import org.jdesktop.binding2.RefreshableDataProvider;

/*
 * This class wraps a method which returns an array/collection of objects.
 * Each object in the returned set is wrapped in an ObjectDataProvider object
 * and is exposed as a row in the table.
 * A subclass of this class should define the method getMethodArguments
 * to return the set of argument values to be passed to the internal
 * retrieveDataMethod.
 */
public abstract class MethodResultTableDataProvider extends ObjectListDataProvider implements RefreshableDataProvider {
	
	protected Object classInstance;
	protected Method retrieveDataMethod;
	
	public MethodResultTableDataProvider() {}
	
	public MethodResultTableDataProvider(Object classInstance, Method retrieveDataMethod, Class objectClassType) {
		super(objectClassType);
		this.classInstance = classInstance;
		this.retrieveDataMethod = retrieveDataMethod;
	}
	
	public MethodResultTableDataProvider(Object classInstance, Method pRetrieveDataMethod, String objectClassName) {
		this.classInstance = classInstance;
		this.retrieveDataMethod = pRetrieveDataMethod;
		
		try {
			Class cls = Class.forName(objectClassName);
			super.setObjectType(cls);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Called on every reload; the returned array is passed to invoke as the argument list of
	 * retrieveDataMethod.
	 */
	public abstract Object[] getMethodArguments();
	
	/**
	 * Starts true so the first getRowCount or getValue call invokes the method; refresh() sets it
	 * again so the next one reloads all rows.
	 */
	protected boolean resetCache = true;
	
	public int getRowCount() {
		loadRows();
		return super.getRowCount();
	}
	
	public Object getValue(int row, DataKey dataKey) {
		loadRows();
		return super.getValue(row, dataKey);
	}
	
	private void loadRows() {
		if (odpList == null || resetCache) {
			try {
				// Get the method arguments ...
				Object[] args = getMethodArguments();
				
				// The list is replaced before the call, so if invoke throws the table has no rows
				// and resetCache stays true, which makes the next call try again.
				odpList = new ArrayList();
				
				// Call the retrieve method ...
				Object returnObj = retrieveDataMethod.invoke(classInstance, args);
				// Only object arrays, Sets and other Collections become rows; any other return
				// type leaves the table empty.
				if (returnObj.getClass().isArray()) {
					Object[] objArr = (Object[])returnObj;
					for (int i=0;i< objArr.length;i++) {
						odpList.add(new ObjectDataProvider(objArr[i]));
					}
				}
				else if (returnObj instanceof Set) {
					Set objSet = (Set)returnObj;
					Iterator iter = objSet.iterator();
					while (iter.hasNext()) {
						odpList.add(new ObjectDataProvider(iter.next()));
					}
				}
				else if (returnObj instanceof Collection) {
					Collection objCol = (Collection)returnObj;
					Iterator iter = objCol.iterator();
					while (iter.hasNext()) {
						odpList.add(new ObjectDataProvider(iter.next()));
					}
				}
				resetCache = false;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Nothing is reloaded here; the method is invoked again on the next getRowCount or getValue.
	 */
	public void refresh() {
		resetCache = true;
	}
	
}
