package com.torrotix.license;

import java.io.Serializable;

/**
 * LicenseProperty is used internally for holding (name,value) information in a License. 
 */
class LicenseProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Name of the property.
	 */
	public String name = null;
	/**
	 * Value of the property.
	 */
	public String value = null;
	
	/**
	 * 
	 * @param name The name of the new property
	 * @param value The value of the new property
	 */
	LicenseProperty(String name, String value) {
		// The signer, validator and writer read these fields directly. A name containing '=' is
		// split at that '=' by the flat-file reader, so it no longer verifies.
		this.name = name;
		this.value = value;
	}
}
