package com.torrotix.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * License is a Value Object for storing license data.
 */
public class License implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Set propertyNameSet = new HashSet();
	private List propertyNameList = new ArrayList();
	private Map propertyName2valueList = new HashMap();
	private List propertyList = new ArrayList();
	private byte[] signature = null;
	
	/**
	 * 
	 * @param propertyList List of LicenseProperty objects.
	 */
	protected License(List propertyList, byte[] signature) {
		// The signature array is kept as given, not copied.
		this.signature = signature;
		
		// The list is stored as given and keeps the signed order. The name set, name list and
		// value map below are views grouped by name.
		this.propertyList = propertyList;
		LicenseProperty property = null;
		List valueList = null;
		for (int i = 0; i < propertyList.size(); i++) {
			property = (LicenseProperty) propertyList.get(i);
			// Duplicate names are kept. The name list records each name once, in order of first
			// appearance, and the map collects every value for it in input order.
			if (!propertyNameSet.contains(property.name)) {
				propertyNameSet.add(property.name);
				propertyNameList.add(property.name);
			}
			
			valueList = (List) propertyName2valueList.get(property.name);
			if (valueList == null) {
				valueList = new ArrayList();
			}
			valueList.add(property.value);
			propertyName2valueList.put(property.name, valueList);
		}
	}
	
	/**
	 * @return Array of unique property names.
	 */
	public String[] getPropertyNameArray() {
		String[] result = new String[this.propertyNameList.size()];
		this.propertyNameList.toArray(result);
		return result;
	}
	
	/**
	 * @param name property name to retrieve property values for.
	 * @return Array of property values for passed property name.
	 */
	public String[] getPropertyValueArray(String name) {
		// An unknown name gives an empty array, never null.
		String[] result = new String[0];
		List valueList = (List) this.propertyName2valueList.get(name);
		if (valueList != null) {
			result = new String[valueList.size()];
			valueList.toArray(result);
		}
		return result;
	}
	
	/**
	 * @return Byte encoded signature.
	 */
	public byte[] getSignature() {
		return this.signature;
	}
	
	/**
	 * @return all <code>LicenseProperty</code>'s for the given license.
	 */
	public LicenseProperty[] getAllProperties() {
		LicenseProperty[] result = new LicenseProperty[this.propertyList.size()];
		this.propertyList.toArray(result);
		return result;
	}
	
	/**
	 * Returns a String for all properties part of this license, grouped by property name
	 * in order of each name's first appearance.
	 * The properties are in the form: Name=Value, with one property on each line.
	 */
	public String toString() {
		// Output is grouped by name, so it can differ from the property order that was signed.
		String[] propertyNameArray = getPropertyNameArray();
		StringBuffer buf = new StringBuffer(); 
		for (int i = 0; i < propertyNameArray.length; i++) {
			String[] valueArray = getPropertyValueArray(propertyNameArray[i]); 
			for (int j = 0; j < valueArray.length; j++) {
				buf.append(propertyNameArray[i]);
				buf.append("=");
				buf.append(valueArray[j]);
				buf.append(System.getProperty("line.separator"));
			}
		}
		return buf.toString();
	}
}
